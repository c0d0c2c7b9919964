/*
 * Drives the attendance screens the way a user reaches them, then checks the outcome both on
 * screen and in the attendance table. Each test seeds data through ReportDatabase or through the
 * editor. It opens PublisherListActivity with a launcher intent, taps the attendance menu item and
 * follows every started activity into a freshly built one. An editor's result is handed back to
 * the list by deliverResult. Every step is followed by idle, because until then the loaders'
 * results have not reached the views being checked.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.SectionAdapter;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * Meeting attendance from the main screen's menu: AttendanceListActivity with its card, and
 * AttendanceDetailSave recording, editing and deleting one meeting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class AttendanceTest {

    /**
     * Set anew in setUp for every test; used for preferences, strings and opening ReportDatabase.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the secretary profile shows the attendance item of the main menu
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefConfProfile2", app.getString(R.string.title_assignment)).commit();
        // Opens and closes the database once, so it is created before any screen or helper query
        // reaches it.
        new ReportDatabase(app, false).open().close();
    }

    /** Lets the loaders' background threads finish and their results reach the screen. */
    private static void idle() {
        // Ten rounds of idling with 20 ms sleeps give background loaders about 200 ms to post
        // their results. The final idle at the end runs whatever the last sleep let them post.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Takes the next activity started for a result and checks its class. It then builds that
        // activity from the very same intent, so the extras the caller set arrive as they would on
        // a device.
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, sent.intent).setup();
        idle();
        return controller;
    }

    /** Returns the result of a finished editor to the list that started it. */
    private static void deliverResult(Activity from, AttendanceListActivity to, int requestCode) {
        // The list's onActivityResult is called directly with the editor's result code and intent;
        // the tests always pass 1 as the request code.
        to.onActivityResult(requestCode, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private AttendanceListActivity openFromMainMenu() {
        // The menu item clicked below is available only because setUp stored the secretary
        // profile.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, PublisherListActivity.class.getName());
        Activity main = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.menu_attendance);
        return follow(main, AttendanceListActivity.class).get();
    }

    /**
     * Returns column 0 of the first row, or null when no row matches; the delete check relies on
     * that null.
     */
    private String queryString(String sql, String... args) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        Cursor c = db.queryRaw(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * Writes an attendance record straight to the database, bypassing the screens, so a test can
     * start with data already present.
     */
    private long insertAttendance(CalendarDate date, int attendance) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            return db.saveServiceEntry(new SectionAdapter.SectionItem(0, ""), date, attendance, null, "");
        } finally {
            db.close();
        }
    }

    /** The first given weekday on or after day 1 of the current month, plus weeks. */
    private static CalendarDate dayOfThisMonth(int weekday, int weeks) {
        // Example: if day 1 is a Wednesday and weekday is TUESDAY, the loop steps six days to the
        // 7th, and weeks = 1 then gives the 14th. The first match is always within days 1 to 7, so
        // weeks 0 and 1 never leave the current month.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != weekday) c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, 7 * weeks);
        return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static void clickRow(ListView list, int position) {
        // Builds the row's view from the adapter and passes its position and id, as a real tap on
        // that row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        idle();
    }

    @Test
    public void recordEditAndDeleteAMeetingsAttendance() {
        AttendanceListActivity list = openFromMainMenu();

        // record: today's meeting
        shadowOf(list).clickMenuItem(R.id.menu_attendance_new);
        AttendanceDetailSave form = follow(list, AttendanceDetailSave.class).get();
        ((EditText) form.findViewById(R.id.txtAttendance)).setText("84");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The _id extra carries the saved row's id. The -1 default makes a missing extra show up
        // as a failed query on the next line.
        long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
        assertEquals("84", queryString("SELECT Attendance FROM attendance WHERE _id=?", String.valueOf(id)));
        // Returning the result lets the list reload, so the new meeting appears as a row below.
        deliverResult(form, list, 1);

        // edit: the month row shows its meetings, the meeting row opens the editor
        ListView rows = list.findViewById(R.id.listAttendance);
        // A single row after one recording: the month row.
        assertEquals(1, rows.getAdapter().getCount());
        clickRow(rows, 0);
        // The first click replaces the list's rows with that month's meetings, so position 0 now
        // holds the meeting itself.
        clickRow(rows, 0);
        form = follow(list, AttendanceDetailSave.class).get();
        EditText attendance = form.findViewById(R.id.txtAttendance);
        assertEquals("84", attendance.getText().toString());
        attendance.setText("91");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals("91", queryString("SELECT Attendance FROM attendance WHERE _id=?", String.valueOf(id)));
        deliverResult(form, list, 1);

        // delete, after confirming
        clickRow(rows, 0);
        form = follow(list, AttendanceDetailSave.class).get();
        shadowOf(form).clickMenuItem(R.id.com_menu_delete);
        // Delete waits on a confirmation dialog; only its positive button carries it out.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertNull(queryString("SELECT _id FROM attendance WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void aSecondRecordForTheSameDateIsRefused() {
        // Today is also the date a new form starts with, so the recording below collides with this
        // one.
        insertAttendance(DateUtils.today(), 70);
        AttendanceListActivity list = openFromMainMenu();

        shadowOf(list).clickMenuItem(R.id.menu_attendance_new);
        AttendanceDetailSave form = follow(list, AttendanceDetailSave.class).get();
        ((EditText) form.findViewById(R.id.txtAttendance)).setText("75");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);

        // The refused save leaves the form open with a toast and an error on the date field, and
        // the table keeps only the first record, still 70.
        assertFalse(form.isFinishing());
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.loc_dateNotUnique)));
        EditTextDate date = form.findViewById(R.id.txtDate);
        // Child 0 of EditTextDate is the EditText that carries the error.
        assertNotNull(((EditText) date.getChildAt(0)).getError());
        assertEquals("1", queryString("SELECT Count(*) FROM attendance"));
        assertEquals("70", queryString("SELECT Attendance FROM attendance"));
    }

    @Test
    public void theCardShowsMeetingsTotalsAndAveragesOfMidweekAndWeekend() {
        // All four dates fall in the current month. Midweek: 2 meetings, 80 + 90 = 170, average
        // 85. Weekend: 2 meetings, 100 + 110 = 210, average 105.
        insertAttendance(dayOfThisMonth(Calendar.TUESDAY, 0), 80);
        insertAttendance(dayOfThisMonth(Calendar.TUESDAY, 1), 90);
        insertAttendance(dayOfThisMonth(Calendar.SUNDAY, 0), 100);
        insertAttendance(dayOfThisMonth(Calendar.SUNDAY, 1), 110);

        AttendanceListActivity list = openFromMainMenu();

        // Each field holds a label before its figure, so only the trailing number is compared.
        assertTrue(text(list, R.id.txtMeetingsMidWeek).endsWith(" 2"));
        assertTrue(text(list, R.id.txtAttendanceMidWeek).endsWith(" 170"));
        assertTrue(text(list, R.id.txtAverageMidWeek).endsWith(" 85"));
        assertTrue(text(list, R.id.txtMeetingsWeekEnd).endsWith(" 2"));
        assertTrue(text(list, R.id.txtAttendanceWeekEnd).endsWith(" 210"));
        assertTrue(text(list, R.id.txtAverageWeekEnd).endsWith(" 105"));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
