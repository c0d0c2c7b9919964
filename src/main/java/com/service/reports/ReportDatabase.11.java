package com.service.reports;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import base.core.app.ErrorHandler;
import base.core.app.StringUtils;
import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;
import com.service.placepicker.EditTextPlace;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DatabaseHelper {
  public static final String YEAR_BAPT = "Year".concat("Bapt");
  public static final String YEAR_SERVICE = "Year".concat("Service");
  public static String codePrefix = "PA";
  private ReportHelper.PublisherInfo publisher;

  /**
   * Holds up to six values per array; null slots are skipped by the sums.
   */
  public static class ReportTotals {
    public Integer[] firstValues;
    public Integer[] secondValues;
    public int count;

    public ReportTotals() {
      this.firstValues = new Integer[6];
      this.secondValues = new Integer[6];
      this.count = 0;
    }

    /**
     * Null when count is 0, so callers never divide by zero. For example, firstValues {10, 20,
     * null, …} with count 2 gives sumHours 30, divided by 2.
     */
    public Integer averageHours() {
      if (this.count == 0) {
        return null;
      }
      return CommonHelper.divideInt(sumHours(), this.count);
    }

    /**
     * Same rule as averageHours, but over secondValues.
     */
    public Integer averageMinutes() {
      if (this.count == 0) {
        return null;
      }
      return CommonHelper.divideInt(secondSum(), this.count);
    }

    public int sumHours() {
      int sum = 0;
      for (Integer num : this.firstValues) {
        if (num != null) {
          sum += num.intValue();
        }
      }
      return sum;
    }

    public int secondSum() {
      int sum = 0;
      for (Integer num : this.secondValues) {
        if (num != null) {
          sum += num.intValue();
        }
      }
      return sum;
    }
  }

  /**
   * Non-static, so an instance needs an enclosing ReportDatabase.
   */
  public class CountPair {
    public int first;
    public int second;

    public int total() {
      return first + second;
    }
  }

  public static class ReportRow {
    public String label;
    public float avgPlacements;
    public float avgVideos;
    public float avgReturnVisits;
    public float avgBibleStudies;
    public float avgHours;
    public float avgBooks;
    public float avgMagazines;
    public float avgBrochures;
    public int reportCount;
    public DateUtils.CalendarDate period;
    public String label2;
    public DateUtils.TimeSpan averageTime = new DateUtils.TimeSpan();
    public DateUtils.TimeSpan averageLdcTime = new DateUtils.TimeSpan();
  }

  public static class YearReport {
    public int year;
    public Integer firstCount;
    public Integer lastCount;
    public int total;
    public int active;
    public int inactive;
    public int reported;
    public int notReported;
    public Integer peak = null;
    public Integer average = null;

    /**
     * The label is built from month 8, day 1 of this year.
     */
    public String getYearLabel() {
      return new DateUtils.CalendarDate(year, 8, 1).toDisplayString();
    }
  }

  public static class GroupRow {
    public String label;
    public boolean isPioneer;
    public boolean isAuxiliaryPioneer;
    public int hours;
    public int minutes;
    public int placements;
    public int video;
    public int returnVisits;
    public int bibleStudies;
    public int ldcHours;
    public int ldcMinutes;
    public int maxHours;
    public DateUtils.CalendarDate period;
    public int count;
    public String label2;
    public DateUtils.TimeSpan totalTime = new DateUtils.TimeSpan();
    public DateUtils.TimeSpan ldcTime = new DateUtils.TimeSpan();

    /**
     * Looks only at totalTime; hours and minutes are not consulted. A null or zero-minute
     * totalTime gives false.
     */
    public boolean hasHours() {
      return totalTime != null && totalTime.toTotalMinutes() > 0;
    }
  }

  /**
   * Non-static, like CountPair; any field not filled by buildMonthReport stays null or false.
   */
  public class MonthReports {
    public GroupRow overallEntry;
    public GroupRow previous;
    public GroupRow currentTotals;
    public GroupRow monthEntry;
    public GroupRow end;
    public GroupRow goalEntry;
    public boolean changed;
    public YearReport carryOver;
    public boolean hasGoal;
    public ReportRow monthlyReport;
    public ReportRow bibleStudyStats;
    public ReportRow firstMonthReport;
    public ReportRow fourthSettings;
    public ReportRow fifthSettings;
    public ReportRow lastReport;
    public Integer code;
  }

  public class ChartData {
    public ReportRow summary;
    public List<BarEntry> barEntries;
    public DateUtils.CalendarDate period;
    /**
     * totals and contacts start non-null, so readers need no null check before the entry is
     * filled.
     */
    public GroupRow totals = new GroupRow();
    public ReportState contacts = new ReportState();
    public ReportHelper.PublisherInfo publisher;

    public ChartData(ReportHelper.PublisherInfo publisher) {
      this.publisher = publisher;
    }
  }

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
      groupQuery.append(buildPeriodWhere("service", date, 3));
      addArgs(params, getReportArgs(date, 3));
      appendGroupCondition(groupQuery, expandGroupFilter);
      addGroupParam(params, expandGroupFilter);
      // buildPeriodWhere's text is appended straight after another condition at 182, so it starts
      // with its own four-character connector; substring(4) drops it so the period test can be the
      // second branch of this OR. Keep the addArgs calls below in the same order as the
      // placeholders: period type 3, then group, then the two "0" flags, then period type 1.
      groupQuery.append("  AND ((")
          .append("Disabled").append("=? And ")
          .append("disfellowshipped").append("=?) Or ")
          .append(buildPeriodWhere("service", date, 1).substring(4))
          .append(")");
      addArgs(params, "0", "0");
      addArgs(params, getReportArgs(date, 1));
      // code is set only when a group filter is given; otherwise it stays null.
      result.code = queryCount(groupQuery.toString(), params);
    }
    // Types 0, 1, 2, 3 and 5 are requested, never 4; each call fills one totals row and one
    // summary row.
    ChartData row0 = createReportEntry(date, calcType, 0, expandGroupFilter);
    result.previous = row0.totals;
    result.bibleStudyStats = row0.summary;
    ChartData row1 = createReportEntry(date, calcType, 1, expandGroupFilter);
    result.currentTotals = row1.totals;
    result.firstMonthReport = row1.summary;
    ChartData row2 = createReportEntry(date, calcType, 2, expandGroupFilter);
    result.monthEntry = row2.totals;
    result.fourthSettings = row2.summary;
    ChartData row3 = createReportEntry(date, calcType, 3, expandGroupFilter);
    result.end = row3.totals;
    result.fifthSettings = row3.summary;
    ChartData row5 = createReportEntry(date, calcType, 5, expandGroupFilter);
    result.goalEntry = row5.totals;
    result.lastReport = row5.summary;
    // carryOver is set only for months 7 and 8 on the secondary profile; month 8 takes the
    // previous academic year. In every other case it stays null.
    if (ReportHelper.isSecondaryProfile(this.context)) {
      if (date.month == 7) {
        result.carryOver = buildYearReport(date.getAcademicYear());
      } else if (date.month == 8) {
        result.carryOver = buildYearReport(date.getAcademicYear() - 1);
      }
      // hasGoal is true when months_locked has a row for this year and month.
      result.hasGoal = isMonthLocked(date);
      result.changed = hasAdjustments(date);
    }
    return result;
  }

  /**
   * Renames the group with this id to groupName; no row is deleted.
   */
  public boolean deletePublisherGroup(long id, String groupName) {
    return updateName("publishers_groups", id, groupName);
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
      setColumnValue("returnvisits", "idService", 0L);
      refreshCurrentIrregularCounts();
    }
    return id;
  }

  public Cursor getReturnVisits(long id) {
    StringBuilder selectQuery = buildSelectQuery("");
    return queryWithSelect("returnvisits", selectQuery, id);
  }

  public long insertPublisherGroup(String name) {
    return insertNamed("publishers_groups", name);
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
      addArgs(params, DatabaseHelper.dateArgs(date));
      repeatArgList(params);
      whereClause.append(buildDateFilter("returnvisits", "Next"));
    } else {
      addArgs(params, DatabaseHelper.dateArgsFrom(DateUtils.today()));
      repeatArgList(params);
      whereClause.append(DatabaseHelper.buildOpenDateFilter("returnvisits", "Next"));
      whereClause.append(" Or (");
      whereClause.append("interested").append(".").append("LastReturnVisit").append("=").append("returnvisits").append(".").append("_id").append(" And Not ").append("Year").append("Next").append(" Is Null)");
    }
    whereClause.append(")");
    // Every UNION ALL branch must yield the same number of columns in the same order as this first
    // SELECT. The constant in the Next position sorts the blocks: 2 for the DISTINCT rows, 1 for
    // rows with an upcoming visit, Null for the remaining ones.
    StringBuilder selectQueria = new StringBuilder()
        .append(" SELECT ").append(buildReturnVisitsQuery()).append(",").append(queryInterested())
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
      // both copies of whereClause.
      addAllArgs(params, getRangeArgs(date, minYear));
      selectQueria.append(" UNION ALL");
      selectQueria.append(" SELECT ").append(buildReturnVisitsQuery()).append(",").append(queryInterested()).append(" AS ").append("FullName").append(",").append("interested").append(".").append("IdContact")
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
    return rawQuery(sb2.toString(), (String[]) params.toArray(new String[0]));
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
  public void insertDefaultService(DateUtils.CalendarDate mDate, int position) {
    insertService(mDate, 0, position, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, this.context.getString(2131624838));
  }

  public Cursor getStudentInfo(long inteId) {
    StringBuilder query = buildSelectQuery(new StringBuilder().append(",").append("interested").append(".").append("Student").append(" AS ").append("Student").append(",").append("interested").append(".").append("Favorite").append(" AS ").append("Favorite").toString());
    StringBuilder query2 = query.append(" WHERE ").append("returnvisits").append(".").append("_id").append("=?");
    return querySingle(query2.toString(), new String[]{CommonHelper.longToString(Long.valueOf(inteId))});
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
    existsRecord(date.year, date.month, notes);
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
    return rawQuery(query4.toString(), new String[]{String.valueOf(contactId)});
  }

  public boolean deleteAdjustments(DateUtils.CalendarDate date) {
    return deleteWhere("adjustments", getYearMonthWhere(), getMonthArgs(date));
  }

  public Cursor getReturnVisitList(long interested) {
    String filter = returnVisitsFilter(interested);
    StringBuilder sb = new StringBuilder();
    sb.append(" SELECT ").append(buildReturnVisitsQuery().toString()).append(", Null AS ").append("Next").append(" FROM ").append("returnvisits");
    sb.append(" WHERE ").append(filter);
    sb.append(" UNION ALL");
    sb.append(" SELECT DISTINCT ").append(getReturnVisitsColumns()).append(", Null  FROM ").append("returnvisits");
    sb.append(" WHERE ").append(filter);
    sb.append(" ORDER BY ").append("Year").append(" DESC,").append("Month").append(" DESC,").append("Day").append(" DESC,").append("Hour").append(" DESC");
    // the filter appears twice, so its arguments are passed twice
    return rawQuery(sb.toString(), repeatArgs(new String[]{CommonHelper.longToString(Long.valueOf(interested)), CommonHelper.integerToString(-1)}));
  }

  public boolean deleteAttendance(long attendanceId) {
    return deleteById("attendance", attendanceId);
  }

  public Cursor getReturnVisitsByService(DateUtils.CalendarDate minDate) {
    StringBuilder query = buildSelectQuery(", 1 AS ".concat("ReturnVisits"));
    String[] args = DatabaseHelper.dateArgs(minDate);
    // Only return visits not yet attached to a service record (idService Is Null) are listed.
    StringBuilder sb = query.append(" WHERE ").append("returnvisits").append(".").append("idService").append(" Is Null ");
    sb.append("   AND ").append(buildDateMatch("returnvisits"));
    String order = "Hour";
    String order2 = "_id";
    String tableName = "returnvisits";
    return rawQuery(sb.append(" ORDER BY ").append(order).append(" DESC, ").append(tableName).append(".").append(order2).append(" DESC").toString(), args);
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
    boolean success = updateAll("service", values, "");
    if (success) {
      refreshIrregularCountsFor(this.publisher.getId(), false, this.context);
    }
    return success;
  }

  public boolean deleteAttendanceFromBundle(Bundle args) {
    return deleteAttendance(args.getLong("_id"));
  }

  public Cursor getReturnVisitDetails(long visitId) {
    return queryReturnVisits(visitId, buildReturnVisitsQuery().toString());
  }

  public ContentValues buildPublisherValues(String firstName, String middleName, String lastName, String contactId, String thumbnailUri, Long groupId, Integer favorite, Integer pioneer, Integer servant, Integer elder, DateUtils.CalendarDate birthDate, boolean male, boolean female, int deaf, int blind, DateUtils.CalendarDate baptismDate, Integer anointed, Integer disfellowshipped, Integer disabled, Integer monthly, Integer report15Increments, String phoneMobile, String phoneHome, String phoneWork, String email, EditTextPlace place, String number, String notes) {
    // A groupId of 0 is stored as NULL. groupId itself must not be null, because it is unboxed
    // here.
    Long group = groupId.longValue() == 0L ? null : groupId;
    ContentValues insertValues = new ContentValues();
    insertValues.put("FirstName", cleanText(firstName));
    insertValues.put("MiddleName", cleanText(middleName));
    insertValues.put("LastName", cleanText(lastName));
    insertValues.put("IdContact", contactId);
    insertValues.put("thumbnailUri", thumbnailUri);
    insertValues.put("idGroup", group);
    insertValues.put("Favorite", favorite);
    insertValues.put("Pioneer", pioneer);
    insertValues.put("Servant", servant);
    insertValues.put("Elder", elder);
    insertValues.put("Anointed", anointed);
    insertValues.put("disfellowshipped", disfellowshipped);
    birthDate.writeWithPrefix(insertValues, "Birth");
    baptismDate.writeWithPrefix(insertValues, "Bapt");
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
    if (StringUtils.isNullOrEmpty(number)) {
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
    return queryColumnsById("service", buildServiceQuery().toColumns(), serviceId);
  }

  public boolean deleteInterested(long interested) {
    return deleteById("interested", interested);
  }

  /**
   * Deletes the months_locked rows for the date's year and month.
   */
  public void lockMonths(DateUtils.CalendarDate date) {
    deleteWhere("months_locked", getYearMonthClause(), getServiceArgs(date));
  }

  public boolean deletePublisher(long id) {
    // Id 0 is refused with an error message and nothing is deleted.
    if (id == 0) {
      ErrorHandler.showError(this.context, 2131624661);
      return false;
    }
    // The notification and the related data are removed only after the publisher row is actually
    // deleted.
    if (deleteById("publishers", id)) {
      PublisherDetailSave.cancelNotification(this.context, id);
      removePublisherData(id);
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
      deleteReturnVisitRows(id, -1L);
      ReturnVisitSaveFragment.cancelAlarms(this.context, this.publisher.getId(), id);
      return true;
    }
    return false;
  }

  public Cursor getPublisherGroups() {
    return queryAll("publishers_groups");
  }

  public String getPublisherThumbnail(long id) {
    return queryString("publishers", "thumbnailUri", "_id".concat("=?"), new String[]{CommonHelper.longToString(Long.valueOf(id))});
  }

  public boolean updateFromBundle(Bundle args) {
    return deleteService(new DateUtils.CalendarDate(args), args.getLong("_id"));
  }

  public Cursor getAllPublisherGroups() {
    return queryAllForList("publishers_groups");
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
    return queryCount(query.toString(), params) > 1;
  }

  public boolean isMonthLocked(DateUtils.CalendarDate date) {
    // -1 is the value returned when no row matches, so a stored Month of -1 would read as not
    // locked.
    return queryInt("months_locked", "Month", getYearMonthClause(), getServiceArgs(date), -1) != -1;
  }
}
