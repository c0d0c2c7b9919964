/*
 * Robolectric tests of the DateUtils rules that reports rely on. Months are zero-based, so 8 is
 * September. They cover service-year boundaries and period start dates, month arithmetic across
 * years, saving a date to a Bundle under suffixed keys, Monday-to-Sunday week numbering, and
 * TimeSpan parsing and minute carry. Each test builds fresh values, so the tests are independent
 * of each other.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.DisplayRequest;
import com.service.common.DateUtils.TimeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date rules that reports rest on: service years, month steps and h:mm times. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private static void assertDate(int year, int month, int day, CalendarDate date) {
        // The date is compared as one "y-m-d" string, so a failure shows the whole date at once.
        // The month stays zero-based.
        assertEquals(year + "-" + month + "-" + day, date.year + "-" + date.month + "-" + date.day);
    }

    @Test
    public void serviceYearStartsInSeptember() {
        // 1 September (month 8) already belongs to the new service year, while 31 August (month 7)
        // belongs to the one before.
        assertEquals(2020, new CalendarDate(2020, 8, 1).getAcademicYear());
        assertEquals(2019, new CalendarDate(2020, 7, 31).getAcademicYear());
        assertDate(2020, 8, 1, new CalendarDate(2021, 2, 15).getServiceYearStart());
        // 1 August 2021 still falls in the service year that began in September 2020.
        assertEquals("2020-2021", new CalendarDate(2021, 7, 1).getAcademicYearRange("-"));
        // Period types 5 and 9: this service year and the one before, from 1 September.
        assertDate(2020, 8, 1, DateUtils.resolveDate(new DisplayRequest(new CalendarDate(2021, 0, 10), 5)));
        assertDate(2019, 8, 1, DateUtils.resolveDate(new DisplayRequest(new CalendarDate(2021, 0, 10), 9)));
    }

    @Test
    public void monthStepsCrossYearsAndCountWholeMonths() {
        // Month 11 is December. Adding one month rolls into January of the next year, and
        // subtracting 13 goes back across two year boundaries.
        CalendarDate date = new CalendarDate(2020, 11, 15);
        date.addMonths(1);
        assertDate(2021, 0, 15, date);
        date.addMonths(-13);
        assertDate(2019, 11, 15, date);
        // monthsUntil counts forward only, so a later start gives 0 rather than a negative number.
        assertEquals(12, new CalendarDate(2019, 8, 1).monthsUntil(new CalendarDate(2020, 8, 1)));
        assertEquals(0, new CalendarDate(2020, 8, 1).monthsUntil(new CalendarDate(2019, 8, 1)));
        // Three-month period (type 3 steps back five months from the first of the month).
        assertDate(2019, 9, 1, DateUtils.resolveDate(new DisplayRequest(new CalendarDate(2020, 2, 20), 3)));
    }

    @Test
    public void unsetDateAndBundleRoundTrip() {
        assertTrue(new CalendarDate().isUnset());
        assertTrue(new CalendarDate(new Bundle()).isUnset());
        Bundle bundle = new Bundle();
        // The year is checked through its raw key to pin the key format. Reading back with the
        // same suffix must restore the same day.
        new CalendarDate(2021, 3, 9).saveToBundle(bundle, "Next");
        assertEquals(2021, bundle.getInt("YearNext"));
        assertTrue(new CalendarDate(bundle, "Next").isSameDay(new CalendarDate(2021, 3, 9)));
        assertFalse(new CalendarDate(bundle, "Next").isSameDay(new CalendarDate(2021, 3, 10)));
    }

    @Test
    public void weeksOfTheMonthRunMondayToSunday() {
        // June 2020 starts on a Monday, November 2020 on a Sunday, August 2020 on a Saturday.
        assertEquals(1, DateUtils.countWeeks(2020, 5, 7));
        assertEquals(2, DateUtils.countWeeks(2020, 5, 8));
        assertEquals(1, DateUtils.countWeeks(2020, 10, 1));
        assertEquals(2, DateUtils.countWeeks(2020, 10, 2));
        assertEquals(1, DateUtils.countWeeks(2020, 7, 2));
        assertEquals(2, DateUtils.countWeeks(2020, 7, 3));
    }

    @Test
    public void timeSpanParsesNormalisesAndFormats() {
        TimeSpan time = new TimeSpan("1:30");
        assertEquals(90, time.toTotalMinutes());
        assertEquals(1.5f, time.toHours(), 0.0001f);
        // A bare hour such as "2" parses as 2:00. Minutes above 59 carry into hours, so 1 h 75 min
        // gives 2:15.
        assertEquals("2:00", new TimeSpan("2").formatSimple());
        assertEquals("2:15", new TimeSpan(1, 75).formatSimple());
        // 1:30 plus 0:45 is 2:15. Subtracting 3 hours then gives -0:45, which is held as -45 total
        // minutes.
        time.addTime(new TimeSpan(0, 45));
        assertEquals("2:15", time.formatSimple());
        time.addHoursMinutes(-3, 0);
        assertTrue(time.isNegative());
        assertEquals(-45, time.toTotalMinutes());
    }
}
