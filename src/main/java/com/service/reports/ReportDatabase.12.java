package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;

import base.common.util.ErrorHandler;
import base.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {

    public static String adjTagEx = "PA";
    public static final String JanToMayServiceColumn = "Year".concat("Service");
    public static final String yearBaptColumn = "Year".concat("Bapt");
    private ReportHelper.PublisherInfo publisher;

    public static class GroupRow {
        public DateUtils.CalendarDate date;
        public String label;
        public int hours;
        public int reportType;
        public int books;
        public int brochures;
        public int magazines;
        public int count;
        public int returnVisits;
        public int bibleStudies;
        public int video;
        public int bibleStudies2;

        /**
         * Only contact time counts; details time and the counters do not.
         */
        public boolean hasHours() {
            return contacts != null && contacts.toTotalMinutes() > 0;
        }

        public DateUtils.TimeSpan contacts = new DateUtils.TimeSpan();
        public DateUtils.TimeSpan details = new DateUtils.TimeSpan();
        public String notes;
        public boolean checked;
        public boolean active;
    }

    public static class ReportRow {
        public DateUtils.CalendarDate period;
        public String label;
        public String label2;
        public int reportCount;
        public DateUtils.TimeSpan averageTime = new DateUtils.TimeSpan();
        public DateUtils.TimeSpan averageLdcTime = new DateUtils.TimeSpan();
        public float avgHours;
        public float avgBooks;
        public float avgBrochures;
        public float avgMagazines;
        public float avgVideos;
        public float avgBibleStudies;
        public float avgReturnVisits;
        public float avgPlacements;
    }

    public static class GoalRecord {
        public int year;
        public Integer firstValue;
        public Integer secondValue;
        public int firstCount;
        public int secondCount;
        public int thirdCount;
        public int fourthCount;
        public int fifthCount;
        public Integer firstOptional = null;
        public Integer secondOptional = null;

        public String describe() {
            // The year range is taken from month 8 of year.
            DateUtils.CalendarDate temp = new DateUtils.CalendarDate(year, 8, 1);
            return temp.getYearRange();
        }
    }

    public static class GroupRow2 {
        public Integer[] firstValues = new Integer[6];
        public Integer[] secondValues = new Integer[6];
        public int count = 0;

        /**
         * Divides by count, not by the number of non-null entries, and gives null when count is 0.
         */
        public Integer firstAverage() {
            int total = count;
            if (total == 0) {
                return null;
            }
            return CommonHelper.average(firstTotal(), total);
        }

        public Integer secondAverage() {
            int total = count;
            if (total == 0) {
                return null;
            }
            return CommonHelper.average(secondTotal(), total);
        }

        /**
         * Null entries are skipped, so an all-null array sums to 0.
         */
        public int firstTotal() {
            Integer[] values = firstValues;
            int sum = 0;
            for (Integer value : values) {
                if (value != null) {
                    sum += value.intValue();
                }
            }
            return sum;
        }

        public int secondTotal() {
            Integer[] values = secondValues;
            int sum = 0;
            for (Integer value : values) {
                if (value != null) {
                    sum += value.intValue();
                }
            }
            return sum;
        }
    }

    public class MonthReports {
        public GroupRow firstGroup;
        public GroupRow secondGroup;
        public GroupRow thirdGroup;
        public GroupRow fourthGroup;
        public GroupRow fifthGroup;
        public GroupRow sixthGroup;
        public boolean hasGoal;
        public GoalRecord carryOver;
        public boolean changed;
        public ReportRow firstSummary;
        public ReportRow secondSummary;
        public ReportRow thirdSummary;
        public ReportRow fourthSummary;
        public ReportRow fifthSummary;
        public ReportRow sixthSummary;
        public Integer code;
    }

    public class CountPair {
        public int hours;
        public int minutes;

        public int total() {
            return hours + minutes;
        }
    }

    public class ChartData {
        public GroupRow totals;
        public ReportState contacts;
        public ReportRow summary;
        public List<BarEntry> barEntries;
        public DateUtils.CalendarDate period;
        public ReportHelper.PublisherInfo publisher;

        public ChartData(ReportHelper.PublisherInfo publisher) {
            this.publisher = publisher;
            totals = new GroupRow();
            contacts = new ReportState();
        }
    }

    public boolean deleteService(DateUtils.CalendarDate date, long id) {
        // An unset id deletes by the period from getNextPeriod rather than by row id; either way
        // counts are refreshed only when something was deleted.
        if (isUnset(id)) {
            DateUtils.CalendarDate newDate = getNextPeriod(id, date);
            if (deleteWhere("service", serviceClause(newDate, 1), getDateArgs(newDate, 1))) {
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
        DateUtils.CalendarDate newDate = getNextPeriod(idGroup, date);
        return getFirstServiceRecord(newDate);
    }

    public boolean hasDuplicateService(DateUtils.CalendarDate date, boolean checkAnyType, long id) {
        // With checkAnyType set and an unset id, no duplicate is reported when the date's month
        // equals toNegativeKeyLong(id).
        if (checkAnyType && isUnset(id) && date.month == toNegativeKeyLong(id)) {
            return false;
        }

        StringBuilder selection = new StringBuilder();
        selection.append(serviceClause(date, 1));
        List<String> args = new ArrayList<>();
        addArgs(args, getDateArgs(date, 1));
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
        return countRows("service", "_id", selection.toString(), args.toArray(new String[0])) != 0;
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
        selection.append(getPeriodWhere("attendance"));
        selection.append(" AND ");
        selection.append("idGroup");
        selection.append("=?");
        ArrayList<String> args = new ArrayList<>();
        addArgs(args, DatabaseHelper.getPeriodArgs(date));
        args.add(CommonHelper.longToString(id));

        String[] argArray = args.toArray(new String[0]);
        long attendanceId = findRowId("attendance", selection.toString(), argArray);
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
        return updatePioneerGoal(year, month, hours, id);
    }

    public boolean clearReturnVisits(long id) {
        ContentValues values = new ContentValues();
        // Sets idService to 0 on the return-visit row with this id.
        values.put("idService", 0);
        return updateByColumn("returnvisits", values, "_id", id);
    }

    public Cursor getNewServiceReports() {
        String query;
        DatabaseHelper.SelectBuilder builder = buildServiceQuery();
        // Adds one to the year from month 8 onward, so month 9 of 2023 and month 3 of 2024 both
        // yield 2024.
        builder.addExpression("service".concat("." + "Year").concat(" + Case When ").concat("service").concat("." + "Month").concat(" <8 ").concat("    Then 0 Else 1 End "), JanToMayServiceColumn);
        builder.addColumn("goals", "Pioneer", "PioneerReport");
        builder.addColumn("goals", "Notes", "Goal");
        query = " SELECT " + builder.toString() + " FROM service LEFT OUTER JOIN notes ON service.idPublisher=notes.idPublisher AND service.Month=notes.Month AND service.Year=notes.Year LEFT OUTER JOIN goals ON service.idPublisher=goals.idPublisher AND service.Month=goals.Month AND service.Year=goals.Year " +
                "WHERE IsNew=? ORDER BY Year,Month";
        return runQuery(query, new String[]{"1"});
    }

    public boolean disableInterested(long rowId) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateById("interested", values, rowId);
    }

    public ChartData loadMonthReport(DateUtils.CalendarDate date, int reportType) {
        Cursor cursor = null;
        DateUtils.CalendarDate compareDate = date;
        ChartData chartData = new ChartData(publisher);

        chartData.totals.date = date.copy();
        chartData.totals.reportType = reportType;
        chartData.totals.label = publisher.getName();
        chartData.totals.active = publisher.needsOthersCheck();
        // Type 1 starts out checked when the publisher's monthly value is 0.
        chartData.totals.checked = reportType == 1 && publisher.getMonthly() == 0;
        DateUtils.CalendarDate todaysDate = DateUtils.today();
        todaysDate.addMonths(-1);
        // A report for the month before today is also marked checked while today's day of month is
        // at most 20.
        if (todaysDate.year == date.year && todaysDate.month == date.month) {
            if (todaysDate.day <= 20) {
                chartData.totals.checked = true;
            }
        }

        if (publisher.hasId()) {
            ReportHelper.Period period = new ReportHelper.Period(date, reportType);
            chartData.totals.notes = getNotes(period);
        } else {
            // Without a publisher id, notes fall back to a fixed string resource and no period
            // lookup is made.
            chartData.totals.notes = context.getString(2131624672);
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
            cursor = runQuery(queryString, argsArray);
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
                chartData.barEntries = new ArrayList<>();
                chartData.period = startDate;

                do {
                    GroupRow targetGroup;
                    DateUtils.CalendarDate checkDate = new DateUtils.CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
                    // Rows in compareDate's month go into totals; every other month goes into
                    // monthTotals and feeds only the summary averages and the bars.
                    if (compareDate.isSameMonth(checkDate)) {
                        targetGroup = chartData.totals;
                    } else {
                        DateUtils.TimeSpan time = new DateUtils.TimeSpan(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
                        // Bar x is the month offset from startDate, so with startDate in March a
                        // row for May plots at 2; rows of compareDate's month get no bar.
                        chartData.barEntries.add(new BarEntry(startDate.monthsUntil(new DateUtils.CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1)), time.toHours()));
                        targetGroup = monthTotals;
                    }
                    targetGroup.contacts.addHoursMinutes(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
                    targetGroup.details.addHoursMinutes(cursor.getInt(hoursLDCIndex), cursor.getInt(minutesLDCIndex));
                    // The Miles column accumulates into hours, which avgHours reads below.
                    targetGroup.hours += cursor.getInt(milesIndex);
                    targetGroup.books += cursor.getInt(booksIndex);
                    targetGroup.brochures += cursor.getInt(brochuresIndex);
                    targetGroup.magazines += cursor.getInt(magazinesIndex);
                    // The Placements column accumulates into bibleStudies, which avgPlacements
                    // reads below; the BibleStudies column goes into bibleStudies2.
                    targetGroup.bibleStudies += cursor.getInt(placementsIndex);
                    targetGroup.video += cursor.getInt(videoIndex);
                    targetGroup.returnVisits += cursor.getInt(returnVisitsIndex);
                    targetGroup.bibleStudies2 += cursor.getInt(bibleStudiesIndex);
                    targetGroup.count++;
                } while (cursor.moveToNext());

                // summary stays null when the range holds no months apart from compareDate's
                // month, so readers of summary must allow for null.
                if (monthTotals.count != 0) {
                    chartData.summary = new ReportRow();
                    chartData.summary.period = date;
                    chartData.summary.reportCount = monthTotals.count;
                    chartData.summary.label = chartData.totals.label;
                    // Average time is integer minutes, so 610 minutes over 4 months gives 152 and
                    // the remainder is dropped.
                    chartData.summary.averageTime = new DateUtils.TimeSpan(monthTotals.contacts.toTotalMinutes() / monthTotals.count);
                    chartData.summary.averageLdcTime = new DateUtils.TimeSpan(monthTotals.details.toTotalMinutes() / monthTotals.count);
                    chartData.summary.avgHours = (float) monthTotals.hours / monthTotals.count;
                    chartData.summary.avgBooks = (float) monthTotals.books / monthTotals.count;
                    chartData.summary.avgBrochures = (float) monthTotals.brochures / monthTotals.count;
                    chartData.summary.avgMagazines = (float) monthTotals.magazines / monthTotals.count;
                    chartData.summary.avgPlacements = (float) monthTotals.bibleStudies / monthTotals.count;
                    chartData.summary.avgVideos = (float) monthTotals.video / monthTotals.count;
                    chartData.summary.avgReturnVisits = (float) monthTotals.returnVisits / monthTotals.count;
                    chartData.summary.avgBibleStudies = (float) monthTotals.bibleStudies2 / monthTotals.count;
                    chartData.summary.label2 = getReportTitle(context, startDate, lastMonth, reportType);
                }
                // For the yearly report the other months are folded into totals only after the
                // averages are taken, so totals covers the whole year while summary covers only
                // the other months.
                if (reportType == 5) {
                    chartData.totals.contacts.addTime(monthTotals.contacts);
                    chartData.totals.details.addTime(monthTotals.details);
                    chartData.totals.hours += monthTotals.hours;
                    chartData.totals.books += monthTotals.books;
                    chartData.totals.brochures += monthTotals.brochures;
                    chartData.totals.magazines += monthTotals.magazines;
                    chartData.totals.bibleStudies += monthTotals.bibleStudies;
                    chartData.totals.video += monthTotals.video;
                    chartData.totals.returnVisits += monthTotals.returnVisits;
                    chartData.totals.bibleStudies2 += monthTotals.bibleStudies2;
                    chartData.totals.count += monthTotals.count;
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleException(e, context);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        chartData.contacts = buildRecord(date, reportType, chartData.totals);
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
        long interestedId = queryLongWithList("interested", "_id", nameClause, selectionArgs, -1L);

        if (interestedId == -1) {
            // Names and publisher id are written only when inserting, so an update keeps the row's
            // existing names and owner.
            values.put("FirstName", prepareText(firstName));
            values.put("LastName", prepareText(lastName));
            values.put("idPublisher", publisher.getId());
            long newId = insertRow("interested", values);
            return newId != -1;
        }

        return updateById("interested", values, interestedId);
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
                && fridayFlag == 1 && saturdayFlag == 1 && sundayFlag == 1 && StringUtils.isNullOrEmpty(notes)) {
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
        String whereClause = buildWhereClause();
        String[] args = buildDefaultArgs(year, month);
        // Update first; only when no row matches year and month are the period values added and a
        // new row inserted.
        if (updateWhere("goals", contentValues, whereClause, args)) {
            return true;
        }
        putCurrentPeriodValues(contentValues, year, month);
        long result = insertRow("goals", contentValues);
        return result != -1;
    }

    public boolean disablePublisher(long id) {
        ContentValues values = new ContentValues();
        values.put("Disabled", 1);
        return updateById("publishers", values, id);
    }

    public Cursor getReportCursor(DateUtils.CalendarDate date, int filter, boolean option, boolean alternateType) {
        int reportType = alternateType ? 9 : 5;
        List<String> selectionArgs = new ArrayList<>();
        String query = buildReportSql(date, reportType, filter, null,true, option, true, true, selectionArgs);
        String[] args = selectionArgs.toArray(new String[0]);
        return runQuery(query, args);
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

        long columnIndex = queryLong("publishers", "_id", selection, selectionArgsArray, -1L);

        if (columnIndex == -1) {
            // New publishers start with Favorite 0 and IsMonthly 1; an update leaves both columns
            // as they are.
            values.put("Favorite", 0);
            values.put("IsMonthly", 1);
            long newId = insertRow("publishers", values);
            PublisherDetailSave.scheduleBaptismAlarm(context, newId, calendarDate2, false);
            return newId != -1;
        }

        boolean result = updateById("publishers", values, columnIndex);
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
            boolean ok = updatePioneerGoal(year, month, goalHours, Long.parseLong(id));
            if (!ok) {
                allOk = false;
            }
        }
        return allOk;
    }

    public Cursor getAdjustments(DateUtils.CalendarDate date) {
        SelectBuilder builder = adjustmentsTable();
        String args = getYearMonthWhere();
        return queryTable("adjustments", builder.getColumns(), args, getMonthArgs(date), null, null);
    }
}
