/*
 * Shows interested people from the report database in a cursor-backed list and runs two background
 * jobs over the same data. The list cursor comes from ExportCursorLoader, which onCreateLoader
 * builds from a bundle. refreshList, setFilterArgs and setSortOrder reload the list when filter
 * fields change. startShareTask and startExportTask each start a new Thread whose job opens its
 * own ReportDatabase, queries it and hands the result to FileExportUtils, so neither job touches
 * the list's cursor. The list adapter is built with the ImageLoader that onCreate creates.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.export2.CursorRow;
import lib.common.util.ErrorHandler;
import com.service.common.CommonHelper;
import com.service.common.CursorListFragment;
import com.service.common.db.ImageLoader;
import com.service.common.db.IndexedCursorAdapter;
import com.service.common.file.FileExportUtils;
import com.service.placepicker.KmlWriter;
import com.service.placepicker.geo.GeoPoint;

public class InterestedListFragment extends CursorListFragment  implements
		androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Public because the same key is read from fragment arguments in onCreate, written in
	 * saveArguments and read from the loader bundle by ExportCursorLoader.
	 */
	public static String STUDENT_KEY = "Student";
	private static String ITEM_KEY = "Item";


	/**
	 * Stays false unless onCreate finds STUDENT_KEY in the fragment arguments.
	 */
	private boolean student = false;
	private int item;
	/**
	 * Null until onListViewReady or reloadFilter builds an adapter, which is why applyFilter
	 * checks it.
	 */
	private IndexedCursorAdapter dataLoader;
	/**
	 * Created in onCreate, emptied in reloadFilter and onDestroy.
	 */
	private ImageLoader cursorHelper;



	/**
	 * Builds the KML job: one range placemark per row, made from that row's south-west and
	 * north-east corner coordinates, then passes the finished file to FileExportUtils.exportKml.
	 * Returns inside the try still run the finally block, which closes the writer, then the
	 * cursor, then the database.
	 */
	private Runnable createExportRunnable(
			final FileExportUtils.ShareAction action, final Activity context,
			final String listIds, final long groupId, final int item,
			final Boolean student) {
		return new Runnable() {
			@Override
			public void run() {
				ReportDatabase localRepository = new ReportDatabase(context, true);
				KmlWriter writer = null;
				Cursor cursor = null;
				try {
					int fullNameIndex = -1;
					int addressIndex = -1;
					int cityIndex = -1;
					int neLatIndex = -1, neLonIndex = -1, southWestLatIndex = -1, southWestLonIndex = -1;

					// check write permission
					if (!CommonHelper.checkPermissions(context,
							0,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						return;
					}
					localRepository.open();
					cursor = localRepository.queryInterestedForReturnVisits(listIds, groupId, item,
							student);
					// Column indexes are looked up once on the first row and reused for every row
					// in the loop.
					if (cursor != null && cursor.moveToFirst()) {
						fullNameIndex = cursor
								.getColumnIndex("FullName");
						addressIndex = cursor
								.getColumnIndex("Street");
						cityIndex = cursor.getColumnIndex("City");
						neLatIndex = cursor
								.getColumnIndex("dbl_NE_Latitude");
						neLonIndex = cursor
								.getColumnIndex("dbl_NE_Longitude");
						southWestLatIndex = cursor
								.getColumnIndex("dbl_SW_Latitude");
						southWestLonIndex = cursor
								.getColumnIndex("dbl_SW_Longitude");

						// write to file
						writer = new KmlWriter();
						// If the writer cannot be opened the job ends without exporting; finally
						// still closes the writer.
						if (!writer.open(context)) {
							return;
						}

						// A do-while is needed because moveToFirst already sits on the first row;
						// a plain while on moveToNext would skip it.
						do {
							GeoPoint southWest = new GeoPoint(
									cursor.getDouble(southWestLatIndex),
									cursor.getDouble(southWestLonIndex));
							GeoPoint northEast = new GeoPoint(
									cursor.getDouble(neLatIndex),
									cursor.getDouble(neLonIndex));

							String fullName = cursor.getString(fullNameIndex);
							String address = cursor.getString(addressIndex);
							String city = cursor.getString(cityIndex);

							writer.writeRangePlacemark(fullName, address, city,
									southWest, northEast);
						} while (cursor.moveToNext());

						// export only when something was written
						if (writer.hasPlacemarks() && writer.finishFile()) {
							String title = context
									.getString(2131624544);
							String detail = context
									.getString(2131624677);
							FileExportUtils.exportKml(action,
									writer.getFile(), context, title,
									detail,
									ReportHelper.CODE_MINUS_11,
									R.drawable.ic_person_pin_circle_white_24px);
						}
					} else {
						// A null or empty cursor shows a message instead of creating a file.
						ErrorHandler.showMessage(context, 2131624087);
					}
				} catch (Exception ex) {
					ErrorHandler.handleError(ex, context);
				} finally {
					if (writer != null) {
						writer.close();
					}

					if (cursor != null) {
						cursor.close();
					}

					localRepository.close();
				}
			}
		};
	};

	/**
	 * Builds the share job: queries queryInterestedSearch with the given sort order, describes the
	 * output columns with a CursorRow and passes cursor and row to FileExportUtils.shareCursor.
	 * Any exception is reported through ErrorHandler and the database is closed in finally.
	 */
	private Runnable createShareRunnable(
			final FileExportUtils.ShareAction action, final int itemId,
			final Activity context, final String pan, final String defaultTitle,
			final String sortOrder, final long groupId, final int item,
			final Boolean student) {
		return new Runnable() {
			@Override
			public void run() {
				ReportDatabase repository = new ReportDatabase(context, true);

				try {
					repository.open();

					Cursor cursor = repository.queryInterestedSearch(sortOrder,
							"", groupId,
							item, student);
					CursorRow row = new CursorRow(context, cursor);

					// The two name-only menu items get two columns with weight 3.0 each; any other
					// itemId gets the nine-column layout with weights from 2.0 to 6.0.
					switch (itemId) {
						case R.id.menu_export_names:
						case R.id.menu_share_names:
							row.addCursorCell("FirstName", 2131624283, 3.0f);
							row.addCursorCell("LastName", 2131624284, 3.0f);
							break;
						default:
							row.addCursorCell("FirstName", 2131624283, 2.0f);
							row.addCursorCell("LastName", 2131624284, 2.0f);
							row.addCursorCell("PhoneMobile", 2131624727, 2.0f);
							row.addCursorCell("PhoneHome", 2131624726, 2.0f);
							row.addCursorCell("PhoneWork", 2131624729, 2.0f);
							row.addCursorCell("Email", 2131624850, 2.5f);
							row.addCursorCell("Street", 2131624341, 5.0f);
							row.addCursorCell("City", 2131624175, 2.5f);
							row.addCursorCell("Notes", 2131624302, 6.0f);
							break;
					}

					FileExportUtils.shareCursor(action, cursor, row, context, pan,
								defaultTitle,
								ReportHelper.CODE_MINUS_7, R.drawable.ic_local_library_white_24px,
								null);
				} catch (Exception exception) {
					ErrorHandler.handleError(exception, context);
				} finally {
					repository.close();
				}
			}
		};
	};

	/**
	 * Before onListViewReady only the field is set; onListViewReady then passes indexValue when it
	 * creates the adapter.
	 */
	private void applyFilter(final String value) {
		this.indexValue = value;
		if (this.dataLoader != null) {
			this.dataLoader.setSectionText(value);
		}
	}


	@Override
	public void readArguments(final Bundle args) {
		// Only item is restored here; student is read from getArguments in onCreate.
		this.item = args.getInt(InterestedListFragment.ITEM_KEY);
	}

	@Override
	public void onListViewReady() {
		// The adapter is set before initLoader is called with a fresh state bundle.
		this.dataLoader = ReportHelper.createInterestedAdapter(
				this.context, this.cursorHelper, this.indexValue);
		this.setAdapter(this.dataLoader);
		this.initLoader(this.createStateBundle());
	}

	@Override
	public void saveArguments(final Bundle outState) {
		outState.putBoolean(InterestedListFragment.STUDENT_KEY, this.student);
		outState.putInt(InterestedListFragment.ITEM_KEY, this.item);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the image loader that both onListViewReady and reloadFilter pass to the adapter.
		this.fastScroll = true;
		this.cursorHelper = new ImageLoader(this.context);
		// process args
				final Bundle fragmentArgs = this.getArguments();
				if (fragmentArgs != null && fragmentArgs.containsKey(InterestedListFragment.STUDENT_KEY)) {
					this.student = fragmentArgs.getBoolean(InterestedListFragment.STUDENT_KEY);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		this.cursorHelper.clearAll();
	}


	@Override
	public androidx.loader.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The bundle is unpacked field by field in the ExportCursorLoader constructor.
		return new ExportCursorLoader(this.context, args);
	}

	public void setSortOrder(final String value) {
		// Only a changed value triggers refreshList, so repeating the same value causes no reload.
		if (this.searchQuery.equals(value) == false) {
			this.searchQuery = value;
			this.refreshList();
		}
	}

	/**
	 * Captures getActivity() and the current filter fields on the calling thread, so the job works
	 * from a snapshot. pan and defaultTitle are cast to String, so any other CharSequence type
	 * throws ClassCastException.
	 */
	public void startShareTask(final FileExportUtils.ShareAction action, final int itemId,
			final CharSequence pan, final CharSequence defaultTitle) {
		new Thread(this.createShareRunnable(action, itemId, this.getActivity(),
				(String) pan, (String) defaultTitle, this.sortOrder,
				this.groupId, this.item, this.student)).start();
	}

	/**
	 * Same snapshot rule as startShareTask: groupId, item and student are copied when the thread
	 * is started.
	 */
	public void startExportTask(final FileExportUtils.ShareAction action, final String listIds) {
		new Thread(this.createExportRunnable(action, this.getActivity(),
				listIds, this.groupId, this.item, this.student)).start();
	}

	public void refreshList() {
		this.reloadLoader(false, this.createStateBundle());
	}

	/**
	 * groupId and item are always updated and reloadData always runs, but the section text is
	 * applied only when sortOrder changed. Example: same sortOrder with a new groupId reloads the
	 * data and leaves indexValue untouched.
	 */
	public void setFilterArgs(final String sortOrder, final String indexValue,
			final long groupId, final int item

	) {
		this.groupId = groupId;
		if (this.sortOrder.equals(sortOrder) == false) {
			this.sortOrder = sortOrder;
			this.applyFilter(indexValue);

		}

		this.item = item;
		this.reloadData(false,false,this.createStateBundle());
	}

	/**
	 * Empties the image cache and replaces the adapter with a new one built from the current
	 * indexValue, without reloading the loader.
	 */
	public void reloadFilter() {
		this.cursorHelper.clearAll();
		this.dataLoader = ReportHelper.createInterestedAdapter(
				this.context, this.cursorHelper, this.indexValue);
		this.setAdapter(this.dataLoader);
	}

	/**
	 * Assigns fields only; nothing is reloaded here.
	 */
	public void restoreArgs(final String sortOrder,
                            final String indexValue, final long groupId,
                            int item, final boolean multiSelect) {
		this.sortOrder = sortOrder;
		this.groupId = groupId;
		this.item = item;
		this.indexValue = indexValue;
		this.multiSelect = multiSelect;
	}

	/**
	 * Copies every query value out of the bundle in the constructor, then runs the query on the
	 * loader's background thread.
	 */
	public static final class ExportCursorLoader extends androidx.loader.content.CursorLoader {
		private String query;
		private String sortOrder;
		private Boolean student;
		private long groupId;
		private int itemIndex;

		public ExportCursorLoader(Context context, Bundle args) {
			super(context);
			this.query = args.getString(CursorListFragment.sortKey);
			this.sortOrder = args.getString(CursorListFragment.searchKey);
			// getBoolean yields false when the key is absent.
			this.student = args.getBoolean(STUDENT_KEY);
			this.groupId = args.getLong(CursorListFragment.groupIdKey);
			this.itemIndex = args.getInt(InterestedListFragment.ITEM_KEY);
		}

		@Override
		public Cursor loadInBackground() {
			Cursor cursor = null;
			ReportDatabase localRepository = new ReportDatabase(
					this.getContext(), true);
			try {
				localRepository.open();
				cursor = localRepository.queryInterestedSearch(this.query,
						this.sortOrder, this.groupId,
						this.itemIndex, this.student);

				// getCount forces the query to run here on the background thread rather than when
				// the list first reads the cursor; the database is then closed in finally and the
				// cursor is returned.
				if (cursor != null) {
					// prefetch cursor
					cursor.getCount();
				}
			} finally {
				localRepository.close();
			}

			return cursor;
		}
	}
}
