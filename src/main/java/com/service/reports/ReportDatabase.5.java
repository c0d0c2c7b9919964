package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import base.common.util.ErrorHandler;
import base.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.DatabaseHelper;
import com.service.reports.PublisherInfo;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {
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
    private PublisherInfo publisher;

    private String nameExpression(boolean shortVersion) {
        return publishersName(appContext, shortVersion);
    }

    /**
     * One row per publisher, year, month and IsMonthly flag, with summed service counts and the
     * matching note and goal, if any. The LEFT joins keep rows that have no note or goal.
     */
    private Cursor queryServiceReport(String orderBy, CalendarDate iDate, StringBuilder filter, String[] filterArgs) {
        String filterID = "idPublisher";
        String filterName = nameExpression(false);
        String filterDate = buildPeriodWhere(ServiceTable, iDate, 1);
        String[] dateArgs = getReportArgs(iDate, 1);

        SelectBuilder columns = new SelectBuilder(ServiceTable);
        columns.addColumn("publishers", "_id", "_id");
        columns.addSum("Hours");
        columns.addSum("Minutes");
        columns.addSum("HoursLDC");
        columns.addSum("MinutesLDC");
        columns.addSum("Miles");
        columns.addSum("Magazines");
        columns.addSum("Brochures");
        columns.addSum("Books");
        columns.addSum("Placements");
        columns.addSum("Video");
        columns.addSum("ReturnVisits");
        columns.addColumn(ServiceTable, MonthColumn, MonthColumn);
        columns.addColumn(ServiceTable, YearColumn, YearColumn);
        columns.addColumn(ServiceTable, "IsMonthly", "IsMonthly");
        columns.addColumn("publishers", NumberColumn, "Number");
        columns.addColumn("publishers", "IdContact", "IdContact");
        columns.addColumn("publishers", "thumbnailUri", "thumbnailUri");
        columns.addColumn("publishers", "LastName", "LastName");
        columns.addColumn("publishers", PhoneMobileColumn, PhoneMobileColumn);
        columns.addColumn("publishers", EmailColumn, EmailColumn);
        columns.addColumn(NoteTable, "Notes", "Notes");
        columns.addColumn(GoalTable, "Pioneer", "PioneerReport");
        columns.addColumn(GoalTable, "Notes", "Goal");
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ");
        sql.append(columns.toString()).append(",");
        sql.append(buildMonthAliasColumn("idService"));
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
        return rawQuery(sql.toString(), concatArgs(dateArgs, filterArgs));
    }

    public static String getPeriodTitle(Context context, CalendarDate date, CalendarDate endDate, int startMonth) {
        // With startMonth 5, a date outside the current academic year gets a fixed string instead
        // of a formatted period.
        if (startMonth == 5) {
            if (DateUtils.today().getAcademicYear() == date.getAcademicYear()) {
                return formatPeriod(context, date, endDate);
            }
            return context.getString(2131624337);
        }
        return formatPeriod(context, date, endDate);
    }

    /**
     * Moves every return visit linked to service id over to newId. A null newId detaches them.
     */
    private boolean reassignReturnVisits(long id, Long newId) {
        ContentValues ivVals = new ContentValues();
        String idServiceCol = "idService";
        ivVals.put(idServiceCol, newId);
        return updateByColumn("returnvisits", ivVals, idServiceCol, id);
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

    public class CountPair {
        public int minutes;
        public int hours;

        public int total() {
            return hours + minutes;
        }
    }

    public static class ReportTotals {
        public Integer[] firstValues;
        public Integer[] secondValues;
        public int count;

        public ReportTotals() {
            firstValues = new Integer[6];
            secondValues = new Integer[6];
            count = 0;
        }

        /**
         * Returns null rather than dividing when no entries were counted.
         */
        public Integer averageHours() {
            if (count == 0) {
                return null;
            }
            return CommonHelper.divideInt(sumHours(), count);
        }

        public Integer averageMinutes() {
            if (count == 0) {
                return null;
            }
            return CommonHelper.divideInt(secondSum(), count);
        }

        /**
         * Null slots in the six-slot array are skipped, so unfilled entries add nothing.
         */
        public int sumHours() {
            int total = 0;
            for (Integer value : firstValues)
                if (value != null) {
                    total += value;
                }
            return total;
        }

        public int secondSum() {
            int total = 0;
            for (Integer value : secondValues)
                if (value != null) {
                    total += value;
                }
            return total;
        }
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
                SelectBuilder columns = new SelectBuilder(ServiceTable);
                columns.add("Hours");
                columns.add("Minutes");
                columns.add("HoursLDC");
                columns.add("MinutesLDC");

                StringBuilder sql = new StringBuilder();
                sql.append(" SELECT ").append(" Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(") AS ").append("Minutes")
                        .append(",").append(" Sum(").append("HoursLDC").append(" * 60 + ").append("MinutesLDC").append(") AS ")
                        .append("MinutesLDC").append(" FROM ").append(ServiceTable);
                sql.append(" WHERE ").append(where);
                sql.append(" GROUP BY ").append(YearColumn).append(",").append(MonthColumn);
                report = rawQuery(sql.toString(), filterArgs);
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
                ErrorHandler.logException(e, appContext);
            } finally {
                if (report != null) {
                    report.close();
                }
            }
        } else {
            String expr = "Sum(" + "Hours" + " * 60 + " + "Minutes" + ")";
            result.hours = selectInt(ServiceTable, expr, where, filterArgs);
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
        return getReportArgs(iDate, 1);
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
                publishers = db.query(false, "publishers", publishersTable(context, Boolean.FALSE, true).getColumns(),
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
        appendAll(result, getReportArgs(date, startMonth));
        return result.toArray(new String[0]);
    }

    private void refreshCurrentIrregularCounts() {
        refreshIrregularCountsFor(publisher.getId(), true, appContext);
    }

    private String[] getRangeArgs(CalendarDate iDate, int startMonth) {
        // Appends -1 after the publisher and date arguments, as a last positional argument.
        return concatArgs(getDateArgs(iDate, startMonth), CommonHelper.integerToString(-1));
    }

    /**
     * Failures are logged and not passed to the caller.
     */
    private void refreshIrregularCountsFor(long publisherId, boolean display, Context context) {
        try {
            updateIrregularCount(database, publisherId, display, context);
        } catch (Exception e) {
            ErrorHandler.logException(e, appContext);
        }
    }

    private ContentValues buildReportValues(CalendarDate date, int minutes, Integer minutesLdc, String notes) {
        ContentValues result = new ContentValues();
        date.writeTo(result);
        result.put("Meeting", isWeekendFlag(date));
        result.put(AttendanceColumn, minutes);
        // minutesLdc may be null, which stores NULL in Attendance2.
        result.put(Attendance2Column, minutesLdc);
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
            SelectBuilder columns = new SelectBuilder(ServiceTable);
            columns.addColumn(ServiceTable, "PioneerReport", "PioneerReport");
            columns.addColumn(ServiceTable, MonthColumn, MonthColumn);
            columns.addColumn(ServiceTable, YearColumn, YearColumn);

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
                sDate.writeWithPrefix(values, "Last");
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
        if (!StringUtils.isNullOrEmpty(mobile)) {
            values.put(PhoneMobileColumn, mobile);
        }
        if (!StringUtils.isNullOrEmpty(homePhone)) {
            values.put("PhoneHome", homePhone);
        }
        if (!StringUtils.isNullOrEmpty(workPhone)) {
            values.put("PhoneWork", workPhone);
        }
        if (!StringUtils.isNullOrEmpty(email)) {
            values.put(EmailColumn, email);
        }
        if (!StringUtils.isNullOrEmpty(address)) {
            values.put("Street", address);
        }
        if (!StringUtils.isNullOrEmpty(address2)) {
            values.put("City", address2);
        }
        if (!StringUtils.isNullOrEmpty(notes)) {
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
}
