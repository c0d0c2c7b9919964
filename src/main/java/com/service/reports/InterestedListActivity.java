package com.service.reports;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.ActionBarNavigator;
import com.service.common.db.TabPagerAdapter;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.security.SecureActivity;

import java.util.List;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

/**
 * The lists of interested people (tab 0) and of students (tab 1); the "Interested" and "Student"
 * extras pick the tabs, and without either both are shown. It serves three callers: browsing (a
 * row opens the person), selection ("ForSelection": a row, or a person added here, is returned as
 * "_id" and "FullName"; with "ReturnVisits" the pending return visits of the date in the extras
 * are listed instead (tab 2) and the chosen one comes back with ReturnVisits 1) and
 * multi-selection ("ForMultiSelection": the button returns the checked ids as "ListIds" with the
 * caller's "IdParent").
 */
public class InterestedListActivity extends SecureActivity implements CursorListFragment.CursorItemListener {
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_DETAIL = 2;
    private static final int TAB_INTERESTED = 0;
    private static final int TAB_STUDENTS = 1;
    private static final int TAB_RETURN_VISITS = 2;
    private static final String SORT_ORDER = "FullName";

    private ReportHelper.PublisherInfo session;
    private ListPager pager;
    private ActionBarNavigator navigator;
    private boolean forSelection;
    private boolean forMultiSelection;
    private long parentId;
    private long groupId = -2L;
    private int item = 0;

    /**
     * One InterestedListFragment per kind of person, or the return visits to pick from.
     */
    public static class ListPager extends TabPagerAdapter {
        private final InterestedListFragment[] lists = new InterestedListFragment[2];
        private ReturnVisitListFragment returnVisits;
        private final InterestedListActivity host;

        public ListPager(InterestedListActivity activity, ViewPager viewPager, Bundle args) {
            super(activity, viewPager);
            host = activity;
            setArguments(args);
        }

        @Override
        public Fragment createFragment(int tabId) {
            if (tabId == TAB_RETURN_VISITS) {
                Bundle state = new Bundle();
                state.putBoolean("ForSelection", true);
                returnVisits = new ReturnVisitListFragment();
                returnVisits.reinitializeWith(host.session, state, new CalendarDate(args));
                return returnVisits;
            }
            Bundle state = new Bundle(args);
            state.putBoolean(InterestedListFragment.STUDENT_KEY, tabId == TAB_STUDENTS);
            InterestedListFragment list = new InterestedListFragment();
            list.setArguments(state);
            list.restoreArgs(SORT_ORDER, "FullName", host.groupId, host.item, host.forMultiSelection);
            lists[tabId] = list;
            return list;
        }

        @Override
        public void configureFragment(Fragment fragment, int tabId) {
            if (tabId == TAB_RETURN_VISITS) {
                returnVisits = (ReturnVisitListFragment) fragment;
            } else {
                lists[tabId] = (InterestedListFragment) fragment;
            }
        }

        public InterestedListFragment getCurrentList() {
            int id = getCurrentId();
            return id == TAB_RETURN_VISITS ? null : lists[id];
        }

        public void applyFilter() {
            for (InterestedListFragment list : lists) {
                if (list == null) {
                    continue;
                }
                if (list.isAdded()) {
                    list.setFilterArgs(SORT_ORDER, "FullName", host.groupId, host.item);
                } else {
                    list.restoreArgs(SORT_ORDER, "FullName", host.groupId, host.item, host.forMultiSelection);
                }
            }
        }

        public void search(String text) {
            for (InterestedListFragment list : lists) {
                if (list != null && list.isAdded()) {
                    list.setSortOrder(text);
                }
            }
        }

        public void refresh() {
            for (InterestedListFragment list : lists) {
                if (list != null && list.isAdded()) {
                    list.refreshList();
                }
            }
        }

        /** The checked ids of both lists, comma separated. */
        public String getCheckedIds() {
            String ids = "";
            for (InterestedListFragment list : lists) {
                if (list != null && list.isAdded()) {
                    ids = StringUtils.join(ids, ",", list.getCheckedItemsKey());
                }
            }
            return ids;
        }
    }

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
        parentId = extras.getLong("IdParent", -2L);
        boolean returnVisits = forSelection && extras.getBoolean("ReturnVisits", false);
        boolean both = !extras.containsKey("Interested") && !extras.containsKey("Student");
        boolean interested = both || extras.getBoolean("Interested", false);
        boolean students = both || extras.getBoolean("Student", false) || extras.getBoolean("BibleStudy", false);
        if (savedInstanceState != null) {
            groupId = savedInstanceState.getLong("idGroup", groupId);
            item = savedInstanceState.getInt("Item", item);
        }

        super.onCreate(savedInstanceState);
        CommonHelper.setupToolbarActivity(this, R.layout.com_activity_toolbar_viewpager_fab,
                interested ? R.string.dashboard_interested_title : R.string.dashboard_student_title, true);

        pager = new ListPager(this, (ViewPager) findViewById(R.id.container), extras);
        if (returnVisits) {
            pager.addTabResource(R.string.return_visits_title, TAB_RETURN_VISITS);
        } else {
            if (interested) {
                pager.addTabResource(R.string.dashboard_interested_title, TAB_INTERESTED);
            }
            if (students) {
                pager.addTabResource(R.string.dashboard_student_title, TAB_STUDENTS);
            }
            setupGroups();
        }
        pager.selectTab(interested && extras.getBoolean("BibleStudy", false) ? 1 : 0);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        if (returnVisits) {
            fab.setVisibility(View.GONE);
        } else if (forMultiSelection) {
            fab.setIcon(R.drawable.com_ic_check_white_32dp);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent result = new Intent();
                    result.putExtra("ListIds", pager.getCheckedIds());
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
     * The groups of interested people fill the toolbar's spinner; picking one filters the lists.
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
                    pager.applyFilter();
                }
            });
            navigator.setData(getTitle(), groups);
        } catch (Exception e) {
            ErrorHandler.handleError(e, this);
        } finally {
            db.close();
        }
    }

    private void addInterested() {
        Intent intent = new Intent(this, InterestedDetailSave.class);
        session.putInIntent(intent);
        intent.putExtra("Student", pager.getCurrentId() == TAB_STUDENTS ? 1 : 0);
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
            if (pager.getCurrentId() == TAB_RETURN_VISITS) {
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
        if (navigator == null) {
            return super.onCreateOptionsMenu(menu);
        }
        getMenuInflater().inflate(R.menu.interested_list, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                pager.search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                pager.search(newText);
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
        String title = pager.getCurrentTitle().toString();
        InterestedListFragment list = pager.getCurrentList();
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_favorites:
                menuItem.setChecked(!menuItem.isChecked());
                item = menuItem.isChecked() ? 1 : 0;
                pager.applyFilter();
                return true;
            case R.id.menu_share_names:
            case R.id.menu_share_contacts:
                list.startShareTask(ShareAction.Share, menuItem.getItemId(), title, title);
                return true;
            case R.id.menu_export_names:
            case R.id.menu_export_contacts:
                list.startShareTask(ShareAction.Export, menuItem.getItemId(), title, title);
                return true;
            case R.id.menu_share_gps:
                list.startExportTask(ShareAction.Share, "");
                return true;
            case R.id.menu_export_gps:
                list.startExportTask(ShareAction.Export, "");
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
                pager.refresh();
                break;
        }
    }
}
