package com.service.common;

import android.annotation.TargetApi;
import android.database.Cursor;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CursorColumnTypes {
	
	protected static int getCheckedItemCount(ListView listView) {
		return listView.getCheckedItemCount();
	}

	/**
	 * Reads the type from the current row, so the cursor must be positioned on a row, and a NULL
	 * there gives FIELD_TYPE_NULL. Codes 1 and 2 equal FIELD_TYPE_INTEGER and FIELD_TYPE_FLOAT; 8
	 * marks id columns and 9 marks "dbl" columns.
	 */
	public static int getColumnType(Cursor cursor, String columnLabel, int column) {
		int columnType;
		
		// Get column data type
		// Avoiding implementation specific cast to get it from a filled row (e.g. SQLiteCursor)
		columnType = cursor.getType(column);
		switch (columnType) {
		case Cursor.FIELD_TYPE_NULL:
		case Cursor.FIELD_TYPE_STRING:
			// No change
			break;
		case Cursor.FIELD_TYPE_INTEGER:
				final String SELECT_COLUMN_ID = "_id";
				// && binds tighter than ||, so the "Disabled" test applies only to the "id" prefix
				// branch.
				if (columnLabel.equals(SELECT_COLUMN_ID)
						|| columnLabel.startsWith("id")		// columns starting with "id" are also identity fields
						&& !columnLabel.equals("Disabled")		// exception for boolean flags of type int
					) {
					columnType = 8;
				}
				else {
					// Not an identity field
					columnType = 1;
				}
			break;
		case Cursor.FIELD_TYPE_FLOAT:
			if (columnLabel.startsWith("dbl")) {
				columnType = 9;
			}
			else {
				columnType = 2;
			}
			break;
		// Blob columns map to -1 here.
		default:
			columnType = -1;
			break;
		}
		
		return columnType;
	}
	
	/**
	 * The result is indexed by column index, not by name order.
	 */
	public static int[] getColumnTypes(final Cursor cursor) {
		int[] aDataTypes = new int[cursor.getColumnCount()];
		
		// Get column data types
		for (String columnLabel : cursor.getColumnNames()) {
			int column = cursor.getColumnIndex(columnLabel);
			int columnType = getColumnType(cursor, columnLabel, column);
			aDataTypes[column] = columnType;
		}
		
		return aDataTypes;
	}
}
