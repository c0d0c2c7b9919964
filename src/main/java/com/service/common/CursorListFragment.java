/*
 * Shows rows of a cursor from loader id 0 in a list, restores a selection by row id, and passes
 * item clicks and context menus to the host activity. A subclass first calls setAdapter, which
 * stores the adapter and registers this fragment as the loader callbacks, and then calls
 * initLoader or reloadLoader with a bundle such as the one from createStateBundle. onLoadFinished
 * swaps the cursor into the adapter, updates the footer count and activates any row asked for
 * through setPendingId. Header views shift list positions against cursor rows by headerCount, and
 * every position-to-cursor lookup goes through toAdapterPosition. The sort, search, index, group,
 * multi-select and tab fields round-trip through saveState and onCreate.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import lib.common.util.ErrorHandler;

/**
 * The host activity must implement CursorItemListener; onAttach throws otherwise, and from then
 * until onDetach every click and context-menu event goes to it.
 */
public abstract class CursorListFragment extends androidx.fragment.app.ListFragment implements androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor>
{
    /**
     * Each key is written by saveState and read back in onCreate only when present, so a missing key
     * leaves the field default in place.
     */
    private static String tabKey = "keyTab";

    protected static String sortKey = "Sort";
    protected static String indexKey = "indexKey";
    protected static String searchKey = "Search";
    protected static String groupIdKey = "idGroup";
    protected static String multiSelectKey = "ForMultiSelection";

    /**
     * Raised by addHeader; a list position minus headerCount gives the cursor row, so with two
     * headers list position 5 is cursor row 3.
     */
    private int headerCount = 0;
    private ScrollCallback scrollListener;
    /**
     * Null until setAdapter runs, and while null reloadLoader does nothing.
     */
    private androidx.loader.app.LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private androidx.cursoradapter.widget.SimpleCursorAdapter cursorAdapter;
    private TextView emptyView;
    protected ListView listView;
    private Activity activity;
    /**
     * A list-view position, headers included, of the last activated or clicked row.
     */
    private int activatedPosition = ListView.INVALID_POSITION;
    /**
     * Held in adapter (cursor) coordinates; onLoadFinished adds headerCount before activating it.
     */
    private int pendingPosition = ListView.INVALID_POSITION;

    /**
     * Replaced from the sortKey entry of the bundle each time initLoader or reloadLoader runs.
     */
    protected String sortOrder = "";
    protected String indexValue = "";
    protected String searchQuery = "";
    protected long groupId = 0L;
    protected boolean multiSelect = false;

    protected boolean showFooter = true;
    /**
     * Lets initLoader run only once per fragment instance; later argument changes must go through
     * reloadLoader.
     */
    private boolean loaderStarted = false;

    /**
     * Row _id to select on the next load; 0 means none, and seekToPendingId clears it after one
     * attempt whether or not the row is found.
     */
    private long pendingId = 0;
    /**
     * When true, the row selected from pendingId is also dispatched as a click after the load.
     */
    private boolean pendingKeepPosition = false;

    protected boolean fastScroll = false;
    /**
     * When true, a host implementing ContextCursorItemListener still gets only the plain
     * CursorItemListener methods.
     */
    protected boolean ignoreActivityCallbacks;
    public int tabIndex;
    /**
     * Rows shown, without HeaderRowCursor header rows; stays 0 when showFooter is false, because
     * updateEmptyView counts only when the footer text view exists.
     */
    protected int itemCount;
    public Context context;

    /**
     * Turns on single choice and horizontal padding in onActivityCreated, and makes selectItemId
     * also dispatch a click.
     */
    protected boolean paddedList;

    /**
     * Defaults to a no-op listener, so dispatch needs no null check before onAttach attaches the activity
     * or after onDetach resets it.
     */
    protected CursorItemListener callbacks = EMPTY_CALLBACKS;

    /**
     * Holds the same keys saveState writes, so it can be passed as loader args to initLoader or
     * reloadLoader, which read sortKey from it.
     */
    protected Bundle createStateBundle()
    {
        Bundle args = new Bundle();
        saveState(args);
        return args;
    }

    /**
     * Only records the id; the row is selected when the next load finishes and its cursor holds
     * that _id.
     */
    public void selectItemId(long id)
    {
        setPendingId(id, paddedList);
    }

