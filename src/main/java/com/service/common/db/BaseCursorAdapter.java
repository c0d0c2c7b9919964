package com.service.common.db;

import android.content.Context;
import android.database.Cursor;

/**
 * Base for the cursor adapters here. It keeps the Context for subclasses, which use it for error
 * reporting, and passes flags through unchanged.
 */
public abstract class BaseCursorAdapter extends androidx.cursoradapter.widget.SimpleCursorAdapter {
	protected Context context;
	/**
	 * 
	 * @param context
	 *            The context where the ListView associated with this
	 *            SimpleListItem is running
	 * @param layout
	 *            resource identifier of a layout file that defines the views
	 *            for this list item.
	 * @param c
	 *            The database cursor. Can be null if the cursor is not available
	 *            yet
	 * @param from
	 *            A list of column names representing the data to bind to the UI.
	 *            Can be null if the cursor is not available yet.
	 * @param to
	 *            The views that should display column in the "from" parameter.
	 *            These should all be TextViews. The first N views in this list
	 *            are given the values of the first N columns in the from
	 *            parameter. Can be null if the cursor is not available yet.
	 * @param flags
	 *            Flags used to determine the behavior of the adapter; may be any
	 *            combination of FLAG_AUTO_REQUERY and FLAG_REGISTER_CONTENT_OBSERVER.
	 */
	public BaseCursorAdapter(
			Context context,
			int layout,
			Cursor c,
			String[] from,
			int[] to,
			int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
	}
	
}
