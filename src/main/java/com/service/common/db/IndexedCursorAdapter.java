/*
 * Cursor adapter that also works as a SectionIndexer for fast scrolling, with its sections built
 * by ReversibleAlphabetIndexer from sectionColumn and the alphabet string resource.
 */
package com.service.common.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.SectionIndexer;

import com.service.common.ReversibleAlphabetIndexer;
import com.service.common.StringRes;

public class IndexedCursorAdapter extends BaseCursorAdapter implements SectionIndexer {
    private ReversibleAlphabetIndexer indexer;

    public IndexedCursorAdapter(
            Context context, int layout, Cursor c, String[] from, int[] to, int flags, String sectionColumn
    ) {
        super(context, layout, c, from, to, flags);
        indexer = new ReversibleAlphabetIndexer(c, sectionColumn, context.getString(StringRes.alphabet));
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Positions at or past the row count map to section 0 instead of being passed to the
        // indexer.
        return getCount() <= position ? 0
                : indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    @Override
    public Cursor swapCursor(Cursor c) {
        // The indexer gets the new cursor before the base class swaps it, so section lookups
        // follow the new data.
        indexer.setCursor(c);
        return super.swapCursor(c);
    }

    public void setSectionText(String text) {
        indexer.setSortColumn(text);
    }
}