    /**
     * Destroys loader 0 if any loader is running and then restarts it with the new args, so the
     * next onLoadFinished carries a cursor built from them.
     */
    protected void reloadLoader(boolean force, Bundle args)
    {
        if (loaderCallbacks != null)
        {
            sortOrder = args.getString(sortKey);
            androidx.loader.app.LoaderManager manager = this.getLoaderManager();

            if (manager.hasRunningLoaders())
            {
                manager.destroyLoader(0);
            }
            // Only loader id 0 is used; onLoadFinished ignores results from any other id.
            manager.restartLoader(0, args, loaderCallbacks);
        }
    }

    /**
     * With closeSelection the current activated row is unchecked before the reload, so it isn't
     * kept across the new data.
     */
    protected void reloadData(boolean force, boolean closeSelection, Bundle args)
    {
        if (closeSelection)
        {
            listView.setItemChecked(activatedPosition, false);
        }
        reloadLoader(force, args);
    }

    public void checkAll()
    {
        setAllChecked(true);
    }

    public void uncheckAll()
    {
        setAllChecked(false);
    }

    /**
     * A second call is ignored even with different args.
     */
    protected void initLoader(Bundle args)
    {
        if (!loaderStarted)
        {
            loaderStarted = true;
            sortOrder = args.getString(sortKey);
            getLoaderManager().initLoader(0, args, loaderCallbacks);
        }
    }

    public abstract void readArguments(Bundle args);

    /**
     * Runs when loader 0 delivers a cursor, and does the pending-id selection, footer update and
     * subclass hook in that order.
     */
    @Override
    public void onLoadFinished(androidx.loader.content.Loader<Cursor> loader, Cursor cursor)
    {
        if (loader.getId() == 0)
        {
            if (cursor != null)
            {
                // Must run before swapCursor, because it moves the cursor onto the matching row
                // and its position is read right after.
                boolean found = seekToPendingId(cursor);
                if (found)
                {
                    pendingPosition = cursor.getPosition();
                }
                cursorAdapter.swapCursor(cursor);
                updateEmptyView();
                onCursorLoaded(cursor);
                cursor.getCount();

                // Skipped in multiple choice mode so a restored selection doesn't add to the
                // user's checked rows. Example: with one header and the id found at cursor row 4,
                // pendingPosition is 4 and list position 5 is activated.
                if (pendingPosition != ListView.INVALID_POSITION && (listView.getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE))
                {
                    int pos = pendingPosition + headerCount;
                    activatePosition(pos);

                    if (pendingKeepPosition)
                    {
                        dispatchItemClick(null, activatedPosition);
                    }
                }
                // Reset on every load so a later load doesn't select the same row again.
                pendingPosition = ListView.INVALID_POSITION;
            }
            else
            {
                // A null cursor empties the list rather than keeping the old rows.
                clearAdapterCursor();
            }
        }
    }

    /**
     * Called after the cursor is swapped in and the footer count is updated.
     */
    protected void onCursorLoaded(Cursor cursor)
    {}

    /**
     * Called once the footer and choice mode are set, before multi-select checks are cleared.
     */
    protected void onListViewReady()
    {}

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The list view exists only from here on; addHeader and the checking methods depend on it.
        listView = getListView();

        if (fastScroll)
        {
            listView.setFastScrollEnabled(true);
        }

        if (paddedList)
        {
            // Set before the multiSelect check below, which can still switch the list to multiple
            // choice.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            int padding = (int) getResources().getDimension(ResIds.listPadding);

            getView().setPadding(
                    padding,
                    0,
                    padding,
                    0);
        }
        registerForContextMenu(listView);

        // Restores the position onSaveInstanceState stored under the same literal key.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
        {
            int activatedPos = savedInstanceState.getInt("activated_position");
            activatePosition(activatedPos);
        }

        if (scrollListener != null)
        {
            listView.setOnScrollListener(scrollListener);
        }

        LayoutInflater inflater = (LayoutInflater) activity.getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(
                LayoutResIds.listFooter,
                null);

        // The footer is always added below, but when showFooter is false emptyView stays null, so
        // its text is never set and itemCount stays 0.
        if (showFooter)
        {
            emptyView = (TextView) view.findViewById(IdResIds.footerText);
        }
        // Added with isSelectable false, so the footer row can't be clicked or checked;
        // setAllChecked leaves it out of its range.
        listView.addFooterView(view, null, false);

        if (multiSelect)
        {
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        onListViewReady();

        // Any checks restored with the list are cleared, so multi-select always starts with
        // nothing checked.
        if (multiSelect && getCheckedCount() > 0)
        {
            setAllChecked(false);
        }
    }

