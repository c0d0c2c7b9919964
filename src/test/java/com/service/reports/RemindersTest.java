/*
 * Drives the app's reminders end to end under Robolectric. A test calls a scheduling method, then
 * runJob hands the pending JobInfo's id and extras to a freshly built JobSchedulerService, and the
 * notification it posts is read from the shadow NotificationManager. Actions are fired through
 * tap, which takes the saved broadcast Intent out of the action's PendingIntent and passes it
 * straight to AlarmReceiver. Fixture rows go into the app's database through a separate raw
 * SQLiteDatabase handle. The main looper is idled after every job or broadcast, so work posted to
 * it has run before anything is asserted.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

/**
 * The reminders: each is scheduled through the call the app makes, its job is run as
 * JobScheduler would run it, and its notification and actions are checked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class RemindersTest {

    private Application app;
    /**
     * Robolectric's shadow JobScheduler keeps the scheduled JobInfos, so getPendingJob shows what
     * the code under test scheduled and with which minimum latency.
     */
    private JobScheduler scheduler;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        notifications = app.getSystemService(NotificationManager.class);
        // Opening and closing once creates the database file and its tables, which the raw inserts
        // through sql() rely on.
        new ReportDatabase(app, false).open().close();
        // Cleared so that every getPendingJob in a test sees only what that test scheduled.
        scheduler.cancelAll();
    }

    // ---- helpers ----

    private static void idle() {
        // Runs everything posted to the paused main looper; without it, work that the receivers or
        // jobs post would not have happened when the asserts run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the pending job as the system would: JobSchedulerService with the job's id and extras. */
    private void runJob(int jobId) {
        JobInfo job = scheduler.getPendingJob(jobId);
        // A job that was never scheduled fails here with its id instead of a NullPointerException
        // further on.
        assertNotNull("job " + jobId + " is not scheduled", job);
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // Only the job id and the scheduled extras are carried over from the JobInfo; the
        // remaining arguments are left null, false or 0.
        JobParameters params = new JobParameters(null, null, jobId, job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        // False from onStartJob means the job did its work inside the call and will not report
        // back through jobFinished, so idling is enough before the asserts.
        assertFalse(service.onStartJob(params));
        idle();
    }

    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            // action.title is a CharSequence, hence contentEquals instead of equals; the first
            // action with a matching title wins.
            if (title.contentEquals(action.title)) return action;
        }
        // A missing action fails the test here, so each call to action() is itself an assertion
        // that the action exists.
        throw new AssertionError("no action " + title);
    }

    /** Delivers the broadcast that tapping the action sends to AlarmReceiver. */
    private void tap(Notification.Action action) {
        // The shadow PendingIntent keeps the Intent it was built from; checking its component
        // makes sure the tap reaches the receiver that the system would deliver it to.
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // Calling onReceive directly stands in for broadcast delivery, and idle then runs whatever
        // the receiver posted.
        new AlarmReceiver().onReceive(app, intent);
        idle();
    }

    /**
     * Noon on the first of next month in the default time zone. For example, on 31 January the add
     * clamps to the last day of February, and setting day 1 gives 1 February at 12:00:00.000.
     */
    private static long startOfNextMonth() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MONTH, 1);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private SQLiteDatabase sql() {
        // Opens the app's database file directly, by the path of its resource-named database and
        // independently of ReportDatabase; each helper below closes it again after one statement.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(app.getString(R.string.database_name)).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    private long insert(String table, ContentValues values) {
        SQLiteDatabase db = sql();
        try {
            // insertOrThrow turns a constraint or column error into a test failure instead of a -1
            // row id.
            return db.insertOrThrow(table, null, values);
        } finally {
            db.close();
        }
    }

    private String queryString(String query, String... args) {
        SQLiteDatabase db = sql();
        Cursor c = db.rawQuery(query, args);
        try {
            // Column 0 of the first row as text, or null when the query returns no rows; an
            // integer column comes back as its decimal text, so 1 reads as "1".
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    // ---- monthly report ----

    // (Turning the setting on and off is SettingsTest.reportReminderIsScheduledAndCancelled.)
    @Test
    public void monthlyReminderTargetsNoonOfTheFirstOfNextMonth() {
        // Taken just before scheduling, so the job's latency is a few milliseconds shorter than
        // target minus before; the one-minute tolerance absorbs that gap.
        long before = System.currentTimeMillis();
        AlarmReceiver.scheduleReportReminder(app, true);
        // Job id 1 is where the monthly report reminder is scheduled throughout these tests.
        JobInfo job = scheduler.getPendingJob(1);
        assertNotNull(job);
        assertTrue(Math.abs(startOfNextMonth() - before - job.getMinLatencyMillis()) < 60 * 1000);
    }

    @Test
    public void monthlyJobShowsTheReminderAndSchedulesNextMonth() {
        AlarmReceiver.scheduleReportReminder(app, true);
        runJob(1);

        // The monthly reminder is posted under ReportHelper.constantId300000(), and its title must
        // be the loc_report string.
        Notification shown = shadowOf(notifications).getNotification(ReportHelper.constantId300000());
        assertNotNull(shown);
        assertEquals(app.getString(R.string.loc_report), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Fails through action() if the remind-tomorrow action is missing.
        action(shown, app.getString(R.string.rpt_delayed_1day));
        // the job itself schedules the next month
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void remindTomorrowRemindsTomorrowThenNextMonth() {
        AlarmReceiver.scheduleReportReminder(app, true);
        runJob(1);
        Notification shown = shadowOf(notifications).getNotification(ReportHelper.constantId300000());

        // Read before the tap, so that the final next-month check measures from a point before
        // both later schedulings.
        long before = System.currentTimeMillis();
        tap(action(shown, app.getString(R.string.rpt_delayed_1day)));

        // Tapping the action dismisses the shown reminder.
        assertNull(shadowOf(notifications).getNotification(ReportHelper.constantId300000()));
        // Tomorrow's reminder reuses job id 1 and replaces the monthly one. The tolerance is one
        // hour plus a minute, so a 23 h or 25 h daylight-saving day still passes.
        JobInfo tomorrow = scheduler.getPendingJob(1);
        // one calendar day: 24 h, give or take a daylight-saving hour
        assertTrue(Math.abs(tomorrow.getMinLatencyMillis() - 24 * 3600 * 1000L) <= 3600 * 1000L + 60 * 1000);

        // tomorrow's job shows the same reminder again and schedules next month
        runJob(1);
        assertNotNull(shadowOf(notifications).getNotification(ReportHelper.constantId300000()));
        // After the delayed run, the pending job again targets noon on next month's first, within
        // a minute of the expected latency.
        assertTrue(Math.abs(startOfNextMonth() - before - scheduler.getPendingJob(1).getMinLatencyMillis()) < 60 * 1000);
    }

    // ---- newly baptized ----

    @Test
    public void newlyBaptizedReminderOffersAWeekDelayAndTurnOff() {
        CalendarDate baptism = DateUtils.today();
        ContentValues values = new ContentValues();
        values.put("FirstName", "Rita");
        values.put("LastName", "Melo");
        values.put("IsMonthly", 0);
        values.put("Report15Increments", 0);
        // The baptism date goes into the row with the Bapt prefix, the same writeTo call the visit
        // below uses with "" and "Next".
        baptism.writeTo(values, "Bapt");
        long id = insert("publishers", values);

        PublisherDetailSave.scheduleBaptismAlarm(app, id, baptism.copy(), false);
        // The job and the notification use different ids derived from the publisher's row id:
        // encodeId410000 for the job and encodeId400000 for the notification.
        runJob(ReportHelper.encodeId410000(id));

        Notification shown = shadowOf(notifications).getNotification(ReportHelper.encodeId400000(id));
        assertNotNull(shown);
        // The title must name the publisher by the first name stored in its row.
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("Rita"));

        // Cleared so that the pending job found after the tap can only have come from the one-week
        // delay action.
        scheduler.cancelAll();
        tap(action(shown, app.getString(R.string.loc_delayed_1week)));
        JobInfo later = scheduler.getPendingJob(ReportHelper.encodeId410000(id));
        assertNotNull(later);
        // Seven days, with one hour plus a minute of slack for a daylight-saving change within
        // that week.
        assertTrue(Math.abs(later.getMinLatencyMillis() - 7 * 24 * 3600 * 1000L) <= 3600 * 1000L + 60 * 1000);

        // The turn-off action of the same notification must remove the notification and write 1 to
        // TurnedOffNotif in the publisher's row.
        tap(action(shown, app.getString(R.string.loc_turnOff_notification)));
        assertNull(shadowOf(notifications).getNotification(ReportHelper.encodeId400000(id)));
        assertEquals("1", queryString("SELECT TurnedOffNotif FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    // ---- return visits ----

    @Test
    public void returnVisitRemindersShowTheVisitAndOpenThePerson() {
        // A person row in interested and a visit row in returnvisits pointing at it; the visit is
        // dated today, with the next visit three days ahead at 10:00.
        ContentValues person = new ContentValues();
        person.put("idPublisher", 0);
        person.put("FirstName", "Vera");
        person.put("LastName", "Nunes");
        person.put("Student", 0);
        person.put("Favorite", 0);
        person.put("Disabled", 0);
        long personId = insert("interested", person);

        CalendarDate next = DateUtils.today();
        next.addDays(3);
        ContentValues visit = new ContentValues();
        visit.put("idPublisher", 0);
        visit.put("idInterested", personId);
        DateUtils.today().writeTo(visit, "");
        visit.put("Description", "talked about hope");
        visit.put("BibleStudy", 0);
        visit.put("ReturnVisit", 1);
        next.writeTo(visit, "Next");
        visit.put("HourNext", "10:00");
        visit.put("DescriptionNext", "bring the brochure");
        long visitId = insert("returnvisits", visit);

        ReturnVisitSaveFragment.scheduleNotifications(app, visitId, next, "10:00", 0);
        // the day before, then at the time
        runJob(ReportHelper.encodeIdByFlag(false, visitId));
        // The flag selects which of the visit's two jobs an id refers to: false for the day-before
        // job, true for the at-time job. Both jobs run, and the notification is then read under
        // encodeId520000.
        runJob(ReportHelper.encodeIdByFlag(true, visitId));

        Notification shown = shadowOf(notifications).getNotification(ReportHelper.encodeId520000(visitId));
        assertNotNull(shown);
        // The notification text is the next visit's description, not the description of today's
        // visit.
        assertEquals("bring the brochure", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
        // The content intent holds a stack of intents; only the last one, the screen that opens on
        // top, is checked.
        Intent personScreen = opened[opened.length - 1];
        assertEquals(InterestedDetailActivity.class.getName(), personScreen.getComponent().getClassName());
        // The person's row id travels in the _id extra; the default of -1 makes a missing extra
        // fail.
        assertEquals(personId, personScreen.getLongExtra("_id", -1));

        // The delay action's title is the one-hour plural string, built the same way so that the
        // lookup by title matches.
        String oneHour = app.getResources().getQuantityString(R.plurals.plurals_delay_hours, 1, 1);
        // Cleared so that the at-time job found next can only have come from the delay tap.
        scheduler.cancelAll();
        tap(action(shown, oneHour));
        JobInfo later = scheduler.getPendingJob(ReportHelper.encodeIdByFlag(true, visitId));
        // One hour from the tap, within a minute.
        assertTrue(Math.abs(later.getMinLatencyMillis() - 3600 * 1000L) < 60 * 1000);

        tap(action(shown, app.getString(R.string.loc_turnOff_notification)));
        assertNull(shadowOf(notifications).getNotification(ReportHelper.encodeId520000(visitId)));
        assertEquals("1", queryString("SELECT TurnedOffNotif FROM returnvisits WHERE _id=?", String.valueOf(visitId)));
    }

    // ---- boot and export stop ----

    @Test
    public void afterBootTheRemindersAreScheduledAgain() {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(boot, 0);
        // Checks the manifest registration: the first receiver resolved for BOOT_COMPLETED must be
        // AlarmReceiver.
        assertEquals(AlarmReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // With the report reminder setting on, the boot broadcast must schedule job 1 again;
        // commit writes synchronously, so the receiver reads the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefConfRemindReport", true).commit();
        new AlarmReceiver().onReceive(app, boot);
        idle();
        assertNotNull(scheduler.getPendingJob(1));
    }

    @Test
    public void theExportStopActionStopsTheRunningExport() {
        // The stop flags are static and can keep a value from another test, so each one is reset
        // before its broadcast.
        ReflectionHelpers.setStaticField(ReportExporter.class, "stopRequestedS1", false);
        Intent stop = new Intent(app, AlarmReceiver.class).setAction("com.service.stop.congregationfile");
        new AlarmReceiver().onReceive(app, stop);
        idle();
        assertTrue((Boolean) ReflectionHelpers.getStaticField(ReportExporter.class, "stopRequestedS1"));

        ReflectionHelpers.setStaticField(ReportExporter.class, "stopRequested", false);
        // The second stop action sets the other flag and also shows a toast, which is compared
        // with a resource string.
        new AlarmReceiver().onReceive(app, new Intent(app, AlarmReceiver.class).setAction("com.service.stop.s21"));
        idle();
        assertTrue((Boolean) ReflectionHelpers.getStaticField(ReportExporter.class, "stopRequested"));
        assertEquals(app.getString(2131624694), ShadowToast.getTextOfLatestToast());
    }
}
