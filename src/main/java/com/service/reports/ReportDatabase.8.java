package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.widgets.EditTextDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import base.core.util.ErrorHandler;
import base.core.util.StringUtils;

public class ReportDatabase extends DatabaseHelper {

    public static String suffixPA = "PA";
    public static String suffixPR = "PR";

    private ReportHelper.PublisherInfo publisher;

    /**
     * One chart or report month. attendance holds Meeting 0 and attendance2 every other meeting;
     * altContext is the first charted month.
     */
    public static class ReportResult {
        public List<BarEntry> barEntries;
        public List<BarEntry> bars2;
        public DateUtils.CalendarDate altContext;
        public SectionItem group;
        public CalendarDate context;
        public int count;
        public ReportTotals attendance = new ReportTotals();
        public ReportTotals attendance2 = new ReportTotals();
    }

    /**
     * Per-month totals kept in six weekly slots. A null slot means that week had no rows.
     */
    public static class ReportTotals {
        public Integer[] firstValues;
        public Integer[] secondValues;
        public int count = 0;

        public ReportTotals() {
            // A month touches at most six calendar weeks.
            firstValues = new Integer[6];
            secondValues = new Integer[6];
        }

        /**
         * Returns null when no week has data. For example, weeks holding 40 and 50 give count 2
         * and sum 90, so the result is CommonHelper.divideInt(90, 2).
         */
        public Integer averageHours() {
            if (count == 0) {
                return null;
            } else {
                return CommonHelper.divideInt(sumHours(), count);
            }
        }

        public Integer averageMinutes() {
            if (count == 0) {
                return null;
            } else {
                return CommonHelper.divideInt(secondSum(), count);
            }
        }

        public int sumHours() {
            int result = 0;
            for (Integer value : firstValues) {
                if (value != null) {
                    result = result + value;
                }
            }
            return result;
        }

        public int secondSum() {
            int result = 0;
            for (Integer value : secondValues) {
                if (value != null) {
                    result = result + value;
                }
            }
            return result;
        }
    }

    @Override
    public boolean hasServiceAndInterestedTables() {
        // Both tables must have rows, not merely exist.
        return hasRecords("service") && hasRecords("interested");
    }

    @Override
    public boolean hasPublisherOrInterestedTables() {
        // Existence of either table is enough.
        return checkTable(context, database, "publishers") || checkTable(context, database, "interested");
    }

    public void setCallback(ReportHelper.PublisherInfo publisherInfo) {
        this.publisher = publisherInfo;
    }

