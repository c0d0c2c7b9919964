/*
 * Shows the contents of one directory, local or from a Drive service, as either a detailed list or
 * an icon grid, and reports each tapped entry to the hosting activity through Callbacks. FileEntry
 * models each row and keeps a chain of parent entries, so that paths, the ".." row and saved Drive
 * ids can all be rebuilt from the entry alone. openPath, openRoot and openFolder set the root and
 * current directory, then navigateTo or forceReload call loadEntries. loadEntries fills the shared
 * entries list through a delayed handler post for local files or an asynchronous Drive task, and
 * then refreshList sorts, updates the footer count and applies any pending selection. onCreate
 * must run before onCreateView and before any load, because it creates the context, the adapters
 * and the handler that the later steps use.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.FileListActivity.SortMode;
import com.service.common.db.ImageLoader;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileExportUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A list fragment for display a list of files. clicking on a file will "open"
 * it. Attach your activity to {@link Callbacks} to get notified of these clicks.
 */
public class FileListFragment extends androidx.fragment.app.Fragment {

    /**
     * A callback interface that all activities hosting this fragment must
     * implement. This mechanism allows fragments to communicate with their
     * container.
     */
    public interface Callbacks {
        /**
         * Callback for when an entry of the list is selected.
         */
        void onFileSelected(FileListFragment source, FileEntry current, FileEntry selected);
    }

    /**
     * A no-op implementation of the callbacks, used while no activity is attached.
     */
    public static Callbacks NO_OP_CALLBACKS = new Callbacks() {
        // Ignores every selection, so clicks or loads that finish after onDetach go nowhere.
        @Override
        public void onFileSelected(FileListFragment fragment, FileEntry current, FileEntry selected) {
        }
    };

    /**
     * Captured in onCreate and used later for resource strings in the footer and the empty hint.
     */
    private Context context;

    /**
     * Orders entries so a load-more marker sorts after every other entry and a ".." entry sorts
     * before every other entry; the rest follow the mode and direction. The fragment changes the
     * mode and direction in place through setSort and applySort.
     */
    public static class FileComparator implements Comparator<FileEntry> {
        /**
         * The mode picks which compare helpers run in compare; a mode with no case there leaves
         * only the parent and load-more rules.
         */
        protected SortMode sortMode;

        /**
         * When false, each helper negates its own result, but the parent and load-more rules keep
         * their order.
         */
        protected boolean ascending;

        public FileComparator(SortMode sort, boolean ascending) {
            this.sortMode = sort;
            this.ascending = ascending;
        }

        /**
         * Acts only when update is still 0, so an earlier decision, such as the parent rule, is
         * passed through unchanged. A timestamp of 100 against 200 gives -1, or 1 when descending.
         */
        private int compareDate(FileEntry item1, FileEntry item2, int update) {
            if (update == 0) {
                update = Long
                        .valueOf(item1.lastModified)
                        .compareTo(
                                item2.lastModified);
                if (!ascending)
                    update = -update;
            }
            return update;
        }
        /**
         * Puts directories before files, then compares names without case. Descending negates both
         * steps, so in that direction directories come after files: a directory against a file
         * gives -1, which becomes 1.
         */
        private int compareName(FileEntry item1, FileEntry item2, int update) {
            if (update == 0) {
                update = Boolean
                        .compare(item2.isDirectory,
                                item1.isDirectory);
                if (update == 0)
                    update  = item1.name.compareToIgnoreCase(item2.name);

                if (!ascending)
                    update = -update;
            }
            return update;
        }

        /**
         * Acts only on a tie so far; a size of 10 against 20 gives -1, or 1 when descending.
         */
        private int compareSize(FileEntry item1, FileEntry item2, int update) {
            if (update == 0) {
                update = Long.valueOf(item1.size)
                        .compareTo(item2.size);
                if (!ascending)
                    update = -update;
            }
            return update;
        }

        /**
         * Each helper returns its input unchanged once it is non-zero, so chaining helpers gives a
         * primary key with tie-breakers.
         */
        @Override
        public int compare(FileEntry item1, FileEntry item2) {
            // The load-more checks come first, so a load-more marker sorts last even against a
            // ".." entry.
            if (item2.isLoadMore)
                return -1;
            if (item1.isLoadMore)
                return 1;
            // For parents, these are always on top no matter what.
            int update = Boolean
                    .compare(item2.isParent,
                            item1.isParent);
            // At this point update is -1 or 1 if exactly one entry is "..", and 0 otherwise.
            switch (sortMode) {
                case NOME:
                    update = compareName(item1, item2, update);
                    break;
                // Equal dates fall through to the name order as a tie-breaker.
                case DATA:
                    update = compareDate(item1, item2, update);
                    update = compareName(item1, item2, update);
                    break;
                // Equal sizes fall through to the name order, so files of the same size stay
                // alphabetical.
                case TAMANHO:
                    update = compareSize(item1, item2, update);
                    update = compareName(item1, item2, update);
                    break;
            }
            return update;
        }

    }

    /**
     * A unit of the file browser; models both an actual file system file or
     * directory, an optional entry denoting the parent directory (".."),
     * and a marker for loading more entries ("...").
     */
    public static class FileEntry {
        /**
         * The display name; ".." for the parent row and "..." for the load-more marker.
         */
        public String name;

