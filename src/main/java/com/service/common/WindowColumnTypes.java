/*
 * Joins and counts checked ListView rows by scanning every position, and derives column type codes
 * from the cells of the cursor's current row in its CursorWindow.
 */
package com.service.common;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.widget.ListView;

public class WindowColumnTypes {
	
	protected static String joinCheckedItemIds(ListView listView) {
		String cids = "";
		// Positions are scanned from last to first, so ids 10 at position 1 and 30 at position 3
		// join as "30,10".
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				cids = cids + "," + listView.getItemIdAtPosition(i);
			}
		}
		if (cids.length() != 0)
			cids = cids.substring(1);
		return cids;
	}
	
	protected static int countCheckedItems(ListView listView) {
		int checkedCount;
		checkedCount = 0;
		for (int i = listView.getCount() - 1; i >= 0; i--) {
			if (listView.isItemChecked(i)) {
				checkedCount++;
			}
		}
		return checkedCount;
	}

	public static int[] getColumnTypes(Cursor cursor) {
		int[] aDataTypes = new int[cursor.getColumnCount()];
		
		// Get column data types
		SQLiteCursor sqLiteCursor = (SQLiteCursor) cursor;
		// The cursor must be an SQLiteCursor positioned on a row; a column null in that row
		// reports FIELD_TYPE_NULL whatever its other rows hold, and a cell matching none of the
		// checks keeps 0.
		CursorWindow window = sqLiteCursor.getWindow();
		int row = cursor.getPosition();
		for (String columnLabel : cursor.getColumnNames()) {
			int column = cursor.getColumnIndex(columnLabel);
			if (window.isNull(row, column)) {
				aDataTypes[column] = Cursor.FIELD_TYPE_NULL;
			}
			else if (window.isString(row, column)) {
				aDataTypes[column] = Cursor.FIELD_TYPE_STRING;
			}
			else if (window.isLong(row, column)) {
				final String SELECT_COLUMN_ID = "_id";
				if (columnLabel.equals(SELECT_COLUMN_ID)
						|| columnLabel.startsWith("id")		// columns starting with "id" are also identity fields
						&& !columnLabel.equals("Disabled")		// exception for boolean flags of type int
					) {
					aDataTypes[column] = 8;
				}
				else {
					// Not an identity field
					aDataTypes[column] = 1;
				}
			}
			else if (window.isFloat(row, column)) {
				if (columnLabel.startsWith("dbl")) {
					aDataTypes[column] = 9;
				}
				else {
					aDataTypes[column] = 2;
				}
			}
			else if (window.isBlob(row, column)) {
				aDataTypes[column] = Cursor.FIELD_TYPE_BLOB;
			}
		}
		
		return aDataTypes;
	}
}