    // The footer shows the item count only when there are more than three items.
    private void updateEmptyView()
    {
        itemCount = 0;
        int visibility = View.INVISIBLE;

        if (emptyView != null)
        {
            if (cursorAdapter != null)
            {
                Cursor cursor = cursorAdapter.getCursor();

                if (cursor != null)
                {
                    itemCount = cursorAdapter.getCount();

                    // Example: ten rows of which two have _id 0 in a HeaderRowCursor give
                    // itemCount 8, and the footer shows that count.
                    if (cursor instanceof HeaderRowCursor)
                    {
                        itemCount -= ((HeaderRowCursor) cursor).getHeaderRowCount();
                    }
                    if (itemCount > 3)
                    {
                        visibility = View.VISIBLE;
                        emptyView.setText(activity.getResources().getString(StringResIds.itemCountFormat, itemCount));
                    }
                }
            }
            // INVISIBLE rather than GONE, so the footer keeps its space while no count is shown.
            emptyView.setVisibility(visibility);
        }
    }

    private int toAdapterPosition(int viewPosition)
    {
        return viewPosition - headerCount;
    }

    /**
     * Checks the row at the current activated position first, then scans every row for pendingId,
     * and on a hit returns with the cursor left on that row.
     */
    private boolean seekToPendingId(Cursor cursor)
    {
        if (pendingId > 0)
        {
            try
            {
                int columnIndex = cursor.getColumnIndex("_id");

                if (activatedPosition != ListView.INVALID_POSITION)
                {
                    int pos = toAdapterPosition(activatedPosition);

                    if (cursor.moveToPosition(pos) && cursor.getLong(columnIndex) == pendingId)
                    {
                        return true;
                    }
                }

                if (cursor.moveToFirst())
                {
                    do
                    {
                        if (cursor.getLong(columnIndex) == pendingId)
                        {
                            return true;
                        }
                    }
                    while (cursor.moveToNext());

                    // On a miss the cursor goes back before the first row, so it isn't left after
                    // the last row when the adapter gets it.
                    cursor.moveToPosition(-1);
                }
            }
            catch (Exception e)
            {
                // Any exception here goes to ErrorHandler and the lookup counts as not found.
                ErrorHandler.handleError(e, context);
            }
            finally
            {
                pendingId = 0;
            }
        }
        return false;
    }

    private void activatePosition(int pos)
    {
        selectPosition(pos, true);
    }

    /**
     * An INVALID_POSITION argument falls back to pendingPosition; setSelection also scrolls the
     * list to the row.
     */
    private void selectPosition(int pos, boolean selected)
    {
        activatedPosition = pos == ListView.INVALID_POSITION ? pendingPosition : pos;

        if (activatedPosition != ListView.INVALID_POSITION)
        {
            listView.setItemChecked(activatedPosition, selected);
            listView.setSelection(activatedPosition);
        }
    }

    /**
     * Example: two headers, ten rows and one footer give count 13 - 1 = 12, so i runs 2..11 over
     * exactly the ten data rows.
     */
    private void setAllChecked(boolean checked)
    {
        int count = listView.getCount() - listView.getFooterViewsCount();

        for (int i = headerCount; i <= (count - 1); i++)
        {
            listView.setItemChecked(
                    i,
                    checked);
        }
        listView.getItemAtPosition(0);
    }

    public abstract void saveArguments(Bundle args);

    protected void clearAdapterCursor()
    {
        if (cursorAdapter != null)
        {
            cursorAdapter.swapCursor(null);
        }
    }

    /**
     * The only place callbacks gets the host; the cast below can't fail after the check.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        if (!(activity instanceof CursorItemListener))
        {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        callbacks = (CursorItemListener) activity;
    }

    /**
     * Only the AbsListView.OnScrollListener part is installed, in onActivityCreated when
     * scrollListener is set.
     */
    public static abstract class ScrollCallback implements AbsListView.OnScrollListener, ViewTreeObserver.OnScrollChangedListener
    {
        public abstract void onViewAttached(Context context, ScrollView scrollView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity is kept here and reused in onActivityCreated to get a layout inflater and
        // in updateEmptyView to format the count.
        activity = getActivity();
        context = activity;

        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey(sortKey))
            {
                sortOrder = savedInstanceState.getString(sortKey);
            }

            if (savedInstanceState.containsKey(searchKey))
            {
                searchQuery = savedInstanceState.getString(searchKey);
            }

