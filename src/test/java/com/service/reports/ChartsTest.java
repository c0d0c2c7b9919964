/*
 * Checks the figures behind two bar charts and what tapping a bar does. Data is written straight
 * through ReportDatabase, the screen is reached from the main activity, and each started activity
 * is followed into a built one. The chart's BarData is read entry by entry. tap gives the chart a
 * fixed size and sends a down and an up event at a bar's centre; the tests then read the month the
 * screen switched to. The same idle polling as elsewhere must follow each step, since the loaders
 * fill the cards in the background.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.SectionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

/**
 * The bar graphs as their screens create them: CardReportGraph in the publisher summary and
 * CardAttendanceGraph in the attendance list; their bars hold the database's figures, and a tapped
 * bar opens its month.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class ChartsTest {

    /**
     * Set in setUp and used for preferences, strings and the database.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the secretary profile shows the attendance item of the main menu
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefConfProfile2", app.getString(R.string.title_assignment)).commit();
    }

    /** Runs the main looper, giving the loaders' background threads time to post their results. */
    private static void idle() {
        // Ten rounds of idling with 20 ms sleeps, about 200 ms in all, plus a final idle for what
        // the last sleep let through.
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

    private Activity startMain() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, PublisherListActivity.class.getName());
        Activity main = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
        return main;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        // Built from the captured intent, so its extras reach the new activity unchanged.
        T activity = Robolectric.buildActivity(cls, sent.intent).setup().get();
        idle();
        return activity;
    }

    /** A tap at the centre of the entry's bar, once the chart has a size. */
    private static void tap(BarChart chart, BarEntry entry) {
        // The chart is measured and laid out at 480 by 300 so the bar has real bounds in that
        // area. Down and up follow 50 ms apart at the same point, which the chart takes as a tap.
        chart.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 480, 300);
        RectF bar = chart.getBarBounds(entry);
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.centerX(), bar.centerY(), 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.centerX(), bar.centerY(), 0);
        chart.dispatchTouchEvent(down);
        chart.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        idle();
    }

    private static void assertBars(IBarDataSet set, float... values) {
        // The bar count must match the values, and each bar must match within 0.001.
        assertEquals(values.length, set.getEntryCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals("bar " + i, values[i], set.getEntryForIndex(i).getY(), 0.001f);
        }
    }

    private long insertPublisherWithReports() {
        // A publisher built column by column, so the test controls its flags before reports are
        // added.
        ContentValues values = new ContentValues();
        values.put("FirstName", "Irene");
        values.put("LastName", "Lopes");
        values.put("Favorite", 0);
        values.put("IsMonthly", 0);
        values.put("Pioneer", 0);
        values.put("Report15Increments", 0);
        ReportDatabase db = new ReportDatabase(app, false).open();
        long id;
        try {
            id = db.insertPublisher(values);
        } finally {
            db.close();
        }
        // Reports are saved through a database opened with this publisher's PublisherInfo.
        db = new ReportDatabase(app, false, new ReportHelper.PublisherInfo(app, id, true, false)).open();
        try {
            // hours and minutes of October and December 2023 and February 2024 (months count from 0)
            db.saveReport(id, new CalendarDate(2023, 9, 1), 0, 0, 0, 0, 0, 5, 0, 0, 0, 0, "");
            db.saveReport(id, new CalendarDate(2023, 11, 1), 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, "");
            // 12 hours and 30 minutes give a bar of 12 + 30/60 = 12.5.
            db.saveReport(id, new CalendarDate(2024, 1, 1), 0, 0, 0, 0, 0, 12, 30, 0, 0, 0, "");
        } finally {
            db.close();
        }
        return id;
    }

    /** The publisher's detail screen for March 2024, on its summary tab. */
    private PublisherDetailActivity openSummary(long id) {
        Activity main = startMain();
        // The detail screen opens on March 2024 (month 2). Page 2 of the ViewPager is the summary
        // tab holding the graph.
        ReportHelper.openPublisherDetail(new ReportHelper.PublisherInfo(main, id, true, false), main, 3, false,
                new CalendarDate(2024, 2, 15));
        PublisherDetailActivity detail = follow(main, PublisherDetailActivity.class);
        ((ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        return detail;
    }

    @Test
    public void reportGraphHasABarPerReportedMonthAndATapOpensThatMonth() {
        PublisherDetailActivity detail = openSummary(insertPublisherWithReports());

        CardReportGraph card = detail.findViewById(R.id.ReportGraph);
        assertEquals(View.VISIBLE, card.getVisibility());
        BarChart chart = card.findViewById(R.id.chart);
        BarData data = chart.getData();
        assertEquals(1, data.getDataSetCount());
        IBarDataSet bars = data.getDataSetByIndex(0);
        // One bar per reported month, in date order: October 5, December 8, February 12.5.
        assertBars(bars, 5f, 8f, 12.5f);
        // x counts the months from September 2023, the start of the graph
        assertEquals(1f, bars.getEntryForIndex(0).getX(), 0f);
        assertEquals(3f, bars.getEntryForIndex(1).getX(), 0f);
        assertEquals(5f, bars.getEntryForIndex(2).getX(), 0f);

        // the December bar: the summary turns to December 2023 and its report
        tap(chart, bars.getEntryForIndex(1));
        CardReportPublisher total = detail.findViewById(R.id.ReportTotal);
        // Month 11 is December; the card now holds December's report with its 8 hours.
        assertEquals(2023, total.item.date.year);
        assertEquals(11, total.item.date.month);
        assertEquals(1, total.item.reportType);
        assertEquals(8f, total.item.time.toHours(), 0f);
    }

    /** The given weekday of the given month, weeks after its first one. */
    private static CalendarDate day(int year, int month, int weekday, int weeks) {
        // clear removes the current time of day, so only the date fields count. Example: if
        // September 1 is a Friday and weekday is TUESDAY, the loop reaches the 5th, and weeks = 1
        // gives the 12th.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, 1);
        while (c.get(Calendar.DAY_OF_WEEK) != weekday) c.add(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, 7 * weeks);
        return new CalendarDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private void insertAttendance(CalendarDate date, int attendance) {
        ReportDatabase db = new ReportDatabase(app, false).open();
        try {
            db.saveServiceEntry(new SectionAdapter.SectionItem(0, ""), date, attendance, null, "");
        } finally {
            db.close();
        }
    }

    @Test
    public void attendanceGraphHasMidweekAndWeekendBarsPerMonthAndATapShowsThatMonth() {
        // September and November of the current service year; October has no meetings
        int year = DateUtils.today().getAcademicYear();
        insertAttendance(day(year, 8, Calendar.TUESDAY, 0), 80);
        insertAttendance(day(year, 8, Calendar.TUESDAY, 1), 90);
        insertAttendance(day(year, 8, Calendar.SUNDAY, 1), 100);
        insertAttendance(day(year, 10, Calendar.TUESDAY, 1), 60);
        insertAttendance(day(year, 10, Calendar.SUNDAY, 2), 120);

        Activity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_attendance);
        AttendanceListActivity list = follow(main, AttendanceListActivity.class);

        CardAttendanceGraph card = list.findViewById(R.id.cardAttendanceGraph);
        assertEquals(View.VISIBLE, card.getVisibility());
        BarChart chart = card.findViewById(R.id.chart);
        BarData data = chart.getData();
        // Data set 0 holds the midweek bars and 1 the weekend bars, indexed September, October,
        // November.
        assertEquals(2, data.getDataSetCount());
        // a month's bar is its average attendance
        assertBars(data.getDataSetByIndex(0), 85f, 0f, 60f);
        assertBars(data.getDataSetByIndex(1), 100f, 0f, 120f);

        // November's midweek bar: the list shows November's two meetings
        tap(chart, data.getDataSetByIndex(0).getEntryForIndex(2));
        // Tapping November's midweek bar turns the list to November, and the list shows both of
        // its meetings, midweek and weekend alike.
        assertEquals(new CalendarDate(year, 10, 1).getMonthYearLabel(list),
                String.valueOf(list.getSupportActionBar().getSubtitle()));
        assertEquals(2, ((ListView) list.findViewById(R.id.listAttendance)).getAdapter().getCount());
    }
}
