package com.service.reports;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.ActionBarNavigator;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.security.SecureActivity;

import java.util.List;

import lib.common.util.ErrorHandler;

/**
 * The list of interested people (or of students, with the "Student" extra). It serves three
 * callers: browsing (a row opens the person), selection ("ForSelection": a row, or a person added
 * here, is returned as "_id" and "FullName"; with "ReturnVisits" the pending return visits of the
 * date in the extras are listed instead and the chosen one comes back with ReturnVisits 1) and
 * multi-selection ("ForMultiSelection": the button returns the checked ids as "ListIds" with the
 * caller's "IdParent").
 */
public class InterestedListActivity extends SecureActivity implements CursorListFragment.CursorItemListener {
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_DETAIL = 2;
    private static final String SORT_ORDER = "FullName";

    private ReportHelper.PublisherInfo session;
    private InterestedListFragment listFragment;
    private ReturnVisitListFragment returnVisitFragment;
    private ActionBarNavigator navigator;
    private boolean forSelection;
    private boolean forMultiSelection;
    private boolean student;
    private long parentId;
    private long groupId = -2L;
    private int item = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Without a caller's publisher (the settings' group editor sends none) the list is the
        // user's own, publisher 0.
        session = extras.containsKey("publishers") ? new ReportHelper.PublisherInfo(extras)
                : new ReportHelper.PublisherInfo(this, 0L, true, false);
        forMultiSelection = extras.getBoolean("ForMultiSelection", false);
        forSelection = forMultiSelection || extras.getBoolean("ForSelection", false);
        student = extras.getBoolean("Student", false);
        parentId = extras.getLong("IdParent", -2L);
        boolean returnVisits = forSelection && extras.getBoolean("ReturnVisits", false);

        super.onCreate(savedInstanceState);
        CommonHelper.setupToolbarActivity(this, R.layout.activity_interested_list,
                student ? R.string.dashboard_student_title : R.string.dashboard_interested_title, forSelection);

        if (returnVisits) {
            if (savedInstanceState == null) {
                Bundle args = new Bundle();
                args.putBoolean("ForSelection", true);
                returnVisitFragment = new ReturnVisitListFragment();
                returnVisitFragment.reinitializeWith(session, args, new CalendarDate(extras));
                getSupportFragmentManager().beginTransaction().add(R.id.container, returnVisitFragment).commit();
            } else {
                returnVisitFragment = (ReturnVisitListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
            }
        } else {
            if (savedInstanceState == null) {
                listFragment = new InterestedListFragment();
                listFragment.setArguments(extras);
                listFragment.restoreArgs(SORT_ORDER, "FullName", groupId, item, forMultiSelection);
                getSupportFragmentManager().beginTransaction().add(R.id.container, listFragment).commit();
            } else {
                listFragment = (InterestedListFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                groupId = savedInstanceState.getLong("idGroup", groupId);
                item = savedInstanceState.getInt("Item", item);
            }
            setupGroups();
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (returnVisits) {
            fab.setVisibility(View.GONE);
        } else if (forMultiSelection) {
            fab.setIcon(R.drawable.com_ic_check_white_32dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    result.putExtra("ListIds", listFragment.getCheckedItemsKey());
                    result.putExtra("IdParent", parentId);
                    setResult(RESULT_OK, result);
                    finish();
                }
            });
        } else {
            fab.setIcon(R.drawable.com_ic_plus_white_24dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addInterested();
                }
            });
        }
    }

    /**
     * The groups of interested people fill the toolbar's spinner; picking one filters the list.
     */
    private void setupGroups() {
        ReportDatabase db = new ReportDatabase(this, false);
        try {
            db.open();
            List<CommonHelper.GroupFilter> groups = db.loadGroups("interested_groups", true, R.string.no_group);
            navigator = new ActionBarNavigator(this);
            navigator.setNavigationListener(new ActionBarNavigator.OnNavigationListener() {
                @Override
                public void onItemChosen(int position, long id, boolean fromRestore) {
                    groupId = id;
                    applyFilter();
                }
            });
            navigator.setData(getTitle(), groups);
        } catch (Exception e) {
            ErrorHandler.handleError(e, this);
        } finally {
            db.close();
        }
    }

    private void applyFilter() {
        if (listFragment != null && listFragment.isAdded()) {
            listFragment.setFilterArgs(SORT_ORDER, "FullName", groupId, item);
        } else if (listFragment != null) {
            listFragment.restoreArgs(SORT_ORDER, "FullName", groupId, item, forMultiSelection);
        }
    }

    private void addInterested() {
        Intent intent = new Intent(this, InterestedDetailSave.class);
        session.putInIntent(intent);
        if (student) {
            intent.putExtra("Student", 1);
        }
        startActivityForResult(intent, REQUEST_ADD);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("idGroup", groupId);
        outState.putInt("Item", item);
    }

    @Override
    public void onItemClick2(Cursor cursor, View view, int position, boolean directClick) {
        if (forMultiSelection || cursor == null) {
            return;
        }
        Bundle row = CommonHelper.cursorToBundle(cursor);
        if (forSelection) {
            Intent result = new Intent();
            result.putExtra("_id", row.getLong("_id"));
            result.putExtra("FullName", row.getString("FullName"));
            if (returnVisitFragment != null) {
                result.putExtra("ReturnVisits", 1);
            }
            setResult(RESULT_OK, result);
            finish();
        } else {
            ReportHelper.startInterestedDetail(session, this, row.getLong("_id"), row.getString("FullName"),
                    row.getInt("Student"), row.getInt("Favorite"), REQUEST_DETAIL);
        }
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (listFragment == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.interested_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listFragment.setSortOrder(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                listFragment.setSortOrder(newText);
                return true;
            }
        });
        menu.findItem(R.id.menu_favorites).setChecked(item == 1);
        menu.findItem(R.id.menu_share).setVisible(!forSelection);
        menu.findItem(R.id.menu_export).setVisible(!forSelection);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        String title = getTitle().toString();
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_favorites:
                menuItem.setChecked(!menuItem.isChecked());
                item = menuItem.isChecked() ? 1 : 0;
                applyFilter();
                return true;
            case R.id.menu_share_names:
            case R.id.menu_share_contacts:
                listFragment.startShareTask(ShareAction.Share, menuItem.getItemId(), title, title);
                return true;
            case R.id.menu_export_names:
            case R.id.menu_export_contacts:
                listFragment.startShareTask(ShareAction.Export, menuItem.getItemId(), title, title);
                return true;
            case R.id.menu_share_gps:
                listFragment.startExportTask(ShareAction.Share, "");
                return true;
            case R.id.menu_export_gps:
                listFragment.startExportTask(ShareAction.Export, "");
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_ADD:
                if (resultCode == RESULT_OK && forSelection && !forMultiSelection && data != null) {
                    // A person added while selecting is the selection.
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                }
                // falls through
            case REQUEST_DETAIL:
                if (listFragment != null) {
                    listFragment.refreshList();
                }
                break;
        }
    }
}
