package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter;
import java.util.List;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

public class ReportDatabase extends DatabaseHelper {
	public static final String yearServiceColumn = "Year".concat("Service");
	private ReportHelper.PublisherInfo publisher;

	public static class GroupRow {
		public boolean checked;
		public DateUtils.CalendarDate date;
		public String notes;
		public int books;
		public int brochures;
		public int magazines;
		public int bibleStudies;
		public int bibleStudies2;
		public int hours;
		public int returnVisits;
		public DateUtils.TimeSpan details = new DateUtils.TimeSpan();
		public DateUtils.TimeSpan contacts = new DateUtils.TimeSpan();
		public String label;
		public boolean active;
		public int reportType;
		public int count;
		public int video;
		/**
		 * Only contacts is checked; details does not count, and a null contacts gives false.
		 */
		public boolean hasHours() {
			return (null != contacts && contacts.toTotalMinutes() > 0);
		}
	}
	public static final String BAPTISM_YEAR_KEY = "Year".concat("Bapt");
	
	/**
	 * ChartData, MonthReports, ReportState and CountPair are inner classes and need an enclosing
	 * ReportDatabase instance to be created.
	 */
	public class ChartData {
		public DateUtils.CalendarDate period;		
		public GroupRow totals = new GroupRow();
		public ReportState contacts = new ReportState();
		public ReportHelper.PublisherInfo publisher;
		public ReportRow summary;
		public List<BarEntry> barEntries;
		
		public ChartData(ReportHelper.PublisherInfo p) {
			publisher = p;
		}
	}
	
	public class MonthReports {
		public GroupRow previous;
		public GroupRow current;
		public GroupRow monthEntry;
		public GroupRow goalEntry;
		public GroupRow currentTotals;
		public GroupRow end;
		public boolean hasGoal;
		public GoalRecord carryOver;
		public ReportRow firstMonthReport;
		public ReportRow firstSettings;
		public ReportRow bibleStudyStats;
		public ReportRow fourthSettings;
		public ReportRow lastReport;
		public ReportRow fifthSettings;
		public Integer code;
		public boolean changed;
		
	}
	
	public static class ReportTotals {
		public ReportTotals() {
			firstValues = new Integer[6];
			secondValues = new Integer[6];
			count = 0;
		}
		public Integer[] firstValues;
		public Integer[] secondValues;
		public int count;
		/**
		 * Null slots are skipped, so a partly filled array sums only the values present.
		 */
		public int sumHours() {
			int result = 0;
			for (Integer i : firstValues) {
				if (null != i) {
					result += i;
				}
			}
			return result;
		}
		public int secondSum() {
			int result = 0;
			for (Integer i : secondValues) {
				if (null != i) {
					result += i;
				}
			}
			return result;
		}
		/**
		 * A count of zero returns null instead of dividing. The count is set separately from the
		 * six slots: with firstValues holding 10, null and 20 and count 2, divideInt receives 30
		 * and 2.
		 */
		public Integer averageHours() {
			if (count == 0) {
				return null;
			} else {
				int aggregated = sumHours();
				return CommonHelper.divideInt(aggregated, count);
			}
		}
		public Integer averageMinutes() {
			if (count == 0) {
				return null;
			} else {
				int aggregated = secondSum();
				return CommonHelper.divideInt(aggregated, count);
			}
		}
	}
	
	public static class GoalRecord {
		public int bibleStudies;
		public int year;
		public int dayCount;
		public int day;
		public Integer minutes;
		public Integer assistantHours;
		public int deafCount;
		public int blindCount;
		public Integer extraA = null;
		public Integer extraB = null;
		/**
		 * The range comes from the first day of month 8 of year, so it depends on year alone.
		 */
		public String describe() {
			DateUtils.CalendarDate serviceDate = new DateUtils.CalendarDate(year, 8, 1);
			return serviceDate.getYearRange();
		}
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
			reportCount = reports.previous.count;
			// placements is read from bibleStudies and bibleStudies from bibleStudies2; keep these
			// pairs in step with the adjustment columns below.
			placements = reports.previous.bibleStudies;
			video = reports.previous.video;
			hours = reports.previous.contacts.hours;
			minutes = reports.previous.contacts.minutes;
			returnVisits = reports.previous.returnVisits;
			bibleStudies = reports.previous.bibleStudies2;
			
