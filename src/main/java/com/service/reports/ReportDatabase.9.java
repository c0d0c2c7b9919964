package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.List;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

public class ReportDatabase extends DatabaseHelper {
    public static final String YEAR_BAPT = "Year".concat("Bapt");
    public static final String YEAR_SERVICE = "Year".concat("Service");
    public static String suffixPA = "PA";
    public static String suffixPR = "PR";
    private ReportHelper.PublisherInfo publisher;

    /**
     * Per-period totals held in two six-slot arrays. A slot left null counts as nothing in the
     * sums, and count is the divisor for both averages.
     */
    public static class ReportTotals {
        public Integer[] firstValues;
        public Integer[] secondValues;
        public int count;

        /**
         * Returns null instead of dividing when count is zero. With firstValues {10, null, 20,
         * null, null, null} and count 2, divideInt gets 30 and 2.
         */
        public Integer averageHours() {
            return this.count == 0 ? null : CommonHelper.divideInt(sumHours(), this.count);
        }

        public Integer averageMinutes() {
            return this.count == 0 ? null : CommonHelper.divideInt(secondSum(), this.count);
        }

        public int sumHours() {
            int i = 0;
            // Null slots are skipped, so an array with every slot null sums to 0, not null.
            for (Integer i2 : this.firstValues) {
                if (i2 != null) {
                    i += i2.intValue();
                }
            }
            return i;
        }

        public int secondSum() {
            int i = 0;
            for (Integer i2 : this.secondValues) {
                if (i2 != null) {
                    i += i2.intValue();
                }
            }
            return i;
        }

        public ReportTotals() {
            // Both arrays always have exactly six slots, and every slot starts as null.
            this.firstValues = new Integer[6];
            this.secondValues = new Integer[6];
            this.count = 0;
        }
    }

    public class MonthReports {
        public GroupRow currentTotals;
        public GroupRow previous;
        public GroupRow current;
        public GroupRow end;
        public GroupRow monthEntry;
        public GroupRow goalEntry;
        public ReportRow bibleStudyStats;
        public ReportRow firstSettings;
        public ReportRow firstMonthReport;
        public ReportRow fourthSettings;
        public ReportRow fifthSettings;
        public ReportRow lastReport;
        public Integer code;
        public boolean hasGoal;
        public GoalRecord carryOver;
        public boolean changed;
    }

    public static class GroupRow {
        public int reportType;
        public String label;
        public boolean checked;
        public int hours;
        public DateUtils.TimeSpan details;
        public DateUtils.TimeSpan contacts;
        public int books;
        public int brochures;
        public int magazines;
        public int bibleStudies;
        public int video;
        public int returnVisits;
        public int bibleStudies2;
        public boolean active;
        public String notes;
        public int count;
        public DateUtils.CalendarDate date;

        /**
         * Only contacts is checked here, not details. A row counts as having hours only when
         * contacts adds up to more than zero minutes.
         */
        public boolean hasHours(){
            return this.contacts != null && this.contacts.toTotalMinutes() > 0;
        }

        /**
         * Both spans are created up front so readers of a new row never see null for them.
         */
        public GroupRow(){
            this.contacts = new DateUtils.TimeSpan();
            this.details = new DateUtils.TimeSpan();
        }
    }

    public class ChartData {
        public ReportHelper.PublisherInfo publisher;
        public GroupRow totals;
        public ReportState contacts;
        public ReportRow summary;
        public DateUtils.CalendarDate period;
        public List<BarEntry> barEntries;

        /**
         * totals and contacts are never null on a new instance. summary, period and barEntries
         * start as null.
         */
        public ChartData(ReportHelper.PublisherInfo publisher) {
            this.totals = new GroupRow();
            this.contacts = new ReportState();
            this.publisher = publisher;
        }
    }

    public class CountPair {
        public int hours;
        public int minutes;

        /**
         * Adds the two fields as they stand, with no conversion between units: hours 2 and minutes
         * 30 give 32.
         */
        public int total() {
            return this.hours + this.minutes;
        }
    }

