package com.service.reports;

import android.database.Cursor;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;
import java.util.List;
import shared.core.errors.ErrorHandler;

public class ReportDatabase extends DatabaseHelper {
    /**
     * The service year counts months 8 to 12 toward the next year. Month 9 of year 20 gives 21,
     * and month 7 of year 20 gives 20.
     */
    public static final String yearServiceColumn = "Year".concat("Service");

    private ReportHelper.PublisherInfo publisher;

    /**
     * Each array holds six nullable slots. Null slots are skipped when summing.
     */
    public static class ReportTotals {
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int count = 0;

        /**
         * Returns null rather than dividing by zero when nothing was counted. The sum of all slots
         * is divided by count, not by the number of non-null slots.
         */
        public Integer averageHours() {
            if (this.count == 0) {
                return null;
            }
            return CommonHelper.divideInt(sumHours(), this.count);
        }

        /**
         * Same rule as averageHours, applied to secondValues.
         */
        public Integer averageMinutes() {
            if (this.count == 0) {
                return null;
            }
            return CommonHelper.divideInt(secondSum(), this.count);
        }

        public int sumHours() {
            int sum = 0;
            for (Integer value : this.firstValues) {
                if (value != null) {
                    sum += value.intValue();
                }
            }
            return sum;
        }

        public int secondSum() {
            int sum = 0;
            for (Integer value : this.secondValues) {
                if (value != null) {
                    sum += value.intValue();
                }
            }
            return sum;
        }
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
            return query(false, "service", buildServiceQuery().getColumns(), whereClause.toString(), args, null, null, "Year".concat(direction).concat(",").concat("Month").concat(direction).concat(",").concat("Day").concat(direction).concat(",").concat("_id").concat(direction), null);
        }
        // This keeps rows that are monthly or dated before today. Its date arguments follow the
        // service-period arguments, matching the placeholder order.
        if (includeGroups && !ReportHelper.isDefaultProfile(this.context)) {
            whereClause.append(" AND (");
            whereClause.append("IsMonthly");
            whereClause.append("=1 Or ");
            whereClause.append(DatabaseHelper.beforeDateClause("service"));
            whereClause.append(")");
            args = DatabaseHelper.concatArgs(args, DatabaseHelper.dateArgs(DateUtils.today()));
        }
        DatabaseHelper.SelectBuilder builder = new DatabaseHelper.SelectBuilder("service");
        builder.addAliasedColumn("service", "Month", "Month");
        builder.addAliasedColumn("service", "Year", "Year");
        builder.addAliasedColumn("service", "idPublisher", "idPublisher");
        builder.addExpression(" 1 ", "Header");
        builder.addAliasedColumn("service", "IsMonthly", "IsMonthly");
        builder.addExpression("service".concat(".").concat("Year").concat(" + Case When ").concat("service").concat(".").concat("Month").concat(" <8 ").concat("    Then 0 Else 1 End "), yearServiceColumn);
        builder.addSum("Hours");
        builder.addSum("Minutes");
        builder.addSum("HoursLDC");
        builder.addSum("MinutesLDC");
        builder.addSum("Miles");
        builder.addSum("Magazines");
        builder.addSum("Brochures");
        builder.addSum("Books");
        builder.addSum("Placements");
        builder.addSum("Video");
        builder.addSum("ReturnVisits");
        // For monthly rows the stored values are summed. Otherwise the query counts the distinct
        // interested people with a Bible-study return visit by the same publisher in the same
        // month and year.
        builder.addExpression("Case When ".concat("service").concat(".").concat("IsMonthly").concat("=1 ").concat(" Then SUM(").concat("service").concat(".").concat("BibleStudies").concat(")").concat(" Else ").concat("(Select ").concat("  Count(DISTINCT ").concat("idInterested").concat(")").concat("  From ").concat("returnvisits").concat("  Where ").concat("returnvisits").concat(".").concat("idPublisher").concat("=").concat("service").concat(".").concat("idPublisher").concat("    And ").concat("returnvisits").concat(".").concat("Month").concat("=").concat("service").concat(".").concat("Month").concat("    And ").concat("returnvisits").concat(".").concat("Year").concat("=").concat("service").concat(".").concat("Year").concat("    And ").concat("BibleStudy").concat("=1) END "), "BibleStudies");
        builder.addAliasedColumn("notes", "Notes", "Notes");
        builder.addAliasedColumn("goals", "Pioneer", "PioneerReport");
        builder.addAliasedColumn("goals", "Notes", "Goal");
        StringBuilder sql = new StringBuilder();
        // The end-date condition must be appended before the where clause is emitted and before
        // repeatArgs runs. Otherwise the two copies of the clause would not both carry it, and the
        // placeholders would not line up with their arguments.
        if (reportType == 11) {
            whereClause.append(" AND ").append(DatabaseHelper.untilDateClause("service"));
            args = DatabaseHelper.concatArgs(args, DatabaseHelper.dateArgs(rangeEnd));
        }
        sql.append(" SELECT ");
        sql.append(getIdMonthColumn());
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
            DatabaseHelper.SelectBuilder unionBuilder = new DatabaseHelper.SelectBuilder();
            unionBuilder.addField("idPublisher");
            unionBuilder.addExpression(" 0 ", "Header");
            unionBuilder.addField("IsMonthly");
            unionBuilder.addExpression("Year".concat(" + Case When ").concat("Month").concat(" <8 ").concat("    Then 0 Else 1 End "), yearServiceColumn);
            unionBuilder.addField("Hours");
            unionBuilder.addField("Minutes");
            unionBuilder.addField("HoursLDC");
            unionBuilder.addField("MinutesLDC");
            unionBuilder.addField("Miles");
            unionBuilder.addField("Magazines");
            unionBuilder.addField("Brochures");
            unionBuilder.addField("Books");
            unionBuilder.addField("Placements");
            unionBuilder.addField("Video");
            unionBuilder.addField("ReturnVisits");
            unionBuilder.addField("BibleStudies");
            unionBuilder.addField("Notes");
            unionBuilder.addField("PioneerReport");
            unionBuilder.addField("Goal");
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
            args = repeatArgs(args);
        }
        // Header takes no direction, so when a header and a real month-7 row have the same Year,
        // the header (0) always sorts before the data row (1).
        sql.append(" ORDER BY ").append(yearServiceColumn).append(direction).append(",").append("Year").append(direction).append(",").append("Month").append(direction).append(",").append("Header");
        try {
            return rawQuery(sql.toString(), args);
        } catch (Exception exception) {
            // On failure the error is reported and null is returned, so callers must handle a null
            // cursor.
            ErrorHandler.handle(exception, context);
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
        DatabaseHelper.SelectBuilder builder = new DatabaseHelper.SelectBuilder("service");
        builder.addSum("Hours");
        builder.addSum("Minutes");
        builder.addSum("HoursLDC");
        builder.addSum("MinutesLDC");
        builder.addSum("Miles");
        builder.addSum("Magazines");
        builder.addSum("Brochures");
        builder.addSum("Books");
        builder.addSum("Placements");
        builder.addSum("Video");
        builder.addSum("ReturnVisits");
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
        sql.append(buildGoalsJoin(start, monthCount, publisherId, groups, argsOut, "returnvisits"));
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
            addArgs(argsOut, getRangeArgs(start, monthCount));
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
        sql.append(buildGoalsJoin(start, monthCount, publisherId, groups, argsOut, "service"));
        if (publisherId != null) {
            sql.append("   AND ");
            sql.append(pioneerReportNotEqualClause());
            sql.append(buildPeriodWhere("service", start, monthCount));
            addArgs(argsOut, getReportArgs(start, monthCount));
        }
        // This limits the totals to rows dated before today, and its arguments come last.
        if (pastOnly) {
            sql.append(" AND ");
            sql.append(DatabaseHelper.beforeDateClause("service"));
            addArgs(argsOut, DatabaseHelper.dateArgs(DateUtils.today()));
        }
        sql.append(ordering);
        return sql.toString();
    }

    private boolean hasAdjustments(DateUtils.CalendarDate start) {
        // True only when HasData is exactly 1. The default of 0 covers a month with no adjustments
        // row.
        return queryInt("adjustments", "HasData", getYearMonthWhere(), getMonthArgs(start), 0) == 1;
    }

    /**
     * Returns one row per month, oldest first. Both appendPublisherFilter calls append to argsOut
     * in the order their text appears.
     */
    private String buildBibleStudiesSql(DateUtils.CalendarDate start, DateUtils.CalendarDate end, List<String> argsOut) {
        DatabaseHelper.SelectBuilder builder = new DatabaseHelper.SelectBuilder("service");
        builder.addSum("Hours");
        builder.addSum("Minutes");
        builder.addSum("HoursLDC");
        builder.addSum("MinutesLDC");
        builder.addSum("Miles");
        builder.addSum("Magazines");
        builder.addSum("Brochures");
        builder.addSum("Books");
        builder.addSum("Placements");
        builder.addSum("Video");
        builder.addSum("ReturnVisits");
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
        sql.append(appendPublisherFilter(start, end, argsOut, "returnvisits"));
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
        sql.append(appendPublisherFilter(start, end, argsOut, "service"));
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
    private boolean hasReportRecord(DateUtils.CalendarDate date) {
        String[] args = {
                String.valueOf(publisher.getId()),
                String.valueOf(date.year),
                String.valueOf(date.month),
                String.valueOf(date.day)
        };
        String where = "idPublisher".concat("=?").concat(" AND ").concat("Year").concat("=?").concat(" AND ").concat("Month").concat("=?").concat(" AND ").concat("Day").concat("=?");
        return queryId("service", "_id", where, args) > 0;
    }

    /**
     * Only year and month are compared, so any day of the current month is not past. If today is
     * in month 5, month 4 of the same year is past and month 5 is not.
     */
    public static boolean isPastDate(DateUtils.CalendarDate date) {
        DateUtils.CalendarDate today = DateUtils.today();
        return date.year < today.year || (date.year == today.year && date.month < today.month);
    }

}
