/*
 * Backs the Android Cursor interface with an in-memory row list and tracks the current row as an
 * index from -1 (before the first row) to getCount() (after the last). The move methods check a
 * target index with isValidPosition and, when it is rejected, park the index at one of those two
 * ends instead of leaving it unchanged. Column lookups read the protected columnNames list, which
 * a subclass has to fill. close() clears and drops the row list, and isClosed() and requery() test
 * for that. Observer, notification URI and respond calls do nothing here.
 */
package com.service.common.cursor;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public abstract class ListCursor implements Cursor {
    /**
     * Only the size of this list is read in this class; close() sets it to null, and isClosed()
     * and requery() test for that.
     */
    private List rows = null;
    /**
     * The order of this list defines the column indexes; nothing in this class assigns it, so a
     * subclass must set it before any column method is called.
     */
    protected List<String> columnNames;
    /**
     * -1 means before the first row, and getCount() means after the last; every move method keeps
     * the index inside that range.
     */
    protected int position = -1;

    private Bundle extras;
    public ListCursor(List rows) {
        this.rows = rows;
    }
    /**
     * Accepts exactly 0 to getCount()-1: with 3 rows, 2 passes, while 3 and -1 fail.
     */
    private boolean isValidPosition(int position) {

        // Empty cursors have no valid positions
        if (getCount() == 0) {
            return false;
        }

        // Before first is not valid position
        if (position < 0) {
            return false;
        }

        // After last is not valid
        if (position > getCount() - 1) {
            return false;
        }
        return true;
    }



    @Override
    public void close() {
        // Clearing empties the same list object that was passed to the constructor, not a copy,
        // before the reference is dropped.
        rows.clear();
        rows = null;
    }
    @Override
    public void deactivate() {

    }
    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public int getColumnIndex(String name) {
        // indexOf gives -1 for an unknown name, which is the result Cursor.getColumnIndex reports
        // for a missing column.
        return columnNames.indexOf(name);
    }

    @Override
    public int getColumnIndexOrThrow(String name) {
        if(!columnNames.contains(name)) {
            throw new IllegalArgumentException("Column "+  name +" not found!)") ;
        } else {
            return columnNames.indexOf(name);
        }
    }

    @Override
    public String getColumnName(int index) {
        return columnNames.get(index);
    }

    @Override
    public String[] getColumnNames() {
        // The zero-length array only supplies the element type; toArray allocates one of the right
        // size.
        return columnNames.toArray(new String[] {});
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

    @Override
    public Uri getNotificationUri() {
        return null;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public boolean getWantsAllOnMoveCalls() {
        return false;
    }

    @Override
    public boolean isAfterLast() {
        // A move past the last row stops at getCount(), where this becomes true. An empty cursor
        // that has not been moved reports false here and true for isBeforeFirst().
        return position > getCount() - 1;
    }

    @Override
    public boolean isBeforeFirst() {
        return position == -1;
    }

    @Override
    public boolean isClosed() {
        return rows == null;
    }

    @Override
    public boolean isFirst() {
        return position == 0;
    }

    @Override
    public boolean isLast() {
        // With no rows this compares against -1, so an empty cursor that has not been moved
        // reports true here.
        return position == getCount() - 1;
    }

    @Override
    public boolean move(int offset) {
        // A rejected move leaves the position at -1 or getCount(). Calling moveToNext() on the last
        // row returns false and moves past that row.
        if (isValidPosition(position+offset)) {
            position += offset;
            return true;
        } else {
            // With 3 rows at position 2, move(1) tests 3, fails and parks at 3; move(-5) from
            // position 1 parks at -1.
            position = position + offset < 0 ? -1 : getCount();
            return false;
        }
    }

    @Override
    public boolean moveToFirst() {
        if (getCount()>0) {
            position = 0;
            return true;
        } else {
            // On an empty cursor this sets position to 0, which equals getCount(), so
            // isAfterLast() becomes true.
            position = getCount();
            return false;
        }
    }

    @Override
    public boolean moveToLast() {
        if (getCount()>0) {
            position = getCount() - 1;
            return true;
        } else {
            // Unlike moveToFirst, an empty cursor keeps its current position here.
            return false;
        }

    }

    @Override
    public boolean moveToNext() {
        return move(1);
    }

    @Override
    public boolean moveToPosition(int position) {
        if (isValidPosition(position)) {
            this.position = position;
            return true;
        } else {
            // Parks the index the same way move() does, so moveToPosition(10) on 3 rows leaves the
            // position at 3.
            this.position = position < 0 ? -1 : getCount();
            return false;
        }
    }

    @Override
    public boolean moveToPrevious() {
        return move(-1);
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {

    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public boolean requery() {
        // Nothing is reloaded; the result only reports whether close() has not yet run.
        return rows != null;
    }

    @Override
    public Bundle respond(Bundle extras) {
        return null;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public void setNotificationUri(ContentResolver cr, Uri uri) {

    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }
}