    public Cursor getReturnVisits(long id, boolean z) {
        // Newest row first with a limit of "1", so the cursor holds at most the one row with the
        // highest _id that matches the filter.
        return queryTableList("returnvisits", new String[]{"_id", "idService", "BibleStudy", "ReturnVisit", "IsNew"}, buildServiceFilter(id, z).toString(), buildPublisherArgs(id), "_id".concat(" DESC"), "1");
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
        boolean hasData = incrementBundleValue(contentValues, bundle, "ReportCount", reportCount);
        if (incrementBundleValue(contentValues, bundle, "Placements", placements)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Video", video)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Hours", hours)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Minutes", minutes)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "ReturnVisits", returnVisits)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "BibleStudies", bibleStudies)) {
            hasData = true;
        }
        // The PA and PR columns are the base name plus suffixPA or suffixPR, for example "Hours"
        // becomes "HoursPA". Those two fields are public and not final, so changing them changes
        // the columns written here.
        if (incrementBundleValue(contentValues, bundle, "ReportCount".concat(suffixPA), reportCountPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Placements".concat(suffixPA), placementsPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Video".concat(suffixPA), videoPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Hours".concat(suffixPA), hoursPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "ReturnVisits".concat(suffixPA), returnVisitsPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "BibleStudies".concat(suffixPA), bibleStudiesPA)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "ReportCount".concat(suffixPR), reportCountPR)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Placements".concat(suffixPR), placementsPR)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Video".concat(suffixPR), videoPR)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "Hours".concat(suffixPR), hoursPR)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "ReturnVisits".concat(suffixPR), returnVisitsPR)) {
            hasData = true;
        }
        if (incrementBundleValue(contentValues, bundle, "BibleStudies".concat(suffixPR), bibleStudiesPR)) {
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
            monthReports.changed = hasData;
        }
        return saveAdjustment(calendarDate, contentValues);
    }

    @Override
    public void prepareSchema() {
        updateShortcuts(this.context, this.database);
    }

    /**
     * One row per publisher, with service hours and minutes summed over the period that
     * buildPeriodWhere selects. The INNER JOIN drops publishers with no service rows in that
     * period. The LEFT OUTER JOIN keeps publishers that have no goal row, with Goal, Credit and
     * Notes null.
     */
    public Cursor queryServiceReport(long j, DateUtils.CalendarDate calendarDate) {
        List<String> oList = new ArrayList<>();
        String buildPeriodWhere = buildPeriodWhere("service", calendarDate, 5);
        String[] args1 = getReportArgs(calendarDate, 5);
        DatabaseHelper.SelectBuilder selectBuilder = new DatabaseHelper.SelectBuilder("service");
        selectBuilder.addColumnAs("publishers", "_id", "_id");
        selectBuilder.addSum("Hours");
        selectBuilder.addSum("Minutes");
        selectBuilder.addSum("HoursLDC");
        selectBuilder.addSum("MinutesLDC");
        // Goal and Credit are both read from goals.Hours.
        selectBuilder.addColumnAs("goals", "Hours", "Goal");
        selectBuilder.addColumnAs("goals", "Hours", "Credit");
        selectBuilder.addColumnAs("goals", "Notes", "Notes");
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
        stringBuilder.append(buildYearMonthClause("goals", calendarDate, 5));
        stringBuilder.append(" AND ");
        stringBuilder.append("goals");
        stringBuilder.append(".");
        stringBuilder.append("Pioneer");
        stringBuilder.append("=?");
        // Arguments must be added in the same order as their placeholders in the SQL text: first
        // the service period, then the goals month range, then the goals Pioneer value, then the
        // WHERE arguments, and last the group parameter.
        addArgs(oList, args1);
        addArgs(oList, getMonthRangeArgs(calendarDate, 5));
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
            stringBuilder.append(buildPeriodWhere("goals", x, 1));
            stringBuilder.append(")");
            oList.add(CommonHelper.integerToString(2));
            addArgs(oList, getReportArgs(x, 1));
        }
        CommonHelper.GroupFilter groupFilter = new CommonHelper.GroupFilter(j);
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
        return rawQueryList(stringBuilder.toString(), oList);
    }

    public boolean saveAttendance(long j, DateUtils.CalendarDate dateToYYYYMMDD, int i, Integer num, String notes) {
        return updateById("attendance", buildReportValues(dateToYYYYMMDD, i, num, notes), j);
    }

    @Override
    public boolean isSchemaReady() {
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

    public Cursor getPublishersWithGroups(long i, boolean z) {
        return querySelectById("publishers",
                new StringBuilder().append(" SELECT ").append(createInterestedQuery(Boolean.valueOf(z)).toString()).append(",")
                        .append("publishers_groups").append(".").append("Name").append(" AS ").append("GroupDesc")
                        .append(" FROM ").append("publishers").append("  LEFT OUTER JOIN ").append("publishers_groups")
                        .append(" ON ").append("publishers").append(".").append("idGroup").append("=")
                        .append("publishers_groups").append(".").append("_id"), i);
    }

    public boolean setInterestedGroup(long j, String group) {
        return updateName("interested_groups", j, group);
    }

    public void lockMonth(DateUtils.CalendarDate calendarDate) {
        // Checking first keeps this method from adding a second row for a month that is already
        // locked.
        if (!isMonthLocked(calendarDate)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("Year", Integer.valueOf(calendarDate.year));
            contentValues.put("Month", Integer.valueOf(calendarDate.month));
            insertRow("months_locked", contentValues);
        }
    }

    public Cursor searchPublishers(String query) {
        DatabaseHelper.SelectBuilder selectBuilder = new DatabaseHelper.SelectBuilder("publishers");
        selectBuilder.addColumn("_id");
        selectBuilder.addColumnAs(null, publishersName(this.context, false), "FullName");
        selectBuilder.addColumn("thumbnailUri");
        return queryDistinct(false, "publishers", selectBuilder.getColumns(), toSelection(buildSearchFilter("publishers", query, true)), buildSearchArgs(query), null, null, "FullName", null);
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
        if (updateById("interested", values, id)) {
            ErrorHandler.showMessage(this.context, favorite == 1 ? 2131624216 : 2131624219);
            return true;
        }
        return false;
    }

    public String getNotes(ReportHelper.Period period) {
        // Needs publisher to be non-null, because its id is one of the query arguments.
        return queryString("notes", "Notes", buildWhereClause(), buildArgs(period.startValue, period.endValue, this.publisher.getId()));
    }

    public boolean saveInterested(long j, String firstName, String lastName, String email, String phone, Long groupId, Integer student, Integer favorite, Integer disabled, String street, String city, String region, String country, EditTextPlace editTextPlace, String notes) {
        return updateById("interested", buildInterestedValues(firstName, lastName, email, phone, groupId, student, favorite, disabled, street, city, region, country, editTextPlace, notes), j);
    }

    /**
     * s is written into the IN list as given, not bound. It must already be a comma-separated list
     * of ids, and an empty string produces "IN ()".
     */
    public Cursor getPublishersByIds(String orderBy, String s, DateUtils.CalendarDate date, boolean isChecked) {
        StringBuilder stringBuilder = new StringBuilder("publishers");
        stringBuilder.append(".");
        stringBuilder.append("_id");
        stringBuilder.append(" IN (");
        stringBuilder.append(s);
        stringBuilder.append(")");
        return queryPublishers(orderBy, date, stringBuilder, null, isChecked);
    }

    public Long getInterestedId(String name) {
        return findIdByValue("interested", queryInterested(), name);
    }

    public boolean updateInterestedRecord(String s, long j) {
        return updateText("interested", s, j);
    }

    public Cursor getPublishersForReport(String str, String str2, CommonHelper.GroupFilter groupfilter, int reportType, DateUtils.CalendarDate calendarDate, Boolean isChecked) {
        return queryPublishers(str, calendarDate, buildFilterClause(str2, groupfilter, reportType, calendarDate, false), buildSelectionArgs(str2, groupfilter, reportType, calendarDate, false), isChecked);
    }

    public long findPublisherId(String s) {
        // Returns -1 when no publisher's name expression equals s.
        return queryLong("publishers", "_id", nameExpression(true).concat("=?"), new String[]{s}, -1L);
    }

    public void resetReturnVisitNew(long j) {
        // IsNew is set to 1 on every return visit row before the two reassign calls run.
        updateColumn("returnvisits", "IsNew", 1L);
        reassignReturnVisits(-1L, null);
        if (j != -1L) {
            reassignReturnVisits(0L, Long.valueOf(j));
        } else {
            reassignReturnVisits(0L, null);
        }
    }

    public Cursor getPublisherGroups(String orderBy, String ids, boolean isChecked) {
        return rawQuery(" SELECT " + createInterestedQuery(Boolean.valueOf(isChecked)).toString()
                + ",publishers_groups.Name AS GroupDesc FROM publishers  LEFT OUTER JOIN publishers_groups ON publishers.idGroup=publishers_groups._id WHERE publishers._id IN ("
                + ids + ") ORDER BY " + orderBy, null);
    }

    /**
     * num is unboxed, so it must not be null. Setting 1 reruns prepareSchema to rebuild shortcuts,
     * and any other value removes only this publisher's shortcut.
     */
    public boolean setPublisherFavorite(long j, Integer num) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Favorite", num);
        if (updateById("publishers", contentValues, j)) {
            if (num.intValue() == 1) {
                ErrorHandler.showMessage(this.context, 2131624216);
                prepareSchema();
            } else {
                ErrorHandler.showMessage(this.context, 2131624219);
                removeShortcut(j);
            }
            return true;
        }
        return false;
    }

    public boolean clearReturnVisitService(long id) {
        ContentValues values = new ContentValues();
        values.putNull("idService");
        return updateByColumn("returnvisits", values, "idService", id);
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
        builder.addColumn("GroupDesc");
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
        if (updateById("publishers", values, id)) {
            // Shortcuts are rebuilt only when the update succeeded.
            prepareSchema();
            return true;
        }
        return false;
    }

    public void updateReturnVisits(long j, boolean turnedOffNotification) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("idService", Integer.valueOf(0));
        // The update runs before the delete. Rows matched by the first filter are kept with
        // idService set to 0, and rows matched by the second filter are removed.
        updateWhere("returnvisits", contentValues, buildReturnVisitFilter(j, turnedOffNotification, false).toString(), buildPublisherArgsFlagged(j, false));
        deleteWhere("returnvisits", buildReturnVisitFilter(j, turnedOffNotification, true).toString(), buildPublisherArgsFlagged(j, true));
    }

    public Cursor getPublishersByNames(String ids, String columnName) {
        DatabaseHelper.SelectBuilder selectBuilder = new DatabaseHelper.SelectBuilder();
        selectBuilder.addExpressionColumn(columnName, nameExpression(false), columnName);
        // ids goes into the IN list unbound and must already be a comma-separated id list.
        return query("publishers", selectBuilder.getColumns(), "_id IN (" + ids + ")", null, null, null, null);
    }

    public String getInterestedName(long id) {
        return queryString("interested", queryInterested(), "_id".concat("=?"), new String[]{CommonHelper.longToString(id)});
    }

    public boolean updatePublisherRecord(String updatePublications, long beforeId) {
        return updateText("publishers", updatePublications, beforeId);
    }

    public Cursor getFavoriteInterested() {
        return queryDistinct(false, "publishers", createQuery(Boolean.FALSE, true).getColumns(), "Favorite".concat("=?"), new String[]{CommonHelper.booleanToString(Boolean.TRUE)}, null, null, "FullName", null);
    }

    public DateUtils.CalendarDate getLastLockedMonth() {
        Cursor lastLockedCursor = null;
        try {
            // Latest year, then latest month, first, with at most one row read.
            String orderBySql = "Year".concat(" Desc, ").concat("Month").concat(" Desc");
            lastLockedCursor = queryTable("months_locked", new String[]{"Year", "Month"}, null, null, orderBySql, "1");
            if (lastLockedCursor != null) {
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
        if (updateById("returnvisits", contentValues, id)) {
            // originalServiceId is unboxed and must not be null. With -1, no rows are deleted, and
            // deletion happens only after the update succeeded.
            if (originalServiceId.longValue() != -1L) {
                deleteReturnVisitRows(id, serviceId);
            }
            return true;
        }
        return false;
    }

    public long saveServiceEntry(SectionAdapter.SectionItem item, DateUtils.CalendarDate dateToYYYYMMDD, int i, Integer num, String notes) {
        return insertAttendance(item.getId(), dateToYYYYMMDD, i, num, notes);
    }

    public Cursor queryPublishersWithLocation(String idsPlaces, CommonHelper.GroupFilter groupFilter, int i, DateUtils.CalendarDate dateToYYYYMMDD) {
        DatabaseHelper.SelectBuilder selectBuilder = new DatabaseHelper.SelectBuilder("publishers");
        selectBuilder.addColumn("_id");
        boolean grouped = false;
        selectBuilder.addColumnAs(null, nameExpression(false), "FullName");
        selectBuilder.addLocationColumns();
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
                        .concat("publishers").concat(".").concat("_id").concat(buildPeriodWhere("service", dateToYYYYMMDD, 1)).concat(")"),
                        "ReportLast");
                addArgs(oList, getReportArgs(dateToYYYYMMDD, 1));
            } else if (PublisherListFragment.isReportType(i, dateToYYYYMMDD)) {
                selectBuilder.addColumnAs("goals", "Pioneer", "PioneerReport");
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
                sb.append(buildPeriodWhere("service", dateToYYYYMMDD, 1));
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
                addArgs(oList, getReportArgs(dateToYYYYMMDD, 1));
                grouped = true;
            }
            sb.append(" WHERE ");
            sb.append(buildFilterClause(null, groupFilter, i, dateToYYYYMMDD, false));
            addArgs(oList, buildSelectionArgs(null, groupFilter, i, dateToYYYYMMDD, false));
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
        return rawQueryList(sb2.toString(), oList);
    }

    public boolean saveReturnVisitCounts(long id, long j, int returnVisitCount, int bibleStudyCount) {
        ContentValues contentValues = new ContentValues();
        // idService is set to -1 along with the two counts.
        contentValues.put("idService", Integer.valueOf(-1));
        contentValues.put("ReturnVisit", Integer.valueOf(returnVisitCount));
        contentValues.put("BibleStudy", Integer.valueOf(bibleStudyCount));
        return updateById("returnvisits", contentValues, id);
    }

    public long getInterestedGroupId(String str) {
        // Inserts a new group row with this name and returns whatever insertName returns. It does
        // not look up an existing group.
        return insertName("interested_groups", str);
    }

}
