/*
 * Drives the import settings screen end to end. Each test opens the screen through the same
 * settings action the app uses and writes an input file into a temporary folder. The file is
 * handed back as the file list's result, the dialogs that follow are answered, and the database is
 * then read with raw SQL. Spreadsheets are written with Workbook, and PDF forms with com.lowagie
 * fields whose names come from string resources. Posted work runs only when idle() is called, so
 * every click or returned result is followed by it, and the database helpers open and close their
 * own connection on every call.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.RadioButton;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.service.common.CommonDialogs;
import com.service.common.CommonHelper;
import com.service.common.FileListActivity;
import com.service.common.PluralRes;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.preferences.MainPreferencesBase;
import com.service.reports.MyApplication;
import com.service.reports.R;
import com.service.reports.ReportDatabase;
import com.service.reports.ServiceDetailSave;

import app.export2.Workbook;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The Import settings screen: spreadsheets laid out as its how-to says, S-21 and S-4 PDF forms
 * whose fields carry the names of the form-field resources, the how-to and the import from the
 * other app. Each import is checked in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ImportTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so fixed file names such as
     * publishers.xlsx never collide between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both permissions are granted to the shadow application up front, so permission checks
        // made by the code under test pass without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Opens and closes the database once, so it exists before the screen or any helper below
        // uses it.
        new ReportDatabase(app, false).open().close();
    }

    private static void idle() {
        // Robolectric keeps posted messages on the main looper until it is idled. Without this
        // call, click handlers, dialog callbacks and handler messages would not run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- the screen, as the app opens it

    private MainPreferencesBase openImport() {
        // The plain host activity only serves as the context for startSettingsWithAction. Its
        // started intent is captured by the shadow instead of being launched.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonHelper.startSettingsWithAction(host, "PREFS_IMPORT");
        Intent intent = shadowOf(host).getNextStartedActivity();
        // After checking where the intent is routed, the same intent, with its action, builds the
        // screen, so the screen opens on the import page.
        assertEquals(MainPreferencesBase.class.getName(), intent.getComponent().getClassName());
        MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        idle();
        return screen;
    }

    @SuppressWarnings("deprecation")
    private static void click(PreferenceActivity activity, String key) {
        // Asserting the lookup first gives a failure for a missing key that differs from the "not
        // shown" failure below.
        Preference preference = activity.findPreference(key);
        assertNotNull("missing " + key, preference);
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        // Compares by identity, because the root adapter holds the very Preference objects. Only
        // the position is passed on to onItemClick, so the null views do not matter.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        fail("not shown: " + key);
    }

    /** Picks the file in the file list that "prefImportTables" opens. */
    private static void chooseFile(MainPreferencesBase screen, File file) {
        // The click must start the file list for a result; the filter extra 72 is checked exactly
        // as the screen sends it.
        click(screen, "prefImportTables");
        ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(FileListActivity.class.getName(), sent.intent.getComponent().getClassName());
        assertEquals(72, sent.intent.getIntExtra("FilterTypeFile", 0));
        // Toasts are cleared before the result arrives, so importAs and later asserts see only
        // toasts raised after the file was picked.
        ShadowToast.reset();
        // Stands in for the file list returning RESULT_OK with the path in "FileName". It reuses
        // the screen's own request code so the screen's onActivityResult accepts it.
        shadowOf(screen).callOnActivityResult(sent.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("FileName", file.getAbsolutePath()));
        idle();
    }

    /** Chooses the kind of table in the list shown for a spreadsheet, and waits for the import. */
    private static String importAs(int item) throws InterruptedException {
        // The item is a position in the single-choice list of tables, given by the
        // ImportPreference.Item constants.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no choice of table", dialog);
        dialog.getListView().setItemChecked(item, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the import runs on its own thread and reports through the progress dialog's handler
        for (int i = 0; i < 1000; i++) {
            idle();
            if (ShadowToast.getLatestToast() != null) {
                return ShadowToast.getTextOfLatestToast();
            }
            Thread.sleep(10);
        }
        fail("the import did not finish");
        // This return is only reached on the compiler's side, since fail throws.
        return null;
    }

    private String imported(int count) {
        // Formats the plural resource with the count itself, so imported(4) matches the
        // added-count wording the resources hold for 4, whatever the language.
        return app.getResources().getQuantityString(PluralRes.addedCount, count, count);
    }

    private static int count(String sql, String... args) {
        // Opens a fresh connection for every query, so values written by the screen's own
        // connection are visible.
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
        Cursor c = db.queryRaw(sql, args);
        try {
            // Returns the first column of the first row as an int, or -1 when there is no row, so
            // a missing row fails an equality assert instead of throwing.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // The cursor is closed before the database it came from.
            c.close();
            db.close();
        }
    }

    private static String text(String sql, String... args) {
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
        Cursor c = db.queryRaw(sql, args);
        try {
            // Returns null when there is no row. Tests also use this to read id columns as text,
            // compared with String.valueOf(count(...)).
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    private static long addPublisher(String name) {
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
        try {
            // The returned id is the one choosePublisher later matches and the queries filter on.
            return db.insertPublisherByName(name);
        } finally {
            db.close();
        }
    }

    // ---- spreadsheets

    private File save(Workbook book, String name) throws Exception {
        // newFile creates an empty file that Workbook then overwrites; save must report success.
        File file = folder.newFile(name);
        assertTrue(book.save(file));
        return file;
    }

    @Test
    public void publishersAreImportedAndRowsWithoutAFirstNameSkipped() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet("Publishers");
        Workbook.Sheet.Row row = sheet.insertRow(1);
        row.addInteger(0, 7);
        row.addSharedString(1, "Ana");
        row.addSharedString(2, "Lima");
        row.addSharedString(3, "North");
        row.addInteger(7, 1);
        // Dates are yyyymmdd integers, and only the year is expected to be kept: 19800115 gives
        // YearBirth 1980.
        row.addInteger(10, 19800115);
        row.addInteger(11, 19990610);
        // "F" is expected to give SexMF 0, and "M" in the next row gives 1.
        row.addSharedString(12, "F");
        row.addSharedString(13, "5550101");
        row.addSharedString(16, "ana@example.org");
        row.addSharedString(17, "Rua Um 1");
        row.addSharedString(18, "Recife");
        row.addSharedString(19, "reads well");
        row = sheet.insertRow(2);
        row.addSharedString(1, "Bruno");
        row.addSharedString(2, "Melo");
        row.addSharedString(3, "North");
        row.addInteger(4, 1);
        row.addInteger(6, 1);
        row.addSharedString(12, "M");
        row = sheet.insertRow(3);
        // This row has a last name but no first name, so it must be skipped.
        row.addSharedString(2, "Nobody");
        row.addSharedString(12, "W");
        // a publisher without a group between two of North
        sheet.insertRow(4).addSharedString(1, "Caio");
        row = sheet.insertRow(5);
        row.addSharedString(1, "Duda");
        row.addSharedString(3, "North");
        // Five data rows are written: Ana, Bruno, the row without a first name, Caio and Duda.
        File file = save(book, "publishers.xlsx");

        MainPreferencesBase screen = openImport();
        chooseFile(screen, file);
        // Four publishers are added, while the progress below reached 5, because the skipped row
        // is still counted as read.
        assertEquals(imported(4), importAs(ImportPreference.ItemPublishers));
        assertEquals(5, CommonDialogs.progressDialog.getProgress());

        // Three rows name North, yet only one group may exist, so an existing group is reused
        // rather than added again.
        assertEquals(1, count("SELECT Count(*) FROM publishers_groups WHERE Name='North'"));
        // The id is turned into text because text() returns idGroup as a string.
        String group = String.valueOf(count("SELECT _id FROM publishers_groups WHERE Name='North'"));
        assertEquals(0, count("SELECT SexMF FROM publishers WHERE FirstName='Ana'"));
        assertEquals(1, count("SELECT Anointed FROM publishers WHERE FirstName='Ana'"));
        assertEquals(7, count("SELECT Numero FROM publishers WHERE FirstName='Ana'"));
        assertEquals(1980, count("SELECT YearBirth FROM publishers WHERE FirstName='Ana'"));
        assertEquals(1999, count("SELECT YearBapt FROM publishers WHERE FirstName='Ana'"));
        assertEquals("ana@example.org", text("SELECT Email FROM publishers WHERE FirstName='Ana'"));
        assertEquals("5550101", text("SELECT PhoneMobile FROM publishers WHERE FirstName='Ana'"));
        assertEquals("Recife", text("SELECT City FROM publishers WHERE FirstName='Ana'"));
        assertEquals(group, text("SELECT idGroup FROM publishers WHERE FirstName='Ana'"));
        assertEquals(1, count("SELECT SexMF FROM publishers WHERE FirstName='Bruno'"));
        assertEquals(1, count("SELECT Pioneer FROM publishers WHERE FirstName='Bruno'"));
        assertEquals(1, count("SELECT Elder FROM publishers WHERE FirstName='Bruno'"));
        assertEquals(group, text("SELECT idGroup FROM publishers WHERE FirstName='Bruno'"));
        assertEquals(group, text("SELECT idGroup FROM publishers WHERE FirstName='Duda'"));
        // Both name columns are checked, so the skipped row is absent whichever column it might
        // have landed in.
        assertEquals(0, count("SELECT Count(*) FROM publishers WHERE LastName='Nobody' OR FirstName='Nobody'"));
    }

    /** Replaces the first match of regex in the first sheet's XML. */
    private static void rewriteSheet(File file, String regex, String replacement) throws Exception {
        // The archive is built in memory, because the same file is read first and overwritten
        // afterwards.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes reads only up to the end of the current entry, so each entry is
                // copied whole.
                byte[] data = in.readAllBytes();
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) {
                    String xml = new String(data, StandardCharsets.UTF_8);
                    String changed = xml.replaceFirst(regex, replacement);
                    // Fails loudly if the pattern matched nothing, for example when the XML that
                    // Workbook writes changes its layout.
                    assertTrue(!changed.equals(xml));
                    data = changed.getBytes(StandardCharsets.UTF_8);
                }
                // The copy carries only the entry name, so every entry is written with
                // ZipOutputStream's default settings.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(data);
            }
        }
        // Runs after both zip streams are closed, when the buffer holds the finished archive,
        // including the directory written on close.
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            out.writeTo(fileOut);
        }
    }

    @Test
    public void interestedPersonsAreImported() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet("Interested");
        Workbook.Sheet.Row row = sheet.insertRow(1);
        row.addSharedString(0, "Carla");
        row.addSharedString(1, "Souza");
        row.addSharedString(2, "Neighbors");
        row.addInteger(3, 1);
        row.addSharedString(4, "5550202");
        row.addSharedString(7, "carla@example.org");
        row.addSharedString(8, "Rua Dois 2");
        row.addSharedString(9, "Olinda");
        row.addSharedString(10, "asked about the Bible");
        row = sheet.insertRow(2);
        row.addSharedString(1, "Without first name");
        // This integer cell is the one the rewrite below turns into an error cell. Its row also
        // has no first name.
        row.addInteger(11, 12345);
        File file = save(book, "interested.xlsx");
        // a cell that shows an error, as a spreadsheet writes it
        rewriteSheet(file, "t=\"n\">\n\\s*<v>12345</v>", "t=\"e\"><v>#N/A</v>");

        MainPreferencesBase screen = openImport();
        chooseFile(screen, file);
        // Only Carla's row is imported, and the error cell must not stop the reading of the sheet.
        assertEquals(imported(1), importAs(ImportPreference.ItemInterested));

        assertEquals(1, count("SELECT Student FROM interested WHERE FirstName='Carla'"));
        assertEquals("carla@example.org", text("SELECT Email FROM interested WHERE FirstName='Carla'"));
        assertEquals("5550202", text("SELECT PhoneMobile FROM interested WHERE FirstName='Carla'"));
        assertEquals("Rua Dois 2", text("SELECT Street FROM interested WHERE FirstName='Carla'"));
        // The group name in column 2 is expected to land in interested_groups, reached here
        // through idGroup.
        assertEquals("Neighbors", text("SELECT g.Name FROM interested i JOIN interested_groups g ON i.idGroup=g._id WHERE i.FirstName='Carla'"));
        assertEquals(0, count("SELECT Count(*) FROM interested WHERE LastName='Without first name'"));
    }

    @Test
    public void reportsAreImportedWithTheYearAndMonthCarriedOver() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet("Reports");
        // name, year, month, books, tracts, placements, video, hours, minutes, magazines,
        // return visits, studies, pioneer, notes
        Workbook.Sheet.Row row = sheet.insertRow(1);
        // The full name sits in one column, and its publisher is created by the import, as checked
        // below.
        row.addSharedString(0, "Dora Reis");
        row.addInteger(1, 2024);
        // Month 3 in the sheet is expected as Month=2 in the table, so stored months count from 0.
        row.addInteger(2, 3);
        row.addInteger(5, 2);
        row.addInteger(6, 1);
        row.addInteger(7, 12);
        row.addInteger(8, 30);
        row.addInteger(10, 4);
        row.addInteger(11, 1);
        row.addSharedString(13, "good month");
        row = sheet.insertRow(2);
        // This row has no name or year, so both carry over from the row above: month 4 is stored
        // as Month=3 for the same publisher with 8 hours.
        row.addInteger(2, 4);
        row.addInteger(7, 8);
        row.addInteger(10, 2);
        row = sheet.insertRow(3);
        // This row has only a month and return visits, and the test expects it not to be saved:
        // two reports, not three.
        row.addInteger(2, 5);
        row.addInteger(10, 9);
        File file = save(book, "reports.xlsx");

        MainPreferencesBase screen = openImport();
        chooseFile(screen, file);
        assertEquals(imported(2), importAs(ImportPreference.ItemReports));

        // the publisher named in the first row is created; the default publisher has id 0
        assertEquals(1, count("SELECT Count(*) FROM publishers WHERE _id>0"));
        String dora = String.valueOf(count("SELECT _id FROM publishers WHERE _id>0"));
        assertEquals(2, count("SELECT Count(*) FROM service WHERE idPublisher=?", dora));
        // 12 hours and 30 minutes compare as 750 minutes.
        assertEquals(12 * 60 + 30, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", dora));
        assertEquals(2, count("SELECT Placements FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", dora));
        assertEquals(1, count("SELECT Video FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", dora));
        assertEquals(4, count("SELECT ReturnVisits FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", dora));
        assertEquals(1, count("SELECT BibleStudies FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", dora));
        assertEquals(8, count("SELECT Hours FROM service WHERE idPublisher=? AND Year=2024 AND Month=3", dora));
        assertEquals(2, count("SELECT ReturnVisits FROM service WHERE idPublisher=? AND Year=2024 AND Month=3", dora));
    }

    @Test
    public void attendanceIsImportedPerGroup() throws Exception {
        Workbook book = new Workbook();
        Workbook.Sheet sheet = book.addNamedSheet("Attendance");
        Workbook.Sheet.Row row = sheet.insertRow(1);
        // The date is a yyyymmdd integer. This row has no group, so it is expected under idGroup
        // 0.
        row.addInteger(0, 20240310);
        row.addInteger(2, 85);
        row = sheet.insertRow(2);
        row.addInteger(0, 20240317);
        // North does not exist yet, so it is expected in publishers_groups afterwards and is
        // looked up by name below.
        row.addSharedString(1, "North");
        row.addInteger(2, 90);
        // Column 3 is expected in Attendance2.
        row.addInteger(3, 12);
        row.addSharedString(4, "visit");
        row = sheet.insertRow(3);
        // This row has an attendance but no date, and only two rows are expected to be saved.
        row.addInteger(2, 70);
        File file = save(book, "attendance.xlsx");

        MainPreferencesBase screen = openImport();
        chooseFile(screen, file);
        assertEquals(imported(2), importAs(ImportPreference.ItemAttendance));

        assertEquals(2, count("SELECT Count(*) FROM attendance"));
        assertEquals(85, count("SELECT Attendance FROM attendance WHERE Year=2024 AND Day=10 AND idGroup=0"));
        String north = String.valueOf(count("SELECT _id FROM publishers_groups WHERE Name='North'"));
        assertEquals(90, count("SELECT Attendance FROM attendance WHERE Day=17 AND idGroup=?", north));
        assertEquals(12, count("SELECT Attendance2 FROM attendance WHERE Day=17 AND idGroup=?", north));
        // Only the row for the 17th carries notes, so filtering on the day alone is enough.
        assertEquals("visit", text("SELECT Notes FROM attendance WHERE Day=17"));
    }

    // ---- PDF forms

    /** A form whose text fields hold the given values and whose boxes are checked or not. */
    private File makeForm(String name, Map<String, String> texts, Map<String, Boolean> boxes) throws Exception {
        File file = folder.newFile(name);
        // The writer's stream is left to document.close(), which finishes the PDF and closes it.
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // Puts the file name on the page as visible text.
        document.add(new Paragraph(name));
        // Fields are 10 points tall and placed 11 points apart from the top down. The S-21 card's
        // 30 fields end near y 470, still on the page.
        float y = 800;
        for (Map.Entry<String, String> entry : texts.entrySet()) {
            TextField field = new TextField(writer, new Rectangle(40, y - 10, 300, y), entry.getKey());
            field.setText(entry.getValue());
            writer.addAnnotation(field.getTextField());
            y -= 11;
        }
        for (Map.Entry<String, Boolean> entry : boxes.entrySet()) {
            // "Yes" is the value the box holds when it is checked.
            RadioCheckField box = new RadioCheckField(writer, new Rectangle(320, y - 10, 330, y), entry.getKey(), "Yes");
            box.setCheckType(RadioCheckField.TYPE_CHECK);
            box.setChecked(entry.getValue());
            writer.addAnnotation(box.getFullField());
            y -= 11;
        }
        document.close();
        return file;
    }

    private String field(int resId) {
        // Form field names are the values of string resources, so the form and the importer share
        // the same names.
        return app.getString(resId);
    }

    /** One S-21 month row: placements, videos, hours, return visits, studies, remarks. */
    private void month(Map<String, String> texts, int[] ids, String placements, String videos, String hours,
                       String returnVisits, String studies) {
        // ids must follow the order placements, videos, hours, return visits, studies, remarks,
        // and the remarks are always left empty.
        texts.put(field(ids[0]), placements);
        texts.put(field(ids[1]), videos);
        texts.put(field(ids[2]), hours);
        texts.put(field(ids[3]), returnVisits);
        texts.put(field(ids[4]), studies);
        texts.put(field(ids[5]), "");
    }

    /** Taps the entry of the publisher with this id in the publisher choice. */
    private static void choosePublisher(long id) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no publisher choice", dialog);
        ListAdapter adapter = dialog.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each list item is a SectionItem whose group id is compared with the id from
            // insertPublisherByName.
            if (((SectionItem) adapter.getItem(i)).getGroupId() == id) {
                // clickOnItem fires the dialog's item listener, which carries the import on with
                // that publisher.
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("the publisher is not offered");
    }

    /**
     * An S-21 card: the hours are read as hours and minutes ("10h30", "7,25" = 7 h 15 min), the
     * months are saved for the chosen publisher, and 50 hours or more make an auxiliary-pioneer
     * month.
     */
    @Test
    public void s21CardIsImportedForTheChosenPublisher() throws Exception {
        // The publisher exists before the import, so the publisher choice can offer it.
        long eva = addPublisher("Eva Rocha");
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put(field(R.string.s21_Name), "Eva Rocha");
        texts.put(field(R.string.s21_ServiceYear), "2024");
        month(texts, new int[]{R.string.s21_01Placements, R.string.s21_01Videos, R.string.s21_01Hours,
                R.string.s21_01ReturnVisits, R.string.s21_01BibleStudies, R.string.s21_01Remarks}, "2", "1", "10h30", "3", "1");
        month(texts, new int[]{R.string.s21_02Placements, R.string.s21_02Videos, R.string.s21_02Hours,
                R.string.s21_02ReturnVisits, R.string.s21_02BibleStudies, R.string.s21_02Remarks}, "", "", "7,25", "2", "");
        month(texts, new int[]{R.string.s21_03Placements, R.string.s21_03Videos, R.string.s21_03Hours,
                R.string.s21_03ReturnVisits, R.string.s21_03BibleStudies, R.string.s21_03Remarks}, "", "", "12", "", "");
        month(texts, new int[]{R.string.s21_09Placements, R.string.s21_09Videos, R.string.s21_09Hours,
                R.string.s21_09ReturnVisits, R.string.s21_09BibleStudies, R.string.s21_09Remarks}, "5", "", "55,50", "9", "2");
        Map<String, Boolean> boxes = new LinkedHashMap<>();
        boxes.put(field(R.string.s21_Male), false);
        boxes.put(field(R.string.s21_Female), true);
        boxes.put(field(R.string.s21_Elder), false);
        boxes.put(field(R.string.s21_RegularPioneer), false);
        File card = makeForm("card.pdf", texts, boxes);

        MainPreferencesBase screen = openImport();
        chooseFile(screen, card);
        choosePublisher(eva);

        // the months wait in the import dialog until they are saved
        AlertDialog months = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(months);
        // Only the four months that carry values are listed.
        assertEquals(4, months.getListView().getAdapter().getCount());
        months.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.msg_import_s21_success), ShadowToast.getTextOfLatestToast());

        String id = String.valueOf(eva);
        // The saved rows are expected to have IsNew left as NULL.
        assertEquals(4, count("SELECT Count(*) FROM service WHERE idPublisher=? AND IsNew IS NULL", id));
        assertEquals(10 * 60 + 30, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2024 AND Month=0", id));
        assertEquals(2, count("SELECT Placements FROM service WHERE idPublisher=? AND Year=2024 AND Month=0", id));
        assertEquals(3, count("SELECT ReturnVisits FROM service WHERE idPublisher=? AND Year=2024 AND Month=0", id));
        assertEquals(7 * 60 + 15, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2024 AND Month=1", id));
        assertEquals(12 * 60, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", id));
        // September belongs to the service year before: 2023
        assertEquals(55 * 60 + 30, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2023 AND Month=8", id));
        assertEquals(1, count("SELECT PioneerReport FROM service WHERE idPublisher=? AND Year=2023 AND Month=8", id));
        assertEquals(0, count("SELECT PioneerReport FROM service WHERE idPublisher=? AND Year=2024 AND Month=0", id));
    }

    /** The 2019 card holds two service years, one per part: both are read. */
    @Test
    public void s21Card2019IsReadForBothServiceYears() throws Exception {
        long gil = addPublisher("Gil Costa");
        String year = field(R.string.s21_2019_ServiceYear);
        String hours = field(R.string.s21_2019_Hours);
        Map<String, String> texts = new LinkedHashMap<>();
        // This field is added first and left empty; the test only fills it.
        texts.put(field(R.string.s21_2019_HoursAverage), "");
        texts.put(field(R.string.s21_2019_Name), "Gil Costa");
        texts.put(year, "2023");
        // The second part's year field has the same name with "_2" appended.
        texts.put(year + "_2", "2024");
        // September is the first month row of each part
        texts.put("1-" + hours + "_1", "10");
        texts.put(field(R.string.s21_2019_RemarksSeptember), "");
        // Part two, year 2024: "20,50" is expected as 20 h 30 min in Year 2023, Month 8.
        texts.put("2-" + hours + "_1", "20,50");
        texts.put(field(R.string.s21_2019_RemarksSeptember) + "_2", "");
        File card = makeForm("card2019.pdf", texts, new LinkedHashMap<String, Boolean>());

        MainPreferencesBase screen = openImport();
        chooseFile(screen, card);
        choosePublisher(gil);
        // Confirms the list of months without checking its length.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String id = String.valueOf(gil);
        assertEquals(2, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));
        assertEquals(10 * 60, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2022 AND Month=8", id));
        assertEquals(20 * 60 + 30, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=? AND Year=2023 AND Month=8", id));
    }

    /** An S-4 slip opens the month's report of the chosen publisher, which is then saved. */
    @Test
    public void s4SlipOpensTheMonthReportOfThePublisher() throws Exception {
        long eva = addPublisher("Eva Rocha");
        Map<String, String> texts = new LinkedHashMap<>();
        texts.put(field(R.string.s4_Name), "Eva Rocha");
        // Index 2 of array_months plus the year is expected to give the extras Month 2 and Year
        // 2024, so the index and the Month extra agree.
        texts.put(field(R.string.s4_Month), app.getResources().getStringArray(R.array.array_months)[2] + " 2024");
        texts.put(field(R.string.s4_Placements), "3");
        texts.put(field(R.string.s4_Video), "2");
        texts.put(field(R.string.s4_Hours), "12");
        texts.put(field(R.string.s4_ReturnVisits), "4");
        texts.put(field(R.string.s4_BibleStudies), "1");
        texts.put(field(R.string.s4_Comments), "met a neighbour");
        File slip = makeForm("slip.pdf", texts, new LinkedHashMap<String, Boolean>());

        MainPreferencesBase screen = openImport();
        chooseFile(screen, slip);
        choosePublisher(eva);

        // The slip does not save on its own; it starts ServiceDetailSave for a result with the
        // values as extras.
        ShadowActivity.IntentForResult sent = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull("the report was not opened", sent);
        assertEquals(ServiceDetailSave.class.getName(), sent.intent.getComponent().getClassName());
        assertEquals(2024, sent.intent.getIntExtra("Year", 0));
        assertEquals(2, sent.intent.getIntExtra("Month", -1));
        assertEquals(12, sent.intent.getIntExtra("Hours", 0));
        assertEquals(3, sent.intent.getIntExtra("Placements", 0));
        assertEquals("met a neighbour", sent.intent.getStringExtra("Notes"));

        // The editor is built from that very intent, so it opens with the slip's values.
        ServiceDetailSave editor = Robolectric.buildActivity(ServiceDetailSave.class, sent.intent).setup().get();
        idle();
        ((RadioButton) editor.findViewById(R.id.rdoPublisher)).setChecked(true);
        // The save goes through the menu item, as a user would do it.
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        idle();
        String id = String.valueOf(eva);
        assertEquals(12, count("SELECT Hours FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", id));
        assertEquals(4, count("SELECT ReturnVisits FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", id));
        assertEquals(1, count("SELECT BibleStudies FROM service WHERE idPublisher=? AND Year=2024 AND Month=2", id));
    }

    // ---- how-to and the other app

    @Test
    public void howToShowsTheColumnsOfTheChosenTable() {
        MainPreferencesBase screen = openImport();
        click(screen, "prefImportHowTo");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // The how-to first offers six kinds of table.
        assertEquals(6, choice.getListView().getAdapter().getCount());
        choice.getListView().setItemChecked(ImportPreference.ItemReports, true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // String.valueOf turns a null message into "null", so the contains checks fail with the
        // message shown instead of throwing.
        String message = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(message, message.contains(app.getString(R.string.loc_service_details)));
        assertTrue(message, message.contains(app.getString(R.string.loc_Books)));
        assertTrue(message, message.contains(app.getString(R.string.loc_Magazines)));
        assertTrue(message, message.contains(app.getString(R.string.loc_import_pioneer)));
    }

    @Test
    public void otherAppIsAskedForItsDataOnlyWhenInstalled() {
        MainPreferencesBase screen = openImport();
        // Cleared so that the toast checked next comes from this click alone.
        ShadowToast.reset();
        click(screen, "prefImportReport");
        // With the other app not installed, the click only shows an error toast.
        assertEquals(app.getString(R.string.msg_error_import_calling), ShadowToast.getTextOfLatestToast());

        // Registers the other app's launcher activity with a launcher filter, so the screen finds
        // the app as installed.
        ComponentName other = new ComponentName("com.servico.relatorios", "com.servico.relatorios.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, launcher);
        // Clears earlier broadcasts, so only those sent after this click are searched.
        shadowOf(app).clearBroadcastIntents();
        click(screen, "prefImportReport");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        Intent asked = null;
        // If several broadcasts carry the action, the last one is kept.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.service.import".equals(intent.getAction())) {
                asked = intent;
            }
        }
        assertNotNull("no broadcast to the other app", asked);
        // The broadcast must name its receiver class explicitly.
        assertEquals("com.servico.relatorios.AlarmReceiver", asked.getComponent().getClassName());
    }
}