        /**
         * Lower-cased so the adapters can match extensions with plain equals; empty for
         * directories and ".." rows.
         */
        public String extension;

        public boolean isDirectory;

        /**
         * Set only by the two-argument constructor; loadEntries and updateFooter expect it to be
         * the last entry.
         */
        public boolean isLoadMore;

        /**
         * Marks the ".." row, whose parent field is the directory being listed and not the
         * directory it leads to.
         */
        public boolean isParent;

        /**
         * The Drive id, set only by the Drive constructor; saveTo stores it together with the ids
         * of every ancestor.
         */
        public String driveId;

        public long size;

        public long lastModified;

        /**
         * Built from the parent's file plus the name, or just the name for an entry with no
         * parent, unless the File constructor replaces it.
         */
        protected File file;

        /**
         * The entry one level up; null marks the top of the chain. Path building, selectParentOf
         * and saveTo all walk this chain.
         */
        private FileEntry parent;

        /**
         * Every public constructor goes through here, so each entry gets a file path and a parent
         * link in the same way.
         */
        private FileEntry(String name, long lastModified, long size,
                         boolean isDir, boolean isParent, FileEntry parent) {
            this.name = name;
            // Directories and ".." rows get an empty extension; other names go through
            // getFileExtension.
            extension = (isDir || isParent) ? "" : FileExportUtils
                    .getFileExtension(name).toLowerCase();
            this.lastModified = lastModified;
            this.size = size;
            isDirectory = isDir;
            this.isParent = isParent;
            isLoadMore = false;
            // With no parent the name alone becomes the path, so the top of a Drive chain resolves
            // relative to the working directory.
            if (parent == null) {
                // root
                file = new File(name);
                this.parent = null;
            } else {
                // Child paths are joined to the parent's file, so the path of a deep entry depends
                // on the whole chain above it.
                file = parent.resolveChild(name);
                this.parent = parent;
            }
        }

        /**
         * Used for Drive entries; size and date come from the caller, and the path is built only
         * from names.
         */
        public FileEntry(String driveFolderId, String name, long lastModified, long size,
                         boolean isDir, FileEntry parent) {
            this(name, lastModified, size, isDir, false, parent);
            this.driveId = driveFolderId;
        }

        /**
         * Takes name, date, size and the directory flag straight from the file system.
         */
        public FileEntry(File file, FileEntry parent) {
            this(file.getName(), file.lastModified(), file.length(), file.isDirectory(), false, parent);
            // Replaces the path built from the parent with the real file. This matters at the top
            // of a chain, where the name of "/" is empty and new File(name) would not give the
            // right path.
            this.file = file;
        }

        /**
         * Creates the ".." row for the given directory; its path resolves to that directory plus
         * "..".
         */
        public FileEntry(FileEntry parent) {
            this("..", 0, 0, false, true, parent);
        }

        /**
         * Creates the "..." marker placed after a page of Drive results; it counts as load-more
         * only when the flag is true.
         */
        public FileEntry(FileEntry parent, boolean isLoadMore) {
            this("...", 0, 0, false, false, parent);
            this.isLoadMore = isLoadMore;
        }

        @Override
        public String toString() {
            return name;
        }

        public FileEntry getParent() {
            return parent;
        }

        /**
         * Children of a Drive entry also get a path under this file, even though it may not exist
         * on disk.
         */
        public File resolveChild(String path) {
            return new File(file, path);
        }

        public String getPath() {
            return file.getAbsolutePath();
        }

        /**
         * Resolves "..", "." and links, so loadEntries can compare a directory against the root
         * even when one of them is a ".." path.
         */
        public String getCanonicalPath() throws IOException {
            return file.getCanonicalPath();
        }

        public boolean exists() {
            return file.exists();
        }

        /**
         * Compares absolute paths with StringUtils.areEqual, and gives false for null, so a walk
         * that reaches the top of a chain stops matching.
         */
        public boolean isSameAs(FileEntry fileEntry) {
            return fileEntry != null && StringUtils.areEqual(getPath(), fileEntry.getPath());
        }

        /**
         * Returns whatever File.listFiles returns, which is null when the path is not a readable
         * directory.
         */
        public File[] listFiles(FilenameFilter filter) {
            return file.listFiles(filter);
        }

        /**
         * Stores the absolute path under name. For Drive entries it also stores, under name plus
         * "_Ids", this entry's id followed by each ancestor's id, joined by "•", in the order
         * driveEntryFromIds reads them back.
         */
        public void saveTo(String name, SharedPreferences.Editor editor) {
            editor.putString(name, getPath());
            if (!StringUtils.isEmpty(driveId)) {
                StringBuilder driveIds = new StringBuilder();
                driveIds.append(driveId);
                // Walks up to the top of the chain, so /a/b with ids B and A is stored as "B•A".
                FileEntry x = getParent();
                while (x != null) {
                    driveIds.append("•").append(x.driveId);
                    x = x.getParent();
                }
                editor.putString(name.concat("_Ids"), driveIds.toString());
            }
        }
    }

