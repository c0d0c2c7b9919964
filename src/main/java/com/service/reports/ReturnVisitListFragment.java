/*
 * Lists return visits in one of four modes, chosen by which field is set: a person's history
 * (interestedId), the visits of one service entry (serviceId), visits for selection on a day
 * (forSelection), or, when none is set, the contacts with return visits for a day and option. The
 * same priority order drives the loader's query and the row layout and column bindings built by
 * createAdapter. The export task only distinguishes interestedId from everything else.
 * ReturnVisitLoader runs the query off the main thread and wraps the cursor in HeaderRowCursor. A
 * custom ViewBinder then formats dates, month headers and contact badges, and hides empty fields.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.LeadingMarginSpan;
import android.view.View;
import android.widget.TextView;
import app.export2.CursorRow;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.IdCursorAdapter;
import com.service.common.db.ImageLoader;
import com.service.common.file.FileExportUtils;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.reports.ReportHelper.PublisherInfo;

public class ReturnVisitListFragment
	extends CursorListFragment
	implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Picks one query per load from the bundle. The ids default to 0 and the flag to false when
	 * their keys are missing.
	 */
	public static final class ReturnVisitLoader
		extends androidx.loader.content.CursorLoader
	{
		private Context context;
		private PublisherInfo params;
		public long interestedId;
		public long serviceId;
		private boolean forSelection;
		private CalendarDate selectedDate;
		private int selectedPosition;

		public ReturnVisitLoader(Context context, PublisherInfo params, Bundle args) {
			super(context);

			this.context = context;
			this.params = params;
			this.interestedId = args.getLong("idInterested");
			this.serviceId = args.getLong("idService");
			this.forSelection = args.getBoolean(ReturnVisitListFragment.ForSelection);
			this.selectedDate = new CalendarDate(args);
			this.selectedPosition = args.getInt(ReportHelper.optionKey);
		}

		@Override public Cursor loadInBackground() {
			Cursor cursor;
			ReportDatabase db = new ReportDatabase(this.context, true, this.params);
			try {
				db.open();

				// Priority order is the interested id, then the service id, then the selection
				// flag, then the day/option contacts query. Only the first match runs.
				if (this.interestedId != 0) {
					cursor = db.getReturnVisitList(this.interestedId);
				} else if (this.serviceId != 0) {
					cursor = db.getReturnVisitDetails(this.serviceId);
				} else if (this.forSelection) {
					cursor = db.getReturnVisitsByService(this.selectedDate);
				} else {
					cursor = db.getContactsForReturnVisits(this.selectedDate, this.selectedPosition);
				}
				// A null cursor yields a null result instead of a HeaderRowCursor.
				if (cursor == null) {
					return null;
				}

				return new HeaderRowCursor(cursor);
			} finally {
				db.close();
			}
		}
	}

	public long interestedId = 0;
	public long serviceId = 0;
	private PublisherInfo visitArgs;

	private CalendarDate selectedDate = null;
	private int selectedPosition;
	/**
	 * Bundle key for the selection-mode flag, shared by saveArguments, onCreate and the loader.
	 */
	private static final String ForSelection = "ForSelection";
	private boolean forSelection = false;

	/**
	 * Returns true in any of the three id/flag modes. With none set, it returns false only when
	 * the publisher info reports monthly mode (getIsMonthly() == 1). For example, interestedId 0,
	 * serviceId 0, forSelection false and monthly 1 give false, so reloadIfNeeded and
	 * updateSelection skip the reload.
	 */
	private boolean hasSelection() {
		if (this.interestedId != 0) {
			return true;
		}
		if (this.serviceId != 0) {
			return true;
		}
		if (this.forSelection) {
			return true;
		}
		if (this.visitArgs.getIsMonthly() == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a task that queries a report and shares it as a file. startExport runs it on its own
	 * thread, so every input is captured as a final value.
	 */
	private Runnable createExportTask(final PublisherInfo args
			, final ShareAction type
			, final Activity activity
			, final String action
			, final long idInterested
			, final long idService
			, final CalendarDate day
			, final int option) {
		return new Runnable() { 
			@Override
			public void run() {
				ReportDatabase db = new ReportDatabase(activity, true, args);
				try {
					final String title = activity.getString(R.string.app_title);

					final Cursor cursor;
					final CursorRow format;
					final int reportCode;

					db.open();
					// A nonzero interested id exports that person's visits under a code derived
					// from the id. Every other case exports the day/option contacts list under a
					// fixed code, with an extra FullName column.
					if (idInterested != 0) {
						cursor = db.getReturnVisitList(idInterested);

						format = new CursorRow(activity, cursor);
						// The third argument sets each column's relative width. For example,
						// Description at 8 is about five times as wide as Day at 1.5.
						format.addCursorCell("Year", R.string.day, 1.5f);
						format.addCursorCell("Hour", R.string.time, 1);
						format.addCursorCell("Description", R.string.description, 8);
						format.addCursorCell("Notes", R.string.notes, 4);

						reportCode = ReportHelper.encodeId510000(idInterested);
					} else {
						cursor = db.getContactsForReturnVisits(day, option);
						format = new CursorRow(activity, cursor);
						format.addCursorCell("Year", R.string.day, 1.5f);
						format.addCursorCell("Hour", R.string.time, 1);
						format.addCursorCell("FullName", R.string.fullname, 3);
						format.addCursorCell("Description", R.string.description, 8);
						format.addCursorCell("Notes", R.string.notes, 4);

						reportCode = ReportHelper.constantId370000();
					}

					FileExportUtils.shareCursor(type, cursor, format, activity
						, title, action
						, reportCode, R.drawable.ic_local_library_white_24px, null);
				} catch (Exception e) {
					// Any failure, in the query or in the share, is reported through ErrorHandler
					// instead of ending the thread silently.
					ErrorHandler.handleError(e, activity);
				} finally {
					// close runs only after shareCursor has returned.
					db.close();
				}
			}
		};
	}

	private ImageLoader contactImageLoader;

	/**
	 * Indents only the first line by 26 dp, rounded to pixels, while wrapped lines start at the
	 * margin. Used for visits marked as Bible studies.
	 */
	public static SpannableString createIndentedText(Context context, String text) {
		int offset = CommonHelper.dpToPxRounded(context, 26);
		return applyLeadingMargin(text, offset, 0);
	}

	private static SpannableString applyLeadingMargin(String s, int first, int rest) {
		SpannableString str = new SpannableString(s);
		// The span covers the whole string.
		str.setSpan(new LeadingMarginSpan.Standard(first, rest), 0, s.length(), 0);
		return str;
	}

	private void applySelection(CalendarDate day, int option) {
		this.selectedPosition = option;
		// A null day keeps the previous date, so only the option changes.
		if (day != null) {
			this.selectedDate = day.copy();
		}
	}

	@Override
	public void readArguments(Bundle args) {
		this.visitArgs = new PublisherInfo(args);
		// The date is read only when the bundle has a "Day" entry. Otherwise the previous value,
		// null at first, is kept.
		if (args.containsKey("Day")) {
			this.selectedDate = new CalendarDate(args);
		}
		this.selectedPosition = args.getInt(ReportHelper.optionKey);
	}

	@Override
	public void onListViewReady() {
		setAdapter(createAdapter());
		// The adapter is set before the loader starts, so the first cursor has an adapter to go
		// to.
		initLoader(createStateBundle());
	}

	@Override
	public void saveArguments(Bundle outState) {
		outState.putLong("idInterested", this.interestedId);
		outState.putLong("idService", this.serviceId);
		outState.putBoolean(ReturnVisitListFragment.ForSelection, this.forSelection);
		this.visitArgs.saveToBundle(outState);
		// A null date is simply not written, which pairs with the "Day" check in readArguments.
		if (this.selectedDate != null) {
			this.selectedDate.saveToBundle(outState);
		}
		outState.putInt(ReportHelper.optionKey, this.selectedPosition);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.contactImageLoader = new ImageLoader(context);
		Bundle args = getArguments();
		// Mode fields keep their defaults when the fragment has no arguments.
		if (args != null) {
			this.interestedId = args.getLong("idInterested", 0);
			this.serviceId = args.getLong("idService", 0);
			this.forSelection = args.getBoolean(ReturnVisitListFragment.ForSelection, false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		this.contactImageLoader.clearAll();
	}

	public androidx.cursoradapter.widget.SimpleCursorAdapter createAdapter() {
		final int layout;
		final int header;
		final String[] content;
		final int[] ids;
		// Each branch keeps content and ids the same length and order, because the adapter binds
		// column content[i] to view ids[i].
		if (this.interestedId != 0) {
			header = R.layout.com_row_header_clickable;
			layout = R.layout.row_returnvisit_interested;
			content = new String[] {
				"Month"
				, "Day"
				, "BibleStudy"
				, "Description"
				, "Notes"
				, "DescriptionNext"
				, "Day".concat("Next")
			};
			ids = new int[] {
				R.id.txtHeader
				, R.id.txtDate
				, R.id.viewBibleStudy
				, R.id.txtDescription
				, R.id.txtNotes
				, R.id.txtDescriptionNext
				, R.id.txtDateNext
			};
		} else if (this.serviceId != 0 || this.forSelection) {
			// Service and selection modes have no month header, so the plain SimpleCursorAdapter
			// is used.
			header = 0;
			layout = R.layout.row_returnvisit;
			content = new String[] {
				"IdContact"
				, "Day"
				, "BibleStudy"
				, "FullName"
				, "Description"
				, "Notes"
				, "DescriptionNext"
				, "Day".concat("Next")
			};
			ids = new int[] {
				R.id.quickContactBg
				, R.id.txtDate
				, R.id.viewBibleStudy
				, R.id.txtFullName
				, R.id.txtDescription
				, R.id.txtNotes
				, R.id.txtDescriptionNext
				, R.id.txtDateNext
			};
		} else {
			header = R.layout.com_row_header_clickable;
			layout = R.layout.row_returnvisit;
			content = new String[] {
				"Month"
				, "IdContact"
				, "Day"
				, "BibleStudy"
				, "FullName"
				, "Description"
				, "Notes"
				, "DescriptionNext"
				, "Day".concat("Next")
			};
			ids = new int[] {
				R.id.txtHeader
				, R.id.quickContactBg
				, R.id.txtDate
				, R.id.viewBibleStudy
				, R.id.txtFullName
				, R.id.txtDescription
				, R.id.txtNotes
				, R.id.txtDescriptionNext
				, R.id.txtDateNext
			};
		}

		// Permission is checked once per adapter build, so a grant made later takes effect on the
		// next createAdapter call.
		boolean hasContact = CommonHelper.hasPermission(this.context, Manifest.permission.READ_CONTACTS);

		final androidx.cursoradapter.widget.SimpleCursorAdapter adapter;
		// Modes with a header layout use IdCursorAdapter, which receives the header row layout as
		// well as the item layout.
		if (header != 0) {
			adapter = new IdCursorAdapter(
				this.context
				, layout
				, header
				, null
				, content
				, ids
			);
		} else {
			adapter = new androidx.cursoradapter.widget.SimpleCursorAdapter(
				this.context, layout, null, content, ids, 0);
		}
		final boolean canReadContacts = hasContact;
		adapter.setViewBinder(new androidx.cursoradapter.widget.SimpleCursorAdapter.ViewBinder() {
			// Returning true means this binder has set the view. Returning false lets the adapter
			// bind the column text by default.
			@Override public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				if (columnIndex == cursor.getColumnIndex("IdContact")) {
					// The id column is always consumed, so without contacts permission the view
					// gets neither a badge nor the raw id as text.
					if (canReadContacts) {
						ReturnVisitListFragment.this.contactImageLoader.displayContactBadge(
							view 
							, cursor.getString(columnIndex) 
							, cursor.getString(cursor.getColumnIndex("thumbnailUri"))
						);
					}
					return true;
				} else if (columnIndex == cursor.getColumnIndex("Month")) {
					// A Next value of 2 marks the group for other users, whose header shows a
					// fixed label instead of a month.
					if (cursor.getInt(cursor.getColumnIndex("Next")) == 2) {
						((TextView) view).setText(context.getString(R.string.other_users));
					} else {
						// The header date is day 1 of the row's Year and Month columns, so only
						// its month-year label is used.
						CalendarDate date = new CalendarDate(cursor.getInt(cursor.getColumnIndex("Year")), cursor.getInt(columnIndex), 1);
						((TextView) view).setText(date.getMonthYearLabel(context));
					}
					return true;
				} else if (columnIndex == cursor.getColumnIndex("Day")) {
					CalendarDate day = new CalendarDate(cursor);
					// In service mode the date part is left out and only the hour shows. The view
					// is hidden when both parts are empty.
					String text = StringUtils.join(
						ReturnVisitListFragment.this.serviceId == 0 && !day.isEmpty() ? 
							day.formatDate(context).concat(" ").concat(day.getShortWeekday(context))
							: ""
							, cursor.getString(cursor.getColumnIndex("Hour"))
					);
					if (StringUtils.isEmpty(text)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(text);
					}
					return true;
				} else if (columnIndex == cursor.getColumnIndex("Day".concat("Next"))) {
					// The next visit is formatted the same way from the date and hour columns with
					// the Next suffix, but here the date shows in every mode.
					CalendarDate dateNext = new CalendarDate(cursor, "Next");
					String nextText = StringUtils.join(
						!dateNext.isEmpty() ? 
							dateNext.formatDate(context).concat(" ").concat(dateNext.getShortWeekday(context))
							: ""
							, cursor.getString(cursor.getColumnIndex("Hour".concat("Next")))
					);
					if (StringUtils.isEmpty(nextText)) {
						view.setVisibility(View.GONE);
					} else {
						view.setVisibility(View.VISIBLE);
						((TextView) view).setText(nextText);
					}
					return true;
				} else if (columnIndex == cursor.getColumnIndex("Description")) {
					// A null or empty description hides the view.
					if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
						view.setVisibility(View.GONE);
						return true;
					} else {
						view.setVisibility(View.VISIBLE);
						// Only in interested mode does a Bible study description get the indented
						// text. Other rows fall through to the default text binding.
						if (ReturnVisitListFragment.this.interestedId != 0) {
							if (cursor.getInt(cursor.getColumnIndex("BibleStudy")) == 1) {
								String bibleVisit = cursor.getString(columnIndex);
								((TextView) view).setText(createIndentedText(ReturnVisitListFragment.this.context, bibleVisit));
								return true;
							}
						}
					}
					return false;
				} else if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
					// This flag only controls the visibility of its marker view.
					view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
					return true;
				} else if (columnIndex == cursor.getColumnIndex("DescriptionNext")
					|| columnIndex == cursor.getColumnIndex("Notes")) {

					if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
						view.setVisibility(View.GONE);
						return true;
					} else {
						view.setVisibility(View.VISIBLE);
					}
					// the adapter still binds the text
					return false;
				}
				// Columns not handled above, such as FullName, use the adapter's default binding.
				return false;
			}
		});
		return adapter;
	}

	public void startExport(ShareAction mode, CharSequence action) {
		// action must be a String at runtime, since it is cast. The export runs on a new thread
		// with the selection as it is now.
		new Thread(
			createExportTask(
				visitArgs
				, mode
				, getActivity()
				, (String) action
				, interestedId
				, serviceId
				, selectedDate
				, selectedPosition
			)
		)
		.start();
	}

	public void reloadIfNeeded() {
		// The reload is skipped when hasSelection is false.
		if (hasSelection()) {
			reloadLoader(false, createStateBundle());
		}
	}

	public void updateSelection(CalendarDate day, int option) {
		// Counts as changed when the option differs, when no date is stored yet, or when the day
		// differs.
		boolean changed = true;
		if (this.selectedPosition == option) {
			if (this.selectedDate != null && this.selectedDate.isSameDay(day)) {
				changed = false;
			}
		}
		if (changed) {
			applySelection(day, option);
			if (hasSelection()) {
				reloadData(false, false, createStateBundle());
			}
			// The adapter is rebuilt even when no reload happens, so the row layout matches the
			// current mode.
			setAdapter(createAdapter());
		}
	}

	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new ReturnVisitLoader(context, visitArgs, args);
	}

	public void setArgs(PublisherInfo args, int option, CalendarDate day) {
		this.visitArgs = args;
		applySelection(day, option);
	}

	public void reinitialize(PublisherInfo args, Bundle state) {
		// Keeps the current date.
		reinitializeWith(args, state, selectedDate);
	}

	public void reinitializeWith(PublisherInfo args, Bundle state, CalendarDate day) {
		// The state bundle replaces the fragment arguments. The option index is kept, and the date
		// is replaced only when day is non-null.
		setArguments(state);
		setArgs(args, selectedPosition, day);
	}
	
	public void setParams(PublisherInfo args) {
		this.visitArgs = args;
	}

}
