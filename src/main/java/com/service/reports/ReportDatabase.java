package com.service.reports;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.errors.ErrorHandler;
import com.service.common.CommonDialogs;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.Attendance;
import com.service.common.db.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {
    public static final String BIRTH_YEAR_COLUMN = "Year".concat("Birth");
    public static final String BAPTISM_YEAR_KEY = "Year".concat("Bapt");
    public static final String SERVICE_YEAR_COLUMN = "Year".concat("Service");
    public static String suffixPA = "PA";
    public static String suffixPR = "PR";
    private ReportHelper.PublisherInfo publisher;

    public static class ReportRow {
        public String label;
        public DateUtils.TimeSpan averageTime = new DateUtils.TimeSpan();
        public DateUtils.TimeSpan averageLdcTime = new DateUtils.TimeSpan();
        public float avgHours;
        public float avgBooks;
        public float avgBrochures;
        public float avgMagazines;
        public float avgReturnVisits;
        public float avgBibleStudies;
        public float avgPlacements;
        public float avgVideos;
        public DateUtils.CalendarDate period;
        public int reportCount;
        public String label2;
    }

    public static class ReportTotals {

        /**
         * Six slots each. Null slots are skipped in the sums, but the averages still divide by
         * count, not by the number of filled slots.
         */
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int count = 0;

        /**
         * Returns null when count is 0, so divideInt is never called with a zero divisor from
         * here.
         */
        public Integer averageHours() {
            if (this.count == 0) {
                return null;
            }
            Integer avg = CommonHelper.divideInt(sumHours(), this.count);
            return avg;
        }

        public Integer averageMinutes() {
            if (this.count == 0) {
                return null;
            }
            Integer avg = CommonHelper.divideInt(secondSum(), this.count);
            return avg;
        }

        public int sumHours() {
            int sum = 0;
            for (Integer hour : this.firstValues) {
                if (hour != null) {
                    sum += hour;
                }
            }
            return sum;
        }

        public int secondSum() {
            int sum = 0;
            for (Integer minute : this.secondValues) {
                if (minute != null) {
                    sum += minute;
                }
            }
            return sum;
        }
    }

    /**
     * This is a non-static inner class, so creating one requires a ReportDatabase instance.
     */
    public class CountPair {
        public int first;
        public int second;

        public int total() {
            return first + second;
        }
    }

    public ReportDatabase(Context context, boolean clone) {
        super(context, clone);
    }

    public ReportDatabase(Context context, boolean clone, ReportHelper.PublisherInfo publisher) {
        super(context, clone);
        this.publisher = publisher;
    }

    private SelectBuilder createPublisherQuery(Boolean filter) {
        return createPublisherQuery(filter, false);
    }

    /**
     * Tries to update first and inserts only when the update reports no change. The insert reuses
     * values, so Notes is kept and the publisher, year and month columns are added.
     */
    private boolean saveNotes(int year, int month, String notes, long publisherId) {
        ContentValues values = new ContentValues();
        values.put("Notes", notes);
        boolean result = update("notes", values, getNotesWhere(), getNotesArgs(year, month, publisherId));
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
        addArgs(list, super.getPeriodArgs(date, mode));
        if (mode == 11 && !date.isUnset()) {
            addArgs(list, DatabaseHelper.getDateArgs(date));
        }
        return list.toArray(new String[0]);
    }

    private SelectBuilder createPublisherQuery(Boolean filter, boolean flag) {
        return publishersTable(this.context, filter, flag);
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

    private SelectBuilder returnVisitsTable() {
        SelectBuilder select = new SelectBuilder("returnvisits");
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
        select.addSuffixedDateColumns("Next");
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
        boolean updated = update("adjustments", values, getAdjustmentsWhere(), getYearMonthArgs(date));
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

    private SelectBuilder serviceTable() {
        SelectBuilder select = new SelectBuilder("service");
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
    private String getAttendanceWhere(Attendance.Filter filter, DateUtils.CalendarDate date, int mode) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(qualifyWhere(getPeriodWhere("attendance", date, mode)));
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
            cursor = query("service", projection, whereClause, whereArgs, orderBy, "1");
            if (cursor != null && cursor.isFirst()) {
                return new DateUtils.CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")),
                        cursor.getInt(cursor.getColumnIndex("Month")), 1);
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, this.context);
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
        StringBuilder whereClause = getServiceMonthWhere();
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
        int month = queryInt("service", "Month", whereClause.toString(), whereArgs, orderBy, "1", -1);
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
        whereClause.append(getSearchWhere("interested", searchTerm, false));
        // Without a group filter, only rows with Disabled = 0 are kept.
        if (groupFilter != null) {
            groupFilter.appendWhere(whereClause, "interested");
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
        closeParentheses(whereClause);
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
            StringBuilder whereClause = DatabaseHelper.buildDateWhere("publishers", "Bapt")
                    .append(" AND ")
                    .append("Disabled")
                    .append("=?")
                    .append(" AND ")
                    .append("disfellowshipped")
                    .append("=?")
                    .append(" AND ")
                    .append("TurnedOffNotif")
                    .append(" Is Null ");
            String[] whereArgs = DatabaseHelper.concatArgs(DatabaseHelper.getDateArgs(date),
                    CommonHelper.integerToString(0), CommonHelper.integerToString(0));
            SelectBuilder selectBuilder = new SelectBuilder("publishers");
            selectBuilder.addColumn("_id");
            selectBuilder.addSuffixedDateColumns("Bapt");
            // With a null database no query runs and nothing is scheduled.
            if (database != null) {
                cursor = database.query(
                        false,
                        "publishers",
                        selectBuilder.getColumns(),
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
                    PublisherDetailSave.scheduleNotification(context, recordId, baptismDate, false);
                } while (cursor.moveToNext());
            }
        } catch (Exception exception) {
            ErrorHandler.handleException(exception, context);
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
        int month = getMonthForPublisher(publisherId);
        int year = date.getYear();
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
            String[] whereArgs = DatabaseHelper.getDateArgs(date);
            StringBuilder whereClause = DatabaseHelper.buildDateWhere("returnvisits", "Next")
                    .append(" AND ")
                    .append("TurnedOffNotif")
                    .append(" Is Null ");

            SelectBuilder select = new SelectBuilder("returnvisits");
            select.addColumn("_id");
            select.addColumn("idPublisher");
            select.addSuffixedDateColumns("Next");
            select.addColumn("HourNext");
            if (database != null) {
                cursor = database.query(false, "returnvisits", select.getColumns(), whereClause.toString(), whereArgs, null, null, null, null);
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
            ErrorHandler.handleException(e, context);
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
        StringBuilder sql = getUpdateInterestedSql().append(whereClause);
        String[] args = DatabaseHelper.concatArgs(new String[]{CommonHelper.integerToString(0)}, whereArgs);
        execSql(sql.toString(), args);
        return true;
    }

    /**
     * The date-limit condition is added under the same test as in getMonthArgs. Changing one
     * without the other misaligns the arguments.
     */
    private String getPeriodWhere(String table, DateUtils.CalendarDate date, int mode) {
        StringBuilder whereClause = new StringBuilder(super.buildPeriodWhere(table, date, mode));
        if (mode == 11 && !date.isUnset()) {
            whereClause.append(" AND ");
            whereClause.append(DatabaseHelper.getDateLimitWhere(table));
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
        return rawQuery(new StringBuilder().append(" SELECT ").append(interestedTable().toString()).append(",").append("interested_groups")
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
            addArgs(args, getPublisherPeriodArgs(date, mode));
        } else {
            // goals is a LEFT OUTER JOIN on publisher, year and month, so a month with no goals
            // row has a null Pioneer. The type 0 and type 5 filters below count that null as a
            // match.
            whereClause.append(buildPublishersJoin(groupFilter, args, table, pioneerType.intValue() == 5));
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
}
