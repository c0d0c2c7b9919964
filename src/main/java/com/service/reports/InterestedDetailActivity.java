/*
 * Shows one interested person's record in a tabbed pager: a detail page, the list of that person's
 * return visits and, when opened for one return visit, that visit's own page. The activity holds
 * the selected ids and builds the nested pager adapter, which creates and tracks the fragments by
 * page id and passes share and refresh calls on to them. Menu items, the floating button and the
 * popup or context menus branch on the current page id to start edit or add screens or to confirm
 * deletions. Results come back through onActivityResult, which reloads state, refreshes the
 * affected pages and rewrites the result intent. Ids, the favorite flag, refresh flags and the
 * result code are saved and restored, so the result given to the caller survives recreation.
 */
package com.service.reports;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.CursorListFragment.CursorItemListener;
import com.service.common.db.TabPagerAdapter;
import com.service.common.file.FileExportUtils;
import com.service.common.security.SecureActivity;
import com.service.reports.ReportHelper.PublisherInfo;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

/**
 * Implements CursorItemListener so that item clicks and context menus in the return visit list
 * call back into this activity.
 */
public class InterestedDetailActivity extends SecureActivity implements CursorItemListener {
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * RESULT_ADD_INTERESTED is sent by onAddClicked, which opens the editor with the existing
     * record's bundle. RESULT_INTERESTED_EDIT is sent by openAddRecord, which opens a blank
     * editor.
     */
    private static final int RESULT_ADD_INTERESTED = 0;
    private static final int RESULT_INTERESTED_EDIT = 1;
    private static final int RESULT_RETURNVISIT = 2;
    private static final int RESULT_RETURNVISIT_ADD = 3;
    private static final int RESULT_DETAIL_SERVICE_SHARED = 4;

    /**
     * CONTEXT_MENU_* ids go into the popup and context menus handled by onContextItemSelected.
     * MENU_* ids are added to the options menu handled by onOptionsItemSelected.
     */
    private static final int MENU_FAVORITE_SET = 2;
    private static final int CONTEXT_MENU_EDIT = 11;
    private static final int CONTEXT_MENU_DELETE = 12;
    private static final int CONTEXT_MENU_VIEW = 14;
    private static final int MENU_TO_SERVICE = 14;

    /**
     * Opened lazily by getDbHelper and closed in onDestroy.
     */
    private ReportDatabase dbHelper;
    private PublisherInfo session;
    FloatingActionButton fab;
    private long interestedId;
    private String fullName;
    private int student;
    /**
     * A non-zero value means the activity was opened for one return visit, which adds page 2 to
     * the pager.
     */
    private long returnVisitId;
    /**
     * A non-zero value means the return visit has a service record. Page 2 then disables delete
     * and can offer the service menu item.
     */
    private long serviceId;
    private boolean favorite;
    private boolean recordService;
    private String title;
    private ActionBar actionBar;
    private InterestedPagerAdapter pagerAdapter;
    private MenuItem serviceMenuItem;
    private MenuItem favoriteMenuItem;
    /**
     * These flags are copied into the result intent so the caller knows what to reload.
     */
    private boolean returnVisitRefresh = false;
    private boolean actionBarRefresh = false;
    /**
     * Starts as canceled and becomes RESULT_OK after any saved change. It is the code handed to
     * setResult.
     */
    private int resultCode = RESULT_CANCELED;
    /**
     * The return visit last picked in the list by popup, context menu or click.
     * onContextItemSelected acts on it.
     */
    private Bundle selectedBundle;

    /**
     * These stay null until onCreateOptionsMenu runs. updateMenuForTab returns early while
     * addMenuItem is null.
     */
    private MenuItem addMenuItem = null;
    private MenuItem deleteMenuItem = null;
    private MenuItem exportMenuItem = null;
    private MenuItem sendMenuItem = null;

    /**
     * Page ids are 0 for person details, 1 for the return visit list and 2 for one return visit.
     * Fragment references let calls be routed to a page, and each stays null until that page
     * exists.
     */
    public static class InterestedPagerAdapter extends TabPagerAdapter {
        private PublisherInfo session;
        public long interestedId;
        public long returnVisitId;
        private InterestedDetailFragment detailPage = null;
        private ReturnVisitListFragment returnVisitPage = null;
        private ReturnVisitDetailFragment servicePage = null;