			reportCountPA = reports.currentTotals.count;
			placementsPA = reports.currentTotals.bibleStudies;
			videoPA = reports.currentTotals.video;
			hoursPA = reports.currentTotals.contacts.hours;
			returnVisitsPA = reports.currentTotals.returnVisits;
			bibleStudiesPA = reports.currentTotals.bibleStudies2;
			
			reportCountPR = reports.monthEntry.count;
			placementsPR = reports.monthEntry.bibleStudies;
			videoPR = reports.monthEntry.video;
			hoursPR = reports.monthEntry.contacts.hours;
			returnVisitsPR = reports.monthEntry.returnVisits;
			bibleStudiesPR = reports.monthEntry.bibleStudies2;
			
			// Auto-unboxing means a null code throws a NullPointerException here.
			rowCount = reports.code;
			
			if (reports.changed) {
				// add the stored adjustments for the current month
				Cursor cursor = null;
				ReportDatabase dh = null;
				try {
					dh = new ReportDatabase(context, true);
					dh.open();
					cursor = dh.getAdjustments(reports.current.date);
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
					
						int i8 = cursor.getColumnIndex("ReportCount".concat(suffixPA));
						int i9 = cursor.getColumnIndex("Placements".concat(suffixPA));
						int iA = cursor.getColumnIndex("Video".concat(suffixPA));
						int iB = cursor.getColumnIndex("Hours".concat(suffixPA));
						int iC = cursor.getColumnIndex("ReturnVisits".concat(suffixPA));
						int iD = cursor.getColumnIndex("BibleStudies".concat(suffixPA));
						
						int iE = cursor.getColumnIndex("ReportCount".concat(suffixPR));
						int iF = cursor.getColumnIndex("Placements".concat(suffixPR));
						int iG = cursor.getColumnIndex("Video".concat(suffixPR));
						int iH = cursor.getColumnIndex("Hours".concat(suffixPR));
						int iI = cursor.getColumnIndex("ReturnVisits".concat(suffixPR));
						int iJ = cursor.getColumnIndex("BibleStudies".concat(suffixPR));
						
						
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
					ErrorHandler.handleException(ex, context);
				} finally {
					// The cursor and the separately opened database are closed even when reading
					// the adjustments fails.
					if (cursor != null) {
						cursor.close();
					}
					if (dh != null) {
						dh.closeDatabase();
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
	
	public class ReportState {
		/**
		 * Not editable when status is 0 with an empty reportType, or when the period is the latest
		 * one.
		 */
		public boolean isEditable() {
			if (((status == 0) && StringUtils.isEmpty(reportType)) || isLatestPeriod()) {
				return false;
			}
			return true;
		}
		/**
		 * A null or zero currentEntry is never the latest period. Only mode 1 compares dates: a
		 * reportDate in an earlier year, or an earlier month of the same year, is not latest. In
		 * every other mode any non-zero entry counts as latest.
		 */
		public boolean isLatestPeriod() {
			if ((null == currentEntry) || (currentEntry.isZero())) {
				return false;
			}
			DateUtils.CalendarDate today = DateUtils.today();
			if (mode == 1) {
				if ((today.year > reportDate.year) || ((today.year == reportDate.year) && (today.month > reportDate.month))) {
					return false;
				}
			}
			return true;
		}
		public DateUtils.CalendarDate reportDate;
		public int mode;
		public int status;
		public DateUtils.TimeSpan firstEntry;
		public DateUtils.TimeSpan lastEntry;
		public DateUtils.TimeSpan previousEntry;
		public DateUtils.TimeSpan dateEntry;
		public DateUtils.TimeSpan currentEntry;
		public DateUtils.TimeSpan nextEntry;
		public String reportType;
		public int savedCount;
		public int pendingCount;
		public String describe(android.content.Context context) {
			String result = ReportHelper.buildStatusText(status, -1, null, context);
			return result;
		}
		public boolean isCompleted() {
			return (status == 2);
		}
		/**
		 * Finalized needs both mode 5 and status 2.
		 */
		public boolean isFinalized() {
			return ((mode == 5) && (isCompleted()));
		}
	}
	
	public class CountPair {
		public int hours;
		public int minutes;
		public int total() {
			return (hours + minutes);
		}
	}
	
	public static class ReportRow {
		public String label;
		public int reportCount;
		public float avgHours;
		public float avgMagazines;
		public float avgPlacements;
		public float avgBooks;
		public float avgVideos;
		public float avgBrochures;
		public float avgReturnVisits;
		public float avgBibleStudies;
		public DateUtils.CalendarDate period;
		public DateUtils.TimeSpan averageTime = new DateUtils.TimeSpan();
		public DateUtils.TimeSpan averageLdcTime = new DateUtils.TimeSpan();
		public String label2;
	}
	
	/**
	 * These suffixes build the adjustment column names read in ReportSums, so changing them
	 * changes which columns are read.
	 */
	public static String suffixPA = "PA";
	public static String suffixPR = "PR";

	public boolean saveReport(long publisher, DateUtils.CalendarDate date, Integer hours, Integer minutes, Integer bibleStudies, Integer books, Integer returnVisits, int magazines, int brochures, Integer hours2, Integer minutes2, int reportTypeValue, String notes) {
		
		ContentValues cv = buildMonthValues(date, hours, minutes, bibleStudies, books, returnVisits, magazines, brochures, hours2, minutes2, reportTypeValue, notes);
		long id = queryLong("service", "_id", serviceClause(date, 1), new String[] { CommonHelper.longToString(publisher), CommonHelper.integerToString(date.year), CommonHelper.integerToString(date.month) }, -1L);
		
		// -1 is the default for no matching row; a new row gets the publisher, the date and
		// IsMonthly 1, while an update writes only the month values.
		if (id == -1) {
			cv.put("idPublisher", publisher);
			date.writeTo(cv);
			cv.put("IsMonthly", 1);
			// On a failed insert or update the method returns before the goal, notes and irregular
			// counts are touched.
			if (insertRow("service", cv) == -1) {
				return false;
			}
		} else if (!updateRow("service", cv, id)) {
			return false;
		}
		updatePioneerGoal(date.year, date.month, reportTypeValue, publisher);
		// Empty notes skip saveNotes entirely.
		if (!StringUtils.isEmpty(notes)) {
			saveNotes(date.year, date.month, notes, publisher);
		}
		refreshIrregularCountsFor(publisher, false, context);
		return true;
	}

	public Cursor queryAttendance(long publisher) {
		StringBuilder sql = new StringBuilder().append(" SELECT ").append(attendanceTable().toString())
					.append(",").append("publishers_groups").append(".").append("Name")
					.append(" AS ").append("GroupDesc").append(" FROM ").append("attendance")
					.append("  LEFT OUTER JOIN ").append("publishers_groups").append(" ON ").append("attendance").append(".").append("idGroup").append("=")
					.append("publishers_groups").append(".").append("_id");
		Cursor result = rawQueryWithId("attendance", sql, publisher);
		return result;
	}
	
	public static class ReportResult {
		public ReportTotals attendance = new ReportTotals();
		public ReportTotals attendance2 = new ReportTotals();
		public SectionAdapter.SectionItem group;
		public List<BarEntry> barEntries;
		public List<BarEntry> bars2;
		public DateUtils.CalendarDate context;
		public DateUtils.CalendarDate altContext;
		public int count;
	}
}