    public ReportDatabase withRequestCode() {
        setRequestCode(1111);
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
    public void rescheduleAlarms() {
        AlarmReceiver.refreshAlarms(context);
        ReportDatabase.refreshNotifications(context, database);
    }

    public Cursor queryInterestedForReturnVisits(String queryText,
                                               long selectedGroup,
                                               int maxVisits,
                                               boolean student) {
        CommonHelper.GroupFilter filter = new CommonHelper.GroupFilter(selectedGroup);

        SelectBuilder select = new SelectBuilder("interested");
        select.addColumn("_id");
        select.addExpression(null, queryInterested(), "FullName");
        select.addMapColumns();

        StringBuilder where = new StringBuilder();
        where.append(buildInterestedWhere(null, filter, maxVisits, Boolean.valueOf(student)));
        where.append(" AND Not ");
        where.append("dbl_NE_Latitude").append(" Is Null");
        if (!StringUtils.isEmpty(queryText)) {
            where.append(" AND ").append("_id").append(" IN (").append(queryText).append(")");
        }

        // These args must follow the placeholder order produced by buildInterestedWhere with the
        // same inputs.
        String[] params = buildFilterArgs(null, filter, maxVisits, student);
        // The outer join keeps people who have no last return visit.
        String sql = " SELECT " + select.toString() +
                " FROM " + "interested" +
                "  LEFT OUTER JOIN " + "returnvisits" +
                " ON " + "interested" + "." + "LastReturnVisit" +
                "=" + "returnvisits" + "." + "_id" +
                " WHERE "+where;

        return rawQuery(sql, params);
    }

    public Cursor queryInterestedSearch(String word,
                                        String service,
                                        long selectedGroup,
                                        int maxVisits,
                                        Boolean student) {
        CommonHelper.GroupFilter filter = new CommonHelper.GroupFilter(selectedGroup);

        return queryReturnVisitsWithGroups(
                word,
                buildInterestedWhere(service, filter, maxVisits, student),
                buildFilterArgs(service, filter, maxVisits, student));
    }

    public Cursor queryInterestedSearchAll(String word,
                                        String service,
                                        Boolean student) {
        return queryReturnVisitsWithGroups(
                word,
                buildInterestedWhere(service, null, 0, student),
                buildFilterArgs(service, null, 0, student));
    }

    public boolean clearNextReturnVisit(long id) {
        ContentValues values = new ContentValues();
        new CalendarDate().writeTo(values, "Next");
        values.putNull("HourNext");

        return updateById("returnvisits", values, id);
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
        sql.append("   AND ").append(dateClause("returnvisits"));
        // The OR sits outside the parentheses. A row qualifies either by the student, favorite and
        // enabled flags, or by having a matching return visit.
        sql.append(" WHERE (").append("Student").append(" =? ");
        sql.append("   AND ").append("Favorite").append("=?");
        sql.append("   AND ").append("Disabled").append("=?").append(")");
        sql.append(" OR Not ").append("returnvisits").append(".").append("_id").append(" Is Null");

        List<String> params = new ArrayList<>();
        // The date arguments come first because dateClause sits in the ON clause, ahead of the
        // WHERE placeholders.
        addArgs(params, dateArgs(next));
        params.add(CommonHelper.booleanToString(studies));
        params.add("1");
        params.add("0");

        QueryBuilder order = new QueryBuilder("interested", true);
        order.addOrder("returnvisits", "_id", false);
        order.addDefaultOrder(context, Boolean.FALSE);

        sql.append(" ORDER BY ").append(order.toString());

        return rawQueryList(sql.toString(), params);
    }

    public boolean validateUniqueDate(EditTextDate edtDate, SectionItem selectedGroup, long idEdit) {
        StringBuilder where = new StringBuilder();
        List<String> params = new ArrayList<>();
        where.append(dateClause("attendance"));
        where.append(" AND ").append("idGroup").append("=?");
        addArgs(params, dateArgs(edtDate.getDate()));
        params.add(CommonHelper.integerToString(Integer.valueOf(selectedGroup.getId())));

        // An idEdit of -1 means a new record. Otherwise that row is excluded, so re-saving an
        // unchanged date passes.
        if (idEdit != -1) {
            where.append(" AND NOT ").append("_id").append("=?");
            params.add(String.valueOf(idEdit));
        }

        // A date already used by another attendance row of the group sets an error on the field,
        // focuses it and returns false.
        if (countRows("attendance", where.toString(), params) == 0) {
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

        String where = buildAttendanceWhere(group, selectedDate, mode);
        String[] params = buildArgsWithCount(group, selectedDate, mode);

        String order = ascending ? "" : " DESC";

        StringBuilder sql = new StringBuilder();
        // Mode 1 returns raw detail rows. Other modes return per-month aggregates wrapped in
        // MonthlyReportCursor.
        if (mode == 1) {
            sql.append(" SELECT ").append(attendanceTable());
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
                params = duplicateArgs(params);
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

        return rawQuery(sql.toString(), params);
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
        if (group.getId() != 0) {
            where.append(" AND ").append("idGroup").append("=?");
            params.add(String.valueOf(group.getId()));
        }

        final SelectBuilder select = new SelectBuilder("attendance");
        select.addColumn("Year");
        select.addColumn("Month");
        select.addColumn("Day");
        select.addColumn("Meeting");
        select.addSum("Attendance");

        final String sql = " SELECT " + select.toString() +
                " FROM " + "attendance" +
                where +
                " GROUP BY " + "Year" + "," + "Month" + "," + "Day" + "," + "Meeting" +
                " ORDER BY " + "Meeting" + "," + "Year" + "," + "Month";

        return rawQueryArgs(sql, params);
    }

    public void disableNotifications(String tableName, long idInterested) {
        ContentValues values = new ContentValues();
        values.put("TurnedOffNotif", 1);
        updateById(tableName, values, idInterested);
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

        // Column names are the base name plus a public, mutable suffix, so changing suffixPA or
        // suffixPR changes the columns written. The PA and PR sets have no Minutes column.
        values.put("ReportCount".concat(suffixPA), reportsPA);
        values.put("Placements".concat(suffixPA), placementsPA);
        values.put("Video".concat(suffixPA), videosPA);
        values.put("Hours".concat(suffixPA), hoursPA);
        values.put("ReturnVisits".concat(suffixPA), returnVisitsPA);
        values.put("BibleStudies".concat(suffixPA), bibleStudiesPA);

        values.put("ReportCount".concat(suffixPR), reportsPR);
        values.put("Placements".concat(suffixPR), placementsPR);
        values.put("Video".concat(suffixPR), videosPR);
        values.put("Hours".concat(suffixPR), hoursPR);
        values.put("ReturnVisits".concat(suffixPR), returnVisitsPR);
        values.put("BibleStudies".concat(suffixPR), bibleStudiesPR);

        values.put("Notes", notes);

        return storeAdjustment(date, values);
    }

    public int countReturnVisits(long id, boolean students) {
        // Count of a column counts only its non-null values in the filtered rows.
        String sql = "SELECT Count(" + (students ? "BibleStudy" : "ReturnVisit") + ")" +
                " FROM " + "returnvisits" +
                " WHERE " + buildServiceFilter(id, students);

        // These args must follow the placeholders from buildServiceFilter for the same id.
        return queryCount(sql, buildPublisherArgs(id));
    }

    public Cursor queryGoals(final ReportHelper.Period period) {
        return queryColumns("goals",
                goalsTable().toArray(),
                buildWhereClause(),
                buildDefaultArgs(period.startValue, period.endValue),
                null,
                null
        );
    }

    public Cursor queryInterestedGroups() {
        return queryList("interested_groups");
    }

    public Cursor queryAllInterestedGroups() {
        return queryOrderedList("interested_groups");
    }

    public Cursor queryInterestedWithGroup(long id) {
        final StringBuilder sql = new StringBuilder();
        final SelectBuilder select = interestedTable();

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
        result.group = group;
        result.context = selectedDate;
        result.count = mode;

        try {
            if (mode == 1) {
                List<ReportResult> subList = loadAttendanceEntries(group, selectedDate, 3);
                if (subList.size() > 0) {
                    result.altContext = subList.get(0).context;
                    result.barEntries = new ArrayList<>();
                    result.bars2 = new ArrayList<>();

                    Integer hours1, hours2;

                    for (ReportResult entry : subList) {
                        if (entry.context.isSameMonth(selectedDate)) {
                            result.attendance = entry.attendance;
                            result.attendance2 = entry.attendance2;
                        }

                        hours1 = entry.attendance.averageHours();
                        hours2 = entry.attendance2.averageHours();
                        if (hours1 == null) {
                            hours1 = 0;
                        }
                        if (hours2 == null) {
                            hours2 = 0;
                        }

                        // x is the month offset from the first entry, so with gap months filled
                        // in, the bars stay evenly spaced. Months without data plot as 0.
                        float x = result.altContext.monthsUntil(entry.context);
                        result.barEntries.add(new BarEntry(x, hours1));
                        result.bars2.add(new BarEntry(x, hours2));
                    }
                }

            } else {
                List<ReportResult> subList = loadAttendanceEntries(group, selectedDate, mode);
                if (subList.size() > 0) {
                    result.altContext = subList.get(0).context;
                    result.barEntries = new ArrayList<>();
                    result.bars2 = new ArrayList<>();

                    Integer hours1, hours2;
                    // Equals the slot count, 6.
                    int weeks = result.attendance.firstValues.length;
                    for (ReportResult entry : subList) {
                        // Counts are summed too, so the combined average divides all weeks' totals
                        // by all weeks with data across the months.
                        result.attendance.count = result.attendance.count + entry.attendance.count;
                        result.attendance2.count = result.attendance2.count + entry.attendance2.count;

                        hours1 = entry.attendance.averageHours();
                        hours2 = entry.attendance2.averageHours();
                        if (hours1 == null) {
                            hours1 = 0;
                        }
                        if (hours2 == null) {
                            hours2 = 0;
                        }
                        float x = result.altContext.monthsUntil(entry.context);
                        result.barEntries.add(new BarEntry(x, hours1));
                        result.bars2.add(new BarEntry(x, hours2));

                        for (int i = 0; i < weeks; i++) {
                            accumulateTotals(entry.attendance, result.attendance, i);
                            accumulateTotals(entry.attendance2, result.attendance2, i);
                        }
                    }
                }
            }
        } catch (Exception e) {
            ErrorHandler.handle(e, context);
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
            final String where = buildAttendanceWhere(group, month, mode);
            final String[] params = buildArgsWithCount(group, month, mode);

            final SelectBuilder select = new SelectBuilder("attendance");
            select.addSum("Attendance");
            select.addSum("Attendance2");
            select.addColumn("Meeting");
            select.addDateColumns();

            String sql = " SELECT " + select.toString() +
                    " FROM attendance WHERE " + where +
                    " GROUP BY Meeting,Year,Month,Day ORDER BY Year,Month,Day";
            cursor = rawQuery(sql, params);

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
                            entry.group = group;
                            entry.context = date.copy();
                            entry.count = 1;
                            result.add(entry);
                        } while (nextDate.isAfter(date));
                        date = nextDate.copy();
                    }

                    // Meeting 0 goes to attendance; every other value goes to attendance2.
                    if (cursor.getInt(idx_Meeting) == 0) {
                        totals = entry.attendance;
                    } else {
                        totals = entry.attendance2;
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
                            totals.count++;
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
            ErrorHandler.handle(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public void saveMonthlyNotes(String notes, int month, int year) {
        // Nothing is written when existsRecord fails. Otherwise only monthly service rows are
        // updated.
        if (!existsRecord(month, year, notes)) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("Notes", notes);
        updateRows("service", values, buildWhereClause().concat(" AND ").concat("IsMonthly").concat("=1"), buildDefaultArgs(month, year));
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
            cursor = queryTable(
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

}