    /**
     * Recurses up to the file-system root and builds the chain from the top down, so the returned
     * entry has a parent entry for every ancestor directory.
     */
    private static FileEntry buildEntryChain(File file) {
        if (file == null)
            return null;
        return new FileEntry(file, buildEntryChain(file.getParentFile()));
    }

    /**
     * Pairs the innermost path component with driveIds[0] and each parent with the next id. The
     * chain stops when either the path or the ids run out, so "/x/y" with "Y•X" yields y(Y) under
     * x(X). Every level is built as a directory with zero size and date.
     */
    private static FileEntry buildDriveChain(File file, String[] driveIds, int i) {
        if (file == null || i >= driveIds.length)
            return null;
        return new FileEntry(driveIds[i], file.getName(), 0, 0, true, buildDriveChain(file.getParentFile(), driveIds, i + 1));
    }

    /**
     * Rebuilds an entry with its full parent chain from a path string, such as one stored by
     * saveTo.
     */
    public static FileEntry entryFromPath(String path) {
        return buildEntryChain(new File(path));
    }

    /**
     * Reads back the path and the "•"-joined id string written by saveTo.
     */
    public static FileEntry driveEntryFromIds(String path, String driveIds) {
        return buildDriveChain(new File(path), driveIds.split("•"), 0);
    }

    /**
     * Adapter that shows the entries as a detailed list with date and size.
     */
    private static class DetailAdapter extends ArrayAdapter<FileEntry> {

        /**
         * Resolved once per adapter from the context's settings, together with the time format,
         * and used to write the "date  •  time" line of each file row.
         */
        private final DateFormat dateFormat;

        private final DateFormat timeFormat;

        /**
         * Set through setFileFilter; when null, image files show a fixed icon and the ".." row
         * keeps its resource icon.
         */
        protected ImageLoader imageLoader;

        /**
         * Also set through setFileFilter; when true, image files get the fixed image icon even if
         * a loader is present.
         */
        protected boolean thumbnailsDisabled;

        private Context context;

        private final int layoutRes;

