package com.service.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonDialogs;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.CommonHelper;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.db.SectionAdapter;
import com.service.common.widgets.EditTextDate;
import com.service.placepicker.EditTextPlace;
import com.service.reports.ReportHelper.PublisherInfo;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {
    public static final String BIRTH_YEAR_COLUMN = "Year".concat("Birth");
    public static final String BAPTISM_YEAR_KEY = "Year".concat("Bapt");
    public static final String SERVICE_YEAR_COLUMN = "Year".concat("Service");
    public static String PA_SUFFIX = "PA";
    public static String PR_SUFFIX = "PR";
    private ReportHelper.PublisherInfo publisher;

    public static class ReportRow {
        public String title;
        public DateUtils.TimeSpan time = new DateUtils.TimeSpan();
        public DateUtils.TimeSpan ldcTime = new DateUtils.TimeSpan();
        public float miles;
        public float books;
        public float tracts;
        public float magazines;
        public float returnVisits;
        public float bibleStudies;
        public float placements;
        public float video;
        public float credit;
        public DateUtils.CalendarDate date;
        public int reportCount;
        public String periodLabel;
    }

    public static class ReportTotals {

        /**
         * Six slots each. Null slots are skipped in the sums, but the averages still divide by
         * meetingCount, not by the number of filled slots.
         */
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int meetingCount = 0;

        /**
         * Returns null when meetingCount is 0, so divideRoundedToInt is never called with a zero
         * divisor from here.
         */
        public Integer getAverage() {
            if (this.meetingCount == 0) {
                return null;
            }
            Integer avg = CommonHelper.divideRoundedToInt(getAttendance(), this.meetingCount);
            return avg;
        }

        public Integer getAverage2() {
            if (this.meetingCount == 0) {
                return null;
            }
            Integer avg = CommonHelper.divideRoundedToInt(getAttendance2(), this.meetingCount);
            return avg;
        }

        public int getAttendance() {
            int sum = 0;
            for (Integer hour : this.firstValues) {
                if (hour != null) {
                    sum += hour;
                }
            }
            return sum;
        }

        public int getAttendance2() {
            int sum = 0;
            for (Integer minute : this.secondValues) {
                if (minute != null) {
                    sum += minute;
                }
            }
            return sum;
        }
    }

    public ReportDatabase(Context context, boolean clone) {
        super(context, clone);
    }

    public ReportDatabase(Context context, boolean clone, ReportHelper.PublisherInfo publisher) {
        super(context, clone);
        this.publisher = publisher;
    }

    private ProjectionBuilder createPublisherQuery(Boolean filter) {
        return createPublisherQuery(filter, false);
    }

    /**
     * Tries to update first and inserts only when the update reports no change. The insert reuses
     * values, so Notes is kept and the publisher, year and month columns are added.
     */
    private boolean saveNotes(int year, int month, String notes, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);
        boolean result = updateRowsWith("notes", values, publisherMonthWhere(), getPublisherMonthArgs(year, month, publisherId));
        if (result) {
            return true;
        }
        putPeriodValues(values, year, month, publisherId);
        if (insert("notes", values) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors getPeriodWhere. Date arguments are added only for mode 11 with a set date, after the
     * period arguments, so that they line up with the extra date-limit condition.
     */
    private String[] getMonthArgs(DateUtils.CalendarDate date, int mode) {
        List<String> list = new ArrayList<>();
        addAll(list, super.getDisplayArgs(date, mode));
        if (mode == 11 && !date.isUnset()) {
            addAll(list, DatabaseHelper.dateArgs6(date));
        }
        return list.toArray(new String[0]);
    }

    private ProjectionBuilder createPublisherQuery(Boolean filter, boolean flag) {
        return getPublishersSelect(this.context, filter, flag);
    }

    private void putCurrentPeriodValues(ContentValues values, int year, int month) {
        putPeriodValues(values, year, month, this.publisher.getId());
    }

    /**
     * An id of 42 gives ["42", "-1"], while an id of -1 gives only ["-1"]. The WHERE clause paired
     * with these arguments must have the matching number of placeholders.
     */
    private List<String> buildPublisherArgs(long publisherId) {
        List<String> args = new ArrayList<>();
        args.add(CommonHelper.longToString(publisherId));
        if (publisherId != -1) {
            args.add(CommonHelper.integerToString(-1));
        }
        return args;
    }

    private ProjectionBuilder returnVisitsTable() {
        ProjectionBuilder select = new ProjectionBuilder("returnvisits");
        select.addColumn("_id");
        select.addColumn("idPublisher");
        select.addColumn("idInterested");
        select.addColumn("idService");
        select.addDateColumns();
        select.addColumnAs("Day", "DayofWeek");
        select.addColumn("Hour");
        select.addColumn("Description");
        select.addColumn("BibleStudy");
        select.addColumn("ReturnVisit");
        select.addDateColumnsWith("Next");
        select.addColumn("HourNext");
        select.addColumn("DescriptionNext");
        select.addColumn("Notes");
        return select;
    }

    private void putPeriodValues(ContentValues values, int year, int month, long personId) {
        values.put("idPublisher", personId);
        values.put("Year", year);
        values.put("Month", month);
    }

    /**
     * The flag argument always goes last, after the one or two publisher arguments.
     */
    private List<String> buildPublisherArgsFlagged(long publisherId, boolean flag) {
        List<String> args = buildPublisherArgs(publisherId);
        args.add(flag ? "1" : "0");
        return args;
    }

    /**
     * Builds a fixed list of 18 columns in which only the fifth and sixth, year and month, vary.
     * Readers that address columns by position depend on this count and order.
     */
    private String buildReportColumns(String yearCol, String monthCol) {
        return "  0,   0,   0,   0, " + yearCol + "," + monthCol
                + ",  99,   1,   Null,   Null,   0,   0,   Null,   Null,   Null,   Null,   Null,   Null  ";
    }

    /**
     * Mode 5 never skips, even with a null cursor, because it is checked first. Otherwise a record
     * is skipped when the cursor is null or not on a row, when the date is in the current calendar
     * month, or when the Pioneer column is anything other than 2.
     */
    private boolean shouldSkipRecord(DateUtils.CalendarDate date, int mode, Cursor cursor) {
        if (mode == 5) {
            return false;
        }
        // isBeforeFirst is true when no row has been moved to yet, which includes an empty cursor.
        if (cursor == null || cursor.isBeforeFirst()) {
            return true;
        }
        DateUtils.CalendarDate today = DateUtils.today();
        if (today.month == date.month && today.year == date.year) {
            return true;
        }
        if (cursor.getInt(cursor.getColumnIndex("Pioneer")) != 2) {
            return true;
        }
        return false;
    }

    private String getReturnVisitsColumns() {
        return buildReportColumns(
                "returnvisits".concat(".").concat("Year"),
                "returnvisits".concat(".").concat("Month")
        );
    }

    /**
     * Any exception from execSQL is discarded, so the caller cannot tell whether the statement
     * ran.
     */
    private void execSqlQuietly(SQLiteDatabase database, String sql) {
        try {
            database.execSQL(sql);
        } catch (Exception ignored) {
        }
    }

    private String getAdjustmentsWhere() {
        return getYearMonthWhere();
    }

    /**
     * Year and Month are put only on the insert path, so the caller's values object gains those
     * keys after a failed update.
     */
    private boolean saveAdjustment(DateUtils.CalendarDate date, ContentValues values) {
        boolean updated = updateRowsWith("adjustments", values, getAdjustmentsWhere(), getMonthRangeArgs(date, 1));
        if (updated) {
            return true;
        }
        values.put("Year", date.year);
        values.put("Month", date.month);
        if (insert("adjustments", values) == -1) {
            return false;
        }
        return true;
    }

    private ProjectionBuilder serviceTable() {
        ProjectionBuilder select = new ProjectionBuilder("service");
        select.addColumn("_id");
        select.addColumn("idPublisher");
        select.addColumn("Day");
        select.addColumnAs("Day", "DayofWeek");
        select.addColumn("Month");
        select.addColumn("Year");
        select.addColumn("Hours");
        select.addColumn("Minutes");
        select.addColumn("HoursLDC");
        select.addColumn("MinutesLDC");
        select.addColumn("IsRounding");
        select.addColumn("Miles");
        select.addColumn("Books");
        select.addColumn("Brochures");
        select.addColumn("Magazines");
        select.addColumn("ReturnVisits");
        select.addColumn("ReturnVisitsNames");
        select.addColumn("BibleStudies");
        select.addColumn("BibleStudiesNames");
        select.addColumn("Placements");
        select.addColumn("Video");
        select.addColumn("IsMonthly");
        select.addColumn("IsNew");
        select.addColumn("Notes");
        return select;
    }

    private void openReportsApp() {
        Context context = this.context;
        if (context instanceof Activity) {
            CommonDialogs.openApp((Activity) context, "com.servico.relatorios");
        }
    }

    /**
     * The idGroup placeholder is added only for a non-zero group id, and its argument must come
     * after the period arguments. A group id of 0 means no group filter.
     */
    private String getAttendanceWhere(SectionItem filter, DateUtils.CalendarDate date, int mode) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(stripYearPrefix(getPeriodWhere("attendance", date, mode)));
        if (filter.getGroupId() != 0) {
            whereClause.append(" AND ");
            whereClause.append("idGroup");
            whereClause.append("=?");
        }
        return whereClause.toString();
    }

    /**
     * The day is always 1. An unset CalendarDate comes back when no row is read or an exception
     * has been handled.
     */
    private DateUtils.CalendarDate getLatestPeriod() {
        String whereClause = "service" + "." + "idPublisher" + "=?";
        String[] whereArgs = new String[]{String.valueOf(this.publisher.getId())};
        String orderBy = "Year" + " DESC, " + "Month" + " DESC";
        Cursor cursor = null;
        try {
            String[] projection = new String[]{"Year", "Month"};
            cursor = queryCursor("service", projection, whereClause, whereArgs, orderBy, "1");
            if (cursor != null && cursor.isFirst()) {
                return new DateUtils.CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")),
                        cursor.getInt(cursor.getColumnIndex("Month")), 1);
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, this.context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new DateUtils.CalendarDate();
    }

    private boolean updateInterestedById(long id) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(" WHERE ");
        whereClause.append("_id");
        whereClause.append("=?");
        String[] whereArgs = new String[]{CommonHelper.longToString(id)};
        return updateInterested(whereClause.toString(), whereArgs);
    }

    private String getYearMonthCondition(String table, DateUtils.CalendarDate date, int mode) {
        return " AND " + table + ".Year=? AND " + table + ".Month=?";
    }

    /**
     * Each refresh catches its own exceptions, so a failure in the first still lets the second
     * run.
     */
    public static void refreshNotifications(Context context, SQLiteDatabase database) {
        refreshBaptisedPublishers(context, database);
        refreshReturnVisitNotifications(context, database);
    }

    /**
     * Finds the latest month this publisher reported in the window that starts at month 8 of year
     * and runs into year + 1. With year 2023, a latest month of 3 gives 2024-03-01 and a latest
     * month of 11 gives 2023-11-01. With no rows it gives 2023-07-01, the month before the window
     * opens.
     */
    private DateUtils.CalendarDate getLastReportPeriod(int year) {
        StringBuilder whereClause = serviceWhereClause();
        String[] whereArgs = new String[5];
        whereArgs[0] = String.valueOf(this.publisher.getId());
        whereArgs[1] = String.valueOf(year);
        whereArgs[2] = String.valueOf(8);
        int nextYear = year + 1;
        whereArgs[3] = String.valueOf(nextYear);
        whereArgs[4] = String.valueOf(8);
        String orderBy = "Year" + " DESC, " + "Month" + " DESC";
        // Ordering by Year and then Month, both descending, with a limit of "1" returns the newest
        // row. -1 is the fallback value that the next check tests for.
        int month = countOfMatching("service", "Month", whereClause.toString(), whereArgs, orderBy, "1", -1);
        if (month == -1) {
            return new DateUtils.CalendarDate(year, 7, 1);
        }
        // Months before 8 belong to the following calendar year
        if (month < 8) {
            return new DateUtils.CalendarDate(nextYear, month, 1);
        }
        return new DateUtils.CalendarDate(year, month, 1);
    }

    /**
     * returnVisitId is compared with LastReturnVisit, not with the interested _id. An interestedId
     * of -1 drops the _id alternative and its argument.
     */
    private boolean updateInterestedByReturnVisit(long returnVisitId, long interestedId) {
        StringBuilder whereClause = new StringBuilder();
        String[] whereArgs;
        whereClause.append(" WHERE ");
        whereClause.append("LastReturnVisit");
        whereClause.append("=?");
        if (interestedId != -1) {
            whereClause.append(" OR ");
            whereClause.append("_id");
            whereClause.append("=?");
            whereArgs = new String[]{CommonHelper.longToString(returnVisitId), CommonHelper.longToString(interestedId)};
        } else {
            whereArgs = new String[]{CommonHelper.longToString(returnVisitId)};
        }
        return updateInterested(whereClause.toString(), whereArgs);
    }

    /**
     * Placeholders appear in this order: the search part, the group filter, Favorite when mode is
     * 1, then Student when isStudent is non-null. The caller's arguments must follow that order.
     * Modes 2 and 3 add no arguments.
     */
    private StringBuilder buildInterestedWhere(String searchTerm, CommonHelper.GroupFilter groupFilter, int mode, Boolean isStudent) {
        String favoriteClause;
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(buildUserFilter("interested", searchTerm, false));
        // Without a group filter, only rows with Disabled = 0 are kept.
        if (groupFilter != null) {
            groupFilter.appendSelection(whereClause, "interested");
        } else {
            whereClause.append(" AND ");
            whereClause.append("interested");
            whereClause.append(".");
            whereClause.append("Disabled");
            whereClause.append("=0");
        }
        if (mode == 1) {
            favoriteClause = " AND ";
            whereClause.append(favoriteClause);
            whereClause.append("interested");
            whereClause.append(".");
            whereClause.append("Favorite");
            whereClause.append("=?");
        } else if (mode == 3) {
            whereClause.append(" AND ");
            whereClause.append("returnvisits");
            whereClause.append(".");
            whereClause.append("Day");
            whereClause.append("Next");
            whereClause.append(" Is Null ");
        } else if (mode == 2) {
            favoriteClause = " AND Not ";
            whereClause.append(favoriteClause);
            whereClause.append("returnvisits");
            whereClause.append(".");
            whereClause.append("Day");
            whereClause.append("Next");
            whereClause.append(" Is Null ");
        }
        if (isStudent != null) {
            whereClause.append(" AND ");
            whereClause.append("interested");
            whereClause.append(".");
            whereClause.append("Student");
            whereClause.append("=?");
        }
        stripLeadingAnd(whereClause);
        return whereClause;
    }

    /**
     * The cutoff is one year, one month and one day before today; for today 2024-05-10 it is
     * 2023-04-09. The date arguments come first, followed by the two "0" values for Disabled and
     * disfellowshipped.
     */
    private static void refreshBaptisedPublishers(Context context, SQLiteDatabase database) {
        Cursor cursor = null;
        try {
            DateUtils.CalendarDate date = DateUtils.today();
            date.addYears(-1);
            date.addMonths(-1);
            date.addDays(-1);
            StringBuilder whereClause = DatabaseHelper.dateAfterWith("publishers", "Bapt")
                    .append(" AND ")
                    .append("Disabled")
                    .append("=?")
                    .append(" AND ")
                    .append("disfellowshipped")
                    .append("=?")
                    .append(" AND ")
                    .append("TurnedOffNotif")
                    .append(" Is Null ");
            String[] whereArgs = DatabaseHelper.mergeArgs(DatabaseHelper.dateArgs6(date),
                    CommonHelper.integerToString(0), CommonHelper.integerToString(0));
            ProjectionBuilder selectBuilder = new ProjectionBuilder("publishers");
            selectBuilder.addColumn("_id");
            selectBuilder.addDateColumnsWith("Bapt");
            // With a null database no query runs and nothing is scheduled.
            if (database != null) {
                cursor = database.query(
                        false,
                        "publishers",
                        selectBuilder.toArray(),
                        whereClause.toString(),
                        whereArgs,
                        null,
                        null,
                        null,
                        null
                );
            }
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                do {
                    long recordId = cursor.getLong(idIndex);
                    DateUtils.CalendarDate baptismDate = new DateUtils.CalendarDate(cursor, "Bapt");
                    PublisherDetailSave.scheduleBaptismAlarm(context, recordId, baptismDate, false);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            ErrorHandler.handleError(exception, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Applies the same month-8 split as getLastReportPeriod. For a date in 2023, month 3 gives
     * 2024-03-01 and month 9 gives 2023-09-01.
     */
    private DateUtils.CalendarDate getPeriodForPublisher(long publisherId, DateUtils.CalendarDate date) {
        int month = toNegativeKeyLong(publisherId);
        int year = date.year;
        int startYear = month < 8 ? year + 1 : year;
        return new DateUtils.CalendarDate(startYear, month, 1);
    }

    /**
     * With unlinkedOnly, only return visits whose idService is -1 are matched. Otherwise idService
     * may be -1, 0 or serviceId; serviceId 15 binds as '-1', '0', '15'.
     */
    private boolean updateInterestedByService(long serviceId, boolean unlinkedOnly) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(" WHERE ");
        whereClause.append("_id");
        whereClause.append(" IN ");
        whereClause.append(" (Select ");
        whereClause.append("idInterested");
        whereClause.append("  From ");
        whereClause.append("returnvisits");
        whereClause.append("  Where ");
        whereClause.append("returnvisits");
        whereClause.append(".");
        whereClause.append("idService");
        Integer noService = -1;
        String[] whereArgs;
        if (unlinkedOnly) {
            whereArgs = new String[]{CommonHelper.integerToString(noService)};
            whereClause.append("=?)");
        } else {
            whereArgs = new String[]{CommonHelper.integerToString(noService), CommonHelper.integerToString(0),
                    CommonHelper.longToString(serviceId)};
            whereClause.append(" IN (?, ?, ?))");
        }
        return updateInterested(whereClause.toString(), whereArgs);
    }

    private String getYearMonthWhere() {
        return "Year" + "=?" + " AND " + "Month" + "=?";
    }

    /**
     * The cutoff is yesterday. Rows with TurnedOffNotif set are not rescheduled.
     */
    private static void refreshReturnVisitNotifications(Context context, SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            DateUtils.CalendarDate date = DateUtils.today();
            date.addDays(-1);
            String[] whereArgs = DatabaseHelper.dateArgs6(date);
            StringBuilder whereClause = DatabaseHelper.dateAfterWith("returnvisits", "Next")
                    .append(" AND ")
                    .append("TurnedOffNotif")
                    .append(" Is Null ");

            ProjectionBuilder select = new ProjectionBuilder("returnvisits");
            select.addColumn("_id");
            select.addColumn("idPublisher");
            select.addDateColumnsWith("Next");
            select.addColumn("HourNext");
            if (database != null) {
                cursor = database.query(false, "returnvisits", select.toArray(), whereClause.toString(), whereArgs, null, null, null, null);
            }

            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int publisherIndex = cursor.getColumnIndex("idPublisher");
                int hourIndex = cursor.getColumnIndex("HourNext");
                do {
                    long recordId = cursor.getLong(idIndex);
                    DateUtils.CalendarDate endDate = new DateUtils.CalendarDate(cursor, "Next");
                    String hour = cursor.getString(hourIndex);
                    long publisherId = cursor.getLong(publisherIndex);
                    ReturnVisitSaveFragment.scheduleNotifications(context, recordId, endDate, hour, publisherId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private String getNegativeMonthIdColumn() {
        return getNegativeMonthColumn("_id");
    }

    /**
     * Prepends "0" to the caller's arguments, so the SQL from getUpdateInterestedSql must hold
     * exactly one placeholder ahead of the appended WHERE text. The method returns true whatever
     * execSql does.
     */
    private boolean updateInterested(String whereClause, String[] whereArgs) {
        StringBuilder sql = buildLastReturnVisitUpdate().append(whereClause);
        String[] args = DatabaseHelper.mergeArgs(new String[]{CommonHelper.integerToString(0)}, whereArgs);
        execSql(sql.toString(), args);
        return true;
    }

    /**
     * The date-limit condition is added under the same test as in getMonthArgs. Changing one
     * without the other misaligns the arguments.
     */
    private String getPeriodWhere(String table, DateUtils.CalendarDate date, int mode) {
        StringBuilder whereClause = new StringBuilder(super.buildFilter(table, date, mode));
        if (mode == 11 && !date.isUnset()) {
            whereClause.append(" AND ");
            whereClause.append(DatabaseHelper.dateBeforeOrEqual(table));
        }
        return whereClause.toString();
    }

    /**
     * Produces "-100 -service.Month AS alias,", so month 3 reads back as -103. The trailing comma
     * means another column must follow it in the select list.
     */
    private String getNegativeMonthColumn(String alias) {
        return "-100 -".concat("service").concat(".").concat("Month").concat(" AS ").concat(alias).concat(",");
    }

    private Cursor queryInterested(String orderBy, StringBuilder whereClause, String[] whereArgs) {
        return queryRaw(new StringBuilder().append(" SELECT ").append(getInterestedSelect().toString()).append(",").append("interested_groups")
                .append(".").append("Name").append(" AS ").append("GroupDesc").append(",").append("returnvisits")
                .append(".").append("Year").append(",").append("returnvisits").append(".").append("Month").append(",")
                .append("returnvisits").append(".").append("Day").append(",").append("returnvisits").append(".")
                .append("Hour").append(",").append("returnvisits").append(".").append("Description").append(",")
                .append("returnvisits").append(".").append("DescriptionNext").append(",").append("returnvisits")
                .append(".").append("Year").append("Next").append(",").append("returnvisits").append(".")
                .append("Month").append("Next").append(",").append("returnvisits").append(".").append("Day")
                .append("Next").append(",").append("returnvisits").append(".").append("HourNext").append(",")
                .append("returnvisits").append(".").append("BibleStudy").append(" FROM ").append("interested")
                .append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ").append("interested").append(".")
                .append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id")
                .append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested")
                .append(".").append("idGroup").append("=").append("interested_groups").append(".").append("_id")
                .append(" WHERE ").append(whereClause).append(" ORDER BY ").append(orderBy).toString(), whereArgs);
    }

    /**
     * The publisher id, then the arguments of getMonthArgs, in the order of
     * getPublisherPeriodWhere's placeholders.
     */
    private String[] getPublisherPeriodArgs(DateUtils.CalendarDate date, int mode) {
        return DatabaseHelper.mergeArgs(new String[]{CommonHelper.longToString(publisher.getId())}, getMonthArgs(date, mode));
    }

    private String getPublisherPeriodWhere(String table, DateUtils.CalendarDate date, int mode) {
        return table + ".idPublisher=?" + getPeriodWhere(table, date, mode);
    }

    /**
     * Appends to args in the same order the placeholders appear. Arguments from
     * buildPublishersJoin come first and the Pioneer arguments come last. Callers must pass an
     * args list that already matches the placeholders before this clause.
     */
    private StringBuilder buildServiceWhere(DateUtils.CalendarDate date, int mode, Integer pioneerType,
            CommonHelper.GroupFilter groupFilter, List<String> args, String table) {
        StringBuilder whereClause = new StringBuilder();
        if (pioneerType == null) {
            whereClause.append(" WHERE ");
            whereClause.append(getPublisherPeriodWhere(table, date, mode));
            addAll(args, getPublisherPeriodArgs(date, mode));
        } else {
            // goals is a LEFT OUTER JOIN on publisher, year and month, so a month with no goals
            // row has a null Pioneer. The type 0 and type 5 filters below count that null as a
            // match.
            whereClause.append(getGroupJoin(groupFilter, args, table, pioneerType.intValue() == 5));
            whereClause.append(" LEFT OUTER JOIN ");
            whereClause.append("goals");
            whereClause.append(" ON ");
            whereClause.append(table);
            whereClause.append(".");
            whereClause.append("idPublisher");
            whereClause.append("=");
            whereClause.append("goals");
            whereClause.append(".");
            whereClause.append("idPublisher");
            whereClause.append(" And ");
            whereClause.append("goals");
            whereClause.append(".");
            whereClause.append("Year");
            whereClause.append("=");
            whereClause.append(table);
            whereClause.append(".");
            whereClause.append("Year");
            whereClause.append(" And ");
            whereClause.append("goals");
            whereClause.append(".");
            whereClause.append("Month");
            whereClause.append("=");
            whereClause.append(table);
            whereClause.append(".");
            whereClause.append("Month");
            // Unboxing is safe here because pioneerType is non-null in this branch.
            int type = pioneerType;
            String lastArg;
            if (type != 0) {
                // Type 4 matches Pioneer 2 or 3. Type 5 matches a null or 0 Pioneer for publishers
                // whose Deaf value is 1. Any other non-zero type must equal Pioneer exactly.
                if (type == 4) {
                    whereClause.append(" Where (");
                    whereClause.append("goals");
                    whereClause.append(".");
                    whereClause.append("Pioneer");
                    whereClause.append("=? ");
                    whereClause.append(" Or ");
                    whereClause.append("goals");
                    whereClause.append(".");
                    whereClause.append("Pioneer");
                    whereClause.append("=?) ");
                    args.add(CommonHelper.integerToString(2));
                    lastArg = CommonHelper.integerToString(3);
                } else if (type == 5) {
                    whereClause.append(" Where (");
                    whereClause.append("goals");
                    whereClause.append(".");
                    whereClause.append("Pioneer");
                    whereClause.append(" Is Null ");
                    whereClause.append(" Or ");
                    whereClause.append("goals");
                    whereClause.append(".");
                    whereClause.append("Pioneer");
                    whereClause.append("=?) ");
                    whereClause.append(" And ");
                    whereClause.append("publishers");
                    whereClause.append(".");
                    whereClause.append("Deaf");
                    whereClause.append("=? ");
                    args.add(CommonHelper.integerToString(0));
                    lastArg = "1";
                } else {
                    whereClause.append(" Where ");
                    whereClause.append("goals");
                    whereClause.append(".");
                    whereClause.append("Pioneer");
                    whereClause.append("=? ");
                    lastArg = CommonHelper.integerToString(pioneerType);
                }
            } else {
                // Type 0 matches rows with a null Pioneer or a Pioneer of 0.
                whereClause.append(" Where (");
                whereClause.append("goals");
                whereClause.append(".");
                whereClause.append("Pioneer");
                whereClause.append(" Is Null ");
                whereClause.append(" Or ");
                whereClause.append("goals");
                whereClause.append(".");
                whereClause.append("Pioneer");
                whereClause.append("=?) ");
                lastArg = CommonHelper.integerToString(pioneerType);
            }
            args.add(lastArg);
        }
        return whereClause;
    }

    /**
     * The result is -groupId - 100, so group 5 gives -105 and group 0 gives -100. Any id of 0 or
     * more maps to -100 or below.
     */
    public static int toNegativeKey(int groupId) {
        return -groupId - 100;
    }

    private String returnVisitsFilter(long publisherId) {
        // The placeholders are the interested id, then the service id. The Is Null branch is
        // needed because comparing NULL with <> is never true in SQL, so visits without a service
        // would otherwise be dropped.
        return new StringBuilder()
                .append("returnvisits").append(".").append("idInterested").append("=?")
                .append(" AND (")
                .append("returnvisits").append(".").append("idService").append("<>?")
                .append(" Or ").append("returnvisits").append(".").append("idService").append(" Is Null)")
                .toString();
    }

    // Selects publishers together with their group name; with a date also the report and goal columns
    private Cursor queryPublishers(String orderBy, CalendarDate currentDate, StringBuilder query, String[] queryArgs, Boolean type) {
        // Without a date, only the publisher and group name columns are selected, with no goal
        // joins. In that case filters that name ReportLast, PioneerReport or GoalsYearly cannot be
        // used.
        boolean getAdditionalData = currentDate != null;
        CalendarDate goalsDate = null;
        if (getAdditionalData) {
            goalsDate = DateUtils.today();
        }
        StringBuilder q = new StringBuilder()
                .append(" SELECT ").append(createPublisherQuery(type).toString())
                .append(",").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        if (getAdditionalData) {
            q
                    .append(", (Select ")
                    .append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildFilter("service", currentDate, 1))
                    .append("  ) AS ").append("ReportLast")
                    .append(", (Select ")
                    .append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildFilter("service", currentDate, 3))
                    .append("  ) AS ").append("ReportAvg")
                    .append(", (Select ")
                    .append("     Count(Distinct ").append("Month").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildFilter("service", currentDate, 3))
                    .append("  ) AS ").append("ReportCount")
                    .append(", (Select ").append("Pioneer")
                    .append("   From ").append("goals")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(getYearMonthCondition("goals", currentDate, 1))
                    .append("  ) AS ").append("PioneerReport")
                    .append(",").append("goals").append(".").append("Pioneer").append(" AS ").append("PioneerGoal")
                    .append(",").append("GoalsYearly").append(".").append("Pioneer").append(" AS ").append("PioneerGoalYearly");
        }

        q
                .append(" FROM ").append("publishers")
                .append("  LEFT OUTER JOIN ").append("publishers_groups").append(" ON ")
                .append("publishers").append(".").append("idGroup").append("=").append("publishers_groups").append(".").append("_id")
        ;

        // goalsDate is set exactly when currentDate is, so the PioneerGoal and PioneerGoalYearly
        // columns always have the goals and GoalsYearly joins they read from. These joins use
        // today's date, while the PioneerReport subquery uses currentDate.
        if (goalsDate != null) {
            q
                    .append(" LEFT OUTER JOIN ").append("goals").append(" ON ")
                    .append("publishers").append(".").append("_id").append("=").append("goals").append(".").append("idPublisher")
                    .append(getYearMonthCondition("goals", goalsDate, 1))
                    .append(" LEFT OUTER JOIN ").append("goals").append(" AS ").append("GoalsYearly")
                    .append(" ON ").append("publishers").append(".").append("_id").append("=").append("GoalsYearly").append(".").append("idPublisher")
                    .append(getYearMonthCondition("GoalsYearly", goalsDate, 5))
            ;
        }

        // The caller's condition is required, because an empty builder would leave a bare WHERE
        // and the statement would not parse.
        q.append(" WHERE ").append(query);

        if (!StringUtils.isEmpty(orderBy)) {
            q.append(" ORDER BY ").append(orderBy);
        }

        // The order of arguments must follow the order of placeholders in the SQL text: the
        // ReportLast subquery (1 month), ReportAvg and ReportCount (3 months each), PioneerReport
        // (1 month), the goals joins, and last the caller's WHERE arguments. Adding a column or
        // join without moving its arguments here shifts every later value.
        List<String> args = new ArrayList<String>();
        if (getAdditionalData) {
            addAll(args, getDisplayArgs(currentDate, 1));
            // used by both the average and the count subquery
            addDoubled(args, getDisplayArgs(currentDate, 3));
            // Goals
            addAll(args, getMonthRangeArgs(currentDate, 1));
        }
        if (goalsDate != null) {
            addAll(args, getMonthRangeArgs(goalsDate, 1));
            addAll(args, getMonthRangeArgs(goalsDate, 5));
        }
        addAll(args, queryArgs);
        return queryRaw(q.toString(), args.toArray(new String[0]));
    }

    private long queryAttendanceTotal(CalendarDate date) {
        StringBuilder query = dayClause("attendance");

        String[] args = DatabaseHelper.dateArgs3(date);

        return selectIdCount("attendance", query.toString(), args);
    }

    /**
     * This must add exactly the arguments that appendGroupCondition adds placeholders for. It adds
     * none for a null, default or all-groups filter, "1" for the no-group Disabled test, and the
     * group id otherwise.
     */
    private void addGroupParam(List<String> args, GroupFilter group) {
        if (group == null || group.isDefaultGroup()) {
            return;
        }
        String field;
        if (group.isNoGroup()) {
            field = "1";
        } else if (group.isAllGroups()) {
            return;
        } else {
            field = String.valueOf(group.id);
        }
        args.add(field);
    }

    /**
     * Year is added before month to match the Year and Month placeholders. Nothing is added when
     * all periods are requested.
     */
    private void appendHoursParams(List<String> args, boolean getAll, CalendarDate currentDate) {
        if (!getAll) {
            args.add(CommonHelper.integerToString(currentDate.year));
            args.add(CommonHelper.integerToString(currentDate.month));
        }
    }

    /**
     * The first non-null value is copied rather than added, so a slot stays null until some report
     * has a value. i must be between 0 and 5.
     */
    private void accumulateTotals(ReportTotals data1, ReportTotals data2, int i) {
        if (data1.firstValues[i] != null) {
            if (data2.firstValues[i] == null) {
                data2.firstValues[i] = data1.firstValues[i];
            } else {
                data2.firstValues[i] += data1.firstValues[i];
            }
        }
        if (data1.secondValues[i] != null) {
            if (data2.secondValues[i] == null) {
                data2.secondValues[i] = data1.secondValues[i];
            } else {
                data2.secondValues[i] += data1.secondValues[i];
            }
        }
    }

    private StringBuilder buildFilterClause(String queryPart, GroupFilter currentGroup, int filterId, CalendarDate date, boolean isSwitch) {
        boolean addDisabled = true;
        // restricts the result to regular publishers who are not disfellowshipped
        boolean check0 = false;
        StringBuilder q = new StringBuilder();
        q.append(buildUserFilter("publishers", queryPart, true));
        // Every placeholder added here needs a matching argument from the caller, in the order the
        // conditions are appended.
        switch (filterId) {
            case 1:
                q.append(" AND ").append("publishers").append(".").append("Favorite").append("=?");
                break;
            case 2:
            case 3:
                q.append(" AND ").append("publishers").append(".").append("SexMF").append("=?");
                break;
            case 10:
                // The -1 is written into the SQL as a literal, so this case needs no extra
                // argument. The service report subquery replaces the Disabled test.
                appendPublisherSubquery(q, isSwitch, " AND ".concat(pioneerReportNotEqualClause()), false, false);
                addDisabled = false;
                break;
            case 11:
                // ReportLast, PioneerReport and GoalsYearly exist only in the select built with a
                // date.
                q.append(" AND ").append("ReportLast").append(" is Null");
                break;
            case 12:
                q.append(" AND ").append("PioneerReport").append("=?");
                addDisabled = false;
                break;
            case 13: {
                StringBuilder thisQ = new StringBuilder();
                // For past months only reported values count. For the current period a missing
                // report falls back to the yearly goal and the publisher's pioneer flag.
                boolean pastDate = isPastDate(date);
                thisQ
                        .append(" AND (")
                        .append("PioneerReport").append("=?")
                ;
                if (pastDate) {
                    thisQ
                            .append("   OR ").append("PioneerReport").append(" is Null) ");
                    appendPublisherSubquery(q, isSwitch, thisQ.toString(), false, false);
                    addDisabled = false;
                } else {
                    thisQ
                            .append("  OR (").append("PioneerReport").append(" is Null ")
                            .append(" AND (").append("GoalsYearly").append(".").append("Pioneer").append("=? ")
                            .append(" OR ").append("GoalsYearly").append(".").append("Pioneer").append(" is Null) ")
                            .append(" AND ").append("publishers").append(".").append("Pioneer").append("=?)) ")
                    ;
                    q.append(thisQ);
                    check0 = true;
                }
                break;
            }
            case 14:
            case 15:
            case 16: {
                StringBuilder thisQ = new StringBuilder();
                if (isPastDate(date)) {
                    appendPublisherSubquery(q, isSwitch,
                            thisQ.append(" AND ").append("PioneerReport").append("=?").toString(), false, false);
                    addDisabled = false;
                } else {
                    q.append(thisQ
                            .append(" AND (").append("PioneerReport").append("=?")
                            .append("  OR (").append("PioneerReport").append(" is Null ")
                            .append(" AND (").append("GoalsYearly").append(".").append("Pioneer").append("=? ")
                            .append("  OR ").append("publishers").append(".").append("Pioneer").append("=?))) "));
                }
                break;
            }
            case 17:
                // Takes year, year, month: a baptism strictly after the given year and month, or
                // no baptism year at all.
                q
                        .append(" AND (")
                        .append("publishers").append(".").append("YearBapt").append(" is null")
                        .append("  OR ").append("publishers").append(".").append("YearBapt").append(" > ? ")
                        .append("  OR (").append("publishers").append(".").append("YearBapt").append(" = ? ")
                        .append("  AND ").append("publishers").append(".").append("MonthBapt").append(" > ?)) ");
                break;
            case 18:
                q
                        .append(" AND ( Not ")
                        .append("publishers").append(".").append("YearBapt").append(" is null")
                        .append("  OR ").append("publishers").append(".").append("YearBapt").append(" < ? ")
                        .append("  OR (").append("publishers").append(".").append("YearBapt").append(" = ? ")
                        .append("  AND ").append("publishers").append(".").append("MonthBapt").append(" <= ?)) ");
                break;
            case 19:
                q
                        .append(" AND ")
                        .append(buildDateRangeClause("publishers", "Bapt"));
                break;
            case 20:
                q.append(" AND ").append("publishers").append(".").append("Servant").append("=?");
                break;
            case 21:
                q.append(" AND ").append("publishers").append(".").append("Elder").append("=?");
                break;
            case 22:
                q.append(" AND ").append("publishers").append(".").append("Pioneer").append(">=?");
                break;
            case 23:
                q.append(" AND ").append("publishers").append(".").append("Deaf").append("=?");
                break;
            case 24:
                q.append(" AND ").append("publishers").append(".").append("Irregular").append(">=?");
                // falls through: also filters on disfellowshipped
            case 25:
                q.append(" AND ").append("publishers").append(".").append("disfellowshipped").append("=?");
                break;
            default:
                break;
        }

        appendGroupCondition(q, currentGroup);

        // The no-group filter already tests Disabled=?, so this test is added only for other
        // groups.
        if (addDisabled && (currentGroup == null || !currentGroup.isNoGroup())) {
            q.append(" AND ")
                    .append("publishers").append(".").append("Disabled").append("=?");
        }

        // These filters, and case 13 for the current period, add two more placeholders: Irregular
        // below a value and disfellowshipped equal to a value.
        switch (filterId) {
            case 0:
            case 2:
            case 3:
            case 11:
            case 17:
            case 18:
            case 19:
            case 23:
                check0 = true;
                break;
            default:
                break;
        }

        if (check0) {
            q
                    .append(" AND ").append("publishers").append(".").append("Irregular").append("<?")
                    .append(" AND ").append("publishers").append(".").append("disfellowshipped").append("=?");
        }

        stripLeadingAnd(q);
        return q;
    }

    private void appendGroupCondition(StringBuilder q, GroupFilter currentGroup) {
        if (currentGroup == null) {
            return;
        }
        // For the default group, "Is Null" takes no argument, unlike the other branches, which end
        // with "=?".
        if (currentGroup.isDefaultGroup()) {
            q
                    .append(" AND ").append("publishers").append(".").append("idGroup").append(" Is Null");
            return;
        } else if (currentGroup.isNoGroup()) {
            q
                    .append(" AND ").append("publishers").append(".").append("Disabled");
        } else if (currentGroup.isAllGroups()) {
            return;
        } else {
            q
                    .append(" AND ").append("publishers").append(".").append("idGroup");
        }
        q.append("=?");
    }

    // Limits the publishers to those with a service report in the given month, unless switched
    private void appendPublisherSubquery(StringBuilder query, boolean isSwitched, String subquery, boolean addPioneerCopy, boolean addPublishers) {
        // When not switched, the given condition runs inside the IN subquery, after its own Year
        // and Month placeholders. When switched, it applies to the outer query directly.
        if (!isSwitched) {
            query.append(" AND ").append("publishers").append(".").append("_id").append(" IN (")
                    .append(" SELECT ").append("service").append(".").append("idPublisher")
                    .append(" FROM ").append("service")
                    .append(" LEFT OUTER JOIN ").append("goals")
                    .append(" ON ").append("service").append(".").append("idPublisher").append("=").append("goals").append(".").append("idPublisher")
                    .append(" AND ").append("service").append(".").append("Month").append("=").append("goals").append(".").append("Month")
                    .append(" AND ").append("service").append(".").append("Year").append("=").append("goals").append(".").append("Year");
            // The yearly goals join always uses today's date, whatever month is queried.
            if (addPioneerCopy) {
                query.append(" LEFT OUTER JOIN ").append("goals").append(" AS ").append("GoalsYearly")
                        .append(" ON ").append("service").append(".").append("idPublisher").append("=").append("GoalsYearly").append(".").append("idPublisher")
                        .append(getYearMonthCondition("GoalsYearly", DateUtils.today(), 5));
            }
            if (addPublishers) {
                query.append(" INNER JOIN ").append("publishers")
                        .append(" ON ").append("publishers").append(".").append("_id").append("=").append("service").append(".").append("idPublisher");
            }
            query.append(" WHERE ").append("service").append(".").append("Year").append("=?")
                    .append("   AND ").append("service").append(".").append("Month").append("=?")
                    .append(subquery)
                    .append(")");
        } else {
            query.append(subquery);
        }

    }

    private String buildReturnVisitsClause(CalendarDate date, int mode) {
        // The service-id placeholder comes after the placeholders of the period clause. Rows with
        // a NULL idService are kept on purpose.
        return getPublisherPeriodWhere("returnvisits", date, mode) + " AND (returnvisits.idService<>? Or returnvisits.idService Is Null)";
    }

    /**
     * This returns 1 for Saturday or Sunday and 0 for any other day.
     */
    public static int isWeekendFlag(CalendarDate date) {
        int weekDay = date.toCalendar().get(Calendar.DAY_OF_WEEK);
        return (weekDay == Calendar.SUNDAY || weekDay == Calendar.SATURDAY) ? 1 : 0;
    }

    private String serviceClause(CalendarDate date, int mode) {
        return getPublisherPeriodWhere("service", date, mode);
    }

    /**
     * The long is negated first and then narrowed to int, so service key 7 gives -107. Keys
     * outside the int range lose their high bits.
     */
    private int toNegativeKeyLong(long serviceKey) {
        return (int) -serviceKey - 100;
    }

    private String pioneerReportNotEqualClause() {
        return new StringBuilder()
                .append("service").append(".").append("PioneerReport")
                .append(" <> ").append(-1)
                .toString();
    }

    /**
     * Arguments are added in step with the placeholders. The join is emitted only when forced or
     * when a group condition exists, so the all-groups case with no force returns an empty
     * builder.
     */
    private StringBuilder getGroupJoin(GroupFilter group, List<String> params, String publisherJoinParam, boolean forceJoin) {
        StringBuilder b = new StringBuilder();
        if (group != null) {
            if (group.isDefaultGroup()) {
                b
                        .append(" AND ").append("publishers").append(".").append("idGroup").append(" Is Null");
            }
            else if (group.isNoGroup()) {
                b
                        .append(" AND ").append("publishers").append(".").append("Disabled").append("=?");
                addAll(params, "1");
            }
            else if (!group.isAllGroups()) {
                b
                        .append(" AND ").append("publishers").append(".").append("idGroup").append("=?");
                addAll(params, String.valueOf(group.id));
            }
        }

        StringBuilder join = new StringBuilder();
        if (forceJoin || b.length() > 0) {
            join.append(" INNER JOIN ").append("publishers").append(" ON ")
                    .append("publishers").append(".").append("_id").append("=").append(publisherJoinParam).append(".").append("idPublisher")
                    .append(b);
        }
        return join;
    }

    /**
     * publisher must be set before this is called. Arguments go in order: publisher id, then the
     * from-date values, then the to-date values.
     */
    private StringBuilder buildPublisherRangeWhere(CalendarDate from, CalendarDate to, List<String> args, String table) {
        StringBuilder q = new StringBuilder()
                .append(" WHERE ").append(table).append(".").append("idPublisher").append("=?")
                .append("   AND ").append(DatabaseHelper.dateAfterOrEqual(table))
                .append("   AND ").append(DatabaseHelper.dateBefore(table));
        args.add(CommonHelper.longToString(publisher.getId()));
        addAll(args, DatabaseHelper.dateArgs6(from));
        addAll(args, DatabaseHelper.dateArgs6(to));
        return q;
    }

    // Stores the bundle value plus the offset and tells whether the result is non-zero
    private boolean putShiftedInt(ContentValues values, Bundle bundle, String key, int offset) {
        // Bundle.getInt returns 0 for a missing key, so the stored value is then just the offset.
        // For example, a value of 3 with an offset of -3 stores 0 and returns false.
        int value = bundle.getInt(key) + offset;
        values.put(key, Integer.valueOf(value));
        return value != 0;
    }

    public class ChartData {
        public CalendarDate startDate;
        public ReportRow average;
        public List<BarEntry> entries;
        public GroupRow group = new GroupRow();
        public ReportState goal = new ReportState();
        public PublisherInfo publisher;

        public ChartData(PublisherInfo publisherInfo) {
            this.publisher = publisherInfo;
        }
    }

    public static class ReportResult {
        public SectionItem hall;
        public int displayType;
        public CalendarDate period;
        public CalendarDate startDate;
        public ReportTotals midWeek = new ReportTotals();
        public ReportTotals weekEnd = new ReportTotals();
        public List<BarEntry> midWeekEntries;
        public List<BarEntry> weekEndEntries;
    }

    public static class GroupRow {
        public CalendarDate date;
        public String title;
        public String notes;
        public TimeSpan time = new TimeSpan();
        public TimeSpan otherTime = new TimeSpan();
        public int miles;
        public int placements;
        public int bibleStudies;
        public int magazines;
        public int tracts;
        public int books;
        public int video;
        public int returnVisits;
        public int reports;
        public int reportType;
        public boolean active;
        public boolean checked;

        public boolean hasHours() {
            // A null or zero-minute span counts as having no hours.
            return this.time != null && this.time.toTotalMinutes() > 0;
        }
    }

    private boolean markInterested(long idPublisher) {
        ContentValues values = new ContentValues();
        values.put("Student", 1);
        return updateIdRow("interested", values, idPublisher);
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


    public class MonthReports {
        public GroupRow groupOne;
        public GroupRow monthRow;
        public GroupRow groupTwo;
        public GroupRow groupThree;
        public boolean hasAdjustments;
        public GoalRecord s10;
        public boolean closed;
        public Integer publisherCount;
        public GroupRow groupFour;
        public ReportRow totalRow;
        public ReportRow firstRow;
        public ReportRow secondRow;
        public ReportRow fifthRow;
        public ReportRow thirdRow;
        public ReportRow fourthRow;
        public GroupRow groupFive;
    }

    public static class GoalRecord {
        public int serviceYear;
        public Integer weekEnd;
        public Integer midWeek;

        public Integer territoriesTotal = null;
        public Integer territoriesNotWorked = null;

        public int active;
        public int inactive;
        public int reactivated;
        public int deaf;
        public int blind;

        public String getTitle() {
            return new CalendarDate(serviceYear, 8, 1).getYearRange();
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
        return publisher.getPioneer() == 1;
    }

    private ChartData loadServiceSummary(CalendarDate date, int reportType, Integer count, GroupFilter group) {
        // The summary is always loaded as type 3, and the caller's reportType is written only onto
        // the totals.
        ChartData data = loadSummary(date, 3, count, group, true, false);
        data.group.reportType = reportType;
        return data;
    }

    private GoalRecord buildYearReport(int year) {
        GoalRecord data = new GoalRecord();
        data.serviceYear = year;

        // The year runs from month 8 of year to month 7 of year+1, matching describe(). For year
        // 2023 this is 2023-08-01 to 2024-07-31.
        CalendarDate endDate = new CalendarDate(year + 1, 7, 31);

        ReportResult report = buildChartData(new SectionItem(0, ""), endDate, 5);

        data.midWeek = report.midWeek.getAverage();
        data.weekEnd = report.weekEnd.getAverage();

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
                "=service.idPublisher WHERE " + pioneerReportNotEqualClause() + buildFilter("service", endDate, filter);

        String[] args = getDisplayArgs(endDate, filter);

        Cursor cursor = null;
        try {
            cursor = queryRaw(sql, args);

            if (cursor != null && cursor.moveToFirst()) {
                int disabledIndex = cursor.getColumnIndex("Disabled");
                int disfellowshippedIndex = cursor.getColumnIndex("disfellowshipped");
                int idPublisherIndex = cursor.getColumnIndex("_id");
                int deafIndex = cursor.getColumnIndex("Deaf");
                int blindIndex = cursor.getColumnIndex("Blind");

                do {
                    // Disabled or disfellowshipped publishers count only if the check passes
                    if (cursor.getInt(disabledIndex) != 0 || cursor.getInt(disfellowshippedIndex) != 0) {
                        if (!existsService(endDate, cursor.getLong(idPublisherIndex))) {
                            Log.i("TAG", "GetReportS10: não contou");
                            continue;
                        }
                    }

                    data.active = data.active + 1;

                    // Contar deficientes
                    if (!cursor.isNull(deafIndex) && cursor.getInt(deafIndex) == 1)
                        data.deaf = data.deaf + 1;

                    if (!cursor.isNull(blindIndex) && cursor.getInt(blindIndex) == 1)
                        data.blind = data.blind + 1;

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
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
            cursor2 = queryRaw(sql2, args2);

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
                        if (hasAuxiliary) data.inactive++;
                        if (hasFullPioneer) data.reactivated++;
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
                if (hasAuxiliary) data.inactive++;
                if (hasFullPioneer) data.reactivated++;
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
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
            case 23:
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
                addAll(args, mergeArgs(dateArgs6(last6), dateArgs6(DateUtils.today())));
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

        return buildArgs(selection, args.toArray(new String[0]));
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

	public static final String yearServiceColumn = "Year".concat("Service");

	/**
	 * Builds the goal progress for a period. Any exception goes to ErrorHandler, and the partly
	 * filled state is still returned.
	 */
	private ReportState computeGoalState(CalendarDate date, int interval, GroupRow request)
	{
		ReportState state = new ReportState();
		Cursor cursor = null;

		try
		{
			state.date = date;
			state.period = 5;
			cursor = queryGoals(new ReportHelper.Period(date, 5));

			// The record of the requested interval replaces the yearly one when it exists
			if (usesYearRecord(date, interval, cursor))
			{
				Cursor intervalCursor = queryGoals(new ReportHelper.Period(date, interval));
				// Exactly one cursor stays open. Either the interval cursor is closed, or the
				// yearly cursor is closed and replaced by it. The single close at the end handles
				// whichever one is kept.
				if (!hasPioneer(intervalCursor))
				{
					if (intervalCursor != null)
						intervalCursor.close();
				}
				else
				{
					if (cursor != null)
						cursor.close();
					state.period = 1;
					cursor = intervalCursor;
				}
			}

			// Work days and their planned hours, from Sunday to Saturday
			boolean[] workDays = new boolean[7];
			float[] dayHours = new float[7];
			// Fields are read only when the cursor already sits on a row.
			if (cursor != null && !cursor.isBeforeFirst())
			{
				state.status = cursor.getInt(cursor.getColumnIndex("Pioneer"));
				state.notes = cursor.getString(cursor.getColumnIndex("Notes"));
				state.time = new TimeSpan(cursor.getInt(cursor.getColumnIndex("Hours")), 0);
				workDays[0] = cursor.getInt(cursor.getColumnIndex("Sunday")) == 1;
				workDays[1] = cursor.getInt(cursor.getColumnIndex("Monday")) == 1;
				workDays[2] = cursor.getInt(cursor.getColumnIndex("Tuesday")) == 1;
				workDays[3] = cursor.getInt(cursor.getColumnIndex("Wednesday")) == 1;
				workDays[4] = cursor.getInt(cursor.getColumnIndex("Thursday")) == 1;
				workDays[5] = cursor.getInt(cursor.getColumnIndex("Friday")) == 1;
				workDays[6] = cursor.getInt(cursor.getColumnIndex("Saturday")) == 1;
				dayHours[0] = cursor.getFloat(cursor.getColumnIndex("SundayHours"));
				dayHours[1] = cursor.getFloat(cursor.getColumnIndex("MondayHours"));
				dayHours[2] = cursor.getFloat(cursor.getColumnIndex("TuesdayHours"));
				dayHours[3] = cursor.getFloat(cursor.getColumnIndex("WednesdayHours"));
				dayHours[4] = cursor.getFloat(cursor.getColumnIndex("ThursdayHours"));
				dayHours[5] = cursor.getFloat(cursor.getColumnIndex("FridayHours"));
				dayHours[6] = cursor.getFloat(cursor.getColumnIndex("SaturdayHours"));
			}
			else if (isRegularPioneer(date))
			{
				// There are no work days here, so plannedDays stays 0 and only the per-day and
				// per-month figures are produced.
				state.status = 2;
				state.time = new TimeSpan(840, 0);
				for (int i = 0; i < 7; i++)
				{
					workDays[i] = false;
					dayHours[i] = 0.0F;
				}
			}

			if (!state.time.isZero() && state.isPioneer())
			{
				boolean yearly = state.isYearly();
				boolean countsCredit = state.isCompleted();
				boolean serviceYear = usesServiceYear();
				int goalMinutes = state.time.toTotalMinutes();
				int doneMinutes;
				int creditMinutes;
				if (yearly)
				{
					CountPair yearTotals = queryTotalMinutes(date, true);
					doneMinutes = yearTotals.hours;
					creditMinutes = yearTotals.minutes;
				}
				else
				{
					doneMinutes = request.time.toTotalMinutes();
					// Credit only fills the gap to the goal. For example, with a 3000-minute goal,
					// 2700 done and 600 of details, the credit is 300 and nothing remains.
					if (countsCredit && doneMinutes < goalMinutes)
						creditMinutes = Math.min(goalMinutes - doneMinutes, request.otherTime.toTotalMinutes());
					else
						creditMinutes = 0;
				}
				state.creditHours = new TimeSpan(0, creditMinutes);

				int reachedMinutes = doneMinutes + creditMinutes;
				int remainingMinutes = goalMinutes - reachedMinutes;
				// The remaining time is clamped so that going over the goal gives 0, not a
				// negative span.
				if (remainingMinutes < 0)
					remainingMinutes = 0;
				state.dueHours = new TimeSpan(0, remainingMinutes);

				int plannedDays = 0;
				int workDayCount = 0;
				for (int i = 0; i < 7; i++)
				{
					if (workDays[i])
					{
						workDayCount++;
						if (dayHours[i] > 0.0F)
							plannedDays++;
					}
				}

				if (plannedDays > 0)
				{
					boolean partlyPlanned = plannedDays < workDayCount;

					// Work days without planned hours share what the planned ones leave of the goal
					if (partlyPlanned)
					{
						int unplannedMinutes = state.time.toTotalMinutes();
						int unplannedDays;
						if (yearly)
						{
							int year = date.getAcademicYear();
							CalendarDate day = new CalendarDate(year, 8, 1);
							unplannedDays = 0;
							while (day.getAcademicYear() == year)
							{
								int weekDay = day.getWeekdayIndex();
								if (workDays[weekDay])
								{
									if (dayHours[weekDay] > 0.0F)
										unplannedMinutes = (int) (unplannedMinutes - dayHours[weekDay] * 60.0F);
									else
										unplannedDays++;
								}
								day.addDays(1);
							}
						}
						else
						{
							CalendarDate day = new CalendarDate(date.year, date.month, 1);
							unplannedDays = 0;
							while (day.month == date.month)
							{
								int weekDay = day.getWeekdayIndex();
								if (workDays[weekDay])
								{
									if (dayHours[weekDay] > 0.0F)
										unplannedMinutes = (int) (unplannedMinutes - dayHours[weekDay] * 60.0F);
									else
										unplannedDays++;
								}
								day.addDays(1);
							}
						}

						// The float division keeps the fractional minutes per day.
						float minutesPerDay = (float) unplannedMinutes / unplannedDays;
						for (int i = 0; i < 7; i++)
						{
							if (workDays[i] && dayHours[i] == 0.0F)
								dayHours[i] = minutesPerDay / 60.0F;
						}
					}

					// Hours planned from the start of the period up to today
					float plannedHours = 0.0F;
					CalendarDate day;
					if (yearly)
						day = new CalendarDate(date.getAcademicYear(), 8, 1);
					else
						day = new CalendarDate(date.year, date.month, 1);
					CalendarDate today = DateUtils.today();
					// The loop includes today and leaves day on the following day. The fully
					// planned branch below continues from there to the end of the period, so the
					// two loops must stay in this order.
					while (today.isAfterOrEqual(day))
					{
						int weekDay = day.getWeekdayIndex();
						if (workDays[weekDay])
							plannedHours += dayHours[weekDay];
						day.addDays(1);
					}

					if (!partlyPlanned)
					{
						float totalPlanned;
						if (yearly)
						{
							int year = date.getAcademicYear();
							totalPlanned = plannedHours;
							while (day.getAcademicYear() == year)
							{
								int weekDay = day.getWeekdayIndex();
								if (workDays[weekDay])
									totalPlanned += dayHours[weekDay];
								day.addDays(1);
							}
						}
						else
						{
							totalPlanned = plannedHours;
							while (day.month == date.month)
							{
								int weekDay = day.getWeekdayIndex();
								if (workDays[weekDay])
									totalPlanned += dayHours[weekDay];
								day.addDays(1);
							}
						}
						// When the plan does not add up to the goal, the gap is added to the hours
						// planned so far. For example, with a 50 h goal, a 46 h plan for the month
						// and 20 h planned up to today, the planned figure becomes 24 h.
						plannedHours += state.time.hours - totalPlanned;
					}
					// Positive means ahead of the planned hours, negative means behind them.
					state.advance = new TimeSpan(0, reachedMinutes - (int) (plannedHours * 60.0F));
				}

				CalendarDate start;
				if (serviceYear)
				{
					start = yearStartDate(DateUtils.today().getAcademicYear());
					start.addMonths(1);
				}
				else
				{
					start = DateUtils.today();
					// A day already reported is not counted as left.
					if (hasReportRecord(start))
						start.addDays(1);
				}

				// Work days still left in the period
				CalendarDate countDay = start.copy();
				int daysLeft;
				if (!yearly)
				{
					// For a future month, counting starts at its first day instead of at start.
					if (date.isAfter(countDay))
						countDay = new CalendarDate(date.year, date.month, 1);
					daysLeft = 0;
					while (countDay.month == date.month)
					{
						if (workDays[countDay.getWeekdayIndex()])
							daysLeft++;
						countDay.addDays(1);
					}
				}
				else if (date.getAcademicYear() >= DateUtils.today().getAcademicYear())
				{
					int year = countDay.getAcademicYear();
					daysLeft = 0;
					while (countDay.getAcademicYear() == year)
					{
						if (workDays[countDay.getWeekdayIndex()])
							daysLeft++;
						countDay.addDays(1);
					}

					CalendarDate startMonth = start.copy();
					// A monthly pace is only set without a daily plan, in the current academic
					// year, and when start is not in month 8. The months are counted from month 8
					// up to start's month.
					if (plannedDays == 0 && (startMonth.month != 8 && DateUtils.today().getAcademicYear() == date.getAcademicYear()))
					{
						CalendarDate month = new CalendarDate(startMonth.getAcademicYear(), 8, 1);
						int monthsPassed = 0;
						while (month.month != startMonth.month)
						{
							monthsPassed++;
							month.addMonths(1);
						}
						state.dueMonths = 12 - monthsPassed;

						int reachedBefore = queryMinutesInRange(start, true).total();
						// For example, 36000 goal minutes gives 3000 per month. After 3 months
						// passed, 9000 minutes are expected and monthsLeft is 9.
						int monthlyGoal = state.time.toTotalMinutes() / 12;
						state.advance = new TimeSpan(0, reachedBefore - monthlyGoal * monthsPassed);
						// The current month's hours are added back so that they share in the
						// split. For example, (1200 + 27000) / 9 gives 3133 minutes per month.
						if (remainingMinutes > 0 && state.dueMonths > 1)
						{
							int currentMonth;
							if (!serviceYear)
								currentMonth = queryMinutesForMonth(start, countsCredit).total();
							else
								currentMonth = 0;
							state.dueMonthAverage = new TimeSpan(0, (currentMonth + remainingMinutes) / state.dueMonths);
						}
					}
				}
				else
				{
					// Past academic years have nothing left.
					state.dueMonths = 0;
					daysLeft = 0;
				}
				state.dueDays = daysLeft;

				if (plannedDays == 0)
				{
					// This is integer division, so the per-day figure truncates. It stays 0 when
					// nothing remains or no work day is left.
					int perDay = remainingMinutes > 0 && daysLeft > 0 ? remainingMinutes / daysLeft : 0;
					state.dueDayAverage = new TimeSpan(0, perDay);
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.logException(e);
		}

		if (cursor != null)
			cursor.close();
		return state;
	}

	/**
	 * A monthly interval looks for its own goal record; a yearly one keeps the service-year record.
	 */
	private boolean usesYearRecord(CalendarDate date, int interval, Cursor cursor)
	{
		return interval != 5;
	}

	/**
	 * Publishers who report monthly count their pace from the months of the service year.
	 */
	private boolean usesServiceYear()
	{
		return ReportHelper.isMonthlyValue(publisher.getIsMonthly());
	}

	/**
	 * The month before the current one: the caller adds a month, so counting starts at the current month.
	 */
	private static CalendarDate yearStartDate(int serviceYear)
	{
		CalendarDate today = DateUtils.today();
		CalendarDate start = new CalendarDate(today.year, today.month, 1);
		start.addMonths(-1);
		return start;
	}

	private long insertAttendance(long idGroup, CalendarDate date, int attendance, Integer attendance2, String notes)
	{
		ContentValues values = buildReportValues(date, attendance, attendance2, notes);
		values.put("idGroup", idGroup);

		return insert("attendance", values);
	}

	private String queryInterested()
	{
		return fullNameSqlSpaced("interested");
	}

	public static String describePeriod(Context context, CalendarDate date, int loadReportType)
	{
		// Type 5 ignores the date and uses a fixed label.
		if (loadReportType == 5)
			return context.getString(R.string.residue_allCreation);

		return DateUtils.formatDisplay(context, date, loadReportType) + " " + ReportHelper.buildStatusLabel(date, loadReportType, context);
	}

	private static String publishersName(Context context, boolean preserveCase)
	{
		if (preserveCase)
			return fullNameSql(context, "publishers");
		else
			return nameSqlWithoutMiddle(context, "publishers");
	}

	static private String buildTitle(Context context, CalendarDate from, CalendarDate to)
	{
		return context.getString(R.string.contacts_capitalHoursFrom, DateUtils.formatDateOptional(context, from, false))
			+ " " + context.getString(R.string.contacts_hoursTo, DateUtils.formatDateTimeOptional(context, to, false));
	}

	/**
	 * Interested rows are deleted first. The return visit rows then get this service's id, the
	 * date, the publisher and IsNew 0.
	 */
	private boolean insertReturnVisits(long idService, CalendarDate date, boolean singleService)
	{
		updateInterestedByService(idService, singleService);

		ContentValues values = new ContentValues();
		values.put("idService", idService);

		date.writeTo(values);

		values.put("idPublisher", publisher.getId());
		values.put("IsNew", 0);

		// A single service only claims rows still marked with idService -1. Otherwise, rows of
		// this service are rewritten as well.
		if (singleService)
			return updateByColumnId("returnvisits", values, "idService", -1L);
		return updateRowsWith("returnvisits", values, "idService".concat(" IN (?,?)"), CommonHelper.integerToString(-1), CommonHelper.longToString(idService));
	}

	/**
	 * Totals accumulate over all rows, while summary keeps a copy taken at the last row whose
	 * month matches date. With byYear, that copy is therefore the running total up to that month.
	 */
	private ChartData loadSummary(CalendarDate date, int type, Integer reportGroup, GroupFilter filterType, boolean byYear, boolean isCount)
	{
		ChartData data = new ChartData(publisher);
		data.group.date = date.copy();
		data.group.reportType = type;

		Cursor cursor = null;

		try
		{
			List<String> arguments = new ArrayList<>();
			// Java evaluates arguments left to right, so buildReportSql fills arguments before
			// toArray reads it.
			cursor = queryRaw(buildReportSql(date, type, reportGroup, filterType, byYear, false, isCount, false, arguments), arguments.toArray(new String[0]));

			if (cursor != null && cursor.moveToFirst())
			{
				int hoursIndex = cursor.getColumnIndex("Hours");
				int minutesIndex = cursor.getColumnIndex("Minutes");
				int hoursGainIndex = cursor.getColumnIndex("HoursLDC");
				int minutesGainIndex = cursor.getColumnIndex("MinutesLDC");
				int milesIndex = cursor.getColumnIndex("Miles");
				int booksIndex = cursor.getColumnIndex("Books");
				int brochuresIndex = cursor.getColumnIndex("Brochures");
				int magazinesIndex = cursor.getColumnIndex("Magazines");
				int placementsIndex = cursor.getColumnIndex("Placements");
				int videosIndex = cursor.getColumnIndex("Video");
				int returnVisitsIndex = cursor.getColumnIndex("ReturnVisits");
				int bibleStudiesIndex = cursor.getColumnIndex("BibleStudies");
				int countIndex = cursor.getColumnIndex("ReportCount");

				int yearIndex = -1, monthIndex = -1;
				if (byYear)
				{
					yearIndex = cursor.getColumnIndex("Year");
					monthIndex = cursor.getColumnIndex("Month");
				}

				if (reportGroup == null)
				{
					data.group.title = publisher.getName();
					data.group.active = publisher.isMultiPublisher();
					data.group.checked = type == 1 && publisher.getIsMonthly() == 0;

					// The previous month stays checked until the 20th
					CalendarDate nextDate = DateUtils.today();
					nextDate.addMonths(-1);
					// The check compares against today shifted back one month, including its day
					// number.
					if (nextDate.year == date.year && nextDate.month == date.month && nextDate.day <= 20)
						data.group.checked = true;

					ReportHelper.Period period = new ReportHelper.Period(date, type);
					if (reportGroup == null)
						data.group.notes = getNotes(period);
				}
				else
				{
					// Groups other than 0 to 3 and 5 leave label unset.
					switch (reportGroup)
					{
						case 0:
							data.group.title = context.getString(2131624828);
							break;
						case 1:
							data.group.title = context.getString(2131624556);
							break;
						case 2:
							data.group.title = context.getString(2131624559);
							break;
						case 3:
							data.group.title = context.getString(2131624561);
							break;
						case 5:
							data.group.title = context.getString(2131624657);
							break;
					}
					data.group.active = true;
					data.group.checked = false;
				}

				GroupRow total = new GroupRow();

				CalendarDate itemDate;
				do
				{
					total.time.addHoursMinutes(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
					total.otherTime.addHoursMinutes(cursor.getInt(hoursGainIndex), cursor.getInt(minutesGainIndex));
					total.miles += cursor.getInt(milesIndex);
					total.books += cursor.getInt(booksIndex);
					total.tracts += cursor.getInt(brochuresIndex);
					total.magazines += cursor.getInt(magazinesIndex);
					total.placements += cursor.getInt(placementsIndex);
					total.video += cursor.getInt(videosIndex);
					total.returnVisits += cursor.getInt(returnVisitsIndex);
					total.bibleStudies += cursor.getInt(bibleStudiesIndex);
					// Without a ReportCount column, each row counts as one report.
					if (countIndex == -1)
						total.reports++;
					else
						total.reports += cursor.getInt(countIndex);

					if (byYear)
						itemDate = new CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
					else itemDate = date;

					// Rows from other months still add to total, but they do not update summary.
					if (!data.group.date.isSameMonth(itemDate))
						continue;

					data.group.time = total.time.copy();
					data.group.otherTime = total.otherTime.copy();

					data.group.miles = total.miles;
					data.group.books = total.books;
					data.group.tracts = total.tracts;
					data.group.magazines = total.magazines;
					data.group.placements = total.placements;
					data.group.video = total.video;
					data.group.returnVisits = total.returnVisits;
					data.group.bibleStudies = total.bibleStudies;
					data.group.reports = total.reports;
				}
				while (cursor.moveToNext());

				// Averages per report
				if (total.reports != 0)
				{
					ReportRow totalSummary = new ReportRow();
					data.average = totalSummary;
					totalSummary.date = date;
					totalSummary.reportCount = total.reports;
					totalSummary.title = data.group.title;

					totalSummary.time = new TimeSpan(total.time.toTotalMinutes() / total.reports);
					totalSummary.ldcTime = new TimeSpan(total.otherTime.toTotalMinutes() / total.reports);
					totalSummary.miles = (float) total.miles / total.reports;
					totalSummary.books = (float) total.books / total.reports;
					totalSummary.tracts = (float) total.tracts / total.reports;
					totalSummary.magazines = (float) total.magazines / total.reports;
					totalSummary.placements = (float) total.placements / total.reports;
					totalSummary.video = (float) total.video / total.reports;
					totalSummary.returnVisits = (float) total.returnVisits / total.reports;
					totalSummary.bibleStudies = (float) total.bibleStudies / total.reports;
					totalSummary.periodLabel = describePeriod(context, date, type);
				}
			}

			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			ErrorHandler.logException(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return data;
	}
    private static final long NO_ID = -1;
    static final String ServiceTable = "service";
    private static final String MonthColumn = "Month";
    private static final String YearColumn = "Year";
    private static final String BibleStudyColumn = "BibleStudy";
    private static final String ReturnVisitColumn = "ReturnVisit";
    private static final String AttendanceColumn = "Attendance";
    private static final String Attendance2Column = "Attendance2";
    private static final String InterestedIdColumn = "idInterested";
    private static final String GoalTable = "goals";
    private static final String NoteTable = "notes";
    @SuppressWarnings("SpellCheckingInspection")
    private static final String NumberColumn = "Numero";
    private static final String EmailColumn = "Email";
    private static final String PhoneMobileColumn = "PhoneMobile";

    private String nameExpression(boolean shortVersion) {
        return publishersName(context, shortVersion);
    }

    /**
     * One row per publisher, year, month and IsMonthly flag, with summed service counts and the
     * matching note and goal, if any. The LEFT joins keep rows that have no note or goal.
     */
    private Cursor queryServiceReport(String orderBy, CalendarDate iDate, StringBuilder filter, String[] filterArgs) {
        String filterID = "idPublisher";
        String filterName = nameExpression(false);
        String filterDate = buildFilter(ServiceTable, iDate, 1);
        String[] dateArgs = getDisplayArgs(iDate, 1);

        ProjectionBuilder columns = new ProjectionBuilder(ServiceTable);
        columns.addAliased("publishers", "_id", "_id");
        columns.addSumColumn("Hours");
        columns.addSumColumn("Minutes");
        columns.addSumColumn("HoursLDC");
        columns.addSumColumn("MinutesLDC");
        columns.addSumColumn("Miles");
        columns.addSumColumn("Magazines");
        columns.addSumColumn("Brochures");
        columns.addSumColumn("Books");
        columns.addSumColumn("Placements");
        columns.addSumColumn("Video");
        columns.addSumColumn("ReturnVisits");
        columns.addAliased(ServiceTable, MonthColumn, MonthColumn);
        columns.addAliased(ServiceTable, YearColumn, YearColumn);
        columns.addAliased(ServiceTable, "IsMonthly", "IsMonthly");
        columns.addAliased("publishers", NumberColumn, "Number");
        columns.addAliased("publishers", "IdContact", "IdContact");
        columns.addAliased("publishers", "thumbnailUri", "thumbnailUri");
        columns.addAliased("publishers", "LastName", "LastName");
        columns.addAliased("publishers", PhoneMobileColumn, PhoneMobileColumn);
        columns.addAliased("publishers", EmailColumn, EmailColumn);
        columns.addAliased(NoteTable, "Notes", "Notes");
        columns.addAliased(GoalTable, "Pioneer", "PioneerReport");
        columns.addAliased(GoalTable, "Notes", "Goal");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(columns.toString()).append(",");
        sql.append(getNegativeMonthColumn("idService"));
        sql.append(filterName).append(" AS ").append("FullName");
        // Monthly reports use the summed BibleStudies column. Otherwise the value is the number of
        // distinct interested persons with a Bible-study return visit in the same publisher, month
        // and year.
        sql.append(",Case When ").append(ServiceTable).append(".").append("IsMonthly").append("=");
        sql.append("1").append(" ");
        sql.append(" Then SUM(").append(ServiceTable).append(".").append("BibleStudies").append(")");
        sql.append(" Else ");
        sql.append("(Select ");
        sql.append("  Count(DISTINCT ").append(InterestedIdColumn).append(")");
        sql.append("  From ").append("returnvisits");
        sql.append("  Where ").append("returnvisits").append(".").append(filterID).append("=").append(ServiceTable).append(".").append(filterID);
        sql.append("    And ").append("returnvisits").append(".").append(MonthColumn).append("=").append(ServiceTable).append(".").append(MonthColumn);
        sql.append("    And ").append("returnvisits").append(".").append(YearColumn).append("=").append(ServiceTable).append(".").append(YearColumn);
        sql.append("    And ").append(BibleStudyColumn).append("=").append("1").append(")");
        sql.append(" END AS ").append("BibleStudies");
        sql.append(" FROM ").append("publishers");
        sql.append(" INNER JOIN ").append(ServiceTable).append(" ON ").append("publishers").append(".").append("_id");
        sql.append("=").append(ServiceTable).append(".").append(filterID);
        sql.append(filterDate);
        sql.append(" LEFT OUTER JOIN ").append(NoteTable);
        sql.append(" ON ").append(ServiceTable).append(".").append(filterID).append("=").append(NoteTable).append(".").append(filterID);
        sql.append(" AND ").append(ServiceTable).append(".").append(MonthColumn).append("=").append(NoteTable).append(".").append(MonthColumn);
        sql.append(" AND ").append(ServiceTable).append(".").append(YearColumn).append("=").append(NoteTable).append(".").append(YearColumn);
        sql.append(" LEFT OUTER JOIN ");
        sql.append(GoalTable).append(" ON ").append(ServiceTable).append(".").append(filterID).append("=").append(GoalTable).append(".").append(filterID);
        sql.append(" AND ").append(ServiceTable).append(".").append(MonthColumn).append("=").append(GoalTable).append(".").append(MonthColumn);
        sql.append(" AND ");
        sql.append(ServiceTable).append(".").append(YearColumn).append("=").append(GoalTable).append(".").append(YearColumn);
        if (!StringUtils.isEmpty(filter)) {
            sql.append(" WHERE ");
            sql.append(filter);
        }
        // Every non-aggregated column selected above, including the FullName expression alias,
        // must stay listed here, or the grouping changes.
        sql.append(" GROUP BY ").append(ServiceTable).append(".").append(YearColumn);
        sql.append(",").append(ServiceTable).append(".").append(MonthColumn);
        sql.append(",").append(ServiceTable).append(".").append("IsMonthly").append(",");
        sql.append("publishers").append(".").append("_id").append(",");
        sql.append("publishers").append(".").append(NumberColumn).append(",");
        sql.append("publishers").append(".").append("IdContact").append(",");
        sql.append("publishers").append(".").append("thumbnailUri").append(",");
        sql.append("FullName").append(",");
        sql.append("publishers").append(".").append("LastName").append(",");
        sql.append("publishers").append(".").append(PhoneMobileColumn).append(",");
        sql.append("publishers").append(".").append(EmailColumn).append(",");
        sql.append(NoteTable).append(".").append("Notes").append(",");
        sql.append(GoalTable).append(".").append("Pioneer").append(",");
        sql.append(GoalTable).append(".").append("Notes");
        sql.append(" ORDER BY ").append(orderBy);
        // Placeholders are bound by position. The date filter sits in the INNER JOIN clause, ahead
        // of the optional WHERE filter, so dateArgs must come before filterArgs.
        return queryRaw(sql.toString(), mergeArgs(dateArgs, filterArgs));
    }

    public static String getPeriodTitle(Context context, CalendarDate date, CalendarDate endDate, int startMonth) {
        // With startMonth 5, a date outside the current academic year gets a fixed string instead
        // of a formatted period.
        if (startMonth == 5) {
            if (DateUtils.today().getAcademicYear() == date.getAcademicYear()) {
                return buildTitle(context, date, endDate);
            }
            return context.getString(2131624337);
        }
        return buildTitle(context, date, endDate);
    }

    /**
     * Moves every return visit linked to service id over to newId. A null newId detaches them.
     */
    private boolean reassignReturnVisits(long id, Long newId) {
        ContentValues ivVals = new ContentValues();
        String idServiceCol = "idService";
        ivVals.put(idServiceCol, newId);
        return updateByColumnId("returnvisits", ivVals, idServiceCol, id);
    }

    private static StringBuilder buildLastReturnVisitUpdate() {
        StringBuilder sql = new StringBuilder();
        String idColumn = "idService";
        // Takes a single argument: the service id whose visits are ignored. Visits with a NULL
        // idService are kept explicitly, because a NULL never satisfies <>. If no visit remains,
        // the subquery yields no row, and LastReturnVisit becomes NULL.
        sql.append("UPDATE ").append("interested").append(" Set ").append("LastReturnVisit").append(" = ")
                .append("(SELECT ").append("_id").append(" FROM ").append("returnvisits")
                .append(" WHERE ").append(InterestedIdColumn).append("=").append("interested").append(".").append("_id")
                .append("   AND (").append("returnvisits").append(".").append(idColumn).append("<>?")
                .append("         Or ").append("returnvisits").append(".").append(idColumn).append(" Is Null) ")
                .append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC ")
                .append(" LIMIT 1)");
        return sql;
    }

    private String[] getMonthArgs(CalendarDate iDate) {
        return getServiceArgs(iDate);
    }

    /**
     * Returns minutes in both fields of the pair. When include15 is set, the rows are grouped by
     * year and month so the LDC cap applies per month. Otherwise only the plain Sum(Hours * 60 +
     * Minutes) is returned, and minutes stays 0. Query errors are logged, and the zeroed pair is
     * returned.
     */
    private CountPair queryMinutes(String where, String[] filterArgs, CalendarDate anchorDate, boolean include15) {
        CountPair result = new CountPair();
        result.hours = 0;
        result.minutes = 0;
        // Only this branch reads LDC columns; the else branch ignores them entirely.
        if (include15) {
            Cursor report = null;
            try {
                ProjectionBuilder columns = new ProjectionBuilder(ServiceTable);
                columns.addColumn("Hours");
                columns.addColumn("Minutes");
                columns.addColumn("HoursLDC");
                columns.addColumn("MinutesLDC");

                StringBuilder sql = new StringBuilder();
                sql.append(" SELECT ").append(" Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(") AS ").append("Minutes")
                        .append(",").append(" Sum(").append("HoursLDC").append(" * 60 + ").append("MinutesLDC").append(") AS ")
                        .append("MinutesLDC").append(" FROM ").append(ServiceTable);
                sql.append(" WHERE ").append(where);
                sql.append(" GROUP BY ").append(YearColumn).append(",").append(MonthColumn);
                report = queryRaw(sql.toString(), filterArgs);
                if (report != null && report.moveToFirst()) {
                    int minutesColumn = report.getColumnIndexOrThrow("Minutes");
                    int studyColumn = report.getColumnIndexOrThrow("MinutesLDC");
                    // The cap is in minutes and depends only on the academic year of anchorDate.
                    // Each month's LDC minutes are added only up to what is still missing below
                    // the cap. For example, with a cap of 4500, a month with 4400 regular minutes
                    // and 300 LDC minutes adds only 100 to result.minutes.
                    int goal = (anchorDate.getAcademicYear() >= 2019) ? 4500 : 4200;
                    do {
                        int value = report.getInt(minutesColumn);
                        // Despite the field name, result.hours accumulates minutes, because the
                        // query already folds Hours * 60 + Minutes into one value per month.
                        result.hours += value;
                        // LDC minutes only fill the month up to the threshold
                        if (value < goal) {
                            result.minutes += Math.min(goal - value, report.getInt(studyColumn));
                        }
                    } while (report.moveToNext());
                }
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
            } finally {
                if (report != null) {
                    report.close();
                }
            }
        } else {
            String expr = "Sum(" + "Hours" + " * 60 + " + "Minutes" + ")";
            result.hours = countOf(ServiceTable, expr, where, filterArgs);
        }
        return result;
    }

    private String[] getMonthRangeArgs(CalendarDate iDate, int startMonth) {
        // With startMonth 5, the arguments are the academic year and -1 instead of year and month.
        return startMonth == 5 ? new String[]{CommonHelper.integerToString(iDate.getAcademicYear()), CommonHelper.integerToString(-1)} :
                new String[]{CommonHelper.integerToString(iDate.year), CommonHelper.integerToString(iDate.month)};
    }

    private CountPair queryMinutesForMonth(CalendarDate date, boolean include15) {
        String serviceFilter = serviceClause(date, 1);
        String[] serviceArgs = getDateArgs(date, 1);
        return queryMinutes(serviceFilter, serviceArgs, date, include15);
    }

    private String[] getServiceArgs(CalendarDate iDate) {
        return getDisplayArgs(iDate, 1);
    }

    private CountPair queryMinutesInRange(CalendarDate date, boolean include15) {
        StringBuilder rangeClause;
        String[] rangeArgs;
        // When the date's calendar year equals its academic year, the range is months 8 up to, but
        // not including, date.month of that year. For example, year 2023, month 11 covers months
        // 8, 9 and 10.
        if (date.year == date.getAcademicYear()) {
            rangeClause = new StringBuilder();
            rangeClause.append(ServiceTable).append(".").append("idPublisher").append("=?");
            rangeClause.append(" AND ").append(ServiceTable).append(".").append(YearColumn).append("=?");
            rangeClause.append(" AND ").append(ServiceTable).append(".").append(MonthColumn).append(">=8");
            rangeClause.append(" AND ").append(ServiceTable).append(".").append(MonthColumn).append("<?");

            rangeArgs = new String[3];
            rangeArgs[0] = String.valueOf(publisher.getId());
            rangeArgs[1] = String.valueOf(date.year);
            rangeArgs[2] = String.valueOf(date.month);
        } else {
            // The five arguments must match serviceWhereClause's placeholders in this order:
            // publisher, academic year, month 8, the following year, and date.month.
            rangeClause = serviceWhereClause();
            rangeArgs = new String[5];
            rangeArgs[0] = String.valueOf(publisher.getId());
            rangeArgs[1] = String.valueOf(date.getAcademicYear());
            rangeArgs[2] = String.valueOf(8);
            rangeArgs[3] = String.valueOf(date.getAcademicYear() + 1);
            rangeArgs[4] = String.valueOf(date.month);
        }
        return queryMinutes(rangeClause.toString(), rangeArgs, date, include15);
    }

    private String[] getDateArgs(CalendarDate iDate, int startMonth) {
        return buildArgs(iDate, startMonth, publisher.getId());
    }

    private static void updateShortcuts(Context context, SQLiteDatabase db) {
        Cursor publishers = null;
        try {
            // ShortcutManager exists only from API 25, so older devices skip shortcut updates
            // entirely.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                StringBuilder filter = new StringBuilder();
                filter.append("Favorite").append("=?").append(" AND ").append("IsMonthly").append("=?");
                String[] filterArgs;
                filterArgs = new String[2];
                filterArgs[0] = CommonHelper.booleanToString(Boolean.TRUE);
                filterArgs[1] = CommonHelper.booleanToString(Boolean.FALSE);
                publishers = db.query(false, "publishers", getPublishersSelect(context, Boolean.FALSE, true).toArray(),
                        filter.toString(),
                        filterArgs, null, null, "FullName", String.valueOf(shortcutManager.getMaxShortcutCountPerActivity() - 1));
                if (publishers != null && publishers.moveToFirst()) {
                    boolean needNotification = true;
                    int idColumn = publishers.getColumnIndex("_id");
                    int nameColumn = publishers.getColumnIndex("FullName");
                    int monthlyColumn = publishers.getColumnIndex("IsMonthly");
                    int pioneerColumn = publishers.getColumnIndex("Pioneer");
                    int periodColumn = publishers.getColumnIndex("Report15Increments");
                    List<ShortcutInfo> shortcuts = new ArrayList<>();
                    do {
                        PublisherInfo data = new PublisherInfo(
                                publishers.getLong(idColumn), publishers.getString(nameColumn),
                                publishers.getInt(monthlyColumn),
                                publishers.getInt(pioneerColumn),
                                publishers.getInt(periodColumn),
                                1, true, true);
                        // the first entry also gets the notification shortcut
                        if (needNotification) {
                            shortcuts.add(createNotifyShortcut(context, data));
                            needNotification = false;
                        }
                        shortcuts.add(createShortcut(context, data));
                    } while (publishers.moveToNext());
                    // Replaces every dynamic shortcut with this list. It is only called when at
                    // least one favorite non-monthly publisher was found.
                    shortcutManager.setDynamicShortcuts(shortcuts);
                }
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
        if (publishers != null) {
            publishers.close();
        }
    }

    private CountPair queryTotalMinutes(CalendarDate date, boolean include15) {
        return getRange(date, include15, publisher.getId());
    }

    private String[] buildArgs(CalendarDate date, int startMonth, long publisherId) {
        List<String> result = new ArrayList<>();
        result.add(CommonHelper.longToString(publisherId));
        addAll(result, getDisplayArgs(date, startMonth));
        return result.toArray(new String[0]);
    }

    private void refreshCurrentIrregularCounts() {
        refreshIrregularCountsFor(publisher.getId(), true, context);
    }

    private String[] getRangeArgs(CalendarDate iDate, int startMonth) {
        // Appends -1 after the publisher and date arguments, as a last positional argument.
        return mergeArgs(getDateArgs(iDate, startMonth), CommonHelper.integerToString(-1));
    }

    /**
     * Failures are logged and not passed to the caller.
     */
    private void refreshIrregularCountsFor(long publisherId, boolean display, Context context) {
        try {
            updateIrregularCount(database, publisherId, display, context);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
    }

    private ContentValues buildReportValues(CalendarDate date, int attendance, Integer attendance2, String notes) {
        ContentValues result = new ContentValues();
        date.writeTo(result);
        result.put("Meeting", isWeekendFlag(date));
        result.put(AttendanceColumn, attendance);
        // attendance2 may be null, which stores NULL in Attendance2.
        result.put(Attendance2Column, attendance2);
        result.put("Notes", notes);
        return result;
    }

    private StringBuilder buildServiceFilter(long id, boolean bibleStudies) {
        StringBuilder filter = new StringBuilder();
        filter.append(bibleStudies ? BibleStudyColumn : ReturnVisitColumn).append("=").append("1");
        filter.append("   AND (").append("idService").append("=?");
        // The second placeholder exists only when id is set, so callers must pass one or two
        // arguments to match.
        if (id != NO_ID) {
            filter.append(" OR ").append("idService").append("=?");
        }
        return filter.append(")");
    }

    /**
     * Stores the irregular-month run and the newest reported month on the publisher row. If db is
     * null or the publisher has no service rows, nothing is written. The notification is shown
     * only if the update succeeded and notify is set.
     */
    private static void updateIrregularCount(SQLiteDatabase db, long publisherId, boolean notify, Context context) {
        Cursor ivs = null;
        try {
            ProjectionBuilder columns = new ProjectionBuilder(ServiceTable);
            columns.addAliased(ServiceTable, "PioneerReport", "PioneerReport");
            columns.addAliased(ServiceTable, MonthColumn, MonthColumn);
            columns.addAliased(ServiceTable, YearColumn, YearColumn);

            StringBuilder sql = new StringBuilder();
            sql.append(" SELECT ").append(columns.toString()).append(" FROM ").append(ServiceTable);
            sql.append(" WHERE ").append("idPublisher").append("=?");
            sql.append(" GROUP BY ").append(ServiceTable).append(".").append("PioneerReport");
            sql.append(",").append(ServiceTable).append(".").append(YearColumn);
            sql.append(",").append(ServiceTable).append(".").append(MonthColumn);
            sql.append(" ORDER BY ").append(ServiceTable).append(".").append(YearColumn).append(" DESC,").append(ServiceTable).append(".").append(MonthColumn).append(" DESC ");
            // Only the six newest grouped rows are read, so count can never exceed 6. The
            // notification below fires only when all six are -1.
            sql.append(" LIMIT ").append(6);
            if (db != null) {
                ivs = db.rawQuery(sql.toString(), new String[]{CommonHelper.longToString(publisherId)});
            }
            // walk from the oldest month to the newest, counting the trailing run of irregular months
            if (ivs != null && ivs.moveToLast()) {
                int yearCol = ivs.getColumnIndex(YearColumn);
                int monthCol = ivs.getColumnIndex(MonthColumn);
                int pioneerCol = ivs.getColumnIndex("PioneerReport");
                int count = 0;
                CalendarDate sDate;
                do {
                    sDate = new CalendarDate(ivs.getInt(yearCol), ivs.getInt(monthCol), 1);
                    if (ivs.getInt(pioneerCol) == -1) {
                        ++count;
                    } else
                        count = 0;
                } while (ivs.moveToPrevious());
                ContentValues values = new ContentValues();
                values.put("Irregular", count);
                sDate.writeTo(values, "Last");
                boolean updated = updateById(db, "publishers", values, publisherId);
                if (updated && count >= 6 && notify) {
                    ErrorHandler.showMessage(context, R.string.IrregularNotification);
                }
            }
        } finally {
            if (ivs != null) {
                ivs.close();
            }
        }
    }

    private ContentValues buildPublisherValues(String nickname, String title, String fullName, String thumbnailUri, Long groupId,
                                               Integer gender, String mobile, String homePhone, String workPhone, String email,
                                               String address, String address2, String notes) {
        ContentValues values = new ContentValues();
        if (fullName != null)
            values.put("IdContact", fullName);
        if (thumbnailUri != null)
            values.put("thumbnailUri", thumbnailUri);
        // A group id of 0 is treated as no group, so idGroup is left out.
        if (groupId == 0L) {
            groupId = null;
        }
        if (groupId != null) {
            values.put("idGroup", groupId);
        }
        // A null gender is stored as 0.
        values.put("Student", gender == null ? 0 : gender);
        values.put("Disabled", 0);
        // Null or empty fields are left out of the values rather than written as empty. An update
        // therefore keeps the stored value for such a column.
        if (!StringUtils.isEmpty(mobile)) {
            values.put(PhoneMobileColumn, mobile);
        }
        if (!StringUtils.isEmpty(homePhone)) {
            values.put("PhoneHome", homePhone);
        }
        if (!StringUtils.isEmpty(workPhone)) {
            values.put("PhoneWork", workPhone);
        }
        if (!StringUtils.isEmpty(email)) {
            values.put(EmailColumn, email);
        }
        if (!StringUtils.isEmpty(address)) {
            values.put("Street", address);
        }
        if (!StringUtils.isEmpty(address2)) {
            values.put("City", address2);
        }
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        return values;
    }

    private StringBuilder buildNewFilter(long id, boolean bibleStudies, boolean is_new) {
        StringBuilder filter = buildServiceFilter(id, bibleStudies);
        if (is_new) {
            filter.append(" AND ").append("IsNew").append("=?");
        } else {
            // Rows with a NULL IsNew count as not new, so they are matched here too.
            filter.append(" AND (").append("IsNew").append("=? Or ").append("IsNew").append(" Is Null)");
        }
        return filter;
    }

    /**
     * Recounts every publisher whose Disabled flag is 0, without notifications. The catch is
     * outside the loop, so an exception for one publisher stops the remaining ones.
     */
    private static void refreshAllIrregularCounts(Context context, SQLiteDatabase db) {
        Cursor publishers = null;
        try {
            StringBuilder filter = new StringBuilder();
            filter.append("Disabled").append("=?");
            String[] filterArgs;
            filterArgs = new String[1];
            filterArgs[0] = CommonHelper.integerToString(0);
            if (db != null) {
                publishers = db.query(false, "publishers", new String[]{"_id"},
                        filter.toString(),
                        filterArgs, null, null, null, null);
            }
            if (publishers != null && publishers.moveToFirst()) {
                int idColumn = publishers.getColumnIndex("_id");
                do {
                    updateIrregularCount(db, publishers.getLong(idColumn), false, context);
                } while (publishers.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (publishers != null) {
                publishers.close();
            }
        }
    }

    private boolean hasGoals(int year, int month) {
        return countOf(
                "goals", "Count(*)",
                publisherMonthWhere(),
                getCurrentPublisherMonthArgs(year, month)) > 0;
    }

    private static ShortcutInfo createShortcut(
            Context context,
            ReportHelper.PublisherInfo publisherInfo) {
        Intent addIntent = new Intent(context, PublisherListActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putInIntent(addIntent);

        Intent reportIntent = new Intent(context, ServiceDetailSave.class);
        reportIntent.setAction(Intent.ACTION_VIEW);
        reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putInIntent(reportIntent);

        // ShortcutInfo launches the last intent and puts the earlier ones beneath it on the back
        // stack, so pressing back from ServiceDetailSave returns to MainActivity.
        Intent[] intents = new Intent[]{addIntent, reportIntent};

        // The id is the publisher id itself, so publishing another shortcut with the same id
        // replaces this one.
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, String.valueOf(publisherInfo.getId()))
                .setShortLabel(publisherInfo.getName())
                .setLongLabel(publisherInfo.getName())
                .setIcon(Icon.createWithResource(context, R.drawable.ic_add_accent_24px))
                .setIntents(intents)
                .build();

        return shortcut;
    }

    private static ShortcutInfo createNotifyShortcut(
            Context context,
            ReportHelper.PublisherInfo publisherInfo) {
        Intent addIntent = new Intent(context, PublisherListActivity.class);
        addIntent.setAction(Intent.ACTION_VIEW);
        addIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        publisherInfo.putInIntent(addIntent);
        addIntent.putExtra("com.service.report.notify", true);

        Intent[] intents = new Intent[]{addIntent};

        // Taking -1000 minus the publisher id keeps this id apart from the plain shortcut's id for
        // any id >= 0; id 5 gives "-1005" next to "5".
        ShortcutInfo shortcut = new ShortcutInfo
                .Builder(context, String.valueOf(-1000L - publisherInfo.getId()))
                .setShortLabel(context.getString(R.string.shortcut_notify))
                .setLongLabel(context.getString(R.string.shortcut_notify))
                .setIcon(Icon.createWithResource(context, R.drawable.ic_export_accent_24dp))
                .setIntents(intents)
                .build();

        return shortcut;
    }

    private StringBuilder buildSelectQuery(String connect) {
        return buildSelectJoin(returnVisitsTable().toString(), connect);
    }

    /**
     * query supplies the leading columns, and connect is pasted raw after thumbnailUri, so it must
     * be empty or start with a comma.
     */
    private StringBuilder buildSelectJoin(String query, String connect) {
        StringBuilder select = new StringBuilder();
        select.append(" SELECT ");
        select.append(query);
        select.append(",");
        select.append(queryInterested());
        select.append(" AS ");
        select.append("FullName");
        select.append(",");
        select.append("interested");
        select.append(".");
        select.append("IdContact");
        select.append(" AS ");
        select.append("IdContact");
        select.append(",");
        select.append("interested");
        select.append(".");
        select.append("thumbnailUri");
        select.append(" AS ");
        select.append("thumbnailUri");
        select.append(connect);
        select.append(" FROM ");
        select.append("returnvisits");
        select.append("  ");
        // The LEFT OUTER JOIN keeps return visits without a matching interested row; for those,
        // FullName, IdContact and thumbnailUri are NULL.
        select.append("LEFT OUTER JOIN");
        select.append(" ");
        select.append("interested");
        select.append(" ON ");
        select.append("returnvisits");
        select.append(".");
        select.append("idInterested");
        select.append("=");
        select.append("interested");
        select.append(".");
        select.append("_id");
        return select;
    }

    private ContentValues buildMonthValues(
            CalendarDate date,
            Integer books,
            Integer brochures,
            Integer magazines,
            Integer placements,
            Integer video,
            int hours,
            int minutes,
            Integer returnVisits,
            Integer bibleStudies,
            int pioneerReport,
            String notes) {
        ContentValues values = new ContentValues();
        // Before 2016 only placements and video are zeroed, and null books, brochures or magazines
        // are stored as NULL. From 2016 the three are folded into placements when placements is
        // null or 0, then zeroed. For example, books 2, brochures 3 and magazines 1 with
        // placements 0 give placements 6, while a nonzero placements is kept and the three are
        // dropped.
        if (date.year < 2016) {
            placements = 0;
            video = 0;
        } else {
            if (books == null) {
                books = 0;
            }
            if (brochures == null) {
                brochures = 0;
            }
            if (magazines == null) {
                magazines = 0;
            }
            if (placements == null || placements == 0) {
                placements = books + brochures + magazines;
            }
            books = 0;
            brochures = 0;
            magazines = 0;
        }

        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("Books", books);
        values.put("Brochures", brochures);
        values.put("Magazines", magazines);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);
        values.put("PioneerReport", pioneerReport);
        // Notes is never stored as NULL here, but ReturnVisits and BibleStudies may be.
        values.put("Notes", notes == null ? "" : notes);
        return values;
    }

    private ContentValues buildReturnVisitValues(
            Long idInterested,
            CalendarDate date,
            String hour,
            String description,
            int returnVisit,
            int bibleStudy,
            CalendarDate next,
            String hourNext,
            String descriptionNext,
            String notes) {
        ContentValues values = new ContentValues();
        values.put("idInterested", idInterested);
        values.put("ReturnVisit", returnVisit);
        values.put("BibleStudy", bibleStudy);

        date.writeTo(values);
        values.put("Hour", hour);
        values.put("Description", description);

        next.writeTo(values, "Next");
        values.put("HourNext", hourNext);
        values.put("DescriptionNext", descriptionNext);

        values.put("Notes", notes);

        return values;
    }

    private ContentValues buildServiceValues(
            long idPublisher,
            CalendarDate date,
            int hours,
            int minutes,
            int hoursLdc,
            int minutesLdc,
            int miles,
            int books,
            int brochures,
            int magazines,
            int placements,
            int video,
            int returnVisits,
            int bibleStudies,
            int isMonthly,
            int pioneerReport,
            String notes) {
        ContentValues values = new ContentValues();

        // DATA
        date.writeTo(values);

        // IF LDC FILLED THEN THE OTHER VALUES ARE ZERO
        final boolean filledLdc = isMonthly == 0 && (hoursLdc > 0 || minutesLdc > 0);
        // LDC time only counts for rows that are not monthly, and when it is set every count is
        // forced to zero. Otherwise, before 2016 placements and video are zeroed, and from 2016 on
        // books, brochures and magazines are zeroed.
        if (filledLdc) {
            returnVisits = 0;
            bibleStudies = 0;
            books = 0;
            brochures = 0;
            magazines = 0;
            placements = 0;
            video = 0;
        } else if (date.year < 2016) {
            placements = 0;
            video = 0;
        } else {
            books = 0;
            brochures = 0;
            magazines = 0;
        }

        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("HoursLDC", hoursLdc);
        values.put("MinutesLDC", minutesLdc);
        values.put("Miles", miles);

        values.put("Books", books);
        values.put("Brochures", brochures);
        values.put("Magazines", magazines);
        values.put("Placements", placements);
        values.put("Video", video);

        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);

        values.put("PioneerReport", pioneerReport);
        // Monthly rows write notes and the goal to other storage while the values are being built,
        // so calling this method writes even if the returned values are never stored.
        if (isMonthly == 1) {
            saveNotes(date.year, date.month, notes, publisher.getId());
            saveGoal(date.year, date.month, pioneerReport);
        } else if (idPublisher != -1 || returnVisits > 0 || bibleStudies > 0) {
            // This runs for any idPublisher other than -1, or when counts survive the zeroing
            // above, so with idPublisher -1 and LDC time no names are collected. Rows with
            // BibleStudy 1 go to studies and all others to visits; each name is added as ", name"
            // and the leading separator is cut afterwards.
            StringBuilder visits = new StringBuilder();
            StringBuilder studies = new StringBuilder();
            Cursor cursor = queryReturnVisits(idPublisher, "BibleStudy");
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int indexStudy = cursor.getColumnIndex("BibleStudy");
                    int indexName = cursor.getColumnIndex("FullName");
                    do {
                        int study = cursor.getInt(indexStudy);
                        if (study == 1) {
                            studies.append(", ");
                            studies.append(cursor.getString(indexName));
                        } else {
                            visits.append(", ");
                            visits.append(cursor.getString(indexName));
                        }
                    } while (cursor.moveToNext());
                }
                values.put("ReturnVisitsNames", trimLeadingSeparator(visits));
                values.put("BibleStudiesNames", trimLeadingSeparator(studies));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        values.put("IsMonthly", isMonthly);
        values.put("Notes", notes);

        // VALORES PRONTOS
        return values;
    }

    private Cursor queryReturnVisits(long idPublisher, String columns) {
        // connect adds a constant Next column of 0 after the joined columns.
        StringBuilder query = buildSelectJoin(columns, ", 0 AS " + "Next");
        query.append(" WHERE ");
        query.append("returnvisits");
        query.append(".");
        query.append("idService");
        query.append("=?");

        String[] params;
        // With -1 only rows whose idService equals -1 match. Any other id also matches rows with
        // idService -1, which is bound as the second parameter.
        if (idPublisher == -1) {
            params = new String[1];
        } else {
            params = new String[2];

            params[1] = CommonHelper.integerToString(-1);

            query.append(" OR ");
            query.append("returnvisits");
            query.append(".");
            query.append("idService");
            query.append("=?");
        }

        // params[0] binds the first placeholder in both query shapes.
        params[0] = CommonHelper.longToString(idPublisher);

        // The newest Hour comes first, and rows with equal Hour fall back to the higher _id.
        query.append(" ORDER BY ");
        query.append("Hour");
        query.append(" DESC, ");
        query.append("returnvisits");
        query.append(".");
        query.append("_id");
        query.append(" DESC");

        return queryRaw(query.toString(), params);
    }

    private Cursor queryReports(
            CalendarDate date,
            int tipoRelatorio,
            boolean withBaptized,
            boolean withAppointed,
            boolean withOthers) {
        CalendarDate linkPeriod = null;
        // For type 11 the window starts 36 months before today, with month forced to 8 and day to
        // 1. The year is not adjusted here, unlike the fallback below.
        if (tipoRelatorio == 11) {
            linkPeriod = DateUtils.today();
            linkPeriod.addMonths(-36);
            linkPeriod.month = 8;
            linkPeriod.day = 1;
        }

        Cursor cursor = queryMonthlyReport(date, tipoRelatorio, withBaptized, withAppointed, withOthers, linkPeriod);
        // A null cursor is returned as is, with no fallback.
        if (cursor != null && cursor.getCount() == 0) {
            if (tipoRelatorio == 11) {
                // For example, a latest period of year 2020 month 5 becomes 2019 month 5, and
                // since 5 < 8 it becomes year 2018 month 8 day 1. If no latest period exists, the
                // empty cursor is returned.
                linkPeriod = getLatestPeriod();
                if (!linkPeriod.isEmpty()) {
                    linkPeriod.addMonths(-12);
                    if (linkPeriod.month < 8) {
                        linkPeriod.year--;
                    }
                    linkPeriod.month = 8;
                    linkPeriod.day = 1;

                    // The first cursor is closed before it is replaced so it does not stay open.
                    cursor.close();
                    cursor = queryMonthlyReport(date, tipoRelatorio, withBaptized, withAppointed, withOthers, linkPeriod);
                }
            }
        }
        return cursor;
    }

    private boolean hasBaseTables(Context context, SQLiteDatabase database) {
        boolean result = migrateContacts(context, database, "publishers");
        // &= does not short-circuit, so the interested table is checked even when the publishers
        // check fails.
        result &= migrateContacts(context, database, "interested");

        return result;
    }

    private ContentValues buildInterestedValues(
            String firstName,
            String lastName,
            String idContact,
            String thumbnailUri,
            Long idGroup,
            Integer notifyInterested,
            Integer favorite,
            Integer disabled,
            String mobileNumber,
            String homeNumber,
            String workNumber,
            String email,
            EditTextPlace mailingPlace,
            String notes) {
        // A group id of 0 is stored as NULL.
        if (idGroup == 0) {
            idGroup = null;
        }

        ContentValues values = new ContentValues();
        values.put("FirstName", trimOrNull(firstName));
        values.put("LastName", trimOrNull(lastName));
        values.put("IdContact", idContact);
        values.put("thumbnailUri", thumbnailUri);
        values.put("idGroup", idGroup);
        values.put("Disabled", disabled);
        values.put("Student", notifyInterested);
        values.put("Favorite", favorite);
        values.put("PhoneMobile", mobileNumber);
        values.put("PhoneHome", homeNumber);
        values.put("PhoneWork", workNumber);
        values.put("Email", email);

        // mailingPlace writes its own columns into the same values.
        mailingPlace.saveToValues(values);

        values.put("Notes", notes);

        return values;
    }

    /**
     * This binds five parameters in order: publisher id, first year, first month, second year,
     * second month. Rows match from the first month onward in the first year, or before the second
     * month in the second year; with 2020, 8, 2021, 8 that covers month 8 of 2020 through month 7
     * of 2021.
     */
    private StringBuilder serviceWhereClause() {
        StringBuilder where = new StringBuilder();

        // MESMO PUBLICANTE
        // TODOS OS REGISTROS NO MES DA DATA AFTER
        // + TODOS OS REGISTROS NO MES DA DATA BEFORE
        where.append("service");
        where.append(".");
        where.append("idPublisher");
        where.append("=?");

        where.append(" AND (");

        where.append("(");
        where.append("service");
        where.append(".");
        where.append("Year");
        where.append("=?");
        where.append(" AND ");
        where.append("service");
        where.append(".");
        where.append("Month");
        where.append(">=?");
        where.append(")");

        where.append(" OR ");

        where.append("(");
        where.append("service");
        where.append(".");
        where.append("Year");
        where.append("=?");
        where.append(" AND ");
        where.append("service");
        where.append(".");
        where.append("Month");
        where.append("<?");
        where.append(")");

        where.append(")");

        return where;
    }

    // true when at least one of the last six reports before September of the year exists
    // and every one of them has PioneerReport -1
    private boolean hasPioneerReport(int year, long idPublisher) {
        boolean result = false;
        Cursor cursor = null;
        try {
            ProjectionBuilder select = new ProjectionBuilder("service");
            select.addAliased("service", "PioneerReport", "PioneerReport");
            select.addAliased("service", "Month", "Month");
            select.addAliased("service", "Year", "Year");
            String query = select.toString();

            // GROUP BY keeps one row for each distinct PioneerReport, Year and Month, so a month
            // holding two different PioneerReport values takes two of the six slots. The
            // parameters bind in order: publisher, year, year, then 8 as the month bound.
            cursor = queryRaw(
                    " SELECT " + query +
                            " FROM service" +
                            " WHERE idPublisher=? " +
                            "  AND (Year<? " +
                            " Or (Year=? And Month<?)) " +
                            " GROUP BY service.PioneerReport,service.Year,service.Month" +
                            " ORDER BY service.Year DESC,service.Month DESC " +
                            " LIMIT 6",
                    new String[]{
                            String.valueOf(idPublisher),
                            String.valueOf(year),
                            String.valueOf(year),
                            String.valueOf(8)});
            // Walking backward from the last row starts at the oldest of the six newest months.
            // The first row whose PioneerReport is not -1 returns false, and an empty result
            // leaves result false.
            if (cursor != null && cursor.moveToLast()) {
                int indexPioneer = cursor.getColumnIndex("PioneerReport");
                do {
                    int pioneer = cursor.getInt(indexPioneer);
                    if (pioneer != -1) {
                        return false;
                    }
                    result = true;
                } while (cursor.moveToPrevious());
            }
        } catch (Exception exception) {
            ErrorHandler.handleError(exception, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    private ContentValues buildContactValues(
            Integer idChat,
            String firstName,
            String lastName,
            String idContact,
            String thumbnailUri,
            Long idGroup,
            Integer pioneer,
            Integer servant,
            Integer elder,
            CalendarDate birth,
            Integer female,
            CalendarDate baptism,
            Integer anointed,
            Integer disfellowshipped,
            int disabled,
            String mobilePhone,
            String homePhone,
            String workPhone,
            String email,
            String street,
            String suburb,
            String notes) {
        ContentValues values = new ContentValues();

        if (idChat != null) {
            values.put("Numero", idChat);
        }

        String sortName = CommonHelper.formatTwoStrings(context, firstName, lastName);
        String firstNameSql = null;
        String middleNameSql = null;
        String lastNameSql = null;

        // Splitting on single spaces means doubled spaces produce empty name parts.
        String[] names = sortName.split(" ");

        // In last-name-first order, "Silva Ana Maria" gives last Silva, middle Ana and first
        // Maria. In given-name-first order, "Ana Maria Silva" gives first Ana, middle Maria and
        // last Silva.
        if (isLastNameFirst(context)) {
            if (names.length == 1) {
                lastNameSql = names[0];
            } else if (names.length == 2) {
                firstNameSql = names[1];
                lastNameSql = names[0];
            } else {
                // last name first, given name last, middle names between
                firstNameSql = names[names.length - 1];
                StringBuilder middleNamesSql = new StringBuilder();
                for (int i = 1; i < names.length - 1; i++) {
                    middleNamesSql.append(names[i]);
                    middleNamesSql.append(" ");
                }
                middleNameSql = middleNamesSql.toString().trim();
                lastNameSql = names[0];
            }
        } else {
            if (names.length == 1) {
                firstNameSql = names[0];
            } else if (names.length == 2) {
                firstNameSql = names[0];
                lastNameSql = names[1];
            } else {
                // given name first, last name last, middle names between
                firstNameSql = names[0];
                StringBuilder middleNamesSql = new StringBuilder();
                for (int i = 1; i < names.length - 1; i++) {
                    middleNamesSql.append(names[i]);
                    middleNamesSql.append(" ");
                }
                middleNameSql = middleNamesSql.toString().trim();
                lastNameSql = names[names.length - 1];
            }
        }
        firstNameSql = trimOrNull(firstNameSql);
        middleNameSql = trimOrNull(middleNameSql);
        lastNameSql = trimOrNull(lastNameSql);

        values.put("FirstName", firstNameSql);
        values.put("MiddleName", middleNameSql);
        values.put("LastName", lastNameSql);

        // Optional fields are put only when set, so on update the stored column keeps its value
        // and on insert it takes the column default.
        if (idContact != null) {
            values.put("IdContact", idContact);
        }
        if (thumbnailUri != null) {
            values.put("thumbnailUri", thumbnailUri);
        }
        if (idGroup == 0) {
            idGroup = null;
        }
        if (idGroup != null) {
            values.put("idGroup", idGroup);
        }
        if (pioneer != null) {
            values.put("Pioneer", pioneer);
        }
        if (servant != null) {
            values.put("Servant", servant);
        }
        if (elder != null) {
            values.put("Elder", elder);
        }
        if (anointed != null) {
            values.put("Anointed", anointed);
        }
        if (disfellowshipped != null) {
            values.put("disfellowshipped", disfellowshipped);
        }
        values.put("Disabled", disabled);
        // Deaf and Blind are always written as 0, replacing any stored value.
        values.put("Deaf", 0);
        values.put("Blind", 0);
        if (!birth.isEmpty()) {
            birth.writeTo(values, "Birth");
        }
        if (!baptism.isEmpty()) {
            baptism.writeTo(values, "Bapt");
        }
        if (female != null) {
            values.put("SexMF", female);
        }
        if (!StringUtils.isEmpty(mobilePhone)) {
            values.put("PhoneMobile", mobilePhone);
        }
        if (!StringUtils.isEmpty(homePhone)) {
            values.put("PhoneHome", homePhone);
        }
        if (!StringUtils.isEmpty(workPhone)) {
            values.put("PhoneWork", workPhone);
        }
        if (!StringUtils.isEmpty(email)) {
            values.put("Email", email);
        }
        if (!StringUtils.isEmpty(street)) {
            values.put("Street", street);
        }
        if (!StringUtils.isEmpty(suburb)) {
            values.put("City", suburb);
        }
        if (!StringUtils.isEmpty(notes)) {
            values.put("Notes", notes);
        }
        return values;
    }

    /**
     * Results are grouped per publisher and month with their notes and goals. For report type 11
     * without groups, the rows are interleaved with service-year header rows.
     */
    private Cursor queryMonthlyReport(DateUtils.CalendarDate monthDate, int reportType, boolean allPublishers, boolean includeGroups, boolean ascending, DateUtils.CalendarDate rangeEnd) {
        StringBuilder whereClause = new StringBuilder(serviceClause(monthDate, reportType));
        String[] args = getDateArgs(monthDate, reportType);
        String direction = ascending ? "" : " DESC";
        // The all-publishers branch returns plain rows and ignores includeGroups and the
        // report-type-11 end date. Its rows are ordered by Year, Month, Day and _id, all in the
        // chosen direction.
        if (allPublishers) {
            return queryFull(false, "service", serviceTable().toArray(), whereClause.toString(), args, null, null, "Year".concat(direction).concat(",").concat("Month").concat(direction).concat(",").concat("Day").concat(direction).concat(",").concat("_id").concat(direction), null);
        }
        // This keeps rows that are monthly or dated before today. Its date arguments follow the
        // service-period arguments, matching the placeholder order.
        if (includeGroups && !ReportHelper.isDefaultProfile(this.context)) {
            whereClause.append(" AND (");
            whereClause.append("IsMonthly");
            whereClause.append("=1 Or ");
            whereClause.append(DatabaseHelper.dateBefore("service"));
            whereClause.append(")");
            args = DatabaseHelper.mergeArgs(args, DatabaseHelper.dateArgs6(DateUtils.today()));
        }
        ProjectionBuilder builder = new ProjectionBuilder("service");
        builder.addAliased("service", "Month", "Month");
        builder.addAliased("service", "Year", "Year");
        builder.addAliased("service", "idPublisher", "idPublisher");
        builder.addExpression(" 1 ", "Header");
        builder.addAliased("service", "IsMonthly", "IsMonthly");
        builder.addExpression("service".concat(".").concat("Year").concat(" + Case When ").concat("service").concat(".").concat("Month").concat(" <8 ").concat("    Then 0 Else 1 End "), yearServiceColumn);
        builder.addSumColumn("Hours");
        builder.addSumColumn("Minutes");
        builder.addSumColumn("HoursLDC");
        builder.addSumColumn("MinutesLDC");
        builder.addSumColumn("Miles");
        builder.addSumColumn("Magazines");
        builder.addSumColumn("Brochures");
        builder.addSumColumn("Books");
        builder.addSumColumn("Placements");
        builder.addSumColumn("Video");
        builder.addSumColumn("ReturnVisits");
        // For monthly rows the stored values are summed. Otherwise the query counts the distinct
        // interested people with a Bible-study return visit by the same publisher in the same
        // month and year.
        builder.addExpression("Case When ".concat("service").concat(".").concat("IsMonthly").concat("=1 ").concat(" Then SUM(").concat("service").concat(".").concat("BibleStudies").concat(")").concat(" Else ").concat("(Select ").concat("  Count(DISTINCT ").concat("idInterested").concat(")").concat("  From ").concat("returnvisits").concat("  Where ").concat("returnvisits").concat(".").concat("idPublisher").concat("=").concat("service").concat(".").concat("idPublisher").concat("    And ").concat("returnvisits").concat(".").concat("Month").concat("=").concat("service").concat(".").concat("Month").concat("    And ").concat("returnvisits").concat(".").concat("Year").concat("=").concat("service").concat(".").concat("Year").concat("    And ").concat("BibleStudy").concat("=1) END "), "BibleStudies");
        builder.addAliased("notes", "Notes", "Notes");
        builder.addAliased("goals", "Pioneer", "PioneerReport");
        builder.addAliased("goals", "Notes", "Goal");
        StringBuilder sql = new StringBuilder();
        // The end-date condition must be appended before the where clause is emitted and before
        // repeatArgs runs. Otherwise the two copies of the clause would not both carry it, and the
        // placeholders would not line up with their arguments.
        if (reportType == 11) {
            whereClause.append(" AND ").append(DatabaseHelper.dateAfterOrEqual("service"));
            args = DatabaseHelper.mergeArgs(args, DatabaseHelper.dateArgs6(rangeEnd));
        }
        sql.append(" SELECT ");
        sql.append(getNegativeMonthIdColumn());
        sql.append(builder.toString());
        sql.append(" FROM ");
        sql.append("service");
        sql.append(" LEFT OUTER JOIN ");
        sql.append("notes");
        sql.append(" ON ");
        sql.append("service");
        sql.append(".");
        sql.append("idPublisher");
        sql.append("=");
        sql.append("notes");
        sql.append(".");
        sql.append("idPublisher");
        sql.append(" AND ");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        sql.append("=");
        sql.append("notes");
        sql.append(".");
        sql.append("Month");
        sql.append(" AND ");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append("=");
        sql.append("notes");
        sql.append(".");
        sql.append("Year");
        sql.append(" LEFT OUTER JOIN ");
        sql.append("goals");
        sql.append(" ON ");
        sql.append("service");
        sql.append(".");
        sql.append("idPublisher");
        sql.append("=");
        sql.append("goals");
        sql.append(".");
        sql.append("idPublisher");
        sql.append(" AND ");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        sql.append("=");
        sql.append("goals");
        sql.append(".");
        sql.append("Month");
        sql.append(" AND ");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append("=");
        sql.append("goals");
        sql.append(".");
        sql.append("Year");
        sql.append(" WHERE ");
        sql.append(whereClause);
        sql.append(" GROUP BY ");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append(",");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        sql.append(",");
        sql.append("service");
        sql.append(".");
        sql.append("IsMonthly");
        sql.append(",");
        sql.append("service");
        sql.append(".");
        sql.append("idPublisher");
        sql.append(",");
        sql.append("notes");
        sql.append(".");
        sql.append("Notes");
        if (reportType == 11 && !includeGroups) {
            // Header rows (Header = 0) for the service years; the where clause is used twice, so its arguments are too
            ProjectionBuilder unionBuilder = new ProjectionBuilder();
            unionBuilder.addNullAs("idPublisher");
            unionBuilder.addExpression(" 0 ", "Header");
            unionBuilder.addNullAs("IsMonthly");
            unionBuilder.addExpression("Year".concat(" + Case When ").concat("Month").concat(" <8 ").concat("    Then 0 Else 1 End "), yearServiceColumn);
            unionBuilder.addNullAs("Hours");
            unionBuilder.addNullAs("Minutes");
            unionBuilder.addNullAs("HoursLDC");
            unionBuilder.addNullAs("MinutesLDC");
            unionBuilder.addNullAs("Miles");
            unionBuilder.addNullAs("Magazines");
            unionBuilder.addNullAs("Brochures");
            unionBuilder.addNullAs("Books");
            unionBuilder.addNullAs("Placements");
            unionBuilder.addNullAs("Video");
            unionBuilder.addNullAs("ReturnVisits");
            unionBuilder.addNullAs("BibleStudies");
            unionBuilder.addNullAs("Notes");
            unionBuilder.addNullAs("PioneerReport");
            unionBuilder.addNullAs("Goal");
            // UNION ALL pairs columns by position, so this select must list its columns in the
            // same order as the main select. That order is 0 for the id column, Month, Year, then
            // idPublisher, Header, IsMonthly, YearService, the sums, BibleStudies, Notes,
            // PioneerReport and Goal.
            sql.append(" UNION ALL ");
            sql.append(" SELECT DISTINCT ");
            sql.append("  0, ");
            sql.append("  7 AS ");
            sql.append("Month");
            sql.append(",");
            sql.append("Year");
            // Month 7 and this year shift put each header row first within its service year in
            // either direction. Ascending, month 3 of year 21 gives a header at year 20, month 7,
            // which sorts before month 9 of year 20. Descending, month 9 of year 20 gives year 21,
            // month 7, the highest position in service year 21.
            if (ascending) {
                sql.append(" - Case When ");
                sql.append("Month");
                sql.append(" <8 ");
                sql.append("    Then 1 Else 0 ");
            } else {
                sql.append(" + Case When ");
                sql.append("Month");
                sql.append(" <8 ");
                sql.append("    Then 0 Else 1 ");
            }
            sql.append("  End ");
            sql.append(" AS ");
            sql.append("Year");
            sql.append(",");
            sql.append(unionBuilder.toString());
            sql.append(" FROM (");
            sql.append(" SELECT DISTINCT ");
            sql.append("  0, ");
            sql.append("Month");
            sql.append(",");
            sql.append("Year");
            sql.append(",");
            sql.append(unionBuilder.toString());
            sql.append(" FROM ");
            sql.append("service");
            sql.append(" WHERE ");
            sql.append(whereClause);
            sql.append(" ORDER BY ");
            sql.append("Year");
            sql.append(" DESC");
            sql.append(",");
            sql.append("Month");
            sql.append(" DESC");
            sql.append(") ");
            args = duplicateArray(args);
        }
        // Header takes no direction, so when a header and a real month-7 row have the same Year,
        // the header (0) always sorts before the data row (1).
        sql.append(" ORDER BY ").append(yearServiceColumn).append(direction).append(",").append("Year").append(direction).append(",").append("Month").append(direction).append(",").append("Header");
        try {
            return queryRaw(sql.toString(), args);
        } catch (Exception exception) {
            // On failure the error is reported and null is returned, so callers must handle a null
            // cursor.
            ErrorHandler.handleError(exception, context);
            return null;
        }
    }

    private String buildReportSql(DateUtils.CalendarDate start, int monthCount, Integer publisherId, CommonHelper.GroupFilter groups, boolean grouped, boolean ascending, boolean allTimes, boolean pastOnly, List<String> argsOut) {
        String groupBy;
        String ordering;
        // When grouped, the result is GROUP BY Year, Month followed by ORDER BY Year, Month, each
        // DESC when descending. When ungrouped, no grouping or ordering is added.
        if (grouped) {
            groupBy = " GROUP BY ".concat("service").concat(".").concat("Year").concat(",").concat("service").concat(".").concat("Month");
            ordering = groupBy.concat(" ORDER BY ").concat("service").concat(".").concat("Year");
            if (!ascending) {
                ordering = ordering.concat(" DESC");
            }
            groupBy = ordering.concat(",").concat("service").concat(".").concat("Month");
            if (!ascending) {
                groupBy = groupBy.concat(" DESC;");
            }
            ordering = groupBy;
        } else {
            ordering = "";
        }
        ProjectionBuilder builder = new ProjectionBuilder("service");
        builder.addSumColumn("Hours");
        builder.addSumColumn("Minutes");
        builder.addSumColumn("HoursLDC");
        builder.addSumColumn("MinutesLDC");
        builder.addSumColumn("Miles");
        builder.addSumColumn("Magazines");
        builder.addSumColumn("Brochures");
        builder.addSumColumn("Books");
        builder.addSumColumn("Placements");
        builder.addSumColumn("Video");
        builder.addSumColumn("ReturnVisits");
        if (grouped) {
            builder.addColumn("Year");
            builder.addColumn("Month");
        }
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(builder.toString());
        // Monthly rows contribute their stored BibleStudies. Other rows are counted from return
        // visits marked as Bible studies.
        sql.append(", Sum(Case When ");
        sql.append("service");
        sql.append(".");
        sql.append("IsMonthly");
        sql.append("=1 then ");
        sql.append("BibleStudies");
        sql.append(" else 0 end) ");
        sql.append("  + ");
        sql.append("  (Select Count(DISTINCT ");
        sql.append("idInterested");
        // Across several months the key includes year and month, so one person counts once per
        // month. Person 5 studying in months 3 and 4 yields two keys and adds 2. For a single
        // month the id alone is enough.
        if (monthCount != 1) {
            sql.append(" || '.' || ");
            sql.append("returnvisits");
            sql.append(".");
            sql.append("Year");
            sql.append(" || '.' || ");
            sql.append("returnvisits");
            sql.append(".");
            sql.append("Month");
        }
        sql.append(")");
        sql.append("   From ");
        sql.append("returnvisits");
        // Arguments go into argsOut in the order their placeholders appear in the text. This
        // covers the returnvisits join, then the range, then the service join, then the period,
        // then today. Any reordering of the SQL must move the matching addArgs call with it.
        sql.append(buildServiceWhere(start, monthCount, publisherId, groups, argsOut, "returnvisits"));
        sql.append("     And ");
        sql.append("BibleStudy");
        sql.append("=1");
        sql.append(" And ");
        if (grouped) {
            sql.append("returnvisits");
            sql.append(".");
            sql.append("Year");
            sql.append("=");
            sql.append("service");
            sql.append(".");
            sql.append("Year");
            sql.append(" And ");
            sql.append("returnvisits");
            sql.append(".");
            sql.append("Month");
            sql.append("=");
            sql.append("service");
            sql.append(".");
            sql.append("Month");
        } else {
            sql.append(buildReturnVisitsClause(start, monthCount));
            addAll(argsOut, getRangeArgs(start, monthCount));
        }
        sql.append("   ) As ");
        sql.append("BibleStudies");
        // With a publisher, ReportCount counts distinct publishers. With allTimes and no
        // publisher, it counts distinct Month values. Otherwise the column is absent.
        if (publisherId != null) {
            sql.append(", Count(DISTINCT ");
            sql.append("service");
            sql.append(".");
            sql.append("idPublisher");
            sql.append(") AS ");
            sql.append("ReportCount");
        } else if (allTimes) {
            sql.append(", Count(DISTINCT ");
            sql.append("Month");
            sql.append(") AS ");
            sql.append("ReportCount");
        }
        sql.append(" FROM ");
        sql.append("service");
        sql.append(buildServiceWhere(start, monthCount, publisherId, groups, argsOut, "service"));
        if (publisherId != null) {
            sql.append("   AND ");
            sql.append(pioneerReportNotEqualClause());
            sql.append(buildFilter("service", start, monthCount));
            addAll(argsOut, getDisplayArgs(start, monthCount));
        }
        // This limits the totals to rows dated before today, and its arguments come last.
        if (pastOnly) {
            sql.append(" AND ");
            sql.append(DatabaseHelper.dateBefore("service"));
            addAll(argsOut, DatabaseHelper.dateArgs6(DateUtils.today()));
        }
        sql.append(ordering);
        return sql.toString();
    }

    private boolean hasAdjustments(DateUtils.CalendarDate start) {
        // True only when HasData is exactly 1. The default of 0 covers a month with no adjustments
        // row.
        return countOfWhere("adjustments", "HasData", getYearMonthWhere(), getMonthArgs(start), 0) == 1;
    }

    /**
     * Returns one row per month, oldest first. Both appendPublisherFilter calls append to argsOut
     * in the order their text appears.
     */
    private String buildBibleStudiesSql(DateUtils.CalendarDate start, DateUtils.CalendarDate end, List<String> argsOut) {
        ProjectionBuilder builder = new ProjectionBuilder("service");
        builder.addSumColumn("Hours");
        builder.addSumColumn("Minutes");
        builder.addSumColumn("HoursLDC");
        builder.addSumColumn("MinutesLDC");
        builder.addSumColumn("Miles");
        builder.addSumColumn("Magazines");
        builder.addSumColumn("Brochures");
        builder.addSumColumn("Books");
        builder.addSumColumn("Placements");
        builder.addSumColumn("Video");
        builder.addSumColumn("ReturnVisits");
        builder.addColumn("Year");
        builder.addColumn("Month");
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        sql.append(builder.toString());
        sql.append(", Sum(Case When ");
        sql.append("service");
        sql.append(".");
        sql.append("IsMonthly");
        sql.append("=1 then ");
        sql.append("BibleStudies");
        sql.append(" else 0 end) ");
        sql.append("  + ");
        sql.append("  (Select Count(DISTINCT ");
        sql.append("idInterested");
        sql.append(" || '.' || ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("Year");
        sql.append(" || '.' || ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("Month");
        sql.append(")");
        sql.append("   From ");
        sql.append("returnvisits");
        sql.append(buildPublisherRangeWhere(start, end, argsOut, "returnvisits"));
        sql.append("     And ");
        sql.append("BibleStudy");
        sql.append("=1");
        sql.append("     And ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("Year");
        sql.append("=");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append("     And ");
        sql.append("returnvisits");
        sql.append(".");
        sql.append("Month");
        sql.append("=");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        sql.append("   ) As ");
        sql.append("BibleStudies");
        sql.append(" FROM ");
        sql.append("service");
        sql.append(buildPublisherRangeWhere(start, end, argsOut, "service"));
        sql.append(" GROUP BY ");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append(",");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        sql.append(" ORDER BY ");
        sql.append("service");
        sql.append(".");
        sql.append("Year");
        sql.append(",");
        sql.append("service");
        sql.append(".");
        sql.append("Month");
        return sql.toString();
    }

    /**
     * True when a service row with a positive _id exists for the current publisher on that exact
     * day. The publisher must be set before calling.
     */
    public boolean hasReportRecord(DateUtils.CalendarDate date) {
        String[] args = {
                String.valueOf(publisher.getId()),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
        String where = "idPublisher".concat("=?").concat(" AND ").concat("Year").concat("=?").concat(" AND ").concat("Month").concat("=?").concat(" AND ").concat("Day").concat("=?");
        return selectLongArgs("service", "_id", where, args) > 0;
    }

    /**
     * Only year and month are compared, so any day of the current month is not past. If today is
     * in month 5, month 4 of the same year is past and month 5 is not.
     */
    public static boolean isPastDate(DateUtils.CalendarDate date) {
        DateUtils.CalendarDate today = DateUtils.today();
        return date.year < today.year || (date.year == today.year && date.month < today.month);
    }

    @Override
    public boolean hasData() {
        // Publishers besides the default publisher 0, or reports: the sample interested persons
        // are there from the start.
        return countRows("SELECT (SELECT Count(*) FROM publishers WHERE _id<>?) + (SELECT Count(*) FROM service)", new String[]{"0"}) > 0;
    }

    @Override
    public boolean needsContactsPermission() {
        // Existence of either table is enough.
        return hasContactId(context, database, "publishers") || hasContactId(context, database, "interested");
    }

    public void setCallback(ReportHelper.PublisherInfo publisherInfo) {
        this.publisher = publisherInfo;
    }

    public ReportDatabase open() {
        withVersion(1111);
        return this;
    }

    /** Marks all active students as favorites when there are fewer than seven of them. */
    protected void markFavoriteIfFew(Context context, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            final String where = "Student".concat("=?").concat(" AND ").concat("Disabled").concat("=?");
            final String[] params = new String[] {"1", "0"};
            cursor = db.query("interested", new String[] {"_id"},
                    where, params, "", "", "");
            // Fewer than seven means 0 to 6 rows. The update reuses the same where and params, so
            // it touches exactly the rows counted.
            if (cursor != null && cursor.getCount() < 7) {
                final ContentValues values = new ContentValues();
                values.put("Favorite", 1);
                db.update("interested", values, where, params);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void updateState() {
        AlarmReceiver.scheduleReportFromPreferences(context);
        ReportDatabase.refreshNotifications(context, database);
    }

    public Cursor queryInterestedForReturnVisits(String listIds,
                                               long selectedGroup,
                                               int maxVisits,
                                               boolean student) {
        CommonHelper.GroupFilter filter = new CommonHelper.GroupFilter(selectedGroup);

        ProjectionBuilder select = new ProjectionBuilder("interested");
        select.addColumn("_id");
        select.addExpression(queryInterested(), "FullName");
        select.addAddressColumns();

        StringBuilder where = new StringBuilder();
        where.append(buildInterestedWhere(null, filter, maxVisits, Boolean.valueOf(student)));
        where.append(" AND Not ");
        where.append("dbl_NE_Latitude").append(" Is Null");
        if (!StringUtils.isEmpty(listIds)) {
            where.append(" AND ").append("_id").append(" IN (").append(listIds).append(")");
        }

        // These args must follow the placeholder order produced by buildInterestedWhere with the
        // same inputs.
        String[] params = getFilterArgs(null, filter, maxVisits, student);
        // The outer join keeps people who have no last return visit.
        String sql = " SELECT " + select.toString() +
                " FROM " + "interested" +
                "  LEFT OUTER JOIN " + "returnvisits" +
                " ON " + "interested" + "." + "LastReturnVisit" +
                "=" + "returnvisits" + "." + "_id" +
                " WHERE "+where;

        return queryRaw(sql, params);
    }

    public Cursor queryInterestedSearch(String word,
                                        String service,
                                        long selectedGroup,
                                        int maxVisits,
                                        Boolean student) {
        CommonHelper.GroupFilter filter = new CommonHelper.GroupFilter(selectedGroup);

        return queryInterested(
                word,
                buildInterestedWhere(service, filter, maxVisits, student),
                getFilterArgs(service, filter, maxVisits, student));
    }

    public Cursor queryInterestedSearchAll(String word,
                                        String service,
                                        Boolean student) {
        return queryInterested(
                word,
                buildInterestedWhere(service, null, 0, student),
                getFilterArgs(service, null, 0, student));
    }

    public boolean clearNextReturnVisit(long id) {
        ContentValues values = new ContentValues();
        new CalendarDate().writeTo(values, "Next");
        values.putNull("HourNext");

        return updateIdRow("returnvisits", values, id);
    }

    public Cursor queryInterestedWithReturnVisits(Boolean studies, CalendarDate next) {
        StringBuilder sql = new StringBuilder();

        sql.append(" SELECT ");
        sql.append("interested").append(".").append("_id").append(" AS ").append("_id").append(",");
        sql.append(queryInterested()).append(" AS ").append("FullName").append(",");
        sql.append("returnvisits").append(".").append("_id").append(" AS ").append("ReturnVisit");
        sql.append(" FROM ");
        sql.append("interested");
        sql.append("  LEFT OUTER JOIN ").append("returnvisits").append(" ON ");
        sql.append("returnvisits").append(".").append("idInterested").append("=").append("interested").append(".").append("_id");
        sql.append("   AND ").append("returnvisits").append(".").append("idService").append(" Is Null ");
        sql.append("   AND ").append(dayClause("returnvisits"));
        // The OR sits outside the parentheses. A row qualifies either by the student, favorite and
        // enabled flags, or by having a matching return visit.
        sql.append(" WHERE (").append("Student").append(" =? ");
        sql.append("   AND ").append("Favorite").append("=?");
        sql.append("   AND ").append("Disabled").append("=?").append(")");
        sql.append(" OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");

        List<String> params = new ArrayList<>();
        // The date arguments come first because dateClause sits in the ON clause, ahead of the
        // WHERE placeholders.
        addAll(params, dateArgs3(next));
        params.add(CommonHelper.booleanToString(studies));
        params.add("1");
        params.add("0");

        QueryBuilder order = new QueryBuilder("interested", true);
        order.addOrderDir("returnvisits", "_id", false);
        order.addNameOrder(context, Boolean.FALSE);

        sql.append(" ORDER BY ").append(order.toString());

        return queryFirst(sql.toString(), toStringArray(params));
    }

    public boolean validateUniqueDate(EditTextDate edtDate, SectionItem selectedGroup, long idEdit) {
        StringBuilder where = new StringBuilder();
        List<String> params = new ArrayList<>();
        where.append(dayClause("attendance"));
        where.append(" AND ").append("idGroup").append("=?");
        addAll(params, dateArgs3(edtDate.getDate()));
        params.add(CommonHelper.integerToString(Integer.valueOf(selectedGroup.getGroupId())));

        // An idEdit of -1 means a new record. Otherwise that row is excluded, so re-saving an
        // unchanged date passes.
        if (idEdit != -1) {
            where.append(" AND NOT ").append("_id").append("=?");
            params.add(String.valueOf(idEdit));
        }

        // A date already used by another attendance row of the group sets an error on the field,
        // focuses it and returns false.
        if (selectLongWhere("attendance", where.toString(), params) == 0) {
            edtDate.setError(null);
            return true;
        } else {
            edtDate.setError(context.getString(R.string.report_mensagem_data_utilizada));
            edtDate.requestFocus();
            return false;
        }
    }

    public Cursor queryAttendanceReport(SectionItem group,
                                        DateUtils.CalendarDate selectedDate,
                                        int mode,
                                        boolean ascending,
                                        boolean isAdmin) {

        String where = getAttendanceWhere(group, selectedDate, mode);
        String[] params = getServiceArgs(group, selectedDate, mode);

        String order = ascending ? "" : " DESC";

        StringBuilder sql = new StringBuilder();
        // Mode 1 returns raw detail rows. Other modes return per-month aggregates wrapped in
        // MonthlyReportCursor.
        if (mode == 1) {
            sql.append(" SELECT ").append(getAttendanceSelect());
            sql.append(",").append("Day").append(" AS ").append("DayofWeek");
            sql.append(", ").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
            sql.append(", 1 AS ").append("Header");
            sql.append(" FROM ").append("attendance");
            sql.append("   LEFT OUTER JOIN ").append("publishers_groups");
            sql.append(" ON ").append("attendance").append(".").append("idGroup");
            sql.append("=").append("publishers_groups").append(".").append("_id");
            sql.append(" WHERE ").append(where);

            if (isAdmin) {
                // one header row per meeting
                sql.append(" UNION ALL ");
                // This SELECT must match the first one by position. It has twelve columns, so
                // attendanceTable() must yield nine, with Meeting sixth; the union keeps the first
                // SELECT's column names.
                sql.append(" SELECT DISTINCT ");
                sql.append("  0, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("Meeting").append(", ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  null, ");
                sql.append("  0 ");
                sql.append(" FROM ").append("attendance");
                sql.append(" WHERE ").append(where);

                // The WHERE text appears twice in the union, so its arguments are repeated in the
                // same order.
                params = duplicateArray(params);
            }

            // The DESC suffix attaches only to Day, the last sort key. Meeting and Header stay
            // ascending, so each meeting's header row (Header 0) still comes before its detail
            // rows (Header 1) in either direction.
            sql.append(" ORDER BY ").append("Meeting").append(", ").append("Header").append(", ").append("Day");
            sql.append(order);

        } else {
            List<ReportResult> list = loadAttendanceEntries(group, selectedDate, mode);
            // Descending order here just reverses the month list.
            if (!ascending) {
                List<ReportResult> list2 = new ArrayList<>();
                for (int i = list.size() - 1; i >= 0; i--) {
                    list2.add(list.get(i));
                }
                list = list2;
            }
            return new MonthlyReportCursor(list);
        }

        return queryRaw(sql.toString(), params);
    }

    public Cursor queryMonthlyAttendance(SectionItem group, int dateStart, int dateEnd) {

        final StringBuilder where = new StringBuilder();
        where.append(" WHERE ((");
        where.append("Year").append("=?").append(" AND ");
        where.append("Month").append(">=8");
        where.append("  ) OR (");
        where.append("Year").append("=?").append(" AND ");
        where.append("Month").append("<8");
        where.append("  ) OR (");
        where.append("Year").append(">?").append(" AND ");
        where.append("Year").append("<?");
        where.append(" ))");

        final List<String> params = new ArrayList<>();
        params.add(String.valueOf(dateStart - 1));
        params.add(String.valueOf(dateEnd));
        params.add(String.valueOf(dateStart - 1));
        params.add(String.valueOf(dateEnd));

        // A group id of 0 means all groups, with no group filter.
        if (group.getGroupId() != 0) {
            where.append(" AND ").append("idGroup").append("=?");
            params.add(String.valueOf(group.getGroupId()));
        }

        final ProjectionBuilder select = new ProjectionBuilder("attendance");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("Day");
        select.addColumn("Meeting");
        select.addSumColumn("Attendance");

        final String sql = " SELECT " + select.toString() +
                " FROM " + "attendance" +
                where +
                " GROUP BY " + "Year" + "," + "Month" + "," + "Day" + "," + "Meeting" +
                " ORDER BY " + "Meeting" + "," + "Year" + "," + "Month";

        return queryList(sql, params);
    }

    public void disableNotifications(String tableName, long idInterested) {
        ContentValues values = new ContentValues();
        values.put("TurnedOffNotif", 1);
        updateIdRow(tableName, values, idInterested);
    }

    public boolean saveAdjustment(final CalendarDate date,
                                  final boolean hasData,
                                  final int reports, final int placements, final int video, final int hours, final int minutes, final int returnVisits, final int bibleStudies,
                                  final int reportsPA, final int placementsPA, final int videosPA, final int hoursPA, final int returnVisitsPA, final int bibleStudiesPA,
                                  final int reportsPR, final int placementsPR, final int videosPR, final int hoursPR, final int returnVisitsPR, final int bibleStudiesPR,
                                  final String notes ) {
        ContentValues values = new ContentValues();

        CommonHelper.boolToInt(hasData);
        values.put("HasData", hasData ? 1 : 0);

        values.put("ReportCount", reports);
        values.put("Placements", placements);
        values.put("Video", video);
        values.put("Hours", hours);
        values.put("Minutes", minutes);
        values.put("ReturnVisits", returnVisits);
        values.put("BibleStudies", bibleStudies);

        // Column names are the base name plus a public, mutable suffix, so changing PA_SUFFIX or
        // PR_SUFFIX changes the columns written. The PA and PR sets have no Minutes column.
        values.put("ReportCount".concat(PA_SUFFIX), reportsPA);
        values.put("Placements".concat(PA_SUFFIX), placementsPA);
        values.put("Video".concat(PA_SUFFIX), videosPA);
        values.put("Hours".concat(PA_SUFFIX), hoursPA);
        values.put("ReturnVisits".concat(PA_SUFFIX), returnVisitsPA);
        values.put("BibleStudies".concat(PA_SUFFIX), bibleStudiesPA);

        values.put("ReportCount".concat(PR_SUFFIX), reportsPR);
        values.put("Placements".concat(PR_SUFFIX), placementsPR);
        values.put("Video".concat(PR_SUFFIX), videosPR);
        values.put("Hours".concat(PR_SUFFIX), hoursPR);
        values.put("ReturnVisits".concat(PR_SUFFIX), returnVisitsPR);
        values.put("BibleStudies".concat(PR_SUFFIX), bibleStudiesPR);

        values.put("Notes", notes);

        return saveAdjustment(date, values);
    }

    /**
     * Turns the return visits of this service into Bible studies, or its Bible studies back into
     * return visits.
     */
    public boolean setBibleStudy(long id, boolean bibleStudy) {
        ContentValues values = new ContentValues();
        values.put(BibleStudyColumn, CommonHelper.boolToInt(bibleStudy));
        return updateWithList("returnvisits", values, buildServiceFilter(id, !bibleStudy).toString(), buildPublisherArgs(id));
    }

    public int countReturnVisits(long id, boolean students) {
        // Count of a column counts only its non-null values in the filtered rows.
        String sql = "SELECT Count(" + (students ? "BibleStudy" : "ReturnVisit") + ")" +
                " FROM " + "returnvisits" +
                " WHERE " + buildServiceFilter(id, students);

        // These args must follow the placeholders from buildServiceFilter for the same id.
        return countOfList(sql, buildPublisherArgs(id));
    }

    public Cursor queryGoals(final ReportHelper.Period period) {
        return queryCursor("goals",
                getGoalsSelect().toArray(),
                publisherMonthWhere(),
                getCurrentPublisherMonthArgs(period.year, period.month),
                null,
                null
        );
    }

    public Cursor queryInterestedGroups() {
        return queryByDate("interested_groups");
    }

    public Cursor queryAllInterestedGroups() {
        return queryGroupsFull("interested_groups");
    }

    public Cursor queryInterestedWithGroup(long id) {
        final StringBuilder sql = new StringBuilder();
        final ProjectionBuilder select = getInterestedSelect();

        sql.append(" SELECT ").append(select.toString());
        sql.append(",").append("interested_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        sql.append(" FROM ").append("interested");
        sql.append("  LEFT OUTER JOIN ").append("interested_groups");
        sql.append(" ON ").append("interested").append(".").append("idGroup");
        sql.append("=").append("interested_groups").append(".").append("_id");

        return queryById("interested", sql, id);
    }

    /**
     * Mode 1 charts the wider mode-3 range, but takes its totals only from the entry in the
     * selected month. Other modes add every month's weekly slots and counts together. Exceptions
     * are reported and the partial result is returned.
     */
    public ReportResult buildChartData(SectionItem group, CalendarDate selectedDate, int mode) {
        ReportResult result = new ReportResult();
        result.hall = group;
        result.period = selectedDate;
        result.displayType = mode;

        try {
            if (mode == 1) {
                List<ReportResult> subList = loadAttendanceEntries(group, selectedDate, 3);
                if (subList.size() > 0) {
                    result.startDate = subList.get(0).period;
                    result.midWeekEntries = new ArrayList<>();
                    result.weekEndEntries = new ArrayList<>();

                    Integer hours1, hours2;

                    for (ReportResult entry : subList) {
                        if (entry.period.isSameMonth(selectedDate)) {
                            result.midWeek = entry.midWeek;
                            result.weekEnd = entry.weekEnd;
                        }

                        hours1 = entry.midWeek.getAverage();
                        hours2 = entry.weekEnd.getAverage();
                        if (hours1 == null) {
                            hours1 = 0;
                        }
                        if (hours2 == null) {
                            hours2 = 0;
                        }

                        // x is the month offset from the first entry, so with gap months filled
                        // in, the bars stay evenly spaced. Months without data plot as 0.
                        float x = result.startDate.monthsUntil(entry.period);
                        result.midWeekEntries.add(new BarEntry(x, hours1));
                        result.weekEndEntries.add(new BarEntry(x, hours2));
                    }
                }

            } else {
                List<ReportResult> subList = loadAttendanceEntries(group, selectedDate, mode);
                if (subList.size() > 0) {
                    result.startDate = subList.get(0).period;
                    result.midWeekEntries = new ArrayList<>();
                    result.weekEndEntries = new ArrayList<>();

                    Integer hours1, hours2;
                    // Equals the slot count, 6.
                    int weeks = result.midWeek.firstValues.length;
                    for (ReportResult entry : subList) {
                        // Counts are summed too, so the combined average divides all weeks' totals
                        // by all weeks with data across the months.
                        result.midWeek.meetingCount = result.midWeek.meetingCount + entry.midWeek.meetingCount;
                        result.weekEnd.meetingCount = result.weekEnd.meetingCount + entry.weekEnd.meetingCount;

                        hours1 = entry.midWeek.getAverage();
                        hours2 = entry.weekEnd.getAverage();
                        if (hours1 == null) {
                            hours1 = 0;
                        }
                        if (hours2 == null) {
                            hours2 = 0;
                        }
                        float x = result.startDate.monthsUntil(entry.period);
                        result.midWeekEntries.add(new BarEntry(x, hours1));
                        result.weekEndEntries.add(new BarEntry(x, hours2));

                        for (int i = 0; i < weeks; i++) {
                            accumulateTotals(entry.midWeek, result.midWeek, i);
                            accumulateTotals(entry.weekEnd, result.weekEnd, i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }

        return result;
    }

    /**
     * Sums attendance per meeting and day, then folds it into one ReportResult per month, from the
     * first row's month through the last.
     */
    public List<ReportResult> loadAttendanceEntries(SectionItem group, CalendarDate month, int mode) {
        List<ReportResult> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            final String where = getAttendanceWhere(group, month, mode);
            final String[] params = getServiceArgs(group, month, mode);

            final ProjectionBuilder select = new ProjectionBuilder("attendance");
            select.addSumColumn("Attendance");
            select.addSumColumn("Attendance2");
            select.addColumn("Meeting");
            select.addDateColumns();

            String sql = " SELECT " + select.toString() +
                    " FROM attendance WHERE " + where +
                    " GROUP BY Meeting,Year,Month,Day ORDER BY Year,Month,Day";
            cursor = queryRaw(sql, params);

            if (cursor != null && cursor.moveToFirst()) {
                final int idx_Attendance = cursor.getColumnIndex("Attendance");
                final int idx_Attendance2 = cursor.getColumnIndex("Attendance2");
                final int idx_Meeting = cursor.getColumnIndex("Meeting");
                final int idx_Year = cursor.getColumnIndex("Year");
                final int idx_Month = cursor.getColumnIndex("Month");
                final int idx_Day = cursor.getColumnIndex("Day");

                // Starting one month before the first row makes the first iteration create the
                // entry for the first row's month, so entry is never null further down.
                CalendarDate date = new CalendarDate(cursor.getInt(idx_Year), cursor.getInt(idx_Month), 1);
                date.addMonths(-1);

                ReportResult entry = null;
                CalendarDate nextDate;
                ReportTotals totals;
                long lastId = -1;
                do {
                    nextDate = new CalendarDate(cursor.getInt(idx_Year), cursor.getInt(idx_Month), 1);
                    // This relies on rows being sorted by Year, Month, Day. It adds one entry per
                    // month up to the row's month, so gaps become empty entries. For example, rows
                    // in months 3 and 5 give entries for 3, 4 and 5, with 4 empty.
                    if (!date.isSameMonth(nextDate)) {
                        // one entry per month, including months without rows
                        do {
                            date.addMonths(1);
                            entry = new ReportResult();
                            entry.hall = group;
                            entry.period = date.copy();
                            entry.displayType = 1;
                            result.add(entry);
                        } while (nextDate.isAfter(date));
                        date = nextDate.copy();
                    }

                    // Meeting 0 goes to attendance; every other value goes to attendance2.
                    if (cursor.getInt(idx_Meeting) == 0) {
                        totals = entry.midWeek;
                    } else {
                        totals = entry.weekEnd;
                    }

                    int y = cursor.getInt(idx_Year);
                    int m = cursor.getInt(idx_Month);
                    int d = cursor.getInt(idx_Day);
                    // The week is zero-based and indexes the six-slot arrays. It is computed
                    // before the date check below. Any exception here is caught below, which stops
                    // the scan but keeps the entries already built.
                    int week = DateUtils.countWeeks(y, m, d) - 1;

                    // Month is zero-based, as in Calendar. A row outside month 0..11 or day 1..31
                    // opens its record for correction instead of being counted.
                    if (m < Calendar.JANUARY || m > Calendar.DECEMBER || d < 1 || d > 31) {
                        // invalid date: open the record so it can be corrected
                        long id = queryAttendanceTotal(new CalendarDate(y, m, d));
                        // This only suppresses repeats of the same id on consecutive rows. A
                        // non-adjacent repeat opens the screen again.
                        if (lastId != id) {
                            Intent intent = new Intent(context, AttendanceDetailSave.class);
                            final Bundle extras = ReportHelper.loadInterestedBundle(id, context);
                            intent.putExtra("idGroup", (int) extras.getLong("idGroup"));
                            intent.putExtra("GroupDesc", extras.getString("GroupDesc"));
                            intent.putExtra("Error", true);
                            intent.putExtras(extras);
                            context.startActivity(intent);
                            lastId = id;
                        }

                    } else {
                        // count rises only when a week first gets a value, so it counts weeks with
                        // data, not rows. Several days in the same week are summed into one slot.
                        if (totals.firstValues[week] == null) {
                            totals.meetingCount++;
                            totals.firstValues[week] = cursor.getInt(idx_Attendance);
                        } else {
                            totals.firstValues[week] = totals.firstValues[week] + cursor.getInt(idx_Attendance);
                        }
                        // secondValues never touch count, so averageMinutes divides by the weeks
                        // that have a first value.
                        if (totals.secondValues[week] == null) {
                            totals.secondValues[week] = cursor.getInt(idx_Attendance2);
                        } else {
                            totals.secondValues[week] = totals.secondValues[week] + cursor.getInt(idx_Attendance2);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public void saveMonthlyNotes(String notes, int year, int month) {
        // Nothing is written when saveNotes fails. Otherwise only monthly service rows are
        // updated.
        if (!saveNotes(year, month, notes, publisher.getId())) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("Notes", notes);
        updateRowsWith("service", values, publisherMonthWhere().concat(" AND ").concat("IsMonthly").concat("=1"), getCurrentPublisherMonthArgs(year, month));
    }

    /**
     * Returns the Month of the newest matching service row, or null when none matches.
     */
    public Integer getLatestServiceMonth(CalendarDate limit) {
        final String where = serviceClause(limit, 5);
        final String[] params = getDateArgs(limit, 5);
        // Year then Month descending, with a limit of 1, picks the latest row.
        final String order = "Year".concat(" DESC,").concat("Month").concat(" DESC");
        final String limitStr = "1";

        Cursor cursor = null;
        try {
            cursor = queryFull(
                    false,
                    "service",
                    new String[] {"Month"},
                    where,
                    params,
                    null,
                    null,
                    order,
                    limitStr
            );

            if (!cursor.moveToFirst()) {
                return null;
            }

            return cursor.getInt(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    public static final String YEAR_BAPT = "Year".concat("Bapt");
    public static final String YEAR_SERVICE = "Year".concat("Service");

    public Cursor getReturnVisits(long id, boolean bibleStudies) {
        // Newest row first with a limit of "1", so the cursor holds at most the one row with the
        // highest _id that matches the filter.
        return queryWithList("returnvisits", new String[]{"_id", "idService", "BibleStudy", "ReturnVisit", "IsNew"}, buildServiceFilter(id, bibleStudies).toString(), buildPublisherArgs(id), "_id".concat(" DESC"), "1");
    }

    public boolean saveMonthlyReport(DateUtils.CalendarDate calendarDate, int reportCount, int placements, int video,
            int hours, int minutes, int returnVisits, int bibleStudies, int reportCountPA, int placementsPA,
            int videoPA, int hoursPA, int returnVisitsPA, int bibleStudiesPA, int reportCountPR, int placementsPR,
            int videoPR, int hoursPR, int returnVisitsPR, int bibleStudiesPR, String notes, MonthReports monthReports) {
        // Reads the month's stored adjustments into a Bundle. When there are none, an empty Bundle
        // stands in, so every field starts from nothing.
        Cursor cursor = getAdjustments(calendarDate);
        Bundle bundle = CommonHelper.cursorToBundleClosing(cursor, true);
        if (bundle == null) {
            bundle = new Bundle();
        }
        ContentValues contentValues = new ContentValues();
        // every value is written, so each call runs whatever the earlier ones returned
        boolean hasData = putShiftedInt(contentValues, bundle, "ReportCount", reportCount);
        if (putShiftedInt(contentValues, bundle, "Placements", placements)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Video", video)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Hours", hours)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Minutes", minutes)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "ReturnVisits", returnVisits)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "BibleStudies", bibleStudies)) {
            hasData = true;
        }
        // The PA and PR columns are the base name plus PA_SUFFIX or PR_SUFFIX, for example "Hours"
        // becomes "HoursPA". Those two fields are public and not final, so changing them changes
        // the columns written here.
        if (putShiftedInt(contentValues, bundle, "ReportCount".concat(PA_SUFFIX), reportCountPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Placements".concat(PA_SUFFIX), placementsPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Video".concat(PA_SUFFIX), videoPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Hours".concat(PA_SUFFIX), hoursPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "ReturnVisits".concat(PA_SUFFIX), returnVisitsPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "BibleStudies".concat(PA_SUFFIX), bibleStudiesPA)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "ReportCount".concat(PR_SUFFIX), reportCountPR)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Placements".concat(PR_SUFFIX), placementsPR)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Video".concat(PR_SUFFIX), videoPR)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "Hours".concat(PR_SUFFIX), hoursPR)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "ReturnVisits".concat(PR_SUFFIX), returnVisitsPR)) {
            hasData = true;
        }
        if (putShiftedInt(contentValues, bundle, "BibleStudies".concat(PR_SUFFIX), bibleStudiesPR)) {
            hasData = true;
        }
        CommonHelper.boolToInt(hasData);
        // HasData is 1 when any of the nineteen increments reported data, and 0 otherwise.
        contentValues.put("HasData", Integer.valueOf(hasData ? 1 : 0));
        // A null notes value leaves Notes out of the values, so the stored notes are not
        // overwritten with null.
        if (notes != null) {
            contentValues.put("Notes", notes);
        }
        // changed mirrors HasData even if saveAdjustment then fails.
        if (monthReports != null) {
            monthReports.hasAdjustments = hasData;
        }
        return saveAdjustment(calendarDate, contentValues);
    }

    @Override
    public void updateCache() {
        updateShortcuts(this.context, this.database);
    }

    /**
     * One row per publisher, with service hours and minutes summed over the period that
     * buildPeriodWhere selects. The INNER JOIN drops publishers with no service rows in that
     * period. The LEFT OUTER JOIN keeps publishers that have no goal row, with Goal, Credit and
     * Notes null.
     */
    public Cursor queryServiceReport(long groupId, DateUtils.CalendarDate calendarDate) {
        List<String> oList = new ArrayList<>();
        String buildPeriodWhere = buildFilter("service", calendarDate, 5);
        String[] args1 = getDisplayArgs(calendarDate, 5);
        ProjectionBuilder selectBuilder = new ProjectionBuilder("service");
        selectBuilder.addAliased("publishers", "_id", "_id");
        selectBuilder.addSumColumn("Hours");
        selectBuilder.addSumColumn("Minutes");
        selectBuilder.addSumColumn("HoursLDC");
        selectBuilder.addSumColumn("MinutesLDC");
        // Goal and Credit are both read from goals.Hours.
        selectBuilder.addAliased("goals", "Hours", "Goal");
        selectBuilder.addAliased("goals", "Hours", "Credit");
        selectBuilder.addAliased("goals", "Notes", "Notes");
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(" SELECT ");
        stringBuilder.append(selectBuilder.toString());
        stringBuilder.append(",");
        stringBuilder.append(nameExpression(false));
        stringBuilder.append(" AS ");
        stringBuilder.append("FullName");
        stringBuilder.append(" FROM ");
        stringBuilder.append("publishers");
        stringBuilder.append(" INNER JOIN ");
        stringBuilder.append("service");
        stringBuilder.append(" ON ");
        stringBuilder.append("publishers");
        stringBuilder.append(".");
        stringBuilder.append("_id");
        stringBuilder.append("=");
        stringBuilder.append("service");
        stringBuilder.append(".");
        stringBuilder.append("idPublisher");
        stringBuilder.append(buildPeriodWhere);
        stringBuilder.append(" LEFT OUTER JOIN ");
        stringBuilder.append("goals");
        stringBuilder.append(" ON ");
        stringBuilder.append("publishers");
        stringBuilder.append(".");
        stringBuilder.append("_id");
        stringBuilder.append("=");
        stringBuilder.append("goals");
        stringBuilder.append(".");
        stringBuilder.append("idPublisher");
        stringBuilder.append(getYearMonthCondition("goals", calendarDate, 5));
        stringBuilder.append(" AND ");
        stringBuilder.append("goals");
        stringBuilder.append(".");
        stringBuilder.append("Pioneer");
        stringBuilder.append("=?");
        // Arguments must be added in the same order as their placeholders in the SQL text: first
        // the service period, then the goals month range, then the goals Pioneer value, then the
        // WHERE arguments, and last the group parameter.
        addAll(oList, args1);
        addAll(oList, getMonthRangeArgs(calendarDate, 5));
        oList.add(CommonHelper.integerToString(2));
        // For the current academic year, a publisher is picked by its own Pioneer column. For any
        // other year, it is picked by having a goals row with the same Pioneer value in the period
        // ending at the date built below.
        if (calendarDate.getAcademicYear() == DateUtils.today().getAcademicYear()) {
            stringBuilder.append(" WHERE ");
            stringBuilder.append("publishers");
            stringBuilder.append(".");
            stringBuilder.append("Pioneer");
            stringBuilder.append("=?");
            oList.add(String.valueOf(2));
        } else {
            // end of the following academic year
            DateUtils.CalendarDate x = new DateUtils.CalendarDate(calendarDate.getAcademicYear() + 1, 7, 31);
            stringBuilder.append(" WHERE ");
            stringBuilder.append("publishers");
            stringBuilder.append(".");
            stringBuilder.append("_id");
            stringBuilder.append(" IN (Select ");
            stringBuilder.append("idPublisher");
            stringBuilder.append(" From ");
            stringBuilder.append("goals");
            stringBuilder.append(" Where ");
            stringBuilder.append("Pioneer");
            stringBuilder.append("=?");
            stringBuilder.append(buildFilter("goals", x, 1));
            stringBuilder.append(")");
            oList.add(CommonHelper.integerToString(2));
            addAll(oList, getDisplayArgs(x, 1));
        }
        CommonHelper.GroupFilter groupFilter = new CommonHelper.GroupFilter(groupId);
        appendGroupCondition(stringBuilder, groupFilter);
        addGroupParam(oList, groupFilter);
        // goals.Hours and goals.Notes are part of the GROUP BY, so one publisher with several
        // matching goal rows yields several rows.
        stringBuilder.append(" GROUP BY ");
        stringBuilder.append("publishers");
        stringBuilder.append(".");
        stringBuilder.append("_id");
        stringBuilder.append(", ");
        stringBuilder.append("FullName");
        stringBuilder.append(",");
        stringBuilder.append("goals");
        stringBuilder.append(".");
        stringBuilder.append("Hours");
        stringBuilder.append(", ");
        stringBuilder.append("goals");
        stringBuilder.append(".");
        stringBuilder.append("Notes");
        stringBuilder.append(" ORDER BY ");
        stringBuilder.append("publishers");
        stringBuilder.append(".");
        stringBuilder.append("LastName");
        stringBuilder.append(", ");
        stringBuilder.append("publishers");
        stringBuilder.append(".");
        stringBuilder.append("FirstName");
        return queryList(stringBuilder.toString(), oList);
    }

    public boolean saveAttendance(long id, DateUtils.CalendarDate date, int attendance, Integer attendance2, String notes) {
        return updateIdRow("attendance", buildReportValues(date, attendance, attendance2, notes), id);
    }

    @Override
    public boolean importContacts() {
        return hasBaseTables(this.context, this.database);
    }

    /**
     * Inserts the named entry only when no interested row has that FirstName already, so repeated
     * calls add it at most once. The name is bound as an argument, while favorite is written into
     * the SQL as an integer.
     */
    protected void insertDefaultInterested(Context context, SQLiteDatabase database, int nameResId, int favorite) {
        Cursor cursor = null;
        try {
            String string = context.getString(nameResId);
            cursor = database.query("interested", new String[]{"_id"}, "FirstName".concat("=?"), new String[]{string}, "", "", "");
            if (cursor != null && cursor.getCount() == 0) {
                database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, " + favorite + ", 0)", new Object[]{string});
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public Cursor getPublishersWithGroups(long id, boolean isChecked) {
        return queryById("publishers",
                new StringBuilder().append(" SELECT ").append(createPublisherQuery(Boolean.valueOf(isChecked)).toString()).append(",")
                        .append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc")
                        .append(" FROM ").append("publishers").append("  LEFT OUTER JOIN ").append("publishers_groups")
                        .append(" ON ").append("publishers").append(".").append("idGroup").append("=")
                        .append("publishers_groups").append(".").append("_id"), id);
    }

    public boolean setInterestedGroup(long id, String group) {
        return insertValue("interested_groups", id, group);
    }

    public void lockMonth(DateUtils.CalendarDate calendarDate) {
        // Checking first keeps this method from adding a second row for a month that is already
        // locked.
        if (!isMonthLocked(calendarDate)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Year", Integer.valueOf(calendarDate.year));
            contentValues.put("Month", Integer.valueOf(calendarDate.month));
            insert("months_locked", contentValues);
        }
    }

    public Cursor searchPublishers(String query) {
        ProjectionBuilder selectBuilder = new ProjectionBuilder("publishers");
        selectBuilder.addColumn("_id");
        selectBuilder.addAliased(null, publishersName(this.context, false), "FullName");
        selectBuilder.addColumn("thumbnailUri");
        return queryFull(false, "publishers", selectBuilder.toArray(), stripYearPrefix(buildUserFilter("publishers", query, true)), buildArgs(query), null, null, "FullName", null);
    }

    public int getPioneerFlag(ReportHelper.Period period) {
        Cursor cursor = null;
        try {
            cursor = queryGoals(period);
            // Returns 0 when the query gives no cursor. The cursor is closed on every path.
            if (cursor == null || cursor.isBeforeFirst()) {
                return 0;
            }
            int columnIndex = cursor.getColumnIndex("Pioneer");
            return cursor.getInt(columnIndex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public boolean setInterestedFavorite(long id, int favorite) {
        ContentValues values = new ContentValues();
        values.put("Favorite", Integer.valueOf(favorite));
        // The message appears only after a successful update. Favorite 1 picks one message, and
        // any other value picks the other.
        if (updateIdRow("interested", values, id)) {
            ErrorHandler.showMessage(this.context, favorite == 1 ? 2131624216 : 2131624219);
            return true;
        }
        return false;
    }

    public String getNotes(ReportHelper.Period period) {
        // Needs publisher to be non-null, because its id is one of the query arguments.
        return selectString("notes", "Notes", publisherMonthWhere(), getPublisherMonthArgs(period.year, period.month, this.publisher.getId()));
    }

    public boolean saveInterested(long id, String firstName, String lastName, String email, String phone, Long groupId, Integer student, Integer favorite, Integer disabled, String street, String city, String region, String country, EditTextPlace editTextPlace, String notes) {
        return updateIdRow("interested", buildInterestedValues(firstName, lastName, email, phone, groupId, student, favorite, disabled, street, city, region, country, editTextPlace, notes), id);
    }

    /**
     * ids is written into the IN list as given, not bound. It must already be a comma-separated list
     * of ids, and an empty string produces "IN ()".
     */
    public Cursor getPublishersByIds(String orderBy, String ids, DateUtils.CalendarDate date, boolean isChecked) {
        StringBuilder stringBuilder = new StringBuilder("publishers");
        stringBuilder.append(".");
        stringBuilder.append("_id");
        stringBuilder.append(" IN (");
        stringBuilder.append(ids);
        stringBuilder.append(")");
        return queryPublishers(orderBy, date, stringBuilder, null, isChecked);
    }

    public Long getInterestedId(String name) {
        return selectLongByColumn("interested", queryInterested(), name, null);
    }

    private boolean updateText(String table, String notes, long id) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);
        return updateIdRow(table, values, id);
    }

    /**
     * Writes value into column on every row of table.
     */
    private boolean updateColumn(String table, String column, long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return updateRowsWith(table, values, null);
    }

    public boolean updateInterestedRecord(String notes, long id) {
        return updateText("interested", notes, id);
    }

    public Cursor getPublishersForReport(String orderBy, String query, CommonHelper.GroupFilter groupFilter, int reportType, DateUtils.CalendarDate calendarDate, Boolean isChecked) {
        return queryPublishers(orderBy, calendarDate, buildFilterClause(query, groupFilter, reportType, calendarDate, false), buildSelectionArgs(query, groupFilter, reportType, calendarDate, false), isChecked);
    }

    public long findPublisherId(String name) {
        // Returns -1 when no publisher's name expression equals name.
        return selectLongWith("publishers", "_id", nameExpression(true).concat("=?"), new String[]{name}, -1L);
    }

    public void resetReturnVisitNew(long serviceId) {
        // IsNew is set to 1 on every return visit row before the two reassign calls run.
        updateColumn("returnvisits", "IsNew", 1L);
        reassignReturnVisits(-1L, null);
        if (serviceId != -1L) {
            reassignReturnVisits(0L, Long.valueOf(serviceId));
        } else {
            reassignReturnVisits(0L, null);
        }
    }

    public Cursor getPublisherGroups(String orderBy, String ids, boolean isChecked) {
        return queryRaw(" SELECT " + createPublisherQuery(Boolean.valueOf(isChecked)).toString()
                + ",publishers_groups.Name AS GroupDesc FROM publishers  LEFT OUTER JOIN publishers_groups ON publishers.idGroup=publishers_groups._id WHERE publishers._id IN ("
                + ids + ") ORDER BY " + orderBy, null);
    }

    /**
     * favorite is unboxed, so it must not be null. Setting 1 reruns prepareSchema to rebuild shortcuts,
     * and any other value removes only this publisher's shortcut.
     */
    public boolean setPublisherFavorite(long id, Integer favorite) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Favorite", favorite);
        if (updateIdRow("publishers", contentValues, id)) {
            if (favorite.intValue() == 1) {
                ErrorHandler.showMessage(this.context, 2131624216);
                updateCache();
            } else {
                ErrorHandler.showMessage(this.context, 2131624219);
                removeShortcut(id);
            }
            return true;
        }
        return false;
    }

    public boolean clearReturnVisitService(long id) {
        ContentValues values = new ContentValues();
        values.putNull("idService");
        return updateByColumnId("returnvisits", values, "idService", id);
    }

    public Cursor getActivePublishers() {
        StringBuilder whereBuilder = new StringBuilder("publishers");
        whereBuilder.append(".");
        whereBuilder.append("Disabled");
        whereBuilder.append("=?");
        whereBuilder.append(" AND ");
        whereBuilder.append("publishers");
        whereBuilder.append(".");
        whereBuilder.append("disfellowshipped");
        whereBuilder.append("=?");
        DatabaseHelper.QueryBuilder builder = new DatabaseHelper.QueryBuilder("publishers", true);
        builder.addOrder("GroupDesc");
        builder.addNameOrder(this.context, Boolean.FALSE);
        // The two "0" arguments bind, in order, to Disabled and to disfellowshipped. A publisher
        // is returned only when both are 0.
        return queryPublishers(builder.toString(), null, whereBuilder, new String[]{"0", "0"}, Boolean.TRUE);
    }

    public boolean updatePublisher(long id, boolean turnedOffNotification, ContentValues values) {
        // Writes into the caller's ContentValues, so after the call the caller's object also
        // carries the null TurnedOffNotif.
        if (turnedOffNotification) {
            values.putNull("TurnedOffNotif");
        }
        if (updateIdRow("publishers", values, id)) {
            // Shortcuts are rebuilt only when the update succeeded.
            updateCache();
            return true;
        }
        return false;
    }

    public void updateReturnVisits(long id, boolean bibleStudies) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idService", Integer.valueOf(0));
        // The update runs before the delete. Rows matched by the first filter are kept with
        // idService set to 0, and rows matched by the second filter are removed.
        updateWithList("returnvisits", contentValues, buildNewFilter(id, bibleStudies, false).toString(), buildPublisherArgsFlagged(id, false));
        deleteWhere("returnvisits", buildNewFilter(id, bibleStudies, true).toString(), buildPublisherArgsFlagged(id, true));
    }

    public Cursor getPublishersByNames(String ids, String columnName) {
        ProjectionBuilder selectBuilder = new ProjectionBuilder();
        selectBuilder.addIfNull(columnName, nameExpression(false), columnName);
        // ids goes into the IN list unbound and must already be a comma-separated id list.
        return queryTable("publishers", selectBuilder.toArray(), "_id IN (" + ids + ")", null, null, null, null);
    }

    public String getInterestedName(long id) {
        return selectString("interested", queryInterested(), "_id".concat("=?"), new String[]{CommonHelper.longToString(id)});
    }

    public boolean updatePublisherRecord(String updatePublications, long beforeId) {
        return updateText("publishers", updatePublications, beforeId);
    }

    public Cursor getFavoriteInterested() {
        return queryFull(false, "publishers", createPublisherQuery(Boolean.FALSE, true).toArray(), "Favorite".concat("=?"), new String[]{CommonHelper.booleanToString(Boolean.TRUE)}, null, null, "FullName", null);
    }

    public DateUtils.CalendarDate getLastLockedMonth() {
        Cursor lastLockedCursor = null;
        try {
            // Latest year, then latest month, first, with at most one row read.
            String orderBySql = "Year".concat(" Desc, ").concat("Month").concat(" Desc");
            lastLockedCursor = queryCursor("months_locked", new String[]{"Year", "Month"}, null, null, orderBySql, "1");
            if (lastLockedCursor != null && lastLockedCursor.moveToFirst()) {
                // the month after the last locked one
                DateUtils.CalendarDate calendarDate = new DateUtils.CalendarDate(lastLockedCursor.getInt(0), lastLockedCursor.getInt(1), 1);
                calendarDate.addMonths(1);
                return calendarDate;
            }
        } finally {
            if (lastLockedCursor != null) {
                lastLockedCursor.close();
            }
        }
        // Falls back to today when the query gives no cursor.
        return DateUtils.today();
    }

    public boolean saveReturnVisit(long id, Long serviceId, Long originalServiceId, DateUtils.CalendarDate date, String topic, String notes, int visitNumber, int studyNumber, DateUtils.CalendarDate nextDate, String nextTopic, String nextNotes, boolean turnedOffNotification, String reminder) {
        ContentValues contentValues = buildReturnVisitValues(serviceId, date, topic, notes, visitNumber, studyNumber, nextDate, nextTopic, nextNotes, reminder);
        if (turnedOffNotification) {
            contentValues.putNull("TurnedOffNotif");
        }
        if (updateIdRow("returnvisits", contentValues, id)) {
            // originalServiceId is unboxed and must not be null. With -1, no rows are deleted, and
            // deletion happens only after the update succeeded.
            if (originalServiceId.longValue() != -1L) {
                updateInterestedByReturnVisit(id, serviceId);
            }
            return true;
        }
        return false;
    }

    public long saveServiceEntry(SectionAdapter.SectionItem item, DateUtils.CalendarDate dateToYYYYMMDD, int i, Integer num, String notes) {
        return insertAttendance(item.getGroupId(), dateToYYYYMMDD, i, num, notes);
    }

    public Cursor queryPublishersWithLocation(String idsPlaces, CommonHelper.GroupFilter groupFilter, int i, DateUtils.CalendarDate dateToYYYYMMDD) {
        ProjectionBuilder selectBuilder = new ProjectionBuilder("publishers");
        selectBuilder.addColumn("_id");
        boolean grouped = false;
        selectBuilder.addAliased(null, nameExpression(false), "FullName");
        selectBuilder.addAddressColumns();
        StringBuilder sb = new StringBuilder();
        ArrayList<String> oList = new ArrayList<>();
        // When idsPlaces is given, only that id list filters the rows. The group filter and report
        // type are ignored, and no joins or extra columns are added.
        if (!StringUtils.isEmpty(idsPlaces)) {
            sb.append(" WHERE ");
            sb.append("_id");
            sb.append(" IN (");
            sb.append(idsPlaces);
            sb.append(")");
        } else {
            // The ReportLast subquery sits in the select list, so its arguments are added before
            // those of the WHERE clause. It totals minutes as Hours * 60 + Minutes, so 2 hours and
            // 15 minutes give 135.
            if (i == 11 || i == 12) {
                selectBuilder.addExpression("(Select ".concat("     Sum(").concat("Hours").concat(" * 60 + ").concat("Minutes").concat(")")
                        .concat("   From ").concat("service").concat("   Where ").concat("idPublisher").concat("=")
                        .concat("publishers").concat(".").concat("_id").concat(buildFilter("service", dateToYYYYMMDD, 1)).concat(")"),
                        "ReportLast");
                addAll(oList, getDisplayArgs(dateToYYYYMMDD, 1));
            } else if (PublisherListFragment.isReportType(i, dateToYYYYMMDD)) {
                selectBuilder.addAliased("goals", "Pioneer", "PioneerReport");
                sb.append(" INNER JOIN ");
                sb.append("service");
                sb.append(" ON ");
                sb.append("publishers");
                sb.append(".");
                sb.append("_id");
                sb.append("=");
                sb.append("service");
                sb.append(".");
                sb.append("idPublisher");
                sb.append(buildFilter("service", dateToYYYYMMDD, 1));
                sb.append(" LEFT OUTER JOIN ");
                sb.append("goals");
                sb.append(" ON ");
                sb.append("service");
                sb.append(".");
                sb.append("idPublisher");
                sb.append("=");
                sb.append("goals");
                sb.append(".");
                sb.append("idPublisher");
                sb.append(" AND ");
                sb.append("service");
                sb.append(".");
                sb.append("Month");
                sb.append("=");
                sb.append("goals");
                sb.append(".");
                sb.append("Month");
                sb.append(" AND ");
                sb.append("service");
                sb.append(".");
                sb.append("Year");
                sb.append("=");
                sb.append("goals");
                sb.append(".");
                sb.append("Year");
                addAll(oList, getDisplayArgs(dateToYYYYMMDD, 1));
                grouped = true;
            }
            sb.append(" WHERE ");
            sb.append(buildFilterClause(null, groupFilter, i, dateToYYYYMMDD, false));
            addAll(oList, buildSelectionArgs(null, groupFilter, i, dateToYYYYMMDD, false));
        }
        // Always appended after a WHERE clause on both branches, so only publishers with a stored
        // NE latitude are returned.
        sb.append(" AND Not ").append("dbl_NE_Latitude").append(" Is Null");
        StringBuilder sb2 = new StringBuilder().append(" SELECT ");
        sb2.append(selectBuilder.toString()).append(" FROM ").append("publishers");
        sb2.append(sb);
        if (grouped) {
            sb2.append(" GROUP BY ");
            sb2.append("publishers");
            sb2.append(".");
            sb2.append("_id");
            sb2.append(",");
            sb2.append("FullName");
            sb2.append(",");
            sb2.append("Street");
            sb2.append(",");
            sb2.append("City");
            sb2.append(",").append("dbl_NE_Latitude");
            sb2.append(",").append("dbl_NE_Longitude");
            sb2.append(",").append("dbl_SW_Latitude");
            sb2.append(",").append("dbl_SW_Longitude");
        }
        return queryList(sb2.toString(), oList);
    }

    public boolean saveReturnVisitCounts(long id, long j, int returnVisitCount, int bibleStudyCount) {
        ContentValues contentValues = new ContentValues();
        // idService is set to -1 along with the two counts.
        contentValues.put("idService", Integer.valueOf(-1));
        contentValues.put("ReturnVisit", Integer.valueOf(returnVisitCount));
        contentValues.put("BibleStudy", Integer.valueOf(bibleStudyCount));
        return updateIdRow("returnvisits", contentValues, id);
    }

    public long getInterestedGroupId(String name) {
        // Inserts a new group row with this name and returns whatever insertName returns. It does
        // not look up an existing group.
        return insertName("interested_groups", name);
    }
    private static final String SEXMF = "SexMF";
    private static final String SERVANT = "Servant";
    private static final String ELDER = "Elder";
    private static final String ANOINTED = "Anointed";
    private static final String DISFELLOWSHIPPED = "disfellowshipped";

    private static final String DEAF = "Deaf";
    private static final String BLIND = "Blind";

    public static final String NUMERO = "Numero";
    public static final String PHONE_WORK = "PhoneWork";
    private static final String PHONE_MOBILE = "PhoneMobile";
    private static final String PHONE_HOME = "PhoneHome";
    private static final String IRREGULAR = "Irregular";
    private static final String USE_LDC = "UseLDC";
    private static final String TITLE_LDC = "TitleLDC";
    public static final String USE_DISTANCE = "UseDistance";
    private static final String DAY_LAST = "DayLast";

    private static final String DayNext = "DayNext";
    private static final String MonthNext = "MonthNext";
    private static final String YearNext = "YearNext";
    private static final String HourNext = "HourNext";
    private static final String DescriptionNext = "DescriptionNext";

    public static final String REPORT15INCREMENTS = "Report15Increments";
    private static final String HOURS_LDC = "HoursLDC";
    private static final String MINUTES_LDC = "MinutesLDC";
    private static final String PIONEER_REPORT = "PioneerReport";
    private static final String HOURS = "Hours";
    private static final String MINUTES = "Minutes";
    private static final String LDC = "IsLDC";

    private static final String dbl_SW_Latitude = "dbl_SW_Latitude";
    private static final String dbl_SW_Longitude = "dbl_SW_Longitude";
    private static final String dbl_NE_Latitude = "dbl_NE_Latitude";
    private static final String dbl_NE_Longitude = "dbl_NE_Longitude";

    private static final String YEAR_LAST = "YearLast";
    private static final String MONTH_LAST = "MonthLast";

    private static final String MEETING = "Meeting";
    private static final String ATTENDANCE = "Attendance";
    private static final String ATTENDANCE_2 = "Attendance2";

    public static final String EMAIL = "Email";
    public static final String MIDDLE_NAME = "MiddleName";
    public static final String THUMBNAIL_URI = "thumbnailUri";
    private static final String FIRST_NAME = "FirstName";
    private static final String LAST_NAME = "LastName";

    private static final String TERRITORY = "IsNew";
    private static final String MONTHLY = "IsMonthly";
    private static final String TURNEDOFF_NOTIF = "TurnedOffNotif";

    private static final String REPORTS = "Placements";
    public static final String VIDEOS = "Video";

    private static final String HAS_DATA = "HasData";
    private static final String PUBLISHERS = "ReportCount";
    private static final String RETURN_VISITS = "ReturnVisits";
    private static final String BIBLE_STUDIES = "BibleStudies";
    private static final String RETURN_VISIT = "ReturnVisit";
    private static final String BIBLE_STUDY = "BibleStudy";
    private static final String REMARKS = "Notes";

    private static final String LAST_RETURN_VISIT = "LastReturnVisit";
    private static final String HOUR = "Hour";

    private static final String INCLUDE_LDC = "IncludeLDC";
    private static final String SUNDAY = "Sunday";
    private static final String MONDAY = "Monday";
    private static final String TUESDAY = "Tuesday";
    private static final String WEDNESDAY = "Wednesday";
    private static final String THURSDAY = "Thursday";
    private static final String FRIDAY = "Friday";
    private static final String SATURDAY = "Saturday";
    private static final String SUNDAY_HOURS = "SundayHours";
    private static final String MONDAY_HOURS = "MondayHours";
    private static final String TUESDAY_HOURS = "TuesdayHours";
    private static final String WEDNESDAY_HOURS = "WednesdayHours";
    private static final String THURSDAY_HOURS = "ThursdayHours";
    private static final String FRIDAY_HOURS = "FridayHours";
    private static final String SATURDAY_HOURS = "SaturdayHours";

    private static final String BAPTISM_YEAR = "Year";

    public static final String TABLE_PUBLISHERS = "publishers";
    public static final String TABLE_INTERESTED = "interested";
    public static final String TABLE_RETURNVISITS = "returnvisits";
    public static final String TABLE_SERVICE = "service";
    public static final String TABLE_GOALS = "goals";
    public static final String TABLE_ATTENDANCE = "attendance";
    public static final String TABLE_ADJUSTMENTS = "adjustments";
    public static final String TABLE_MONTHLOCKS = "months_locked";

    public static final String TABLE_SECURITY = "security";
    public static final String TABLE_DATARESET = "datareset";
    public static final String COLUMN_PASSWORD = "Password";
    public static final String COLUMN_SALT = "Salt";

    public static final String ROWID_COLUMN = "_id";
    public static final String DAY_COLUMN = "Day";
    public static final String MONTH_COLUMN = "Month";
    public static final String YEAR_COLUMN = "Year";

    private static final String PIONEER = "Pioneer";
    public static final String FAVORITE = "Favorite";
    public static final String DISABLED = "Disabled";

    private static final String SERVICE_ID_COLUMN = "idService";
    private static final String PUBLISHER_ID = "idPublisher";
    private static final String INTERESTED_ID = "idInterested";
    private static final String GROUP_ID = "idGroup";

    @Override
    public boolean migrate(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Versions up to 1000 are rebuilt instead of being upgraded step by step
        if (oldVersion <= 1000) {
            // Base tables are created before the schema and the data migration, so the later steps
            // run against tables that already exist.
            createSecurityTables(db);
            createTables(db);
            migrateOldTables(db);
            // Returns false once an old database has been rebuilt and its data moved. Any version
            // above 1000 returns true without changes.
            return false;
        }

        return true;
    }

    @Override
    public void onOpenDatabase(SQLiteDatabase db) {
        createTables(db);

        finishCreate();
    }

    @Override
    public void onCreateSchema(SQLiteDatabase db, int oldVersion) {
        // Each case handles exactly one source version and ends in break, so one call applies only
        // that version's step. Versions with no case change nothing. Cases that share a body, such
        // as 1028 and 1049, run the same statements.
        switch (oldVersion) {
            case 1006:
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + DayNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + MonthNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + YearNext + " int null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + HourNext + " text null");
                db.execSQL("ALTER TABLE " + TABLE_RETURNVISITS + " ADD " + DescriptionNext + " text null collate nocase");
                break;
            case 1007:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PIONEER + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + SERVANT + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + ELDER + " integer null");
                break;
            case 1008:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + NUMERO + " int null");
                break;
            case 1009:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_MOBILE + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_HOME + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + PHONE_WORK + " text null");
                break;
            case 1010:
                // SQLite only allows adding a NOT NULL column when it has a default, so existing
                // rows start at 0.
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + IRREGULAR + " integer not null DEFAULT 0");
                break;
            case 1018:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + IRREGULAR + "= 0 ");
                break;
            case 1020:
                // The name is bound as a parameter, so a translated string containing quotes
                // cannot break the statement. Only the row with _id 0 is touched.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + FIRST_NAME + "= ? , " + FAVORITE + "= 1 , " + DISABLED + "= 0 Where " + ROWID_COLUMN + "= 0",
                        new Object[]{context.getString(R.string.name_return_visit)});
                break;
            case 1021:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + REPORTS + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + VIDEOS + " integer null");
                break;
            case 1022:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + MONTHLY + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MONTHLY + " integer null");
                break;
            case 1025:
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + HOURS_LDC + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_SERVICE + " ADD " + MINUTES_LDC + " integer null");
                break;
            case 1027:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + HOURS_LDC + "= " + HOURS + " " +
                        "  , " + MINUTES_LDC + "= " + MINUTES + " Where " + LDC + " = 1 ");
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + HOURS + "= 0 " +
                        "   , " + MINUTES + "= 0 " +
                        " Where " + LDC + " = 1 ");
                break;
            case 1028:
            case 1049:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + MONTHLY + "= 0 " +
                        " Where " + MONTHLY + " is Null ");
                break;
            case 1029:
                db.execSQL("UPDATE " + TABLE_INTERESTED +
                        " Set " + LAST_RETURN_VISIT + " = " +
                        "(SELECT " + ROWID_COLUMN + " FROM " + TABLE_RETURNVISITS +
                        " WHERE " + INTERESTED_ID + "=" + TABLE_INTERESTED + "." + ROWID_COLUMN +
                        " ORDER BY " + YEAR_COLUMN + " DESC," + MONTH_COLUMN + " DESC," + DAY_COLUMN + " DESC," + HOUR + " DESC " +
                        " LIMIT 1)");
                break;
            case 1030:
                // A publisher whose Favorite is null or 0 becomes monthly (1). A favorite becomes
                // 0.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS +
                        " Set " + MONTHLY +
                        " = Case When IFNULL(" + FAVORITE + ", 0)=0 Then 1 Else 0 End ");
                break;
            case 1031:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + REPORT15INCREMENTS + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + USE_LDC + "  integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + TITLE_LDC + " text null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + USE_DISTANCE + " integer null");

                SharedPreferences preferences = PreferenceManager
                        .getDefaultSharedPreferences(context);

                // The LDC flag and the distance are written into the SQL as literal numbers, and
                // the title is bound. Only the row with _id 0 receives these preferences.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " +
                        USE_LDC + " = " + (preferences.getBoolean("prefLDC", false) ? "1" : "0") +
                        "   , " + TITLE_LDC + " = ?" +
                        "   , " + USE_DISTANCE + " = " + preferences.getInt("prefDistance", 0) +
                        " Where " + ReportDatabase.ROWID_COLUMN + "=0",
                        new Object[]{preferences.getString("prefTPUser", "")});
                break;
            case 1038:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DISFELLOWSHIPPED + " integer null");
                break;
            case 1039:
                // Sets every publisher to 0. Steps 1041 and 1046 later only fill rows that are
                // still null.
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + "=0");
                break;
            case 1040:
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // When prefLDC is false or was never stored, every publisher gets UseLDC = 1. When
                // prefDistance is 0 or missing, every publisher gets UseDistance = 1. Otherwise
                // these columns are left as step 1031 set them.
                if (!prefs.getBoolean("prefLDC", false))
                    db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + USE_LDC + " = 1 ");
                if (prefs.getInt("prefDistance", 0) == 0)
                    db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + USE_DISTANCE + " = 1 ");
                break;
            case 1041:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + "=0 Where " + DISFELLOWSHIPPED + " is Null");
                break;
            case 1042:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DAY_LAST + " int null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MONTH_LAST + " int null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + YEAR_LAST + " int null");

                refreshAllIrregularCounts(context, db);
                break;
            case 1043:
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " RENAME TO tempGoal; ");

                db.execSQL("create table " + TABLE_GOALS +
                        " (" + PUBLISHER_ID + " integer not null, " +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        HOURS + " integer not null, " +
                        PIONEER + " integer null, " +
                        INCLUDE_LDC + " integer null, " +
                        SUNDAY + " integer null," +
                        MONDAY + " integer null," +
                        TUESDAY + " integer null," +
                        WEDNESDAY + " integer null," +
                        THURSDAY + " integer null," +
                        FRIDAY + " integer null," +
                        SATURDAY + " integer null," +
                        SUNDAY_HOURS + " real null," +
                        MONDAY_HOURS + " real null," +
                        TUESDAY_HOURS + " real null," +
                        WEDNESDAY_HOURS + " real null," +
                        THURSDAY_HOURS + " real null," +
                        FRIDAY_HOURS + " real null," +
                        SATURDAY_HOURS + " real null," +
                        REMARKS + " text null," +
                        "FOREIGN KEY(" + PUBLISHER_ID + ") REFERENCES " + TABLE_PUBLISHERS + "(" + ROWID_COLUMN + ") ON DELETE CASCADE, " +
                        "PRIMARY KEY (" + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");

                db.execSQL("INSERT INTO " + TABLE_GOALS +
                        " SELECT * FROM tempGoal; ");

                db.execSQL("DROP TABLE tempGoal; ");

                // Goals whose Pioneer value is 4 are cleared to null after the copy, so the new
                // table never keeps 4 from old data.
                db.execSQL("UPDATE " + TABLE_GOALS + " Set " + PIONEER + "=null Where " + PIONEER + "=4; ");
                break;
            case 1044:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISABLED + " = 0 " +
                        " Where " + DISABLED + " Is Null ");
                break;
            case 1045:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + IRREGULAR + " = 0 " +
                        " Where " + IRREGULAR + " Is Null ");
                break;
            case 1046:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + DISFELLOWSHIPPED + " = 0 " +
                        " Where " + DISFELLOWSHIPPED + " Is Null ");
                break;
            case 1048:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + EMAIL + " text null");

                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_MOBILE + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_HOME + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + PHONE_WORK + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + EMAIL + " text null");
                break;
            case 1050:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + MIDDLE_NAME + " text null collate nocase");
                break;
            case 1051:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + THUMBNAIL_URI + " text null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + THUMBNAIL_URI + " text null");
                break;
            case 1057:
                hasBaseTables(context, db);

                refreshNotifications(context, db);
                break;
            case 1058:
                db.execSQL("create table " + TABLE_ATTENDANCE + "(" +
                        ROWID_COLUMN + " integer primary key autoincrement, " +
                        DAY_COLUMN + " int not null," +
                        MONTH_COLUMN + " int not null," +
                        YEAR_COLUMN + " int not null," +
                        MEETING + " int not null, " +
                        ATTENDANCE + " int not null, " +
                        REMARKS + " text null, " +
                        "UNIQUE" + " (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + DAY_COLUMN + ")" +
                        "); ");
                break;
            case 1060:
                db.execSQL("ALTER TABLE " + TABLE_ATTENDANCE + " ADD " + ATTENDANCE_2 + " int null");
                break;
            case 1061:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + DEAF + " integer null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + BLIND + " integer null");
                break;
            case 1062:
                db.execSQL("create table " + TABLE_MONTHLOCKS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1063:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MIDDLE_NAME + "= null " +
                        " Where " + MIDDLE_NAME + " = '' ");
                break;
            case 1064:
                db.execSQL("create table " + TABLE_ADJUSTMENTS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1067:
                db.execSQL("drop table " + TABLE_ADJUSTMENTS);
                break;
            case 1069:
                db.execSQL("create table " + TABLE_ADJUSTMENTS + " (" +
                        YEAR_COLUMN + " integer not null, " +
                        MONTH_COLUMN + " integer not null, " +
                        HAS_DATA + " integer not null," +
                        PUBLISHERS + " integer null, " +
                        HOURS + " integer null, " +
                        MINUTES + " integer null, " +
                        RETURN_VISITS + " integer null, " +
                        BIBLE_STUDIES + " integer null, " +
                        PUBLISHERS + "PA" + " integer null, " +
                        HOURS + "PA" + " integer null, " +
                        RETURN_VISITS + "PA" + " integer null, " +
                        BIBLE_STUDIES + "PA" + " integer null, " +
                        PUBLISHERS + "PR" + " integer null, " +
                        HOURS + "PR" + " integer null, " +
                        RETURN_VISITS + "PR" + " integer null, " +
                        BIBLE_STUDIES + "PR" + " integer null, " +
                        REMARKS + " text null, " +
                        "PRIMARY KEY (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ")); ");
                break;
            case 1072:
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_NE_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_NE_Longitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_SW_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + dbl_SW_Longitude + " real null");
                break;
            case 1073:
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_NE_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_NE_Longitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_SW_Latitude + " real null");
                db.execSQL("ALTER TABLE " + TABLE_PUBLISHERS + " ADD " + dbl_SW_Longitude + " real null");
                break;
            case 1077:
                execSqlQuietly(db, "create table " + TABLE_SECURITY + "(" +
                        COLUMN_PASSWORD + " text not null, " +
                        COLUMN_SALT + " text not null)");
                break;
            case 1078:
                execSqlQuietly(db, "create table " + TABLE_DATARESET + "(" +
                        COLUMN_PASSWORD + " text not null, " +
                        COLUMN_SALT + " text not null)");
                break;
            case 1079:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + PIONEER + " =0 Where " + PIONEER + " is Null");
                break;
            case 1080:
                StringBuilder updateSql = buildLastReturnVisitUpdate();

                db.execSQL(updateSql.toString(), new String[]{CommonHelper.integerToString(0)});
                break;
            case 1081:
                migrateNames(context, db, TABLE_PUBLISHERS, true);
                migrateNames(context, db, TABLE_INTERESTED, false);

                hasBaseTables(context, db);
                break;
            case 1082:
                db.execSQL("ALTER TABLE " + TABLE_INTERESTED + " ADD " + FAVORITE + " " + FAVORITE + " integer null");
                break;
            case 1084:
                insertDefaultInterested(context, db, R.string.name_interested_first, 1);
                insertDefaultInterested(context, db, R.string.name_interested_second, 1);
                insertDefaultInterested(context, db, R.string.name_interested_third, 1);
                insertDefaultInterested(context, db, R.string.name_interested_fourth, 0);
                break;
            case 1085:
                markFavoriteIfFew(context, db);
                break;
            case 1088:
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + SUNDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + MONDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + TUESDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + WEDNESDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + THURSDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + FRIDAY_HOURS + " real null");
                db.execSQL("ALTER TABLE " + TABLE_GOALS + " ADD " + SATURDAY_HOURS + " real null");
                break;
            case 1089:
                addIntegerColumn(db, TABLE_GOALS, INCLUDE_LDC);
                break;
            case 1090:
                recreateTable(db, TABLE_ATTENDANCE,
                        "0, " +
                                DAY_COLUMN + ", " +
                                MONTH_COLUMN + ", " +
                                YEAR_COLUMN + ", " +
                                MEETING + ", " +
                                ATTENDANCE + ", " +
                                ATTENDANCE_2 + ", " +
                                REMARKS,

                        // Columns expected in new table
                        GROUP_ID + ", " +
                                DAY_COLUMN + ", " + MONTH_COLUMN + ", " + YEAR_COLUMN + ", " + MEETING + ", " + ATTENDANCE + ", " + ATTENDANCE_2 + ", " + REMARKS,

                        // Create Table Statement
                        "(" +
                                ROWID_COLUMN + " integer primary key autoincrement, " +
                                GROUP_ID + " int not null," +
                                DAY_COLUMN + " int not null," +
                                MONTH_COLUMN + " int not null," +
                                YEAR_COLUMN + " int not null," +
                                MEETING + " int not null, " +
                                ATTENDANCE + " int not null, " +
                                ATTENDANCE_2 + " int null, " +
                                REMARKS + " text null, " +
                                "UNIQUE (" + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + DAY_COLUMN + ", " + GROUP_ID + ")" +
                                "); ");
                break;
            case 1092:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MONTHLY + "= 0 " +
                        " Where " + MONTHLY + " is Null ");
                break;
            case 1093:
            case 1111:
                updateShortcuts(context, db);
                break;
            case 1094:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + SEXMF + "= 0 " +
                        " Where " + SEXMF + " is Null ");
                break;
            case 1095:
                CommonHelper.clearPreferences(context);
                break;
            case 1096:
                addIntegerColumn(db, TABLE_PUBLISHERS, TURNEDOFF_NOTIF);
                addIntegerColumn(db, TABLE_RETURNVISITS, TURNEDOFF_NOTIF);
                break;
            case 1098:
                addIntegerColumn(db, TABLE_RETURNVISITS, TERRITORY);
                break;
            case 1099:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + PIONEER + "= 2 " +
                        " Where " + PIONEER + " = 1 ");
                break;
            case 1100:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + FAVORITE + "= 1 " +
                        " Where " + ROWID_COLUMN + " = 0 ");
                break;
            case 1101:
                db.execSQL("UPDATE " + TABLE_PUBLISHERS + " Set " + MONTHLY + "= 0 " +
                        " Where " + ROWID_COLUMN + " = 0 ");
                break;
            case 1102:
                addIntegerColumn(db, TABLE_ADJUSTMENTS, REPORTS);
                addIntegerColumn(db, TABLE_ADJUSTMENTS, VIDEOS);
                addIntegerColumn(db, TABLE_ADJUSTMENTS, REPORTS + PA_SUFFIX);
                addIntegerColumn(db, TABLE_ADJUSTMENTS, VIDEOS + PA_SUFFIX);
                addIntegerColumn(db, TABLE_ADJUSTMENTS, REPORTS + PR_SUFFIX);
                addIntegerColumn(db, TABLE_ADJUSTMENTS, VIDEOS + PR_SUFFIX);
                break;
            case 1103:
                addIntegerColumn(db, TABLE_SERVICE, TERRITORY);
                break;
            case 1106:
                db.execSQL("DELETE FROM " + TABLE_GOALS +
                        " WHERE ROWID IN (" +
                        "Select " + TABLE_GOALS + ".ROWID" +
                        " From " + TABLE_GOALS +
                        " Inner Join " + TABLE_SERVICE +
                        "   On " + TABLE_GOALS + "." + PUBLISHER_ID + "=" + TABLE_SERVICE + "." + PUBLISHER_ID +
                        "  And " + TABLE_GOALS + "." + MONTH_COLUMN + "=" + TABLE_SERVICE + "." + MONTH_COLUMN +
                        "  And " + TABLE_GOALS + "." + YEAR_COLUMN + "=" + TABLE_SERVICE + "." + YEAR_COLUMN +
                        " Where " + TABLE_SERVICE + "." + MONTHLY + " = 1 " +
                        "   And " + TABLE_SERVICE + "." + HOURS + " = 0 " +
                        "   And " + TABLE_SERVICE + "." + MINUTES + " = 0 ) ");
                break;
            case 1107:
                db.execSQL("INSERT INTO " + TABLE_GOALS + "(" + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ", " + HOURS + ", " + PIONEER + ")" +
                        "  Select " + PUBLISHER_ID + ", " + YEAR_COLUMN + ", " + MONTH_COLUMN + ", 0" + "," + "-1" +
                        " From " + TABLE_SERVICE +
                        " Where " + MONTHLY + " = 1 " +
                        "   And " + HOURS + " = 0 " +
                        "   And " + MINUTES + " = 0 ");
                break;
            case 1108:
                addIntegerColumn(db, TABLE_SERVICE, PIONEER_REPORT);
                break;
            case 1109:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + PIONEER_REPORT + "= 0");

                db.execSQL("UPDATE " + TABLE_SERVICE +
                        " Set " + PIONEER_REPORT + "=" +
                        " (Select " + TABLE_GOALS + "." + PIONEER +
                        " From " + TABLE_GOALS +
                        " Where " + TABLE_GOALS + "." + PUBLISHER_ID + "=" + TABLE_SERVICE + "." + PUBLISHER_ID +
                        "   And " + TABLE_GOALS + "." + MONTH_COLUMN + "=" + TABLE_SERVICE + "." + MONTH_COLUMN +
                        "   And " + TABLE_GOALS + "." + YEAR_COLUMN + "=" + TABLE_SERVICE + "." + YEAR_COLUMN +
                        " Limit 1)" +
                        "  Where " + MONTHLY + " = 1 ");
                break;
            case 1110:
                db.execSQL("UPDATE " + TABLE_SERVICE + " Set " + PIONEER_REPORT + "= 0" +
                        " Where " + PIONEER_REPORT + " Is Null ");
                break;
        }
    }

    public boolean updateReturnVisit(long id, long idService, int returnVisit, int bibleStudy) {
        ContentValues values = new ContentValues();

        // The stored service id is always -1, the same marker insertReturnVisit writes for visits
        // tied to a service.
        values.put(SERVICE_ID_COLUMN, -1);
        values.put(RETURN_VISIT, returnVisit);
        values.put(BIBLE_STUDY, bibleStudy);

        return updateIdRow(TABLE_RETURNVISITS, values, id);
    }

    public long insertInterested(String firstname,
                                 String middleName,
                                 String lastName,
                                 String phoneMobile,
                                 Long idLocation,
                                 Integer dayNext,
                                 Integer monthNext,
                                 Integer yearNext,
                                 String mobileHome,
                                 String phoneWork,
                                 String email,
                                 String thumbnailUri,
                                 EditTextPlace place,
                                 String description) {
        ContentValues values = buildInterestedValues(firstname, middleName, lastName,
                phoneMobile, idLocation, dayNext, monthNext, yearNext, mobileHome, phoneWork, email,
                thumbnailUri, place, description);

        // The interested row belongs to the current publisher, which must be set before this call
        // or a NullPointerException is thrown.
        values.put(PUBLISHER_ID, publisher.getId());

        return insert(TABLE_INTERESTED, values);
    }

    public Cursor queryPublishers(String projection,
                                  String filter,
                                  GroupFilter groupFilter,
                                  int pioneerType,
                                  CalendarDate date) {
        // The clause and its arguments are built from the same inputs, so each placeholder lines
        // up with its argument.
        return queryServiceReport(projection, date, buildFilterClause(
                filter, groupFilter, pioneerType, date, true),
                buildSelectionArgs(filter, groupFilter, pioneerType, date, true));
    }

    public Cursor queryPublishersByIds(String projection,
                                       String filter,
                                       CalendarDate date) {
        // The filter is placed into the SQL text as is and no arguments are bound, so it must
        // already be a comma-separated list of ids.
        StringBuilder where = new StringBuilder(TABLE_PUBLISHERS + "." + ROWID_COLUMN + " IN ").
                append("(").append(filter).append(")");

        return queryServiceReport(projection, date, where, null);
    }

    public Cursor queryPublisherById(long id, CalendarDate date) {
        StringBuilder where = new StringBuilder(TABLE_PUBLISHERS + "." + ROWID_COLUMN + "=?");

        String[] whereArgs = {CommonHelper.longToString(id)};

        Cursor cursor = queryServiceReport(TABLE_PUBLISHERS + "." + ROWID_COLUMN, date, where, whereArgs);

        // The cursor is positioned on the first row when there is one. With no matching publisher
        // moveToFirst leaves it empty, so callers must check the count before reading.
        if (cursor != null)
            cursor.moveToFirst();

        return cursor;
    }

    public long insertReturnVisit(Long idInterested,
                                  Long idService,
                                  boolean isNew,
                                  CalendarDate date,
                                  String hour,
                                  String description,
                                  int returnVisit,
                                  int bibleStudy,
                                  CalendarDate dateNext,
                                  String hourNext,
                                  String descriptionNext,
                                  String message) {
        ContentValues values = buildReturnVisitValues(idInterested,
                date, hour, description, returnVisit, bibleStudy, dateNext,
                hourNext, descriptionNext, message);

        // The owner is the current publisher, which must be non-null here.
        values.put(PUBLISHER_ID, publisher.getId());

        // Only a visit with a nonzero service id is stored with service id -1.
        if (idService != 0)
            values.put(SERVICE_ID_COLUMN, -1);

        values.put(TERRITORY, isNew ? 1 : 0);

        long id = insert(TABLE_RETURNVISITS, values);

        // The interested person is marked only when the visit counts both as a return visit and as
        // a bible study, each equal to 1.
        if (returnVisit == 1 && bibleStudy == 1)
            markInterested(idInterested);

        // The delete runs after the insert and the marking, so the visit row has already been
        // written when the interested record is removed.
        if (idService == 0)
            updateInterestedById(idInterested);

        return id;
    }

    public long insertPublisher(ContentValues values) {
        long id = insert(TABLE_PUBLISHERS, values);

        String firstName = values.getAsString(FIRST_NAME);
        String lastName = values.getAsString(LAST_NAME);

        // These values are unboxed into int, so the map must contain Favorite, IsMonthly, Pioneer
        // and Report15Increments. A missing key throws NullPointerException, and because the
        // insert has already run, the row stays in the table.
        int idFavorite = values.getAsInteger(FAVORITE);
        int idMonthly = values.getAsInteger(MONTHLY);
        int idPioneer = values.getAsInteger(PIONEER);
        int report15Increments = values.getAsInteger(REPORT15INCREMENTS);

        // A shortcut is pinned only for a successful insert (id not -1) of a favorite, non-monthly
        // publisher.
        if (id != -1 && idFavorite == 1 && idMonthly == 0) {
            PublisherInfo publisherInfo = new PublisherInfo(id, CommonHelper.formatTwoStrings(context, firstName, lastName),
                    idMonthly, idPioneer, report15Increments, idFavorite, true, true);

            pinReportShortcut(publisherInfo);
        }

        return id;
    }

    public long insertPublisherByName(String name) {
        ContentValues values = new ContentValues();
        NameParts nameParts = new NameParts(context, name, true);

        values.put(FIRST_NAME, trimOrNull(nameParts.firstName));
        values.put(MIDDLE_NAME, trimOrNull(nameParts.middleName));
        values.put(LAST_NAME, trimOrNull(nameParts.lastName));

        values.put(FAVORITE, 0);
        values.put(PIONEER, 0);
        values.put(SERVANT, 0);
        values.put(ELDER, 0);
        values.put(ANOINTED, 0);
        values.put(DISFELLOWSHIPPED, 0);
        values.put(DEAF, 0);
        values.put(BLIND, 0);
        values.put(DISABLED, 0);
        // A publisher added by name is monthly, not a favorite, and has every status flag cleared.
        // Unlike insertPublisher, no shortcut is pinned.
        values.put(MONTHLY, 1);
        values.put(REPORT15INCREMENTS, 0);

        return insert(TABLE_PUBLISHERS, values);
    }

    public boolean updateService(long id,
                                 CalendarDate date,
                                 int reports,
                                 int videos,
                                 int hours,
                                 int minutes,
                                 int returnVisits,
                                 int bibleStudies,
                                 int hoursLdc,
                                 int minutesLdc,
                                 int reportPA,
                                 int videosPA,
                                 int hoursPA,
                                 int returnVisitsPA,
                                 int bibleStudiesPA,
                                 int pioneerReport,
                                 String comment) {
        ContentValues serviceValues = buildServiceValues(id, date,
                reports, videos, hours, minutes, returnVisits, bibleStudies,
                hoursLdc, minutesLdc, reportPA, videosPA, hoursPA, returnVisitsPA,
                bibleStudiesPA, pioneerReport, comment);

        boolean serviceCreated;

        // Unset ids are updated by their period instead of by row id
        if (isReservedId(id)) {
            CalendarDate nextDate = getPeriodForPublisher(id, date);
            serviceCreated = updateRowsWith(TABLE_SERVICE, serviceValues,
                    serviceClause(nextDate, 1), getDateArgs(nextDate, 1));

            if (serviceCreated) {
                refreshCurrentIrregularCounts();

                return true;
            }
        } else if (updateIdRow(TABLE_SERVICE, serviceValues, id)) {
            // Return visits are handled before the links marked 0 are reset, so the reset
            // does not clear the link before insertReturnVisits has used it.
            insertReturnVisits(id, date, false);
            reassignReturnVisits(0L, null);

            refreshCurrentIrregularCounts();

            return true;
        }

        return false;
    }
  public static String codePrefix = "PA";

  public MonthReports buildMonthReport(DateUtils.CalendarDate date, int calcType, long expandGroupId) {
    MonthReports result = new MonthReports();
    CommonHelper.GroupFilter expandGroupFilter = new CommonHelper.GroupFilter(expandGroupId);
    if (!expandGroupFilter.isNoGroup()) {
      StringBuilder groupQuery = new StringBuilder();
      List<String> params = new ArrayList<>();
      groupQuery.append("SELECT ");
      groupQuery.append(" Count(Distinct ").append("idPublisher").append(") AS ").append("ReportCount");
      groupQuery.append(" FROM ").append("service");
      groupQuery.append(" INNER JOIN ").append("publishers");
      groupQuery.append(" ON ").append("publishers").append(".").append("_id").append("=").append("service").append(".").append("idPublisher");
      groupQuery.append(" WHERE ").append(pioneerReportNotEqualClause());
      groupQuery.append(buildFilter("service", date, 3));
      addAll(params, getDisplayArgs(date, 3));
      appendGroupCondition(groupQuery, expandGroupFilter);
      addGroupParam(params, expandGroupFilter);
      // buildPeriodWhere's text is appended straight after another condition at 182, so it starts
      // with its own four-character connector; substring(4) drops it so the period test can be the
      // second branch of this OR. Keep the addArgs calls below in the same order as the
      // placeholders: period type 3, then group, then the two "0" flags, then period type 1.
      groupQuery.append("  AND ((")
          .append("Disabled").append("=? And ")
          .append("disfellowshipped").append("=?) Or ")
          .append(buildFilter("service", date, 1).substring(4))
          .append(")");
      addAll(params, "0", "0");
      addAll(params, getDisplayArgs(date, 1));
      // code is set only when a group filter is given; otherwise it stays null.
      result.publisherCount = countOfList(groupQuery.toString(), params);
    }
    // Types 0, 1, 2, 3 and 5 are requested, never 4; each call fills one totals row and one
    // summary row.
    ChartData row0 = loadServiceSummary(date, calcType, 0, expandGroupFilter);
    result.groupOne = row0.group;
    result.firstRow = row0.average;
    ChartData row1 = loadServiceSummary(date, calcType, 1, expandGroupFilter);
    result.groupTwo = row1.group;
    result.secondRow = row1.average;
    ChartData row2 = loadServiceSummary(date, calcType, 2, expandGroupFilter);
    result.groupThree = row2.group;
    result.thirdRow = row2.average;
    ChartData row3 = loadServiceSummary(date, calcType, 3, expandGroupFilter);
    result.groupFour = row3.group;
    result.fourthRow = row3.average;
    ChartData row5 = loadServiceSummary(date, calcType, 5, expandGroupFilter);
    result.groupFive = row5.group;
    result.fifthRow = row5.average;
    // carryOver is set only for months 7 and 8 on the secondary profile; month 8 takes the
    // previous academic year. In every other case it stays null.
    if (ReportHelper.isSecondaryProfile(this.context)) {
      if (date.month == 7) {
        result.s10 = buildYearReport(date.getAcademicYear());
      } else if (date.month == 8) {
        result.s10 = buildYearReport(date.getAcademicYear() - 1);
      }
      // hasGoal is true when months_locked has a row for this year and month.
      result.closed = isMonthLocked(date);
      result.hasAdjustments = hasAdjustments(date);
    }
    return result;
  }

  /**
   * Renames the group with this id to groupName; no row is deleted.
   */
  public boolean updatePublisherGroup(long id, String groupName) {
    return insertValue("publishers_groups", id, groupName);
  }

  public boolean deletePublisherGroup(long id) {
    return deleteById("publishers_groups", id);
  }

  /**
   * Returns the row id, or -1 if the insert failed, in which case return visits and counts are
   * left untouched.
   */
  public long insertService(DateUtils.CalendarDate date, int hours, int minutes, int placements, int videos, int returnVisits, int revisits, int bibleStudies, int pioneer, int outy, int serviceAssistant, int deaf, int blind, int extraHours, int extraMin, String notes) {
    ContentValues values = buildServiceValues(-1L, date, hours, minutes, placements, videos, returnVisits, revisits, bibleStudies, pioneer, outy, serviceAssistant, deaf, blind, extraHours, extraMin, notes);
    values.put("idPublisher", Long.valueOf(this.publisher.getId()));
    long id = insert("service", values);
    if (id != -1) {
      insertReturnVisits(id, date, true);
      reassignReturnVisits(0L, null);
      refreshCurrentIrregularCounts();
    }
    return id;
  }

  public Cursor getReturnVisits(long id) {
    StringBuilder selectQuery = buildSelectQuery("");
    return queryById("returnvisits", selectQuery, id);
  }

  public long insertPublisherGroup(String name) {
    return insertName("publishers_groups", name);
  }

  public Cursor getContactsForReturnVisits(DateUtils.CalendarDate date, int minYear) {
    // Only minYear 10 takes the combined path; any other value adds the two extra branches built
    // from buildReturnVisitsClause.
    boolean combine = minYear == 10;
    List<String> params = new ArrayList<>();
    StringBuilder whereClause = new StringBuilder();
    whereClause.append("returnvisits").append(".").append("idPublisher").append("=?");
    whereClause.append(" AND ");
    whereClause.append("interested").append(".").append("Disabled").append("=?");
    whereClause.append(" AND (");
    params.add(CommonHelper.longToString(Long.valueOf(this.publisher.getId())));
    params.add("0");
    // the where clause is used twice below, so its arguments are repeated
    if (combine) {
      addAll(params, DatabaseHelper.dateArgs6(date));
      duplicateItems(params);
      whereClause.append(dateAfterOrEqualWith("returnvisits", "Next"));
    } else {
      addAll(params, DatabaseHelper.dateArgs6(DateUtils.today()));
      duplicateItems(params);
      whereClause.append(DatabaseHelper.dateAfterOrEqualWith("returnvisits", "Next"));
      whereClause.append(" Or (");
      whereClause.append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id").append(" And Not ").append("Year").append("Next").append(" Is Null)");
    }
    whereClause.append(")");
    // Every UNION ALL branch must yield the same number of columns in the same order as this first
    // SELECT. The constant in the Next position sorts the blocks: 2 for the DISTINCT rows, 1 for
    // rows with an upcoming visit, Null for the remaining ones.
    StringBuilder selectQueria = new StringBuilder()
        .append(" SELECT ").append(returnVisitsTable()).append(",").append(queryInterested())
        .append(" AS ").append("FullName").append(",").append("interested").append(".").append("IdContact")
        .append(" AS ").append("IdContact").append(",").append("interested").append(".").append("thumbnailUri")
        .append(" AS ").append("thumbnailUri").append(",").append("interested_groups").append(".").append("Name")
        .append(" AS ").append("GroupDesc").append(",1 AS ").append("Next").append(", ")
        .append("Year").append("Next").append(" AS ").append("Year").append("Order").append(", ")
        .append("Month").append("Next").append(" AS ").append("Month").append("Order").append(", ")
        .append("Day").append("Next").append(" AS ").append("Day").append("Order").append(", ")
        .append("Hour").append("Next").append(" AS ").append("Hour").append("Order")
        .append(" FROM ").append("returnvisits")
        .append("  INNER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".").append("idInterested")
        .append("=").append("interested").append(".").append("_id")
        .append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested").append(".")
        .append("idGroup").append("=").append("interested_groups").append(".").append("_id")
        .append(" WHERE ").append(whereClause)
        .append(" UNION ALL")
        .append(" SELECT DISTINCT ").append(buildReportColumns("Null", "Null")).append(", Null ").append(", Null ")
        .append(", Null ").append(", Null ").append(", 2 ").append(", Null ").append(", Null ")
        .append(", Null ").append(", Null ").append(" FROM ")
        .append("returnvisits").append("  INNER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".")
        .append("idInterested").append("=").append("interested").append(".").append("_id")
        .append(" WHERE ");
    selectQueria.append(whereClause);
    if (!combine) {
      String originalWhereClause = buildReturnVisitsClause(date, minYear);
      // These arguments come after the repeated list because originalWhereClause is appended after
      // both copies of whereClause; it is used twice itself, so its arguments are repeated too.
      addAll(params, duplicateArray(getRangeArgs(date, minYear)));
      selectQueria.append(" UNION ALL");
      selectQueria.append(" SELECT ").append(returnVisitsTable()).append(",").append(queryInterested()).append(" AS ").append("FullName").append(",").append("interested").append(".").append("IdContact")
          .append(" AS ").append("IdContact").append(",").append("interested").append(".").append("thumbnailUri").append(" AS ").append("thumbnailUri").append(",").append("interested_groups").append(".").append("Name")
          .append(" AS ").append("GroupDesc").append(",  Null  ").append(",  Null  ")
          .append(",  Null  ").append(",  Null  ").append(",  Null  ")
          .append(" FROM ").append("returnvisits").append("  LEFT OUTER JOIN ").append("interested").append(" ON ").append("returnvisits").append(".")
          .append("idInterested").append("=").append("interested").append(".").append("_id")
          .append("  LEFT OUTER JOIN ").append("interested_groups").append(" ON ").append("interested").append(".")
          .append("idGroup").append("=").append("interested_groups").append(".").append("_id")
          .append(" WHERE ").append(originalWhereClause)
          .append(" UNION ALL")
          .append(" SELECT DISTINCT ").append(getReturnVisitsColumns()).append(",  Null  ")
          .append(",  Null  ").append(",  Null  ").append(",  Null  ")
          .append(",  Null  ").append(",  Null  ").append(",  Null  ")
          .append(",  Null  ").append(",  Null  ")
          .append(" FROM ").append("returnvisits").append(" WHERE ").append(originalWhereClause);
    }
    // Next DESC puts the 2 rows first, then the 1 rows; SQLite sorts NULL lowest, so the Null rows
    // come last. Upcoming visits are then ordered by their next date, earliest first, and the rest
    // by their own date, newest first.
    StringBuilder sb2 = selectQueria.append(" ORDER BY ").append("Next").append(" DESC,").append("Year").append("Order").append(",").append("Month").append("Order").append(",").append("Day").append("Order").append(",").append("Hour").append("Order").append(",").append("Year")
        .append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC,").append("_id").append(" DESC");
    return queryRaw(sb2.toString(), (String[]) params.toArray(new String[0]));
  }

  /**
   * Uses period type 5 for both the clause and its arguments, which must stay in step.
   */
  public CountPair getRange(DateUtils.CalendarDate date, boolean student, long groupId) {
    return queryMinutes(serviceClause(date, 5), buildArgs(date, 5, groupId), date, student);
  }

  /**
   * position is passed as the minutes value; every other count is 0.
   */
  public void adjustCount(DateUtils.CalendarDate mDate, int position) {
    insertService(mDate, 0, position, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, this.context.getString(2131624838));
  }

  public Cursor getStudentInfo(long inteId) {
    StringBuilder query = buildSelectQuery(new StringBuilder().append(",").append("interested").append(".").append("Student").append(" AS ").append("Student").append(",").append("interested").append(".").append("Favorite").append(" AS ").append("Favorite").toString());
    StringBuilder query2 = query.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
    return queryFirst(query2.toString(), new String[]{CommonHelper.longToString(Long.valueOf(inteId))});
  }

  /**
   * The revisits argument is stored in the BibleStudies column. IsNew=1 marks the row so
   * deleteDuplicateServices keeps it and drops the older row for the same month.
   */
  public long insertMonthlyReport(DateUtils.CalendarDate date, int hours, int minutes, int placements, int videos, int returnVisits, int revisits, int pioneer, String notes) {
    ContentValues insertValues = new ContentValues();
    date.writeTo(insertValues);
    insertValues.put("Hours", Integer.valueOf(hours));
    insertValues.put("Minutes", Integer.valueOf(minutes));
    insertValues.put("Placements", Integer.valueOf(placements));
    insertValues.put("Video", Integer.valueOf(videos));
    insertValues.put("ReturnVisits", Integer.valueOf(returnVisits));
    insertValues.put("BibleStudies", Integer.valueOf(revisits));
    saveNotes(date.year, date.month, notes, publisher.getId());
    saveGoal(date.year, date.month, pioneer);
    insertValues.put("PioneerReport", Integer.valueOf(pioneer));
    insertValues.put("IsMonthly", (Integer) 1);
    insertValues.put("Notes", notes);
    insertValues.put("idPublisher", Long.valueOf(this.publisher.getId()));
    insertValues.put("IsNew", (Integer) 1);
    return insert("service", insertValues);
  }

  public Cursor getReturnVisitDescriptions(long contactId) {
    StringBuilder query = new StringBuilder();
    query.append(" SELECT ").append("returnvisits").append(".").append("Description").append(",").append("returnvisits").append(".").append("DescriptionNext");
    StringBuilder query2 = query.append(" FROM ").append("interested");
    StringBuilder query3 = query2.append("  INNER JOIN ").append("returnvisits").append(" ON ").append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id");
    StringBuilder query4 = query3.append(" WHERE ").append("interested").append(".").append("_id").append("=?");
    return queryRaw(query4.toString(), new String[]{String.valueOf(contactId)});
  }

  public boolean deleteAdjustments(DateUtils.CalendarDate date) {
    return deleteRows("adjustments", getYearMonthWhere(), getMonthArgs(date));
  }

  public Cursor getReturnVisitList(long interested) {
    String filter = returnVisitsFilter(interested);
    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(returnVisitsTable().toString()).append(", Null AS ").append("Next").append(" FROM ").append("returnvisits");
    sb.append(" WHERE ").append(filter);
    sb.append(" UNION ALL");
    sb.append(" SELECT DISTINCT ").append(getReturnVisitsColumns()).append(", Null  FROM ").append("returnvisits");
    sb.append(" WHERE ").append(filter);
    sb.append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC");
    // the filter appears twice, so its arguments are passed twice
    return queryRaw(sb.toString(), duplicateArray(new String[]{CommonHelper.longToString(Long.valueOf(interested)), CommonHelper.integerToString(-1)}));
  }

  public boolean deleteAttendance(long attendanceId) {
    return deleteById("attendance", attendanceId);
  }

  public Cursor getReturnVisitsByService(DateUtils.CalendarDate minDate) {
    StringBuilder query = buildSelectQuery(", 1 AS ".concat("ReturnVisits"));
    String[] args = DatabaseHelper.dateArgs6(minDate);
    // Only return visits not yet attached to a service record (idService Is Null) are listed.
    StringBuilder sb = query.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ");
    sb.append("   AND ").append(dateAfterOrEqual("returnvisits"));
    String order = "Hour";
    String order2 = "_id";
    String tableName = "returnvisits";
    return queryRaw(sb.append(" ORDER BY ").append(order).append(" DESC, ").append(tableName).append(".").append(order2).append(" DESC").toString(), args);
  }

  /**
   * Removes older rows (IsNew Is Null) that share year, month and publisher with a row marked
   * IsNew=1, then clears IsNew everywhere. For example, if publisher 5 has row A (IsNew null) and
   * row B (IsNew 1) for the same month, A is deleted and B stays, unmarked. Two marked rows for
   * one month are both kept. The update must run after the delete, or the marker is gone before it
   * is used.
   */
  public boolean deleteDuplicateServices() {
    StringBuilder deleteQuery = new StringBuilder()
        .append(" DELETE FROM ").append("service").append(" WHERE ")
        .append("_id").append(" IN (")
        .append(" SELECT ").append("service").append(".").append("_id")
        .append(" FROM ").append("service")
        .append(" INNER JOIN ").append("service").append(" AS ").append("TEMP_TABLE")
        .append(" ON ").append("service").append(".").append("Year").append("=")
        .append("TEMP_TABLE").append(".").append("Year")
        .append(" AND ").append("service").append(".").append("Month").append("=")
        .append("TEMP_TABLE").append(".").append("Month")
        .append(" AND ").append("service").append(".").append("idPublisher").append("=")
        .append("TEMP_TABLE").append(".").append("idPublisher")
        .append(" AND ").append("service").append(".").append("IsNew").append(" Is Null ")
        .append(" AND ").append("TEMP_TABLE").append(".").append("IsNew").append("=?)");
    execSql(deleteQuery.toString(), new String[]{"1"});
    ContentValues values = new ContentValues();
    values.putNull("IsNew");
    // The cleanup of irregular counts runs only when the update reports success.
    boolean success = updateRowsWith("service", values, "");
    if (success) {
      refreshIrregularCountsFor(this.publisher.getId(), false, this.context);
    }
    return success;
  }

  public boolean deleteAttendanceFromBundle(Bundle args) {
    return deleteAttendance(args.getLong("_id"));
  }

  public Cursor getReturnVisitDetails(long visitId) {
    return queryReturnVisits(visitId, returnVisitsTable().toString());
  }

  public ContentValues buildPublisherValues(String firstName, String middleName, String lastName, String contactId, String thumbnailUri, Long groupId, Integer favorite, Integer pioneer, Integer servant, Integer elder, DateUtils.CalendarDate birthDate, boolean male, boolean female, int deaf, int blind, DateUtils.CalendarDate baptismDate, Integer anointed, Integer disfellowshipped, Integer disabled, Integer monthly, Integer report15Increments, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String number, String notes) {
    // A groupId of 0 is stored as NULL. groupId itself must not be null, because it is unboxed
    // here.
    Long group = groupId.longValue() == 0L ? null : groupId;
    ContentValues insertValues = new ContentValues();
    insertValues.put("FirstName", trimOrNull(firstName));
    insertValues.put("MiddleName", trimOrNull(middleName));
    insertValues.put("LastName", trimOrNull(lastName));
    insertValues.put("IdContact", contactId);
    insertValues.put("thumbnailUri", thumbnailUri);
    insertValues.put("idGroup", group);
    insertValues.put("Favorite", favorite);
    insertValues.put("Pioneer", pioneer);
    insertValues.put("Servant", servant);
    insertValues.put("Elder", elder);
    insertValues.put("Anointed", anointed);
    insertValues.put("disfellowshipped", disfellowshipped);
    birthDate.writeTo(insertValues, "Birth");
    baptismDate.writeTo(insertValues, "Bapt");
    // male wins if both flags are set; with neither set, SexMF is NULL.
    if (male) {
      insertValues.put("SexMF", (Integer) 1);
    } else if (female) {
      insertValues.put("SexMF", (Integer) 0);
    } else {
      insertValues.putNull("SexMF");
    }
    insertValues.put("Deaf", Integer.valueOf(deaf));
    insertValues.put("Blind", Integer.valueOf(blind));
    // An empty or null number is stored as NULL, not as an empty string.
    if (StringUtils.isEmpty(number)) {
      insertValues.putNull("Numero");
    } else {
      insertValues.put("Numero", number);
    }
    insertValues.put("Disabled", disabled);
    insertValues.put("IsMonthly", monthly);
    insertValues.put("Report15Increments", report15Increments);
    insertValues.put("PhoneMobile", phoneMobile);
    insertValues.put("PhoneHome", phoneHome);
    insertValues.put("PhoneWork", phoneWork);
    insertValues.put("Email", email);
    place.saveToValues(insertValues);
    insertValues.put("Notes", notes);
    return insertValues;
  }

  public boolean deleteInterestedGroup(long id) {
    return deleteById("interested_groups", id);
  }

  public Cursor getServiceRecords(long serviceId) {
    return queryByIdArgs("service", serviceTable().toArray(), serviceId);
  }

  public boolean deleteInterested(long interested) {
    return deleteById("interested", interested);
  }

  /**
   * Deletes the months_locked rows for the date's year and month.
   */
  public void lockMonths(DateUtils.CalendarDate date) {
    deleteRows("months_locked", getYearMonthWhere(), getServiceArgs(date));
  }

  public boolean deletePublisher(long id) {
    // Id 0 is refused with an error message and nothing is deleted.
    if (id == 0) {
      ErrorHandler.showMessage(this.context, 2131624661);
      return false;
    }
    // The notification and the related data are removed only after the publisher row is actually
    // deleted.
    if (deleteById("publishers", id)) {
      PublisherDetailSave.cancelNotification(this.context, id);
      removeShortcut(id);
      return true;
    }
    return false;
  }

  public Cursor getReportCursor(DateUtils.CalendarDate date, int type, boolean year) {
    return queryReports(date, type, ReportHelper.isMonthlyValue(type), true, year);
  }

  public boolean deleteReturnVisit(long id) {
    // Follow-up rows and alarms are cleared only when the visit row was deleted.
    if (deleteById("returnvisits", id)) {
      updateInterestedByReturnVisit(id, -1L);
      ReturnVisitSaveFragment.cancelAlarms(this.context, this.publisher.getId(), id);
      return true;
    }
    return false;
  }

  public Cursor getPublisherGroups() {
    return queryByDate("publishers_groups");
  }

  public String getPublisherThumbnail(long id) {
    return selectString("publishers", "thumbnailUri", "_id".concat("=?"), new String[]{CommonHelper.longToString(Long.valueOf(id))});
  }

  public boolean updateFromBundle(Bundle args) {
    return deleteService(new DateUtils.CalendarDate(args), args.getLong("_id"));
  }

  public Cursor getAllPublisherGroups() {
    return queryGroupsFull("publishers_groups");
  }

  public boolean countDeafPublishers() {
    StringBuilder query = new StringBuilder();
    query.append("Select Count(").append("_id").append(") From ").append("publishers");
    query.append(" Where ").append("Deaf").append("=? And ").append("Disabled").append("=? And ").append("disfellowshipped").append("=?");
    List<String> params = new ArrayList<>();
    params.add("1");
    params.add("0");
    params.add("0");
    // True only when two or more matching publishers exist; exactly one gives false.
    return countOfList(query.toString(), params) > 1;
  }

  public boolean isMonthLocked(DateUtils.CalendarDate date) {
    // -1 is the value returned when no row matches, so a stored Month of -1 would read as not
    // locked.
    return countOfWhere("months_locked", "Month", getYearMonthWhere(), getServiceArgs(date), -1) != -1;
  }

    public static String adjTagEx = "PA";
    public static final String JanToMayServiceColumn = "Year".concat("Service");
    public static final String yearBaptColumn = "Year".concat("Bapt");

    public boolean deleteService(DateUtils.CalendarDate date, long id) {
        // An unset id deletes by the period from getNextPeriod rather than by row id; either way
        // counts are refreshed only when something was deleted.
        if (isReservedId(id)) {
            DateUtils.CalendarDate newDate = getPeriodForPublisher(id, date);
            if (deleteRows("service", serviceClause(newDate, 1), getDateArgs(newDate, 1))) {
                refreshCurrentIrregularCounts();
                return true;
            }
        } else if (deleteById("service", id)) {
            // Return visits tied to the deleted service row are cleared after the row goes.
            clearReturnVisitService(id);
            refreshCurrentIrregularCounts();
            return true;
        }
        return false;
    }

    public Cursor getServiceCursor(DateUtils.CalendarDate date, int reportType) {
        boolean monthly = ReportHelper.isMonthlyValue(reportType);
        return queryReports(date, reportType, monthly, false, false);
    }

    public boolean deletePublishersGroup(long id) {
        return deleteById("publishers_groups", id);
    }

    public Cursor getServiceRecord(long idGroup, DateUtils.CalendarDate date) {
        DateUtils.CalendarDate newDate = getPeriodForPublisher(idGroup, date);
        return getFirstServiceRecord(newDate);
    }

    public boolean hasDuplicateService(DateUtils.CalendarDate date, boolean checkAnyType, long id) {
        // With checkAnyType set and an unset id, no duplicate is reported when the date's month
        // equals toNegativeKeyLong(id).
        if (checkAnyType && isReservedId(id) && date.month == toNegativeKeyLong(id)) {
            return false;
        }

        StringBuilder selection = new StringBuilder();
        selection.append(serviceClause(date, 1));
        List<String> args = new ArrayList<>();
        addAll(args, getDateArgs(date, 1));
        // Without checkAnyType only rows with IsMonthly=1 count as duplicates.
        if (!checkAnyType) {
            selection.append(" And ");
            selection.append("IsMonthly");
            selection.append("=?");
            args.add("1");
        }
        // A positive id leaves that row out of the count, so a record being edited is not reported
        // as its own duplicate.
        if (id > 0) {
            selection.append(" And ");
            selection.append("_id");
            selection.append("!= ? ");
            args.add(String.valueOf(id));
        }
        return countOf("service", "_id", selection.toString(), args.toArray(new String[0])) != 0;
    }

    public boolean clearNewServices() {
        return deleteByColumn("service", "IsNew", 1L);
    }

    /**
     * The returned cursor is moved to its first row; when the query is empty it is left
     * unpositioned and the caller must check before reading.
     */
    public Cursor getFirstServiceRecord(DateUtils.CalendarDate date) {
        Cursor c = queryReports(date, 1, false, false, false);
        if (c != null) {
            c.moveToFirst();
        }
        return c;
    }

    public boolean saveAttendance2(long id, DateUtils.CalendarDate date, int attendanceCount, Integer optionalCount, String notes) {
        StringBuilder selection = new StringBuilder();
        selection.append(dayClause("attendance"));
        selection.append(" AND ");
        selection.append("idGroup");
        selection.append("=?");
        ArrayList<String> args = new ArrayList<>();
        addAll(args, DatabaseHelper.dateArgs3(date));
        args.add(CommonHelper.longToString(id));

        String[] argArray = args.toArray(new String[0]);
        long attendanceId = selectIdCount("attendance", selection.toString(), argArray);
        // A row id of 0 means no attendance row exists for this group and period; insertion
        // reports failure as -1.
        if (attendanceId == 0) {
            long newId = insertAttendance(id, date, attendanceCount, optionalCount, notes);
            return newId != -1;
        } else {
            return saveAttendance(attendanceId, date, attendanceCount, optionalCount, notes);
        }
    }

    public boolean saveGoal(int year, int month, int hours) {
        // Goals are saved for the publisher held by this instance, which must be set before the
        // call.
        long id = publisher.getId();
        return setGoalPioneer(year, month, hours, id);
    }

    public boolean clearReturnVisits(long id) {
        ContentValues values = new ContentValues();
        // Sets idService to 0 on the return-visit row with this id.
        values.put("idService", 0);
        return updateByColumnId("returnvisits", values, "_id", id);
    }

    public Cursor getNewServiceReports() {
        String query;
        ProjectionBuilder builder = serviceTable();
        // Adds one to the year from month 8 onward, so month 9 of 2023 and month 3 of 2024 both
        // yield 2024.
        builder.addExpression("service".concat("." + "Year").concat(" + Case When ").concat("service").concat("." + "Month").concat(" <8 ").concat("    Then 0 Else 1 End "), JanToMayServiceColumn);
        builder.addAliased("goals", "Pioneer", "PioneerReport");
        builder.addAliased("goals", "Notes", "Goal");
        query = " SELECT " + builder.toString() + " FROM service LEFT OUTER JOIN notes ON service.idPublisher=notes.idPublisher AND service.Month=notes.Month AND service.Year=notes.Year LEFT OUTER JOIN goals ON service.idPublisher=goals.idPublisher AND service.Month=goals.Month AND service.Year=goals.Year " +
                "WHERE IsNew=? ORDER BY Year,Month";
        return queryRaw(query, new String[]{"1"});
    }

    public boolean disableInterested(long rowId) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateIdRow("interested", values, rowId);
    }

    public ChartData loadMonthReport(DateUtils.CalendarDate date, int reportType) {
        Cursor cursor = null;
        DateUtils.CalendarDate compareDate = date;
        ChartData chartData = new ChartData(publisher);

        chartData.group.date = date.copy();
        chartData.group.reportType = reportType;
        chartData.group.title = publisher.getName();
        chartData.group.active = publisher.isMultiPublisher();
        // Type 1 starts out checked when the publisher's monthly value is 0.
        chartData.group.checked = reportType == 1 && publisher.getIsMonthly() == 0;
        DateUtils.CalendarDate todaysDate = DateUtils.today();
        todaysDate.addMonths(-1);
        // A report for the month before today is also marked checked while today's day of month is
        // at most 20.
        if (todaysDate.year == date.year && todaysDate.month == date.month) {
            if (todaysDate.day <= 20) {
                chartData.group.checked = true;
            }
        }

        if (publisher.hasId()) {
            ReportHelper.Period period = new ReportHelper.Period(date, reportType);
            chartData.group.notes = getNotes(period);
        } else {
            // Without a publisher id, notes fall back to a fixed string resource and no period
            // lookup is made.
            chartData.group.notes = context.getString(2131624672);
        }

        try {
            DateUtils.CalendarDate startDate;
            DateUtils.CalendarDate endDate;
            DateUtils.CalendarDate lastMonth = null;
            if (reportType == 5) {
                // Yearly report: the rows of the current month count toward the totals
                startDate = new DateUtils.CalendarDate(date.getAcademicYear(), 8, 1);
                endDate = new DateUtils.CalendarDate(date.getAcademicYear() + 1, 8, 1);
                lastMonth = DateUtils.today();
                lastMonth.addMonths(-1);
                compareDate = DateUtils.today();
            } else {
                // Non-yearly range runs from the first of the month six months back up to, but not
                // including, the first of the following month, e.g. a date in July 2024 gives
                // January 1 to August 1.
                startDate = date.copy();
                startDate.addMonths(-6);
                startDate.day = 1;
                endDate = date.copy();
                endDate.addMonths(1);
                endDate.day = 1;
                lastMonth = date.copy();
                lastMonth.addMonths(-1);
            }
            List<String> monthArgs = new ArrayList<>();
            String queryString = buildBibleStudiesSql(startDate, endDate, monthArgs);
            String[] argsArray = monthArgs.toArray(new String[0]);
            cursor = queryRaw(queryString, argsArray);
            if (cursor != null && cursor.moveToFirst()) {
                int hoursIndex = cursor.getColumnIndex("Hours");
                int minutesIndex = cursor.getColumnIndex("Minutes");
                int hoursLDCIndex = cursor.getColumnIndex("HoursLDC");
                int minutesLDCIndex = cursor.getColumnIndex("MinutesLDC");
                int milesIndex = cursor.getColumnIndex("Miles");
                int booksIndex = cursor.getColumnIndex("Books");
                int brochuresIndex = cursor.getColumnIndex("Brochures");
                int magazinesIndex = cursor.getColumnIndex("Magazines");
                int placementsIndex = cursor.getColumnIndex("Placements");
                int videoIndex = cursor.getColumnIndex("Video");
                int returnVisitsIndex = cursor.getColumnIndex("ReturnVisits");
                int bibleStudiesIndex = cursor.getColumnIndex("BibleStudies");
                int yearIndex = cursor.getColumnIndex("Year");
                int monthIndex = cursor.getColumnIndex("Month");

                GroupRow monthTotals = new GroupRow();
                chartData.entries = new ArrayList<>();
                chartData.startDate = startDate;

                do {
                    GroupRow targetGroup;
                    DateUtils.CalendarDate checkDate = new DateUtils.CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
                    // Rows in compareDate's month go into totals; every other month goes into
                    // monthTotals and feeds only the summary averages and the bars.
                    if (compareDate.isSameMonth(checkDate)) {
                        targetGroup = chartData.group;
                    } else {
                        DateUtils.TimeSpan time = new DateUtils.TimeSpan(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
                        // Bar x is the month offset from startDate, so with startDate in March a
                        // row for May plots at 2; rows of compareDate's month get no bar.
                        chartData.entries.add(new BarEntry(startDate.monthsUntil(new DateUtils.CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1)), time.toHours()));
                        targetGroup = monthTotals;
                    }
                    targetGroup.time.addHoursMinutes(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
                    targetGroup.otherTime.addHoursMinutes(cursor.getInt(hoursLDCIndex), cursor.getInt(minutesLDCIndex));
                    // The Miles column accumulates into hours, which avgHours reads below.
                    targetGroup.miles += cursor.getInt(milesIndex);
                    targetGroup.books += cursor.getInt(booksIndex);
                    targetGroup.tracts += cursor.getInt(brochuresIndex);
                    targetGroup.magazines += cursor.getInt(magazinesIndex);
                    // The Placements column accumulates into bibleStudies, which avgPlacements
                    // reads below; the BibleStudies column goes into bibleStudies2.
                    targetGroup.placements += cursor.getInt(placementsIndex);
                    targetGroup.video += cursor.getInt(videoIndex);
                    targetGroup.returnVisits += cursor.getInt(returnVisitsIndex);
                    targetGroup.bibleStudies += cursor.getInt(bibleStudiesIndex);
                    targetGroup.reports++;
                } while (cursor.moveToNext());

                // summary stays null when the range holds no months apart from compareDate's
                // month, so readers of summary must allow for null.
                if (monthTotals.reports != 0) {
                    chartData.average = new ReportRow();
                    chartData.average.date = date;
                    chartData.average.reportCount = monthTotals.reports;
                    chartData.average.title = chartData.group.title;
                    // Average time is integer minutes, so 610 minutes over 4 months gives 152 and
                    // the remainder is dropped.
                    chartData.average.time = new DateUtils.TimeSpan(monthTotals.time.toTotalMinutes() / monthTotals.reports);
                    chartData.average.ldcTime = new DateUtils.TimeSpan(monthTotals.otherTime.toTotalMinutes() / monthTotals.reports);
                    chartData.average.miles = (float) monthTotals.miles / monthTotals.reports;
                    chartData.average.books = (float) monthTotals.books / monthTotals.reports;
                    chartData.average.tracts = (float) monthTotals.tracts / monthTotals.reports;
                    chartData.average.magazines = (float) monthTotals.magazines / monthTotals.reports;
                    chartData.average.placements = (float) monthTotals.placements / monthTotals.reports;
                    chartData.average.video = (float) monthTotals.video / monthTotals.reports;
                    chartData.average.returnVisits = (float) monthTotals.returnVisits / monthTotals.reports;
                    chartData.average.bibleStudies = (float) monthTotals.bibleStudies / monthTotals.reports;
                    chartData.average.periodLabel = getPeriodTitle(context, startDate, lastMonth, reportType);
                }
                // For the yearly report the other months are folded into totals only after the
                // averages are taken, so totals covers the whole year while summary covers only
                // the other months.
                if (reportType == 5) {
                    chartData.group.time.addTime(monthTotals.time);
                    chartData.group.otherTime.addTime(monthTotals.otherTime);
                    chartData.group.miles += monthTotals.miles;
                    chartData.group.books += monthTotals.books;
                    chartData.group.tracts += monthTotals.tracts;
                    chartData.group.magazines += monthTotals.magazines;
                    chartData.group.placements += monthTotals.placements;
                    chartData.group.video += monthTotals.video;
                    chartData.group.returnVisits += monthTotals.returnVisits;
                    chartData.group.bibleStudies += monthTotals.bibleStudies;
                    chartData.group.reports += monthTotals.reports;
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        chartData.goal = computeGoalState(date, reportType, chartData.group);
        return chartData;
    }

    public boolean saveInterested(String firstName, String lastName, String details, String phone,Long idGroup,
                                   Integer sex, String email, String address, String phone2, String ageGroup,
                                   String country, String gender, String occupation) {

        ContentValues values = buildPublisherValues(firstName, lastName, details, phone, idGroup,
                sex, email, address, phone2, ageGroup, country, gender, occupation);

        List<String> selectionArgs = new ArrayList<>();
        String whereClause = queryInterested();
        selectionArgs.add(CommonHelper.formatTwoStrings(context, firstName, lastName));
        String nameClause = whereClause + "=?";
        // Matches an interested row by its formatted full name; -1 means none was found.
        long interestedId = selectLong("interested", "_id", nameClause, selectionArgs, -1L);

        if (interestedId == -1) {
            // Names and publisher id are written only when inserting, so an update keeps the row's
            // existing names and owner.
            values.put("FirstName", trimOrNull(firstName));
            values.put("LastName", trimOrNull(lastName));
            values.put("idPublisher", publisher.getId());
            long newId = insert("interested", values);
            return newId != -1;
        }

        return updateIdRow("interested", values, interestedId);
    }

    public boolean saveGoals(int year, int month, int goalHours, Integer pioneer, Integer mondaySet,
                              Integer tuesdaySet, Integer wednesdaySet, Integer thursdaySet,
                              Integer fridaySet, Integer saturdaySet, Integer sundaySet,
                              float mondayGoal, float tuesdayGoal, float wednesdayGoal, float thursdayGoal,
                              float fridayGoal, float saturdayGoal, float sundayGoal,
                              String notes) {

        Integer mondayFlag;
        Integer tuesdayFlag;
        Integer wednesdayFlag;
        Integer thursdayFlag;
        Integer fridayFlag;
        Integer saturdayFlag;
        Integer sundayFlag;
        Object args2 = 1;

        // All seven day flags at 0 is treated as all seven at 1. The flags must be non-null
        // because comparing them with 0 unboxes them.
        if (mondaySet == 0 && tuesdaySet == 0 && wednesdaySet == 0 && thursdaySet == 0 &&
                fridaySet == 0 && saturdaySet == 0 && sundaySet == 0) {
            mondayFlag = (Integer) args2;
            tuesdayFlag = (Integer) args2;
            wednesdayFlag = (Integer) args2;
            thursdayFlag = (Integer) args2;
            fridayFlag = (Integer) args2;
            saturdayFlag = (Integer) args2;
            sundayFlag = (Integer) args2;
        } else {
            mondayFlag = mondaySet;
            tuesdayFlag = tuesdaySet;
            wednesdayFlag = wednesdaySet;
            thursdayFlag = thursdaySet;
            fridayFlag = fridaySet;
            saturdayFlag = saturdaySet;
            sundayFlag = sundaySet;
        }
        // When nothing differs from the defaults (no pioneer value, every day set, no notes),
        // hasGoals is called and true is returned without writing a goals row.
        if (pioneer == null && mondayFlag == 1 && tuesdayFlag == 1 && wednesdayFlag == 1 && thursdayFlag == 1
                && fridayFlag == 1 && saturdayFlag == 1 && sundayFlag == 1 && StringUtils.isEmpty(notes)) {
            hasGoals(year, month);
            return true;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("Hours", goalHours);
        contentValues.put("Pioneer", pioneer);
        contentValues.put("Monday", mondayFlag);
        contentValues.put("Tuesday", tuesdayFlag);
        contentValues.put("Wednesday", wednesdayFlag);
        contentValues.put("Thursday", thursdayFlag);
        contentValues.put("Friday", fridayFlag);
        contentValues.put("Saturday", saturdayFlag);
        contentValues.put("Sunday", sundayFlag);
        // A day goal of exactly 0 is stored as NULL.
        if (mondayGoal == 0.0f) {
            contentValues.putNull("MondayHours");
        } else {
            contentValues.put("MondayHours", mondayGoal);
        }
        if (tuesdayGoal == 0.0f) {
            contentValues.putNull("TuesdayHours");
        } else {
            contentValues.put("TuesdayHours", tuesdayGoal);
        }
        if (wednesdayGoal == 0.0f) {
            contentValues.putNull("WednesdayHours");
        } else {
            contentValues.put("WednesdayHours", wednesdayGoal);
        }
        if (thursdayGoal == 0.0f) {
            contentValues.putNull("ThursdayHours");
        } else {
            contentValues.put("ThursdayHours", thursdayGoal);
        }
        if (fridayGoal == 0.0f) {
            contentValues.putNull("FridayHours");
        } else {
            contentValues.put("FridayHours", fridayGoal);
        }
        if (saturdayGoal == 0.0f) {
            contentValues.putNull("SaturdayHours");
        } else {
            contentValues.put("SaturdayHours", saturdayGoal);
        }
        if (sundayGoal == 0.0f) {
            contentValues.putNull("SundayHours");
        } else {
            contentValues.put("SundayHours", sundayGoal);
        }
        contentValues.put("Notes", notes);
        String whereClause = publisherMonthWhere();
        String[] args = getCurrentPublisherMonthArgs(year, month);
        // Update first; only when no row matches year and month are the period values added and a
        // new row inserted.
        if (updateRowsWith("goals", contentValues, whereClause, args)) {
            return true;
        }
        putCurrentPeriodValues(contentValues, year, month);
        long result = insert("goals", contentValues);
        return result != -1;
    }

    public boolean disablePublisher(long id) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateIdRow("publishers", values, id);
    }

    public Cursor getReportCursor(DateUtils.CalendarDate date, int filter, boolean option, boolean alternateType) {
        int reportType = alternateType ? 9 : 5;
        List<String> selectionArgs = new ArrayList<>();
        String query = buildReportSql(date, reportType, filter, null,true, option, true, true, selectionArgs);
        String[] args = selectionArgs.toArray(new String[0]);
        return queryRaw(query, args);
    }

    public boolean savePublisher(Integer id, String firstName, String lastName, String email, String gender,
                                 Long idGroup,Integer firstOption, Integer secondOption, Integer thirdOption, DateUtils.CalendarDate calendarDate1,
                                 Integer fourthOption,DateUtils.CalendarDate calendarDate2, Integer fifthOption, Integer sixthOption, int type,
                                 String address, String apt, String city, String state, String zipCode, String phoneHome, String phoneWork) {

        ContentValues values = buildContactValues(id, firstName, lastName, email, gender, idGroup, firstOption,
                secondOption, thirdOption, calendarDate1, fourthOption, calendarDate2, fifthOption,sixthOption, type, address, apt, city, state, zipCode, phoneHome, phoneWork);

        // Check for an existing publisher that has the same name
        List<String> selectionArgs = new ArrayList<>();
        // Disabled publishers are matched too, so saving a name that belongs to a disabled
        // publisher updates that row instead of adding a second one.
        boolean includeDisabled = true;
        String selectionClause = nameExpression(includeDisabled);
        selectionArgs.add(CommonHelper.formatTwoStrings(context, firstName, lastName));
        String selection = selectionClause + "=?";
        String[] selectionArgsArray = selectionArgs.toArray(new String[0]);

        long columnIndex = selectLongWith("publishers", "_id", selection, selectionArgsArray, -1L);

        if (columnIndex == -1) {
            // New publishers start with Favorite 0 and IsMonthly 1; an update leaves both columns
            // as they are.
            values.put("Favorite", 0);
            values.put("IsMonthly", 1);
            long newId = insert("publishers", values);
            PublisherDetailSave.scheduleBaptismAlarm(context, newId, calendarDate2, false);
            return newId != -1;
        }

        boolean result = updateIdRow("publishers", values, columnIndex);
        if (result) {
            // On update the alarm is rescheduled only when the update succeeded.
            PublisherDetailSave.scheduleBaptismAlarm(context, columnIndex, calendarDate2, false);
            return true;
        }
        return false;
    }

    public boolean saveGoalsForPublishers(int year, int month, int goalHours, String publisherIds) {
        // Ids are comma-separated; an empty or non-numeric entry makes Long.parseLong throw, e.g.
        // "" splits into one empty entry.
        String[] ids = publisherIds.split(",");
        boolean allOk = true;
        // Keeps going after a failed update and returns false if any single update failed.
        for (String id : ids) {
            boolean ok = setGoalPioneer(year, month, goalHours, Long.parseLong(id));
            if (!ok) {
                allOk = false;
            }
        }
        return allOk;
    }

    public Cursor getAdjustments(DateUtils.CalendarDate date) {
        ProjectionBuilder builder = getAdjustmentsSelect();
        String args = getYearMonthWhere();
        return queryCursor("adjustments", builder.toArray(), args, getMonthArgs(date), null, null);
    }
	
	public static class ReportSums {
		public int reportCount;
		public int placements;
		public int video;
		public int hours;
		public int minutes;
		public int returnVisits;
		public int bibleStudies;
		
		public int reportCountPA;
		public int placementsPA;
		public int videoPA;
		public int hoursPA;
		public int returnVisitsPA;
		public int bibleStudiesPA;
		
		public int reportCountPR;
		public int placementsPR;
		public int videoPR;
		public int hoursPR;
		public int returnVisitsPR;
		public int bibleStudiesPR;
		public int rowCount;
		public ReportSums carry;
		public boolean adjusted;
		public ReportSums() {
			
		}
		public ReportSums(MonthReports reports, android.content.Context context) {
			reportCount = reports.groupOne.reports;
			// keep these pairs in step with the adjustment columns below.
			placements = reports.groupOne.placements;
			video = reports.groupOne.video;
			hours = reports.groupOne.time.hours;
			minutes = reports.groupOne.time.minutes;
			returnVisits = reports.groupOne.returnVisits;
			bibleStudies = reports.groupOne.bibleStudies;
			
			reportCountPA = reports.groupTwo.reports;
			placementsPA = reports.groupTwo.placements;
			videoPA = reports.groupTwo.video;
			hoursPA = reports.groupTwo.time.hours;
			returnVisitsPA = reports.groupTwo.returnVisits;
			bibleStudiesPA = reports.groupTwo.bibleStudies;
			
			reportCountPR = reports.groupThree.reports;
			placementsPR = reports.groupThree.placements;
			videoPR = reports.groupThree.video;
			hoursPR = reports.groupThree.time.hours;
			returnVisitsPR = reports.groupThree.returnVisits;
			bibleStudiesPR = reports.groupThree.bibleStudies;
			
			// code stays null when no group filter was given; that counts as no row.
			rowCount = reports.publisherCount != null ? reports.publisherCount : 0;
			
			if (reports.hasAdjustments) {
				// add the stored adjustments for the current month
				Cursor cursor = null;
				ReportDatabase dh = null;
				try {
					dh = new ReportDatabase(context, true);
					dh.open();
					cursor = dh.getAdjustments(reports.groupOne.date);
					// Only the row the cursor already sits on is read; a null cursor, or one not
					// on its first row, adds no adjustments.
					if ((null != cursor) && (cursor.isFirst())) {
						int i1 = cursor.getColumnIndex("ReportCount");
						int i2 = cursor.getColumnIndex("Placements");
						int i3 = cursor.getColumnIndex("Video");
						int i4 = cursor.getColumnIndex("Hours");
						int i5 = cursor.getColumnIndex("Minutes");
						int i6 = cursor.getColumnIndex("ReturnVisits");
						// Minutes exist only for the base group; the PA and PR groups carry whole
						// hours only.
						int i7 = cursor.getColumnIndex("BibleStudies");
					
						int i8 = cursor.getColumnIndex("ReportCount".concat(PA_SUFFIX));
						int i9 = cursor.getColumnIndex("Placements".concat(PA_SUFFIX));
						int iA = cursor.getColumnIndex("Video".concat(PA_SUFFIX));
						int iB = cursor.getColumnIndex("Hours".concat(PA_SUFFIX));
						int iC = cursor.getColumnIndex("ReturnVisits".concat(PA_SUFFIX));
						int iD = cursor.getColumnIndex("BibleStudies".concat(PA_SUFFIX));
						
						int iE = cursor.getColumnIndex("ReportCount".concat(PR_SUFFIX));
						int iF = cursor.getColumnIndex("Placements".concat(PR_SUFFIX));
						int iG = cursor.getColumnIndex("Video".concat(PR_SUFFIX));
						int iH = cursor.getColumnIndex("Hours".concat(PR_SUFFIX));
						int iI = cursor.getColumnIndex("ReturnVisits".concat(PR_SUFFIX));
						int iJ = cursor.getColumnIndex("BibleStudies".concat(PR_SUFFIX));
						
						
						// A null column leaves its base total unchanged. A missing column gives
						// index -1, and the exception from isNull goes to the catch block, keeping
						// whatever was already added.
						if (!cursor.isNull(i1)) {
							reportCount += cursor.getInt(i1);
						}
						if (!cursor.isNull(i2)) {
							placements += cursor.getInt(i2);
						}
						if (!cursor.isNull(i3)) {
							video += cursor.getInt(i3);
						}
						if (!cursor.isNull(i4)) {
							hours += cursor.getInt(i4);
						}
						if (!cursor.isNull(i5)) {
							minutes += cursor.getInt(i5);
						}
						if (!cursor.isNull(i6)) {
							returnVisits += cursor.getInt(i6);
						}
						if (!cursor.isNull(i7)) {
							bibleStudies += cursor.getInt(i7);
						}
						
						if (!cursor.isNull(i8)) {
							reportCountPA += cursor.getInt(i8);
						}
						if (!cursor.isNull(i9)) {
							placementsPA += cursor.getInt(i9);
						}
						if (!cursor.isNull(iA)) {
							videoPA += cursor.getInt(iA);
						}
						if (!cursor.isNull(iB)) {
							hoursPA += cursor.getInt(iB);
						}
						if (!cursor.isNull(iC)) {
							returnVisitsPA += cursor.getInt(iC);
						}
						if (!cursor.isNull(iD)) {
							bibleStudiesPA += cursor.getInt(iD);
						}
						
						if (!cursor.isNull(iE)) {
							reportCountPR += cursor.getInt(iE);
						}
						if (!cursor.isNull(iF)) {
							placementsPR += cursor.getInt(iF);
						}
						if (!cursor.isNull(iG)) {
							videoPR += cursor.getInt(iG);
						}
						if (!cursor.isNull(iH)) {
							hoursPR += cursor.getInt(iH);
						}
						if (!cursor.isNull(iI)) {
							returnVisitsPR += cursor.getInt(iI);
						}
						if (!cursor.isNull(iJ)) {
							bibleStudiesPR += cursor.getInt(iJ);
						}						
								
					}
				} catch (Exception ex) {
					ErrorHandler.handleError(ex, context);
				} finally {
					// The cursor and the separately opened database are closed even when reading
					// the adjustments fails.
					if (cursor != null) {
						cursor.close();
					}
					if (dh != null) {
						dh.close();
					}
				}
			}
			// Normalizing before the carry step folds whole hours out of the summed minutes, so
			// only the remainder is moved into carry below; doing it afterwards would carry whole
			// hours as minutes.
			DateUtils.TimeSpan normalized = new DateUtils.TimeSpan(hours, minutes); // normalize the value
			hours = normalized.hours;
			minutes = normalized.minutes;
			
			// negative totals and leftover minutes are moved into carry
			carry = new ReportSums();
			adjusted = false;
			if (reportCount < 0) {
				carry.reportCount = reportCount;
				reportCount = 0;
				adjusted = true;
			}
			if (placements < 0) {
				carry.placements = placements;
				placements = 0;
				adjusted = true;
			}
			if (video < 0) {
				carry.video = video;
				video = 0;
				adjusted = true;
			}
			if (hours < 0) {
				carry.hours = hours;
				hours = 0;
				adjusted = true;
			}
			// Unlike the other fields, minutes are carried whenever they are non-zero, positive or
			// negative, so minutes always ends at zero and the hours fields hold only whole hours.
			if (minutes != 0) {
				carry.minutes = minutes;
				minutes = 0;
				adjusted = true;
			}
			if (returnVisits < 0) {
				carry.returnVisits = returnVisits;
				returnVisits = 0;
				adjusted = true;
			}
			if (bibleStudies < 0) {
				carry.bibleStudies = bibleStudies;
				bibleStudies = 0;
				adjusted = true;
			}
			
			if (reportCountPA < 0) {
				carry.reportCountPA = reportCountPA;
				reportCountPA = 0;
				adjusted = true;
			}
			if (placementsPA < 0) {
				carry.placementsPA = placementsPA;
				placementsPA = 0;
				adjusted = true;
			}
			if (videoPA < 0) {
				carry.videoPA = videoPA;
				videoPA = 0;
				adjusted = true;
			}
			if (hoursPA < 0) {
				carry.hoursPA = hoursPA;
				hoursPA = 0;
				adjusted = true;
			}
			if (returnVisitsPA < 0) {
				carry.returnVisitsPA = returnVisitsPA;
				returnVisitsPA = 0;
				adjusted = true;
			}
			if (bibleStudiesPA < 0) {
				carry.bibleStudiesPA = bibleStudiesPA;
				bibleStudiesPA = 0;
				adjusted = true;
			}
			
			if (reportCountPR < 0) {
				carry.reportCountPR = reportCountPR;
				reportCountPR = 0;
				adjusted = true;
			}
			if (placementsPR < 0) {
				carry.placementsPR = placementsPR;
				placementsPR = 0;
				adjusted = true;
			}
			if (videoPR < 0) {
				carry.videoPR = videoPR;
				videoPR = 0;
				adjusted = true;
			}
			if (hoursPR < 0) {
				carry.hoursPR = hoursPR;
				hoursPR = 0;
				adjusted = true;
			}
			if (returnVisitsPR < 0) {
				carry.returnVisitsPR = returnVisitsPR;
				returnVisitsPR = 0;
				adjusted = true;
			}
			if (bibleStudiesPR < 0) {
				carry.bibleStudiesPR = bibleStudiesPR;
				bibleStudiesPR = 0;
				adjusted = true;
			}
		}
	}
	
	/**
	 * A card's report (GroupRow) as the S-1 and S-4 exports read it: period is the row's month and
	 * periodEnd its last day; count is the distance, labelled by the card's ReportSettings.
	 */
	public static class ReportRequest {
		public String name;
		public CalendarDate period;
		public CalendarDate periodEnd;
		public int placements;
		public int videos;
		public TimeSpan hours;
		public int returnVisits;
		public int bibleStudies;
		public int count;
		public TimeSpan creditHours;
		public String remarks;
		public GroupRow row;

		public ReportRequest(GroupRow row) {
			this.row = row;
			name = row.title;
			period = row.date;
			periodEnd = new CalendarDate(row.date.year, row.date.month, 1);
			periodEnd.addMonths(1);
			periodEnd.addDays(-1);
			placements = row.placements + row.books + row.tracts + row.magazines;
			videos = row.video;
			hours = row.time;
			returnVisits = row.returnVisits;
			bibleStudies = row.bibleStudies;
			count = row.miles;
			creditHours = row.otherTime;
			remarks = row.notes;
		}
	}

	/** The pioneer status of a report month (ReportState.status: 1 auxiliary, 2 regular pioneer). */
	public static class PublisherStatus {
		public int pioneer;

		public PublisherStatus(ReportState state) {
			pioneer = state.status;
		}
	}

	/** The S-1 totals in the form's terms: publishers, auxiliary and regular pioneers (ReportSums' base, PA and PR rows). */
	public static class S1Totals {
		public int publisherReports, publisherPlacements, publisherVideos, publisherHours, publisherReturnVisits, publisherStudies;
		public int auxiliaryReports, auxiliaryPlacements, auxiliaryVideos, auxiliaryHours, auxiliaryReturnVisits, auxiliaryStudies;
		public int regularReports, regularPlacements, regularVideos, regularHours, regularReturnVisits, regularStudies;
		public int activePublishers;

		public S1Totals(MonthReports record, Context context) {
			ReportSums sums = new ReportSums(record, context);
			publisherReports = sums.reportCount;
			publisherPlacements = sums.placements;
			publisherVideos = sums.video;
			publisherHours = sums.hours;
			publisherReturnVisits = sums.returnVisits;
			publisherStudies = sums.bibleStudies;
			auxiliaryReports = sums.reportCountPA;
			auxiliaryPlacements = sums.placementsPA;
			auxiliaryVideos = sums.videoPA;
			auxiliaryHours = sums.hoursPA;
			auxiliaryReturnVisits = sums.returnVisitsPA;
			auxiliaryStudies = sums.bibleStudiesPA;
			regularReports = sums.reportCountPR;
			regularPlacements = sums.placementsPR;
			regularVideos = sums.videoPR;
			regularHours = sums.hoursPR;
			regularReturnVisits = sums.returnVisitsPR;
			regularStudies = sums.bibleStudiesPR;
			activePublishers = sums.rowCount;
		}
	}

	/** One meeting type in one month: attendance per day of the month (null: no meeting that day). */
	public static class MeetingAttendance {
		public Integer[] days = new Integer[31];
		public int meetingCount;

		public int getTotal() {
			int total = 0;
			for (Integer day : days) {
				if (day != null) total += day;
			}
			return total;
		}

		/** Total over meetings, rounded; 0 without meetings. */
		public int getAverage() {
			return meetingCount == 0 ? 0 : CommonHelper.divideRoundedToInt(getTotal(), meetingCount);
		}
	}

	public static class MonthAttendance {
		public CalendarDate date;
		public int state;
		public MeetingAttendance midweek = new MeetingAttendance();
		public MeetingAttendance weekend = new MeetingAttendance();
	}

	/**
	 * The attendance of section's meetings (all sections for id 0) from from to to, both included,
	 * summed per day: Meeting 0 is the midweek meeting, any other the weekend one.
	 */
	public MonthAttendance getMonthAttendance(SectionItem section, CalendarDate from, CalendarDate to) {
		MonthAttendance result = new MonthAttendance();
		result.date = from;
		List<String> params = new ArrayList<>();
		params.add(String.valueOf(from.year * 10000 + from.month * 100 + from.day));
		params.add(String.valueOf(to.year * 10000 + to.month * 100 + to.day));
		String sql = "SELECT Year, Month, Day, Meeting, SUM(Attendance) AS Attendance FROM attendance"
				+ " WHERE Year * 10000 + Month * 100 + Day BETWEEN CAST(? AS INTEGER) AND CAST(? AS INTEGER)";
		if (section.getGroupId() != 0) {
			sql += " AND idGroup=?";
			params.add(String.valueOf(section.getGroupId()));
		}
		Cursor cursor = queryList(sql + " GROUP BY Year, Month, Day, Meeting", params);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				do {
					MeetingAttendance meeting = cursor.getInt(3) == 0 ? result.midweek : result.weekend;
					int dayIndex = DateUtils.getDayIndex(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2));
					if (meeting.days[dayIndex] == null) {
						meeting.days[dayIndex] = 0;
						meeting.meetingCount++;
					}
					meeting.days[dayIndex] += cursor.getInt(4);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) cursor.close();
		}
		return result;
	}

	public class ReportState {
		/**
		 * Not editable when status is 0 with empty notes, or when the period is the latest
		 * one.
		 */
		public boolean isEditable() {
			if (((status == 0) && StringUtils.isEmpty(notes)) || isLatestPeriod()) {
				return false;
			}
			return true;
		}
		/**
		 * A null or zero dueHours is never the latest period. Only period 1 compares dates: a
		 * date in an earlier year, or an earlier month of the same year, is not latest. In
		 * every other period any non-zero entry counts as latest.
		 */
		public boolean isLatestPeriod() {
			if ((null == dueHours) || (dueHours.isZero())) {
				return false;
			}
			DateUtils.CalendarDate today = DateUtils.today();
			if (period == 1) {
				if ((today.year > date.year) || ((today.year == date.year) && (today.month > date.month))) {
					return false;
				}
			}
			return true;
		}
		public DateUtils.CalendarDate date;
		public int period;
		public int status;
		public DateUtils.TimeSpan time = new DateUtils.TimeSpan();
		public DateUtils.TimeSpan creditHours;
		public DateUtils.TimeSpan advance;
		public DateUtils.TimeSpan dueDayAverage;
		public DateUtils.TimeSpan dueHours = new DateUtils.TimeSpan();
		public DateUtils.TimeSpan dueMonthAverage;
		public String notes;
		public int dueMonths;
		public int dueDays;
		public String getGoalText(android.content.Context context) {
			String result = ReportHelper.getStatusLabel(status, -1, null, context);
			return result;
		}
		public boolean isCompleted() {
			return (status == 2);
		}
		public boolean isPioneer() {
			return status > 0;
		}
		public boolean isYearly() {
			return period == 5;
		}
		public boolean hasGoal() {
			return time != null && !time.isZero();
		}
		/**
		 * The months still left are shown only for a service-year goal.
		 */
		public boolean showDueMonths() {
			return isYearly();
		}
		/**
		 * Finalized needs both period 5 and status 2.
		 */
		public boolean isFinalized() {
			return ((period == 5) && (isCompleted()));
		}
	}

	public boolean saveReport(long publisher, DateUtils.CalendarDate date, Integer hours, Integer minutes, Integer bibleStudies, Integer books, Integer returnVisits, int magazines, int brochures, Integer hours2, Integer minutes2, int reportTypeValue, String notes) {
		
		ContentValues cv = buildMonthValues(date, hours, minutes, bibleStudies, books, returnVisits, magazines, brochures, hours2, minutes2, reportTypeValue, notes);
		long id = selectLongWith("service", "_id", serviceClause(date, 1), new String[] { CommonHelper.longToString(publisher), CommonHelper.integerToString(date.year), CommonHelper.integerToString(date.month) }, -1L);
		
		// -1 is the default for no matching row; a new row gets the publisher, the date and
		// IsMonthly 1, while an update writes only the month values.
		if (id == -1) {
			cv.put("idPublisher", publisher);
			date.writeTo(cv);
			cv.put("IsMonthly", 1);
			// On a failed insert or update the method returns before the goal, notes and irregular
			// counts are touched.
			if (insert("service", cv) == -1) {
				return false;
			}
		} else if (!updateIdRow("service", cv, id)) {
			return false;
		}
		setGoalPioneer(date.year, date.month, reportTypeValue, publisher);
		// Empty notes skip saveNotes entirely.
		if (!StringUtils.isEmpty(notes)) {
			saveNotes(date.year, date.month, notes, publisher);
		}
		refreshIrregularCountsFor(publisher, false, context);
		return true;
	}

	public Cursor queryAttendance(long publisher) {
		StringBuilder sql = new StringBuilder().append(" SELECT ").append(getAttendanceSelect().toString())
					.append(",").append("publishers_groups").append(".").append("Name")
					.append(" AS ").append("GroupDesc").append(" FROM ").append("attendance")
					.append("  LEFT OUTER JOIN ").append("publishers_groups").append(" ON ").append("attendance").append(".").append("idGroup").append("=")
					.append("publishers_groups").append(".").append("_id");
		Cursor result = queryById("attendance", sql, publisher);
		return result;
	}
    public static String SUFFIX_PA = "PA";
    public static String SUFFIX_PR = "PR";

    /**
     * One failing statement skips every later statement, and the SQLException is only printed, not
     * rethrown.
     */
    private void createTables(SQLiteDatabase database) {
        try {
            database.execSQL("create table publishers_groups(_id integer primary key autoincrement, Name text not null collate nocase)");
            database.execSQL("create table publishers(_id integer primary key autoincrement, FirstName text not null collate nocase,MiddleName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Pioneer integer null,Servant integer null,Elder integer null,Irregular integer not null DEFAULT 0,Favorite integer null,DayBirth int null,MonthBirth int null,YearBirth int null,SexMF int null,Deaf integer null,Blind integer null,DayBapt int null,MonthBapt int null,YearBapt int null,TurnedOffNotif int null,Anointed integer null,disfellowshipped integer null,DayLast int null,MonthLast int null,YearLast int null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, IsMonthly integer null, Report15Increments integer null, Notes text null, Numero int null, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table service(_id integer primary key autoincrement, idPublisher integer not null, idGroup integer null, Day int not null,Month int not null,Year int not null,Hours integer not null, Minutes integer not null, IsRounding integer null, HoursLDC integer null, MinutesLDC integer null, Miles integer null, Magazines integer null, Brochures integer null, Books integer null, ReturnVisits integer null, ReturnVisitsNames text null, BibleStudies integer null, BibleStudiesNames text null, Placements integer null, Video integer null, IsMonthly integer null, IsNew int null,Notes text not null, PioneerReport int null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES publishers_groups(_id) ON DELETE SET NULL) ");
            database.execSQL("create table interested_groups (_id integer primary key autoincrement, Name text not null collate nocase,Disabled integer null)");
            database.execSQL("create table interested(_id integer primary key autoincrement, idPublisher integer not null, FirstName text null collate nocase,LastName text null collate nocase,Street text null collate nocase,City text null collate nocase,dbl_NE_Latitude real null, dbl_NE_Longitude real null, dbl_SW_Latitude real null, dbl_SW_Longitude real null, idGroup integer null, Student integer not null,Favorite integer null,Disabled integer null,IdContact text null,thumbnailUri text null,PhoneMobile text null, PhoneHome text null, PhoneWork text null, Email text null, LastReturnVisit integer null,Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idGroup) REFERENCES interested_groups(_id) ON DELETE SET NULL );");
            database.execSQL("create table returnvisits(_id integer primary key autoincrement, idPublisher integer not null, idInterested integer not null, idService integer null, IsNew int null,Day int not null,Month int not null,Year int not null,Hour text null,Description text null collate nocase,BibleStudy integer not null,ReturnVisit integer not null,DayNext int null,MonthNext int null,YearNext int null,HourNext text null,DescriptionNext text null collate nocase,TurnedOffNotif int null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, FOREIGN KEY(idInterested) REFERENCES interested(_id) ON DELETE CASCADE) ");
            database.execSQL("create table goals (idPublisher integer not null, Year integer not null, Month integer not null, Hours integer not null, Pioneer integer null, IncludeLDC integer null, Sunday integer null,Monday integer null,Tuesday integer null,Wednesday integer null,Thursday integer null,Friday integer null,Saturday integer null,SundayHours real null,MondayHours real null,TuesdayHours real null,WednesdayHours real null,ThursdayHours real null,FridayHours real null,SaturdayHours real null,Notes text null,FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            database.execSQL("create table notes (idPublisher integer not null, Year integer not null, Month integer not null, Notes text null, FOREIGN KEY(idPublisher) REFERENCES publishers(_id) ON DELETE CASCADE, PRIMARY KEY (idPublisher, Year, Month)); ");
            database.execSQL("create table attendance(_id integer primary key autoincrement, idGroup int not null,Day int not null,Month int not null,Year int not null,Meeting int not null, Attendance int not null, Attendance2 int null, Notes text null, UNIQUE (Year, Month, Day, idGroup)); ");
            database.execSQL("create table months_locked (Year integer not null, Month integer not null, PRIMARY KEY (Year, Month)); ");
            database.execSQL("create table adjustments (Year integer not null, Month integer not null, HasData integer not null,ReportCount integer null, Placements integer null, Video integer null, Hours integer null, Minutes integer null, ReturnVisits integer null, BibleStudies integer null, ReportCountPA integer null, PlacementsPA integer null, VideoPA integer null, HoursPA integer null, ReturnVisitsPA integer null, BibleStudiesPA integer null, ReportCountPR integer null, PlacementsPR integer null, VideoPR integer null, HoursPR integer null, ReturnVisitsPR integer null, BibleStudiesPR integer null, Notes text null, PRIMARY KEY (Year, Month)); ");
            // Default publisher with id 0 and a few sample interested persons
            database.execSQL("INSERT INTO publishers (_id,FirstName,Favorite,IsMonthly,disfellowshipped,Pioneer,Disabled) VALUES (0, ?, 1, 0, 0, 0, 0)",
                    new Object[]{context.getString(2131624695)});
            ReportHelper.PublisherInfo publisher = new ReportHelper.PublisherInfo(0L, context.getString(2131624695), 0, 0, 0, 1, true,
                    false);
            setCallback(publisher);
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624541)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624542)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 1, 0)",
                    new Object[]{context.getString(2131624540)});
            database.execSQL("INSERT INTO interested (FirstName,idPublisher,Student,Favorite,Disabled) VALUES (?, 0, 0, 0, 0)",
                    new Object[]{context.getString(2131624543)});
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * A selected value of 0 is read as no matching service row.
     */
    private boolean existsService(CalendarDate period, long publisherId) {
        return selectLongArgs("service", "_id", serviceClause(period, 1), buildArgs(period, 1, publisherId)) != 0L;
    }

    /**
     * Requires publisher to be set.
     */
    private String[] getCurrentPublisherMonthArgs(int year, int month) {
        return getPublisherMonthArgs(year, month, publisher.getId());
    }

    // Ids at or below -100 are reserved
    public static boolean isReservedId(long id) {
        return id <= -100L;
    }

    /**
     * The order of the arguments is publisher id, year, month. It must match the order of the
     * placeholders in any where clause they are used with.
     */
    private String[] getPublisherMonthArgs(int year, int month, long publisherId) {
        return new String[]{CommonHelper.longToString(publisherId), String.valueOf(year), String.valueOf(month)};
    }

    /**
     * A null cursor, or one not yet moved to a row, gives false. A stored Pioneer of 0 still
     * counts, since only null is tested.
     */
    private boolean hasPioneer(Cursor cursor) {
        if (cursor != null && !cursor.isBeforeFirst()) {
            return !cursor.isNull(cursor.getColumnIndex("Pioneer"));
        }
        return false;
    }

    /**
     * The suffixes build column names such as "HoursPA" and "HoursPR". SUFFIX_PA and SUFFIX_PR are
     * assignable, so changing them breaks the match with the adjustments table. Minutes has no
     * suffixed form.
     */
    private static ProjectionBuilder getAdjustmentsSelect() {
        ProjectionBuilder select = new ProjectionBuilder("adjustments");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("ReportCount");
        select.addColumn("Placements");
        select.addColumn("Video");
        select.addColumn("Hours");
        select.addColumn("Minutes");
        select.addColumn("ReturnVisits");
        select.addColumn("BibleStudies");
        select.addColumn("ReportCount".concat(SUFFIX_PA));
        select.addColumn("Placements".concat(SUFFIX_PA));
        select.addColumn("Video".concat(SUFFIX_PA));
        select.addColumn("Hours".concat(SUFFIX_PA));
        select.addColumn("ReturnVisits".concat(SUFFIX_PA));
        select.addColumn("BibleStudies".concat(SUFFIX_PA));
        select.addColumn("ReportCount".concat(SUFFIX_PR));
        select.addColumn("Placements".concat(SUFFIX_PR));
        select.addColumn("Video".concat(SUFFIX_PR));
        select.addColumn("Hours".concat(SUFFIX_PR));
        select.addColumn("ReturnVisits".concat(SUFFIX_PR));
        select.addColumn("BibleStudies".concat(SUFFIX_PR));
        select.addColumn("Notes");
        return select;
    }

    // Copies the data of the old tables into the current schema and drops the old tables
    private void migrateOldTables(SQLiteDatabase database) {
        try {
            // Months are stored zero-based: the day-of-month text from strftime has 1 subtracted,
            // so a March date ('03') is stored as Month 2. The source column holds Unix seconds,
            // read in local time.
            database.execSQL("INSERT INTO service(_id,idPublisher,Day,Month,Year,Hours,Minutes,HoursLDC,MinutesLDC,IsRounding,"
                    + "Miles,Books,Brochures,Magazines,Placements,Video,ReturnVisits,BibleStudies,BibleStudiesNames,Notes)"
                    + " Select _id,0,"
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),"
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=0 Then NumMinutos Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=1 Then NumHoras Else 0 End, "
                    + "Case When IFNULL(IsRBC, 0)=1 Then NumMinutos Else 0 End, "
                    + "IFNULL(IsRounding, 0), miles, livros, "
                    + "IFNULL(brochuras, 0) + IFNULL(tratados, 0), revistas, Placements, "
                    + "Video, revisitas, estudos, estudosNomes, "
                    + "observacoes  FROM relatorios ");
            // Copied ids are shifted by 10, and every copied row belongs to publisher 0. Activo 1
            // gives Favorite 1 and Disabled 0, Activo 0 gives Favorite 0 and Disabled 1, and any
            // other value gives both 1.
            database.execSQL("INSERT INTO interested(_id,idPublisher,FirstName,Student,Favorite,Disabled)"
                    + " Select _id+10,0,Nome, 1, "
                    + "Case Activo When 0 Then 0 Else 1 END, Case Activo When 1 Then 0 Else 1 END "
                    + " FROM estudantes");
            // The join reuses the _id+10 shift from the interested copy, so the two offsets must
            // stay equal or return visits point at the wrong person.
            database.execSQL("INSERT INTO returnvisits(idPublisher,idInterested,idService,Day,Month,Year,BibleStudy,ReturnVisit)"
                    + " Select 0,estudantes._id+10,relatorios._id,"
                    + "strftime('%d',data, 'unixepoch', 'localtime'),"
                    + "strftime('%m',data, 'unixepoch', 'localtime')-1,"
                    + "strftime('%Y',data, 'unixepoch', 'localtime'),1, 1  "
                    + " FROM relatorios    INNER JOIN estudantes "
                    + " On relatorios.estudosIds like '% ' || estudantes._id|| ' %'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds like '%,' || estudantes._id"
                    + " Or relatorios.estudosIds like estudantes._id|| ',%'"
                    + " Or relatorios.estudosIds = '' || estudantes._id");
            // For rows with NumMonth -1 and Tipo 2, Hours is forced to 840. All other rows keep
            // NumHoras, and the month -1 value is copied unchanged.
            database.execSQL("INSERT INTO goals(idPublisher,Year,Month,Hours,Pioneer,Sunday,Monday,Tuesday,Wednesday,"
                    + "Thursday,Friday,Saturday,SundayHours,MondayHours,TuesdayHours,WednesdayHours,ThursdayHours,"
                    + "FridayHours,SaturdayHours) Select  0,NumYear,NumMonth,"
                    + "Case When NumMonth=-1 And Tipo=2 Then 840 Else NumHoras End,Tipo,"
                    + "Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayHours,MondayHours,"
                    + "TuesdayHours,WednesdayHours,ThursdayHours,FridayHours,SaturdayHours FROM Objectivos ");
            // The drops come last, so a failing copy throws before any old table is removed. Any
            // exception skips the remaining statements and is only logged.
            database.execSQL("drop table relatorios ");
            database.execSQL("drop table estudantes ");
            database.execSQL("drop table Objectivos ");
            database.execSQL("drop table configuracoes ");
        } catch (Exception e) {
            ErrorHandler.logException(e);
        }
    }

    private ProjectionBuilder getAttendanceSelect() {
        ProjectionBuilder select = new ProjectionBuilder("attendance");
        select.addColumn("_id");
        select.addColumn("idGroup");
        select.addColumn("Day");
        select.addColumn("Month");
        select.addColumn("Year");
        select.addColumn("Meeting");
        select.addColumn("Attendance");
        select.addColumn("Attendance2");
        select.addColumn("Notes");
        return select;
    }

    /**
     * Updates the existing goal first and inserts only when no row was changed. The insert reuses
     * values, so Pioneer is kept, and Hours is set to 0 because that column is not null.
     */
    private boolean setGoalPioneer(int year, int month, int pioneer, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Pioneer", Integer.valueOf(pioneer));
        if (updateRowsWith("goals", values, publisherMonthWhere(), getPublisherMonthArgs(year, month, publisherId))) {
            return true;
        }
        // No goal for this month yet: create one
        putPeriodValues(values, year, month, publisherId);
        values.put("Hours", Integer.valueOf(0));
        values.put("Notes", "");
        return insert("goals", values) != -1L;
    }

    private ProjectionBuilder getGoalsSelect() {
        ProjectionBuilder select = new ProjectionBuilder("goals");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("Hours");
        select.addColumn("Pioneer");
        select.addColumn("Sunday");
        select.addColumn("Monday");
        select.addColumn("Tuesday");
        select.addColumn("Wednesday");
        select.addColumn("Thursday");
        select.addColumn("Friday");
        select.addColumn("Saturday");
        select.addColumn("SundayHours");
        select.addColumn("MondayHours");
        select.addColumn("TuesdayHours");
        select.addColumn("WednesdayHours");
        select.addColumn("ThursdayHours");
        select.addColumn("FridayHours");
        select.addColumn("SaturdayHours");
        select.addColumn("Notes");
        return select;
    }

    private ProjectionBuilder getInterestedSelect() {
        ProjectionBuilder select = new ProjectionBuilder("interested");
        select.addColumn("_id");
        select.addExpression(fullNameSqlSpaced("interested"), "FullName");
        select.addColumn("FirstName");
        select.addColumn("LastName");
        select.addColumn("PhoneMobile");
        select.addColumn("PhoneHome");
        select.addColumn("PhoneWork");
        select.addColumn("Email");
        select.addAddressColumns();
        select.addColumn("idGroup");
        select.addColumn("Student");
        select.addColumn("Favorite");
        select.addColumn("Disabled");
        select.addColumn("IdContact");
        select.addColumn("thumbnailUri");
        select.addColumn("LastReturnVisit");
        select.addColumn("Notes");
        return select;
    }

    /**
     * A group id of 0 adds no argument. The where clause must add its group placeholder under the
     * same condition, after the period arguments.
     */
    private String[] getServiceArgs(SectionItem filter, CalendarDate period, int type) {
        String[] args = getMonthArgs(period, type);
        return filter.getGroupId() != 0 ? mergeArgs(args, String.valueOf(filter.getGroupId())) : args;
    }

    /**
     * A null lastNameFirst selects both name orders, as FullName and FullName3. When minimal is
     * true, only id, name, pioneer and contact-photo columns are selected.
     */
    private static ProjectionBuilder getPublishersSelect(Context context, Boolean lastNameFirst, boolean minimal) {
        ProjectionBuilder select = new ProjectionBuilder("publishers");
        select.addColumn("_id");
        if (lastNameFirst == null) {
            select.addExpression(getPublisherFullNameExpression(context, false), "FullName");
            select.addExpression(getPublisherFullNameExpression(context, true), "FullName3");
        } else {
            select.addExpression(getPublisherFullNameExpression(context, lastNameFirst), "FullName");
        }
        select.addColumn("IsMonthly");
        select.addColumn("Pioneer");
        select.addColumn("Report15Increments");
        select.addColumn("IdContact");
        select.addColumn("thumbnailUri");
        if (!minimal) {
            select.addColumn("FirstName");
            select.addColumn("MiddleName");
            select.addColumn("LastName");
            select.addColumn("PhoneMobile");
            select.addColumn("PhoneHome");
            select.addColumn("PhoneWork");
            select.addColumn("Email");
            select.addAddressColumns();
            select.addColumn("Favorite");
            select.addColumn("idGroup");
            select.addColumn("Servant");
            select.addColumn("Elder");
            select.addColumn("Anointed");
            select.addColumn("disfellowshipped");
            select.addColumn("SexMF");
            select.addColumn("Deaf");
            select.addColumn("Blind");
            select.addColumn("Numero");
            select.addDateColumnsWith("Bapt");
            select.addDateColumnsWith("Birth");
            select.addDateColumnsWith("Last");
            select.addColumn("Irregular");
            select.addColumn("Disabled");
            select.addColumn("Notes");
        }
        return select;
    }

    private static String getPublisherFullNameExpression(Context context, boolean lastNameFirst) {
        String firstField = lastNameFirst ? "LastName" : "FirstName";
        String secondField = lastNameFirst ? "FirstName" : "LastName";
        return "rTrim(IfNull(publishers.".concat(firstField).concat(",'') ||  IfNull(' ' || publishers.MiddleName, '') ||  IfNull(' ' || publishers.")
                .concat(secondField).concat(", ''))");
    }

    /**
     * Stores the default publisher that createTables set in the "main" preferences, where the
     * imports read the current publisher.
     */
    private void finishCreate() {
        publisher.saveTo(context.getSharedPreferences("main", Context.MODE_PRIVATE));
    }

    private boolean hasMonthValueForCurrentPublisher(int year, int month, String column) {
        return selectString("goals", column, publisherMonthWhere(), getPublisherMonthArgs(year, month, publisher.getId())) != null;
    }

    /**
     * Arguments are ordered "1" (for type 1 only), then the flag, then whatever buildArgs adds for
     * the search. This must match the order of the placeholders.
     */
    private String[] getFilterArgs(String search, GroupFilter filterMode, int type, Boolean flag) {
        List<String> list = new ArrayList<>();
        if (type == 1) {
            list.add("1");
        }
        if (flag != null) {
            list.add(CommonHelper.booleanToString(flag));
        }
        return buildSelectionArgs(search, filterMode, list.toArray(new String[0]));
    }

    /**
     * The current month uses the in-memory publisher's type, later months are never counted, and
     * earlier months read the stored pioneer type for that period. Only type 2 returns true.
     */
    private boolean isRegularPioneer(CalendarDate date) {
        CalendarDate today = DateUtils.today();
        if (date.isSameMonth(today)) {
            return publisher.getPioneer() == 2;
        }
        if (date.isAfter(today)) {
            return false;
        }
        return getPioneerFlag(new ReportHelper.Period(date, 1)) == 2;
    }
}
