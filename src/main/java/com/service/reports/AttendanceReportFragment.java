package com.service.reports;

import android.app.Activity;
import android.database.Cursor;

import com.service.common.DateUtils;
import com.service.common.db.SectionAdapter;
import com.service.common.file.FileExportUtils;

import app.export2.CellVisitor;
import app.export2.CursorRow;
import app.export2.Workbook;
import lib.common.util.ErrorHandler;

/**
 * The attendance spreadsheet of one hall/group, shared from CardAttendance: the meetings of one
 * month (runReportTask), or one row per month with the midweek and weekend figures
 * (runExportTask). Both run on a worker thread; the database is closed when the sheet is written.
 */
public class AttendanceReportFragment {

  public static void runReportTask(final FileExportUtils.ShareAction action, final Activity activity,
      final SectionAdapter.SectionItem hall, final DateUtils.CalendarDate period, final int displayType) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ReportDatabase db = new ReportDatabase(activity, true);
        try {
          db.open();
          Cursor cursor = db.queryAttendanceReport(hall, period, displayType, true, false);
          CursorRow row = new CursorRow(activity, cursor);
          // "Year" is written as the meeting's date (Year, Month and Day columns).
          row.addCursorCell("Year", R.string.com_date, 2f);
          row.addCursorCell("Attendance", R.string.loc_attendance, 2f);
          row.addCursorCell("Attendance2", R.string.loc_meeting_attendance2, 2f);
          row.addCursorCell("Notes", R.string.com_notes_2, 4f);
          FileExportUtils.shareCursor(action, cursor, row, activity, buildTitle(activity, hall),
              period.getMonthYearLabel(activity), ReportHelper.CODE_MINUS_6, R.drawable.ic_export_grey400_24dp, null);
        } catch (Exception e) {
          ErrorHandler.handleError(e, activity);
        } finally {
          db.close();
        }
      }
    }).start();
  }

  public static void runExportTask(final FileExportUtils.ShareAction action, final Activity activity,
      final SectionAdapter.SectionItem hall, final DateUtils.CalendarDate period, final int displayType,
      final boolean ascending) {
    new Thread(new Runnable() {
      @Override
      public void run() {
        ReportDatabase db = new ReportDatabase(activity, true);
        try {
          db.open();
          Cursor cursor = db.queryAttendanceReport(hall, period, displayType, ascending, false);
          CursorRow row = new CursorRow(activity, cursor);
          row.addCursorCell("Month", R.string.com_date, 2.5f);
          row.addCursorCell("MeetingsMidWeek", R.string.loc_meetings, 1.5f);
          row.addCursorCell("AttendanceMidWeek", R.string.loc_meeting_midweek, 2f);
          row.addCursorCell("AverageMidWeek", R.string.rpt_average, 1.5f);
          row.addCursorCell("MeetingsWeekEnd", R.string.loc_meetings, 1.5f);
          row.addCursorCell("AttendanceWeekEnd", R.string.loc_meeting_weekend, 2f);
          row.addCursorCell("AverageWeekEnd", R.string.rpt_average, 1.5f);
          FileExportUtils.shareCursorWithCallback(action, cursor, row, null, new MonthLabelVisitor(activity),
              activity, buildTitle(activity, hall), String.valueOf(period.getAcademicYear()),
              ReportHelper.CODE_MINUS_6, R.drawable.ic_export_grey400_24dp, null);
        } catch (Exception e) {
          ErrorHandler.handleError(e, activity);
        } finally {
          db.close();
        }
      }
    }).start();
  }

  private static String buildTitle(Activity activity, SectionAdapter.SectionItem hall) {
    String title = activity.getString(R.string.loc_meeting_attendance);
    return hall.getGroupId() == 0 ? title : title.concat(" - ").concat(hall.getTitle());
  }

  /**
   * The cursor's months are zero-based numbers; the sheet shows "month year" instead.
   */
  private static class MonthLabelVisitor implements CellVisitor {
    private final Activity activity;

    MonthLabelVisitor(Activity activity) {
      this.activity = activity;
    }

    @Override
    public void visitCell(Workbook.Sheet sheet, Cursor cursor, int rowIndex, Workbook.Sheet.Cell cell, Workbook.Sheet.Row row) {
    }

    @Override
    public void visitRow(Workbook.Sheet sheet, Cursor cursor, int rowIndex, int previousRowIndex, Workbook.Sheet.Row row) {
    }

    @Override
    public boolean matches(Workbook.Sheet sheet, Cursor cursor, int columnIndex, int previousColumnIndex, Workbook.Sheet.Row row) {
      if (columnIndex != cursor.getColumnIndex("Month")) {
        return false;
      }
      DateUtils.CalendarDate month = new DateUtils.CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(columnIndex), 1);
      row.addSharedString(previousColumnIndex, month.getMonthYearLabel(activity));
      return true;
    }
  }
}
