package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.RadioButton;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.file.FileExportUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;

import app.export2.Workbook;

/**
 * Service reports as the app reaches them: the list asks ReportHelper to open the report editor
 * (ServiceDetailSave with ServiceReportFragment), the totals card opens the adjustments editor,
 * and the list's menu and a publisher's report list export xlsx files, read back with Workbook.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ServiceReportTest {
    private Activity list;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startList() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PublisherListActivity.class.getName());
        list = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
    }

    /** Starts the activity that the list asked for, with the intent it sent. */
    private <T extends Activity> T follow(Class<T> cls) {
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, sent.intent).setup().get();
        idle();
        return activity;
    }

    private static ReportDatabase db() {
        return new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
    }

    private ReportHelper.PublisherInfo addPublisher(String first, int monthly) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", "Test");
        // the default profile lists its favourite publishers
        values.put("Favorite", 1);
        values.put("Disabled", 0);
        values.put("disfellowshipped", 0);
        values.put("IsMonthly", monthly);
        values.put("Pioneer", 0);
        values.put("Report15Increments", 0);
        ReportDatabase db = db();
        long id;
        try {
            id = db.insertPublisher(values);
        } finally {
            db.close();
        }
        return new ReportHelper.PublisherInfo(list, id, true, false);
    }

    private static int count(String sql, String... args) {
        ReportDatabase db = db();
        Cursor c = db.queryRaw(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
            db.close();
        }
    }

    private static EditPlacement field(Activity activity, int id) {
        return (EditPlacement) activity.findViewById(id);
    }

    private static void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        idle();
    }

    private static void clickLatestDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", dialog);
        dialog.getButton(which).performClick();
        idle();
    }

    /** The month editor: a new report is saved, reopened from its row, changed and deleted. */
    @Test
    public void monthlyReportIsEnteredEditedAndDeleted() {
        ReportHelper.PublisherInfo ana = addPublisher("Ana", 1);
        ReportHelper.startServiceDetailSave(ana, list, 2024, 2, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        ((RadioButton) editor.findViewById(R.id.rdoPublisher)).setChecked(true);
        field(editor, R.id.reportHours).setValue(10);
        field(editor, R.id.reportReturnVisits).setValue(3);
        field(editor, R.id.reportBibleStudies).setValue(1);
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String id = String.valueOf(ana.getId());
        assertEquals(10, count("SELECT Hours FROM service WHERE idPublisher=? AND Year=2024 AND Month=2 AND IsMonthly=1", id));
        long serviceId = count("SELECT _id FROM service WHERE idPublisher=?", id);

        // the report row opens the editor again (ReportHelper.startServiceDetailIfNeeded)
        Bundle row = ReportHelper.loadServiceBundle(serviceId, new CalendarDate(2024, 2, 1), list);
        ReportHelper.startServiceDetailIfNeeded(ana, list, row, 7);
        editor = follow(ServiceDetailSave.class);
        assertEquals(10, field(editor, R.id.reportHours).getValue());
        field(editor, R.id.reportHours).setValue(12);
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(12, count("SELECT Hours FROM service WHERE _id=?", String.valueOf(serviceId)));

        ReportHelper.startServiceDetailIfNeeded(ana, list, ReportHelper.loadServiceBundle(serviceId, new CalendarDate(2024, 2, 1), list), 7);
        editor = follow(ServiceDetailSave.class);
        shadowOf(editor).clickMenuItem(R.id.com_menu_delete);
        idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(0, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));
    }

    /** The day editor: a new daily report lands on the 1st of a past month, with its minutes. */
    @Test
    public void dailyReportIsEntered() {
        ReportHelper.PublisherInfo bia = addPublisher("Bia", 0);
        ReportHelper.startServiceDetailSave(bia, list, 2023, 10, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        field(editor, R.id.reportHours).setValue(2);
        field(editor, R.id.reportMinutes).setValue(30);
        field(editor, R.id.reportReturnVisits).setValue(1);
        save(editor);
        assertTrue(editor.isFinishing());
        String id = String.valueOf(bia.getId());
        assertEquals(1, count("SELECT Day FROM service WHERE idPublisher=? AND Year=2023 AND Month=10 AND IsMonthly=0", id));
        assertEquals(2 * 60 + 30, count("SELECT Hours*60+Minutes FROM service WHERE idPublisher=?", id));
    }

    /** More studies than return visits, or a second report for the same month, is not saved. */
    @Test
    public void invalidReportsAreRefused() {
        ReportHelper.PublisherInfo caio = addPublisher("Caio", 1);
        String id = String.valueOf(caio.getId());
        ReportHelper.startServiceDetailSave(caio, list, 2024, 4, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        ((RadioButton) editor.findViewById(R.id.rdoPublisher)).setChecked(true);
        field(editor, R.id.reportReturnVisits).setValue(1);
        field(editor, R.id.reportBibleStudies).setValue(2);
        save(editor);
        assertFalse(editor.isFinishing());
        assertEquals(0, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));

        field(editor, R.id.reportBibleStudies).setValue(1);
        save(editor);
        assertTrue(editor.isFinishing());

        ReportHelper.startServiceDetailSave(caio, list, 2024, 4, 6);
        editor = follow(ServiceDetailSave.class);
        ((RadioButton) editor.findViewById(R.id.rdoPublisher)).setChecked(true);
        field(editor, R.id.reportHours).setValue(5);
        save(editor);
        assertFalse(editor.isFinishing());
        assertEquals(1, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));
    }

    /** The adjustments editor saves a month's corrections and its delete removes them. */
    @Test
    public void monthIsAdjustedAndTheAdjustmentDeleted() {
        CalendarDate month = new CalendarDate(2024, 5, 1);
        Intent intent = new Intent(list, AdjustmentsDetailSave.class);
        month.putExtras(intent);
        AdjustmentsDetailSave adjust = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        field(adjust, R.id.reportReportCount).setValue(1);
        field(adjust, R.id.reportHours).setValue(-4);
        field(adjust, R.id.reportHoursPA).setValue(6);
        save(adjust);
        assertTrue(adjust.isFinishing());
        assertEquals(-4, count("SELECT Hours FROM adjustments WHERE Year=2024 AND Month=5"));
        assertEquals(6, count("SELECT Hours" + ReportDatabase.PA_SUFFIX + " FROM adjustments WHERE Year=2024 AND Month=5"));

        adjust = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        assertEquals(-4, field(adjust, R.id.reportHours).getValue());
        shadowOf(adjust).clickMenuItem(R.id.com_menu_delete);
        idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(adjust.isFinishing());
        assertEquals(0, count("SELECT Count(*) FROM adjustments WHERE Year=2024 AND Month=5"));
    }

    /** The newest xlsx the app wrote, waiting for the export thread to write it. */
    private File awaitXlsx() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            File found = newestXlsx(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(), null);
            if (found != null && loads(found)) return found;
            Thread.sleep(50);
        }
        return null;
    }

    private static File newestXlsx(File dir, File best) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return best;
        for (File f : files) {
            if (f.isDirectory()) best = newestXlsx(f, best);
            else if (f.getName().endsWith(".xlsx") && (best == null || f.lastModified() > best.lastModified())) best = f;
        }
        return best;
    }

    /** True once the file is complete: the export thread may still be writing it. */
    private static boolean loads(File file) {
        try {
            return new Workbook().load(file.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean sheetHas(File file, String text) throws Exception {
        Workbook read = new Workbook();
        assertTrue(read.load(file.getAbsolutePath()));
        for (Workbook.Sheet.Row row : read.getSheet(1).getRows()) {
            for (int c = 0; c < 20; c++) {
                if (text.equals(row.getString(c, null))) return true;
            }
        }
        return false;
    }

    /** The list's export menu writes the publishers' names (ExportListRunnable). */
    @Test
    public void publisherNamesAreExportedAsXlsx() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPublisher("Elisa", 0);
        shadowOf(list).clickMenuItem(R.id.menu_export_names);
        File file = awaitXlsx();
        assertNotNull(file);
        assertTrue(sheetHas(file, "Elisa"));
    }

    /** The list's report export writes the month's table with each report (ReportTableRunnable). */
    @Test
    public void monthReportTableIsExportedAsXlsx() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportHelper.PublisherInfo fabio = addPublisher("Fabio", 1);
        CalendarDate lastMonth = DateUtils.today();
        lastMonth.addMonths(-1);
        ReportDatabase db = new ReportDatabase(list, false, fabio).open();
        try {
            db.insertService(lastMonth, 11, 0, 0, 0, 0, 0, 0, 0, 3, 0, 5, 2, 1, 0, "");
        } finally {
            db.close();
        }
        shadowOf(list).clickMenuItem(R.id.menu_export_reports);
        File file = awaitXlsx();
        assertNotNull(file);
        assertTrue(sheetHas(file, "Fabio Test"));
        assertTrue(sheetHas(file, "11"));
    }

    /** A publisher's report list (a service year) exported as xlsx reads back with its months and hours. */
    @Test
    public void reportListIsExportedAsXlsx() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportHelper.PublisherInfo dani = addPublisher("Dani", 1);
        ReportDatabase db = new ReportDatabase(list, false, dani).open();
        try {
            // date, hours, minutes, LDC hours and minutes, miles, books, brochures, magazines,
            // placements, video, return visits, studies, monthly, type, notes
            db.insertService(new CalendarDate(2024, 1, 1), 7, 0, 0, 0, 0, 0, 0, 0, 2, 1, 4, 1, 1, 0, "");
            db.insertService(new CalendarDate(2024, 2, 1), 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 0, "");
        } finally {
            db.close();
        }
        File file = ServiceReportFragment2.exportFile(dani, FileExportUtils.ShareAction.Export, list, "Dani",
                new CalendarDate(2024, 2, 1), 5);
        assertNotNull(file);

        Workbook read = new Workbook();
        assertTrue(read.load(file.getAbsolutePath()));
        List<Workbook.Sheet.Row> rows = read.getSheet(1).getRows();
        String february = DateUtils.getMonthName(list, 1);
        String march = DateUtils.getMonthName(list, 2);
        int found = 0;
        for (Workbook.Sheet.Row row : rows) {
            if (february.equals(row.getString(0, null))) {
                assertEquals(7, row.getInt(3, -1));
                found++;
            } else if (march.equals(row.getString(0, null))) {
                assertEquals(9, row.getInt(3, -1));
                found++;
            }
        }
        assertEquals(2, found);
    }

    /** The "all" list (type 11, no date) exports the reports of the last 36 months. */
    @Test
    public void allReportsListIsExportedAsXlsx() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReportHelper.PublisherInfo gil = addPublisher("Gil", 1);
        CalendarDate lastMonth = DateUtils.today();
        lastMonth.addMonths(-1);
        ReportDatabase db = new ReportDatabase(list, false, gil).open();
        try {
            db.insertService(lastMonth, 13, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 1, 0, "");
        } finally {
            db.close();
        }
        File file = ServiceReportFragment2.exportFile(gil, FileExportUtils.ShareAction.Export, list, "Gil",
                new CalendarDate(), 11);
        assertNotNull(file);
        Workbook read = new Workbook();
        assertTrue(read.load(file.getAbsolutePath()));
        boolean found = false;
        for (Workbook.Sheet.Row row : read.getSheet(1).getRows()) {
            found |= DateUtils.getMonthName(list, lastMonth.month).equals(row.getString(0, null)) && row.getInt(3, -1) == 13;
        }
        assertTrue(found);
    }
}
