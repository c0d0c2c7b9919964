package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XlsExporterTest {

    @Test
    public void noteIsCreatedAtItsColumnAndRow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The S-21 template from the assets has no comments.
        File template = new File(activity.getCacheDir(), "PrintToS21.xls");
        try (InputStream in = activity.getAssets().open("PrintToS21.xls");
             OutputStream out = new FileOutputStream(template)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }

        XlsExporter xls = new XlsExporter(activity);
        assertTrue(xls.loadWorkbook(template));
        xls.setCellLink(9, 15, "Placements September");
        xls.setCellLink(5, 6, "Name");
        xls.setCellText(1, 15, "September");
        File saved = new File(activity.getCacheDir(), "labelled.xls");
        assertEquals(saved, xls.exportTo(saved));

        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(saved))) {
            Sheet sheet = book.getSheetAt(0);
            Comment note = sheet.getRow(15).getCell(9).getCellComment();
            assertNotNull(note);
            assertEquals("Placements September", note.getString().getString());
            assertEquals(15, note.getRow());
            assertEquals(9, note.getColumn());
            assertNull(sheet.getCellComment(new org.apache.poi.ss.util.CellAddress(9, 15)));
            // A second note leaves the first in place.
            assertEquals("Name", sheet.getRow(6).getCell(5).getCellComment().getString().getString());
            assertEquals("September", sheet.getRow(15).getCell(1).getStringCellValue());
        }
    }
}
