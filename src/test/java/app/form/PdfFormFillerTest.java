package app.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PdfFormFillerTest {

    /** A one-page form with two text fields and a checkbox whose "on" state is "Yes". */
    private static void makeForm(File file) throws Exception {
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 250, 720), "Name").getTextField());
        writer.addAnnotation(new TextField(writer, new Rectangle(50, 660, 250, 680), "Hours").getTextField());
        RadioCheckField box = new RadioCheckField(writer, new Rectangle(50, 620, 64, 634), "Elder", "Yes");
        box.setCheckType(RadioCheckField.TYPE_CHECK);
        writer.addAnnotation(box.getFullField());
        document.close();
    }

    @Test
    public void filledValuesReadBack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        File form = new File(activity.getCacheDir(), "form.pdf");
        File filled = new File(activity.getCacheDir(), "filled.pdf");
        makeForm(form);

        PdfFormFiller pdf = new PdfFormFiller(activity);
        assertTrue(pdf.fillToFile(form, filled, false));
        pdf.fillText("Name", "Ann Lee");
        pdf.fillIntSized("Hours", 12, 9f);
        assertTrue(pdf.setCheckState("Elder", true));
        pdf.closeResources();

        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(filled));
        assertEquals("Ann Lee", read.getFieldValue("Name"));
        assertEquals("12", read.getFieldValue("Hours"));
        assertTrue(read.isChecked("Elder"));
        read.closeResources();

        // The blank form keeps its box unchecked.
        PdfFormFiller blank = new PdfFormFiller(activity);
        assertTrue(blank.openTemplate(form));
        assertFalse(blank.isChecked("Elder"));
        blank.closeResources();
    }
}