        /**
         * The layout resource doubles as the row layout that getView inflates itself.
         */
        public DetailAdapter(Context context,
                             int textViewResourceId, List<FileEntry> objects) {
            super(context, textViewResourceId, objects);
            layoutRes = textViewResourceId;
            this.context = context;
            dateFormat = DateUtils.getDateFormat(context);
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        /**
         * Rows are recycled, so each branch below sets every text field and visibility again;
         * otherwise values from an earlier row would show through.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated through the Activity's inflater, which means the adapter must
            // be built with an Activity context, as initAdapters does.
            if (convertView == null) {
                convertView = ((Activity) context)
                        .getLayoutInflater().inflate(layoutRes, parent,
                                false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView
                        .findViewById(ids.icon);
                viewHolder.primaryText = (TextView) convertView
                        .findViewById(ids.primaryText);
                viewHolder.titleText = (TextView) convertView
                        .findViewById(android.R.id.text1);
                viewHolder.dateText = (TextView) convertView
                        .findViewById(ids.dateText);
                viewHolder.sizeText = (TextView) convertView
                        .findViewById(ids.sizeText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The ViewHolder avoids calling findViewById again on a recycled row.
            FileEntry fileEntry = getItem(position);
            // The ".." row shows its name in titleText and hides the date and size.
            if (fileEntry.isParent) {
                viewHolder.primaryText.setText("");
                viewHolder.titleText.setText(fileEntry.name);
                viewHolder.dateText.setText("");
                viewHolder.dateText.setVisibility(View.GONE);
                viewHolder.sizeText.setText("");
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.icon.setImageResource(drawable.folderUp);
                if (imageLoader != null)
                    imageLoader.bindImageView("up", viewHolder.icon);
            } else if (fileEntry.isLoadMore) {
                viewHolder.primaryText.setText("");
                viewHolder.titleText.setText(context.getString(strings.loadMore));
                viewHolder.dateText.setText("");
                viewHolder.dateText.setVisibility(View.GONE);
                viewHolder.sizeText.setText("");
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.icon.setImageResource(drawable.loadMoreIcon);
            } else if (fileEntry.isDirectory) {
                viewHolder.primaryText.setText("");
                viewHolder.titleText.setText(fileEntry.name);
                viewHolder.dateText.setText("");
                viewHolder.dateText.setVisibility(View.GONE);
                viewHolder.sizeText.setText("");
                viewHolder.sizeText.setVisibility(View.GONE);
                viewHolder.icon
                        .setImageResource(drawable.directoryIcon);
            } else {
                // Only plain files fill primaryText and show date and size; the other row kinds
                // use titleText.
                viewHolder.primaryText.setText(fileEntry.name);
                viewHolder.titleText.setText("");
                // lastModified is in epoch milliseconds; the Calendar turns it into a Date for the
                // two formats.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fileEntry.lastModified);
                Date date = calendar.getTime();
                // Yields text such as the date, two spaces, a bullet, two spaces, and then the
                // time.
                viewHolder.dateText.setText( dateFormat
                        .format(date)
                        .concat("  •  ")
                        .concat(timeFormat.format(date)));
                viewHolder.dateText.setVisibility(View.VISIBLE);
                viewHolder.sizeText.setText(FileExportUtils
                        .formatFileSize(fileEntry.size, true));
                viewHolder.sizeText.setVisibility(View.VISIBLE);
                // The icon is picked from the lower-cased extension; anything not listed gets the
                // generic icon.
                if (fileEntry.extension.equals("xls")
                        || fileEntry.extension.equals("xlsx")) {
                    viewHolder.icon
                            .setImageResource(drawable.spreadsheetIcon);
                } else if (fileEntry.extension.equals("pdf")) {
                    viewHolder.icon
                            .setImageResource(drawable.pdfIcon);
                } else if (fileEntry.extension.equals("kml")) {
                    viewHolder.icon
                            .setImageResource(drawable.kmlIcon);
                } else if (fileEntry.extension.equals("png")
                        || fileEntry.extension.equals("bmp")
                        || fileEntry.extension.equals("jpeg")
                        || fileEntry.extension.equals("jpg")
                        || fileEntry.extension.equals("gif")
			|| fileEntry.extension.equals("webp")) {
                    // Thumbnails are loaded from the file path, which holds only for entries with
                    // a local path.
                    if (thumbnailsDisabled
                            || imageLoader == null){
                        viewHolder.icon
                                .setImageResource(drawable.imageIcon);
                    }else {
                        imageLoader.displayImage(
                                fileEntry.file.toString(),
                                viewHolder.icon);
                    }
                } else if (fileEntry.extension.equals("dat")) {
                    viewHolder.icon
                            .setImageResource(drawable.datIcon);
                } else {
                    viewHolder.icon
                            .setImageResource(drawable.genericIcon);
                }
            }

            return convertView;
        }
    }

    /**
     * The grid's adapter over the same entries list; it shows only an icon and one label per cell.
     */
    private static class IconAdapter extends ArrayAdapter<FileEntry> {

        protected ImageLoader imageLoader;

        protected boolean thumbnailsDisabled;

        private final Context context;

        private final int layoutRes;

        public IconAdapter(Context context,
                           int textViewResourceId, List<FileEntry> objects) {
            super(context, textViewResourceId, objects);
            layoutRes = textViewResourceId;
            this.context = context;

        }

        /**
         * Uses the same ViewHolder and icon rules as DetailAdapter, but fills only the icon and
         * primaryText.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = ((Activity) context)
                        .getLayoutInflater().inflate(layoutRes, parent,
                                false);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView
                        .findViewById(ids.icon);
                viewHolder.primaryText = (TextView) convertView
                        .findViewById(ids.primaryText);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            FileEntry fileEntry = getItem(position);
            if (fileEntry.isParent) {
                // The ".." cell shows the upFolder string in parentheses instead of the name.
                viewHolder.primaryText.setText("(".concat(context.getString(strings.upFolder)).concat(")"));
                viewHolder.icon.setImageResource(drawable.folderUp);
                if (imageLoader != null)
                    imageLoader.bindImageView("up",viewHolder.icon);
            } else if (fileEntry.isLoadMore) {
                viewHolder.primaryText.setText(context.getString(strings.loadMore));
                viewHolder.icon.setImageResource(drawable.loadMoreIcon);
            } else if (fileEntry.isDirectory) {
                viewHolder.primaryText.setText(fileEntry.name);
                viewHolder.icon
                        .setImageResource(drawable.directoryIcon);
            } else {
                // File labels drop the extension; the icon still shows the type.
                viewHolder.primaryText.setText(FileExportUtils.stripFileExtension(fileEntry.name));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(fileEntry.lastModified);
                if (fileEntry.extension.equals("xls")
                        || fileEntry.extension.equals("xlsx")) {
                    viewHolder.icon
                            .setImageResource(drawable.spreadsheetIcon);
                } else if (fileEntry.extension.equals("pdf")) {
                    viewHolder.icon
                            .setImageResource(drawable.pdfIcon);
                } else if (fileEntry.extension.equals("kml")) {
                    viewHolder.icon
                            .setImageResource(drawable.kmlIcon);
                } else if (fileEntry.extension.equals("png")
                        || fileEntry.extension.equals("bmp")
                        || fileEntry.extension.equals("jpeg")
                        || fileEntry.extension.equals("jpg")
                        || fileEntry.extension.equals("gif")
                        || fileEntry.extension.equals("webp")) {
                    if (thumbnailsDisabled
                            || imageLoader == null){
                        viewHolder.icon
                                .setImageResource(drawable.imageIcon);
                    }else {
                        imageLoader.displayImage(
                                fileEntry.file.toString(),
                                viewHolder.icon);
                    }
                } else if (fileEntry.extension.equals("dat")) {
                    viewHolder.icon
                            .setImageResource(drawable.datIcon);
                } else {
                    viewHolder.icon
                            .setImageResource(drawable.genericIcon);
                }
            }

            return convertView;
        }
    }


    /**
     * When set, onActivityCreated adds side padding to the root view.
     */
    protected boolean padContent;
    /**
     * Chooses the listPadding dimension or zero, and only matters while padContent is true.
     */
    protected boolean useDefaultPadding = true;
    protected ListView listView;
    protected GridView gridView;
    /**
     * The count shown in the footer, excluding the ".." and load-more rows; updateFooter rewrites
     * it on each refresh.
     */
    protected int visibleFileCount;

    /**
     * Holds looked-up child views on a recycled row through setTag; the grid layout fills only
     * icon and primaryText.
     */
    private static class ViewHolder {

        TextView titleText;

        ImageView icon;

        TextView primaryText;

        TextView dateText;

        TextView sizeText;
    }

    /**
     * Both adapters wrap the same entries list created in initAdapters, so sorting through either
     * one reorders what both views show.
     */
    private DetailAdapter detailAdapter;

    private IconAdapter iconAdapter;

    /**
     * The lower-cased suffixes that the filter in setFileFilter tests names against.
     */
    private String[] fileExtensions;

    private FileComparator sortComparator;

    /**
     * The one list behind both adapters; loadEntries and the Drive listeners change it directly,
     * and refreshList then notifies the adapters.
     */
    private List<FileEntry> entries;

    private TextView emptyText = null;

    /**
     * Null until setFileFilter is called with non-zero flags, in which case listFiles returns
     * every entry.
     */
    private FilenameFilter fileFilter;

    /**
     * Lives in the list footer only, so the count is not shown in grid mode.
     */
    private TextView footerCountText;

    private boolean showEmptyHint = true;

    /**
     * Records the last tapped position; it is not read elsewhere in this class.
     */
    int clickedPosition;

    /**
     * The directory being listed; null after reset, which makes loadEntries produce an empty list.
     */
    FileEntry currentDir;

    /**
     * Set by openFolder; loadEntries leaves out the ".." row when the current directory's
     * canonical path equals this one.
     */
    FileEntry rootDir;

    /**
     * The token for the next Drive page; navigateTo and reset clear it, and each successful
     * listing stores the next one.
     */
    private String pageToken;

    /**
     * Created in onCreate on the calling thread's looper; runs the delayed list clears and the
     * local directory reads.
     */
    private Handler handler;

    /**
     * Position of the activated entry, or -1 when none is activated.
     */
    private int checkedPosition = -1;

    /**
     * An entry to check and scroll to after the next refreshList, matched by path; set by
     * selectParentOf.
     */
    private FileEntry pendingSelection = null;

    /**
     * True while forceReload is loading the next Drive page, so results are appended instead of
     * replacing the list.
     */
    private boolean refreshing = false;

    /**
     * A listener to handle clicks on the items of this list.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        // Exceptions from the host's handler are caught here and passed to ErrorHandler.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            try {
                clickedPosition = position;
                // The position indexes entries directly; the list footer is added as not
                // selectable.
                FileEntry item = entries.get(position);
                // The ".." entry's parent is the current directory, so both arguments here are the
                // current directory's parent. In /a/b, tapping ".." reports /a as both current and
                // selected.
                if (item.isParent) {
                    callbacks.onFileSelected(FileListFragment.this,
                            currentDir.getParent(), item.getParent().getParent());
                } else {
                    callbacks.onFileSelected(FileListFragment.this,
                            currentDir, item);
                }
            } catch (Exception e) {
                ErrorHandler.handleError(e, getActivity());
            }
        }
    };

    /**
     * Replaced by the activity in onAttach and reset in onDetach.
     */
    private Callbacks callbacks = NO_OP_CALLBACKS;

    /**
     * Only records the mode set through setListMode; the views are switched there.
     */
    private boolean listMode = true;

    /**
     * When set, loadEntries lists from Drive instead of the local file system.
     */
    private DriveBackup driveService = null;

    /**
     * Both branches work asynchronously and report failures through ErrorHandler; results reach
     * the views only through refreshList.
     */
    private void loadEntries() {
        try {
            if (driveService != null) {
                // For a fresh listing the old rows are cleared only if the Drive result takes
                // longer than 200 ms, so a fast reply swaps the rows without an empty flash.
                if (!refreshing)
                    handler.postDelayed(new Runnable () {
                        @Override
                        public void run() {
                            entries.clear();
                            updateFooter();
                            detailAdapter.notifyDataSetChanged();
                            iconAdapter.notifyDataSetChanged();
                        }
                    }, 200);
                // With no network, or no current directory, no listing starts, though the delayed
                // clear above may still empty the list.
                Context context = getContext();
                if (currentDir != null && CommonHelper.isNetworkAvailable(context, true)) {
                    // Requests one page for the current directory's Drive id, starting at
                    // pageToken, which is null for the first page.
                    com.google.android.gms.tasks.Task<DriveBackup.PageResult> task = driveService.listDriveFiles(currentDir, currentDir.driveId, pageToken, true);
                    task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<DriveBackup.PageResult>() {
                                     @Override
                                     public void onSuccess(DriveBackup.PageResult result) {
                                         // When loading more, drop the trailing load-more entry and append
                                         if (refreshing) {
                                             // Assumes the last entry is the load-more marker
                                             // added with the previous page.
                                             entries.remove(entries.size()-1);
                                         } else {
                                             // Cancels the pending delayed clear, and anything
                                             // else posted to this handler, before replacing the
                                             // rows.
                                             handler.removeCallbacksAndMessages(null);
                                             entries.clear();
                                         }
                                         // Kept for the next forceReload.
                                         pageToken = result.nextPageToken;
                                         entries.addAll(result.files);
                                         refreshList();
                                     }
                                 }
                    );
                    // On failure the error goes to the Drive service's recovery with request code
                    // 1020.
                    task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
                               @Override
                               public void onFailure(Exception e) {
                                   driveService.handleUserRecovery(e, 1020);
                                   // If nothing was listed, a single ".." row is added so the view
                                   // is not left empty.
                                   if (entries.size() == 0) {
                                       entries.add(new FileEntry(currentDir));
                                       refreshList();
                                   }
                               }
                           }
                    );
                }
            }else{
                // Local listing also runs 200 ms later on the handler, on the handler's thread,
                // and rebuilds the whole list each time.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entries.clear();
                            if (currentDir != null) {
                                // Requires rootDir to be set whenever currentDir is, as openFolder
                                // does; the paths are compared in canonical form.
                                if (!currentDir.getCanonicalPath().equals(rootDir.getCanonicalPath()))
                                    entries.add(new FileEntry(currentDir));
                                // Directories always pass the filter set up in setFileFilter;
                                // files pass only by extension.
                                File[] files = currentDir
                                        .listFiles(fileFilter);
                                // listFiles gives null for an unreadable or missing directory,
                                // which leaves only the ".." row.
                                if (files != null) {
                                    for (int i = 0; i < files.length; i++) {
                                        File file = files[i];
                                        entries.add(new FileEntry(
                                                file, currentDir));
                                    }
                                }
                            }
                            // Also runs when currentDir is null, so the views show the emptied
                            // list.
                            refreshList();
                        } catch (Exception ex) {
                            ErrorHandler.handleError(ex, getActivity());
                        }
                    }
                }, 200);
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, getActivity());
        }
    }

    /**
     * Must run before onCreateView sets the adapters and before any load touches entries.
     */
    private void initAdapters() {
        entries = new ArrayList<>();
        // Passes the activity because the adapters cast their context to Activity to inflate rows.
        detailAdapter = new DetailAdapter(getActivity(), layout.detailItem,
                entries);
        iconAdapter = new IconAdapter(getActivity(), layout.iconItem,
                entries);
        // Starts sorted by name, ascending, until setSort or toggleSort change it.
        sortComparator = new FileComparator(FileListActivity.SortMode.NOME, true);
    }

    /**
     * Called after every change to entries so the order, the footer count and any pending
     * selection stay in step.
     */
    private void refreshList() {
        // Sort both adapters, since either layout may be in use.
        detailAdapter.sort(sortComparator);
        iconAdapter.sort(sortComparator);
        detailAdapter.notifyDataSetChanged();
        iconAdapter.notifyDataSetChanged();

        // Runs after sorting, because the count checks whether ".." is first and load-more is
        // last.
        updateFooter();

        // Searches only after sorting, so the found index matches what the views show.
        if (pendingSelection != null) {
            int position = 0;
            Iterator<FileEntry> iterator = entries.iterator();
            // Counts positions until the first entry with the same path as pendingSelection.
            while (iterator.hasNext() && !iterator.next().isSameAs(pendingSelection))
                position++;
            // After the check and scroll the request is cleared, so it applies to one refresh
            // only.
            setCheckedPosition(position);
            scrollToPosition(position);
            pendingSelection = null;
        }
    }

    /**
     * With entries [.., a, b, c, d, ...(load more)] the count is 6 - 1 - 1 = 4, so the footer is
     * shown.
     */
    private void updateFooter(){
        visibleFileCount = 0;
        if (footerCountText != null){
            if (entries != null){
                visibleFileCount = entries.size();
                // Assumes ".." can only be first and load-more only last, which the comparator
                // ensures after sorting.
                if (entries.size() > 0) {
                    if (entries.get(0).isParent)
                        visibleFileCount--;
                    if (entries.get(entries.size() - 1).isLoadMore)
                        visibleFileCount--;
                }
            }
            // The footer shows a count only when more than three real entries are listed;
            // otherwise it is hidden but keeps its space.
            int visibility = visibleFileCount > 3 ? View.VISIBLE : View.INVISIBLE;
            if (visibility == View.VISIBLE)
                footerCountText.setText(context.getResources().getString(
                        strings.fileCount, visibleFileCount));
            footerCountText.setVisibility(visibility);
        }
    }

    /**
     * Sorting through ArrayAdapter.sort also notifies the views; the return value simply echoes
     * the direction.
     */
    private boolean applySort(SortMode mode, boolean ascending) {
        sortComparator.sortMode = mode;
        sortComparator.ascending = ascending;
        detailAdapter.sort(sortComparator);
        iconAdapter.sort(sortComparator);
        return ascending;
    }

    /**
     * Null checks allow a call before onCreateView, such as from openPath.
     */
    public void clearSelections() {
        if (listView != null)
            listView.clearChoices();
        if (gridView != null)
            gridView.clearChoices();
    }

    /**
     * With Drive this fetches the next page using the stored pageToken; for local files it reloads
     * the same directory.
     */
    public void forceReload(){
        refreshing = true;
        loadEntries();
    }

    /**
     * The mode last set through setListMode, list by default.
     */
    public boolean isListMode() {
        return listMode;
    }

    /**
     * Padding goes on the root view, so the list and the grid are both inset.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs getView, so it depends on onCreateView having returned a view.
        if (padContent){
            int padding = useDefaultPadding ? (int) getResources().getDimension(dimen.listPadding) : 0;
            getView().setPadding(padding, 0, padding, 0);
        }
    }

    public void setMultipleChoice(boolean checkMode) {
        // true enables single choice on both views and false turns choice off. Needs the views
        // built by onCreateView.
        listView.setChoiceMode(checkMode ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
        gridView.setChoiceMode(checkMode ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }



    /**
     * Fails fast when the host activity cannot receive selections.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        // Replaces NO_OP_CALLBACKS; onDetach puts it back.
        callbacks = (Callbacks) activity;

    }

    /**
     * Sets the file that is currently activated.
     */
    public void setCheckedPosition(int position) {
        checkedPosition = position;
        // The counts are checked per view, because the list also counts its footer and the two
        // views can differ.
        if (checkedPosition != ListView.INVALID_POSITION) {
            if (checkedPosition < listView.getCount())
                listView.setItemChecked(checkedPosition, true);
            if (checkedPosition < gridView.getCount())
                gridView.setItemChecked(checkedPosition, true);
        }
    }

    /**
     * Calling openPath after this makes it open a Drive root instead of a local path.
     */
    public void setDriveService(DriveBackup driveBackup) {
        driveService = driveBackup;
    }

    /**
     * Sets pendingSelection to the child of selectedFile that leads down to currentDir. With
     * current /a/b/c and selected /a, the walk moves from /a/b/c to /a/b, whose parent is /a, so
     * /a/b is selected after the next refresh.
     */
    public boolean selectParentOf(FileEntry selectedFile, FileEntry currentDir) {
        pendingSelection = null;
        // Opening the same directory selects nothing, and the method returns false.
        if (!selectedFile.isSameAs(currentDir)) {
            pendingSelection = currentDir;
            // If selectedFile is not an ancestor, the walk goes past the top of the chain, ends at
            // null, and the method returns false.
            while (pendingSelection != null && !selectedFile.isSameAs(pendingSelection.getParent()))
                pendingSelection = pendingSelection.getParent();
        }
        // A true result means a pending selection awaits the next refreshList.
        return pendingSelection != null;
    }

    /**
     * Moves both views to the same position, so switching modes keeps the place; needs
     * onCreateView to have run.
     */
    public void scrollToPosition(int position) {
        gridView.setSelection(position);
        listView.setSelection(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates context, adapters and handler. onCreateView binds the adapters and loadEntries posts to
        // handler, so this must run before either.
        super.onCreate(savedInstanceState);
        context = getContext();
        initAdapters();
        handler = new Handler();
    }

    /**
     * Only stores the order; it takes effect at the next refreshList, unlike toggleSort, which
     * sorts at once.
     */
    public void setSort(SortMode mode, boolean ascending) {
        sortComparator.sortMode = mode;
        sortComparator.ascending = ascending;
    }

    /**
     * Before the view exists only the flag is stored; onCreateView applies it.
     */
    public void setShowEmptyHint(boolean showEmpty) {
        showEmptyHint = showEmpty;
        if (emptyText != null)
            emptyText.setText(showEmpty ? context.getString(strings.emptyListHint) : "");
    }

    /**
     * The shared empty-text view is attached only to the visible view. The hidden one stays
     * INVISIBLE, not GONE, so it keeps its layout.
     */
    public void setListMode(boolean listMode) {
        this.listMode = listMode;
        // Needs the views from onCreateView.
        if (listMode){
            listView.setEmptyView(emptyText);
            gridView.setEmptyView(null);
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.INVISIBLE);
        }else{
            listView.setEmptyView(null);
            gridView.setEmptyView(emptyText);
            listView.setVisibility(View.INVISIBLE);
            gridView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both views are created and bound here; setListMode decides which one is shown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(layout.fileList, container, false);
        listView = (ListView)view.findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setAdapter(detailAdapter);
        listView.setOnItemClickListener(itemClickListener);
        // The footer holds the count text that updateFooter fills.
        View footer = inflater.inflate(layout.footer,null);
        footerCountText = (TextView)footer.findViewById(ids.footerCount);
        // Not selectable, so it does not take part in choice or selection.
        listView.addFooterView(footer,null,false);

        // The grid shares the click listener, so taps report the same positions into entries.
        gridView = (GridView)view.findViewById(ids.gridView);
        gridView.setAdapter(iconAdapter);
        gridView.setFastScrollEnabled(true);
        gridView.setOnItemClickListener(itemClickListener);
        gridView.setVisibility(View.VISIBLE);

        // Starts unattached to either view; setListMode assigns it as the empty view.
        emptyText = (TextView)view.findViewById(android.R.id.empty);
        // Reads context, so onCreate must have run first.
        emptyText.setText(showEmptyHint ? context.getString(strings.emptyListHint) : "");

        return view;
    }

    /**
     * Restores the no-op callbacks, so late clicks or loads do nothing after the activity leaves.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Also keeps the activity from being referenced after it detaches.
        callbacks = NO_OP_CALLBACKS;
    }

    /**
     * Clears the directory and paging state, so the next load shows an empty list.
     */
    public void reset() {
        // With currentDir null, the local loader adds no entries and the Drive loader starts no
        // listing.
        currentDir = null;
        pageToken = null;
        clearSelections();
        refreshing = false;
        loadEntries();
    }

    /**
     * Starts a fresh, non-appending load of the given directory from its first page.
     */
    public void navigateTo(FileEntry newDir){
        currentDir = newDir;
        pageToken = null;
        refreshing = false;
        loadEntries();
    }

    /**
     * The root decides where loadEntries stops adding the ".." row.
     */
    public void openFolder(FileEntry fileEntry, FileEntry rootEntry) {
        rootDir = rootEntry;
        navigateTo(fileEntry);
    }

    /**
     * Opens a directory as its own root, so it shows no ".." row.
     */
    public void openRoot(FileEntry newDir) {
        openFolder(newDir, newDir);
    }

    /**
     * Without a Drive service the path becomes a full local entry chain. With one, the string goes
     * to setAccountAndCheck and a top-level entry with Drive id "root" is opened.
     */
    public void openPath(String newDir) {
        clearSelections();
        FileEntry fileEntry;
        if (driveService != null) {
            driveService.setAccountAndCheck(newDir);
            // The entry has no parent, so its path is just its name and no ".." row leads above
            // it.
            fileEntry = new FileEntry("root", "Drive", 0, 0,
                    true, null);
        }else
            fileEntry = entryFromPath(newDir);
        // Opens the new entry as its own root.
        openFolder(fileEntry, fileEntry);
    }

    /**
     * Stored only when an entry is activated; onViewCreated reads the same key back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize and persist the activated item position.
        if (checkedPosition != ListView.INVALID_POSITION)
            outState.putInt("activated_position", checkedPosition);
    }

    /**
     * Runs after onCreateView, so setCheckedPosition finds both views built.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restore the previously serialized activated item position.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
            setCheckedPosition(savedInstanceState.getInt("activated_position"));
    }

    /**
     * Also hands the image loader and thumbnail setting to both adapters. Each flag bit adds
     * extensions, for example 4 | 8 = 12 gives ".xls" and ".pdf". A value of 0 changes only the
     * adapters and keeps the previous filter.
     */
    public void setFileFilter(int filterFlags, ImageLoader imageLoader, boolean thumbnailsDisabled) {
        this.detailAdapter.imageLoader = imageLoader;
        this.detailAdapter.thumbnailsDisabled = thumbnailsDisabled;
        this.iconAdapter.imageLoader = imageLoader;
        this.iconAdapter.thumbnailsDisabled = thumbnailsDisabled;
        List<String> fileExts = new ArrayList<>();
        // The value -1 is handled before the bit tests, since every bit is set in it.
        if ((filterFlags) == -1){
            fileExts.add(".");
        }else{
            // Each bit adds its suffixes independently, so flags combine by OR.
            if ((filterFlags & 4) == 4){
                fileExts.add(".xls");
            }
            if ((filterFlags & 0x40) == 64){
                fileExts.add(".xlsx");
            }
            if ((filterFlags & 8) == 8){
                fileExts.add(".pdf");
            }
            if ((filterFlags & 0x10) == 16){
                fileExts.add(".kml");
            }
            if ((filterFlags & 2) == 2){
                fileExts.add(".png");
                fileExts.add(".bmp");
                fileExts.add(".jpeg");
                fileExts.add(".jpg");
                fileExts.add(".gif");
                fileExts.add(".webp");
            }
            if ((filterFlags & 0x20) == 32){
                fileExts.add(".dat");
            }
        }
        // Zero leaves fileFilter as it was, which is null before the first non-zero call.
        if (filterFlags != 0) {
            fileExtensions = fileExts.toArray(new String[0]);
            // Reads fileExtensions when it runs, so the filter tests the array stored by the
            // latest call.
            fileFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File f = new File(dir, name);
                    // Directories pass whatever the flags are, so folders stay open for browsing.
                    if (f.isDirectory())
                        return true;
                    else {
                        // Lower-casing the name makes the test case-insensitive, so "PHOTO.JPG"
                        // matches ".jpg".
                        for (String ext : fileExtensions) {
                            if (name.toLowerCase().endsWith(ext)) {
                                return true;
                            }
                        }
                    }
                    return false;
                }
            };
        }
    }

    /**
     * Choosing the current mode again flips the direction; another mode starts ascending. It
     * returns the direction now in force and sorts at once.
     */
    public boolean toggleSort(SortMode mode) {
        // Compares against the comparator's stored mode, which setSort can also change.
        if (sortComparator.sortMode == mode) {
            boolean asc = !sortComparator.ascending;
            applySort(mode, asc);
            return asc;
        }else {
            // A new mode always starts ascending, so the method returns true.
            applySort(mode, true);
        }
        return true;
    }
}
