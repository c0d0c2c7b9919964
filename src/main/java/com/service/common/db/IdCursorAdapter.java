/*
 * Cursor adapter that treats every row whose _id is 0 as a header row. Header rows get view type 0
 * and the inflated layoutRes layout, and other rows get type 1 and the parent's view. The cursor
 * is kept in a field, and its _id index is resolved again on construction and on each swapCursor.
 * Header rows are disabled unless the adapter was made selectable.
 */
package com.service.common.db;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lib.common.util.ErrorHandler;

public class IdCursorAdapter extends BaseCursorAdapter {
	private LayoutInflater inflater;
	private int layoutRes;
	private boolean selectable;
	private Cursor cursor;
	private int idColumn;
	/**
	 * View type for non-header rows; header rows use 0, and getViewTypeCount reports these two
	 * types.
	 */
	private int nonIdViewType = 1;

	public IdCursorAdapter(Context context, int layout, int layoutRes,  Cursor cursor, String[] from, int[] to) {
		this(context, layout, layoutRes, cursor, from, to, false);
	}

	public IdCursorAdapter(Context context, int layout, int layoutRes, Cursor cursor,
			String[] from, int[] to, boolean isSelectable) {
		super(context, layout, cursor, from, to, 0);

		setCursor(cursor);

		inflater = LayoutInflater.from(context);
		this.layoutRes = layoutRes;
		selectable = isSelectable;
	}

	public static boolean isHeaderId(long idItem) {
		return idItem==0;
	}
	
	private boolean isHeaderRow(Cursor cursor) {
		return isHeaderId(cursor.getLong(idColumn));
	}
	
	/**
	 * Resolves idColumn once per cursor; with a null cursor idColumn keeps its previous value.
	 */
	private void setCursor(Cursor cursor) {
		this.cursor = cursor;
		if(this.cursor!=null) {
			idColumn = this.cursor.getColumnIndex("_id");
		}
	}

	@Override
	public boolean areAllItemsEnabled() {
		return selectable;
	}

	@Override
	public int getCount() {
		if(cursor==null) return 0;

		return cursor.getCount();
	}

	@Override
	public int getItemViewType(int position) {
		try {
			if (cursor == null) return 0;
			// This moves the shared cursor, which isHeaderRow then reads; an out-of-range position
			// falls through to type 0.
			if (cursor.moveToPosition(position)) {
				if (isHeaderRow(cursor)) {
					return 0;
				} else {
					return nonIdViewType;
				}
			}

		} catch(Exception ex) {
			ErrorHandler.handleError(ex, context);
		}

		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		if (isHeaderRow(cursor)) {
			return this.inflater.inflate(layoutRes, parent, false);
		}
		return super.newView(context, cursor, parent);
	}

	@Override
	public boolean isEnabled(int position) {
		if(cursor==null) return false;

		try {
			// When not selectable, only rows whose type is not 0 (non-header rows) are enabled.
			return (selectable || getItemViewType(position) != 0);
		} catch(Exception ex) {
			ErrorHandler.handleError(ex, context);
			return false;
		}
	}


	@Override
	public Cursor swapCursor(Cursor cursor) {
		// The field and its _id index are updated before the parent swaps in the new cursor and
		// notifies the list.
		setCursor(cursor);
		return super.swapCursor(cursor);
	}
}
