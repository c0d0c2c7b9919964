/*
 * Runs the report exports against generated fillable PDFs and an Excel template, then reads the
 * produced files back. setUp points every export-folder preference at one cache folder, creates
 * the database and resets shared static state. Each test then inserts publishers, reports and
 * attendance through ReportDatabase and chooses the form through a preference. It calls one of
 * ReportExporter's private static task factories by reflection, runs the returned Runnable on the
 * test thread and idles the main looper, so posted dialogs and share intents have happened before
 * the checks. Results are read with PdfFormFiller, ZipFile or POI workbooks.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.SectionAdapter;
import com.service.common.file.FileExportUtils;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportS21ExcelPreference;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.form.PdfFormFiller;

/**
 * The PDF form exports: fillable forms are made here with the field names the string resources
 * give (each s21_* / s1_* value is its own name), filled from the database through ReportExporter's
 * tasks and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ReportExporterTest {

    /**
     * Month names in service-year order, September first; the S-21 form's remarks fields are named
     * by appending them.
     */
    private static final String[] MONTHS = {"September", "October", "November", "December", "January", "February",
            "March", "April", "May", "June", "July", "August"};

    private Application app;
    private Activity activity;
    /**
     * The one folder the S-21, S-1, S-88 and Excel exports write to, because setUp stores it in
     * each of their folder preferences.
     */
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The exports write to configurable storage folders, so both storage permissions are
        // granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A started Activity that the tasks use as their context, and whose dialogs and started
        // intents the tests inspect.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = new File(app.getCacheDir(), "exports");
        dir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefExportS21Folder", dir.getPath())
                .putString("prefExportS1Folder", dir.getPath())
                .putString("prefExportS88Folder", dir.getPath())
                .putString("prefExportXlsFolder", dir.getPath())
                .commit();
        // Creates the database and its tables before any helper inserts rows.
        new ReportDatabase(app, false).open().close();
        // FileProvider keeps the roots it read first in a static cache, while each test has its
        // own data folders
        try {
            // sCache is FileProvider's private static map; any reflection error becomes an
            // AssertionError, so setUp fails instead of running with stale roots.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the start methods clear the stop flags (a stop from another test stays set); runTask
        // runs the tasks without them
        org.robolectric.util.ReflectionHelpers.setStaticField(ReportExporter.class, "stopRequested", false);
        org.robolectric.util.ReflectionHelpers.setStaticField(ReportExporter.class, "stopRequestedS1", false);
    }

    /** A one-page form with these text fields and checkboxes, one below the other. */
    private static File makeForm(File file, List<String> texts, List<String> boxes) throws Exception {
        // The page height is a 40-point margin plus 14 points per field. For example, the S-21
        // test form's 28 text fields and 7 boxes give 40 + 14 × 35 = 530.
        Document document = new Document(new Rectangle(600, 40 + 14 * (texts.size() + boxes.size())));
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        // Fields start 20 points above the bottom edge and stack upward.
        float y = 20;
        for (String name : texts) {
            // Each text field is 12 points high and placed at the current y; the 14-point step
            // leaves 2 points between fields.
            writer.addAnnotation(new TextField(writer, new Rectangle(20, y, 580, y + 12), name).getTextField());
            y += 14;
        }
        for (String name : boxes) {
            // Checkboxes use "Yes" as their on value; the tests read them back with isChecked.
            RadioCheckField box = new RadioCheckField(writer, new Rectangle(20, y, 32, y + 12), name, "Yes");
            box.setCheckType(RadioCheckField.TYPE_CHECK);
            writer.addAnnotation(box.getFullField());
            y += 14;
        }
        // Closing the document writes out the file before it is returned.
        document.close();
        return file;
    }

    /** Runs one of ReportExporter's export tasks on this thread (the start methods run it on a new one). */
    private static void runTask(String name, Object... args) throws Exception {
        // The first declared method with that name is taken, whatever its parameters, so the
        // arguments must fit its parameter types or invoke throws.
        for (Method method : ReportExporter.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                // Invoked with a null target, as the factories are static; the returned object is
                // cast to Runnable and run at once on this thread.
                method.setAccessible(true);
                ((Runnable) method.invoke(null, args)).run();
                // Idling runs what the task posted to the main thread, such as dialogs, toasts and
                // the share chooser.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // An unknown method name fails the test with that name as the message.
        throw new AssertionError(name);
    }

    private long insertPublisher() {
        // Defaults to a female regular pioneer.
        return insertPublisher("Ann", "Lee", 2, 2);
    }

    /** sex 1 male, 2 female; pioneer 2 regular pioneer. */
    private long insertPublisher(String first, String last, int sex, int pioneer) {
        // Only sex and pioneer vary; every other flag column is set to 0.
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("SexMF", sex);
        values.put("Pioneer", pioneer);
        values.put("Elder", 0);
        values.put("Servant", 0);
        values.put("Anointed", 0);
        values.put("Favorite", 0);
        values.put("IsMonthly", 0);
        values.put("Report15Increments", 0);
        values.put("Disabled", 0);
        values.put("disfellowshipped", 0);
        // Every helper opens its own ReportDatabase and closes it in finally, so no handle stays
        // open while a task runs.
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            return db.insertPublisher(values);
        } finally {
            db.close();
        }
    }

    /** books, brochures, magazines, placements, video, hours, minutes, return visits, studies. */
    private void saveReport(long publisher, CalendarDate month, int placements, int video, int hours, int minutes, int returnVisits, int studies) {
        // Delegates with pioneer 0 for the month.
        saveReport(publisher, month, 0, placements, video, hours, minutes, returnVisits, studies);
    }

    /** The same, with the month's pioneer service (1 auxiliary, 2 regular). */
    private void saveReport(long publisher, CalendarDate month, int pioneer, int placements, int video, int hours, int minutes, int returnVisits, int studies) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            // The three zeros before placements are books, brochures and magazines; the assertion
            // stops the test right here if the save fails.
            assertTrue(db.saveReport(publisher, month, 0, 0, 0, placements, video, hours, minutes, returnVisits, studies, pioneer, ""));
        } finally {
            db.close();
        }
    }

    private void saveAttendance(CalendarDate day, int attendance) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            db.saveServiceEntry(new SectionAdapter.SectionItem(0, ""), day, attendance, null, "");
        } finally {
            db.close();
        }
    }

    private File makeS21Form() throws Exception {
        // The header fields come first, then rows 1, 2, Total and Average with five figures each,
        // named "1-<key>_<row>".
        List<String> texts = new ArrayList<>(Arrays.asList("s21_2019_Name", "s21_2019_DateOfBirth", "s21_2019_DateImmersed",
                "s21_2019_ServiceYear", "s21_2019_HoursAverage"));
        for (String row : new String[]{"1", "2", "Total", "Average"}) {
            for (String key : new String[]{"s21_2019_Place", "s21_2019_Video", "s21_2019_Hours", "s21_2019_RV", "s21_2019_Studies"}) {
                texts.add("1-" + key + "_" + row);
            }
        }
        // Remarks fields for September, October and the total, followed by seven checkboxes for
        // sex, hope, appointment and regular pioneer.
        texts.add("s21_2019_Remarks" + MONTHS[0]);
        texts.add("s21_2019_Remarks" + MONTHS[1]);
        texts.add("s21_2019_RemarksTotal");
        return makeForm(new File(dir, "S21 form.pdf"), texts, Arrays.asList("s21_2019_Male", "s21_2019_Female",
                "s21_2019_Anointed", "s21_2019_OtherSheep", "s21_2019_Elder", "s21_2019_MinisterialServant", "s21_2019_RegularPioneer"));
    }

    private PdfFormFiller read(File file) throws Exception {
        PdfFormFiller read = new PdfFormFiller(activity);
        // openTemplate must succeed, with the file's path as the failure message.
        assertTrue(file.getPath(), read.openTemplate(file));
        return read;
    }

    /** The S-21 card's row (1 September, 2 October, Total) of placements, video, hours, return visits and studies. */
    private static void assertRow(PdfFormFiller read, String row, String... figures) {
        String[] keys = {"s21_2019_Place", "s21_2019_Video", "s21_2019_Hours", "s21_2019_RV", "s21_2019_Studies"};
        for (int i = 0; i < keys.length; i++) {
            // Figures are given in key order: placements, video, hours, return visits, studies; an
            // empty string expects a blank field.
            assertEquals(row + " " + keys[i], figures[i], read.getFieldValue("1-" + keys[i] + "_" + row));
        }
    }

    private void useS21Form(File form) {
        // Turns the S-21 export on and stores the form's path as the settings would; commit makes
        // the task read them at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("prefExportS21", true)
                .putString("prefExportS21File", form.getPath())
                .commit();
    }

    @Test
    public void s21CardOfOnePublisherHoldsItsReports() throws Exception {
        long id = insertPublisher();
        // September and October 2024: the first two rows of the 2025 service year
        saveReport(id, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        // October's 20 h 30 min is stored as hours and minutes separately.
        saveReport(id, new CalendarDate(2024, 9, 1), 1, 0, 20, 30, 4, 2);
        useS21Form(makeS21Form());
        // A PublisherInfo built by hand for the row just inserted; the card is written to dir
        // under its name.
        ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(id, "Ann Lee", 0, 2, 0, 0, true, false);

        runTask("createS21Task", publisher, FileExportUtils.ShareAction.Export, activity, new CalendarDate(), 11, new String[0]);

        File card = new File(dir, "Ann Lee.pdf");
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(card));
        String name = read.getFieldValue("s21_2019_Name");
        assertTrue(name, name.contains("Ann") && name.contains("Lee"));
        // Sex 2 checks Female and not Male; Anointed 0 checks OtherSheep, and pioneer 2 checks
        // RegularPioneer.
        assertTrue(read.isChecked("s21_2019_Female"));
        assertFalse(read.isChecked("s21_2019_Male"));
        assertTrue(read.isChecked("s21_2019_OtherSheep"));
        assertTrue(read.isChecked("s21_2019_RegularPioneer"));
        assertFalse(read.isChecked("s21_2019_Elder"));
        // Reports of September and October 2024 belong to the service year that ends in 2025.
        assertEquals("2025", read.getFieldValue("s21_2019_ServiceYear"));
        // placements, video, hours, return visits and studies of each row: September, October,
        // the total and the average of the two months
        String[][] rows = {{"1", "7", "3", "12", "5", "2"}, {"2", "1", "", "20.5", "4", "2"},
                {"Total", "8", "3", "32.5", "9", "4"}, {"Average", "4.0", "1.5", "16.25", "4.5", "2.0"}};
        // October's 20 h 30 min reads 20.5, and its zero video count stays blank. The Average row
        // divides each total by the 2 months, e.g. hours 32.5 / 2 = 16.25 and placements 8 / 2 =
        // 4.0.
        String[] keys = {"s21_2019_Place", "s21_2019_Video", "s21_2019_Hours", "s21_2019_RV", "s21_2019_Studies"};
        for (String[] row : rows) {
            for (int i = 0; i < keys.length; i++) {
                assertEquals(row[0] + " " + keys[i], row[i + 1], read.getFieldValue("1-" + keys[i] + "_" + row[0]));
            }
        }
        read.closeResources();
    }

    @Test
    public void s1HoldsTheMonthTotals() throws Exception {
        CalendarDate month = new CalendarDate(2024, 10, 1);
        // Publisher 0's November report: 21 placements, 13 videos, 17 h, 19 return visits and 23
        // studies, with pioneer 0.
        saveReport(0L, month, 21, 13, 17, 0, 19, 23);
        // two weekend meetings (Sundays) of the month: average 65
        saveAttendance(new CalendarDate(2024, 10, 3), 60);
        // The 3rd and 10th of November 2024 are both Sundays, so both entries count as weekend
        // meetings.
        saveAttendance(new CalendarDate(2024, 10, 10), 70);
        List<String> texts = new ArrayList<>(Arrays.asList("s1_2019_CongregationName", "s1_2019_City", "s1_2019_ProvinceOrState",
                "s1_2019_MonthYear", "s1_2019_CongregationNumber", "s1_2020_Secretary", "s1_2020_ActivePublishers", "s1_2020_AverageMeeting"));
        // One set of six figures each for publishers, auxiliary pioneers and regular pioneers.
        for (String group : new String[]{"Publishers", "Auxiliary", "Regular"}) {
            for (String key : new String[]{"Reporting", "Placements", "Videos", "Hours", "ReturnVisits", "BibleStudies"}) {
                texts.add("s1_2020_" + group + key);
            }
        }
        File form = makeForm(new File(dir, "S1 form.pdf"), texts, new ArrayList<String>());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefExportS1File", form.getPath())
                .putString("prefExportS1ConfCongregationName", "Northside")
                .commit();
        ReportDatabase db = new ReportDatabase(app, false).open();
        // The month record that the S-1 is filled from, built the same way as in
        // ReportDatabaseTest.
        ReportDatabase.MonthReports record = db.buildMonthReport(month, 1, -2L);
        db.close();
        // The list row the task starts from, holding its date and its displayed title.
        ReportDatabase.GroupRow item = new ReportDatabase.GroupRow();
        item.date = month;
        item.title = "November";

        runTask("createS1ExportTask", FileExportUtils.ShareAction.Export, activity, new ReportDatabase.ReportRequest(item), record);

        // Named after the service year, September 2024 to August 2025, that contains November
        // 2024.
        File s1 = new File(dir, "2024-2025-S1.pdf");
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(s1));
        // The congregation name comes from the prefExportS1ConfCongregationName preference set
        // above.
        assertEquals("Northside", read.getFieldValue("s1_2019_CongregationName"));
        // One report in the month gives one publisher reporting.
        assertEquals("1", read.getFieldValue("s1_2020_PublishersReporting"));
        assertEquals("21", read.getFieldValue("s1_2020_PublishersPlacements"));
        assertEquals("13", read.getFieldValue("s1_2020_PublishersVideos"));
        assertEquals("17", read.getFieldValue("s1_2020_PublishersHours"));
        assertEquals("19", read.getFieldValue("s1_2020_PublishersReturnVisits"));
        assertEquals("23", read.getFieldValue("s1_2020_PublishersBibleStudies"));
        // No regular pioneer reported, so the regular group's hours read 0 rather than blank.
        assertEquals("0", read.getFieldValue("s1_2020_RegularHours"));
        // the weekend meetings of November
        assertEquals("65", read.getFieldValue("s1_2020_AverageMeeting"));
        read.closeResources();
    }

    @Test
    public void s88HoldsTheMeetingsOfBothServiceYears() throws Exception {
        // September 2024: two midweek meetings (Wednesdays) and two weekend meetings (Sundays)
        saveAttendance(new CalendarDate(2024, 8, 4), 40);
        // 4 and 11 September 2024 are Wednesdays and 8 and 15 September are Sundays, so each pair
        // is one kind of meeting.
        saveAttendance(new CalendarDate(2024, 8, 11), 44);
        saveAttendance(new CalendarDate(2024, 8, 8), 60);
        saveAttendance(new CalendarDate(2024, 8, 15), 70);
        List<String> texts = new ArrayList<>();
        // Four blocks, each with a service-year field and a month row and a total row for
        // meetings, attendance and average.
        for (int i = 1; i <= 4; i++) {
            texts.add("Service Year_" + i);
            for (String key : new String[]{"Meeting", "Attendance", "Average"}) {
                texts.add(i + "-" + key + "_1");
                texts.add(i + "-" + key + "_Total");
            }
        }
        File form = makeForm(new File(dir, "S88 form.pdf"), texts, new ArrayList<String>());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefExportS88File", form.getPath()).commit();

        // March 2025 is in the service year that starts in September 2024
        runTask("createS88Task", FileExportUtils.ShareAction.Export, activity, new SectionAdapter.SectionItem(0, ""),
                new CalendarDate(2025, 2, 1));

        // Named by the two calendar years of the chosen service year.
        File s88 = new File(dir, "S88_2024-2025.pdf");
        assertTrue(s88.exists());
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(s88));
        // Blocks are labelled by the year their service year ends; blocks 2 and 4 hold the
        // September 2024 data.
        assertEquals("2024", read.getFieldValue("Service Year_1"));
        assertEquals("2025", read.getFieldValue("Service Year_4"));
        // the later year's blocks: 2 midweek, 4 weekend
        assertEquals("2", read.getFieldValue("2-Meeting_1"));
        // Midweek: 40 + 44 = 84 over 2 meetings, average 42. Weekend: 60 + 70 = 130, average 65.
        assertEquals("84", read.getFieldValue("2-Attendance_1"));
        assertEquals("42", read.getFieldValue("2-Average_1"));
        assertEquals("42", read.getFieldValue("2-Average_Total"));
        assertEquals("2", read.getFieldValue("4-Meeting_1"));
        assertEquals("130", read.getFieldValue("4-Attendance_1"));
        assertEquals("65", read.getFieldValue("4-Average_Total"));
        // Block 1 belongs to the earlier service year, which has no attendance, so its fields stay
        // blank.
        assertEquals("", read.getFieldValue("1-Attendance_1"));
        read.closeResources();
    }

    @Test
    public void unrecognizedFormIsReported() throws Exception {
        long id = insertPublisher();
        saveReport(id, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        // A form with none of the S-21 field names.
        File form = makeForm(new File(dir, "Other.pdf"), Arrays.asList("Name", "Total"), new ArrayList<String>());
        useS21Form(form);
        ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(id, "Ann Lee", 0, 2, 0, 0, true, false);

        runTask("createS21Task", publisher, FileExportUtils.ShareAction.Export, activity, new CalendarDate(), 11, new String[0]);

        // No card is written when the form's fields are not recognized.
        assertFalse(new File(dir, "Ann Lee.pdf").exists());
        // a copy showing the form's field names, offered to be sent
        File copy = new File(dir, "NotRecognized_Other.pdf");
        assertTrue(copy.exists());
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(copy));
        // In the copy, each text field holds its own name.
        assertEquals("Name", read.getFieldValue("Name"));
        read.closeResources();
        // The offer to send the copy is the latest dialog, and it is already showing after
        // runTask's idle.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void s21OfSelectedPublishersIsSharedTogether() throws Exception {
        long ann = insertPublisher();
        long bob = insertPublisher("Bob", "Roe", 1, 0);
        // This publisher has a report but is left out of the checked ids below, so it must get no
        // card.
        long cy = insertPublisher("Cy", "Ng", 1, 0);
        saveReport(ann, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        saveReport(bob, new CalendarDate(2024, 9, 1), 4, 1, 9, 0, 3, 1);
        saveReport(cy, new CalendarDate(2024, 9, 1), 2, 0, 5, 0, 1, 0);
        // The task receives the list's sort query, the month and the two checked row ids as one
        // comma-separated string.
        useS21Form(makeS21Form());

        // what the list's multi-selection hands over: its sort order and the checked ids
        runTask("createS21BatchTask", FileExportUtils.ShareAction.Share, activity, new CalendarDate(2024, 9, 1),
                PublisherListActivity.buildSortQuery(app, 0, true), null, 0, ann + "," + bob);

        // each card is named as the S-21 lists the publisher: last name first
        PdfFormFiller read = read(new File(dir, "Lee Ann.pdf"));
        assertTrue(read.isChecked("s21_2019_Female"));
        assertEquals("2025", read.getFieldValue("s21_2019_ServiceYear"));
        assertRow(read, "1", "7", "3", "12", "5", "2");
        // Rows without a report stay blank: the first publisher reported only September.
        assertRow(read, "2", "", "", "", "", "");
        read.closeResources();
        read = read(new File(dir, "Roe Bob.pdf"));
        assertTrue(read.isChecked("s21_2019_Male"));
        assertFalse(read.isChecked("s21_2019_RegularPioneer"));
        // The second publisher reported only October, so row 1 stays blank.
        assertRow(read, "1", "", "", "", "", "");
        assertRow(read, "2", "4", "1", "9", "3", "1");
        read.closeResources();
        assertFalse(new File(dir, "Ng Cy.pdf").exists());
        // both cards go out in one share
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A share goes through a chooser that wraps the real intent in EXTRA_INTENT.
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // ACTION_SEND_MULTIPLE with two streams means both cards leave in one share.
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void congregationFileHoldsTheCardsInTheirFoldersAndTheSummaries() throws Exception {
        long ann = insertPublisher();
        long bob = insertPublisher("Bob", "Roe", 1, 0);
        saveReport(ann, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        saveReport(bob, new CalendarDate(2024, 9, 1), 4, 1, 9, 0, 3, 1);
        useS21Form(makeS21Form());

        // The whole-congregation export takes only the activity and writes S21.zip into dir.
        runTask("createS21ZipTask", activity);

        // Entry paths are built from the same string resources the exporter names its folders
        // with; directory entries end in a slash.
        String active = app.getString(R.string.loc_Publishers_active_plural) + "/";
        String pioneers = active + app.getString(R.string.loc_PioneerRegSpe_plural) + "/";
        String withoutGroup = active + app.getString(R.string.loc_Publishers_other) + "/" + app.getString(R.string.com_WithoutGroup) + "/";
        String totals = app.getString(R.string.loc_S21_Total) + "/";
        String total = app.getString(R.string.rpt_Total) + " - ";
        ZipFile zip = new ZipFile(new File(dir, "S21.zip"));
        try {
            for (String folder : new String[]{active, pioneers, active + app.getString(R.string.loc_Publishers_other) + "/", withoutGroup,
                    app.getString(R.string.loc_Publishers_inactive) + "/", totals}) {
                // Each folder must be present as an entry of its own.
                assertNotNull(folder, zip.getEntry(folder));
            }
            for (int title : new int[]{R.string.pub_Publisher_plural, R.string.loc_PioneerAux_plural, R.string.loc_PioneerRegSpe_plural}) {
                // One totals card each for publishers, auxiliary pioneers and regular pioneers,
                // named after the total label and the title.
                assertNotNull(zip.getEntry(totals + total + app.getString(title) + ".pdf"));
            }
            // the regular pioneer's card with the pioneers, the other one in its group's folder
            PdfFormFiller read = read(unzip(zip, pioneers + "Lee Ann.pdf"));
            // The regular pioneer's card sits in the pioneers folder.
            assertTrue(read.isChecked("s21_2019_RegularPioneer"));
            assertRow(read, "1", "7", "3", "12", "5", "2");
            read.closeResources();
            // The other publisher, inserted with no group value, sits in the without-group folder
            // under the other publishers.
            read = read(unzip(zip, withoutGroup + "Roe Bob.pdf"));
            assertRow(read, "2", "4", "1", "9", "3", "1");
            read.closeResources();
        } finally {
            zip.close();
        }
    }

    /**
     * Copies one entry to a fixed cache file, replacing it on each call, so each reader is closed
     * before the next entry is unzipped; a missing entry fails with its name.
     */
    private File unzip(ZipFile zip, String name) throws Exception {
        ZipEntry entry = zip.getEntry(name);
        assertNotNull(name, entry);
        File file = new File(app.getCacheDir(), "unzipped.pdf");
        try (InputStream in = zip.getInputStream(entry)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    @Test
    public void s21SummaryOfRegularPioneersHoldsOnlyTheirMonths() throws Exception {
        long ann = insertPublisher();
        long bob = insertPublisher("Bob", "Roe", 1, 0);
        // The pioneer overload: the first publisher's two months are regular-pioneer months (2),
        // while the second publisher's September is not.
        saveReport(ann, new CalendarDate(2024, 8, 1), 2, 7, 3, 12, 0, 5, 2);
        saveReport(ann, new CalendarDate(2024, 9, 1), 2, 1, 0, 20, 30, 4, 2);
        saveReport(bob, new CalendarDate(2024, 8, 1), 0, 4, 1, 9, 0, 3, 1);
        useS21Form(makeS21Form());
        String title = app.getString(R.string.loc_PioneerRegSpe_plural);

        // the totals card's S-21 list: its regular pioneers item (type 4) for November 2024
        runTask("createS21SummaryTask", FileExportUtils.ShareAction.Export, activity, new CalendarDate(2024, 10, 1), title, 4);

        // The summary is named after the total label, the item's title and the service year.
        PdfFormFiller read = read(new File(dir, app.getString(R.string.rpt_Total) + " - " + title + "_2024-2025.pdf"));
        // The item's title fills the name field of the summary card.
        assertEquals(title, read.getFieldValue("s21_2019_Name"));
        assertEquals("2025", read.getFieldValue("s21_2019_ServiceYear"));
        // September holds only the pioneer's figures, without the other publisher's 4, 1, 9, 3 and
        // 1.
        assertRow(read, "1", "7", "3", "12", "5", "2");
        assertRow(read, "2", "1", "", "20.5", "4", "2");
        // Totals of the two pioneer months: 7 + 1 = 8 placements and 12 + 20.5 = 32.5 hours.
        assertRow(read, "Total", "8", "3", "32.5", "9", "4");
        read.closeResources();
    }

    @Test
    public void s4OfThePublisherCardHoldsItsMonth() throws Exception {
        long id = insertPublisher();
        CalendarDate month = new CalendarDate(2024, 10, 1);
        // an auxiliary pioneer's November
        saveReport(id, month, 1, 3, 2, 10, 30, 4, 1);
        // The S-4 form's eight text fields; the form is chosen by the prefReportS4File preference.
        File form = makeForm(new File(dir, "S4 form.pdf"), Arrays.asList("s4_Name", "s4_Month", "s4_Placements", "s4_Video", "s4_Hours",
                "s4_ReturnVisits", "s4_BibleStudies", "s4_Comments"), new ArrayList<String>());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefReportS4File", form.getPath()).commit();
        ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(app, id, true, false);
        // what the publisher card holds for the month
        ReportDatabase db = new ReportDatabase(app, false, publisher).open();
        // The month as the publisher card loads it; its group and its goal become the task's
        // request and status.
        ReportDatabase.ChartData card = db.loadMonthReport(month, 1);
        db.close();

        // the card's export: startS4Export runs this task on a new thread
        runTask("createS4Task", publisher, FileExportUtils.ShareAction.Export, activity, new ReportDatabase.ReportRequest(card.group),
                new ReportDatabase.PublisherStatus(card.goal), new ReportCardView.ReportSettings());

        // The S-4 goes to the app's external files root, not to dir, under S4_ plus the
        // publisher's name.
        PdfFormFiller read = read(FileExportUtils.pdfFileIn(FileExportUtils.getExternalFilesRoot(activity), "S4_" + publisher.getName()));
        assertEquals(publisher.getName(), read.getFieldValue("s4_Name"));
        assertTrue(read.getFieldValue("s4_Month").contains("2024"));
        assertEquals("3", read.getFieldValue("s4_Placements"));
        assertEquals("2", read.getFieldValue("s4_Video"));
        String hours = read.getFieldValue("s4_Hours");
        // 10 h 30 min: only the 10 and the 30 are checked, not the exact format.
        assertTrue(hours, hours.startsWith("10") && hours.contains("30"));
        assertEquals("4", read.getFieldValue("s4_ReturnVisits"));
        assertEquals("1", read.getFieldValue("s4_BibleStudies"));
        // Pioneer value 1 on the report puts the auxiliary pioneer text in the comments field.
        assertEquals(app.getString(R.string.rpt_PioneerAux), read.getFieldValue("s4_Comments"));
        read.closeResources();
    }

    @Test
    public void s21ExcelPrintsTheChosenMonthsOfSelectedPublishers() throws Exception {
        long ann = insertPublisher();
        long bob = insertPublisher("Bob", "Roe", 1, 0);
        saveReport(ann, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        saveReport(ann, new CalendarDate(2024, 9, 1), 1, 0, 20, 30, 4, 2);
        saveReport(bob, new CalendarDate(2024, 8, 1), 4, 1, 9, 30, 3, 1);
        // the note on printing was read before
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("printToS21", true).commit();

        // the list's print of the checked publishers, then the month dialog: the personal
        // details and September, not October
        PublisherListFragment.promptPrintToS21(FileExportUtils.ShareAction.Export, activity, ann + "," + bob,
                PublisherListActivity.buildSortQuery(app, 0, true), null, 0, new CalendarDate(2024, 9, 1));
        // Runs what promptPrintToS21 posted, so the month dialog is showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog months = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = months.getListView();
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        // Threads alive before the positive click; the threads the print starts are found by
        // difference below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        months.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only new threads with the default Thread- name prefix are awaited, each for up to 20
            // seconds.
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                thread.join(20000);
            }
        }
        // Idled again so that whatever the finished threads posted to the main thread has run.
        shadowOf(Looper.getMainLooper()).idle();

        // The cell positions the S-21 Excel export uses, read from its settings.
        ExportS21ExcelPreference.SettingsS21Excel cells = ExportS21ExcelPreference.GetSettingsS21Excel(app);
        // the template, labelled when it was first opened: the month column and a note where the name goes
        HSSFWorkbook template = new HSSFWorkbook(new FileInputStream(ExportPreference.GetFileS21Excel(app)));
        // The template's first sheet has the September label at row 15, column 1, and a cell
        // comment at the name's position.
        assertEquals(app.getString(R.string.month_sep), template.getSheetAt(0).getRow(15).getCell(1).getStringCellValue());
        assertNotNull(template.getSheetAt(0).getRow(cells.Name.Row).getCell(cells.Name.Col).getCellComment());
        // one sheet per publisher in the printed copy
        HSSFWorkbook printed = new HSSFWorkbook(new FileInputStream(new File(dir, "PrintToS21.xls")));
        try {
            // Two checked publishers give two sheets, each named after its publisher.
            assertEquals(2, printed.getNumberOfSheets());
            Sheet sheet = printed.getSheet("Ann Lee");
            // every label stays, each value under its own
            for (Row row : template.getSheetAt(0)) {
                // Every non-empty text cell of the template must reappear with the same text at
                // the same place in the printed sheet.
                for (Cell cell : row) {
                    String label = cell.getStringCellValue();
                    if (!label.isEmpty()) assertEquals(label, text(sheet, cell.getColumnIndex(), cell.getRowIndex()));
                }
            }
            // The column labels sit two rows above the September row.
            assertEquals(app.getString(R.string.loc_Placements), text(sheet, cells.PlacementsCol, cells.SeptemberRow - 2));
            assertEquals(app.getString(R.string.month_sep), text(sheet, 1, cells.SeptemberRow));
            // Marks are written as "x" in the sex and pioneer cells.
            assertEquals("x", text(sheet, cells.Female.Col, cells.Female.Row));
            assertEquals("x", text(sheet, cells.PioneerReg.Col, cells.PioneerReg.Row));
            assertEquals("2025", text(sheet, cells.ServiceYear.Col, cells.ServiceYear.Row));
            int september = cells.SeptemberRow;
            assertEquals("7", text(sheet, cells.PlacementsCol, september));
            assertEquals("3", text(sheet, cells.VideosCol, september));
            // Hours are written as a number rather than text, so they are read with
            // getNumericCellValue.
            assertEquals(12.0, sheet.getRow(september).getCell(cells.HoursCol).getNumericCellValue(), 0.001);
            assertEquals("5", text(sheet, cells.ReturnVisitsCol, september));
            assertEquals("2", text(sheet, cells.BibleStudiesCol, september));
            // October was not chosen
            assertEquals("", text(sheet, cells.PlacementsCol, september + 1));
            sheet = printed.getSheet("Bob Roe");
            assertEquals("x", text(sheet, cells.Male.Col, cells.Male.Row));
            assertEquals("4", text(sheet, cells.PlacementsCol, september));
            // 9 h 30 min is written as 9.5 hours.
            assertEquals(9.5, sheet.getRow(september).getCell(cells.HoursCol).getNumericCellValue(), 0.001);
        } finally {
            printed.close();
            template.close();
        }
    }

    private static String text(Sheet sheet, int col, int row) {
        Row cells = sheet.getRow(row);
        // A missing row or cell reads as an empty string, so blank places can be asserted as "".
        Cell cell = cells == null ? null : cells.getCell(col);
        return cell == null ? "" : cell.getStringCellValue();
    }
}
