package com.service.reports;

import android.content.ContentValues;
import android.content.pm.ShortcutInfo;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.reports.ReportHelper.PublisherInfo;

import base.common.util.ErrorHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {

    public class ChartData {
        public CalendarDate period;
        public ReportRow summary;
        public List<BarEntry> barEntries;
        public GroupRow totals = new GroupRow();
        public ReportState contacts = new ReportState();
        public PublisherInfo publisher;

        public ChartData(PublisherInfo publisherInfo) {
            this.publisher = publisherInfo;
        }
    }

    public static class ReportResult {
        public SectionItem group;
        public int count;
        public CalendarDate context;
        public CalendarDate altContext;
        public ReportTotals attendance = new ReportTotals();
        public ReportTotals attendance2 = new ReportTotals();
        public List<BarEntry> barEntries;
        public List<BarEntry> bars2;
    }

    public static class ReportTotals {
        public int count = 0;
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];

        /**
         * This returns null rather than 0 when nothing was counted, so callers can tell that there
         * is no data. Null slots in the arrays are skipped in the sums.
         */
        public Integer averageHours() {
            if (this.count == 0) return null;
            return CommonHelper.divideInt(sumHours(), this.count);
        }

        public Integer averageMinutes() {
            if (this.count == 0) return null;
            return CommonHelper.divideInt(secondSum(), this.count);
        }

        public int sumHours() {
            int result = 0;
            for (Integer v : this.firstValues) {
                if (v != null) result += v;
            }
            return result;
        }

        public int secondSum() {
            int result = 0;
            for (Integer v : this.secondValues) {
                if (v != null) result += v;
            }
            return result;
        }
    }

    public static class ReportRow {
        public String label;
        public String label2;
        public CalendarDate period;
        public TimeSpan averageTime = new TimeSpan();
        public TimeSpan averageLdcTime = new TimeSpan();
        public float avgHours;
        public float avgBrochures;
        public float avgMagazines;
        public float avgBooks;
        public float avgVideos;
        public float avgReturnVisits;
        public float avgBibleStudies;
        public float avgPlacements;
        public int reportCount;
    }

    public static class GroupRow {
        public CalendarDate date;
        public String label;
        public String notes;
        public TimeSpan contacts = new TimeSpan();
        public TimeSpan details = new TimeSpan();
        public int hours;
        public int bibleStudies;
        public int bibleStudies2;
        public int magazines;
        public int brochures;
        public int books;
        public int video;
        public int returnVisits;
        public int count;
        public int reportType;
        public boolean active;
        public boolean checked;

        public boolean hasHours() {
            // A null or zero-minute span counts as having no hours.
            return this.contacts != null && this.contacts.toTotalMinutes() > 0;
        }
    }

    private boolean markInterested(long idPublisher) {
        ContentValues values = new ContentValues();
        values.put("Student", 1);
        return updateRow("interested", values, idPublisher);
    }

    /**
     * This expects every entry to start with ", " and drops the first two characters. An empty
     * builder gives null, not "".
     */
    private String trimLeadingSeparator(StringBuilder sb) {
        if (sb.length() == 0)
            return null;
        return sb.substring(2); // remove ", "
    }

    public static String suffixPA = "PA";

    private PublisherInfo publisherInfo;

    public class MonthReports {
        public GroupRow previous;
        public GroupRow current;
        public GroupRow currentTotals;
        public GroupRow monthEntry;
        public boolean changed;
        public GoalRecord carryOver;
        public boolean hasGoal;
        public Integer code;
        public GroupRow end;
        public ReportRow firstSettings;
        public ReportRow bibleStudyStats;
        public ReportRow firstMonthReport;
        public ReportRow lastReport;
        public ReportRow fourthSettings;
        public ReportRow fifthSettings;
        public GroupRow goalEntry;
    }

    public static class GoalRecord {
        public int year;
        public Integer assistantHours;
        public Integer minutes;

        public Integer extraA = null;
        public Integer extraB = null;

        public int dayCount;
        public int day;
        public int bibleStudies;
        public int deafCount;
        public int blindCount;

        public String describe() {
            return new CalendarDate(year, 8, 1).getYearRange();
        }
    }

    private void pinReportShortcut(PublisherInfo publisher) {

        // ShortcutInfo exists only from API level 25, so on older devices no shortcut is added.
        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutInfo shortcut = createShortcut(context, publisher);
            addShortcut(shortcut);
        }
    }

    private String publisherMonthWhere() {
        // Bind arguments in this order: idPublisher, Year, Month.
        return "idPublisher=? AND Year=? AND Month=?";
    }

    private boolean isPublisherTypeOne() {
        return publisherInfo.getType() == 1;
    }

    private ChartData loadServiceSummary(CalendarDate date, int reportType, Integer count, GroupFilter group) {
        // The summary is always loaded as type 3, and the caller's reportType is written only onto
        // the totals.
        ChartData data = loadSummary(date, 3, count, group, true, false);
        data.totals.reportType = reportType;
        return data;
    }

    private GoalRecord buildYearReport(int year) {
        GoalRecord data = new GoalRecord();
        data.year = year;

        // The year runs from month 8 of year to month 7 of year+1, matching describe(). For year
        // 2023 this is 2023-08-01 to 2024-07-31.
        CalendarDate endDate = new CalendarDate(year + 1, 7, 31);

        ReportResult report = buildChartData(new SectionItem(0, ""), endDate, 5);

        data.minutes = report.attendance.averageHours();
        data.assistantHours = report.attendance2.averageHours();

        int filter = 3;
        // DISTINCT counts each publisher once, however many service rows they have in the period.
        String sql = "SELECT DISTINCT publishers._id, " +
                "Disabled, " +
                "disfellowshipped, " +
                "Deaf, " +
                "Blind " +
                "FROM service" +
                " INNER JOIN publishers" +
                " ON publishers._id" +
                "=service.idPublisher WHERE " + pioneerReportNotEqualClause() + buildPeriodWhere("service", endDate, filter);

        String[] args = getReportArgs(endDate, filter);

        Cursor cursor = null;
        try {
            cursor = query(sql, args);

            if (cursor != null && cursor.moveToFirst()) {
                int disabledIndex = cursor.getColumnIndex("Disabled");
                int disfellowshippedIndex = cursor.getColumnIndex("disfellowshipped");
                int idPublisherIndex = cursor.getColumnIndex("_id");
                int deafIndex = cursor.getColumnIndex("Deaf");
                int blindIndex = cursor.getColumnIndex("Blind");

                do {
                    // Disabled or disfellowshipped publishers count only if the check passes
                    if (cursor.getInt(disabledIndex) != 0 || cursor.getInt(disfellowshippedIndex) != 0) {
                        if (!insertService(endDate, cursor.getLong(idPublisherIndex))) {
                            Log.i("TAG", "GetReportS10: não contou");
                            continue;
                        }
                    }

                    data.dayCount = data.dayCount + 1;

                    // Contar deficientes
                    if (!cursor.isNull(deafIndex) && cursor.getInt(deafIndex) == 1)
                        data.deafCount = data.deafCount + 1;

                    if (!cursor.isNull(blindIndex) && cursor.getInt(blindIndex) == 1)
                        data.blindCount = data.blindCount + 1;

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.handle(e, context);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        // This timing covers only the second query and its loop.
        long tempo1 = Calendar.getInstance().getTimeInMillis();

        String sql2 =
                " SELECT " +
                        "idPublisher, " +
                        "Year, " +
                        "Month, " +
                        "PioneerReport" +
                        " FROM service" +
                        " WHERE (Year>? " +
                        " Or (Year=?" +
                        " And Month>=?) ) AND " +
                        "(Year<? " +
                        " Or (Year=?" +
                        " And Month<=?)) " +
                        " GROUP BY idPublisher,Year,Month,PioneerReport" +
                        " ORDER BY idPublisher,Year,Month";

        // Montar os parâmetros
        CalendarDate start = new CalendarDate(year, 2, 1);

        // These must follow the placeholder order: start year twice, start month, then end year
        // twice and end month.
        String[] args2 = new String[]{
                String.valueOf(start.year),
                String.valueOf(start.year),
                String.valueOf(start.month),
                String.valueOf(endDate.year),
                String.valueOf(endDate.year),
                String.valueOf(endDate.month)
        };

        Cursor cursor2 = null;
        try {
            cursor2 = query(sql2, args2);

            if (cursor2 != null && cursor2.moveToFirst()) {
                int idPublisherIndex = cursor2.getColumnIndex("idPublisher");
                int yearIndex = cursor2.getColumnIndex("Year");
                int monthIndex = cursor2.getColumnIndex("Month");
                int pioneerIndex = cursor2.getColumnIndex("PioneerReport");

                long currentPublisher = cursor2.getLong(idPublisherIndex);
                boolean hasAuxiliary = false;
                boolean hasFullPioneer = false;
                boolean validYear = false;
                boolean isMatchingYear = false;
                int streak = 0;

                do {
                    // Rows arrive sorted by idPublisher, so a new id means the previous publisher
                    // is finished. Its flags are added to the totals once, and all per-publisher
                    // state is reset before this row is handled.
                    if (currentPublisher != cursor2.getLong(idPublisherIndex)) {
                        currentPublisher = cursor2.getLong(idPublisherIndex);
                        if (hasAuxiliary) data.day++;
                        if (hasFullPioneer) data.bibleStudies++;
                        hasAuxiliary = false;
                        hasFullPioneer = false;
                        validYear = false;
                        isMatchingYear = false;
                        streak = 0;
                    }

                    // A row counts toward the year only from month 8 of year onward. For year 2023
                    // the query reads from month 2 of 2023, so rows for months 2 to 7 of 2023 only
                    // build up the streak before the year starts.
                    boolean hasHours = cursor2.getInt(yearIndex) > year || (cursor2.getInt(yearIndex) == year && cursor2.getInt(monthIndex) >= 8);

                    // A month-7 row of the year marks the publisher as seen without calling
                    // hasPioneerReport, so validYear then changes only through the streak.
                    // Otherwise the first in-year row calls hasPioneerReport, at most once per
                    // publisher.
                    if (cursor2.getInt(yearIndex) == year && cursor2.getInt(monthIndex) == 7) {
                        isMatchingYear = true;
                    } else if (!isMatchingYear && hasHours) {
                        validYear = hasPioneerReport(year, currentPublisher);
                        isMatchingYear = true;
                    }

                    // Only PioneerReport -1 extends the run, and any other value resets it. The
                    // run counts rows in order, so a month with no row does not break it.
                    if (cursor2.getInt(pioneerIndex) == -1) {
                        streak++;
                    } else {
                        if (!validYear || !hasHours) {
                            streak = 0;
                        } else {
                            hasFullPioneer = true;
                            streak = 0;
                        }
                    }

                    // The check is for exactly 6, so a run of 7 or more -1 rows does not trigger
                    // it again, though the flags it set stay set for this publisher. If the sixth
                    // row is before month 8, only validYear is set.
                    if (streak == 6) {
                        if (hasHours) hasAuxiliary = true;
                        validYear = true;
                    }
                } while (cursor2.moveToNext());

                // This flushes the last publisher, which no id change follows. On an empty result
                // the totals stay 0.
                if (hasAuxiliary) data.day++;
                if (hasFullPioneer) data.bibleStudies++;
            }
        } catch (Exception e) {
            ErrorHandler.handle(e, context);
        } finally {
            if (cursor2 != null) cursor2.close();
        }

        long tempo2 = Calendar.getInstance().getTimeInMillis();
        String ms = String.valueOf(tempo2-tempo1);
        Log.w("*** APP ***",ms);

        return data;
    }

    private String[] buildSelectionArgs(String selection, GroupFilter groupFilter,
                                        int reportType, CalendarDate date, boolean useMix) {
        List<String> args = new ArrayList<>();
        boolean addHour = false;
        boolean addExtra = false;

        // Types in this list get a trailing "6", "0" pair. Case 13 on a date that is not past also
        // adds it.
        switch (reportType) {
            case 0:
            case 2:
            case 3:
            case 11:
            case 17:
            case 18:
            case 19:
                addHour = true;
                break;
        }

        // Arguments must follow the placeholder order of selection: type-specific values first,
        // then the group parameter, then the extra "0", then the hour pair.
        switch (reportType) {
            case 12:
                args.add(String.valueOf(-1));
                break;

            case 1:
            case 3:
            case 20:
            case 21:
            case 23:
            case 25:
                args.add("1");
                addExtra = true;
                break;

            case 2:
                args.add("0");
                addExtra = true;
                break;

            case 10:
                appendHoursParams(args, useMix, date);
                break;

            case 19:
                // This is the date one year and six months before today.
                CalendarDate last6 = DateUtils.today();
                last6.addYears(-1);
                last6.addMonths(-6);
                addRangeArgs(args, DatabaseHelper.rangeArgs(last6));
                addExtra = true;
                break;

            case 17:
            case 18:
                CalendarDate today = DateUtils.today();
                // The year is passed twice and then the month, for a condition of the form Year>?
                // OR (Year=? AND Month>=?) or similar.
                args.add(CommonHelper.integerToString(today.year));
                args.add(CommonHelper.integerToString(today.year));
                args.add(CommonHelper.integerToString(today.month));
                addExtra = true;
                break;

            case 22:
                args.add("2");
                addExtra = true;
                break;

            case 24:
                args.add("6");
                args.add("0");
                addExtra = true;
                break;

            // Past dates bind the hours parameters plus one value. Other dates bind three fixed
            // values plus both trailing groups.
            case 13:
                if (isPastDate(date)) {
                    appendHoursParams(args, useMix, date);
                    args.add(CommonHelper.integerToString(0));
                } else {
                    args.add(CommonHelper.integerToString(0));
                    args.add(CommonHelper.integerToString(0));
                    args.add("0");
                    addExtra = true;
                    addHour = true;
                }
                break;

            case 14:
            case 15:
            case 16:
                int year = 0;
                // Types 14, 15 and 16 map to values 1, 2 and 3.
                switch (reportType) {
                    case 14: year = 1; break;
                    case 15: year = 2; break;
                    case 16: year = 3; break;
                }
                if (isPastDate(date)) {
                    appendHoursParams(args, useMix, date);
                    args.add(CommonHelper.integerToString(year));
                } else {
                    args.add(CommonHelper.integerToString(year));
                    args.add(CommonHelper.integerToString(year));
                    args.add(CommonHelper.integerToString(year));
                    addExtra = true;
                }
                break;

            default:
                addExtra = true;
                break;
        }

        addGroupParam(args, groupFilter);

        // The extra "0" is left out when the filter is no-group, because no placeholder then
        // expects it.
        if (addExtra && (groupFilter == null || !groupFilter.isNoGroup()))
            args.add("0");

        if (addHour) {
            args.add("6");
            args.add("0");
        }

        return withSelection(selection, args.toArray(new String[0]));
    }

    public class CountPair {
        public int hours;
        public int minutes;

        public int total() {
            return hours + minutes;
        }
    }

    private void updateReportShortcut(PublisherInfo publisher) {

        if (Build.VERSION.SDK_INT >= 25) {
            ShortcutInfo shortcut = createNotifyShortcut(context, publisher);
            addShortcut(shortcut);
        }
    }

}
