package app.export2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkbookTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void savedRowsReadBackThroughLoad() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet("Publishers");
        Workbook.Sheet.Row row = sheet.insertRow(2);
        row.addSharedString(0, "Zoë Ångström");
        row.addInteger(1, 42);
        row.addNumber(2, 7.5);
        row = sheet.insertRow(3);
        row.addSharedString(0, "Bob");
        row.addInteger(1, 3);
        File file = tmp.newFile("publishers.xlsx");
        assertTrue(book.save(file));

        Workbook read = new Workbook();
        assertTrue(read.load(file.getAbsolutePath()));
        Workbook.Sheet loaded = read.getSheet(1);
        assertNotNull(loaded);
        assertEquals(2, loaded.rowCount());
        List<Workbook.Sheet.Row> rows = loaded.getRows();
        assertEquals(2, rows.get(0).number);
        assertEquals("Zoë Ångström", rows.get(0).getString(0, ""));
        assertEquals(42, rows.get(0).getInt(1, -1));
        assertEquals("7.5", rows.get(0).getString(2, ""));
        assertEquals("Bob", rows.get(1).getString(0, ""));
        assertEquals(3, rows.get(1).getInt(1, -1));
        assertEquals(-1, rows.get(1).getInt(2, -1));
    }
}