            if (savedInstanceState.containsKey(indexKey))
            {
                indexValue = savedInstanceState.getString(indexKey);
            }

            if (savedInstanceState.containsKey(groupIdKey))
            {
                groupId = savedInstanceState.getLong(groupIdKey);
            }

            if (savedInstanceState.containsKey(multiSelectKey))
            {
                multiSelect = savedInstanceState.getBoolean(multiSelectKey);
            }

            if (savedInstanceState.containsKey(tabKey))
            {
                tabIndex = savedInstanceState.getInt(tabKey);
            }
            // Subclass keys are read only when a saved bundle exists, after the base fields are
            // restored.
            readArguments(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutResIds.listFragment,
                container,
                false);
    }

    /**
     * Shared no-op listener that callbacks falls back to when no activity is attached.
     */
    private static CursorItemListener EMPTY_CALLBACKS = new CursorItemListener()
    {
        @Override
        public void onItemClick2(
                Cursor cursor,
                View view,
                int position,
                boolean directClick)
        {
        }

        @Override
        public void onCreateItemMenu(
                ContextMenu menu,
                View view,
                ContextMenu.ContextMenuInfo menuInfo)
        {
        }
    };

    @Override
    public void onDestroy()
    {
        // startLoader only destroys loader 0, and only while a loader is running, so a load still
        // in progress ends before the fragment is destroyed.
        startLoader();
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Later events go to the no-op listener instead of the detached activity.
        callbacks = EMPTY_CALLBACKS;
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu,
            View view,
            ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The richer listener wins unless ignoreActivityCallbacks is set; otherwise the base menu
        // method is called.
        if (callbacks instanceof ContextCursorItemListener && !ignoreActivityCallbacks)
        {
            ContextCursorItemListener cl = (ContextCursorItemListener) callbacks;
            cl.onContextMenuCreate(menu, view, menuInfo);
        }
        else
        {
            callbacks.onCreateItemMenu(
                    menu,
                    view,
                    menuInfo);
        }
    }

    @Override
    public void onListItemClick(
            ListView listView,
            View view,
            int position,
            long id)
    {
        super.onListItemClick(listView,
                view,
                position,
                id);
        // Stored as a list position, headers included, before the click is passed on.
        activatedPosition = position;

        dispatchItemClick(view, position);
    }

    @Override
    public androidx.loader.content.Loader<Cursor> onCreateLoader(
            int id,
            Bundle args)
    {
        // The base class gives no loader, so loader id 0 produces a cursor only where this is
        // overridden.
        return null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saved only when a row is activated; onActivityCreated reads it back under the same literal key.
        if (activatedPosition != ListView.INVALID_POSITION)
        {
            outState.putInt("activated_position",
                    activatedPosition);
        }
        saveState(outState);
    }

    /**
     * Writes the six base keys and then lets the subclass add its own through saveArguments.
     */
    public void saveState(Bundle outState)
    {
        outState.putString(sortKey,
                sortOrder);

        outState.putString(searchKey,
                searchQuery);

        outState.putLong(groupIdKey,
                groupId);

        outState.putString(indexKey,
                indexValue);

        outState.putBoolean(multiSelectKey,
                multiSelect);

        outState.putInt(tabKey,
                tabIndex);

        saveArguments(outState);
    }

    /**
     * position is a list view position; getCursorAt removes the header offset. directClick is
     * always true, also for the dispatch from onLoadFinished.
     */
    protected void dispatchItemClick(View view, int position)
    {
        if (callbacks instanceof ContextCursorItemListener && !ignoreActivityCallbacks)
        {

            ContextCursorItemListener cl = (ContextCursorItemListener) callbacks;
            cl.onCursorItemClickWithCursor(
                    getCursorAt(position),
                    view,
                    position,
                    true);
        }
        else
        {
            callbacks.onItemClick2(
                    getCursorAt(position),
                    view,
                    position,
                    true);
        }
    }

    /**
     * loaderCallbacks is assigned last, so if setListAdapter throws, the error goes to
     * ErrorHandler and reloadLoader stays a no-op.
     */
    protected void setAdapter(androidx.cursoradapter.widget.SimpleCursorAdapter adapter)
    {
        try
        {
            cursorAdapter = adapter;
            setListAdapter(cursorAdapter);
            // The adapter may hold no cursor yet, in which case the footer is hidden.
            updateEmptyView();

            loaderCallbacks = this;
        }
        catch (Exception e)
        {
            ErrorHandler.handleError(e, context);
        }
    }

