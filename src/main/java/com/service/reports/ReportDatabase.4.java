package com.service.reports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.github.mikephil.charting.data.BarEntry;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.db.DatabaseHelper;

import base.common.app.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class ReportDatabase extends DatabaseHelper
{
	public static String suffixPA = "PA";

	public static class GoalRecord
	{
		public int year;
		public Integer assistantHours;
		public Integer minutes;
		public int day;
		public int dayCount;
		public int blindCount;
		public int deafCount;
		public int bibleStudies;
		public Integer extraA = null;
		public Integer extraB = null;

		public String describe()
		{
			// The range is that of the academic year starting on day 1 of month 8 of year.
			return new CalendarDate(year, 8, 1).getYearRange();
		}
	}

	public static class ReportSummary
	{
		public String reportType;
		public TimeSpan contacts = new TimeSpan();
		public TimeSpan details = new TimeSpan();
		public float hours;
		public float books;
		public float brochures;
		public float magazines;
		public float bibleStudies;
		public float videos;
		public float returnVisits;
		public float bibleStudies2;
		public int count;
		public CalendarDate date;
		public String title;
	}

	public class MinuteHourPair
	{
		public int minutes;
		public int hours;

		public int total()
		{
			return minutes + hours;
		}
	}

	public class ReportData
	{
		public ReportHelper.PublisherInfo publisher;
		public ReportSummary total;
		public ReportRequest summary = new ReportRequest();
		public ReportState records = new ReportState();
		public List<BarEntry> points;
		public CalendarDate period;

		public ReportData(ReportHelper.PublisherInfo info)
		{
			publisher = info;
		}
	}

	public static class ReportTotals
	{
		public Integer[] firstValues = new Integer[6];
		public Integer[] secondValues = new Integer[6];

		public int count = 0;

		/**
		 * Null when count is 0, which avoids dividing by zero. The sums skip null slots.
		 */
		public Integer averageHours()
		{
			return count==0 ? null : CommonHelper.divideInt(sumHours(), count);
		}

		public Integer averageMinutes()
		{
			return count==0 ? null : CommonHelper.divideInt(secondSum(), count);
		}

		public int sumHours()
		{
			int result = 0;
			for (Integer value : firstValues)
			{
				if (value != null)
					result += value;
			}
			return result;
		}

		public int secondSum()
		{
			int result = 0;
			for (Integer value : secondValues)
			{
				if (value != null)
					result += value;
			}
			return result;
		}
	}

	public static class ReportRequest
	{
		public boolean active;
		public boolean checked;

		public CalendarDate date;
		public int count;

		public TimeSpan contacts = new TimeSpan();
		public TimeSpan details = new TimeSpan();

		public int reportType;
		public int hours;
		public int books;
		public int brochures;
		public int magazines;
		public int video;
		public int bibleStudies;
		public int returnVisits;
		public int bibleStudies2;

		public String notes;
		public String label;

		public boolean hasHours()
		{
			// False when contacts is null or holds no minutes.
			return contacts!=null && contacts.toTotalMinutes()>0;
		}
	}

	public class MonthReports
	{
		public ReportRequest firstSummary;
		public ReportRequest book;
		public ReportRequest yearPrivilege;
		public ReportRequest servicePrivilege;
		public ReportRequest serviceTotal;
		public ReportRequest monthTotal;

		public boolean isReportCount;
		public GoalRecord goal;

		public boolean isOverhead;
		public ReportSummary firstTotal;
		public ReportSummary book_m;
		public ReportSummary secondTotal;
		public ReportSummary yearTotal;
		public ReportSummary total;
		public ReportSummary total2;

		public Integer hourGap;
	}

	public static final String yearServiceColumn = "Year".concat("Service");
	public static final String BAPTISM_YEAR_KEY = "Year".concat("Bapt");

	private ReportHelper.PublisherInfo publisher;

	/**
	 * Builds the goal progress for a period. Any exception goes to ErrorHandler, and the partly
	 * filled state is still returned.
	 */
	private ReportState computeGoalState(CalendarDate date, int interval, ReportRequest request)
	{
		ReportState state = new ReportState();
		Cursor cursor = null;

		try
		{
			state.date = date;
			state.interval = 5;
			cursor = queryGoals(new ReportHelper.Period(date, 5));

			// The record of the requested interval replaces the yearly one when it exists
			if (usesYearRecord(date, interval, cursor))
			{
				Cursor intervalCursor = queryGoals(new ReportHelper.Period(date, interval));
				// Exactly one cursor stays open. Either the interval cursor is closed, or the
				// yearly cursor is closed and replaced by it. The single close at the end handles
				// whichever one is kept.
				if (!hasRecord(intervalCursor))
				{
					if (intervalCursor != null)
						intervalCursor.close();
				}
				else
				{
					if (cursor != null)
						cursor.close();
					state.interval = 1;
					cursor = intervalCursor;
				}
			}

			// Work days and their planned hours, from Sunday to Saturday
			boolean[] workDays = new boolean[7];
			float[] dayHours = new float[7];
			// Fields are read only when the cursor already sits on a row.
			if (cursor != null && !cursor.isBeforeFirst())
			{
				state.pioneer = cursor.getInt(cursor.getColumnIndex("Pioneer"));
				state.notes = cursor.getString(cursor.getColumnIndex("Notes"));
				state.goal = new TimeSpan(cursor.getInt(cursor.getColumnIndex("Hours")), 0);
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
			else if (isPioneerYear(date.getAcademicYear()))
			{
				// There are no work days here, so plannedDays stays 0 and only the per-day and
				// per-month figures are produced.
				state.pioneer = 2;
				state.goal = new TimeSpan(840, 0);
				for (int i = 0; i < 7; i++)
				{
					workDays[i] = false;
					dayHours[i] = 0.0F;
				}
			}

			if (!state.goal.isZero() && state.isPioneer())
			{
				boolean yearly = state.isYearly();
				boolean countsCredit = state.countsCredit();
				boolean serviceYear = usesServiceYear();
				int goalMinutes = state.goal.toTotalMinutes();
				int doneMinutes;
				int creditMinutes;
				if (yearly)
				{
					MinuteHourPair yearTotals = sumYearHours(date, true);
					doneMinutes = yearTotals.minutes;
					creditMinutes = yearTotals.hours;
				}
				else
				{
					doneMinutes = request.contacts.toTotalMinutes();
					// Credit only fills the gap to the goal. For example, with a 3000-minute goal,
					// 2700 done and 600 of details, the credit is 300 and nothing remains.
					if (countsCredit && doneMinutes < goalMinutes)
						creditMinutes = Math.min(goalMinutes - doneMinutes, request.details.toTotalMinutes());
					else
						creditMinutes = 0;
				}
				state.credit = new TimeSpan(0, creditMinutes);

				int reachedMinutes = doneMinutes + creditMinutes;
				int remainingMinutes = goalMinutes - reachedMinutes;
				// The remaining time is clamped so that going over the goal gives 0, not a
				// negative span.
				if (remainingMinutes < 0)
					remainingMinutes = 0;
				state.remaining = new TimeSpan(0, remainingMinutes);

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
						int unplannedMinutes = state.goal.toTotalMinutes();
						int unplannedDays;
						if (yearly)
						{
							int year = date.getAcademicYear();
							CalendarDate day = new CalendarDate(year, 8, 1);
							unplannedDays = 0;
							while (day.getAcademicYear() == year)
							{
								int weekDay = day.dayOfWeek();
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
								int weekDay = day.dayOfWeek();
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
					while (today.isNotBefore(day))
					{
						int weekDay = day.dayOfWeek();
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
								int weekDay = day.dayOfWeek();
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
								int weekDay = day.dayOfWeek();
								if (workDays[weekDay])
									totalPlanned += dayHours[weekDay];
								day.addDays(1);
							}
						}
						// When the plan does not add up to the goal, the gap is added to the hours
						// planned so far. For example, with a 50 h goal, a 46 h plan for the month
						// and 20 h planned up to today, the planned figure becomes 24 h.
						plannedHours += state.goal.hours - totalPlanned;
					}
					// Positive means ahead of the planned hours, negative means behind them.
					state.scheduleDelta = new TimeSpan(0, reachedMinutes - (int) (plannedHours * 60.0F));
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
					if (isDayReported(start))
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
						if (workDays[countDay.dayOfWeek()])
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
						if (workDays[countDay.dayOfWeek()])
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
						state.monthsLeft = 12 - monthsPassed;

						int reachedBefore = sumHoursUntil(start, true).total();
						// For example, 36000 goal minutes gives 3000 per month. After 3 months
						// passed, 9000 minutes are expected and monthsLeft is 9.
						int monthlyGoal = state.goal.toTotalMinutes() / 12;
						state.scheduleDelta = new TimeSpan(0, reachedBefore - monthlyGoal * monthsPassed);
						// The current month's hours are added back so that they share in the
						// split. For example, (1200 + 27000) / 9 gives 3133 minutes per month.
						if (remainingMinutes > 0 && state.monthsLeft > 1)
						{
							int currentMonth;
							if (!serviceYear)
								currentMonth = sumMonthHours(start, countsCredit).total();
							else
								currentMonth = 0;
							state.perMonth = new TimeSpan(0, (currentMonth + remainingMinutes) / state.monthsLeft);
						}
					}
				}
				else
				{
					// Past academic years have nothing left.
					state.monthsLeft = 0;
					daysLeft = 0;
				}
				state.daysLeft = daysLeft;

				if (plannedDays == 0)
				{
					// This is integer division, so the per-day figure truncates. It stays 0 when
					// nothing remains or no work day is left.
					int perDay = remainingMinutes > 0 && daysLeft > 0 ? remainingMinutes / daysLeft : 0;
					state.perDay = new TimeSpan(0, perDay);
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.handle(e);
		}

		if (cursor != null)
			cursor.close();
		return state;
	}

	private long insertAttendance(long idGroup, CalendarDate date, int interval, Integer type, String notes)
	{
		ContentValues values = buildReportValues(date, interval, type, notes);
		values.put("idGroup", idGroup);

		return insert("attendance", values);
	}

	private String queryInterested()
	{
		return buildTableQuery("interested");
	}

	public static String describePeriod(Context context, CalendarDate date, int loadReportType)
	{
		// Type 5 ignores the date and uses a fixed label.
		if (loadReportType == 5)
			return context.getString(R.string.residue_allCreation);

		return DateUtils.formatDisplay(context, date, loadReportType) + " " + ReportHelper.buildCellLabel(context, date, loadReportType);
	}

	private static String publishersName(Context context, boolean preserveCase)
	{
		if (preserveCase)
			return tableCaption(context, "publishers");
		else
			return tableCaptionLower(context, "publishers");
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
		deleteInterestedRows(idService, singleService);

		ContentValues values = new ContentValues();
		values.put("idService", idService);

		date.writeTo(values);

		values.put("idPublisher", publisher.getId());
		values.put("IsNew", 0);

		// A single service only claims rows still marked with idService -1. Otherwise, rows of
		// this service are rewritten as well.
		if (singleService)
			return updateWhereEquals("returnvisits", values, "idService", -1L);
		return updateWhere("returnvisits", values, "idService".concat(" IN (?,?)"), CommonHelper.integerToString(-1), CommonHelper.longToString(idService));
	}

	/**
	 * Totals accumulate over all rows, while summary keeps a copy taken at the last row whose
	 * month matches date. With byYear, that copy is therefore the running total up to that month.
	 */
	private ReportData loadSummary(CalendarDate date, int type, Integer reportGroup, GroupFilter filterType, boolean byYear, boolean isCount)
	{
		ReportData data = new ReportData(publisher);
		data.summary.date = date.copy();
		data.summary.reportType = type;

		Cursor cursor = null;

		try
		{
			List<String> arguments = new ArrayList<>();
			// Java evaluates arguments left to right, so buildReportSql fills arguments before
			// toArray reads it.
			cursor = rawQuery(buildReportSql(date, type, reportGroup, filterType, byYear, false, isCount, false, arguments), arguments.toArray(new String[0]));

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
					data.summary.label = publisher.getName();
					data.summary.active = publisher.needsOthersCheck();
					data.summary.checked = type == 1 && publisher.getMonthly() == 0;

					// The previous month stays checked until the 20th
					CalendarDate nextDate = DateUtils.today();
					nextDate.addMonths(-1);
					// The check compares against today shifted back one month, including its day
					// number.
					if (nextDate.year == date.year && nextDate.month == date.month && nextDate.day <= 20)
						data.summary.checked = true;

					ReportHelper.Period period = new ReportHelper.Period(date, type);
					if (reportGroup == null)
						data.summary.notes = getNotes(period);
				}
				else
				{
					// Groups other than 0 to 3 and 5 leave label unset.
					switch (reportGroup)
					{
						case 0:
							data.summary.label = context.getString(2131624828);
							break;
						case 1:
							data.summary.label = context.getString(2131624556);
							break;
						case 2:
							data.summary.label = context.getString(2131624559);
							break;
						case 3:
							data.summary.label = context.getString(2131624561);
							break;
						case 5:
							data.summary.label = context.getString(2131624657);
							break;
					}
					data.summary.active = true;
					data.summary.checked = false;
				}

				ReportRequest total = new ReportRequest();

				CalendarDate itemDate;
				do
				{
					total.contacts.addHoursMinutes(cursor.getInt(hoursIndex), cursor.getInt(minutesIndex));
					total.details.addHoursMinutes(cursor.getInt(hoursGainIndex), cursor.getInt(minutesGainIndex));
					total.hours += cursor.getInt(milesIndex);
					total.books += cursor.getInt(booksIndex);
					total.brochures += cursor.getInt(brochuresIndex);
					total.magazines += cursor.getInt(magazinesIndex);
					total.bibleStudies += cursor.getInt(placementsIndex);
					total.video += cursor.getInt(videosIndex);
					total.returnVisits += cursor.getInt(returnVisitsIndex);
					total.bibleStudies2 += cursor.getInt(bibleStudiesIndex);
					// Without a ReportCount column, each row counts as one report.
					if (countIndex == -1)
						total.count++;
					else
						total.count += cursor.getInt(countIndex);

					if (byYear)
						itemDate = new CalendarDate(cursor.getInt(yearIndex), cursor.getInt(monthIndex), 1);
					else itemDate = date;

					// Rows from other months still add to total, but they do not update summary.
					if (!data.summary.date.isSameMonth(itemDate))
						continue;

					data.summary.contacts = total.contacts.copy();
					data.summary.details = total.details.copy();

					data.summary.hours = total.hours;
					data.summary.books = total.books;
					data.summary.brochures = total.brochures;
					data.summary.magazines = total.magazines;
					data.summary.bibleStudies = total.bibleStudies;
					data.summary.video = total.video;
					data.summary.returnVisits = total.returnVisits;
					data.summary.bibleStudies2 = total.bibleStudies2;
					data.summary.count = total.count;
				}
				while (cursor.moveToNext());

				// Averages per report
				if (total.count != 0)
				{
					ReportSummary totalSummary = new ReportSummary();
					data.total = totalSummary;
					totalSummary.date = date;
					totalSummary.count = total.count;
					totalSummary.title = data.summary.label;

					totalSummary.contacts = new TimeSpan(total.contacts.toTotalMinutes() / total.count);
					totalSummary.details = new TimeSpan(total.details.toTotalMinutes() / total.count);
					totalSummary.hours = (float) total.hours / total.count;
					totalSummary.books = (float) total.books / total.count;
					totalSummary.brochures = (float) total.brochures / total.count;
					totalSummary.magazines = (float) total.magazines / total.count;
					totalSummary.bibleStudies = (float) total.bibleStudies / total.count;
					totalSummary.videos = (float) total.video / total.count;
					totalSummary.returnVisits = (float) total.returnVisits / total.count;
					totalSummary.bibleStudies2 = (float) total.bibleStudies2 / total.count;
					totalSummary.reportType = describePeriod(context, date, type);
				}
			}

			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			ErrorHandler.handle(e);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return data;
	}
}
