/*
 * Exposes a list of monthly meeting report results as a read-only Cursor with 13 fixed columns, so
 * code written against cursors can display them. The inherited position selects the current
 * ReportResult, and each getter maps a column index to a field of that row: its period, then five
 * midweek values, then the same five for the weekend. Only the four average columns can be null.
 * getInt, getLong and getString consult isNull first and fall back to 0 or null. The index order
 * in each switch must match the order of columnNames.
 */
package com.service.reports;

import android.database.CharArrayBuffer;
import android.database.Cursor;

import com.service.common.cursor.ListCursor;

import java.util.ArrayList;
import java.util.List;

public class MonthlyReportCursor extends ListCursor {
	private List<ReportDatabase.ReportResult> reports = null;
	
	public MonthlyReportCursor(List<ReportDatabase.ReportResult> data) {
		super(data);
		// Kept as the typed list so the getters can read period, midWeek and weekEnd without
		// casting.
		reports = data;
		
		columnNames = new ArrayList<String>();
		columnNames.add("_id");
		columnNames.add("Year");
		columnNames.add("Month");
		// Names are built by concatenation, so this column is "MeetingsMidWeek"; indices 3 to 7
		// are midweek and 8 to 12 the same measures for the weekend.
		columnNames.add("Meetings" + "MidWeek");
		columnNames.add("Attendance" + "MidWeek");
		columnNames.add("Average" + "MidWeek");
		columnNames.add("Attendance2" + "MidWeek");
		columnNames.add("Average2" + "MidWeek");
		columnNames.add("Meetings" + "WeekEnd");
		columnNames.add("Attendance" + "WeekEnd");
		columnNames.add("Average" + "WeekEnd");
		columnNames.add("Attendance2" + "WeekEnd");
		columnNames.add("Average2" + "WeekEnd");
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
		
	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return new byte[0];
	}

	@Override
	public double getDouble(int columnIndex) {
		isNull(columnIndex);
		return 0;
	}

	@Override
	public float getFloat(int columnIndex) {
		isNull(columnIndex);
		return 0;
	}

	@Override
	public int getInt(int columnIndex) {
		// The null check comes first because the average getters can return null, and returning
		// that as an int would unbox null and throw; a null average therefore reads as 0.
		if (!isNull(columnIndex))
			switch (columnIndex) {
			case 0:
				return reports.get(this.position).period.month;
			case 1:
				return reports.get(this.position).period.year;
			case 2:
				return reports.get(this.position).period.month;

			case 3:
				return reports.get(this.position).midWeek.meetingCount;
			case 4:
				return reports.get(this.position).midWeek.getAttendance();
			case 5:
				return reports.get(this.position).midWeek.getAverage();
			case 6:
				return reports.get(this.position).midWeek.getAttendance2();
			case 7:
				return reports.get(this.position).midWeek.getAverage2();

			case 8:
				return reports.get(this.position).weekEnd.meetingCount;
			case 9:
				return reports.get(this.position).weekEnd.getAttendance();
			case 10:
				return reports.get(this.position).weekEnd.getAverage();
			case 11:
				return reports.get(this.position).weekEnd.getAttendance2();
			case 12:
				return reports.get(this.position).weekEnd.getAverage2();
			}
		// Reached for null averages and for any index outside 0 to 12.
		return 0;
	}

	@Override
	public long getLong(int columnIndex) {
		if (!isNull(columnIndex))
			switch (columnIndex) {
			case 0:
				return reports.get(this.position).period.month;
			case 1:
				return reports.get(this.position).period.year;
			case 2:
				return reports.get(this.position).period.month;

			case 3:
				return reports.get(this.position).midWeek.meetingCount;
			case 4:
				return reports.get(this.position).midWeek.getAttendance();
			case 5:
				return reports.get(this.position).midWeek.getAverage();
			case 6:
				return reports.get(this.position).midWeek.getAttendance2();
			case 7:
				return reports.get(this.position).midWeek.getAverage2();

			case 8:
				return reports.get(this.position).weekEnd.meetingCount;
			case 9:
				return reports.get(this.position).weekEnd.getAttendance();
			case 10:
				return reports.get(this.position).weekEnd.getAverage();
			case 11:
				return reports.get(this.position).weekEnd.getAttendance2();
			case 12:
				return reports.get(this.position).weekEnd.getAverage2();
			}
		return 0;
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		// Same guard as getInt, so String.valueOf never receives a null average.
		if (!isNull(columnIndex))
			switch (columnIndex) {
			case 0:
				return String.valueOf(reports.get(this.position).period.month);
			case 1:
				return String.valueOf(reports.get(this.position).period.year);
			case 2:
				return String.valueOf(reports.get(this.position).period.month);

			case 3:
				return String.valueOf(reports.get(this.position).midWeek.meetingCount);
			case 4:
				return String.valueOf(reports.get(this.position).midWeek.getAttendance());
			case 5:
				return String.valueOf(reports.get(this.position).midWeek.getAverage());
			case 6:
				return String.valueOf(reports.get(this.position).midWeek.getAttendance2());
			case 7:
				return String.valueOf(reports.get(this.position).midWeek.getAverage2());

			case 8:
				return String.valueOf(reports.get(this.position).weekEnd.meetingCount);
			case 9:
				return String.valueOf(reports.get(this.position).weekEnd.getAttendance());
			case 10:
				return String.valueOf(reports.get(this.position).weekEnd.getAverage());
			case 11:
				return String.valueOf(reports.get(this.position).weekEnd.getAttendance2());
			case 12:
				return String.valueOf(reports.get(this.position).weekEnd.getAverage2());
			}
		// A null average, or an index outside 0 to 12, yields null.
		return null;
	}

	@Override
	public int getType(int columnIndex) {
		// All 13 columns report integer type, even an average column whose current value is null;
		// only indices outside that range report FIELD_TYPE_NULL.
		switch (columnIndex) {
		case 0:
		case 1:
		case 2:

		case 3:
		case 4:
		case 5:
		case 6:
		case 7:

		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
			return Cursor.FIELD_TYPE_INTEGER;
		}
		return Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public boolean isNull(int columnIndex) {
		// Only columns 5, 7, 10 and 12 (the averages) can be null; every other index, including
		// out-of-range ones, reports false.
		switch (columnIndex) {
		case 5:
			return reports.get(this.position).midWeek.getAverage() == null;
		case 7:
			return reports.get(this.position).midWeek.getAverage2() == null;
		case 10:
			return reports.get(this.position).weekEnd.getAverage() == null;
		case 12:
			return reports.get(this.position).weekEnd.getAverage2() == null;
		}
		return false;
	}
}
