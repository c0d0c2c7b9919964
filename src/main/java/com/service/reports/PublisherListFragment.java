/*
 * Lists publishers from the report database in one of four modes, binds each row's columns to
 * views, and starts export tasks from that list. A PublisherCursorLoader copies the query state
 * from a bundle: sort key, search text, group id, item type and service date. It then uses
 * isReportType to choose one of two database queries. createAdapter uses listMode and the same
 * isReportType test to choose the row layout and binder, so updateItem rebuilds the adapter
 * whenever that test flips. The send methods and the print dialog each start a Runnable on a new
 * Thread, and the tasks defined here open their own ReportDatabase to write a map file, a group
 * spreadsheet or filled template workbooks.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.db.ImageLoader;
import com.service.common.db.IndexedCursorAdapter;
import com.service.common.file.FileExportUtils;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.placepicker.KmlWriter;
import com.service.placepicker.geo.GeoPoint;
import com.service.reports.ReportHelper.PublisherInfo;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportS21ExcelPreference;

import app.export2.Workbook;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import app.export.XlsExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The query state lives in inherited fields (sortOrder, indexValue, searchQuery, groupId) plus
 * itemType and serviceDate below. initLoader, reloadList and updateItem pass createStateBundle()
 * to the inherited loader calls, and onCreateLoader turns the bundle it receives into a
 * PublisherCursorLoader.
 */
