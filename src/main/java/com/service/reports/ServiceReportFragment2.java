/*
 * Shows one publisher's service report as a list and exports the same data as a spreadsheet. The
 * fragment holds the publisher, date and mode; createAdapter turns them into a row layout and
 * ViewBinder, and createStateBundle hands them to ReportCursorLoader, which queries ReportDatabase
 * off the main thread. When the mode changes kind, changeDate rebuilds the adapter before
 * reloading, so the adapter's columns always match the cursor's. Export runs on its own thread:
 * exportFile picks the sheet columns by option and year, and the CellVisitor from
 * createTableListener fills cells, group totals and averages while the exporter walks the cursor.
 */
package com.service.reports;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.db.IdCursorAdapter;
import com.service.common.file.FileExportUtils;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.reports.ReportHelper.PublisherInfo;
import app.export2.CellVisitor;
import app.export2.CursorRow;
import app.export2.Workbook.CellFormat;
import app.export2.Workbook.Sheet;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.io.File;

/**
 * List fragment that also acts as the loader callback for its own cursor; the loader id is ignored
 * and every loader is built from the state bundle.
 */
public class ServiceReportFragment2 extends CursorListFragment implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Publisher whose report is shown; it is read by the adapter (for the LDC label), the loader
	 * and the export calls.
	 */
	private PublisherInfo reportParams;
	/**
	 * Day or month being reported; changeDate compares it with isSameDay to skip reloads that
	 * would change nothing.
	 */
	private CalendarDate reportDate;
	/**
	 * Report mode; value 11 selects the grouped-by-service-year layout with header rows (see
	 * isMonthlyReport), and ReportHelper.isMonthlyValue selects the per-day row set.
	 */
	private int reportMode;

	/**
	 * Date and mode are set together so that the adapter and loader never see a date from one mode
	 * paired with another mode; the date is stored through copy() rather than by reference.
	 */
	private void applyDate(CalendarDate newDate, int newOption) {
        reportDate = newDate.copy();
        reportMode = newOption;
	}

	/**
	 * Shorthand for bindDurationCell with no label, so the cell shows only the formatted time.
	 */
	private static Boolean bindHoursCell(Context context, View view,
										 Cursor cursor, int index, String biblicalMinsKey,
										 boolean overwriteExisting) {
		return bindDurationCell(context, view, cursor, index, biblicalMinsKey,
				overwriteExisting, null);
	}

	/**
	 * Reads whole hours from column i and the minutes from the column named mnKey, and hides the
	 * view when both are zero unless overwrite is set. For example 2 hours 30 minutes is shown as
	 * time.format3, while 0 and 0 with overwrite false hides the view. Returning true tells
	 * SimpleCursorAdapter the view is already bound, so its default text binding does not
	 * overwrite the formatted value.
	 */
	public static Boolean bindDurationCell(Context context, View view,
			Cursor cursor, int i, String mnKey, boolean overwrite,
			String unlabeledText) {
		int h = cursor.getInt(i);
		int m = cursor.getInt(cursor.getColumnIndex(mnKey));

		TimeSpan time = new TimeSpan(h, m);

		if (!time.isZero() || overwrite) {
			TextView txt = (TextView) view;
			view.setVisibility(View.VISIBLE);
            // With a label the text is built by StringUtils.joinWithLabel from the label and the
            // time, which is how the LDC hours are told apart from the main hours.
            txt.setText(unlabeledText == null ? time.format3(context) : StringUtils.joinWithLabel(context, unlabeledText, time.format3(context)));
		} else {
			view.setVisibility(View.GONE);
		}
		return true;
	}

	/**
	 * Builds the pioneer status text from the report type in column i, the total time and the Goal
	 * column; an empty status hides the view, otherwise the text is coloured by report type
	 * through CardGoal.
	 */
	public static Boolean bindPioneerCell(Context context, View v,
			Cursor cursor, int i) {
        int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
        int minutes = cursor.getInt(cursor.getColumnIndex("Minutes"));
		int pioneerStat = cursor.getInt(i);
        // From here on the variable named hours holds total minutes: 3 hours 15 minutes becomes 3
        // * 60 + 15 = 195.
        hours = hours * 60 + minutes;
        String goal = ReportHelper.getStatusLabel(pioneerStat, hours, cursor.getString(cursor.getColumnIndex("Goal")), context);
        if (StringUtils.isEmpty(goal)) {
            v.setVisibility(View.GONE);
        } else {
            TextView txt = (TextView) v;
            txt.setText(goal);
            v.setVisibility(View.VISIBLE);
            CardGoal.setStatusColor(txt, pioneerStat, context);
        }

		return true;
	}

	/**
	 * Resolves the column title from a string resource and then formats like bindCountCell.
	 */
	public static Boolean bindCountResCell(Context context, View view,
			int count, int colResId) {
		String resourceText = context.getString(colResId);
		return bindCountCell(context, view, count, resourceText);
	}

	/**
	 * A zero count hides the view; any other count is shown as the column title, the total_label
	 * string, a space and the number, e.g. count 4 gives title + total_label + " 4".
	 */
	public static Boolean bindCountCell(Context context, View view, int count,
			String col) {
		if (count == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			StringBuilder colLabel = new StringBuilder(col);
			colLabel.append(context.getString(R.string.total_label)).append(" ")
					.append(count);
			TextView txt = (TextView) view;
			txt.setText(colLabel.toString());
		}
		return true;
	}

	/**
	 * Same as bindCountResCell, but the count comes from column i of the current cursor row.
	 */
	public static Boolean bindCursorCountResCell(Context context, View view,
			Cursor cursor, int i, int colResId) {

		String resourceText = context.getString(colResId);
		return bindCursorCountCell(context, view, cursor, i, resourceText);
	}

	public static Boolean bindCursorCountCell(Context context, View view,
			Cursor cursor, int i, String col) {
		return bindCountCell(context, view, cursor.getInt(i), col);
	}

	/**
	 * Uses the fragment's current state, so reportParams and reportMode must be set first by
	 * readArguments or setReport.
	 */
	private androidx.cursoradapter.widget.SimpleCursorAdapter createAdapter() {
        return buildAdapter(context, reportParams, reportMode);
    }
	
	/**
	 * Picks one of two column sets and row layouts for the mode and attaches a ViewBinder that
	 * formats hours, counts and dates and hides empty cells. The adapter starts with no cursor;
	 * the loader's cursor is swapped in later.
	 */
	public static androidx.cursoradapter.widget.SimpleCursorAdapter buildAdapter(final Context context, final PublisherInfo params, final int mode) {
        androidx.cursoradapter.widget.SimpleCursorAdapter adapter;

		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// A prefDistance of 1 selects the metric distance title for the Miles column; any other
		// value, including a missing preference (default 0), gives the imperial title.
		final boolean metric = defaultPrefs.getInt("prefDistance", 0) == 1;

        androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder binder;
		// The per-day row set: each row carries a Day column and an IsMonthly flag that hides the
		// day for rows flagged as monthly.
		if (ReportHelper.isMonthlyValue(mode)) {
            final String ldcText = ReportHelper.getOtherUserLabelFor(params, context);

			// cols and ids are parallel arrays, matched by position; the HoursLDC column is shown
			// in txtTheocraticProjects, so adding a column means adding it at the same position in
			// both.
			final String[] cols = new String[] { "Day", "Hours",
                    "HoursLDC", "Miles", "Books",
					"Brochures", "Magazines", "Placements", "Video",
					"ReturnVisits", "BibleStudies", "ReturnVisitsNames",
					"BibleStudiesNames", "Notes" };
			final int[] ids = new int[] { R.id.txtDay, R.id.txtTime,
					R.id.txtTheocraticProjects, R.id.txtMiles, R.id.txtBooks,
					R.id.txtBrochures, R.id.txtMagazines, R.id.txtPlacements,
					R.id.txtVideo, R.id.txtReturnVisits, R.id.txtBibleStudies,
					R.id.txtReturnVisitsNames, R.id.txtBibleStudiesNames,
					R.id.txtNotes };
			adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context,
					R.layout.row_service, null, cols, ids, 0);
			// Returning true marks a view as fully bound here; returning false lets
			// SimpleCursorAdapter put the column's text into the view as usual.
			binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View v, Cursor cursor, int i) {
					// Builds the day label from the short weekday of the row's date and the day
					// number, e.g. day 5 becomes the short weekday name followed by " 5".
					if (i == cursor.getColumnIndex("Day")) {
						if (cursor.getInt(cursor.getColumnIndex("IsMonthly")) == 1) {
							v.setVisibility(View.GONE);
						} else {
							v.setVisibility(View.VISIBLE);
							CalendarDate repDate = new CalendarDate(cursor);
							String text = repDate.getShortWeekday(context).concat(" ");
							text = text.concat(String.valueOf(cursor.getInt(i)));
							TextView txt = (TextView) v;
							txt.setText(text);
						}
						return true;
					} else if (i == cursor.getColumnIndex("Month")) {
						TextView txt = (TextView) v;
                        txt.setText(DateUtils.getMonthName(context, cursor.getInt(i)));
						return true;
					} else if (i == cursor.getColumnIndex("Hours")) {
                        // Main hours are never shown when zero, because overwrite is false.
                        return bindHoursCell(context, v, cursor, i, "Minutes", false);
                    } else if (i == cursor.getColumnIndex("HoursLDC")) {
                        return bindDurationCell(context, v, cursor, i, "MinutesLDC", false, ldcText);
                    } else if (i == cursor.getColumnIndex("Miles")) {
						// Counts of zero hide their cell, so a row only shows the activity that
						// was reported.
						return bindCursorCountResCell(context, v, cursor, i,
								metric ? R.string.distance_col_metric : R.string.distance_col_imperial);
					} else if (i == cursor.getColumnIndex("Books")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.books_col);
					} else if (i == cursor.getColumnIndex("Brochures")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.brochures_col);
					} else if (i == cursor.getColumnIndex("Magazines")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.magazines_col);
					} else if (i == cursor.getColumnIndex("Placements")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.placements_col);
					} else if (i == cursor.getColumnIndex("Video")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.videos_col);
					} else if (i == cursor.getColumnIndex("ReturnVisits")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.return_visits_col);
					} else if (i == cursor.getColumnIndex("BibleStudies")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.studies_col);

					} else if (i == cursor
							.getColumnIndex("ReturnVisitsNames")) {
						// For the names and notes columns only the visibility is decided here;
						// returning false lets the adapter copy the text itself.
						Boolean retVal = !StringUtils.isEmpty(cursor.getString(i));
						v.setVisibility(!retVal ? View.GONE : View.VISIBLE);
						return false;
					} else if (i == cursor.getColumnIndex("BibleStudiesNames")) {
						Boolean retVal = !StringUtils.isEmpty(cursor.getString(i));
						v.setVisibility(retVal ? View.VISIBLE : View.GONE);
						return false;
                    } else if (i == cursor.getColumnIndex("Notes")) {
                        Boolean retVal = !StringUtils.isEmpty(cursor.getString(i));
                        v.setVisibility(retVal ? View.VISIBLE : View.GONE);
                        return false;
					} else {
						return false;
					}

				}

			};
		} else {
            // The per-month row set, used for the other modes; it also maps the service-year
            // column to a header view and the pioneer report type to its own view.
            final String ldcText = ReportHelper.getOtherUserLabelFor(params, context);
			final String[] cols = new String[] { "Month",
                    ReportDatabase.SERVICE_YEAR_COLUMN, "Hours",
                    "HoursLDC", "Miles", "Books",
					"Brochures", "Magazines", "Placements", "Video",
					"ReturnVisits", "BibleStudies", "Notes",
                    "PioneerReport" };
			final int[] ids = new int[] { R.id.txtMonth, R.id.txtHeader,
					R.id.txtTime, R.id.txtTheocraticProjects, R.id.txtMiles,
					R.id.txtBooks, R.id.txtBrochures, R.id.txtMagazines,
					R.id.txtPlacements, R.id.txtVideo, R.id.txtReturnVisits,
					R.id.txtBibleStudies, R.id.txtNotes, R.id.txtPioneer };
			// Mode 11 uses IdCursorAdapter with a separate header row layout, which fits the
			// HeaderRowCursor that ReportCursorLoader returns for the same mode.
			if (isMonthlyReport(mode)) {
				adapter = new IdCursorAdapter(context,
						R.layout.row_service_month, R.layout.row_service_month_header, null,
                        cols, ids);
			} else {
				adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(context,
						R.layout.row_service_month, null, cols, ids, 0);
			}
			binder = new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {

				@Override
				public boolean setViewValue(View v, Cursor cursor, int i) {
					// Shows the month name together with the row's Year column, formatted by
					// DateUtils.formatMonthYear.
					if (i == cursor.getColumnIndex("Month")) {
						TextView txt = (TextView) v;
						int year = cursor.getInt(cursor
								.getColumnIndex("Year"));
						txt.setText(DateUtils.formatMonthYear(context, cursor.getInt(i), year));
						return true;
					} else if (i == cursor.getColumnIndex(ReportDatabase.SERVICE_YEAR_COLUMN)) {
						TextView txt = (TextView) v;
						txt.setText(StringUtils.formatString(context,R.string.month_header_format,
								String.valueOf(cursor.getInt(i))));
						return true;
					} else if (i == cursor.getColumnIndex("Hours")) {
                        return bindHoursCell(context, v, cursor, i, "Minutes", false);
                    } else if (i == cursor.getColumnIndex("HoursLDC")) {
                        return bindDurationCell(context, v, cursor, i, "MinutesLDC", false, ldcText);
                    } else if (i == cursor.getColumnIndex("Miles")) {
						return bindCursorCountResCell(context, v, cursor, i,
								metric ? R.string.distance_col_metric : R.string.distance_col_imperial);
					} else if (i == cursor.getColumnIndex("Books")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.books_col);
					} else if (i == cursor.getColumnIndex("Brochures")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.brochures_col);
					} else if (i == cursor.getColumnIndex("Magazines")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.magazines_col);
					} else if (i == cursor.getColumnIndex("Placements")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.placements_col);
					} else if (i == cursor.getColumnIndex("Video")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.videos_col);
					} else if (i == cursor.getColumnIndex("ReturnVisits")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.return_visits_col);
					} else if (i == cursor.getColumnIndex("BibleStudies")) {
						return bindCursorCountResCell(context, v, cursor, i,
								R.string.studies_col);
					} else if (i == cursor
							.getColumnIndex("PioneerReport")) {
                        return bindPioneerCell(context, v, cursor, i);
                    } else if (i == cursor.getColumnIndex("Notes")) {
                        Boolean retVal = !StringUtils.isEmpty(cursor.getString(i));
                        v.setVisibility(retVal ? View.VISIBLE : View.GONE);
					}
					return false;
				}
			};
		}
		adapter.setViewBinder(binder);
		return adapter;
	}

    /**
     * Builds the background job used by exportInBackground. It loads the contact picture and
     * status line, writes the sheet with exportFile and hands the file to
     * FileExportUtils.exportXlsx, with the encoded contact id and the person icon. Any exception
     * goes to ErrorHandler with the activity, so a failure does not escape the worker thread.
     */
    private static Runnable createExportTask(final PublisherInfo params, final ShareAction share, final Activity activity, final String message, final CalendarDate date, final int mode, final String[] outputFile) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    long contactId = params.getId();
                    Bitmap image = PublisherDetailActivity.getContactBitmap(contactId, activity);
                    String statusTXT = ReportHelper.buildStatusLabel(date, mode, activity).toString();

                    // exportFile reports its own errors and then returns null, and that result is
                    // passed on to exportXlsx.
                    File result = exportFile(params, share, activity, message, date, mode);
                    FileExportUtils.exportXlsx(share, result, activity, message, statusTXT,
                            ReportHelper.encodeId100000(contactId), R.drawable.ic_person_white_24px, image, "", outputFile);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, activity);
                }
            }
        };
    }

    /**
     * Opens the publisher's ReportDatabase, gets the report cursor, describes the sheet columns in
     * order with CursorRow and writes the file through exportCursorIfPermitted, with
     * createTableListener formatting the cells. Option 1 gives a per-day sheet and any other
     * option a per-month sheet. The database is closed in finally, and the result is null whenever
     * a step throws.
     */
    public static File exportFile(PublisherInfo params, ShareAction share, final Activity activity, String message, final CalendarDate date, final int option) {
		ReportDatabase database = new ReportDatabase(activity, true, params);
		File result = null;
		Cursor cursor = null;
		try {
			database.open();
			// The third argument is true for every option except the per-day option 1.
			cursor = database.getReportCursor(date, option, option != 1);
			CursorRow header = new CursorRow(activity, cursor);

			// Per-day sheet: a date column, then the weekday, which the visitor fills from the
			// row's date.
			if (option == 1) {
				header.addTextCell("Year", activity.getString(R.string.date_col), 1.4f);
				header.addNumberCell("DayofWeek", 0.8f);
                // Reports from 2016 on use the Placements and Video columns; earlier years use
                // Books, Brochures and Magazines with Hours in between, e.g. a 2015 date gives
                // Books, Brochures, Hours, Magazines.
                if (date.year >= 2016) {
                    header.addCursorCell("Placements", R.string.placements_col, 1.2f);
                    header.addCursorCell("Video", R.string.videos_col, 1.2f);
                    header.addCursorCell("Hours", R.string.hours_col, 1.1f);
                } else {
                    header.addCursorCell("Books", R.string.books_col, 1.2f);
                    header.addCursorCell("Brochures", R.string.brochures_col, 1.2f);
                    header.addCursorCell("Hours", R.string.hours_col, 1.1f);
                    header.addCursorCell("Magazines", R.string.magazines_col, 1.2f);
                }
                header.addCursorCell("ReturnVisits", R.string.return_visits_col, 1.2f);
                header.addCursorCell("BibleStudies", R.string.studies_col, 1.2f);
                final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // The LDC hours column is added only when ReportHelper.isLdcEnabled allows it for
                // this publisher, date and option.
                boolean mea = ReportHelper.isLdcEnabled(activity, params, defaultPrefs, date, option);
                if (mea) header.addTextCell("HoursLDC", ReportHelper.getUserLabel(activity, false), 1.1f);
				final int prefDistance = ReportHelper.getDistancePref(defaultPrefs);
				// A distance preference of 0 leaves the Miles column out.
				if (prefDistance != 0) header.addCursorCell("Miles", ReportHelper.getDistanceUnitsLabel(prefDistance), 1.1f);

				header.addCursorCell("Notes", R.string.notes_col, 5f);
			} else {
				header.addCursorCell("Month", R.string.date_month, 1.7f);
				// Month sheets use the newer column set when the date is unset or its academic
				// year is 2015 or later.
				if (date.isUnset() || date.getAcademicYear() >= 2015) {
					header.addCursorCell("Placements", R.string.placements_col, 1.2f);
					header.addCursorCell("Video", R.string.videos_col, 1.2f);
					header.addCursorCell("Hours", R.string.hours_col, 1.1f);
				} else {
					header.addCursorCell("Books", R.string.books_col, 1.2f);
					header.addCursorCell("Brochures", R.string.brochures_col, 1.2f);
					header.addCursorCell("Hours", R.string.hours_col, 1.1f);
					header.addCursorCell("Magazines", R.string.magazines_col, 1.2f);
				}
				header.addCursorCell("ReturnVisits", R.string.return_visits_col, 1.2f);
				header.addCursorCell("BibleStudies", R.string.studies_col, 1.2f);
				// Unlike the per-day sheet, month sheets have a pioneer report type column, which
				// the visitor turns into a label.
				header.addCursorCell("PioneerReport", R.string.pioneer_type_col, 0.8f);
				header.addCursorCell("Notes", R.string.notes_col, 5f);
			}

			// The same status line is built again in createExportTask for the share step.
			String statusText = ReportHelper.buildStatusLabel(date, option, activity).toString();
            result = FileExportUtils.exportCursorIfPermitted(activity, FileExportUtils.getShareRequestCode(share), null,
                    message, statusText, cursor, header, createTableListener(activity, params, header, option));
		} catch (Exception e) {
			ErrorHandler.handleError(e, activity);
		} finally {
			database.close();
		}
		return result;
	}

    /**
     * Starts a new thread for each call, so two quick requests run two exports at once; when
     * outputFile is omitted it reaches exportXlsx as an empty array.
     */
    public static void exportInBackground(PublisherInfo params, ShareAction share, CharSequence mes, Activity activity, CalendarDate date, int mode, String... outputFile) {
        Thread t;
        Runnable task = createExportTask(params, share, activity, (String) mes, date, mode, outputFile);
        t = new Thread(task);
        t.start();
    }

    /**
     * Returns a visitor with its own state for one export. matches is asked about each data cell
     * and writes special values itself; visitCell runs on header cells and rebuilds the styles;
     * visitRow fills the totals row and, below it, an averages row. For option 11 the visitor also
     * closes each service-year group while the export runs.
     */
    public static CellVisitor createTableListener(final Context context, final PublisherInfo params, final CursorRow header, final int option) {
			return new CellVisitor() {
                // Academic year of the group in progress; option 11 compares it with the next
                // row's year to find group boundaries.
                private int lastYear;
				private CellFormat baseStyle;
                private CellFormat titleStyle;
				private CellFormat hoursStyle;
				// Set once any hours cell with minutes has been written; totals then use the
				// two-decimal style instead of the plain bordered one.
				private boolean hasHours = false;
                // first data row of the current group, used by the total formulas
                private int startRow = 6;
                // Number of month rows in the current group; it is the divisor of the averages row
                // and is reset at each new group.
                private int groupRows = 0;

                @Override
				public void visitCell(Sheet sheet, Cursor cursor,
						int colIndex, Sheet.Cell cell,
						Sheet.Row row) {
					// Work is done only for the first column of a header row.
					int r = cell.column;
					if (r == 0) {
                        // For option 11 the first header cell shows the year range of the row's
                        // service year, and on the first row this also sets the starting value of
                        // lastYear.
                        if (option == 11) {
                            CalendarDate date = new CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(cursor.getColumnIndex("Month")), 1);
                            cell.setSharedString(date.getYearRange());
                            if (cursor.isFirst()) lastYear = date.getAcademicYear();
                        }
						// Styles are rebuilt from this sheet: a bordered two-decimal style for
						// totals, plain two-decimal for hour cells and bold two-decimal for the
						// averages row.
						baseStyle = sheet.copyCellFormat(sheet.getBorderedStyle());
						baseStyle.numFormat = sheet.newNumFormat("0.00");
						hoursStyle = sheet.newCellFormat();
						hoursStyle.numFormat = baseStyle.numFormat;
                        titleStyle = sheet.newCellFormat();
                        titleStyle.font = sheet.workbook.getBoldFont();
                        titleStyle.numFormat = baseStyle.numFormat;
					}
				}

				@Override
				public boolean matches(Sheet sheet, Cursor cursor,
						int colIndex, int cellIndex,
							Sheet.Row row) {
					int r = colIndex;
					if (r == cursor.getColumnIndex("Video")
							|| r == cursor.getColumnIndex("ReturnVisits")
							|| r == cursor.getColumnIndex("BibleStudies")
							|| r == cursor.getColumnIndex("Books")
							|| r == cursor.getColumnIndex("Brochures")
							|| r == cursor.getColumnIndex("Magazines")
							|| r == cursor.getColumnIndex("Miles")) {
						// Zero counts are claimed without adding a cell, so they stay blank;
						// non-zero counts return false.
						if (cursor.getInt(colIndex) == 0) {
							return true;
						} else {
							return false;
						}
					} else if (r == cursor.getColumnIndex("Placements")) {
						// A zero Placements value is replaced by Books + Brochures + Magazines
						// when that sum is positive: 0 placements with 2, 1 and 3 gives 6; if all
						// are zero the cell stays blank.
						if (cursor.getInt(colIndex) == 0) {
							int offerSum = cursor.getInt(cursor
									.getColumnIndex("Books"));
							offerSum += cursor.getInt(cursor
									.getColumnIndex("Brochures"));
							offerSum += cursor.getInt(cursor
									.getColumnIndex("Magazines"));
							if (offerSum > 0)
								row.addInteger(cellIndex, offerSum);
							return true;
						} else {
							return false;
						}
					} else if (r == cursor.getColumnIndex("DayofWeek")) {
                        row.addSharedString(cellIndex, new CalendarDate(cursor).getLongWeekday(context));
						return true;
					} else if (r == cursor.getColumnIndex("Hours")) {

						// Hours with minutes are written as decimal hours via toHours() in
						// hoursStyle; whole hours are written as integers. A zero time is written
						// as 0 only when PioneerReport is -1, otherwise the cell stays blank.
						int h = cursor.getInt(colIndex);
						int m = cursor.getInt(cursor
								.getColumnIndex("Minutes"));
						TimeSpan time = new TimeSpan(h, m);

						if (time.minutes != 0) {
							row.addNumber(cellIndex,
                                    time.toHours()).setStyle(hoursStyle);
							hasHours = true;
						} else if (!time.isZero() || cursor.getInt(cursor
										.getColumnIndex("PioneerReport")) == -1) {
							row.addInteger(cellIndex, time.hours);

						}
						return true;
                    } else if (r == cursor.getColumnIndex("HoursLDC")) {

                        // LDC hours follow the same rules as Hours, except that a zero time always
                        // stays blank.
                        int h = cursor.getInt(colIndex);
                        int m = cursor.getInt(cursor
                                .getColumnIndex("MinutesLDC"));
                        TimeSpan time = new TimeSpan(h, m);

                        if (time.minutes != 0) {
                            row.addNumber(cellIndex,
                                    time.toHours()).setStyle(hoursStyle);
                            hasHours = true;
                        } else {
                            if (time.hours != 0) {
                                row.addInteger(cellIndex, time.hours);

                            }
                        }
                        return true;
					} else if (r == cursor.getColumnIndex("Month")) {
						int month = cursor.getInt(colIndex);
						String monthTxt = DateUtils.getMonthName(context, month);
						row.addSharedString(cellIndex, monthTxt);
                        // Only the Month column increments groupRows, so it counts exactly one per
                        // data row of the group.
                        groupRows++;
						return true;

					} else if (r == cursor
							.getColumnIndex("PioneerReport")) {
						int repType = cursor.getInt(colIndex);
						String output = ReportHelper.getTypeLabel(repType, context);
						row.addSharedString(cellIndex, output);

						return true;
					} else if (r == cursor.getColumnIndex("Notes")) {
                        // For month sheets the Notes cell is replaced by remarks that
                        // ReportExporter.buildRemarks builds from the notes, report type, hours,
                        // LDC time and miles. For option 1 the method returns false, so those
                        // notes are not written here.
                        boolean stdNotes = false;
                        if (option != 1) {
                            stdNotes = true;
                            int colRepType = cursor
                                    .getColumnIndex("PioneerReport");
                            int colHours = cursor
                                    .getColumnIndex("Hours");
                            int colMins = cursor
                                    .getColumnIndex("Minutes");
                            int colLDC = cursor
                                    .getColumnIndex("HoursLDC");
                            int colMeaMins = cursor
                                    .getColumnIndex("MinutesLDC");
                            int colMeaMiles = cursor
                                    .getColumnIndex("Miles");
                            String text = ReportExporter.buildRemarks(context, params, cursor.getString(colIndex), cursor.getInt(colRepType), cursor.getInt(colHours),
                                    cursor.getInt(colMins), cursor.getInt(colLDC), cursor.getInt(colMeaMins), cursor.getInt(colMeaMiles),
                                    option != 1 && ReportHelper.isDefaultProfile(context));
                            row.addSharedString(cellIndex, text);
                        }

                        // When the next row starts a new service year, close the group with a
                        // totals row and start a new header row.
                        if (option == 11 && !cursor.isLast()) {
                            cursor.moveToNext();
                            CalendarDate date = new CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(cursor.getColumnIndex("Month")), 1);
                            if (lastYear != date.getAcademicYear()) {
                                lastYear = date.getAcademicYear();
                                Sheet.Row har = sheet.insertRow(row.number + 1);
                                int col = 0;
                                for (CursorRow.Cell cell : header.cells) {
                                    // visitRow receives the cursor column index and the sheet
                                    // column for each header cell, and that is how it picks sum
                                    // formulas or labels for the totals row.
                                    visitRow(sheet, cursor, cell.columnIndex, col, har);
                                    col++;
                                }

                                // The new header is placed at har.number + 3, leaving room for the
                                // averages row that visitRow may insert under the totals; each
                                // cell goes through visitCell so the styles and year range are set
                                // again.
                                Sheet.Row hr = sheet.insertRow(har.number + 3);
                                int headerCol = 0;
                                for (CursorRow.Cell cell : header.cells) {
                                    Sheet.Cell hc = hr.addSharedString(headerCol, cell.text);
                                    hc.setStyle(sheet.getCenteredStyle());
                                    visitCell(sheet, cursor, cell.columnIndex, hc, hr);
                                    headerCol++;
                                }

                                // The next group's sum formulas start right under the new header:
                                // a totals row at 20 puts the header at 23 and startRow at 24.
                                startRow = hr.number + 1;
                                groupRows = 0;
                            }
                            // Moves the cursor back to the row that was peeked past, because the
                            // exporter still needs to visit that row's remaining cells from the
                            // current position.
                            cursor.moveToPrevious();
                        }


						return stdNotes;
					} else if (r == cursor.getColumnIndex("Minutes")) {
                        // Average time per report: total minutes divided by ReportCount, e.g. 10 h
                        // 30 min over 3 reports gives 630 / 3 = 210 minutes, shown through
                        // format3.
                        int hours = cursor.getInt(cursor.getColumnIndex("Hours"));
                        int minutes = cursor.getInt(colIndex);
                        int days = cursor.getInt(cursor.getColumnIndex("ReportCount"));
                        TimeSpan time = new TimeSpan(0, (hours * 60 + minutes) / days);
                        row.addSharedString(cellIndex, time.format3(context));
                        return true;
                    }

					return false;
				}

                @Override
                public void visitRow(Sheet sheet, Cursor cursor, int colIndex, int cellIndex, Sheet.Row row) {
					if (cellIndex == 0) {
                        Sheet.Cell cell = row.addSharedString(cellIndex, context.getString(R.string.total_text_header));
                        cell.setStyle(sheet.getBorderedStyle());
                    } else if (colIndex == cursor.getColumnIndex("Hours")
                            || colIndex == cursor.getColumnIndex("HoursLDC")) {
                        Sheet.Cell cell = row.addSumFormula(cellIndex, startRow, row.number - 1);
                        // Hour totals take the two-decimal style only when some hours with minutes
                        // were written.
                        cell.setStyle(hasHours ? baseStyle : sheet.getBorderedStyle());
                    } else if (colIndex == cursor.getColumnIndex("Video")
                            || colIndex == cursor.getColumnIndex("Placements")
                            || colIndex == cursor.getColumnIndex("ReturnVisits")
                            || colIndex == cursor.getColumnIndex("BibleStudies")
                            || colIndex == cursor.getColumnIndex("Books")
                            || colIndex == cursor.getColumnIndex("Brochures")
                            || colIndex == cursor.getColumnIndex("Hours")
                            || colIndex == cursor.getColumnIndex("Magazines")
                            || colIndex == cursor.getColumnIndex("Miles")
                            || colIndex == cursor.getColumnIndex("ReportCount")) {

						Sheet.Cell style = row.addSumFormula(cellIndex, startRow, row.number - 1);
                        style.setStyle(sheet.getBorderedStyle());
                    } else if (colIndex == cursor.getColumnIndex("Notes")) {
                        Sheet.Cell style = row.addCell(cellIndex);
                        style.setStyle(sheet.getBorderedStyle());

                        // Averages row below the totals of a group with more than one month
                        if (option != 1 && groupRows > 1) {
                            row = sheet.insertRow(row.number + 1);
                            row.setStyle(titleStyle);
                            int col = 0;
                            for (CursorRow.Cell cell : header.cells) {
                                if (cell.columnIndex == cursor.getColumnIndex("Month")) {
                                    // The Month column of the averages row carries the
                                    // month_header_name text instead of a formula.
                                    row.addSharedString(col, context.getString(R.string.month_header_name));
                                } else if (cell.columnIndex == cursor.getColumnIndex("Video")
                                        || cell.columnIndex == cursor.getColumnIndex("Placements")
                                        || cell.columnIndex == cursor.getColumnIndex("ReturnVisits")
                                        || cell.columnIndex == cursor.getColumnIndex("BibleStudies")
                                        || cell.columnIndex == cursor.getColumnIndex("Books")
                                        || cell.columnIndex == cursor.getColumnIndex("Brochures")
                                        || cell.columnIndex == cursor.getColumnIndex("Hours")
                                        || cell.columnIndex == cursor.getColumnIndex("Magazines")
                                        || cell.columnIndex == cursor.getColumnIndex("ReportCount")
										|| cell.columnIndex == cursor.getColumnIndex("Hours")
										|| cell.columnIndex == cursor.getColumnIndex("HoursLDC")) {
                                    String formula = sheet.cellRef(col, row.number - 1);
                                    formula = formula.concat("/").concat(String.valueOf(groupRows));
                                    row.addFormula(col, formula);
                                }
                                col++;
                            }
                        }
					} else {
                        Sheet.Cell style = row.addCell(cellIndex);
                        style.setStyle(sheet.getBorderedStyle());
                    }
				}
			};
    }

    /**
     * Mode 11 is the grouped layout whose cursor has header rows and is shown with
     * IdCursorAdapter.
     */
    private static boolean isMonthlyReport(int option) {
        return option == 11;
    }

    /**
     * Loads the service cursor off the main thread for the publisher and for the date and mode
     * read from the bundle built by createStateBundle.
     */
    public static final class ReportCursorLoader extends androidx.loader.content.CursorLoader {
    private Context context;
    private PublisherInfo reportParams;
	private CalendarDate reportDate;
	private int reportMode;

        public ReportCursorLoader(Context ctx, PublisherInfo params, Bundle b) {
	    super(ctx);
            context = ctx;
            reportParams = params;
            reportDate = new CalendarDate(b);
        // The bundle must carry the mode under ReportHelper.optionKey as well as the date fields
        // read by the CalendarDate constructor.
        reportMode = b.getInt(ReportHelper.optionKey);
}

	@Override
	public Cursor loadInBackground() {
        ReportDatabase database = new ReportDatabase(context, true, reportParams);
        try {
            database.open();
            Cursor cursor = database.getServiceCursor(reportDate,
                    reportMode);
            // Ensure the cursor window is filled
            if (cursor != null) {
                cursor.getCount();
            }

            if (isMonthlyReport(reportMode)) {
                // Mode 11 wraps the cursor in HeaderRowCursor, matching the header layout that
                // buildAdapter sets up for the same mode.
                return new HeaderRowCursor(cursor);
            } else {
                return cursor;
            }
        } finally {
            database.close();
        }
    }
	}

	/**
	 * Sets all three fields without reloading; the caller must rebuild the adapter or reload for
	 * them to take effect.
	 */
	public void setReport(PublisherInfo serviceParams, CalendarDate repDate,
                          final int mode) {
        reportParams = serviceParams;
		applyDate(repDate, mode);
	}

    public void setReportParams(PublisherInfo serviceParams) {
        reportParams = serviceParams;
    }

	@Override
	public void readArguments(Bundle args) {
        reportParams = new PublisherInfo(args);
		reportDate = new CalendarDate(args);
        reportMode = args.getInt(ReportHelper.optionKey);
	}

	@Override
	public void onListViewReady() {
		setAdapter(createAdapter());
		initLoader(createStateBundle());
	}

	@Override
	public void saveArguments(Bundle savedState) {
        reportParams.saveToBundle(savedState);
        reportDate.saveToBundle(savedState);
        savedState.putInt(ReportHelper.optionKey, reportMode);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
	}

    /**
     * Exports on a background thread with the fragment's current date and mode; no output-file
     * argument is given.
     */
    public void shareReport(PublisherInfo params, ShareAction share, CharSequence output) {
        exportInBackground(params, share, output, getActivity(), reportDate, reportMode);
	}

    /**
     * Print export is handed to ReportExporter with the fragment's current date and mode.
     */
    public void printReport(PublisherInfo params, ShareAction share) {
        ReportExporter.startS21Export(params, share, getActivity(), reportDate, reportMode);
	}

	/**
	 * Restarts the loader with a fresh state bundle, so the latest date and mode are used.
	 */
	public void reloadCursor() {
		reloadLoader(false, createStateBundle());
	}

	@Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle state) {
        return new ReportCursorLoader(context, reportParams, state);
	}

    /**
     * Shorthand for changeDate that always reloads.
     */
    public void updateDate(CalendarDate date, int mode) {
        changeDate(date, mode, true);
    }

    public void rebuildAdapter() {
        setAdapter(createAdapter());
    }

    /**
     * Does nothing when both the mode and the day are unchanged. The adapter is rebuilt only when
     * the change crosses between mode 11 and the other modes, or between per-day and per-month row
     * sets, since those change the layout and columns. Going from mode 11 to another month mode,
     * for example, swaps IdCursorAdapter for a plain SimpleCursorAdapter. The data is reloaded
     * only when load is true.
     */
    public void changeDate(CalendarDate date, int mode, boolean load) {
        if (reportMode != mode
                || !reportDate.isSameDay(date)) {
            boolean refClass = isMonthlyReport(reportMode) != isMonthlyReport(mode);
            boolean refUnit = ReportHelper.isMonthlyValue(reportMode) != ReportHelper.isMonthlyValue(mode);
            applyDate(date, mode);

            if (refClass || refUnit) rebuildAdapter();

            if (load) {
                reloadData(false, false, createStateBundle());
            }
        }
    }
}
