/*
 * Loads an existing .xls workbook with Apache POI, lets callers clone, rename, select and remove
 * sheets, writes numbers, text and cell comments into the current sheet, and then saves the
 * workbook to a file. loadWorkbook has to run first. It sets writer and points the workbook field
 * at sheet 0, and every sheet and cell method goes through those two fields. The cell setters find
 * the row at index sheetIx in the current sheet and create the row and the cell when they are
 * absent. exportToNewFile picks an unused name, exportTo writes to a given file, and the static
 * methods hand the work to FileExportUtils.exportDocument with the "xls" extension.
 */
package app.export;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.common.AttrRes;
import com.service.common.CommonHelper;
import com.service.common.CommonStrings;
import com.service.common.file.FileExportUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.WorkbookUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class XlsExporter {
    /**
     * Assigned only by loadWorkbook and null until then, so every sheet, cell and export method
     * needs a loaded workbook first.
     */
    private Workbook writer = null;
    Activity activity;
    /**
     * The sheet that the cell setters, renameSheet and setCellLink act on; loadWorkbook sets it to
     * the first sheet and addSheet moves it to each new clone.
     */
    private Sheet workbook;
    /**
     * Returned by getStyle when the current sheet defines no style for a column.
     */
    private CellStyle fallbackSheet;
    /**
     * Set only by the three-argument constructor; nextFreeFile builds every candidate name from
     * it.
     */
    private String baseName;
    private File directory;
    /**
     * When true, exportTo calls closeWorkbook before writing.
     */
    private boolean cleanupPending = false;

    /*
     * constructors
     */

    public XlsExporter(Activity target) {
        activity = target;
    }

    public XlsExporter(Activity target, File targetDirectory,
                       String originalFileName)
    {
        activity = target;
        directory = targetDirectory;
        // The caller's name is passed through FileExportUtils.sanitizeFileName before nextFreeFile
        // appends numeric suffixes and ".xls".
        baseName = FileExportUtils.sanitizeFileName(originalFileName);
    }

    /**
     * Evaluates every formula so the cached results written to the file are current; any Error or
     * Exception goes to ErrorHandler instead of propagating, so exportTo still writes.
     */
    private void closeWorkbook()
    {
        try {
            writer.getCreationHelper().createFormulaEvaluator().evaluateAll();
        }
        catch (Error ex) {
            ErrorHandler.handleError(ex, activity);
        }
        catch (Exception ex) {
            ErrorHandler.handleError(ex, activity);
        }
    }

    private void onFileWritten(File file)
    {
    }

    private Cell createCell(int columnIx, Row sheet)
    {
        return sheet.createCell(columnIx);
    }

    /**
     * The style is applied only at creation; setCellNumber uses this only for cells that did not
     * yet exist.
     */
    private Cell
    createStyledCell(int columnIx, Row sheet, CellStyle style)
    {
        Cell cell = createCell(columnIx, sheet);
        cell.setCellStyle(style);
        return cell;
    }

    private Row
    createSheet(Sheet wb, int sheetIx)
    {
        return wb.createRow(sheetIx);
    }

    /**
     * Returns the existing cell or creates an empty one, so callers never receive null.
     */
    private Cell getCell(int columnIx, Row sheet)
    {
        Cell cell = sheet.getCell(columnIx);
        if (cell == null) {
            cell = createCell(columnIx, sheet);
        }
        return cell;
    }

    private Cell
    getCellAt(Sheet wb, int columnIx, int sheetIx)
    {
        return getCell(columnIx, getSheet(wb, sheetIx));
    }

    /**
     * Tries baseName.xls, then baseName_1.xls, baseName_2.xls and so on, and returns the first
     * name that is not an existing regular file. For example, with report.xls and report_1.xls
     * present it returns report_2.xls. A directory with a candidate name does not block that name,
     * because isFile is false for it.
     */
    private File nextFreeFile()
    {
        int ix = 0;
        File newFile = new File(directory, baseName.concat(".xls"));
        while (newFile.isFile()) {
            newFile = new File(
                    directory, baseName.concat("_").concat(String.valueOf(++ix)).concat(".xls"));
        }
        return newFile;
    }

    /**
     * Fetches the row at index sheetIx of wb and creates it when it is absent, so the cell lookups
     * always have a row.
     */
    private Row getSheet(Sheet wb, int sheetIx)
    {
        Row sheet = wb.getRow(sheetIx);
        if(sheet == null){
            sheet = createSheet(wb, sheetIx);
        }
        return sheet;
    }

    private CellStyle getStyle(int columnIx)
    {
        CellStyle style = workbook.getColumnStyle(columnIx);
        return (style == null ? fallbackSheet : style);
    }

    /**
     * Makes the name valid through WorkbookUtil.createSafeSheetName. If a sheet already carries
     * that name, it tries " 2", " 3" and so on until one is free. For example, with "Data" and
     * "Data 2" taken it returns "Data 3". The current sheet counts too, so renaming a sheet to its
     * own name yields "name 2".
     */
    private String uniqueSheetName(String sheetName)
    {
        String fileSafeName = sanitizeName(sheetName);

        if (writer.getSheet(fileSafeName) != null) {
            int ix = 2;
            String nameCandidate;
            do {
                nameCandidate = fileSafeName
                        .concat(" ").concat(String.valueOf(ix));
                ++ix;
            }
            while (writer.getSheet(nameCandidate) != null);
            fileSafeName = nameCandidate;
        }

        return fileSafeName;
    }

    private String sanitizeName(String sheetName)
    {
        return WorkbookUtil.createSafeSheetName(sheetName);
    }

    /**
     * Runnable posted to the UI thread. It shows an alert titled with the file name, whose message
     * puts the absolute path between two CommonStrings texts; OK opens the file through
     * FileExportUtils.openFile and Cancel only dismisses.
     */
    class ExportResultDialog implements Runnable {
        /**
         * Keeps the enclosing dialog to reach its file and the exporter's activity, plus the file
         * name passed on to openFile.
         */
        class OpenFileListener implements android.content.DialogInterface.OnClickListener {
            final ExportResultDialog resultDialog;
            final String name;

            OpenFileListener(ExportResultDialog dialog, String spreadsheetFileName) {
                resultDialog = dialog;
                name = spreadsheetFileName;
            }

            public void onClick(DialogInterface dialog, int which)
            {
                FileExportUtils.openFile(resultDialog.file, resultDialog.exporter.activity, this.name);
            }
        }

        final XlsExporter exporter;
        final File file;

        ExportResultDialog(XlsExporter exporter, File file)
        {
            this.exporter = exporter;
            this.file = file;
        }

        public void run()
        {
            String fileName = file.getName();
            AlertDialog.Builder builder
                    = new AlertDialog.Builder(exporter.activity)
                    .setTitle(fileName)
                    .setIcon(
                            CommonHelper.resolveAttributeResourceId(exporter.activity, AttrRes.dialogIcon))
                    .setMessage(
                            StringUtils.join(exporter.activity.getString(CommonStrings.messageStart),
                                            file.getAbsolutePath(),
                                    exporter.activity.getString(CommonStrings.messageEnd))
                    )
                    .setPositiveButton(android.R.string.ok, new OpenFileListener(ExportResultDialog.this, fileName))
                    .setNegativeButton(android.R.string.cancel, null);
            builder.show();
        }
    }

    /**
     * Called by loadWorkbook when the source cannot be read. It posts an ExportResultDialog for
     * filePath through runOnUiThread, so it can be called off the UI thread, and a failure to post
     * goes to ErrorHandler.
     */
    private void showErrorDialog(File filePath, Exception ex)
    {
        try {
            activity.runOnUiThread(new ExportResultDialog(this, filePath));
        }
        catch (Exception fail) {
            ErrorHandler.handleError(fail, activity);
        }
    }

    /*
     * public API
     */

    public static void exportWorkbook(
            FileExportUtils.ShareAction shareAction,
            File targetDirectory, Activity parentActivity,
            String originalFileName, String targetTitle,
            int msgIdToOverwriteNotice, int msgIdToOverwriteWarning,
            Bitmap mapLauncherIcon)
    {
        // Same as exportWorkbookWithNote with an empty subject heading and no recipients.
        exportWorkbookWithNote(shareAction, targetDirectory, parentActivity,
                originalFileName, targetTitle,
                msgIdToOverwriteNotice, msgIdToOverwriteWarning,
                mapLauncherIcon,
                "");
    }

    public static void exportWorkbookWithNote(
            FileExportUtils.ShareAction shareAction,
            File targetDirectory, Activity parentActivity,
            String originalFileName, String targetTitle,
            int msgIdToOverwriteNotice, int msgIdToOverwriteWarning,
            Bitmap mapLauncherIcon,
            String subjHeading,
            String... mailingList)
    {
        // mailingList may be empty; every argument is forwarded unchanged apart from the fixed
        // "xls" extension.
        FileExportUtils.exportDocument(shareAction,
                targetDirectory, parentActivity,
                originalFileName, targetTitle,
                msgIdToOverwriteNotice, msgIdToOverwriteWarning, mapLauncherIcon,
                "xls",
                subjHeading,
                mailingList);
    }

    public File exportToNewFile()
    {
        // Because nextFreeFile chooses the name, this path never overwrites an existing file.
        File newFile = nextFreeFile();
        return exportTo(newFile);
    }

    /**
     * Returns newFile once the workbook is written. It returns null when the parent directory or
     * the file fails FileExportUtils.checkWritable, or when any exception is caught and reported
     * through ErrorHandler.
     */
    public File exportTo(File newFile)
    {
        try {
            if (cleanupPending) {
                closeWorkbook();
            }
            File dir = newFile.getParentFile();

            if (FileExportUtils.checkWritable(dir, activity, true)
                        && FileExportUtils.checkWritable(newFile, activity, true))
            {
                FileOutputStream fs = new FileOutputStream(newFile);
                writer.write(fs);
                fs.close();
                // Runs only after the stream is closed, so the file on disk is complete at this
                // point.
                onFileWritten(newFile);
                return newFile;
            }
        }
        catch (Exception ex) {
            ErrorHandler.handleError(ex, activity);
        }
        return null;
    }

    /**
     * Clones the sheet at sheetIx; POI appends the clone after the last sheet. The clone becomes
     * current, is renamed uniquely and its index is returned. For example, cloning sheet 0 of a
     * two-sheet workbook returns 2.
     */
    public int addSheet(int sheetIx, String sheetName)
    {
        // Repoints the workbook field at the clone cloneSheet returns, so the rename below and later
        // cell setters act on it.
        workbook = writer.cloneSheet(sheetIx);
        renameSheet(sheetName);
        return writer.getSheetIndex(workbook);
    }

    /**
     * Returns true once the file parses as an HSSF workbook and its first sheet is current. An
     * Exception is shown through showErrorDialog and an Error goes to ErrorHandler; both return
     * false.
     */
    public Boolean loadWorkbook(File src)
    {
        try {
            writer = new HSSFWorkbook(new FileInputStream(src));
            workbook = writer.getSheetAt(0);
            return true;
        }
        catch (Exception e) {
            showErrorDialog(src, e);
        }
        catch (Error e) {
            ErrorHandler.handleError(e, activity);
        }

        return false;
    }

    /**
     * Uses sheetIx both as the active sheet and as the first visible tab, so the selected tab is
     * scrolled to the front.
     */
    public void selectSheet(int sheetIx)
    {
        setActiveSheet(sheetIx, sheetIx);
    }

    /**
     * visibleTabsCount is passed to setFirstVisibleTab, so it acts as the index of the leftmost
     * shown tab.
     */
    public void setActiveSheet(int sheetIx, int visibleTabsCount)
    {
        // An index not below the sheet count is ignored without any error.
        if (sheetIx < writer.getNumberOfSheets()) {
            writer.setActiveSheet(sheetIx);
            writer.setFirstVisibleTab(visibleTabsCount);
        }
    }

    /**
     * Puts link as the plain comment text of the cell at column columnIx, row sheetIx of the
     * current sheet; an existing comment is reused and only its text is replaced.
     */
    public void setCellLink(int columnIx, int sheetIx, String link)
    {
        Cell cell = getCellAt(workbook, columnIx, sheetIx);
        Comment anchor = cell.getCellComment();
        // A cell without a comment gets a new one, its box placed beside the cell.
        if (anchor == null) {
            ClientAnchor box = writer.getCreationHelper().createClientAnchor();
            // The box spans columns columnIx+1 to columnIx+4 and rows sheetIx to sheetIx+3. For
            // example, a cell at column 2, row 5 gets a box over columns 3–6 and rows 5–8.
            box.setCol1(columnIx + 1);
            box.setCol2(columnIx + 4);
            box.setRow1(sheetIx);
            box.setRow2(sheetIx + 3);
            anchor = workbook.createDrawingPatriarch().createCellComment(box);
            cell.setCellComment(anchor);
        }
        anchor.setString(new HSSFRichTextString(link));
    }

    /**
     * New cells take the column style from getStyle; existing cells keep their own style, so
     * template formatting survives.
     */
    public void setCellNumber(int columnIx, int sheetIx, double value) {
        Row sheet = getSheet(workbook, sheetIx);

        Cell cell = sheet.getCell(columnIx);
        if(cell == null) {
            cell = createStyledCell(columnIx, sheet, getStyle(columnIx));
        }
        cell.setCellValue(value);
    }

    /**
     * Renames the current sheet, found by its index in writer, using uniqueSheetName.
     */
    public void renameSheet(String sheetName)
    {
        int ix = writer.getSheetIndex(workbook);
        writer.setSheetName(ix, uniqueSheetName(sheetName));
    }

    /**
     * No style is applied here, unlike setCellNumber, so a newly created cell keeps the default
     * style.
     */
    public void setCellText(int columnIx, int sheetIx, String value)
    {
        Cell cell = getCellAt(workbook, columnIx, sheetIx);
        cell.setCellValue(value);
    }

    /**
     * After removal, every later sheet's index shifts down by one.
     */
    public void removeSheet(int sheetIx)
    {
        writer.removeSheetAt(sheetIx);
    }
}