public class PublisherListFragment extends CursorListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Runs the publisher query off the main thread. All of its state is copied from the bundle in
	 * the constructor, so changes made to the fragment afterwards do not reach an existing
	 * instance.
	 */
	public static final class PublisherCursorLoader extends CursorLoader
	{
		private int itemType;
		private CalendarDate serviceDate;
		private String publisherName;
		private String filterText;
		private long publisherId;
		
		public PublisherCursorLoader(Context context, Bundle args)
		{
			super(context);
			
			// sortKey, searchKey and groupIdKey name the bundle entries. A missing string entry
			// reads as null, and a missing long reads as 0.
			this.publisherName = args.getString(sortKey);
			this.filterText = args.getString(searchKey);
			
			this.publisherId = args.getLong(groupIdKey);
			// "Item" is the same key that readArguments and saveArguments use for itemType. A
			// missing entry reads as 0, which isReportType treats as a non-report type.
			this.itemType = args.getInt("Item");
			this.serviceDate = new CalendarDate(args);
		}

		@Override
		public Cursor loadInBackground()
		{
			Cursor cursor = null;
			// Each load opens its own database handle and closes it in finally, even when the
			// query throws.
			ReportDatabase db = new ReportDatabase(getContext(), true);
			
			try
			{
				db.open();
				GroupFilter groupFilter = new GroupFilter(publisherId);
				
				// createAdapter uses the same isReportType test to pick the row layout, so the two
				// must stay in step. Otherwise the binder looks for columns under names the cursor
				// may not carry.
				if (isReportType(itemType, serviceDate))
					cursor = db.queryPublishers(publisherName, filterText, groupFilter, itemType, serviceDate);
				else
					cursor = db.getPublishersForReport(publisherName, filterText, groupFilter, itemType, serviceDate, null);
				
				// getCount makes the cursor run its query now, on the loader thread and while the
				// database is still open, rather than later on the main thread.
				if (cursor != null)
					cursor.getCount();
				
			}
			finally
			{
				db.close();
			}
			
			return cursor;
		}
	}
	
	/**
	 * The codes are what saveArguments stores under MODE_KEY and what readArguments turns back
	 * into a mode through fromCode.
	 */
	public enum ListMode
	{
		Normal(0),
		ForSendingRemind(1),
		SelectToShareS21(2),
		SelectToPrintToS21(3)
		;
		
		private final int code;
		private ListMode(int code) { this.code = code;}
		public int getCode() { return code; }
		/**
		 * Any code without a matching constant yields Normal. For example, 2 gives
		 * SelectToShareS21 and 7 gives Normal.
		 */
		public static ListMode fromCode(int code)
		{
			for (ListMode mode : values())
			{
				if (mode.getCode() == code)
					return mode;
			}
			return Normal;
		}
	}
	
	public static String MODE_KEY = "ListMode";
	
	/**
	 * Static, so the month ticks of the print dialog persist across dialogs and fragment instances
	 * for the life of the process. It is created with 13 slots on first use and written by the
	 * dialog's multi-choice listener.
	 */
	private static boolean[] checkedItems;

	/**
	 * itemType and serviceDate together decide both the query and the adapter through
	 * isReportType. Change them through updateItem so the adapter is rebuilt when needed.
	 */
	private int itemType;
	private CalendarDate serviceDate;
	private IndexedCursorAdapter listAdapter;
	/**
	 * Stays null until onListViewReady inflates the header. The null test there makes sure the
	 * header is added only once.
	 */
	private TextView headerText = null;
	private View headerLine;
	/**
	 * Created in onCreate and cleared in reloadAdapter and onDestroy. The row binders use it to
	 * draw contact badges.
	 */
	private ImageLoader thumbnailLoader;
	private ListMode listMode;
	
	// =================================================================
	// Helpers
	// =================================================================
	
	private Boolean bindDateField(View view, Cursor cursor, int resId, String keyNoValue)
	{
		// Always returns true, so SimpleCursorAdapter never binds the raw column. An empty age
		// both hides the view and clears its old text, which matters because ListView reuses row
		// views.
		TextView text = (TextView)view;
		String age = ReportHelper.getAgeTextFromCursor(context, resId, cursor, keyNoValue);
		
		if (StringUtils.isEmpty(age))
		{
			text.setVisibility(View.GONE);
			age = null;
		}
		else
		{
			text.setVisibility(View.VISIBLE);
		}
		text.setText(age);
		
		return true;
	}
	
	/**
	 * Maps 1, 2 and 3 to R.color.loc_pioneerAux, loc_pioneerReg and loc_pioneerSpe. Any other
	 * value returns colorId unchanged, so callers pass in their fallback color; for example, (5,
	 * transparent) returns transparent.
	 */
	private int getPioneerColor(int pioneerType, int colorId)
	{
		switch (pioneerType)
		{
			case 2:
			colorId = R.color.loc_pioneerReg;
			break;
			
			case 3:
			colorId = R.color.loc_pioneerSpe;
			break;
			
			case 1:
			colorId = R.color.loc_pioneerAux;
			break;
		}
		return colorId;
	}
	
	private Boolean bindPioneerColor(View bind, Cursor cursor, int columnIndex)
	{
		// When the goal column is null, the value is read from PioneerGoalYearly instead.
		int goal = (cursor.isNull(columnIndex)) ? cursor.getInt(cursor.getColumnIndex("PioneerGoalYearly")) : cursor.getInt(columnIndex);
		
		int colorId = android.R.color.transparent;
		
		// The Pioneer type picks the first color, then the goal value goes through
		// getPioneerColor. A goal of 1 to 3 replaces the color and any other goal keeps it. For
		// example, Pioneer 2 with goal 0 paints loc_pioneerReg, and Pioneer 0 with goal 3 paints
		// loc_pioneerSpe.
		int typeId = cursor.getInt(cursor.getColumnIndex("Pioneer"));
		switch (typeId)
		{
		case 2: colorId = R.color.loc_pioneerReg; break;
		case 3: colorId = R.color.loc_pioneerSpe; break;
		case 1: colorId = R.color.loc_pioneerAux; break;
		}
		
		colorId = getPioneerColor(goal, colorId);
		bind.setBackgroundColor(context.getResources().getColor(colorId));
		
		return true;
	}
	
	/**
	 * createS21ExcelTask uses this for the street and city cell. How null or empty parts are
	 * handled is left to StringUtils.join.
	 */
	public static String joinAddress(String street, String address)
	{
		return StringUtils.join(street, "  -  ", address);
	}
	
	private Boolean bindHoursField(View view, Cursor cursor, int columnIndex, int resId)
	{
		return ServiceReportFragment2.bindCursorCountResCell(context, view, cursor, columnIndex, resId);
	}
	
	/**
	 * Types 13 to 16 count as report types only for a service date that ReportDatabase.isPastDate
	 * accepts. Type 10 always counts and every other type never does. For example, type 14 gives
	 * true with a past date and false otherwise.
	 */
	public static boolean isReportType(int itemType, CalendarDate serviceDate)
	{
		boolean isInfoType = false;
		switch (itemType)
		{
		case 13:
		case 14:
		case 15:
		case 16:
			isInfoType = ReportDatabase.isPastDate(serviceDate);
			break;
			
		case 10:
			isInfoType = true;
			break;
		}
		return isInfoType;
	}

	
	// =================================================================
	// UI Helpers
	// =================================================================

	private void updateHeaderVisibility()
	{
		// headerText must already exist, so this can run only after onListViewReady has inflated
		// the header.
		headerText.setVisibility(PublisherListActivity.isContactSortItem(itemType) ? View.VISIBLE : View.GONE);
	}
	
	// =================================================================
	// Adapters
	// =================================================================
	
	private IndexedCursorAdapter createAdapter()
	{
		IndexedCursorAdapter adapter;
		// Checked once per adapter. If the permission is granted later, badges appear only after
		// reloadAdapter builds a new adapter.
		final boolean hasContactPermission = CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS");
		
		// The three share and print modes use the same badge binder with different layouts and
		// columns. Other views are hidden when empty, and the binder returns false so
		// SimpleCursorAdapter still sets their text.
		if (listMode == ListMode.ForSendingRemind)
		{
			String[] from = { "IdContact", "FullName", "PhoneMobile", "Email" };
			int[] to = { R.id.quickContactBg, R.id.txtFullName, R.id.txtPhoneMobile, R.id.txtEmail };
			
			// Built with the current indexValue, the inherited filter text that applyFilterText
			// also passes to an existing adapter.
			adapter = new IndexedCursorAdapter(context, R.layout.row_publisher_share, null, from, to, 0, indexValue);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					// Returning true keeps SimpleCursorAdapter from writing the id as text into
					// the badge view. Without the permission, the badge view is left untouched.
					if (column == cursor.getColumnIndex("IdContact"))
					{
						if (hasContactPermission)
							thumbnailLoader.displayContactBadge(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
						return true;
					}
					else
					{
						String text = cursor.getString(column);
						boolean empty = StringUtils.isEmpty(text);
						view.setVisibility(empty ? View.GONE : View.VISIBLE);
					}
					return false;
				}
			});
		}
		else if (listMode == ListMode.SelectToShareS21)
		{
			String[] from = {"IdContact", "FullName", "PhoneMobile", "Email" };
			int[] to = { R.id.quickContactBg, R.id.txtFullName, R.id.txtPhoneMobile, R.id.txtEmail };
			adapter = new IndexedCursorAdapter(context, R.layout.row_publisher_share_export, null, from, to, 0, indexValue);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					if (column == cursor.getColumnIndex("IdContact"))
					{
						if (hasContactPermission)
							thumbnailLoader.displayContactBadge(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
						return true;
					}
					else
					{
						String text = cursor.getString(column);
						boolean empty = StringUtils.isEmpty(text);
						view.setVisibility(empty ? View.GONE : View.VISIBLE);
					}
					return false;
				}
			});
		}
		else if (listMode == ListMode.SelectToPrintToS21)
		{
			String[] from = {"IdContact", "FullName"};
			int[] to = { R.id.quickContactBg, R.id.txtFullName };
			// This mode binds only the badge and the name. The other views of
			// row_publisher_share_export get no column here.
			adapter = new IndexedCursorAdapter(context, R.layout.row_publisher_share_export, null, from, to, 0, indexValue);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					if (column == cursor.getColumnIndex("IdContact"))
					{
						if (hasContactPermission)
							thumbnailLoader.displayContactBadge(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
						return true;
					}
					else
					{
						String text = cursor.getString(column);
						boolean empty = StringUtils.isEmpty(text);
						view.setVisibility(empty ? View.GONE : View.VISIBLE);
					}
					return false;
				}
			});
		}
		else if (isReportType(itemType, serviceDate))
		{
			// The distance preference and the user label are read once, when the adapter is built.
			// A changed preference shows only after reloadAdapter.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final boolean useKmDistance = prefs.getInt("prefDistance", 0) == 1;
			final String ldcText = ReportHelper.getUserLabel(context, true);
			String[] from = { "IdContact", "FullName", "Hours", "HoursLDC", "Miles", "Books",
					"Brochures", "Magazines", "Placements", "Video", "ReturnVisits", 
					"BibleStudies", "Notes", "PioneerReport" };
			
			int[] to = {R.id.quickContactBg, R.id.txtFullName, R.id.txtTime, R.id.txtTheocraticProjects, R.id.txtMiles, R.id.txtBooks, R.id.txtBrochures,
					R.id.txtMagazines, R.id.txtPlacements, R.id.txtVideo, R.id.txtReturnVisits, R.id.txtBibleStudies, R.id.txtNotes, R.id.txtPioneer };

			adapter = new IndexedCursorAdapter(context, R.layout.row_publisher_service, null, from, to, 0, indexValue);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View view, Cursor cursor, int column)
				{
					Boolean handled = false;
					
					if (column == cursor.getColumnIndex("IdContact"))
					{
						if (hasContactPermission)
							thumbnailLoader.displayContactBadge(view, cursor.getString(column), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
						handled = true;
					}
					else if (column == cursor.getColumnIndex("Hours"))
					{
						// Hours and HoursLDC are paired with their Minutes and MinutesLDC columns
						// inside bindDurationCell. The second call takes its label from
						// getUserLabel.
						handled = ServiceReportFragment2.bindDurationCell(context, view, cursor, column, "Minutes", true, context.getString(2131624349));
					}
					else if (column == cursor.getColumnIndex("HoursLDC"))
					{
						handled = ServiceReportFragment2.bindDurationCell(context, view, cursor, column, "MinutesLDC", false, ldcText);
					}
					else if (column == cursor.getColumnIndex("Miles"))
					{
						// Count cells go through bindHoursField, which delegates to
						// bindCursorCountResCell with a resource id per column. Miles switches its
						// resource on useKmDistance.
						handled = bindHoursField(view, cursor, column, useKmDistance ? 2131623949 : 2131623954);
					}
					else if (column == cursor.getColumnIndex("Books"))
					{
						handled = bindHoursField(view, cursor, column, 2131623939);
					}
					else if (column == cursor.getColumnIndex("Brochures"))
					{
						handled = bindHoursField(view, cursor, column, 2131623969);
					}
					else if (column == cursor.getColumnIndex("Magazines"))
					{
						handled = bindHoursField(view, cursor, column, 2131623952);
					}
					else if (column == cursor.getColumnIndex("Placements"))
					{
						handled = bindHoursField(view, cursor, column, 2131623957);
					}
					else if (column == cursor.getColumnIndex("Video"))
					{
						handled = bindHoursField(view, cursor, column, 2131623971);
					}
					else if (column == cursor.getColumnIndex("ReturnVisits"))
					{
						handled = bindHoursField(view, cursor, column, 2131623959);
					}
					else if (column == cursor.getColumnIndex("BibleStudies"))
					{
						handled = bindHoursField(view, cursor, column, 2131623937);
					}
					else if (column == cursor.getColumnIndex("Notes"))
					{
						// Notes is the only column left to default binding: it is hidden when
						// empty, and returning false lets SimpleCursorAdapter set its text.
						final String text = cursor.getString(column);
						final boolean empty = StringUtils.isEmpty(text);
						view.setVisibility(empty ? View.GONE : View.VISIBLE);
						
						handled = false;
					}
					else if (column == cursor.getColumnIndex("PioneerReport"))
					{
						handled = ServiceReportFragment2.bindPioneerCell(context, view, cursor, column);
					}
					
					return handled;
				}
			});
		}
		else
		{
			String[] from;
			
			// Large layouts bind FullName3 instead of FullName into txtFullName. The remaining
			// columns are the same in both cases.
			if (context.getResources().getBoolean(R.bool.com_isLarge))
				from = new String[] { "IdContact", "FullName3","Favorite", "ReportAvg", ReportDatabase.BIRTH_YEAR_COLUMN, "ReportLast", ReportDatabase.BAPTISM_YEAR_KEY, "PioneerGoal" };
			else
				from = new String[] { "IdContact", "FullName", "Favorite", "ReportAvg", ReportDatabase.BIRTH_YEAR_COLUMN, "ReportLast", ReportDatabase.BAPTISM_YEAR_KEY, "PioneerGoal" };
			
			int[] to = { R.id.quickContactBg, R.id.txtFullName, R.id.ImageFavorite, R.id.txtHoursAverage, R.id.txtBirthday, R.id.txtHoursLast, R.id.txtBaptism, R.id.viewPioneer };
			adapter = new IndexedCursorAdapter(context, R.layout.row_publisher, null, from, to, 0, indexValue);
			adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder()
			{
				@Override
				public boolean setViewValue(View bind, Cursor cursor, int columnIndex)
				{
					if (columnIndex == cursor.getColumnIndex("IdContact"))
					{
						if (hasContactPermission)
							thumbnailLoader.displayContactBadge(bind, cursor.getString(columnIndex), cursor.getString(cursor.getColumnIndex("thumbnailUri")));
						return true;
					}
					else if (columnIndex == cursor.getColumnIndex("Favorite"))
					{
						ImageView image = (ImageView)bind;
						// A Favorite value of 0 shows the outline star, and any other value shows
						// the filled star.
						int resId = (cursor.getInt(columnIndex) == 0) ? R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px;
						image.setImageResource(resId);
						return true;
					}
					else if (columnIndex == cursor.getColumnIndex(ReportDatabase.BIRTH_YEAR_COLUMN))
					{
						return bindDateField(bind, cursor, 2131624528, "Birth");
					}
					else if (columnIndex == cursor.getColumnIndex(ReportDatabase.BAPTISM_YEAR_KEY))
					{
						return bindDateField(bind, cursor, 2131624520, "Bapt");
					}
					else if (columnIndex == cursor.getColumnIndex("ReportAvg"))
					{
						// ReportAvg is divided by ReportCount using integer division; for example,
						// 36000 over 4 reports gives 9000 for TimeSpan. The count > 0 test also
						// keeps the division from failing on zero.
						int count = cursor.getInt(cursor.getColumnIndex("ReportCount"));
						if (count > 0)
						{
							int seconds = cursor.getInt(columnIndex);
							TimeSpan time = new TimeSpan(seconds/count);
							String average = time.format3(context);
							String text = StringUtils.formatString(context, 2131624848, average);
							TextView txtHoursAverage = (TextView)bind;
							txtHoursAverage.setText(text);
							bind.setVisibility(View.VISIBLE);
						}
						else
						{
							bind.setVisibility(View.GONE);
						}
						return true;
					}
					else if (columnIndex == cursor.getColumnIndex("ReportLast"))
					{
						String text = "";
						int colorId = R.color.com_secundary_text_dark;
						
						// An Irregular value of 6 or more, or a disfellowshipped value of 1,
						// replaces the time with the month name and year of the Last date. An
						// unset date leaves the text empty, which hides the view.
						int isIrregular = cursor.getInt(cursor.getColumnIndex("Irregular"));
						boolean isDisfellowshipped = cursor.getInt(cursor.getColumnIndex("disfellowshipped")) == 1;
						if (isIrregular >= 6 || isDisfellowshipped)
						{
							CalendarDate date = new CalendarDate(cursor, "Last");
							if (!date.isUnset())
							{
								String month = DateUtils.getMonthName(context, date.month);
								text = month.concat(" ").concat(String.valueOf(date.year));
							}
						}
						else
						{
							// Otherwise text appears only when ReportCount > 0. A null ReportLast
							// sets the color to com_vermelho with no time. A non-null value is
							// colored by PioneerReport through getPioneerColor and formatted. In
							// both cases the month of serviceDate is joined on as the label.
							int reportCount = cursor.getInt(cursor.getColumnIndex("ReportCount"));
							if (reportCount > 0)
							{
								TimeSpan last = new TimeSpan(cursor.getInt(columnIndex));
								
								if (cursor.isNull(columnIndex))
								{
									colorId = R.color.com_vermelho;
								}
								else
								{
									colorId = getPioneerColor(cursor.getInt(cursor.getColumnIndex("PioneerReport")), R.color.com_secundary_text_dark);
									text = last.format3(context);
								}
								
								String monthName = DateUtils.getMonthName(context, serviceDate.month);
								text = StringUtils.joinWithLabel(context, monthName, text);
							}
						}
						
						// The color is set on every bind because reused row views keep the
						// previous row's color.
						if (StringUtils.isEmpty(text))
						{
							bind.setVisibility(View.GONE);
						}
						else
						{
							bind.setVisibility(View.VISIBLE);
							
							TextView last = (TextView)bind;
							int color = context.getResources().getColor(colorId);
							last.setTextColor(color);
							last.setText(text);
						}
						return true;
					}
					else if (columnIndex == cursor.getColumnIndex("PioneerGoal"))
					{
						// PioneerGoal only drives the background color of viewPioneer.
						return bindPioneerColor(bind, cursor, columnIndex);
					}
					
					return false;
				}
			});
		}
		
		return adapter;
	}
	
	// =================================================================
	// Tasks
	// =================================================================
	
	private void applyFilterText(String filterText)
	{
		// Adapters created later are built from indexValue. Setting the section text keeps the
		// current adapter in step without rebuilding it.
		indexValue = filterText;
		if (listAdapter != null)
			listAdapter.setSectionText(filterText);
	}

	/**
	 * Writes the map file on whatever thread runs it, so sendAddresses starts it on a new Thread.
	 * fileName is passed as the first argument of queryPublishersWithLocation. Without the storage
	 * permission nothing is written, and an empty result shows a message instead of a file.
	 */
	private Runnable createMapExportTask(final ShareAction action, final Activity activity, final String fileName, final long groupId, final int itemType, final CalendarDate serviceDate)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				ReportDatabase db = new ReportDatabase(activity, true);
				Cursor cursor = null;
				KmlWriter kml = null;
				
				try
				{
					if (CommonHelper.checkPermissions(activity, 0, "android.permission.WRITE_EXTERNAL_STORAGE"))
					{
						db.open();
						GroupFilter groupFilter = new GroupFilter(groupId);
						cursor = db.queryPublishersWithLocation(fileName, groupFilter, itemType, serviceDate);
						
						// moveToFirst positions the cursor on the first row, so the do-while
						// writes every row including the first.
						if (cursor != null && cursor.moveToFirst())
						{
							int colName = cursor.getColumnIndex("FullName");
							int colAddress = cursor.getColumnIndex("Street");
							int colCity = cursor.getColumnIndex("City");
							int colNorthLat = cursor.getColumnIndex("dbl_NE_Latitude");
							int colNorthLon = cursor.getColumnIndex("dbl_NE_Longitude");
							int colSouthLat = cursor.getColumnIndex("dbl_SW_Latitude");
							int colSouthLon = cursor.getColumnIndex("dbl_SW_Longitude");
							
							kml = new KmlWriter();
							if (kml.open(activity))
							{
								do
								{
									// Each row becomes one placemark for the box between its SW
									// and NE corner columns.
									double swLat = cursor.getDouble(colSouthLat);
									double swLon = cursor.getDouble(colSouthLon);
									GeoPoint pointSw = new GeoPoint(swLat, swLon);
									
									double neLat = cursor.getDouble(colNorthLat);
									double neLon = cursor.getDouble(colNorthLon);
									GeoPoint pointNe = new GeoPoint(neLat, neLon);
									
									String name = cursor.getString(colName);
									String address = cursor.getString(colAddress);
									String city = cursor.getString(colCity);
									
									kml.writeRangePlacemark(name, address, city, pointSw, pointNe);
								} while (cursor.moveToNext());
								
								// The file is exported only when finishFile reports success. The
								// writer is closed in finally either way.
								if (kml.finishFile())
								{
									String title = activity.getString(2131624828);
									String message = activity.getString(2131624677);
									FileExportUtils.exportKml(action, kml.getFile(), activity, title, message, ReportHelper.EXPORT_TAG_MAP, R.drawable.ic_person_pin_circle_white_24px);
								}
							}
						}
						else
						{
							ErrorHandler.showMessage(activity, 2131624087);
						}
					}
				}
				catch (Exception e)
				{
					ErrorHandler.handleError(e, activity);
				}
				finally
				{
					if (kml != null)
						kml.close();
					
					// Both branches close db, and the cursor is closed first when there is one.
					if (cursor != null)
					{
						cursor.close();
						db.close();
					}
					else
					{
						db.close();
					}
				}
			}
		};
	}

	/**
	 * A row with no group id gets a fixed label instead of its GroupDesc.
	 */
	private static String groupSheetName(Activity activity, Cursor cursor, int colId, int colGroup)
	{
		if (cursor.isNull(colId))
			return activity.getString(2131624164);
		return StringUtils.normalize(cursor.getString(colGroup));
	}

	/**
	 * ExportListRunnable takes these values in a different order than this method's parameters, so
	 * match them by name when adding one.
	 */
	private Runnable createExportTask(ShareAction action, int exportIndex, Activity activity, String tableTitle, String fileName, String listIds, String sortOrder, long groupId, int itemType, CalendarDate serviceDate)
	{
		return new ExportListRunnable(this, activity, itemType, fileName, serviceDate, groupId, listIds, sortOrder, exportIndex, action, tableTitle);
	}

	/**
	 * Builds an xlsx sheet with one three-column block per group: a narrow job-letter column, a
	 * wide name column and a narrow spacer. Group headers sit on row 4, with names listed below
	 * them. The loop compares each row only with the one before it, so the rows of a group must be
	 * contiguous or that group gets a second block.
	 */
	private Runnable createGroupPdfTask(final ShareAction action, final Activity activity, final String groupFilterText)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				ReportDatabase db = new ReportDatabase(activity, true);
				Cursor cursor = null;
				
				try
				{
					// This string goes in the argument position other calls use for the sort key,
					// putting GroupDesc ahead of the caller's text.
					String query = "GroupDesc," + groupFilterText;
					db.open();
					cursor = db.getPublishersForReport(query, "", null, 0, null, false);
					
					if (cursor != null && cursor.moveToFirst())
					{
						final int colGroup = cursor.getColumnIndex("GroupDesc");
						final int colId = cursor.getColumnIndex("idGroup");
						final int colName = cursor.getColumnIndex("FullName");
						final int colElder = cursor.getColumnIndex("Elder");
						final int colServant = cursor.getColumnIndex("Servant");
						final int colPioneer = cursor.getColumnIndex("Pioneer");
						String title = activity.getString(2131624612);
						
						Workbook wb = new Workbook();
						Workbook.Sheet sheet = wb.addSheet();
						
						Workbook.CellFormat styleTitle = sheet.newCellFormat();
						Workbook.Font fontTitle = sheet.workbook.addFont();
						styleTitle.font = fontTitle;
						fontTitle.bold = true;
						fontTitle.size = 14;
						Workbook.CellAlignment.VerticalAlignment alignCenterV = Workbook.CellAlignment.VerticalAlignment.Center;
						Workbook.CellAlignment.HorizontalAlignment alignCenterH = Workbook.CellAlignment.HorizontalAlignment.Center;
						styleTitle.alignment = new Workbook.CellAlignment(alignCenterV, alignCenterH);
						Workbook.Fill fillTitle = styleTitle.fill = sheet.newFill();
						fillTitle.foreground = new Workbook.Color("#A4C2F4");
						
						Workbook.Sheet.Row rowTitle = sheet.addRow();
						rowTitle.setHeight(30f);
						// The title goes in the first row added. Row 3 is made taller and stays
						// empty, as space above the group headers.
						rowTitle.addSharedString(0, title).setStyle(styleTitle);
						
						sheet.getRow(3).setHeight(48f);
						
						// apply styles
						Workbook.CellFormat styleHeader = sheet.newCellFormat();
						Workbook.Font fontHeader = sheet.workbook.addFont();
						styleHeader.font = fontHeader;
						fontHeader.bold = true;
						fontHeader.size = 12;
						styleHeader.alignment = new Workbook.CellAlignment(alignCenterV, alignCenterH);
						(styleHeader.fill = sheet.newFill()).foreground = new Workbook.Color("#C9DAF8");
						
						Workbook.CellFormat styleGray = sheet.newCellFormat();
						Workbook.Font fontGray = sheet.workbook.addFont();
						styleGray.font = fontGray;
						fontGray.italic = true;
						fontGray.color = new Workbook.Color("#999999");
						styleGray.alignment = new Workbook.CellAlignment(alignCenterH);
						(styleGray.fill = sheet.newFill()).foreground = new Workbook.Color("#F3F3F3");
						
						// Only the first letter of each role string is used, so each of these
						// strings must be at least one character long.
						String letterElder = activity.getString(2131624535).substring(0, 1);
						String letterServant = activity.getString(2131624608).substring(0, 1);
						String letterPioneer = activity.getString(2131624562).substring(0, 1);
						
						Workbook.Sheet.Row rowGroup = sheet.getRow(4);
						rowGroup.setHeight(20f);
						
						// The first row's group name seeds lastName, so the first pass of the loop
						// sees no change and fills the block at column 0.
						String lastName = groupSheetName(activity, cursor, colId, colGroup);
						rowGroup.addSharedString(0, lastName).setStyle(styleHeader);
						
						// Each header spans the job-letter column and the name column of its
						// block.
						sheet.addMerge(0, rowGroup.number, 1, rowGroup.number);
						
						sheet.addColumn(0, 2.96f);
						sheet.addColumn(1, 21.92f);
						sheet.addColumn(2, 2.22f);
						
						// rowIndex tracks the last row written in the current block. It is reset
						// to the header row on each new group, so names start again on the row
						// below the headers.
						int rowIndex = rowGroup.number;
						int colIndex = 0;
						
						while (true)
						{
							String newName = groupSheetName(activity, cursor, colId, colGroup);
							
							if (!lastName.equals(newName))
							{
								// each new group starts three columns further to the right
								colIndex += 3;
								rowGroup.addSharedString(colIndex, newName).setStyle(styleHeader);
								sheet.addMerge(colIndex, rowGroup.number, colIndex + 1, rowGroup.number);
								
								sheet.addColumn(colIndex, 2.96f);
								sheet.addColumn(colIndex + 1, 21.92f);
								sheet.addColumn(colIndex + 2, 2.22f);
								
								rowIndex = rowGroup.number;
							}
							else
							{
								newName = lastName;
							}
							
							rowIndex++;
							Workbook.Sheet.Row row = sheet.getRow(rowIndex);
							
							// job
							String job;
							// Elder takes precedence over Servant. A Pioneer value of 2 or more
							// appends the pioneer letter, so an elder with Pioneer 2 gets both
							// letters, while Pioneer 1 adds nothing.
							if (cursor.getInt(colElder) == 1)
								job = letterElder;
							else if (cursor.getInt(colServant) == 1)
								job = letterServant;
							else
								job = "";
							
							if (cursor.getInt(colPioneer) >= 2)
								job = job.concat(letterPioneer);
							
							row.addSharedString(colIndex, job).setStyle(styleGray);
							
							int nameCol = colIndex + 1;
							row.addSharedString(nameCol, cursor.getString(colName));
							
							// The layout is finished only once the cursor is exhausted, because
							// the final nameCol marks the rightmost block that the merge and the
							// date must reach.
							if (!cursor.moveToNext())
							{
								// last row
								sheet.addMerge(0, 1, nameCol, 1);
								
								// Row 1 is merged from column 0 through the last name column.
								Workbook.CellFormat styleFooter = sheet.newCellFormat();
								(styleFooter.font = sheet.workbook.addFont()).italic = true;
								styleFooter.alignment = new Workbook.CellAlignment(Workbook.CellAlignment.HorizontalAlignment.Right);
								
								// Row 2 gets today's date, right-aligned in the last name column,
								// and its last column is set one past that.
								Workbook.Sheet.Row rowLast = sheet.getRow(2);
								rowLast.addSharedString(nameCol, DateUtils.today().formatDate(activity)).setStyle(styleFooter);
								rowLast.setLastColumn(nameCol + 1);
								
								// Save Workbook
								File fileXls = FileExportUtils.buildXlsxFile(activity, title);
								// The file is handed to exportXlsx only if save returns true.
								// Nothing else happens here otherwise.
								if (wb.save(fileXls))
								{
									FileExportUtils.exportXlsx(action, fileXls, activity, activity.getString(2131624828), title, ReportHelper.EXPORT_TAG_GROUPS, R.drawable.ic_group_white_24px);
								}
								break;
							}
							
							lastName = newName;
						}
					}
				}
				catch (Error err)
				{
					// Catching Error as well as Exception lets failures such as running out of
					// memory while building the sheet reach ErrorHandler rather than end the
					// thread.
					ErrorHandler.handleError(err, activity);
				}
				catch (Exception e)
				{
					ErrorHandler.handleError(e, activity);
				}
				finally
				{
					db.close();
					if (cursor != null)
						cursor.close();
				}
			}
		};
	}

	private Runnable createShareTask(ShareAction action, Activity activity, String tableTitle, String fileName, String groupTitle, String groupFilterText, long groupId, int itemType, CalendarDate serviceDate)
	{
		return new ReportTableRunnable(this, activity, groupId, groupTitle, groupFilterText, itemType, serviceDate, tableTitle, fileName, action);
	}

	/**
	 * Fills copies of the template workbook, one sheet per publisher, and exports or shares them
	 * in files of settings.publishersCount sheets. When sharing, all files are mailed at the end.
	 * checkedItems holds the dialog positions: 0 gates the personal fields, 1 to 12 gate the
	 * months, 1 also gates the service year, and 12 also gates the totals row. filterText is
	 * promptPrintToS21's fileName argument, which printPublisherS21 fills with a single publisher
	 * id.
	 */
	private static Runnable createS21ExcelTask(final ShareAction action, final Activity activity, final String filterText, final String sortKey,
			final GroupFilter groupFilter, final int itemType, final CalendarDate serviceDate, final SparseBooleanArray checkedItems)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				Cursor cursorImport = null;
				Cursor cursor2 = null;
				ReportDatabase db = new ReportDatabase(activity, true);
								
				try
				{
					// Shown before the template check, so it appears even when the task returns
					// early.
					ErrorHandler.showMessage(activity, 2131624292);
					
					File file = ExportPreference.GetFileS21Excel(activity, 0);
					// An unreadable template ends the task here, before any query.
					if (!FileExportUtils.checkReadable(file, activity, true))
						return;
					
					db.open();
					
					// With no filter text, the rows come from the group filter and itemType. With
					// filter text, getPublisherGroups is used and groupFilter plays no part.
					if (StringUtils.isEmpty(filterText))
						cursorImport = db.getPublishersForReport(sortKey, null, groupFilter, itemType, null, true);
					else
						cursorImport = db.getPublisherGroups(sortKey, filterText, true);
					
					boolean hasCursorImport = cursorImport != null;
					
					if (hasCursorImport && cursorImport.moveToFirst())
					{
						int colId = cursorImport.getColumnIndex("_id");
						int colName = cursorImport.getColumnIndex("FullName");
						int colFirst = cursorImport.getColumnIndex("FirstName");
						int colLast = cursorImport.getColumnIndex("LastName");
						int colSex = cursorImport.getColumnIndex("SexMF");
						int colStreet = cursorImport.getColumnIndex("Street");
						int colCity = cursorImport.getColumnIndex("City");
						int colPhoneHome = cursorImport.getColumnIndex("PhoneHome");
						int colPhoneMobile = cursorImport.getColumnIndex("PhoneMobile");
						int colAnointed = cursorImport.getColumnIndex("Anointed");
						int colElder = cursorImport.getColumnIndex("Elder");
						int colServant = cursorImport.getColumnIndex("Servant");
						int colPioneerType = cursorImport.getColumnIndex("Pioneer");
						
						String s21FileName = "PrintToS21";
						StringBuilder sbName = new StringBuilder();
						int iconResId = R.drawable.ic_group_white_24px;
						Bitmap contactPhoto;
						boolean isOneImport;
						
						// a single publisher gets a file of its own name and the contact photo
						if (cursorImport.getCount() != 1)
						{
							contactPhoto = null;
							isOneImport = false;
						}
						else
						{
							iconResId = R.drawable.ic_person_white_24px;
							contactPhoto = PublisherDetailActivity.getContactBitmap(cursorImport.getLong(colId), activity);
							// Only the single case puts the name into the file name: first name X
							// and last name Y give PrintToS21_X_Y.
							s21FileName = "PrintToS21".concat("_").concat(StringUtils.join(cursorImport.getString(colFirst), "_", cursorImport.getString(colLast)));
							isOneImport = true;
						}
						
						XlsExporter xls = new XlsExporter(activity, ExportPreference.GetExportS21Folder(activity), s21FileName);
						// If the template cannot be loaded, no file is made and nothing is sent.
						if (xls.loadWorkbook(file))
						{
							ArrayList<Uri> fileToSend = new ArrayList<Uri>();
							ExportS21ExcelPreference.SettingsS21Excel settings = ExportS21ExcelPreference.GetSettingsS21Excel(activity);
							// Counts the sheets in the current exporter and is reset after each
							// full file.
							int publishersInFile = 0;
							
							// Walks cursorImport, which is already on its first row. It leaves
							// through the final break once moveToNext fails, or earlier if
							// reloading the template fails.
							while (true)
							{
								long contactId = cursorImport.getLong(colId);
								String person = StringUtils.join(cursorImport.getString(colFirst), " ", cursorImport.getString(colLast));
								
								// Each name is prefixed with ", ", and substring(2) strips the
								// first prefix when the title is built; for example, ", X, Y"
								// becomes "X, Y".
								sbName.append(", ");
								sbName.append(person);
								
								// A single import renames the template sheet. Otherwise a sheet
								// per person is added at index 0, and the removeSheet(0) before
								// each export runs only in that case.
								if (isOneImport)
								{
									xls.renameSheet(person);
								}
								else
								{
									xls.addSheet(0, person);
								}
								
								publishersInFile++;
								
								// Position 0 of the dialog gates the personal fields. Each field
								// goes to the cell given in the saved settings.
								if (checkedItems.get(0))
								{
									// sex x
									int col, row;
									
									// A SexMF value of 1 marks the Male cell, and any other value
									// marks the Female cell.
									if (cursorImport.getInt(colSex) == 1)
									{
										col = settings.Male.Col;
										row = settings.Male.Row;
									}
									else
									{
										col = settings.Female.Col;
										row = settings.Female.Row;
									}
									
									xls.setCellText(col, row, "x");
									
									// name
									col = settings.Name.Col;
									row = settings.Name.Row;
									xls.setCellText(col, row, cursorImport.getString(colName));
									
									// address
									col = settings.Address.Col;
									row = settings.Address.Row;
									xls.setCellText(col, row, joinAddress(cursorImport.getString(colStreet), cursorImport.getString(colCity)));
									
									// phone home
									col = settings.PhoneHome.Col;
									row = settings.PhoneHome.Row;
									xls.setCellText(col, row, cursorImport.getString(colPhoneHome));
									
									// phone mobile
									col = settings.PhoneMobile.Col;
									row = settings.PhoneMobile.Row;
									xls.setCellText(col, row, cursorImport.getString(colPhoneMobile));
									
									// birth
									col = settings.BirthDate.Col;
									row = settings.BirthDate.Row;
									xls.setCellText(col, row, new CalendarDate(cursorImport, "Birth").formatDate(activity));
									
									// bapt
									col = settings.BaptismDate.Col;
									row = settings.BaptismDate.Row;
									xls.setCellText(col, row, new CalendarDate(cursorImport, "Bapt").formatDate(activity));
									
									// hope
									int hopeStringId = (cursorImport.getInt(colAnointed) == 0) ? 2131624553 : 2131624519;
									col = settings.AnointedOS.Col;
									row = settings.AnointedOS.Row;
									xls.setCellText(col, row, activity.getString(hopeStringId));
									
									// elder x
									if (cursorImport.getInt(colElder) == 1)
									{
										col = settings.Elder.Col;
										row = settings.Elder.Row;
										xls.setCellText(col, row, "x");
									}
									
									// minister x
									if (cursorImport.getInt(colServant) == 1)
									{
										col = settings.Servant.Col;
										row = settings.Servant.Row;
										xls.setCellText(col, row, "x");
									}
									
									// pioneer x
									if (cursorImport.getInt(colPioneerType) == 2)
									{
										// Only a Pioneer value of 2 marks this cell; other types
										// leave it blank.
										col = settings.PioneerReg.Col;
										row = settings.PioneerReg.Row;
										xls.setCellText(col, row, "x");
									}
								}
								
								// report data
								PublisherInfo info = new PublisherInfo(CommonHelper.cursorToBundle(cursorImport), false);
								// setCallback must come before getReportCursor for each publisher,
								// because the report cursor is fetched without any publisher
								// argument.
								db.setCallback(info);
								cursor2 = db.getReportCursor(serviceDate, 5, true);
								
								boolean hasData = cursor2 != null;
								
								if (hasData && cursor2.moveToFirst())
								{
									int colMonth = cursor2.getColumnIndex("Month");
									int colPlacements = cursor2.getColumnIndex("Placements");
									int colBooks = cursor2.getColumnIndex("Books");
									int colBrochures = cursor2.getColumnIndex("Brochures");
									int colMagazines = cursor2.getColumnIndex("Magazines");
									int colVideos = cursor2.getColumnIndex("Video");
									int colHours = cursor2.getColumnIndex("Hours");
									int colMinutes = cursor2.getColumnIndex("Minutes");
									int colReturns = cursor2.getColumnIndex("ReturnVisits");
									int colStudies = cursor2.getColumnIndex("BibleStudies");
									int colNotes = cursor2.getColumnIndex("Notes");
									int colReportType = cursor2.getColumnIndex("PioneerReport");
									int colReportHoursLDC = cursor2.getColumnIndex("HoursLDC");
									int colReportMinutesLDC = cursor2.getColumnIndex("MinutesLDC");
									int colReportMiles = cursor2.getColumnIndex("Miles");
									
									int septemberRow = settings.SeptemberRow;
									// Position 1 also writes the service year, which is one more
									// than serviceDate.getAcademicYear().
									if (checkedItems.get(1))
									{
										// year
										int year = serviceDate.getAcademicYear() + 1;
										xls.setCellText(settings.ServiceYear.Col, settings.ServiceYear.Row, String.valueOf(year));
									}
									
									// totals
									int sumPlacements = 0;
									int sumVideo = 0;
									int sumHours = 0;
									int sumMinutes = 0;
									int sumReturns = 0;
									int sumStudies = 0;
									
									do
									{
										// total placements
										int placements = cursor2.getInt(colPlacements);
										// A Placements value of 0 falls back to Books plus
										// Brochures plus Magazines; for example, 0 with 2, 1 and 3
										// gives 6.
										if (placements == 0)
											placements = cursor2.getInt(colBooks) + cursor2.getInt(colBrochures) + cursor2.getInt(colMagazines);
										
										int video = cursor2.getInt(colVideos);
										int hours = cursor2.getInt(colHours);
										int minutes = cursor2.getInt(colMinutes);
										int returns = cursor2.getInt(colReturns);
										int studies = cursor2.getInt(colStudies);
										
										// The sums take in every month in the cursor, checked or
										// not. The checks only decide which rows get written.
										sumPlacements += placements;
										sumVideo += video;
										sumHours += hours;
										sumMinutes += minutes;
										sumReturns += returns;
										sumStudies += studies;
										
										// position of the month in the service year list
										int monthIndex = cursor2.getInt(colMonth);
										// Values of 8 and up subtract 7, and lower ones add 5,
										// giving the dialog position. After the decrement, the row
										// is SeptemberRow plus 0 to 11. For example, 8 gives
										// position 1 and row SeptemberRow, 0 gives position 5 and
										// row SeptemberRow + 4, and 7 gives position 12 and row
										// SeptemberRow + 11.
										if (monthIndex >= 8)
											monthIndex -= 7;
										else
											monthIndex += 5;
										
										if (checkedItems.get(monthIndex))
										{
											monthIndex--;
											int row = monthIndex + septemberRow;
											
											// placements
											if (placements != 0)
											{
												// Zero counts leave their cells empty.
												xls.setCellText(settings.PlacementsCol, row, String.valueOf(placements));
											}
											
											// videos
											if (video != 0)
											{
												xls.setCellText(settings.VideosCol, row, String.valueOf(video));
											}
											
											// hours
											TimeSpan timespan = new TimeSpan(hours, minutes);
											// Hours are written as a number when non-zero, and
											// also when PioneerReport is -1, in which case a zero
											// is written.
											if (!timespan.isZero() || cursor2.getInt(colReportType) == -1)
											{
												xls.setCellNumber(settings.HoursCol, row, timespan.toHours());
											}
											
											// ret. visits
											if (returns != 0)
											{
												xls.setCellText(settings.ReturnVisitsCol, row, String.valueOf(returns));
											}
											
											// studies
											if (studies != 0)
											{
												xls.setCellText(settings.BibleStudiesCol, row, String.valueOf(studies));
											}
											
											// notes
											String notes = ReportExporter.buildRemarks(activity, info, cursor2.getString(colNotes), cursor2.getInt(colReportType), cursor2.getInt(colHours), cursor2.getInt(colMinutes), cursor2.getInt(colReportHoursLDC), cursor2.getInt(colReportMinutesLDC), cursor2.getInt(colReportMiles), true);
											// Notes are written for every checked month.
											// buildRemarks builds them from the report's notes,
											// type, time, LDC time and miles.
											xls.setCellText(settings.NotesCol, row, notes);
										}
									} while (cursor2.moveToNext());
									
									cursor2.close();
									
									// sum all
									if (checkedItems.get(12))
									{
										// The totals go one row below the last month row.
										int row = septemberRow + 12;
										
										// placements
										xls.setCellText(settings.PlacementsCol, row, String.valueOf(sumPlacements));
										
										// videos
										xls.setCellText(settings.VideosCol, row, String.valueOf(sumVideo));
										
										// hours
										TimeSpan timespan = new TimeSpan(sumHours, sumMinutes);
										xls.setCellNumber(settings.HoursCol, row, timespan.toHours());
										
										// ret. visits
										xls.setCellText(settings.ReturnVisitsCol, row, String.valueOf(sumReturns));
										
										// studies
										xls.setCellText(settings.BibleStudiesCol, row, String.valueOf(sumStudies));
									}
									
									// Cleared after the close above so that the finally block does
									// not close this cursor a second time.
									cursor2 = null;
								}
								
								// A full file is written out before moving on. The next exporter
								// loads the template again, and the name list starts over.
								if (publishersInFile == settings.publishersCount)
								{
									if (!isOneImport)
										xls.removeSheet(0);
									
									File fileDestination = xls.exportToNewFile();
									
									fileToSend.add(FileExportUtils.getFileUri(activity, fileDestination));
									
									// Export hands each file to exportWorkbook. Any other action
									// shares each file and collects its URI for the mail sent at
									// the end.
									if (action == ShareAction.Export)
									{
										// contactId belongs to the current row, so the export tag
										// is that of the last publisher in the file.
										XlsExporter.exportWorkbook(action, fileDestination, activity, activity.getString(2131624599), sbName.toString().substring(2), ReportHelper.getExportTag(contactId), iconResId, contactPhoto);
									}
									else
									{
										FileExportUtils.shareFile(fileDestination, activity, activity.getString(2131624599), sbName.toString().substring(2), ReportHelper.getExportTag(contactId), iconResId, contactPhoto, "xls", "S21Print");
									}
									
									// start the next file
									sbName = new StringBuilder();
									xls = new XlsExporter(activity, ExportPreference.GetExportS21Folder(activity), s21FileName);
									// If the template fails to reload, the loop ends here, before
									// the leftover and mail steps.
									if (!xls.loadWorkbook(file))
										break;
									
									publishersInFile = 0;
								}
								
								// continue skips the tail. Leftovers are written and the mail sent
								// only after the last row.
								if (cursorImport.moveToNext())
									continue;
								
								// write remaining to file
								if (publishersInFile > 0)
								{
									// A partial file remains when the count is not a multiple of
									// publishersCount. For example, 5 publishers with a count of 2
									// give two full files and one file with a single sheet.
									if (!isOneImport)
										xls.removeSheet(0);
									
									File fileDestination = xls.exportToNewFile();
									fileToSend.add(FileExportUtils.getFileUri(activity, fileDestination));
									
									if (action == ShareAction.Export)
									{
										XlsExporter.exportWorkbook(action, fileDestination, activity, activity.getString(2131624599), sbName.toString().substring(2), ReportHelper.getExportTag(contactId), iconResId, contactPhoto);
									}
									else
									{
										FileExportUtils.shareFile(fileDestination, activity, activity.getString(2131624599), sbName.toString().substring(2), ReportHelper.getExportTag(contactId), iconResId, contactPhoto, "xls", "S21Print");
									}
								}
								
								// The mail carries every collected file URI, from both full and
								// partial files, and goes to settings.sendToEmail.
								if (action != ShareAction.Export && fileToSend.size() > 0)
								{
									String title = activity.getString(2131624599);
									String message = activity.getString(2131624601);
									ErrorHandler.sendEmail(activity, title, message, fileToSend, settings.sendToEmail);
								}
								
								break;
							}
						}
					}
				}
				catch (Error err)
				{
					ErrorHandler.handleError(err, activity);
				}
				catch (Exception e)
				{
					ErrorHandler.handleError(e, activity);
				}
				finally
				{
					if (cursorImport != null)
						cursorImport.close();
					if (cursor2 != null)
						cursor2.close();
					db.close();
				}
			}
		};
	}

	/**
	 * Finds the row's cursor from the list position of the clicked view. In the print mode it
	 * starts the template print for that publisher id. Otherwise it builds a PublisherInfo with
	 * the row's email, exporting or sharing through ReportExporter when GetS21Enabled is on and
	 * through ServiceReportFragment2 when it is off, both with a new CalendarDate().
	 */
	private void handleRowAction(ShareAction action, View bind)
	{
		try
		{
			int position = getListView().getPositionForView(bind);
			Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
			
			if (listMode == ListMode.SelectToPrintToS21)
			{
				long id = cursor.getLong(cursor.getColumnIndex("_id"));
				printPublisherS21(action, String.valueOf(id));
			}
			else
			{
				int columnIndex = cursor.getColumnIndex("Email");
				String email = cursor.getString(columnIndex);
				PublisherInfo info = new PublisherInfo(CommonHelper.cursorToBundle(cursor), false);
				FragmentActivity activity = getActivity();
				
				if (ExportPreference.GetS21Enabled(activity))
				{
					CalendarDate specialServiceDate = new CalendarDate();
					ReportExporter.startS21Export(info, action, activity, specialServiceDate, 11, email);
				}
				else
				{
					ServiceReportFragment2.exportInBackground(info, action, info.getName(), activity, new CalendarDate(), 11, email);
				}
			}
		}
		catch (Error err)
		{
			ErrorHandler.handleError(err, getActivity());
		}
	}

	public static void promptPrintToS21(final ShareAction action, final Activity activity, final String fileName, final String sortKey,
			final GroupFilter groupFilter, final int itemType, final CalendarDate serviceDate)
	{
		// The info dialog appears while the printToS21 preference is false. Its checkbox is given
		// that key, and its click listener goes on to the month dialog.
		boolean showMoreInfo = !PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("printToS21", false);
		
		if (showMoreInfo)
		{
			final String message = ExportS21ExcelPreference.getMessageMoreInfo(activity);
			final String preferenceKey = "printToS21";
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showPrintChoiceDialog(action, activity, fileName, sortKey, groupFilter, itemType, serviceDate);
				}
			};
			
			CommonHelper.showDialogWithCheckbox(activity, 2131624599, message, preferenceKey, listener);
		}
		else
		{
			showPrintChoiceDialog(action, activity, fileName, sortKey, groupFilter, itemType, serviceDate);
		}
	}
	
	/**
	 * When checkPermissions returns false, no dialog is shown here.
	 */
	private static void showPrintChoiceDialog(final ShareAction action, final Activity activity, final String fileName, final String sortKey,
			final GroupFilter groupFilter, final int itemType, final CalendarDate serviceDate)
	{
		final String[] storagePermission = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };
		
		if (CommonHelper.checkPermissions(activity, 8461, storagePermission))
		{
			List<GroupFilter> monthFilters = new ArrayList<GroupFilter>();
			// addServiceYearMonths must supply at least 12 entries, because the loop reads indices
			// 0 to 11. Position 0 of the list holds a separate entry ahead of the months.
			ServiceDetailSave.addServiceYearMonths(activity, serviceDate, monthFilters);
			
			// create AlertDialog with checkable list items
			int monthCount = 12;
			String[] months = new String[monthCount+1];
			months[0] = activity.getString(2131624736);
			
			for (int i = 0; i < monthCount; i++)
			{
				months[i+1] = monthFilters.get(i).toString();
			}
			
			// The shared array is created once and reused, so earlier ticks appear checked the
			// next time the dialog opens.
			if (checkedItems == null)
				checkedItems = new boolean[monthCount+1];
			
			final AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(2131624598)
				.setMultiChoiceItems(months, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which, boolean isChecked)
					{
						checkedItems[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface di, int which)
					{
						// The task reads the ListView's checked positions rather than the static
						// array, so ticks set by the long-click handler count too.
						AlertDialog d = (AlertDialog)di;
						ListView list = d.getListView();
						SparseBooleanArray checked = list.getCheckedItemPositions();
						
						// The workbook task runs on a new Thread, so the dialog callback returns
						// at once.
						new Thread(createS21ExcelTask(action, activity, fileName, sortKey, groupFilter, itemType, serviceDate, checked)).start();
					}
				})
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		
			dialog.setOnShowListener(new DialogInterface.OnShowListener()
			{
				@Override
				public void onShow(DialogInterface di)
				{
					final ListView listView = dialog.getListView();
					listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
					{
						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
						{
							// A long press checks the pressed position and every position after it
							// up to 12; for example, pressing position 4 checks 4 through 12. It
							// never unchecks anything.
							for (int i = position; i < 13; i++)
							{
								listView.setItemChecked(i, true);
							}
							return true;
						}
					});
				}
			});
			
			dialog.show();
		}
	}

	private void updateItem(int type, CalendarDate date)
	{
		// Old and new values are compared before the fields are replaced. clearList is set when
		// isReportType flips, and updateHeader when isContactSortItem flips. For example, type 13
		// moving from a past date to a current date flips isReportType and rebuilds the adapter.
		boolean clearList = isReportType(itemType, serviceDate) ^ isReportType(type, date);
		boolean updateHeader = PublisherListActivity.isContactSortItem(itemType) ^ PublisherListActivity.isContactSortItem(type);
		
		itemType = type;
		serviceDate = date.copy();
		
		// release images
		if (clearList | updateHeader)
		{
			// Before a layout change the cursor is dropped and the list hidden, and onCursorLoaded
			// shows the list again after the reload.
			clearAdapterCursor();
			getListView().setVisibility(View.GONE);
		}
		
		if (updateHeader)
			updateHeaderVisibility();
		
		if (clearList)
			reloadAdapter();
		
		// The query reloads on every call, even when neither flag is set.
		reloadData(false, false, createStateBundle());
	}

	public void updateReportsQuery(String sortKey, long groupId)
	{
		// sortOrder is replaced only when it differs, but reloadList runs either way.
		this.groupId = groupId;
		if (!this.sortOrder.equals(sortKey))
			this.sortOrder = sortKey;
		
		reloadList();
	}

	public void updateQuery(String sortKey, String indexValue, long groupId, int itemType, CalendarDate serviceDate)
	{
		this.groupId = groupId;
		
		// The indexValue argument is applied only together with a new sort key. With an unchanged
		// sort key it is ignored.
		if (!this.sortOrder.equals(sortKey))
		{
			this.sortOrder = sortKey;
			applyFilterText(indexValue);
		}
		
		updateItem(itemType, serviceDate);
	}

	public void reloadAdapter()
	{
		// Cached thumbnails are dropped before the new adapter is built and set.
		thumbnailLoader.clearAll();
		listAdapter = createAdapter();
		setAdapter(listAdapter);
	}

	public void shareContact(View v)
	{
		handleRowAction(ShareAction.Share, v);
	}

	/**
	 * Reads the same three entries that saveArguments writes. An absent mode code becomes Normal
	 * through fromCode.
	 */
	@Override
	public void readArguments(Bundle args)
	{
		itemType = args.getInt("Item");
		serviceDate = new CalendarDate(args);
		listMode = ListMode.fromCode(args.getInt(MODE_KEY));
	}

	@Override
	public void onListViewReady()
	{
		// Inflated only once, so repeated calls neither add a second header nor hide the list
		// again.
		if (headerText == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View header = inflater.inflate(R.layout.com_row_header, null);
			headerText = (TextView)header.findViewById(R.id.txtHeader);
			headerLine = header.findViewById(R.id.lineHeader);
			addHeader(header);
			
			getListView().setVisibility(View.GONE);
		}
		
		updateHeaderVisibility();
	
		listAdapter = createAdapter();
		setAdapter(listAdapter);
		
		// The loader starts only after the adapter is in place.
		initLoader(createStateBundle());
	}

	@Override
	public void onCursorLoaded(Cursor cursor)
	{
		// Contact-sort items show the month-year header and keep the list visible even with no
		// rows, hiding only the header line. Other items hide the header line and show the list
		// only when itemCount is above 0.
		if (PublisherListActivity.isContactSortItem(itemType))
		{
			headerText.setText(serviceDate.getMonthYearLabel(context));
			headerLine.setVisibility((itemCount > 0) ? View.VISIBLE : View.GONE);
			getListView().setVisibility(View.VISIBLE);
		}
		else
		{
			headerLine.setVisibility(View.GONE);
			getListView().setVisibility(itemCount > 0 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void saveArguments(Bundle args)
	{
		// serviceDate and listMode must be non-null here, because saveToBundle and getCode are
		// called on them directly.
		args.putInt("Item", itemType);
		serviceDate.saveToBundle(args);
		args.putInt(MODE_KEY, listMode.getCode());
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		fastScroll = true;
		// Created here because the row binders and reloadAdapter both use it.
		thumbnailLoader = new ImageLoader(context);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cached images are released after the base class teardown.
		thumbnailLoader.clearAll();
	}

	/**
	 * Passes the clicked row to handleRowAction with the Export action.
	 */
	public void exportContact(View bind)
	{
		final ListMode before = listMode;
		final ListMode printS21 = ListMode.SelectToPrintToS21;
		handleRowAction(ShareAction.Export, bind);
	}

	/**
	 * Stores the query state without reloading. The values take effect at the next adapter build
	 * and load.
	 */
	public void setup(String sortKey, String indexValue, long idGroup, int itemType, CalendarDate serviceDate, boolean multiSelect, ListMode listMode)
	{
		this.sortOrder = sortKey;
		this.indexValue = indexValue;
		this.groupId = idGroup;
		this.itemType = itemType;
		this.serviceDate = serviceDate.copy();
		this.multiSelect = multiSelect;
		this.listMode = listMode;
	}

	public void filter(String name)
	{
		// searchQuery must be non-null. A different name triggers a reload, and an equal one does
		// nothing.
		if (!searchQuery.equals(name))
		{
			searchQuery = name;
			reloadList();
		}
	}

	public void sendContacts(ShareAction action, int exportType, CharSequence title, CharSequence reportTable, String listIds)
	{
		// Both casts need String instances; any other CharSequence type throws ClassCastException.
		String s1 = (String)title;
		String s2 = (String)reportTable;
		
		// Arguments are positional: title, reportTable, listIds and sortOrder become tableTitle,
		// fileName, listIds and sortOrder.
		new Thread(createExportTask(action, exportType, getActivity(), s1, s2, listIds, sortOrder, groupId, itemType, serviceDate)).start();
	}

	public void sendAddresses(ShareAction action, String map)
	{
		// The map string reaches createMapExportTask as its fileName.
		new Thread(createMapExportTask(action, getActivity(), map, groupId, itemType, serviceDate)).start();
	}

	public void sendGroups(ShareAction action)
	{
		FragmentActivity activity = getActivity();
		// Without the storage permission for this action, no task starts.
		if (FileExportUtils.hasStoragePermission(activity, action))
		{
			// sortOrder becomes the text after GroupDesc in the group sheet's query.
			new Thread(createGroupPdfTask(action, activity, sortOrder)).start();
		}
	}

	public void sendReports(ShareAction action, CharSequence title, CharSequence reportTable, String csv)
	{
		String s1 = (String)title;
		String s2 = (String)reportTable;
		
		// The arguments are positional: csv becomes groupTitle, and sortOrder becomes
		// groupFilterText of the share task.
		new Thread(createShareTask(action, getActivity(), s1, s2, csv, sortOrder, groupId, itemType, serviceDate)).start();
	}

	// =================================================================
	// LOADERS
	// =================================================================
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle)
	{
		// The loader id is ignored; every id gets a PublisherCursorLoader built from the given
		// bundle.
		return new PublisherCursorLoader(context, bundle);
	}

	public void printPublisherS21(ShareAction action, String id)
	{
		// The id string travels as fileName and reaches createS21ExcelTask as filterText, so that
		// task queries getPublisherGroups with it.
		promptPrintToS21(action, getActivity(), id, sortOrder, new GroupFilter(groupId), itemType, serviceDate);
	}

	public void reloadList()
	{
		// A fresh state bundle lets the loader see the current sort, search and group values.
		reloadLoader(false, createStateBundle());
	}

	public void setDate(CalendarDate serviceDate)
	{
		// Keeps itemType and changes only the date, so the adapter is rebuilt only when
		// isReportType changes along with it.
		updateItem(itemType, serviceDate);
	}
}
