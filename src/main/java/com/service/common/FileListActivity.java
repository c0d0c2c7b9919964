/*
 * Hosts a FileListFragment full screen and reads its intent extras twice: once when created, to
 * decide whether the folder-picking menu item is shown, and again after creation, to set the
 * filter and the start folder. The options menu drives the fragment directly, switching between
 * list and grid and changing the sort order. Taps come back through onFileSelected, which either
 * descends into a folder or finishes with the chosen path. The fragment keeps the current folder,
 * and the activity reads it from there when the user confirms a folder.
 */
package com.service.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.service.common.db.ImageLoader;
import com.service.common.file.FileExportUtils;

import lib.common.util.StringUtils;

import java.io.File;

/**
 * Picks a file or a folder with FileListFragment. Extras: "DefaultFolder" is where browsing starts
 * (a file name starts in its folder with that file highlighted); "FilterTypeFile" holds the
 * FileListFragment.setFileFilter flags, and -1 picks a folder. The chosen path comes back in the
 * extra "FileName" with RESULT_OK.
 */
public class FileListActivity extends AppCompatActivity implements FileListFragment.Callbacks {

    /**
     * The ordinals of these constants are used in menu item ids, so reordering them changes which
     * id maps to which order.
     */
    public enum SortMode {
        NOME, DATA, TAMANHO
    }

    private static final int MENU_SELECT_FOLDER = 1;
    private static final int MENU_VIEW_MODE = 2;
    /**
     * Sort items get ids 10, 11 and 12 (base plus ordinal), which keeps them clear of the ids 1
     * and 2 of the other items.
     */
    private static final int MENU_SORT_BASE = 10;

    private FileListFragment fileList;
    private boolean pickFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the value LocalBDPreference sends to ask for a folder; any other value, or a
        // missing extra (0), picks files.
        pickFolder = getIntent().getIntExtra("FilterTypeFile", 0) == -1;
        // After a configuration change the fragment manager restores the fragment, so a new one is
        // added only on first creation; otherwise two lists would be stacked.
        fileList = (FileListFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (fileList == null) {
            fileList = new FileListFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fileList).commit();
        }
    }

    /**
     * The fragment's views exist from onStart on, so the listing is set up here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        fileList.setFileFilter(getIntent().getIntExtra("FilterTypeFile", 0), new ImageLoader(this), false);
        fileList.setListMode(true);

        String folder = getIntent().getStringExtra("DefaultFolder");
        // An empty or missing extra starts in the app's default files folder.
        File start = StringUtils.isEmpty(folder) ? FileExportUtils.getDefaultFilesDir(this) : new File(folder);
        FileListFragment.FileEntry entry = FileListFragment.entryFromPath(start.getAbsolutePath());
        // A file, or a path that does not exist, is not a directory, so browsing starts in its
        // parent; for example "/a/b/x.csv" opens "/a/b" with x.csv highlighted.
        if (!start.isDirectory()) {
            FileListFragment.FileEntry folderEntry = entry.getParent();
            // When the parent is missing too, the default files folder is used and nothing is
            // highlighted.
            if (folderEntry == null || !folderEntry.exists()) {
                folderEntry = FileListFragment.entryFromPath(FileExportUtils.getDefaultFilesDir(this).getAbsolutePath());
            } else {
                fileList.selectParentOf(folderEntry, entry);
            }
            entry = folderEntry;
        }
        // The second argument is always the filesystem root, File.separator.
        fileList.openFolder(entry, FileListFragment.entryFromPath(File.separator));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (pickFolder) {
            menu.add(Menu.NONE, MENU_SELECT_FOLDER, Menu.NONE, R.string.com_menu_select)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        // The title names the mode the item switches to: grid while in list mode, list while in
        // grid mode.
        menu.add(Menu.NONE, MENU_VIEW_MODE, Menu.NONE, fileList.isListMode() ? R.string.com_view_grid : R.string.com_view_list);
        // Sort entries: choosing the current order again flips its direction.
        menu.add(Menu.NONE, MENU_SORT_BASE + SortMode.NOME.ordinal(), Menu.NONE, R.string.com_name_2);
        menu.add(Menu.NONE, MENU_SORT_BASE + SortMode.DATA.ordinal(), Menu.NONE, R.string.com_date);
        menu.add(Menu.NONE, MENU_SORT_BASE + SortMode.TAMANHO.ordinal(), Menu.NONE, R.string.com_size);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When no folder is open yet, id 1 matches none of the checks below and goes to the
        // superclass.
        if (item.getItemId() == MENU_SELECT_FOLDER && fileList.currentDir != null) {
            finishWithPath(fileList.currentDir.getPath());
            return true;
        }
        if (item.getItemId() == MENU_VIEW_MODE) {
            fileList.setListMode(!fileList.isListMode());
            // The title is updated in place so it keeps naming the other mode after each toggle.
            item.setTitle(fileList.isListMode() ? R.string.com_view_grid : R.string.com_view_list);
            return true;
        }
        // Only ids 10 to 12 pass this check; for example 11 minus 10 gives ordinal 1, which is
        // DATA.
        if (item.getItemId() >= MENU_SORT_BASE && item.getItemId() < MENU_SORT_BASE + SortMode.values().length) {
            fileList.toggleSort(SortMode.values()[item.getItemId() - MENU_SORT_BASE]);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A folder (also the one above, through "..") is opened, with the folder just left
     * highlighted when going up; "..." loads the next page; a file is the result.
     */
    @Override
    public void onFileSelected(FileListFragment source, FileListFragment.FileEntry current, FileListFragment.FileEntry selected) {
        if (selected.isLoadMore) {
            source.forceReload();
        } else if (selected.isDirectory) {
            source.selectParentOf(selected, source.currentDir);
            source.navigateTo(selected);
        } else {
            finishWithPath(selected.getPath());
        }
    }

    /**
     * Returns the path to the caller in the "FileName" extra, the same extra LocalBDPreference
     * reads.
     */
    private void finishWithPath(String path) {
        Intent result = new Intent();
        result.putExtra("FileName", path);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
