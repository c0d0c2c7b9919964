/*
 * An AlphabetIndexer that follows the sort direction of its cursor. setCursor compares the first
 * and last values of the sort column and, when the direction differs from the current one,
 * reverses both the alphabet and the inherited sections array, while compare flips its sign to
 * match. The sort column is kept by name and resolved to an index again on each new cursor; the
 * section methods answer 0 or null until a name is set and an open cursor is present.
 */
package com.service.common;

import android.database.Cursor;
import android.widget.AlphabetIndexer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ReversibleAlphabetIndexer extends android.widget.AlphabetIndexer {
	private String sortColumnName = null;
	boolean descending;
	
	public ReversibleAlphabetIndexer(Cursor cursor, int sortColumnIndex, CharSequence alphabet) {
		super(cursor, sortColumnIndex, alphabet);
		// An alphabet whose first character sorts above its last, such as "ZYX", starts in
		// descending mode.
		descending = alphabet.length() > 0 && alphabet.charAt(0) > alphabet.charAt(alphabet.length() - 1);
	}
	
	public ReversibleAlphabetIndexer(Cursor cursor, String sortColumnName, CharSequence alphabet) {
		this(cursor, 0, alphabet);
		setSortColumn(sortColumnName);
	}
	
	private int getSortColumnIndex() {
		Cursor cursor = mDataCursor;
		if (cursor == null || cursor.isClosed() || sortColumnName == null)
			return -1;
		int idxSortColumn = mDataCursor.getColumnIndex(sortColumnName);
		return idxSortColumn;
	}
	public void setColumnIndex(int idxSortColumn) {
		mColumnIndex = idxSortColumn;
	}
	public void setSortColumn(String sortColumnName) {
		this.sortColumnName = sortColumnName;
		setColumnIndex( getSortColumnIndex() );
	}
	
	@Override
    protected int compare(String word, String letter) {
		// Null words sort after every letter when ascending and before them when descending; other
		// results are negated when descending.
		if (word == null)
			return descending ? -1 : 1;
		else if (letter == null)
			return descending ? 1 : -1;
		else
			return super.compare(word, letter) * (descending ? -1 : 1);
	}
	
	@Override
	public int getPositionForSection(int sectionIndex) {
		Cursor cursor = mDataCursor;
		if (cursor == null || cursor.isClosed() || sortColumnName == null) {
			return 0;
		}
		return super.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		Cursor cursor = mDataCursor;
		if (cursor == null || cursor.isClosed() || sortColumnName == null) {
			return 0;
		}
		return super.getSectionForPosition(position);
	}
	
	@Override
	public Object[] getSections() {
		Cursor cursor = mDataCursor;
		if (cursor == null || cursor.isClosed() || sortColumnName == null) {
			return null;
		}
		return super.getSections();
	}
	
	@Override
	public void setCursor(Cursor cursor) {
		super.setCursor(cursor);
		if (cursor != null) {
			if (sortColumnName != null)
				// Update to the actual index
				setColumnIndex( getSortColumnIndex() );

			// Direction comes from the first and last values, ignoring case: "alpha" first and
			// "zeta" last is ascending, the reverse is descending; a null first value keeps
			// ascending, a null last value gives descending, and the cursor's position is restored
			// afterwards.
			if (mColumnIndex >= 0) {
				int rowCount = cursor.getCount();
				boolean desc = false;		// Default order
				
				if (rowCount > 0) {
					int cursorPos = cursor.getPosition();
					
					cursor.moveToFirst();
					String firstValue = cursor.getString(mColumnIndex);
					if (firstValue != null) {
						boolean asc;
						cursor.moveToLast();
						String lastValue = cursor.getString(mColumnIndex);
						if (lastValue != null) {
							int cmp = firstValue.compareToIgnoreCase(lastValue);
							asc = (cmp <= 0);
						}
						else {
							asc = false;
						}
						desc = !asc;
					}
					
					cursor.moveToPosition(cursorPos);
				}
				if (descending != desc) {
					descending = desc;

					// Flip the alphabet
					mAlphabet = (new StringBuilder(mAlphabet)).reverse().toString();
					
					// Flip the alphabet index numbers (so the index's position returned by getPositionForSection(), getSectionForPosition(), and getSections() functions match the reversed order)
					String[] asSections = (String[]) super.getSections();		// Gets an instance of the private field, not a copy
					// Arrays.asList is backed by asSections, so reversing the list reverses the
					// inherited array itself.
					List<String> liSections = Arrays.asList(asSections);
					Collections.reverse(liSections);
					liSections.toArray(asSections);
				}
			}
		}
	}
}