        /**
         * The args given here are passed unchanged to the detail page in createFragment.
         */
        public InterestedPagerAdapter(AppCompatActivity activity, ViewPager pager, PublisherInfo session, Bundle args) {
            super(activity, pager);
            setArguments(args);
            this.session = session;
        }

        /**
         * The public interestedId and returnVisitId must be set before pages are created. onCreate
         * sets them right after construction and before adding tabs.
         */
        private Bundle getServiceArguments() {
            Bundle args = new Bundle();
            session.saveToBundle(args);
            args.putLong("_id", returnVisitId);

            return args;
        }

        private Bundle getInterestedArguments() {
            Bundle args = new Bundle();
            args.putLong("idInterested", interestedId);

            return args;
        }

        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    detailPage = new InterestedDetailFragment();
                    detailPage.setArguments(args);

                    return detailPage;
                case 1:
                    returnVisitPage = new ReturnVisitListFragment();
                    returnVisitPage.reinitialize(session, getInterestedArguments());

                    return returnVisitPage;
                case 2:
                    servicePage = new ReturnVisitDetailFragment();
                    servicePage.setArguments(getServiceArguments());

                    return servicePage;
                default:
                    return new Fragment();
            }
        }

        @Override
        public void configureFragment(Fragment fragment, int position) {
            switch (position) {
                case 0:
                    detailPage = (InterestedDetailFragment) fragment;
                    break;
                case 1:
                    returnVisitPage = (ReturnVisitListFragment) fragment;
                    break;
                case 2:
                    servicePage = (ReturnVisitDetailFragment) fragment;
                    break;

            }
        }

        /**
         * The detail pages share their record, while the list page exports its rows. Any other
         * page id does nothing.
         */
        public void performShareAction(FileExportUtils.ShareAction action, String name) {
            switch (getCurrentId()) {
                case 0:
                    detailPage.shareDetails(action, name);
                    break;
                case 1:
                    returnVisitPage.startExport(action, name);
                    break;
                case 2:
                    servicePage.shareDetails(action, name);
                    break;
            }
        }

        /**
         * The refresh methods do nothing if their page was never created.
         */
        public void refreshDetailList(long detailId) {
            if (detailPage != null) {
                detailPage.setItemIdAndLoad(detailId);
            }
        }

        public void refreshServiceList(long returnVisitId) {
            if (servicePage != null) {
                servicePage.setItemIdAndLoad(returnVisitId);
            }

        }

        public void refreshReturnVisitList() {
            if (returnVisitPage != null) {
                returnVisitPage.reloadIfNeeded();
            }
        }

        /**
         * Returns 0 when the list page has not been created.
         */
        public long getSelectedRecordId(View view) {
            return returnVisitPage == null ? 0 : returnVisitPage.getItemIdForView(view);
        }
    }


    /**
     * Reads the same keys from intent extras, saved state or an editor's result extras. Favorite
     * is stored as an int, and only the value 1 counts as true.
     */
    private void loadInterested(Bundle args) {
        interestedId = args.getLong("_id");
        fullName = args.getString("FullName");
        favorite = args.getInt("Favorite") == 1;

        updateFavoriteIcon();
    }

    /**
     * A value of 0 means there is no return visit or no service.
     */
    private void loadReturnVisitIds(Bundle args) {
        returnVisitId = args.getLong("idReturnVisit", 0);
        serviceId = args.getLong("idService", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("ResultOk", resultCode);
        outState.putBoolean("ReturnVisitRefresh", returnVisitRefresh);
        outState.putBoolean("ActionBarRefresh", actionBarRefresh);

        outState.putLong("_id", interestedId);
        outState.putString("FullName", fullName);
        outState.putInt("Favorite", CommonHelper.boolToInt(favorite));

        outState.putLong("idReturnVisit", returnVisitId);
        outState.putLong("idService", serviceId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        Bundle args = intent.getExtras();

        session = new PublisherInfo(args);
        recordService = args.getBoolean("RecordService", false);
        student = args.getInt("Student");

        if (!session.isFromMain()) {
            setTheme(R.style.loc_themePublisher_WithoutActionbar);
        }

        super.onCreate(savedInstanceState);

        CommonHelper.setupToolbarActivity(this,
                R.layout.com_activity_toolbar_viewpager_fab,
                R.string.dashboard_interested_title,
                true);

        // Saved state wins over the intent here, because the ids and the favorite flag may have
        // changed since launch.
        if (savedInstanceState != null) {
            returnVisitRefresh = savedInstanceState.getBoolean("ReturnVisitRefresh");
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
            resultCode = savedInstanceState.getInt("ResultOk");

            loadInterested(savedInstanceState);
            loadReturnVisitIds(savedInstanceState);
        } else {
            loadInterested(args);
            loadReturnVisitIds(args);
        }

        actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Student 0 in the intent selects the interested title, and any other value selects the
        // student title.
        title = args.getInt("Student") == 0 ? getString(R.string.dashboard_interested_title) : getString(R.string.dashboard_student_title);

        actionBar.setTitle(title);
        actionBar.setSubtitle(fullName);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // On pages 0 and 2, add is visible and the button shows a pencil, so a tap edits the
        // current record. On the list page, add is hidden and the button shows a plus, so a tap
        // adds a return visit.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (addMenuItem.isVisible()) {
                    InterestedDetailActivity.this.onAddClicked();
                } else {
                    openAddRecord();
                }
            }
        });

        ViewPager pager = findViewById(R.id.container);

        // Built from the intent extras, not from saved state, so the detail page always receives
        // the launch arguments.
        pagerAdapter = new InterestedPagerAdapter(this,
                pager,
                session,
                args);

        pagerAdapter.returnVisitId = returnVisitId;
        pagerAdapter.interestedId = interestedId;

        // With a return visit, its page is added before the list and selectTab(1) is called.
        // Without one, only the detail and list pages exist and restoreLastTab picks the tab.
        pagerAdapter.addTabResource(R.string.detail_tab_interested, 0);

        if (returnVisitId != 0) {
            pagerAdapter.addTabResource(R.string.appointment_return_visit, 2);
            pagerAdapter.addTabResource(R.string.return_visits_title, 1);

            pagerAdapter.selectTab(1);
        } else {
            pagerAdapter.addTabResource(R.string.return_visits_title, 1);

            pagerAdapter.restoreLastTab(0);

        }

        // Sets a result at once, so even an immediate back press returns the interested id.
        setResultIntent();

        // Keeps the menu titles, visibility and floating button in step with the visible page.
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int prevId, int id, boolean reload, boolean interaction) {
                updateMenuForTab(id);
            }
        });
    }

    /**
     * Loads the service bundle and reports an error if there is none. If the service belongs to a
     * different publisher than the session, it builds a session for that publisher from the
     * current one before starting the service screen.
     */
    private void openServiceDetail(long recordId) {
        Bundle args = ReportHelper.loadServiceBundle(recordId, null, this);
        if (args == null) {
            ErrorHandler.showMessage(this, R.string.record_not_found);

            return;
        }

        PublisherInfo session = this.session;

        if (session.getId() != args.getLong("idPublisher")) {
            session = new PublisherInfo(this, args.getLong("idPublisher"), this.session);
        }

        ReportHelper.startServiceDetailIfNeeded(session,
                this,
                args,
                RESULT_DETAIL_SERVICE_SHARED);
    }

    /**
     * Uses its own ReportDatabase instance, opened and closed within this call rather than the
     * shared dbHelper. Any exception is reported and counted as failure.
     */
    private boolean deleteInterested() {
        ReportDatabase reportDatabase = new ReportDatabase(this, false);
        boolean ok;

        try {
            reportDatabase.open();

            ok = reportDatabase.deleteInterested(interestedId);
        } catch (Exception e) {
            ErrorHandler.handleError(e, this);

            ok = false;
        } finally {
            reportDatabase.close();
        }

        return ok;
    }

    /**
     * Deletes through the shared helper by the bundle's "_id". Exceptions are reported and return
     * false.
     */
    private boolean deleteReturnVisit(final Bundle args) {
        boolean ok;

        try {
            ok = getDbHelper().deleteReturnVisit(args.getLong("_id"));
        } catch (Exception e) {
            ErrorHandler.handleError(e, this);

            ok = false;
        }

        return ok;
    }

    /**
     * After a successful delete, it marks the result as OK and finishes, since the record no
     * longer exists.
     */
    private void confirmDeleteInterested() {
        CommonHelper.showInfoDialog(this,
                fullName,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (deleteInterested()) {
                            finishWithResult();

                            InterestedDetailActivity.this.finish();
                        }
                    }
                }
        );
    }

    /**
     * Delete is hidden on the list page, so only pages 0 and 2 are handled. Page 2 deletes the
     * return visit this activity was opened for.
     */
    private void onDeleteClicked() {
        switch (pagerAdapter.getCurrentId()) {
            case 0:
                confirmDeleteInterested();
                break;
            case 2:
                confirmDeleteReturnVisit(getReturnVisitArgs());
                break;
        }
    }

    /**
     * If the deleted visit is the one shown on page 2, the activity finishes; otherwise only the
     * list reloads. In both cases the caller gets RESULT_OK.
     */
    private void confirmDeleteReturnVisit(final Bundle args) {
        String name = ReportHelper.getPublisherDisplayName(args, this, false);

        CommonHelper.showInfoDialog(this,
                name,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (deleteReturnVisit(args)) {
                            finishWithResult();

                            long recordId = args.getLong("_id");

                            if (recordId == returnVisitId) {
                                InterestedDetailActivity.this.finish();
                            } else {
                                pagerAdapter.refreshReturnVisitList();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Page 0 opens the editor with the current person's full record, reloaded from the database.
     * Page 2 opens the editor for the activity's own return visit.
     */
    private void onAddClicked() {
        switch (pagerAdapter.getCurrentId()) {
            case 0:
                Intent intent = new Intent(this, InterestedDetailSave.class);
                session.putInIntent(intent);

                intent.putExtras(getInterestedArgs());
                startActivityForResult(intent, RESULT_ADD_INTERESTED);
                break;
            case 2:
                startReturnVisitEdit(getReturnVisitArgs());
                break;
        }

    }

    /**
     * Page 0 starts a blank person editor that carries only Student and idGroup from the current
     * record, so the new entry takes the same type and group. Pages 1 and 2 start a new return
     * visit for this person.
     */
    private void openAddRecord() {
        switch (pagerAdapter.getCurrentId()) {
            case 0:
                Bundle interestedArgs = getInterestedArgs();
                Intent intent = new Intent(this, InterestedDetailSave.class);

                session.putInIntent(intent);

                intent.putExtra("Student", interestedArgs.getInt("Student"));
                intent.putExtra("idGroup", interestedArgs.getLong("idGroup"));

                startActivityForResult(intent, RESULT_INTERESTED_EDIT);
                break;
            case 1:
            case 2:
                intent = new Intent(this, ReturnVisitDetailSave.class);
                session.putInIntent(intent);

                intent.putExtra("idInterested", interestedId);
                intent.putExtra("FullName", fullName);

                startActivityForResult(intent, RESULT_RETURNVISIT_ADD);
                break;

        }
    }

    /**
     * Runs after the favorite field has already been flipped, so it writes the new value. A
     * successful write marks the result as OK.
     */
    private void toggleFavorite() {
        ReportDatabase db = getDbHelper();

        if (db.setInterestedFavorite(interestedId, CommonHelper.boolToInt(favorite))) {
            finishWithResult();
        }
    }

    /**
     * recordService is passed on, so the editor knows the activity was opened while recording
     * service.
     */
    private void startReturnVisitEdit(Bundle bundle) {
        ReportHelper.startReturnVisitDetail(session,
                this,
                fullName,
                bundle,
                RESULT_RETURNVISIT,
                recordService);
    }

    /**
     * Finds the tapped row's return visit id through the list page and loads its bundle, returning
     * silently if nothing is found. The popup's items go through onContextItemSelected, so one
     * handler serves both menu styles.
     */
    public void EditClickHandler(View view) {
        selectedBundle = ReportHelper.loadReturnVisitBundle(pagerAdapter.getSelectedRecordId(view), this);
        if (selectedBundle == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(this, view);

        addContextMenuItems(popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onContextItemSelected(item);
            }
        });

        popup.show();
    }

    public void HeaderClickHandler(View view) {
    }

    /**
     * Edit is always offered, with its label shortened to 22 characters. Delete is offered only
     * when the visit has no service (idService 0); otherwise a view-service item takes its place.
     */
    private void addContextMenuItems(Menu menu) {
        String title = getString(R.string.appointment_return_visit);
        String item = getString(R.string.list_item_edit, title);

        menu.add(0, CONTEXT_MENU_EDIT, 0, StringUtils.ellipsize(item, 22));

        if (selectedBundle.getLong("idService") == 0) {
            item = getString(R.string.list_item_delete, title);
            menu.add(0, CONTEXT_MENU_DELETE, 0, item);
        } else {
            item = getString(R.string.list_item_view, getString(R.string.detail_tab_service));

            menu.add(0, CONTEXT_MENU_VIEW, 0, item);
        }
    }

    @Override
    public void onItemClick2(Cursor cursor, View view, int position, boolean contextMenu) {
        selectedBundle = CommonHelper.cursorToBundle(cursor);

        startReturnVisitEdit(selectedBundle);
    }

    @Override
    public void onCreateItemMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        selectedBundle = ReportHelper.loadReturnVisitBundleFromMenu(menuInfo, this);
        if (selectedBundle == null) {
            return;
        }

        menu.setHeaderTitle(ReportHelper.getPublisherDisplayName(selectedBundle, this, false));

        addContextMenuItems(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_EDIT:
                startReturnVisitEdit(selectedBundle);

                return true;
            case CONTEXT_MENU_DELETE:
                confirmDeleteReturnVisit(selectedBundle);

                return true;
            case CONTEXT_MENU_VIEW:
                openServiceDetail(selectedBundle.getLong("idService"));

                return true;
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Does nothing before the menu exists. onCreateOptionsMenu calls it again once the item is
     * created.
     */
    private void updateFavoriteIcon() {
        if (favoriteMenuItem != null) {
            favoriteMenuItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.com_activity_detail, menu);

        addMenuItem = menu.findItem(R.id.com_menu_add);

        deleteMenuItem = menu.findItem(R.id.com_menu_delete);
        exportMenuItem = menu.findItem(R.id.com_menu_export);
        sendMenuItem = menu.findItem(R.id.com_menu_send);

        serviceMenuItem = menu.add(Menu.NONE, MENU_TO_SERVICE, deleteMenuItem.getOrder() + 1,
                getString(R.string.list_item_view, getString(R.string.detail_tab_service)));

        MenuItemCompat.setShowAsAction(serviceMenuItem, MenuItem.SHOW_AS_ACTION_NEVER);

        favoriteMenuItem = menu.add(Menu.NONE, MENU_FAVORITE_SET, Menu.NONE, R.string.pub_item_favorite);

        MenuItemCompat.setShowAsAction(favoriteMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);

        updateFavoriteIcon();
        updateMenuForTab(pagerAdapter.getCurrentId());

        return true;
    }

    @Override
    public void onDestroy() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }

        super.onDestroy();
    }

    /**
     * Page 0 edits the person and shows favorite. Page 1 switches to list mode: export is shown,
     * and add, delete and send are hidden. On page 2, delete is enabled only without a service,
     * and the service item appears only when a service exists and recordService is false.
     */
    private void updateMenuForTab(int pageId) {
        if (addMenuItem == null) {
            return;
        }

        switch (pageId) {
            case 0:
                updateMenuState(title, false);
                deleteMenuItem.setEnabled(true);

                serviceMenuItem.setVisible(false);
                favoriteMenuItem.setVisible(true);
                break;
            case 1:
                updateTitleFromResource(R.string.appointment_return_visit, true);

                exportMenuItem.setVisible(true);
                serviceMenuItem.setVisible(false);
                favoriteMenuItem.setVisible(false);
                break;
            case 2:
                updateTitleFromResource(R.string.appointment_return_visit, false);

                favoriteMenuItem.setVisible(false);

                if (serviceId == 0) {
                    deleteMenuItem.setEnabled(true);

                    serviceMenuItem.setVisible(false);
                } else {
                    deleteMenuItem.setEnabled(false);

                    serviceMenuItem.setVisible(!recordService);
                }
                break;
        }
    }

    private void updateTitleFromResource(int resourceId, boolean export) {
        String title = getString(resourceId);

        updateMenuState(title, export);
    }

    /**
     * Export mode hides add, delete and send, shows export and gives the button a plus icon.
     * Otherwise the reverse holds and the button shows a pencil. Titles are formatted from text,
     * for example the return visit label for pages 1 and 2.
     */
    private void updateMenuState(String text, boolean export) {
        addMenuItem.setTitle(getResources().getString(R.string.list_add, text));
        deleteMenuItem.setTitle(getResources().getString(R.string.list_item_delete, text));

        deleteMenuItem.setVisible(!export);
        addMenuItem.setVisible(!export);
        exportMenuItem.setVisible(export);

        sendMenuItem.setVisible(!export);

        fab.setIcon(export ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);
    }

    /**
     * Reloads from the database on every call, so it reflects the latest edits.
     */
    private Bundle getInterestedArgs() {
        return ReportHelper.loadRecordBundle(interestedId, this);
    }

    private Bundle getReturnVisitArgs() {
        return ReportHelper.loadReturnVisitBundle(returnVisitId, this);
    }

    /**
     * Opens the helper on first use, and later calls reuse it.
     */
    private ReportDatabase getDbHelper() {
        if (dbHelper == null) {
            dbHelper = new ReportDatabase(this, false, session);
            dbHelper.open();
        }

        return dbHelper;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                return true;
            case MENU_TO_SERVICE:
                openServiceDetail(serviceId);

                return true;
            case MENU_FAVORITE_SET:
                favorite = !favorite;

                updateFavoriteIcon();
                toggleFavorite();

                return true;
            case R.id.com_menu_add:
                openAddRecord();

                return true;
            case R.id.com_menu_export:
                shareRecord(FileExportUtils.ShareAction.Export);

                return true;
            case R.id.com_menu_send:
                shareRecord(FileExportUtils.ShareAction.Send);

                return true;
            case R.id.com_menu_delete:
                onDeleteClicked();

                return true;
            case R.id.com_menu_share:
                shareRecord(FileExportUtils.ShareAction.Share);

                return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * fullName is passed on as the name for shared or exported output.
     */
    private void shareRecord(FileExportUtils.ShareAction action) {
        pagerAdapter.performShareAction(action, fullName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        Bundle args = null;

        if (intent != null) {
            args = intent.getExtras();

            if (args != null && args.getBoolean("ActionBarRefresh", false)) {
                actionBarRefresh = true;

                setResultIntent();
            }
        }

        if (resultCode == RESULT_OK) {
            this.resultCode = RESULT_OK;

            switch (requestCode) {
                // The editor returned the existing person's data, so fields, subtitle and detail
                // page are reloaded from its extras.
                case RESULT_ADD_INTERESTED:
                    loadInterested(args);

                    updateFavoriteIcon();

                    actionBar.setSubtitle(fullName);

                    pagerAdapter.refreshDetailList(interestedId);

                    break;
                // A new person was saved. A detail screen is opened for the returned record and
                // this one finishes, so back leads to the caller rather than the previous person.
                case RESULT_INTERESTED_EDIT:
                    loadInterested(args);

                    ReportHelper.startInterestedDetail(session,
                            this,
                            interestedId,
                            fullName,
                            student,
                            CommonHelper.boolToInt(favorite),
                            0);

                    setResultIntent();

                    finish();


                    break;
                // When opened for a return visit, page 2 switches to the newly saved visit's "_id"
                // and resets serviceId to 0. Then, as for an edit, both pages refresh.
                case RESULT_RETURNVISIT_ADD:
                    if (returnVisitId != 0) {
                        returnVisitId = args.getLong("_id");
                        serviceId = 0L;
                    }
                    // falls through
                case RESULT_RETURNVISIT:
                    returnVisitRefresh = true;

                    pagerAdapter.refreshServiceList(returnVisitId);
                    pagerAdapter.refreshReturnVisitList();
                    break;
                // The service screen may have changed visit data, so both return visit pages
                // reload.
                case RESULT_DETAIL_SERVICE_SHARED:
                    returnVisitRefresh = true;

                    pagerAdapter.refreshServiceList(returnVisitId);
                    pagerAdapter.refreshReturnVisitList();

                    break;
            }
        }

        setResultIntent();
    }

    /**
     * Always carries the interested id. The refresh flags are added only when true, and
     * idReturnVisit only when non-zero. Each call replaces the previous result, so it is called
     * after every state change.
     */
    private void setResultIntent() {
        Intent result = new Intent();
        result.putExtra("_id", interestedId);

        if (returnVisitRefresh) {
            result.putExtra("ReturnVisitRefresh", returnVisitRefresh);
        }

        if (actionBarRefresh) {
            result.putExtra("ActionBarRefresh", actionBarRefresh);
        }

        if (returnVisitId != 0) {
            result.putExtra("idReturnVisit", returnVisitId);
        }

        setResult(resultCode, result);
    }

    /**
     * Marks success and updates the result without finishing the activity.
     */
    private void finishWithResult() {
        resultCode = RESULT_OK;
        setResultIntent();
    }
}