    public void startLoader()
    {
        restartLoaderIfNeeded(false);
    }

    /**
     * Only destroys loader 0, never starts one; restart forces the destroy even when no loader is
     * running.
     */
    public void restartLoaderIfNeeded(boolean restart)
    {
        androidx.loader.app.LoaderManager loader = getLoaderManager();
        if (restart || loader.hasRunningLoaders())
        {
            loader.destroyLoader(0);
        }
    }

    @Override
    public void onLoaderReset(androidx.loader.content.Loader<Cursor> loader)
    {
        // Drops the adapter's cursor before the loader closes it.
        clearAdapterCursor();
    }

    public Bundle getArgsForView(View view)
    {
        int index = getPositionForView2(view);
        return getItemArgs(index);
    }

    /**
     * menuInfo must be an AdapterContextMenuInfo; its position is a list position, and getCursorAt
     * removes the header offset.
     */
    public Bundle getContextMenuArgs(ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int contextPosition = info.position;
        return getItemArgs(contextPosition);
    }

    private Bundle getItemArgs(int index)
    {
        Cursor menuCursor = getCursorAt(index);
        return CommonHelper.cursorToBundle(menuCursor);
    }

    public String getCheckedItemsKey()
    {
        return CommonHelper.getCheckedItemText(listView);
    }

    /**
     * Returns 0 when counting throws, with the error passed to ErrorHandler.
     */
    public int getCheckedCount()
    {
        try
        {
            return CommonHelper.getCheckedItemCount(this.listView);
        }
        catch (Exception e)
        {
            ErrorHandler.handleError(e, context);
        }

        return 0;
    }

    /**
     * Needs listView, which is set in onActivityCreated. Each header is not selectable and shifts every later
     * position by one.
     */
    public void addHeader(View header)
    {
        listView.addHeaderView(header, null, false);
        headerCount++;
    }

    /**
     * CursorAdapter.getItem moves the adapter's single shared cursor to the row and returns it, so
     * a later call moves the same object again.
     */
    public Cursor getCursorAt(int position)
    {
        return (Cursor) getListAdapter().getItem(toAdapterPosition(position));
    }

    /**
     * Takes the full list position, since the list view accounts for header views itself.
     */
    public long getItemIdForView(View view)
    {
        int position = getPositionForView2(view);
        return listView.getItemIdAtPosition(position);
    }

    public int getPositionForView2(View view)
    {
        return getListView().getPositionForView(view);
    }

    public int getItemCount()
    {
        return itemCount;
    }

    public void setPendingId(long pendingId, boolean keepPosition)
    {
        this.pendingId = pendingId;
        pendingKeepPosition = keepPosition;
    }

    /**
     * Passes every Cursor call to the wrapped cursor and adds only getHeaderRowCount, which
     * updateEmptyView subtracts from the shown count.
     */
    public static class HeaderRowCursor implements Cursor
    {
        private Cursor cursor;
        private int headerRowCount;

        // When the first row has id 0, every row with id 0 is counted as a header row.
        public HeaderRowCursor(Cursor cursor)
        {
            this.cursor = cursor;
            headerRowCount = 0;

            if (cursor != null)
            {
                // Counting moves the wrapped cursor, so it is left on the first row or past the
                // last; readers must position it themselves. Example: ids 0, 0, 5, 0 give
                // headerRowCount 3.
                cursor.getCount();

                if (cursor.moveToFirst())
                {
                    int idIndex = cursor.getColumnIndex("_id");

                    if (cursor.getLong(idIndex) == 0)
                    {
                        headerRowCount++;

                        while (cursor.moveToNext())
                        {
                            if (cursor.getLong(idIndex) == 0)
                            {
                                headerRowCount++;
                            }
                        }
                    }
                }
            }
        }

        public int getHeaderRowCount()
        {
            return headerRowCount;
        }

        @Override
        public int getCount()
        {
            return cursor.getCount();
        }

        @Override
        public int getPosition()
        {
            return cursor.getPosition();
        }

        @Override
        public boolean move(int offset)
        {
            return cursor.move(offset);
        }

        @Override
        public boolean moveToPosition(int position)
        {
            return cursor.moveToPosition(position);
        }

        @Override
        public boolean moveToFirst()
        {
            return cursor.moveToFirst();
        }

        @Override
        public boolean moveToLast()
        {
            return cursor.moveToLast();
        }

        @Override
        public boolean moveToNext()
        {
            return cursor.moveToNext();
        }

