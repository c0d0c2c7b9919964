package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import base.text.util.StringUtils;

import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.DatabaseHelper;
import com.service.reports.PublisherInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {
    private PublisherInfo publisher;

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
                .append(" SELECT ").append(createInterestedQuery(type).toString())
                .append(",").append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc");
        if (getAdditionalData) {
            q
                    .append(", (Select ")
                    .append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildPeriodWhere("service", currentDate, 1))
                    .append("  ) AS ").append("ReportLast")
                    .append(", (Select ")
                    .append("     Sum(").append("Hours").append(" * 60 + ").append("Minutes").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildPeriodWhere("service", currentDate, 3))
                    .append("  ) AS ").append("ReportAvg")
                    .append(", (Select ")
                    .append("     Count(Distinct ").append("Month").append(")")
                    .append("   From ").append("service")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildPeriodWhere("service", currentDate, 3))
                    .append("  ) AS ").append("ReportCount")
                    .append(", (Select ").append("Pioneer")
                    .append("   From ").append("goals")
                    .append("   Where ").append("idPublisher").append("=").append("publishers").append(".").append("_id")
                    .append(buildYearMonthClause("goals", currentDate, 1))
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
                    .append(buildYearMonthClause("goals", goalsDate, 1))
                    .append(" LEFT OUTER JOIN ").append("goals").append(" AS ").append("GoalsYearly")
                    .append(" ON ").append("publishers").append(".").append("_id").append("=").append("GoalsYearly").append(".").append("idPublisher")
                    .append(buildYearMonthClause("GoalsYearly", goalsDate, 5))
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
            addArgs(args, getReportArgs(currentDate, 1));
            // used by both the average and the count subquery
            addArgsTwice(args, getReportArgs(currentDate, 3));
            // Goals
            addArgs(args, getMonthRangeArgs(currentDate, 1));
        }
        if (goalsDate != null) {
            addArgs(args, getMonthRangeArgs(goalsDate, 1));
            addArgs(args, getMonthRangeArgs(goalsDate, 5));
        }
        addArgs(args, queryArgs);
        return rawQuery(q.toString(), args.toArray(new String[0]));
    }

    private long queryAttendanceTotal(CalendarDate date) {
        StringBuilder query = buildTableQuery("attendance");

        String[] args = DatabaseHelper.getPeriodArgs(date);

        return queryLong("attendance", query.toString(), args);
    }

    /**
     * Each array has six slots, and null means no value rather than zero. count is how many
     * entries the averages divide by.
     */
    public static class ReportTotals {
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int count = 0;

        public Integer averageHours() {
            // When count is zero the averages return null instead of dividing by zero.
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

        public int sumHours() {
            int result = 0;
            for (Integer val : firstValues) {
                if (val != null) {
                    result += val;
                }
            }
            return result;
        }

        public int secondSum() {
            int result = 0;
            for (Integer val : secondValues) {
                if (val != null) {
                    result += val;
                }
            }
            return result;
        }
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
        q.append(buildSearchFilter("publishers", queryPart, true));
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
                        .append(DatabaseHelper.notSetCondition("publishers", "Bapt"));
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

        completeFilter(q);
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
                        .append(buildYearMonthClause("GoalsYearly", DateUtils.today(), 5));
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
        return buildPublisherPeriodWhere("returnvisits", date, mode) + " AND (returnvisits.idService<>? Or returnvisits.idService Is Null)";
    }

    /**
     * This returns 1 for Saturday or Sunday and 0 for any other day.
     */
    public static int isWeekendFlag(CalendarDate date) {
        int weekDay = date.toCalendar().get(Calendar.DAY_OF_WEEK);
        return (weekDay == Calendar.SUNDAY || weekDay == Calendar.SATURDAY) ? 1 : 0;
    }

    private String serviceClause(CalendarDate date, int mode) {
        return buildPublisherPeriodWhere("service", date, mode);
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
                addArg(params, "1");
            }
            else if (!group.isAllGroups()) {
                b
                        .append(" AND ").append("publishers").append(".").append("idGroup").append("=?");
                addArg(params, String.valueOf(group.id));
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
                .append("   AND ").append(DatabaseHelper.dateFromCondition(table))
                .append("   AND ").append(DatabaseHelper.dateToCondition(table));
        args.add(CommonHelper.longToString(publisher.getId()));
        addArgs(args, DatabaseHelper.getDateArgs(from));
        addArgs(args, DatabaseHelper.getDateArgs(to));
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

}
