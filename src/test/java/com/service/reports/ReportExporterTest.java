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
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.content.FileProvider;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.SectionAdapter;
import com.service.common.file.FileExportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.form.PdfFormFiller;

/**
 * The PDF form exports: fillable forms are made here with the field names the string resources
 * give (each s21_* / s1_* value is its own name), filled from the database through ReportExporter's
 * tasks and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ReportExporterTest {

    private static final String[] MONTHS = {"September", "October", "November", "December", "January", "February",
            "March", "April", "May", "June", "July", "August"};

    private Application app;
    private Activity activity;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        dir = new File(app.getCacheDir(), "exports");
        dir.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefExportS21Folder", dir.getPath())
                .putString("prefExportS1Folder", dir.getPath())
                .putString("prefExportS88Folder", dir.getPath())
                .putString("prefExportXlsFolder", dir.getPath())
                .commit();
        new ReportDatabase(app, false).open().close();
        // FileProvider keeps the roots it read first in a static cache, while each test has its
        // own data folders
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A one-page form with these text fields and checkboxes, one below the other. */
    private static File makeForm(File file, List<String> texts, List<String> boxes) throws Exception {
        Document document = new Document(new Rectangle(600, 40 + 14 * (texts.size() + boxes.size())));
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        float y = 20;
        for (String name : texts) {
            writer.addAnnotation(new TextField(writer, new Rectangle(20, y, 580, y + 12), name).getTextField());
            y += 14;
        }
        for (String name : boxes) {
            RadioCheckField box = new RadioCheckField(writer, new Rectangle(20, y, 32, y + 12), name, "Yes");
            box.setCheckType(RadioCheckField.TYPE_CHECK);
            writer.addAnnotation(box.getFullField());
            y += 14;
        }
        document.close();
        return file;
    }

    /** Runs one of ReportExporter's export tasks on this thread (the start methods run it on a new one). */
    private static void runTask(String name, Object... args) throws Exception {
        for (Method method : ReportExporter.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                ((Runnable) method.invoke(null, args)).run();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(name);
    }

    private long insertPublisher() {
        ContentValues values = new ContentValues();
        values.put("FirstName", "Ann");
        values.put("LastName", "Lee");
        values.put("SexMF", 2);
        values.put("Pioneer", 2);
        values.put("Elder", 0);
        values.put("Servant", 0);
        values.put("Anointed", 0);
        values.put("Favorite", 0);
        values.put("IsMonthly", 0);
        values.put("Report15Increments", 0);
        values.put("Disabled", 0);
        values.put("disfellowshipped", 0);
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            return db.insertPublisher(values);
        } finally {
            db.close();
        }
    }

    /** books, brochures, magazines, placements, video, hours, minutes, return visits, studies. */
    private void saveReport(long publisher, CalendarDate month, int placements, int video, int hours, int minutes, int returnVisits, int studies) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            assertTrue(db.saveReport(publisher, month, 0, 0, 0, placements, video, hours, minutes, returnVisits, studies, 0, ""));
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
        List<String> texts = new ArrayList<>(Arrays.asList("s21_2019_Name", "s21_2019_DateOfBirth", "s21_2019_DateImmersed",
                "s21_2019_ServiceYear", "s21_2019_HoursAverage"));
        for (String row : new String[]{"1", "2", "Total", "Average"}) {
            for (String key : new String[]{"s21_2019_Place", "s21_2019_Video", "s21_2019_Hours", "s21_2019_RV", "s21_2019_Studies"}) {
                texts.add("1-" + key + "_" + row);
            }
        }
        texts.add("s21_2019_Remarks" + MONTHS[0]);
        texts.add("s21_2019_Remarks" + MONTHS[1]);
        texts.add("s21_2019_RemarksTotal");
        return makeForm(new File(dir, "S21 form.pdf"), texts, Arrays.asList("s21_2019_Male", "s21_2019_Female",
                "s21_2019_Anointed", "s21_2019_OtherSheep", "s21_2019_Elder", "s21_2019_MinisterialServant", "s21_2019_RegularPioneer"));
    }

    private void useS21Form(File form) {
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
        saveReport(id, new CalendarDate(2024, 9, 1), 1, 0, 20, 30, 4, 2);
        useS21Form(makeS21Form());
        ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(id, "Ann Lee", 0, 2, 0, 0, true, false);

        runTask("createS21Task", publisher, FileExportUtils.ShareAction.Export, activity, new CalendarDate(), 11, new String[0]);

        File card = new File(dir, "Ann Lee.pdf");
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(card));
        String name = read.getFieldValue("s21_2019_Name");
        assertTrue(name, name.contains("Ann") && name.contains("Lee"));
        assertTrue(read.isChecked("s21_2019_Female"));
        assertFalse(read.isChecked("s21_2019_Male"));
        assertTrue(read.isChecked("s21_2019_OtherSheep"));
        assertTrue(read.isChecked("s21_2019_RegularPioneer"));
        assertFalse(read.isChecked("s21_2019_Elder"));
        assertEquals("2025", read.getFieldValue("s21_2019_ServiceYear"));
        // placements, video, hours, return visits and studies of each row: September, October,
        // the total and the average of the two months
        String[][] rows = {{"1", "7", "3", "12", "5", "2"}, {"2", "1", "", "20.5", "4", "2"},
                {"Total", "8", "3", "32.5", "9", "4"}, {"Average", "4.0", "1.5", "16.25", "4.5", "2.0"}};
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
        saveReport(0L, month, 21, 13, 17, 0, 19, 23);
        // two weekend meetings (Sundays) of the month: average 65
        saveAttendance(new CalendarDate(2024, 10, 3), 60);
        saveAttendance(new CalendarDate(2024, 10, 10), 70);
        List<String> texts = new ArrayList<>(Arrays.asList("s1_2019_CongregationName", "s1_2019_City", "s1_2019_ProvinceOrState",
                "s1_2019_MonthYear", "s1_2019_CongregationNumber", "s1_2020_Secretary", "s1_2020_ActivePublishers", "s1_2020_AverageMeeting"));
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
        ReportDatabase.MonthReports record = db.buildMonthReport(month, 1, -2L);
        db.close();
        ReportDatabase.GroupRow item = new ReportDatabase.GroupRow();
        item.date = month;
        item.title = "November";

        runTask("createS1ExportTask", FileExportUtils.ShareAction.Export, activity, new ReportDatabase.ReportRequest(item), record);

        File s1 = new File(dir, "2024-2025-S1.pdf");
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(s1));
        assertEquals("Northside", read.getFieldValue("s1_2019_CongregationName"));
        assertEquals("1", read.getFieldValue("s1_2020_PublishersReporting"));
        assertEquals("21", read.getFieldValue("s1_2020_PublishersPlacements"));
        assertEquals("13", read.getFieldValue("s1_2020_PublishersVideos"));
        assertEquals("17", read.getFieldValue("s1_2020_PublishersHours"));
        assertEquals("19", read.getFieldValue("s1_2020_PublishersReturnVisits"));
        assertEquals("23", read.getFieldValue("s1_2020_PublishersBibleStudies"));
        assertEquals("0", read.getFieldValue("s1_2020_RegularHours"));
        // the weekend meetings of November
        assertEquals("65", read.getFieldValue("s1_2020_AverageMeeting"));
        read.closeResources();
    }

    @Test
    public void s88HoldsTheMeetingsOfBothServiceYears() throws Exception {
        // September 2024: two midweek meetings (Wednesdays) and two weekend meetings (Sundays)
        saveAttendance(new CalendarDate(2024, 8, 4), 40);
        saveAttendance(new CalendarDate(2024, 8, 11), 44);
        saveAttendance(new CalendarDate(2024, 8, 8), 60);
        saveAttendance(new CalendarDate(2024, 8, 15), 70);
        List<String> texts = new ArrayList<>();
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

        File s88 = new File(dir, "S88_2024-2025.pdf");
        assertTrue(s88.exists());
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(s88));
        assertEquals("2024", read.getFieldValue("Service Year_1"));
        assertEquals("2025", read.getFieldValue("Service Year_4"));
        // the later year's blocks: 2 midweek, 4 weekend
        assertEquals("2", read.getFieldValue("2-Meeting_1"));
        assertEquals("84", read.getFieldValue("2-Attendance_1"));
        assertEquals("42", read.getFieldValue("2-Average_1"));
        assertEquals("42", read.getFieldValue("2-Average_Total"));
        assertEquals("2", read.getFieldValue("4-Meeting_1"));
        assertEquals("130", read.getFieldValue("4-Attendance_1"));
        assertEquals("65", read.getFieldValue("4-Average_Total"));
        assertEquals("", read.getFieldValue("1-Attendance_1"));
        read.closeResources();
    }

    @Test
    public void unrecognizedFormIsReported() throws Exception {
        long id = insertPublisher();
        saveReport(id, new CalendarDate(2024, 8, 1), 7, 3, 12, 0, 5, 2);
        File form = makeForm(new File(dir, "Other.pdf"), Arrays.asList("Name", "Total"), new ArrayList<String>());
        useS21Form(form);
        ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(id, "Ann Lee", 0, 2, 0, 0, true, false);

        runTask("createS21Task", publisher, FileExportUtils.ShareAction.Export, activity, new CalendarDate(), 11, new String[0]);

        assertFalse(new File(dir, "Ann Lee.pdf").exists());
        // a copy showing the form's field names, offered to be sent
        File copy = new File(dir, "NotRecognized_Other.pdf");
        assertTrue(copy.exists());
        PdfFormFiller read = new PdfFormFiller(activity);
        assertTrue(read.openTemplate(copy));
        assertEquals("Name", read.getFieldValue("Name"));
        read.closeResources();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }
}