        @Override
        public boolean moveToPrevious()
        {
            return cursor.moveToPrevious();
        }

        @Override
        public boolean isFirst()
        {
            return cursor.isFirst();
        }

        @Override
        public boolean isLast()
        {
            return cursor.isLast();
        }

        @Override
        public boolean isBeforeFirst()
        {
            return cursor.isBeforeFirst();
        }

        @Override
        public boolean isAfterLast()
        {
            return cursor.isAfterLast();
        }

        @Override
        public int getColumnIndex(String columnName)
        {
            return cursor.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException
        {
            return cursor.getColumnIndexOrThrow(columnName);
        }

        @Override
        public String getColumnName(int columnIndex)
        {
            return cursor.getColumnName(columnIndex);
        }

        @Override
        public String[] getColumnNames()
        {
            return cursor.getColumnNames();
        }

        @Override
        public int getColumnCount()
        {
            return cursor.getColumnCount();
        }

        @Override
        public byte[] getBlob(int columnIndex)
        {
            return cursor.getBlob(columnIndex);
        }

        @Override
        public String getString(int columnIndex)
        {
            return cursor.getString(columnIndex);
        }

        @Override
        public void copyStringToBuffer(
                int columnIndex,
                CharArrayBuffer buffer)
        {
            cursor.copyStringToBuffer(columnIndex, buffer);
        }

        @Override
        public short getShort(int columnIndex)
        {
            return cursor.getShort(columnIndex);
        }

        @Override
        public int getInt(int columnIndex)
        {
            return cursor.getInt(columnIndex);
        }

        @Override
        public long getLong(int columnIndex)
        {
            return cursor.getLong(columnIndex);
        }

        @Override
        public float getFloat(int columnIndex)
        {
            return cursor.getFloat(columnIndex);
        }

        @Override
        public double getDouble(int columnIndex)
        {
            return cursor.getDouble(columnIndex);
        }

        @Override
        @TargetApi (Build.VERSION_CODES.HONEYCOMB)
        public int getType(int columnIndex)
        {
            return cursor.getType(columnIndex);
        }

        @Override
        public boolean isNull(int columnIndex)
        {
            return cursor.isNull(columnIndex);
        }

        @Override
        @Deprecated
        public void deactivate()
        {
            cursor.deactivate();
        }

        @Override
        @Deprecated
        public boolean requery()
        {
            return cursor.requery();
        }

        /**
         * Unlike the other delegating methods, close tolerates a null wrapped cursor and skips a
         * cursor that is already closed.
         */
        @Override
        public void close()
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        @Override
        public boolean isClosed()
        {
            return cursor.isClosed();
        }

        @Override
        public void registerContentObserver(ContentObserver observer)
        {
            cursor.registerContentObserver(observer);
        }

        @Override
        public void unregisterContentObserver(ContentObserver observer)
        {
            cursor.unregisterContentObserver(observer);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
            cursor.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            cursor.unregisterDataSetObserver(observer);
        }

        @Override
        public void setNotificationUri(ContentResolver cr, Uri uri)
        {
            cursor.setNotificationUri(cr, uri);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.KITKAT)
        public Uri getNotificationUri()
        {
            return cursor.getNotificationUri();
        }

        @Override
        public boolean getWantsAllOnMoveCalls()
        {
            return cursor.getWantsAllOnMoveCalls();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void setExtras(Bundle extras)
        {
            cursor.setExtras(extras);
        }

        @Override
        public Bundle getExtras()
        {
            return cursor.getExtras();
        }

        @Override
        public Bundle respond(Bundle extras)
        {
            return cursor.respond(extras);
        }
    }

    /**
     * Used in place of CursorItemListener when the host implements it and ignoreActivityCallbacks
     * is false.
     */
    public interface ContextCursorItemListener extends CursorItemListener
    {
        void onContextMenuCreate(ContextMenu menu,
                                 View view,
                                 ContextMenu.ContextMenuInfo menuInfo);

        void onCursorItemClickWithCursor(Cursor cursor,
                                         View view,
                                         int position,
                                         boolean directClick);
    }

    /**
     * Clicks reach onItemClick2 with the adapter's cursor moved to the clicked row and directClick
     * always true.
     */
    public interface CursorItemListener
    {
        void onItemClick2(Cursor cursor,
                          View view,
                          int position,
                          boolean directClick);

        void onCreateItemMenu(ContextMenu menu,
                              View view,
                              ContextMenu.ContextMenuInfo menuInfo);
    }
}
