/*
 * Exercises ReportDatabase against Robolectric's SQLite. It covers the schema and seed rows of a
 * new database, a saved report read back in the month totals, service-year goal figures, pioneer
 * status per year, and the upgrade of an old schema. Each test opens a ReportDatabase for a
 * PublisherInfo and writes through saveReport, saveGoals, insertPublisher or raw SQL. It then
 * reads back through loadMonthReport, buildMonthReport or raw queries, closing the database once
 * the reads are done.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ReportDatabaseTest {

    /**
     * The user's own record, publisher 0, which open() gives to the ReportDatabase of the simpler
     * tests.
     */
    private static final ReportHelper.PublisherInfo ME =
            new ReportHelper.PublisherInfo(0L, "Me", 0, 0, 0, 1, true, false);

    private static ReportDatabase open(Application app) {
        return new ReportDatabase(app, false, ME).open();
    }

    private static int count(ReportDatabase db, String sql) {
        Cursor c = db.queryRaw(sql, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void newDatabaseHasItsTables() {
        Application app = RuntimeEnvironment.getApplication();
        ReportDatabase db = open(app);
        Set<String> tables = new HashSet<>();
        Cursor c = db.queryRaw("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // The set of found names is the failure message, so a missing table shows at once; extra
        // tables are allowed.
        assertTrue(tables.toString(), tables.containsAll(Arrays.asList("publishers_groups", "publishers", "service",
                "interested_groups", "interested", "returnvisits", "goals", "notes", "attendance", "months_locked",
                "adjustments", "security", "datareset")));
        // the user is publisher 0 and four sample interested persons are there
        Cursor me = db.queryRaw("SELECT _id FROM publishers WHERE _id=0", null);
        // The new database already holds publisher 0, the user, plus the four interested rows
        // counted below.
        assertEquals(1, me.getCount());
        me.close();
        assertEquals(4, count(db, "SELECT Count(*) FROM interested"));
        db.close();
    }

    @Test
    public void savedReportComesBackInTheMonthTotals() {
        Application app = RuntimeEnvironment.getApplication();
        ReportDatabase db = open(app);
        // The trailing 0 and "note" of the saveReport call are the month's pioneer value and the
        // remarks, the same order ReportExporterTest's saveReport helper uses.
        DateUtils.CalendarDate month = new DateUtils.CalendarDate(2024, 2, 1);
        // books, brochures, magazines, placements, video, hours, minutes, return visits, studies
        assertTrue(db.saveReport(0L, month, 0, 0, 0, 1, 0, 10, 30, 3, 2, 0, "note"));
        ReportDatabase.MonthReports totals = db.buildMonthReport(month, 1, -2L);
        db.close();
        assertEquals(1, totals.groupOne.reports);
        // 10 h 30 min comes back as 10 × 60 + 30 = 630 minutes.
        assertEquals(10 * 60 + 30, totals.groupOne.time.toTotalMinutes());
        assertEquals(3, totals.groupOne.returnVisits);
        assertEquals(2, totals.groupOne.bibleStudies);
    }

    /** Adds a monthly publisher of the given pioneer type and returns its id. */
    private static long addMonthlyPublisher(Application app, String name, int pioneer) {
        ContentValues monthly = new ContentValues();
        monthly.put("FirstName", name);
        monthly.put("IsMonthly", 1);
        monthly.put("Favorite", 0);
        monthly.put("Pioneer", pioneer);
        monthly.put("Report15Increments", 0);
        ReportDatabase db = open(app);
        // insertPublisher returns the new row's id, which the goal tests then open their
        // ReportDatabase for.
        long id = db.insertPublisher(monthly);
        db.close();
        return id;
    }

    @Test
    public void serviceYearFiguresCountItsOwnMonths() {
        Application app = RuntimeEnvironment.getApplication();
        long id = addMonthlyPublisher(app, "Ana", 0);
        // Opened for the new publisher, so the report state loaded below is that publisher's.
        ReportDatabase db = new ReportDatabase(app, false, new ReportHelper.PublisherInfo(app, id, true, false)).open();
        DateUtils.CalendarDate today = DateUtils.today();
        int year = today.getAcademicYear();
        // a 600 h service-year goal (50 h a month); 61 h in September and each later month before this one
        db.saveGoals(year, -1, 600, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null);
        // Months count from 0, so month 8 is September, the first month of the service year.
        DateUtils.CalendarDate month = new DateUtils.CalendarDate(year, 8, 1);
        // The number of service-year months before the current one: September (8) gives 0, October
        // (9) gives 1, December (11) gives 3 and August (7) gives 11.
        int passed = (today.month + 4) % 12;
        // i == 0 makes the loop save September even when September is the current month; otherwise
        // it saves one 61 h report for each passed month, advancing one month per turn.
        for (int i = 0; i == 0 || i < passed; i++, month.addMonths(1)) {
            db.saveReport(id, month.copy(), 0, 0, 0, 0, 0, 61, 0, 0, 0, 0, "");
        }
        // October of the year before, which belongs to the previous service year, with 10 h.
        db.saveReport(id, new DateUtils.CalendarDate(year - 1, 9, 1), 0, 0, 0, 0, 0, 10, 0, 0, 0, 0, "");

        // the previous service year ends before this September's report
        assertEquals(10 * 60, db.loadMonthReport(new DateUtils.CalendarDate(year - 1, 9, 1), 5).group.time.toTotalMinutes());
        // the months still left count from the current one; in September no pace is set yet
        ReportDatabase.ReportState goal = db.loadMonthReport(today, 5).goal;
        db.close();
        // Months still due count from the current one, e.g. in December 12 − 3 = 9; in September
        // no pace is set, so 0 is expected.
        assertEquals(passed == 0 ? 0 : 12 - passed, goal.dueMonths);
        // Each passed month is 11 h over the 50 h pace, so in December the advance is 3 × 11 × 60
        // = 1980 minutes; a null advance counts as 0.
        assertEquals(passed * 11 * 60, goal.advance == null ? 0 : goal.advance.toTotalMinutes());
    }

    @Test
    public void sameMonthOfAnEarlierYearReadsThatYearsGoal() {
        Application app = RuntimeEnvironment.getApplication();
        // Pioneer type 2 on the publisher row itself.
        long id = addMonthlyPublisher(app, "Rui", 2);
        ReportDatabase db = new ReportDatabase(app, false, new ReportHelper.PublisherInfo(app, id, true, false)).open();
        DateUtils.CalendarDate lastYear = DateUtils.today();
        // The same month and day, one year back.
        lastYear.year--;
        // a regular pioneer now, with no goal stored a year ago
        assertEquals(2, db.loadMonthReport(DateUtils.today(), 1).goal.status);
        // A year back there is no goal row, so the status reads 0 even though the publisher row
        // now says 2.
        assertEquals(0, db.loadMonthReport(lastYear, 1).goal.status);
        db.close();
    }

    @Test
    public void oldDatabaseIsUpgraded() {
        Application app = RuntimeEnvironment.getApplication();
        // The same file ReportDatabase opens; a raw SQLiteDatabase first writes the old layout
        // into it.
        File path = DatabaseHelper.getDatabasePath(app);
        path.getParentFile().mkdirs();
        // a version 1107 database: service has no PioneerReport column yet
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table publishers(_id integer primary key, FirstName text, MiddleName text, LastName text, IsMonthly integer, Pioneer integer, Report15Increments integer, Favorite integer, Disabled integer, IdContact text, thumbnailUri text)");
        old.execSQL("create table service(_id integer primary key, idPublisher integer, Day int, Month int, Year int, Hours integer, Minutes integer, IsMonthly integer)");
        old.execSQL("create table goals(idPublisher integer, Year integer, Month integer, Hours integer, Pioneer integer)");
        old.execSQL("INSERT INTO service VALUES (1, 0, 1, 2, 2020, 50, 0, 1)");
        old.execSQL("INSERT INTO service VALUES (2, 0, 1, 3, 2020, 40, 0, 1)");
        old.execSQL("INSERT INTO goals VALUES (0, 2020, 2, 50, 2)");
        // Version 1107 makes the next open run every upgrade step from that version onward.
        old.setVersion(1107);
        old.close();

        ReportDatabase db = open(app);
        Cursor c = db.queryRaw("SELECT PioneerReport FROM service ORDER BY _id", null);
        c.moveToFirst();
        // 1108 adds the column, 1109 copies the month's goal, 1110 turns the rest into 0
        assertEquals(2, c.getInt(0));
        c.moveToNext();
        // The second row's month has no goal row, so its PioneerReport ends as 0.
        assertEquals(0, c.getInt(0));
        c.close();
        // After the upgrades, user_version holds the current schema version.
        assertEquals(1111, count(db, "PRAGMA user_version"));
        db.close();
    }
}
