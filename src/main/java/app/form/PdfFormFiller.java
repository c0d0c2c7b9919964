/*
 * Fills AcroForm fields of a PDF template with iText and writes the result either to a file or to
 * memory. fillToFile or fillToMemory validates the source and opens a reader and stamper, which
 * are kept in fields. The fill methods then set values through the shared AcroFields, and closing
 * the stamper writes the finished PDF to the chosen stream. Forms filled in memory can be
 * flattened and joined by mergeDocuments, or saved by finishAndNotify, and closeResources releases
 * everything.
 */
package app.form;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSmartCopy;
import com.lowagie.text.pdf.PdfStamper;
import com.service.common.CommonHelper;
import com.service.common.file.FileExportUtils;
import com.service.reports.R;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class PdfFormFiller {

  /**
   * openForm sets reader, stamper and acroFields together, and every fill and query method needs
   * them.
   */
  private PdfReader reader = null;
  private PdfStamper stamper = null;
  /**
   * fillToFile sets outputStream and fillToMemory sets memoryStream. outputFile stays null while
   * the result exists only in memory.
   */
  private FileOutputStream outputStream = null;
  private ByteArrayOutputStream memoryStream = null;
  private AcroFields acroFields;
  private File outputFile;
  private File sourceFile;
  public Activity activity;

  public PdfFormFiller(Activity activity) {
    this.activity = activity;
  }

  public static boolean isValidFile(Context context, File file) {
    if (file == null) {
      ErrorHandler.showMessage(context, R.string.pdf_notDefined);
      return false;
    }
    return FileExportUtils.checkReadable(file, context, true);
  }

  /**
   * Records the file as sourceFile only when it is valid; finishAndNotify later builds the saved
   * file's name from it.
   */
  private boolean acceptSource(File destinationFile) {
    if (PdfFormFiller.isValidFile(activity, destinationFile)) {
      this.sourceFile = destinationFile;
      return true;
    } else return false;
  }

  private static void showFile(Activity activity, File file) {
    FileExportUtils.scanPdfFile(activity, file);
  }

  private void showFileDialog(final File file) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(activity)
          .setTitle(file.getName())
          .setMessage(R.string.pdf_hasNoField)
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, null)
          .show();
      }
    });
  }

  /**
   * Closing the stamper writes the filled PDF into its output stream. The field is set to null so
   * repeated calls do nothing, and errors are reported rather than thrown.
   */
  private void closeStamper() {
    try {
      if (stamper != null) {
        this.stamper.close();
        stamper = null;
      }
    } catch (DocumentException | IOException e) {
      ErrorHandler.handleError(e, activity);
    }
  }

  private BaseFont loadFont() throws DocumentException, IOException {
    return BaseFont.createFont("assets/Kelvinch-Roman.otf", BaseFont.IDENTITY_H, true);
  }

  private ByteArrayOutputStream getMemoryStream() {
    return this.memoryStream;
  }

  /**
   * Each form must come from fillToMemory and still have its stamper open, because flattening is
   * set before the close and the pages are read back from the memory buffer. Pages are copied in
   * list order, so forms of 2 and 3 pages give a 5-page result. On success the result file is
   * shown; any exception is reported and yields false.
   */
  public static boolean mergeDocuments(Activity activity, File resultFile, ArrayList<PdfFormFiller> formList) {
    try {
      Document document = new Document();
      PdfCopy copy = new PdfSmartCopy(document, new FileOutputStream(resultFile));
      document.open();
      for (PdfFormFiller form : formList) {
        // Flattening must be set before the stamper closes, because iText applies it while
        // closing.
        form.setFlatten(true);
        form.closeStamper();
        ByteArrayOutputStream output = form.getMemoryStream();
        PdfReader reader = new PdfReader(output.toByteArray());
        for (int i = 1; i <= reader.getNumberOfPages(); i++) copy.addPage(copy.getImportedPage(reader, i));
        reader.close();
        form.closeResources();
      }
      copy.close();
      document.close();
      PdfFormFiller.showFile(activity, resultFile);
      return true;
    } catch (Exception e) {
      ErrorHandler.handleError(e, activity);
      return false;
    }
  }

  /**
   * Returns true only when the form has at least one field. A form with no fields shows a dialog
   * and returns false, and any exception is reported and also returns false.
   */
  private boolean openForm(File source, boolean flatten, OutputStream output) {
    try {
      this.reader = new PdfReader(source.getAbsolutePath());
      this.stamper = new PdfStamper(reader, output);
      this.acroFields = stamper.getAcroFields();
      if (hasFields()) {
        if (flatten) this.acroFields.addSubstitutionFont(loadFont());
        return true;
      } else showFileDialog(source);
    } catch (Exception e) {
      ErrorHandler.handleError(e, activity);
    }
    return false;
  }

  public void fillInt(String fieldName, int value) throws DocumentException, IOException {
    fillIntSized(fieldName, value, null);
  }

  /**
   * A blank field name is ignored. When size is not null, the text size is set before the value.
   * Zero is written as "0", unlike in fillIntNonZero.
   */
  public void fillIntSized(String fieldName, int value, Float size) throws DocumentException, IOException {
    if (!StringUtils.isBlank(fieldName)) {
      if (size != null) acroFields.setFieldProperty(fieldName, "textsize", size, null);
      acroFields.setField(fieldName, String.valueOf(value));
    }
  }

  public void fillText(String fieldName, String text) throws DocumentException, IOException {
    fillTextSized(fieldName, text, null);
  }

  /**
   * Blank text is skipped and any existing value stays in place; clearField empties a field.
   */
  public void fillTextSized(String fieldName, String text, Float size) throws DocumentException, IOException {
    if ((!StringUtils.isBlank(text)) && (!StringUtils.isBlank(fieldName))) {
      if (size != null) acroFields.setFieldProperty(fieldName, "textsize", size, null);
      acroFields.setField(fieldName, text);
    }
  }

  /**
   * Zero is skipped; other values use Java float formatting, e.g. 2.5f gives "2.5" and 3f gives
   * "3.0".
   */
  public void fillFloat(String fieldName, float value, float size) throws DocumentException, IOException {
    if (value != 0) fillTextSized(fieldName, String.valueOf(value), size);
  }

  public void fillFloatNonZero(String fieldName, float value, int roundTo, float size) throws DocumentException, IOException {
    if (value != 0f) fillFormattedFloat(fieldName, value, roundTo, size);
  }

  public void fillIntNonZero(String fieldName, int value, float size) throws DocumentException, IOException {
    if (value != 0) fillIntSized(fieldName, value, size);
  }

  public void setFlatten(boolean flatten) {
    stamper.setFormFlattening(flatten);
  }

  /**
   * Does nothing when no form is open. A form filled in memory is first saved in the export
   * directory under the source name with NotRecognized_ in front, e.g. NotRecognized_invoice.pdf.
   * Resources are then closed, and a dialog offers to send the saved file by email.
   */
  public void finishAndNotify() {
    if (stamper == null) return;
    refreshFields();
    if (outputFile == null) {
      outputFile = new File(FileExportUtils.getXlsExportDir(activity), "NotRecognized_".concat(sourceFile.getName()));
      saveToFile(outputFile);
    }
    closeResources();
    this.activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        new AlertDialog.Builder(PdfFormFiller.this.activity)
          .setTitle(R.string.pdf_notRecognized_title)
          .setMessage(StringUtils.joinResources(PdfFormFiller.this.activity, R.string.pdf_notRecognized_send, R.string.app_name))
          .setCancelable(false)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              try {
                String version = ErrorHandler.getVersionName(PdfFormFiller.this.activity);
                String subject = PdfFormFiller.this.activity.getString(R.string.pdf_notRecognized_title).concat(" (").concat(version).concat(")");
                String errorText = PdfFormFiller.this.activity.getString(R.string.pdf_notRecognized_send);
                ErrorHandler.sendEmail(PdfFormFiller.this.activity, R.string.pdf_notRecognized_title, subject, errorText, FileExportUtils.getFileUri(PdfFormFiller.this.activity, outputFile), "support@reports.example");
              } catch (Exception e) {
                ErrorHandler.handleError(e, activity);
              }
            }
          })
          .setNegativeButton(android.R.string.no, null)
          .show();
      }
    });

  }

  public void clearField(String fieldName) throws DocumentException, IOException {
    acroFields.setField(fieldName, "");
  }
  
  /**
   * The stamper is closed first so the PDF is complete before the reader and streams are released.
   * A file is shown only when outputStream was set, either by fillToFile or by saveToFile. Each
   * field is set to null, so a second call does nothing.
   */
  public void closeResources() {
    try {
      closeStamper();
      if (reader != null) {
        this.reader.close();
        this.reader = null;
      }
      if (outputStream != null) {
        FileExportUtils.closeQuietly(outputStream);
        outputStream = null;
        showFile(activity, outputFile);
      }
      if (memoryStream != null) {
        FileExportUtils.closeQuietly(memoryStream);
        memoryStream = null;
      }
    } catch (Exception e) {
      ErrorHandler.handleError(e, activity);
    }
  }

  public boolean hasField(Object fieldName) {
    return acroFields.getAllFields().containsKey(fieldName);
  }

  /**
   * Only an integer 1 in the column counts as checked; any other value unchecks the field.
   */
  public boolean fillCheckFromCursor(String fieldName, Cursor c, String keyName) throws DocumentException, IOException {
    return setCheckState(fieldName, c.getInt(c.getColumnIndex(keyName)) == 1);
  }

  /**
   * For states {"Off","Yes"} checking writes "Yes", and for {"On","Off"} it writes "On". Checking
   * a field with no states writes nothing and returns false. Unchecking writes an empty value and
   * returns true.
   */
  public boolean setCheckState(String fieldName, boolean isTrue) throws DocumentException, IOException {
    if (isTrue) {
      String[] states = getStates(fieldName);
      if ((states != null) && (states.length > 0)) {
        // the "on" state is the one that is not "Off"
        String state;
        if (states.length == 1) state = states[0];
        else if (StringUtils.areEqual(states[0], "Off")) state = states[1];
        else state = states[0];
        acroFields.setField(fieldName, state);
        return true;
      }
    } else {
      acroFields.setField(fieldName, "");
      return true;
    }
    return false;
  }

  /**
   * Uses the same choice of on-state as setCheckState. A field with no states counts as checked
   * when its value is not blank.
   */
  public boolean isChecked(String fieldName) {
    String[] states = getStates(fieldName);
    if ((states != null) && (states.length > 0)) {
      String state;
      if (states.length == 1) state = states[0];
      else if (StringUtils.areEqual(states[0], "Off")) state = states[1];
      else state = states[0];
      return StringUtils.areEqual(acroFields.getField(fieldName), state);
    }
    else return !StringUtils.isBlank(acroFields.getField(fieldName));
  }


  public String getFieldValue(String fieldName) {
    return acroFields.getField(fieldName);
  }

  public String[] getStates(String fieldName) {
    return acroFields.getAppearanceStates(fieldName);
  }

  public boolean hasFields() {
    return (acroFields.getAllFields().size() > 0);
  }

  public boolean hasStates(String fieldName) {
    String[] states = getStates(fieldName);
    return ((states != null) && (states.length > 0));
  }

  /**
   * The output file is opened before the form, so even when openForm fails, closeResources still
   * has a stream to close.
   */
  public boolean fillToFile(File source, File destination, boolean flatten) {
    try {
      if (acceptSource(source)) {
        outputFile = destination;
        outputStream = new FileOutputStream(destination);
        return openForm(source, flatten, outputStream);
      } else return false;
    } catch (Exception e) {
      ErrorHandler.handleError(e, activity);
      return false;
    }
  }
  
  public boolean fillToMemory(File source, boolean flatten) {
    if (acceptSource(source)) {
      outputFile = null;
      memoryStream = new ByteArrayOutputStream();
      return openForm(source, flatten, memoryStream);
    } else return false;
  }

  /**
   * Reads fields straight from a reader, with no stamper. Any Throwable just returns false.
   */
  public boolean openTemplate(File templateFileName) {
    try {
      reader = new PdfReader(templateFileName.getAbsolutePath());
      acroFields = reader.getAcroFields();
      return true;
    } catch (Throwable e) {
      return false;
    }
  }

  /**
   * Prints each field name to standard output. Fields of type 6 or 2 are only read, and each field
   * of type 4 gets its own name as its value.
   */
  public void refreshFields() {
    try {
      for (String name : acroFields.getAllFields().keySet()) {
        System.out.println(name);
        switch (acroFields.getFieldType(name)) {
          case 6:
          case 2:
            acroFields.getField(name);
            break;
          case 4:
            acroFields.setField(name, name);
            break;
        }
      }
    } catch (Exception e) {
      ErrorHandler.handleError(e, activity);
    }
  }

  /**
   * Requires memoryStream from fillToMemory. The stamper is closed first so the buffer holds the
   * complete PDF. The buffer is always released, even on failure, while the file stream stays open
   * until closeResources closes it and shows the file.
   */
  public boolean saveToFile(File destination) {
    try {
      closeStamper();
      outputFile = destination;
      outputStream = new FileOutputStream(outputFile);
      memoryStream.writeTo(outputStream);
      return true;
    } catch (FileNotFoundException e) {
      ErrorHandler.handleError(e, activity);
    } catch (IOException e) {
      ErrorHandler.handleError(e, activity);
    } finally {
      FileExportUtils.closeQuietly(memoryStream);
      memoryStream = null;
    }
    return false;
  }

  /**
   * The value goes through CommonHelper.roundFloat with roundTo before being written. Zero is
   * written here, unlike in fillFloatNonZero.
   */
  public void fillFormattedFloat(String fieldName, float value, int roundTo, Float size) throws DocumentException, IOException {
    if (!StringUtils.isBlank(fieldName)) {
      if (size != null) acroFields.setFieldProperty(fieldName, "textsize", size, null);
      acroFields.setField(fieldName, String.valueOf(CommonHelper.roundFloat(value, roundTo)));
    }
  }

  public void fillFloatSized(String fieldName, float value, Float size) throws DocumentException, IOException {
    if (!StringUtils.isBlank(fieldName)) {
      if (size != null) acroFields.setFieldProperty(fieldName, "textsize", size, null);
      acroFields.setField(fieldName, String.valueOf(value));
    }
  }

}
