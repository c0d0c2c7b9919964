/*
 * Drives the service report screens end to end under Robolectric, starting from the launcher's
 * publisher list before each test. Helpers seed publishers, students and visits by writing
 * straight to the app database. Tests then start editors through ReportHelper, build the activity
 * from the intent that was sent, fill its fields, and press save, delete or cancel through the
 * menu. Results are checked with SQL counts on the same database and, for exports, by reading the
 * written xlsx back with Workbook. The main looper is idled after each UI step so that posted work
 * and dialogs run before any assertion.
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
    /**
     * The launcher activity, built fresh for each test; follow reads the starts it was asked for,
     * and it serves as the context for helpers and exports.
     */
    private Activity list;

    /**
     * Runs everything queued on the main looper, so posted UI work, dialogs and result callbacks
     * happen before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void startList() {
        // The launcher intent starts the list the way the home screen would; setup() takes it
        // through create, start, resume and visible.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PublisherListActivity.class.getName());
        list = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
    }

    /** Starts the activity that the list asked for, with the intent it sent. */
    private <T extends Activity> T follow(Class<T> cls) {
        // getNextStartedActivityForResult takes one start off the list's queue, so each call
        // consumes it; starts made by other activities are not seen here, which is why the search
        // picker is read from the editor's shadow instead.
        ShadowActivity.IntentForResult sent = shadowOf(list).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        // Building from the sent intent gives the new activity the same extras ReportHelper put
        // in.
        T activity = Robolectric.buildActivity(cls, sent.intent).setup().get();
        idle();
        return activity;
    }

    private static ReportDatabase db() {
        return new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
    }

    /**
     * Inserts a publisher row and returns the handle ReportHelper expects; monthly 1 leads to rows
     * with IsMonthly=1 and 0 to day reports, as the monthly and daily tests check.
     */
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
        // A fresh connection per call, closed in finally even if the insert throws, so no handle
        // stays open across tests.
        ReportDatabase db = db();
        long id;
        try {
            id = db.insertPublisher(values);
        } finally {
            db.close();
        }
        return new ReportHelper.PublisherInfo(list, id, true, false);
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query yields no row, so
     * a missing report reads as -1 rather than 0; Count(*) always yields a row.
     */
    private static int count(String sql, String... args) {
        ReportDatabase db = db();
        Cursor c = db.queryRaw(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            // The cursor is closed before its database, after the value has been read.
            c.close();
            db.close();
        }
    }

    /**
     * Every report input is an EditPlacement; a wrong id fails here with a ClassCastException or
     * later with a NullPointerException.
     */
    private static EditPlacement field(Activity activity, int id) {
        return (EditPlacement) activity.findViewById(id);
    }

    /**
     * Saving goes through the options menu as a user would; whether the editor finishes afterwards
     * shows if the save was accepted.
     */
    private static void save(Activity editor) {
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        idle();
    }

    /**
     * Presses a button of the most recently shown AlertDialog, such as a delete or cancel
     * confirmation, then idles so its listener has run.
     */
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
        // The editor both finishes and hands RESULT_OK back to the list.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String id = String.valueOf(ana.getId());
        assertEquals(10, count("SELECT Hours FROM service WHERE idPublisher=? AND Year=2024 AND Month=2 AND IsMonthly=1", id));
        // The single row's _id, read through count and widened to long; it would be -1 if the save
        // had written nothing.
        long serviceId = count("SELECT _id FROM service WHERE idPublisher=?", id);

        // the report row opens the editor again (ReportHelper.startServiceDetailIfNeeded)
        Bundle row = ReportHelper.loadServiceBundle(serviceId, new CalendarDate(2024, 2, 1), list);
        // The stored row is loaded into a Bundle each time, so the editor shows the value saved
        // before.
        ReportHelper.startServiceDetailIfNeeded(ana, list, row, 7);
        editor = follow(ServiceDetailSave.class);
        assertEquals(10, field(editor, R.id.reportHours).getValue());
        field(editor, R.id.reportHours).setValue(12);
        save(editor);
        assertTrue(editor.isFinishing());
        assertEquals(12, count("SELECT Hours FROM service WHERE _id=?", String.valueOf(serviceId)));

        // The bundle is loaded again after the edit so the delete works on the current row.
        ReportHelper.startServiceDetailIfNeeded(ana, list, ReportHelper.loadServiceBundle(serviceId, new CalendarDate(2024, 2, 1), list), 7);
        editor = follow(ServiceDetailSave.class);
        shadowOf(editor).clickMenuItem(R.id.com_menu_delete);
        idle();
        // Delete asks for confirmation; only after the positive button does the count drop to
        // zero.
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(0, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));
    }

    /** The day editor: a new daily report lands on the 1st of a past month, with its minutes. */
    @Test
    public void dailyReportIsEntered() {
        ReportHelper.PublisherInfo bia = addPublisher("Bia", 0);
        // A day-report publisher gets a report for a past month with no day chosen; the saved Day
        // of 1 shows it is filed on that month's first day.
        ReportHelper.startServiceDetailSave(bia, list, 2023, 10, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        field(editor, R.id.reportHours).setValue(2);
        field(editor, R.id.reportMinutes).setValue(30);
        field(editor, R.id.reportReturnVisits).setValue(1);
        save(editor);
        assertTrue(editor.isFinishing());
        String id = String.valueOf(bia.getId());
        assertEquals(1, count("SELECT Day FROM service WHERE idPublisher=? AND Year=2023 AND Month=10 AND IsMonthly=0", id));
        // Minutes are stored apart from hours: 2 hours and 30 minutes give 2*60+30 = 150.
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
        // One return visit with two studies, more studies than visits, so save leaves the editor
        // open and writes no row.
        field(editor, R.id.reportReturnVisits).setValue(1);
        field(editor, R.id.reportBibleStudies).setValue(2);
        save(editor);
        assertFalse(editor.isFinishing());
        assertEquals(0, count("SELECT Count(*) FROM service WHERE idPublisher=?", id));

        // The same editor, now at one study for one visit, saves and finishes.
        field(editor, R.id.reportBibleStudies).setValue(1);
        save(editor);
        assertTrue(editor.isFinishing());

        // A second new report for the same publisher and month is refused even with valid numbers,
        // leaving exactly one row.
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
        // The adjustments editor is started directly with the month's extras, not through the
        // list, so follow is not used.
        Intent intent = new Intent(list, AdjustmentsDetailSave.class);
        month.putExtras(intent);
        AdjustmentsDetailSave adjust = Robolectric.buildActivity(AdjustmentsDetailSave.class, intent).setup().get();
        field(adjust, R.id.reportReportCount).setValue(1);
        // Adjustments may be negative: -4 goes to Hours and 6 to the column whose name adds
        // PA_SUFFIX.
        field(adjust, R.id.reportHours).setValue(-4);
        field(adjust, R.id.reportHoursPA).setValue(6);
        save(adjust);
        assertTrue(adjust.isFinishing());
        assertEquals(-4, count("SELECT Hours FROM adjustments WHERE Year=2024 AND Month=5"));
        assertEquals(6, count("SELECT Hours" + ReportDatabase.PA_SUFFIX + " FROM adjustments WHERE Year=2024 AND Month=5"));

        // Building from the same intent again loads the saved adjustment, shown by the -4 hours.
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
        // Polls up to 100 times, 50 ms apart, about five seconds plus looper time, because the
        // export writes its file off the main thread; returns null if no loadable file appears.
        for (int i = 0; i < 100; i++) {
            idle();
            // Searches from the parent of the public Downloads directory down, so the file is
            // found anywhere below that root.
            File found = newestXlsx(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile(), null);
            // A file counts only once Workbook can load it, which skips one still being written.
            if (found != null && loads(found)) return found;
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Walks directories depth-first and keeps the xlsx with the latest modification time; on a tie
     * the first one met stays, and a null or unreadable directory leaves best unchanged.
     */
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
            // Any exception from a partial file is treated like a failed load.
            return new Workbook().load(file.getAbsolutePath());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Looks for an exact text match in the first 20 columns of every row of sheet 1; numbers are
     * compared as the text getString returns, as with "11".
     */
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
        // Each export test grants write access to external storage before the export is triggered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        addPublisher("Elisa", 0);
        // The menu only starts the export; the file is then waited for, not returned.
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
        // Dated the month before today, so the test does not depend on a fixed date.
        CalendarDate lastMonth = DateUtils.today();
        lastMonth.addMonths(-1);
        // Opened with the publisher's info, which insertService relies on since it takes no
        // publisher id.
        ReportDatabase db = new ReportDatabase(list, false, fabio).open();
        try {
            db.insertService(lastMonth, 11, 0, 0, 0, 0, 0, 0, 0, 3, 0, 5, 2, 1, 0, "");
        } finally {
            db.close();
        }
        shadowOf(list).clickMenuItem(R.id.menu_export_reports);
        File file = awaitXlsx();
        assertNotNull(file);
        // The table holds first and last name joined by a space, and the 11 hours as the text
        // "11".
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
        // exportFile writes the file and returns it, so no polling is needed here.
        File file = ServiceReportFragment2.exportFile(dani, FileExportUtils.ShareAction.Export, list, "Dani",
                new CalendarDate(2024, 2, 1), 5);
        assertNotNull(file);

        Workbook read = new Workbook();
        assertTrue(read.load(file.getAbsolutePath()));
        List<Workbook.Sheet.Row> rows = read.getSheet(1).getRows();
        // CalendarDate's month index matches getMonthName's: the row stored under month 1 must
        // show 7 hours and the one under month 2 must show 9, both in column 3.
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
        // Exactly two matches shows neither month was missing or listed twice.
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
            // found stays true once any row shows last month's name with 13 hours in column 3.
            found |= DateUtils.getMonthName(list, lastMonth.month).equals(row.getString(0, null)) && row.getInt(3, -1) == 13;
        }
        assertTrue(found);
    }

    /**
     * Seeds a student tied to no publisher (idPublisher 0) with Favorite 1, so it is offered in
     * the day editor's studies menu, unlike the non-favourite Joana later.
     */
    private static long seedStudent(String first) {
        ContentValues values = new ContentValues();
        values.put("idPublisher", 0);
        values.put("FirstName", first);
        values.put("LastName", "Test");
        values.put("Student", 1);
        values.put("Favorite", 1);
        values.put("Disabled", 0);
        return insert("interested", values);
    }

    /**
     * Opens the app's SQLite file by path with flags 0, read-write without create; insertOrThrow
     * makes a failed insert fail the test instead of returning -1.
     */
    private static long insert(String table, ContentValues values) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath(app.getString(R.string.database_name)).getPath(), null, 0);
        try {
            return db.insertOrThrow(table, null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Short pause between polls; an interrupt is re-flagged on the thread rather than dropped.
     */
    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Opens the day editor's studies "+" menu and picks the item with this id. */
    private static void pickStudy(ServiceDetailSave editor, int itemId) {
        field(editor, R.id.reportBibleStudies).getButtonPlus().performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        android.view.View content = popup.getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // that list.
        android.widget.ListView items = (android.widget.ListView) (content instanceof android.widget.ListView ? content
                : ((android.view.ViewGroup) content).getChildAt(0));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by menu id: callers pass a student's negated row id, or
            // R.id.menu_search for the search entry.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        // The popup lacked the item, so the test fails naming the id it wanted.
        throw new AssertionError("no item " + itemId);
    }

    /**
     * Saves a day report for that 2024 month with 1 hour and one study for the student, and
     * returns the new report's _id found by publisher and month.
     */
    private long dayReportWithStudy(ReportHelper.PublisherInfo publisher, int month, long student) {
        ReportHelper.startServiceDetailSave(publisher, list, 2024, month, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        field(editor, R.id.reportHours).setValue(1);
        pickStudy(editor, (int) -student);
        save(editor);
        assertTrue(editor.isFinishing());
        return count("SELECT _id FROM service WHERE idPublisher=? AND Month=?", String.valueOf(publisher.getId()), String.valueOf(month));
    }

    /**
     * Returns the report id the student's visit is linked to, -9 when a visit row exists but
     * idService is null, or -1 when the student has no visit row.
     */
    private static long visitService(long student) {
        return count("SELECT IfNull(idService, -9) FROM returnvisits WHERE idInterested=?", String.valueOf(student));
    }

    /**
     * A study added from the day editor stays linked to its report when other reports are saved,
     * edited or their edit cancelled; a pending visit picked through Search is the one linked.
     */
    @Test
    public void returnVisitsStayLinkedToTheirReports() {
        ReportHelper.PublisherInfo dora = addPublisher("Dora", 0);
        long eva = seedStudent("Eva"), fay = seedStudent("Fay");
        // Two reports in different months each link one student's visit.
        long first = dayReportWithStudy(dora, 2, eva);
        long second = dayReportWithStudy(dora, 3, fay);
        assertEquals(first, visitService(eva));
        assertEquals(second, visitService(fay));

        ReportHelper.startServiceDetailIfNeeded(dora, list, ReportHelper.loadServiceBundle(first, new CalendarDate(2024, 2, 1), list), 7);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        // Editing and saving the first report must not move either link.
        field(editor, R.id.reportHours).setValue(4);
        save(editor);
        ReportHelper.startServiceDetailIfNeeded(dora, list, ReportHelper.loadServiceBundle(second, new CalendarDate(2024, 3, 1), list), 7);
        editor = follow(ServiceDetailSave.class);
        long hal = seedStudent("Hal");
        pickStudy(editor, (int) -hal);
        // Hal is picked and the edit cancelled and confirmed; the earlier links must stay, and Hal
        // ends at -9, a visit row with no report.
        shadowOf(editor).clickMenuItem(R.id.com_menu_cancel);
        idle();
        clickLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(first, visitService(eva));
        assertEquals(second, visitService(fay));
        assertEquals(-9, visitService(hal));

        // a visit to Gil planned for May 1st, not yet in a report
        long gil = seedStudent("Gil");
        ContentValues visit = new ContentValues();
        visit.put("idPublisher", dora.getId());
        visit.put("idInterested", gil);
        // writeTo stores the date in the visit's columns, in the same month as the report opened
        // next.
        new CalendarDate(2024, 4, 1).writeTo(visit);
        visit.put("Hour", "10:00");
        visit.put("BibleStudy", 0);
        visit.put("ReturnVisit", 1);
        long pending = insert("returnvisits", visit);
        ReportHelper.startServiceDetailSave(dora, list, 2024, 4, 6);
        editor = follow(ServiceDetailSave.class);
        field(editor, R.id.reportHours).setValue(1);
        pickStudy(editor, R.id.menu_search);
        // The Search entry starts the picker from the editor, so its intent is read from the
        // editor's shadow rather than through follow.
        ShadowActivity.IntentForResult search = shadowOf(editor).getNextStartedActivityForResult();
        InterestedListActivity picker = Robolectric.buildActivity(InterestedListActivity.class, search.intent).setup().get();
        // the list loads in the background: wait for the pending row itself, however busy the machine
        boolean clicked = false;
        // Polls up to 60 seconds, idling the looper and sleeping 20 ms each round, until a row
        // whose item id equals the pending visit's id can be clicked.
        for (long end = System.currentTimeMillis() + 60000; !clicked && System.currentTimeMillis() < end; sleep()) {
            idle();
            for (androidx.fragment.app.Fragment f : picker.getSupportFragmentManager().getFragments()) {
                if (!(f instanceof ReturnVisitListFragment)) continue;
                android.widget.ListView rows = ((ReturnVisitListFragment) f).getListView();
                for (int i = 0; i < rows.getCount() && !clicked; i++) {
                    if (rows.getItemIdAtPosition(i) == pending) {
                        rows.performItemClick(null, i, pending);
                        clicked = true;
                    }
                }
            }
        }
        assertTrue(clicked);
        // Hands the picker's result back to the editor as if it had returned normally, which adds
        // the study.
        shadowOf(editor).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(1, field(editor, R.id.reportBibleStudies).getValue());
        save(editor);
        // The report saved for month 4 owns Gil's visit, and Gil still has only one visit row, so
        // the pending visit was linked rather than a new one added.
        assertEquals(count("SELECT _id FROM service WHERE idPublisher=? AND Month=4", String.valueOf(dora.getId())), visitService(gil));
        assertEquals(1, count("SELECT Count(*) FROM returnvisits WHERE idInterested=?", String.valueOf(gil)));
    }

    /**
     * The visit form opened from a day report suggests students while a name is typed, and a name
     * not on file stays in the field when it loses focus and is offered as a new person.
     */
    @Test
    public void visitFormSuggestsNamesAndKeepsAnUnknownOne() {
        ReportHelper.PublisherInfo ivo = addPublisher("Ivo", 0);
        ContentValues joana = new ContentValues();
        joana.put("idPublisher", 0);
        joana.put("FirstName", "Joana");
        joana.put("Student", 1);
        joana.put("Favorite", 0);
        joana.put("Disabled", 0);
        insert("interested", joana);
        ReportHelper.startServiceDetailSave(ivo, list, 2024, 2, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        // no favourite student: the studies "+" opens the visit form
        field(editor, R.id.reportBibleStudies).getButtonPlus().performClick();
        ShadowActivity.IntentForResult sent = shadowOf(editor).getNextStartedActivityForResult();
        // The form is built from the intent the editor sent, so it carries the day report's
        // context.
        ReturnVisitDetailSave form = Robolectric.buildActivity(ReturnVisitDetailSave.class, sent.intent).setup().get();
        idle();
        android.widget.AutoCompleteTextView name = (android.widget.AutoCompleteTextView)
                ((com.service.common.widgets.EditTextAutoComplete) form.findViewById(R.id.txtInterested)).getTextView();
        name.setText("Jo");
        // Runs the adapter's filter query at once on the test thread; "Jo" matches Joana only.
        Cursor suggestions = ((androidx.cursoradapter.widget.CursorAdapter) name.getAdapter()).runQueryOnBackgroundThread(name.getText());
        assertEquals(1, suggestions.getCount());
        suggestions.close();

        name.setText("Nobody Known");
        // performValidation runs the field's validator, as on losing focus; the unknown text is
        // kept.
        name.performValidation();
        assertEquals("Nobody Known", name.getText().toString());
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        idle();
        // With an unknown name save does not finish; a dialog titled with that name offers it as a
        // new person.
        assertFalse(form.isFinishing());
        assertEquals("Nobody Known", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** A report added from a list without a month is for the month being reported now. */
    @Test
    public void reportAddedWithoutAMonthIsForTheCurrentReportMonth() {
        ReportHelper.PublisherInfo lia = addPublisher("Lia", 0);
        // The report month turns on the 20th: on the 15th a report belongs to the previous month,
        // on the 25th to the current one.
        CalendarDate reported = DateUtils.today();
        if (reported.day <= 20)
            reported.addMonths(-1);
        // Only the academic year is passed and the month is null, so the editor chooses the month
        // itself.
        ReportHelper.startServiceDetailSave(lia, list, reported.getAcademicYear(), null, 6);
        ServiceDetailSave editor = follow(ServiceDetailSave.class);
        field(editor, R.id.reportHours).setValue(3);
        save(editor);
        assertTrue(editor.isFinishing());
        // Year and month packed as year*100+month, so 2024 and 3 give 202403, checked with one
        // query.
        assertEquals(reported.year * 100 + reported.month,
                count("SELECT Year*100+Month FROM service WHERE idPublisher=?", String.valueOf(lia.getId())));
    }
}
