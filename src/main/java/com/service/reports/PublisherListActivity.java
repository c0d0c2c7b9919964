/*
 * Shows publishers in a tabbed pager with a navigation drawer of list types, a group navigator in
 * the action bar, search, sorting, and many share, export and S-21 actions. One activity plays
 * several roles chosen by intent extras: plain browsing, single selection that returns the tapped
 * row, multi-selection that returns checked ids or drives share, print or remind flows, and a
 * report-adding mode. Drawer, group and sort changes go through reloadSorted into
 * PublisherPager.updateSelection, and month moves change the pager's CalendarDate in place before
 * the pages are refreshed. The pager records pending flags for pages not created yet and applies
 * them in configureFragment. Actions that need storage permission store their ids or view first
 * and replay them in onRequestPermissionsResult by request code, while GroupListLoader fills the
 * group navigator through loader id 0.
 */
package com.service.reports;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.NavigationDrawerFragment;
import com.service.common.db.ActionBarNavigator;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.db.TabPagerAdapter;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileExportUtils.IncomingFileLoader;
import com.service.common.file.FileExportUtils.IncomingFileLoader.LoadedFile;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.security.SecureActivity;
import com.service.common.shape.Tooltip;
import com.service.reports.ReportHelper.PublisherInfo;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.ImportPreference;
import com.service.reports.preferences.SecretaryPreference;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the listener for drawer choices, list-row clicks, the group loader, refresh
 * requests, summary card clicks and message gating, so fragments and helpers all call back into
 * this one instance.
 */
public class PublisherListActivity extends SecureActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		CursorListFragment.CursorItemListener,
		LoaderManager.LoaderCallbacks<List<GroupFilter>>,
		CommonHelper.RefreshListener, PublishersTotalFragment.CardClickListener,
		CommonHelper.MessageGate {

	/**
	 * These items are looked up in onCreateOptionsMenu; those assigned only in its month branch
	 * stay null in selection and report-add modes, which is why updateMenuForMode checks each one
	 * for null.
	 */
	private MenuItem selectMenuItem = null;
	private MenuItem shareItem = null;
	private MenuItem exportItem = null;
	private MenuItem shareReportsItem = null;
	private MenuItem exportReportsItem = null;
	private MenuItem sortItem = null;
	private MenuItem searchItem = null;
	private MenuItem s21Item;
	private MenuItem shareS21Item;

	private SearchView searchView;
	/**
	 * The six sort choices are added to the sort submenu at runtime by setupSearchAndSort, using
	 * the MENU_SORT_* constants as item ids, and checkSortItem keeps exactly one of them checked.
	 */
	private MenuItem sortNameItem;
	private MenuItem sortLastNameItem;
	private MenuItem sortBirthItem;
	private MenuItem sortBaptismItem;
	private MenuItem sortNumberItem = null;
	private MenuItem sortLastItem = null;

	private MenuItem groupsItem;
	private MenuItem restoreItem;
	/**
	 * Row the last click, context menu or row button acted on, copied into a Bundle; the open,
	 * edit, delete and disable paths read its "_id" and "FullName" later. It has not been assigned
	 * yet when onCreate builds the pager, so the pager gets null arguments.
	 */
	private Bundle currentBundle;

	/**
	 * Group navigator in the action bar; its selected position indexes groupList, so both must
	 * change together, as showGroups does.
	 */
	private ActionBarNavigator listAdapter;
	/**
	 * Null until the loader delivers a result, and also null after a failed load;
	 * getSelectedPublisher then falls back to a GroupFilter with id -2.
	 */
	private List<GroupFilter> groupList = null;
	/**
	 * Set to this activity in onCreate so restartLoader can restart loader 0 with the same
	 * callbacks.
	 */
	private LoaderManager.LoaderCallbacks<List<GroupFilter>> loaderCallbacks;
	private NavigationDrawerFragment navigationDrawer;

	private PublisherPager pager;

	/**
	 * Set when a child activity returns RefreshService; sendResult passes it on so the caller
	 * refreshes too.
	 */
	private boolean refreshService = false;
	/**
	 * Drawer id to return to when Back is released after a summary card jumped to another list; -1
	 * means there is nothing to return to.
	 */
	private int lastItemId = -1;
	/**
	 * Last share or export menu id chosen, replayed after a storage permission grant with request
	 * code 8460, 8461 or 8462.
	 */
	private int lastMenuId = -1;
	/**
	 * Becomes RESULT_OK after any data refresh and is saved across recreation, so the caller still
	 * learns of a change after the activity was rebuilt.
	 */
	private int resultCode = 0;
	/**
	 * Both sort settings are saved in the "publisher" preferences by applySort and read back in
	 * onCreate before the pager is built.
	 */
	private Boolean sortAscending = Boolean.TRUE;
	private int sortOrderId = MENU_SORT_NAME;

	/**
	 * Drawer entry whose info text shows the current month label; reloadPublishers updates it.
	 */
	private SectionItem selectedItem;

	/**
	 * Kept across recreation under "importPub" and "importRep" in the saved state.
	 */
	private Bundle importPublisher;
	private Bundle importReport;

	/**
	 * View waiting for storage permission: request 8265 retries the export and 8264 retries the
	 * share.
	 */
	private View pendingView;
	/**
	 * Taken from the "IdParent" extra and returned unchanged with the multi-selection result.
	 */
	private long parentId;

	/**
	 * onCreate sets forSelection whenever forMultiSelection is set, so each multi-selection check
	 * also passes the single-selection checks. reportsAdd marks the instance that startAddReport
	 * opens.
	 */
	private boolean forSelection = false;
	private boolean forMultiSelection = false;
	private boolean reportsAdd = false;

	/**
	 * Comma-separated ids of the checked rows, as showSelectionDialog splits them on ","; kept for
	 * dialog choices and permission replays, and saved as "listIdsChecked".
	 */
	private String pendingListIds;
	private FloatingActionButton fab;
	private MenuItem attendanceItem;
	private MenuItem thumbnailsItem = null;

	/**
	 * Set when multi-selection was started with request code 0; the check button then opens the
	 * share dialog instead of returning ids.
	 */
	private boolean selectToShare = false;
	/**
	 * For the default profile the summary tab, the extra drawer lists and the contact-based share
	 * entries are left out.
	 */
	private boolean defaultProfile;
	private String profileName;

	/**
	 * Decoded from the MODE_KEY extra; decides what the multi-selection check button does.
	 */
	private PublisherListFragment.ListMode listMode = PublisherListFragment.ListMode.Normal;
	/**
	 * False when the intent fixes a drawer entry through optionKey; the drawer is then hidden and
	 * locked, and its id is neither saved nor restored.
	 */
	private boolean drawerAllowed = true;
	/**
	 * Once true, saved as "learned_add_report3", the tooltip on the summary tab is no longer
	 * shown.
	 */
	private boolean learnedAddReport = false;

	/**
	 * Built the first time tab 2 is shown and dropped by dismissProgress, so a later visit builds
	 * a fresh one.
	 */
	private Tooltip hintPopup = null;
	/**
	 * Every change and every submit filters both list pages. Submit also clears focus so the
	 * keyboard closes, and it returns true because the query has been handled here.
	 */
	private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String newText) {
			filter(newText);
			searchView.clearFocus();
			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			filter(newText);
			return false;
		}

		private void filter(String newText) {
			pager.filterPages(newText);
		}
	};

	/**
	 * Order matters: the mode extras are read and the theme is set before super.onCreate, because
	 * a theme applies only if set before the window content is created. The drawer is set up
	 * before the pager, which reads the selected drawer item for its first tab title.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Bundle bundle = getIntent().getExtras();
		boolean showDrawer = false;
		CalendarDate calendarDate = new CalendarDate();
		int idMenuDrawer = 0;

		// profileName is assigned inside the call so later menu checks can use it; a non-default
		// profile starts with the summary tab on, unless a selection or report mode turns it off
		// below.
		defaultProfile = ReportHelper.isDefaultProfileName(this, profileName = ReportHelper.getProfileName(this));
		showDrawer = !defaultProfile;
		if (bundle != null) {

			forMultiSelection = bundle.getBoolean("ForMultiSelection", false);
			forSelection = forMultiSelection
					|| bundle.getBoolean("ForSelection", false);
			reportsAdd = bundle.getBoolean("Reports_Add", false);

			selectToShare = bundle.getBoolean("SelectToShare", false);
			listMode = PublisherListFragment.ListMode.fromCode(bundle
					.getInt(PublisherListFragment.MODE_KEY));
			// With no date extras the CalendarDate stays empty and is replaced by the previous
			// month below on first creation.
			calendarDate = new CalendarDate(bundle);

			if (bundle.containsKey("IdParent")) {
				parentId = bundle.getLong("IdParent");
			}
			// Report-add mode runs without an action bar; selection modes get the red theme.
			if (reportsAdd) {
				setTheme(R.style.loc_themePublisherService_WithoutActionbar);
			} else if (forSelection) {
				setTheme(R.style.com_AppThemeRed);
			}

			// A non-zero optionKey pins the activity to one drawer list, which also blocks
			// restoring a different drawer id from saved state.
			if (bundle.containsKey(ReportHelper.optionKey)) {
				idMenuDrawer = bundle.getInt(ReportHelper.optionKey);
				if (idMenuDrawer != 0) {
					drawerAllowed = false;
				}
			}
			showDrawer = showDrawer && !forSelection && !reportsAdd;
		}

		// The drawer toggle is shown when the drawer is in use or when a fixed list was requested.
		boolean showDrawerBack = showDrawer || idMenuDrawer != 0;

		super.onCreate(savedInstanceState);

		CommonHelper.setupToolbarActivity(this, R.layout.activity_publisher,
				2131624828, showDrawerBack);

		// First creation without a date opens the previous month; for example, month 5 becomes
		// month 4.
		if (savedInstanceState == null) {
			if (calendarDate.isEmpty()) {
				calendarDate = DateUtils.today();
				calendarDate.addMonths(-1);
			}
		} else {
			calendarDate = new CalendarDate(savedInstanceState);
			if (drawerAllowed) {
				idMenuDrawer = savedInstanceState.getInt("IdItem");
			}
			resultCode = savedInstanceState.getInt("ResultOk");
			if (resultCode == RESULT_OK) {
				setResult(resultCode);
			}
		}

		listAdapter = new ActionBarNavigator(this);

		// Choices flagged as internal are skipped; any other choice queries the pages again for
		// the new group.
		listAdapter.setNavigationListener(new ActionBarNavigator.OnNavigationListener() {
			@Override
			public void onItemChosen(int position, long itemId,
					boolean is_internal) {
				if (!is_internal) {
					reloadSorted();
				}
			}
		});

		SharedPreferences settings = getSharedPreferences("publisher",
				MODE_PRIVATE);
		sortOrderId = settings.getInt("IdMenuSort", sortOrderId);
		sortAscending = settings.getBoolean("sortASC", sortAscending);
		learnedAddReport = settings.getBoolean("learned_add_report3", false);

		// Must run before the pager is built, because getSelectedIds reads the drawer's selected
		// item.
		setupNavigationDrawer(idMenuDrawer);

		ViewPager viewPager = (ViewPager) findViewById(R.id.container);
		pager = new PublisherPager(this, viewPager, currentBundle);

		// moveNextPage and movePreviousPage change this same CalendarDate object in place, so
		// reads through pager.calendarDate see the current month.
		pager.calendarDate = calendarDate;
		pager.groupId = listAdapter.getSelectedId();
		pager.query = getSortOrderString();
		pager.sortColumn = getSortColumn();
		pager.selectionType = idMenuDrawer;
		pager.forMultiSelection = this.forMultiSelection;
		pager.listMode = listMode;

		// Tab ids match createFragment positions: 1 is the publisher list and is always added, 2
		// is the summary and is added only with the drawer, and 3 is the report list and is added
		// only in report-add mode.
		pager.addTabWithTitle(getSelectedIds(), 1);
		if (showDrawer) {
			pager.addTabResource(2131624846, 2);
		}
		if (reportsAdd) {
			pager.addTabResource(2131624765, 3);
		}
		pager.selectTabWithCheck(0, showDrawerBack);
		// The summary tab locks the drawer, shows the add-report tooltip until it has been
		// learned, and gives the button a report icon. Any other tab brings back the normal lock
		// state and the plus icon.
		pager.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {

			@Override
			public void onTabChanged(int indexId, int tabId, boolean findId,
					boolean pageChanged) {
				updateMenuForMode(tabId);

				if (tabId == 2) {
					navigationDrawer.setDrawerLocked(true);
					if (!learnedAddReport) {
						if (hintPopup == null) {
							PublisherListActivity activity = PublisherListActivity.this;
							Tooltip.Builder builder = new Tooltip.Builder(
									activity);
							// fab is looked up later in onCreate; this callback reads it only when
							// a tab change fires.
							builder.setAnchorView(fab);
							builder.setText(2131624767);
							builder.setGravity(android.view.Gravity.TOP);
							builder.setDismissOnInsideTouch(true);
							hintPopup = builder.build();
						}
						hintPopup.show();
					}
					fab.setIcon(R.drawable.ic_card_text_outline_white_24dp);
				} else {
					// Outside the summary tab the drawer stays locked only when a fixed list was
					// requested.
					navigationDrawer.setDrawerLocked(!drawerAllowed);
					dismissProgress();
					fab.setIcon(R.drawable.com_ic_plus_white_24dp);
				}
			}
		});

		fab = (FloatingActionButton) findViewById(R.id.fab);

		// In multi-selection the check button acts on the checked ids according to the list mode:
		// share or print S-21, open the share dialog, open the remind dialog, or return the ids to
		// the caller.
		if (forMultiSelection) {
			fab.setIcon(R.drawable.com_ic_check_white_32dp);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listMode == PublisherListFragment.ListMode.SelectToShareS21) {

						shareS21(pager.getCheckedIds());
					} else if (listMode == PublisherListFragment.ListMode.SelectToPrintToS21) {

						printS21(pager.getCheckedIds());
					} else if (selectToShare) {

						showShareMenu();
					} else if (listMode == PublisherListFragment.ListMode.ForSendingRemind) {
						showRemindDialog();
					} else {
						// Returns the checked ids, the parent id and the month, then closes.
						Intent intent = new Intent();
						intent.putExtra("ListIds", pager.getCheckedIds());
						intent.putExtra("IdParent", parentId);
						pager.calendarDate.putExtras(intent);

						setResult(RESULT_OK, intent);
						finish();
					}
				}
			});
		} else if (reportsAdd) {
			// In report-add mode a row is picked by tapping it, so there is no floating button.
			fab.setVisibility(View.GONE);
		} else {
			fab.setIcon(R.drawable.com_ic_plus_white_24dp);
			fab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					addPublisher();
				}
			});
		}
		// Fills the month label into the drawer; skipped for a fixed list, where the drawer is
		// hidden.
		if (drawerAllowed) {
			reloadPublishers();
		}
		loaderCallbacks = this;
		// GroupListLoader does not start work on its own when the loader starts, so forceLoad is
		// needed to run loadInBackground.
		getSupportLoaderManager().initLoader(0, null, loaderCallbacks).forceLoad();

		// Handles a file passed in the launch intent: a PDF is imported and any other file leads
		// to a restore prompt.
		importPdfIfAny();

		ReportHelper.checkSecretaryApp(this);
		CommonHelper.showPromoIfNeeded(this, false, CommonHelper.PromoType.values());
	}

	/**
	 * Dismisses the add-report tooltip if there is one and clears the reference, so the next visit
	 * to tab 2 builds a new one.
	 */
	private void dismissProgress() {
		if (hintPopup != null) {
			hintPopup.dismiss();
			hintPopup = null;
		}
	}

	/**
	 * Replays the action that asked for permission, keyed by request code and the state stored
	 * before asking: lastMenuId for menus, pendingView for a single row, and pendingListIds for
	 * S-21 print and share. Nothing is replayed on refusal, except that code 24219 still refreshes
	 * the lists.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		if (CommonHelper.checkPermissionsResult(this, grantResults)) {
			switch (requestCode) {
			case 8460:
			case 8461:
			case 8462:

				// In share-selection mode the choice came from the share dialog, so
				// performMenuAction replays it with pendingListIds; otherwise the options-menu
				// path runs again.
				if (selectToShare) {
					performMenuAction(lastMenuId);
				} else {
					handleExportShareMenu(lastMenuId);
				}
				break;
			case 8265:

				if (pendingView != null) {
					exportFromView(pendingView);
				}
				break;
			case 8264:

				if (pendingView != null) {
					shareContactPrompt(pendingView);
				}
				break;
			case 8284:
				printS21(pendingListIds);
				break;
			case 8274:

				shareS21(pendingListIds);
				break;
			case 46288:
				importPdfIfAny();
				break;
			case 6429:
				pager.reloadTotals();
				break;
			case 24219:
				pager.clearForDay1();
				openThumbnails();
				break;
			}
		} else if (requestCode == 24219) {
			pager.refreshListsForDay();
		}
	}

	/**
	 * Runs after onCreate, so these values replace the defaults set there; the keys mirror
	 * onSaveInstanceState.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		lastItemId = savedInstanceState.getInt("lastIdItem");
		lastMenuId = savedInstanceState.getInt("lastIdMenu");
		pendingListIds = savedInstanceState.getString("listIdsChecked");
		if (savedInstanceState.containsKey("importPub")) {
			importPublisher = savedInstanceState.getBundle("importPub");
		}
		if (savedInstanceState.containsKey("importRep")) {
			importReport = savedInstanceState.getBundle("importRep");
		}
	}

	/**
	 * pager.calendarDate is saved rather than the starting date, so month moves survive
	 * recreation; onCreate reads it back into a new CalendarDate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ResultOk", resultCode);
		pager.calendarDate.saveToBundle(outState);

		outState.putInt("lastIdItem", lastItemId);
		outState.putInt("lastIdMenu", lastMenuId);
		outState.putString("listIdsChecked", pendingListIds);

		// Saved only when the drawer is in use, matching the restore in onCreate.
		if (drawerAllowed) {
			outState.putInt("IdItem", getSelectedItemId());
		}

		if (importPublisher != null) {
			outState.putBundle("importPub", importPublisher);
		}
		if (importReport != null) {
			outState.putBundle("importRep", importReport);
		}
	}

	/**
	 * Reloads the group list from the database.
	 */
	@Override
	public void onRefresh() {
		restartLoader();
	}

	/**
	 * Reloads the list adapter and resets the list dates, then allows the message. Returns false
	 * once onDestroy has set the pager to null.
	 */
	@Override
	public boolean isMessageAllowed() {
		if (pager != null) {
			pager.clearForDay1();
			pager.refreshListsForDay();
			return true;
		}
		return false;
	}

	/**
	 * Only loader id 0 is used; GroupListLoader ignores the args.
	 */
	@Override
	public Loader<List<GroupFilter>> onCreateLoader(int id, Bundle args) {

		return new GroupListLoader(this, args);
	}

	@Override
	public void onLoaderReset(Loader<List<GroupFilter>> loader) {

		listAdapter.clear();
	}

	/**
	 * The list is null when loadInBackground failed; showGroups stores it anyway, and
	 * getSelectedPublisher then uses its -2 fallback.
	 */
	@Override
	public void onLoadFinished(Loader<List<GroupFilter>> loader,
			List<GroupFilter> list) {
		int id = loader.getId();
		switch (id) {
		case 0:

			showGroups(list);
			break;
		}
	}

	/**
	 * Takes the card position as a drawer item id and jumps to the first tab. The previous id is
	 * stored after selectFromId, so if the selection reports back through onNavigationItemSelected
	 * its reset to -1 does not erase it, and Back can return.
	 */
	@Override
	public void onCardClick(int position) {
		int selectedId = getSelectedItemId();
		navigationDrawer.selectFromId(position);

		lastItemId = selectedId;

		pager.scrollToTab(0);
	}

	/**
	 * Items with a negative group id check drawer entry 1 instead. Report sharing and export are
	 * hidden for drawer entries 11 and 12, and the pages are queried again.
	 */
	@Override
	public void onNavigationItemSelected(SectionItem item) {
		boolean visible = true;
		if (item.getGroupId() < 0) {
			navigationDrawer.checkItem(1, true);
		}
		renameTabFor(item);

		if (shareReportsItem != null) {
			int menuId = item.getGroupId();
			if (menuId == 11 || menuId == 12) {
				visible = false;
			}
			shareReportsItem.setVisible(visible);
			exportReportsItem.setVisible(visible);
		}

		reloadSorted();

		// Choosing from the drawer directly cancels the Back return that onCardClick set up.
		lastItemId = -1;
	}

	/**
	 * In multi-selection, taps are ignored here. Otherwise the tapped row is returned in selection
	 * mode, opened in the report editor in report-add mode, or opened normally.
	 */
	@Override
	public void onItemClick2(Cursor cursor, View itemView, int position,
			boolean isSelected) {
		if (forMultiSelection) {
			return;
		}
		currentBundle = CommonHelper.cursorToBundle(cursor);

		if (forSelection) {

			finishWithBundle();
		} else if (reportsAdd) {
			openReportItem();
		} else {
			openCurrentItem();
		}
	}

	@Override
	public void onCreateItemMenu(ContextMenu menu, View cell,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Context ids are handled in onContextItemSelected. 10 opens the item, 16 opens the
		// publisher details and 11 opens the edit form. 12 deletes the publisher and is offered
		// only inside the disabled group. 13 disables the publisher.
		if (!forMultiSelection) {
			int lastResId;
			String lastTitle;
			// Report lists take the row from the service query for the current month; other lists
			// take it from the publisher table.
			if (isS21Mode()) {
				currentBundle = ReportHelper.loadServiceBundleFromMenu(menuInfo, this,
						pager.calendarDate);
				// A null bundle means the row could not be loaded, so no menu is shown.
				if (currentBundle == null) {
					return;
				}
				menu.setHeaderTitle(currentBundle.getString("FullName"));
				menu.add(0, 10, 0, getString(2131624266,
						getString(2131624778).toLowerCase()));
				String field = getString(2131624834)
						.toLowerCase();
				lastResId = 16;
				lastTitle = getString(2131624266, field);
			} else {
				currentBundle = ReportHelper.loadPublisherBundleFromMenu(menuInfo, this);
				if (currentBundle == null) {
					return;
				}
				menu.setHeaderTitle(currentBundle.getString("FullName"));
				String option = getString(2131624322).toLowerCase();
				menu.add(0, 10, 0,
						getString(2131624266, option));
				menu.add(0, 11, 0,
						getString(2131624261, option));
				// Whether the last entry deletes or disables depends on the selected group; see
				// hasAnyFavorite.
				if (hasAnyFavorite()) {
					lastResId = 12;
					lastTitle = getString(2131624259,
							option);
				} else {
					lastResId = 13;
					lastTitle = getString(2131624260, option);
				}
			}
			menu.add(0, lastResId, 0, lastTitle);
		}
	}

	/**
	 * Only the disabled publishers' list (the no-group entry) offers deletion instead of disabling.
	 */
	private boolean hasAnyFavorite() {
		GroupFilter group = getSelectedPublisher();
		if (group == null) {
			return false;
		}

		return group.isNoGroup();
	}

	/**
	 * Returns false so the long click is not consumed.
	 */
	@Override
	public boolean onNavigationItemLongClick(SectionItem sectionItem) {

		return false;
	}

	/**
	 * The ids match those added in onCreateItemMenu; each action reads currentBundle set when the
	 * menu was built.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case 16:
			openPublisherDetail(currentBundle);
			return true;
		case 10:
			openCurrentItem();
			return true;
		case 11:
			menuS21();
			return true;
		case 12:
			confirmDeleteMenu();
			return true;
		case 13:
			confirmDelete();
			return true;
		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Flags in the returned data are handled first, whatever the request. After that, requests 0,
	 * 14, 5, 6 and 207 act even when cancelled, and the remaining codes act only on RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent data) {
		super.onActivityResult(requestCode, responseCode, data);

		// A missing Intent is replaced by an empty one so the handlers below can read extras;
		// getResultId then returns 0.
		if (data == null) {
			data = new Intent();
		} else {

			if (data.getBooleanExtra("RefreshService", false)) {
				refreshService = true;
			}
			if (data.getBooleanExtra("ActionBarRefresh", false)) {
				restartLoader();
			}

			if (data.getBooleanExtra("RESTART_ACTIVITY", false)) {
				// The result is set before finishing so the caller receives it, then the same
				// intent starts a fresh instance.
				Intent intent = getIntent();
				setResult(responseCode, data);
				finish();
				startActivity(intent);
				return;
			}
		}

		// Request 0 refreshes every page, the list and the menu, and stops here whatever the
		// result.
		if (requestCode == 0) {
			refreshAfterChange();
			refreshList();
			updateMenuVisibility();
			return;
		}
		if (requestCode == 14) {
			ImportPreference.importServiceS21Dialog(this, data);
			return;
		}
		if (requestCode == 5 || requestCode == 6) {
			refreshList();
		}
		// Back from the store that the rate prompt opened (the store gives no result).
		if (requestCode == 207) {
			CommonHelper.markRatedIfEligible(this);
		}
		if (responseCode != RESULT_OK) {
			return;
		}
		// "_id" of the created or edited row, or 0 when the extra is absent.
		long selectedId = getResultId(data);
		switch (requestCode) {
		// Result of the new-publisher form opened by addPublisher: in selection mode the new row
		// goes straight back to the caller, otherwise the list selects it.
		case 1:
			if (forSelection) {

				currentBundle = ReportHelper.loadPublisherBundle(selectedId, this);
				finishWithBundle();
			} else {

				pager.setPendingIdParent(selectedId);
				refreshData(false);
			}
			break;
		// Requests 2 and 3 come from the edit form and the detail screens; the list selects the
		// returned row after refreshing.
		case 2:
		case 3:
			pager.setPendingIdParent(selectedId);
			refreshList();
			break;
		// The result carries ListIds and a month; handleGroupsResult saves goals for them.
		case 4:

			handleGroupsResult(data);
			break;
		case 7:
			refreshList();
			break;
		// The summary learns whether there is data for the month.
		case 8:

			pager.setTotalValue(data.getBooleanExtra("HasData", false));
			break;
		// Back from the attendance list, which can change both the groups and the lists.
		case 9:

			refreshAfterChange();
			restartLoader();
			refreshList();
			break;
		case 12:
			ImportPreference.importServiceS21(this, data);
			break;
		case 13:
			refreshList();
			ImportPreference.importServiceS21(this, data);
			break;
		// Starts a restore from Drive.
		case 1007:

			restorePublisher();
			break;
		case 1016:
			ReportHelper.handleInterestedResult(requestCode, responseCode, data, this);
			refreshList();
			break;
		// Both codes import an S-4 file, and 4011 refreshes the list first.
		case 4010:
		case 4011:
			if (requestCode == 4011) {
				refreshList();
			}
			ImportPreference.importServiceS4(this, data);
			break;
		}
	}

	/**
	 * Expects onCreateOptionsMenu's month branch to have filled the item fields. A secondary
	 * profile shows attendance and S-21; other profiles lose group share and export. The default
	 * profile also loses groups and the contact, complete and GPS entries, and a profile that is
	 * neither default nor secondary shows share S-21.
	 */
	private void updateMenuVisibility() {

		if (CommonHelper.isOnlineRestoreMenuEnabled(this)) {
			restoreItem.setVisible(true);
		}

		if (ReportHelper.isSecondaryProfileName(this, profileName)) {
			attendanceItem.setVisible(true);
			s21Item.setVisible(true);
		} else {
			shareItem.getSubMenu().findItem(R.id.menu_share_groups).setVisible(false);
			exportItem.getSubMenu().findItem(R.id.menu_export_groups).setVisible(false);
		}

		if (ReportHelper.isDefaultProfileName(this, profileName)) {
			groupsItem.setVisible(false);
			shareItem.getSubMenu().findItem(R.id.menu_share_contacts).setVisible(false);
			shareItem.getSubMenu().findItem(R.id.menu_share_complete).setVisible(false);
			shareItem.getSubMenu().findItem(R.id.menu_share_gps).setVisible(false);
			exportItem.getSubMenu().findItem(R.id.menu_export_contacts).setVisible(false);
			exportItem.getSubMenu().findItem(R.id.menu_export_complete).setVisible(false);
			exportItem.getSubMenu().findItem(R.id.menu_export_gps).setVisible(false);
		} else if (!ReportHelper.isSecondaryProfileName(this, profileName)) {
			shareS21Item.setVisible(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Java checks the default branch only when no case matches, even though it is written
		// first; it sends share and export submenu ids to handleExportShareMenu and otherwise
		// falls through to super.
		default:
			if (handleExportShareMenu(item.getItemId())) {
				return true;
			}
			break;
		case R.id.menu_s21_Select:
		case R.id.menu_share_s21:
			startShareS21Selection();
			return true;
		case R.id.menu_s21_print:
			startPrintS21Selection();
			return true;
		case R.id.menu_attendance:
			Intent intent = new Intent(this, AttendanceListActivity.class);
			startActivityForResult(intent, 9);
			return true;
		// Next and previous move the shared month and refresh the drawer label, then return
		// super's result.
		case R.id.menu_next:
			goToNext();

			return super.onOptionsItemSelected(item);
		case R.id.menu_previous:
			pagerClearSelection();

			return super.onOptionsItemSelected(item);
		case R.id.menu_restore:
			restorePublisher();
			return true;
		case R.id.menu_settings:
			CommonHelper.startSettings(this);
			return true;
		case R.id.menu_groups:
			openGroupsService();
			return true;
		case R.id.com_menu_cancel:
			setResult(RESULT_CANCELED);
			finish();
			return true;
		case R.id.com_menu_selectAll:
			pager.clearForDay2();
			return true;
		case R.id.com_menu_unselectAll:
			pager.selectNone();
			return true;
		case R.id.menu_thumbnails:
			openThumbnails();
			return true;
		case R.id.menu_search:
			return super.onOptionsItemSelected(item);
		case MENU_SORT_NAME:
		case MENU_SORT_LAST:
		case MENU_SORT_BIRTH:
		case MENU_SORT_BAPTISM:
		case MENU_SORT_NUMBER:
		case MENU_SORT_LASTINITIAL:
			applySort(item);
			return true;
		// When the drawer cannot be opened, the up button closes the activity.
		case android.R.id.home:
			if (!navigationDrawer.canOpenDrawer()) {
				finish();
			}
			return super.onOptionsItemSelected(item);
		// Opens another instance in multi-selection mode for the current drawer list and month;
		// request code 0 makes it a share-only selection.
		case R.id.menu_select:

			startMultiSelection(pager.selectionType, pager.calendarDate, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Stores the id first so a permission grant can replay it, even for ids it does not handle;
	 * returns false for unknown ids so the caller falls through to super.
	 */
	private boolean handleExportShareMenu(int id) {
		lastMenuId = id;
		switch (id) {
		case R.id.menu_share_contacts:
		case R.id.menu_share_names:
		case R.id.menu_share_complete:

			sendByMenu(ShareAction.Share, id);
			return true;
		case R.id.menu_export_groups:

			sendGroups(ShareAction.Export);
			return true;
		case R.id.menu_share_gps:

			sendGps(ShareAction.Share);
			return true;
		case R.id.menu_share_reports:

			sendReports(ShareAction.Share);
			return true;
		case R.id.menu_export_complete:
		case R.id.menu_export_contacts:
		case R.id.menu_export_names:

			sendByMenu(ShareAction.Export, id);
			return true;
		case R.id.menu_share_groups:
			sendGroups(ShareAction.Share);
			return true;
		case R.id.menu_export_gps:

			sendGps(ShareAction.Export);
			return true;
		case R.id.menu_export_reports:

			sendReports(ShareAction.Export);
			return true;
		case R.id.menu_s21_CongregationFile:
			ReportExporter.exportAllReports(this);
			return true;
		}
		return false;
	}

	/**
	 * After a summary card jump, Back returns to the second tab and the earlier drawer entry
	 * instead of leaving. The search key opens the search field only while it is visible.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (lastItemId != -1) {
				pager.scrollToTab(1);
				navigationDrawer.selectFromId(lastItemId);
				lastItemId = -1;
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH && searchItem.isVisible()) {
			MenuItemCompat.expandActionView(searchItem);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Selection modes show cancel, and multi-selection also shows select and unselect all. The
	 * month actions are wired only in plain browsing and hidden otherwise, and at the end the
	 * items are matched to the current tab.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_publisher, menu);

		setupSearchAndSort(menu);

		boolean isMonth = true;
		if (forSelection) {
			menu.findItem(R.id.com_menu_cancel).setVisible(true);
			isMonth = false;
		}
		if (forMultiSelection) {
			menu.findItem(R.id.com_menu_selectAll).setVisible(true);
			menu.findItem(R.id.com_menu_unselectAll).setVisible(true);
		}
		// For example, report-add mode without selection still turns isMonth off here.
		isMonth = isMonth && !reportsAdd;
		if (isMonth) {

			shareItem = menu.findItem(R.id.menu_share);
			exportItem = menu.findItem(R.id.menu_export);
			selectMenuItem = menu.findItem(R.id.menu_select);
			thumbnailsItem = menu.findItem(R.id.menu_thumbnails);
			shareReportsItem = shareItem.getSubMenu().findItem(
					R.id.menu_share_reports);
			exportReportsItem = exportItem.getSubMenu().findItem(
					R.id.menu_export_reports);

			// setVisible returns the same MenuItem, so the field keeps the item it just hid.
			groupsItem = menu.findItem(R.id.menu_groups).setVisible(false);
			restoreItem = menu.findItem(R.id.menu_restore).setVisible(false);
			attendanceItem = menu.findItem(R.id.menu_attendance)
					.setVisible(false);
			shareS21Item = menu.findItem(R.id.menu_share_s21);

			CommonHelper.markNew(s21Item = menu.findItem(R.id.menu_s21));
			CommonHelper.markNew(s21Item.getSubMenu().findItem(
					R.id.menu_s21_CongregationFile));
			CommonHelper.markNew(s21Item.getSubMenu()
					.findItem(R.id.menu_s21_print));

			CommonHelper.markNew(shareS21Item);

			updateMenuVisibility();
		} else {

			menu.findItem(R.id.menu_share).setVisible(false);
			menu.findItem(R.id.menu_export).setVisible(false);
			menu.findItem(R.id.menu_select).setVisible(false);
			menu.findItem(R.id.menu_previous).setVisible(false);
			menu.findItem(R.id.menu_next).setVisible(false);
			menu.findItem(R.id.menu_groups).setVisible(false);
			menu.findItem(R.id.menu_thumbnails).setVisible(false);
			menu.findItem(R.id.menu_settings).setVisible(false);
		}
		updateMenuForMode(pager.getCurrentId());

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The tooltip is dismissed so it does not stay attached to a window that is going away; the
	 * null pager makes isMessageAllowed return false afterwards.
	 */
	@Override
	public void onDestroy() {
		dismissProgress();
		getSupportLoaderManager().destroyLoader(0);
		if (listAdapter != null) {
			listAdapter.clear();
		}
		pager = null;
		super.onDestroy();
	}

	private String getSortOrderString() {
		return buildSortQuery(this, sortOrderId, sortAscending);
	}

	/**
	 * Public and static so other screens can build the same order. Birth, baptism, number and
	 * last-initial sorts add the name order as a tie-breaker, and the default sorts by name only.
	 * For example, MENU_SORT_BAPTISM orders by "Bapt" date, then falls into the birth case for
	 * "Birth" day and month, then by name.
	 */
	public static String buildSortQuery(Context context, int id,
			Boolean isAscending) {
		boolean join = false;
		DatabaseHelper.QueryBuilder query = new DatabaseHelper.QueryBuilder(
				"publishers", isAscending);
		switch (id) {
		case MENU_SORT_BAPTISM:
			query.addDateOrderDefault("Bapt", true);
			// falls through: baptism order also sorts by birth
		case MENU_SORT_BIRTH:
			query.addDayMonthOrder("Birth");
			join = true;
			break;
		case MENU_SORT_NUMBER:
			query.addOrder("Numero");
			join = true;
			break;
		case MENU_SORT_LASTINITIAL:
			query.addDayMonthOrder("Last");
			join = true;
			break;
		case MENU_SORT_LAST:
			query.addLastFirst(Boolean.FALSE);
			break;
		default:
			query.addNameOrder(context, Boolean.FALSE);
			break;
		}
		if (join) {
			query.addNameOrder(context, Boolean.FALSE);
		}

		return query.toString();
	}

	/**
	 * Deletion needs the row's FullName and _id in currentBundle; the list is refreshed only when
	 * the delete reports success.
	 */
	private void confirmDeleteMenu() {
		CommonHelper.showMessageDialog(
				this,
				currentBundle.getString("FullName"),
				StringUtils.joinResources(this, 2131624147,
						2131624825,
						2131624826,
						2131624194), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int response) {
						if (deletePublisher()) {
							refreshList();
						}
					}
				});
	}

	/**
	 * Confirming disables the publisher through menuAttendance and refreshes only on success.
	 */
	private void confirmDelete() {
		CommonHelper.showInfoDialog(
				this,
				currentBundle.getString("FullName"),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int response) {
						if (menuAttendance()) {
							refreshList();
						}
					}
				});
	}

	/**
	 * Replays a share-dialog choice against pendingListIds. Phone and email send directly, list
	 * share and export ids leave the switch and go to sendByMenuWithIds, GPS, reports and S-21
	 * have their own senders, and unknown ids do nothing.
	 */
	private void performMenuAction(int id) {

		ShareAction type;
		switch (id) {
		case MENU_CONTACT_PHONE:
			sendSms(pendingListIds, null);
			return;
		case MENU_CONTACT_EMAIL:
			sendEmail(pendingListIds, null, null);
			return;
		case R.id.menu_export_contacts:
		case R.id.menu_export_names:
		case R.id.menu_export_complete:
			type = ShareAction.Export;
			break;
		case R.id.menu_share_contacts:
		case R.id.menu_share_names:
		case R.id.menu_share_complete:
			type = ShareAction.Share;
			break;

		case R.id.menu_export_gps:

			sendByType(ShareAction.Export, pendingListIds);
			return;
		case R.id.menu_share_gps:

			sendByType(ShareAction.Share, pendingListIds);
			return;

		case R.id.menu_export_reports:

			sendReportsWithIds(ShareAction.Export, pendingListIds);
			return;
		case R.id.menu_share_reports:

			sendReportsWithIds(ShareAction.Share, pendingListIds);
			return;
		case R.id.menu_s21_print:
			printS21(pendingListIds);
			return;
		case R.id.menu_share_s21:
			shareS21(pendingListIds);
			return;
		default:
			return;
		}

		sendByMenuWithIds(type, id, pendingListIds);
	}

	/**
	 * Refreshes both list pages and the summary, and marks the result OK.
	 */
	private void refreshList() {
		refreshData(true);

	}

	/**
	 * On the summary tab the button saves the tooltip as learned, dismisses it and opens
	 * report-add mode. Elsewhere it opens a new publisher form for the current group, using
	 * getIdOrZero for the group id, with request 1.
	 */
	private void addPublisher() {
		if (pager.getCurrentId() == 2) {
			SharedPreferences preferences = getSharedPreferences("publisher",
					MODE_PRIVATE);
			preferences.edit().putBoolean("learned_add_report3", true).apply();
			learnedAddReport = true;
			dismissProgress();
			startAddReport();
		} else {
			Intent intent = new Intent(this, PublisherDetailSave.class);
			intent.putExtra("idGroup", getSelectedPublisher()
					.getIdOrZero());
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Opens another instance in report-add mode, pinned to drawer entry SM_REPORT_ADD_TO_ONE, for
	 * the current month; request 5 refreshes the list when it returns.
	 */
	private void startAddReport() {
		Intent intent = new Intent(this, PublisherListActivity.class);
		intent.putExtra("Reports_Add", true);
		intent.putExtra(ReportHelper.optionKey,
				SM_REPORT_ADD_TO_ONE);
		pager.calendarDate.putExtras(intent);
		startActivityForResult(intent, 5);
	}

	private void startMultiSelection(int selectionType, CalendarDate date,
			int requestCode) {

		startMultiSelectionFor(this, selectionType, date, requestCode);

	}

	/**
	 * Request code 0 starts a share-only selection with no result. Any other code expects ListIds
	 * back on RESULT_OK from the check button.
	 */
	public static void startMultiSelectionFor(Activity activity,
			int selectionType, CalendarDate date, int requestCode) {
		Intent intent = new Intent(activity, PublisherListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra(ReportHelper.optionKey, selectionType);
		date.putExtras(intent);
		if (requestCode == 0) {

			intent.putExtra("SelectToShare", true);
			activity.startActivity(intent);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * From the list tab this opens the report editor for the current month with request 6; on the
	 * report tab (id 3) it opens the existing report.
	 */
	private void openReportItem() {
		if (pager.getCurrentId() != 3) {
			PublisherInfo info = new PublisherInfo(currentBundle, false);

			ReportHelper.startServiceDetailSave(info, this, pager.calendarDate.year, pager.calendarDate.month, 6);
		} else {
			openMonthlyOrService(currentBundle);
		}
	}

	/**
	 * Deletes by the _id in currentBundle; the database is always closed, and an exception is
	 * reported and counts as failure.
	 */
	private boolean deletePublisher() {
		ReportDatabase dadapter = new ReportDatabase(this, false);
		try {
			dadapter.open();

			return dadapter.deletePublisher(currentBundle.getLong("_id"));
		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
			return false;
		} finally {
			dadapter.close();
		}
	}

	private void renameTabFor(SectionItem item) {
		pager.renameTab(getItemTitle(item), 1);
	}

	/**
	 * Tab 1 shows the list actions and tab 2 hides them; tab 3 changes nothing, so the previous
	 * state stays.
	 */
	private void updateMenuForMode(int currentPage) {
		switch (currentPage) {
		case 1:

			if (selectTitleItem != null) {
				selectTitleItem.setTitle(getString(2131624257, getString(2131624834)));
			}
			if (sortItem != null) {
				sortItem.setVisible(true);
			}
			if (shareItem != null) {
				shareItem.setVisible(true);
			}
			if (exportItem != null) {
				exportItem.setVisible(true);
			}
			if (selectMenuItem != null) {
				selectMenuItem.setVisible(true);
			}
			if (searchItem != null) {
				searchItem.setVisible(true);
			}
			if (thumbnailsItem != null) {
				thumbnailsItem.setVisible(true);
			}
			break;
		case 2:

			if (selectTitleItem != null) {
				selectTitleItem.setTitle(getString(2131624759));
			}
			if (sortItem != null) {
				sortItem.setVisible(false);
			}
			if (shareItem != null) {
				shareItem.setVisible(false);
			}
			if (exportItem != null) {
				exportItem.setVisible(false);
			}
			if (selectMenuItem != null) {
				selectMenuItem.setVisible(false);
			}
			if (searchItem != null) {
				searchItem.setVisible(false);
			}
			if (thumbnailsItem != null) {
				thumbnailsItem.setVisible(false);
			}
		}
	}

	/**
	 * Has the public single-View signature that Android needs for a layout onClick handler; it
	 * exports the row behind the view.
	 */
	public void ExportClickHandler(View view) {
		exportFromView(view);
	}

	/**
	 * Without storage permission the view is stored, and the grant for request 8265 retries the
	 * export.
	 */
	private void exportFromView(View view) {
		if (CommonHelper.checkPermissions(this,
				8265,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pager.shareView(view);
		} else {
			pendingView = view;
		}
	}

	/**
	 * Flips Favorite between 0 and 1; for example, 0 writes 1 and shows the filled star. The lists
	 * reload without touching the summary, and only after the database write succeeds.
	 */
	public void ClickFavoriteHandler(View view) {
		currentBundle = pager.getBundleForView(view);

		if (currentBundle != null) {
			int favorite = currentBundle.getInt("Favorite") == 0 ? 1 : 0;
			ReportDatabase dadapter = new ReportDatabase(
					PublisherListActivity.this, false);
			try {
				dadapter.open();

				long publisherId = currentBundle.getLong("_id");
				if (dadapter.setPublisherFavorite(publisherId, favorite)) {

					ImageView imageView = (ImageView) view;
					imageView.setImageResource(favorite == 0 ? R.drawable.com_ic_star_border_24px
							: R.drawable.com_ic_star_24px);
					refreshData(false);
				}
			} catch (Exception e) {
				ErrorHandler.handleError(e,
						PublisherListActivity.this);
			} finally {
				dadapter.close();
			}
		}

	}

	/**
	 * Opens the edit form with the row's extras as request 2.
	 */
	private void menuS21() {
		Intent intent = new Intent(PublisherListActivity.this,
				PublisherDetailSave.class);
		intent.putExtras(currentBundle);
		startActivityForResult(intent, 2);
	}

	/**
	 * Disables the publisher row. On failure or exception the list is left as it is.
	 */
	private boolean menuAttendance() {
		ReportDatabase dadapter = new ReportDatabase(
				PublisherListActivity.this, false);
		try {
			dadapter.open();

			return dadapter.disablePublisher(currentBundle.getLong("_id"));
		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
			return false;
		} finally {
			dadapter.close();
		}
	}

	/**
	 * Moves the shared month back by one and updates the drawer label.
	 */
	private void pagerClearSelection() {
		pager.movePreviousPage();
		reloadPublishers();
	}

	/**
	 * Passes the current sort, group and drawer id to the pager, which updates whichever pages
	 * exist.
	 */
	private void reloadSorted() {
		pager.updateSelection(getSortOrderString(), getSortColumn(),
				getSelectedPublisher(), getSelectedItemId());
	}

	/**
	 * Only the name and last-name sorts report a column; every other sort returns null.
	 */
	private String getSortColumn() {
		switch (sortOrderId) {
		case MENU_SORT_NAME:
			return "FullName";
		case MENU_SORT_LAST:
			return "LastName";
		default:
			return null;
		}
	}

	/**
	 * For example, with Name checked and ascending (no icon), choosing Name again gives false and
	 * the chevron appears; choosing it once more gives true. Choosing another, unchecked item
	 * always gives true.
	 */
	private void applySort(MenuItem item) {
		// choosing the checked item again reverses the order
		sortAscending = item.getIcon() != null || !item.isChecked();
		sortOrderId = item.getItemId();

		reloadSorted();

		// Saved so onCreate restores the same sort next time.
		SharedPreferences settings = getSharedPreferences("publisher",
				MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("IdMenuSort", sortOrderId);
		editor.putBoolean("sortASC", sortAscending);
		editor.apply();

		checkSortItem(item);
	}

	/**
	 * The search view stays expanded, and the six sort items are added with orders 2 to 5. Number
	 * and last-initial sorts are hidden for the default profile. If the saved sort id is not in
	 * the submenu, the name item is checked instead.
	 */
	private void setupSearchAndSort(Menu menu) {

		searchItem = menu.findItem(R.id.menu_search);
		searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		if (searchView != null) {
			searchView.setOnQueryTextListener(searchListener);
			searchView.setIconifiedByDefault(false);
		}

		sortItem = menu.findItem(R.id.menu_sort);
		SubMenu subMenu = sortItem.getSubMenu();
		sortNameItem = subMenu.add(0, MENU_SORT_NAME, 2,
				2131624283);
		sortLastNameItem = subMenu.add(0, MENU_SORT_LAST, 3,
				2131624284);
		sortBirthItem = subMenu.add(0, MENU_SORT_BIRTH, 4,
				2131624529);
		sortBaptismItem = subMenu.add(0, MENU_SORT_BAPTISM, 5,
				2131624521);
		sortNumberItem = subMenu.add(0, MENU_SORT_NUMBER, 5,
				2131624303);
		sortLastItem = subMenu.add(0, MENU_SORT_LASTINITIAL, 5,
				2131624763);
		if (ReportHelper.isDefaultProfile(this)) {
			sortNumberItem.setVisible(false);
			sortLastItem.setVisible(false);
		}

		sortNameItem.setCheckable(true);
		sortLastNameItem.setCheckable(true);
		sortBirthItem.setCheckable(true);
		sortBaptismItem.setCheckable(true);
		sortNumberItem.setCheckable(true);
		sortLastItem.setCheckable(true);

		int sortMenuId = sortOrderId;
		MenuItem checkItem = subMenu.findItem(sortMenuId);

		if (checkItem == null) {
			checkItem = sortItem.getSubMenu().findItem(
					MENU_SORT_NAME);
		}
		checkSortItem(checkItem);
	}

	/**
	 * Needs the six sort fields from setupSearchAndSort. The chevron-up icon marks descending
	 * order, and applySort reads the icon to tell direction.
	 */
	private void checkSortItem(MenuItem item) {
		if (item == null) {
			return;
		}

		sortNameItem.setChecked(false);
		sortLastNameItem.setChecked(false);
		sortBirthItem.setChecked(false);
		sortBaptismItem.setChecked(false);
		sortNumberItem.setChecked(false);
		sortLastItem.setChecked(false);

		item.setChecked(true);

		sortNameItem.setIcon(null);
		sortLastNameItem.setIcon(null);
		sortBirthItem.setIcon(null);
		sortBaptismItem.setIcon(null);
		sortNumberItem.setIcon(null);
		sortLastItem.setIcon(null);

		if (!sortAscending) {
			item.setIcon(R.drawable.com_ic_chevron_up);
		}
	}

	/**
	 * Entries 0 and 1 are always present, and 2 and 3 are added only for non-default profiles.
	 * Selection modes leave out the month entry and entries 10 to 16. Non-default profiles always
	 * add 17 to 25. Ids 10 and 11 are the ones onNavigationItemSelected checks before hiding
	 * report sharing.
	 */
	private void setupNavigationDrawer(int idMenu) {

		List<SectionItem> listItems = new ArrayList<SectionItem>();
		listItems.add(new SectionItem(getString(2131624828), true));
		listItems.add(new SectionItem(0, getString(2131624167)));

		listItems.add(new SectionItem(1, getString(2131624217)));
		if (!defaultProfile) {
			listItems.add(new SectionItem(2,
					getString(2131624674)));
			listItems.add(new SectionItem(3,
					getString(2131624675)));
		}
		// Created even in selection mode, where it is not added, so reloadPublishers can call
		// setInfo on it without a null check.
		selectedItem = new SectionItem("");
		if (!forSelection) {
			listItems.add(new SectionItem());
			listItems.add(selectedItem);
			listItems.add(new SectionItem(10, getString(2131624765)));
			listItems.add(new SectionItem(11, getString(2131624721)));
		}

		if (!defaultProfile) {

			if (!forSelection) {

				listItems.add(new SectionItem(12, getString(2131624690)));

				listItems.add(new SectionItem(13, getString(2131624568)));
				listItems.add(new SectionItem(14, getString(2131624556)));

				listItems.add(new SectionItem(15, getString(2131624559)));
				listItems.add(new SectionItem(16, getString(2131624561)));
			}

			listItems.add(new SectionItem());
			listItems.add(new SectionItem(getString(2131624650)));
			listItems.add(new SectionItem(17, getString(2131624567)));
			listItems.add(new SectionItem(19, getString(2131624718)));

			listItems.add(new SectionItem(18, getString(2131624645)));
			listItems.add(new SectionItem(20, getString(2131624609)));
			listItems.add(new SectionItem(21, getString(2131624536)));
			listItems.add(new SectionItem(22, getString(2131624557)));
			listItems.add(new SectionItem(23, getString(2131624657)));
			listItems.add(new SectionItem(24, getString(2131624687)));
			listItems.add(new SectionItem(25, getString(2131624663)));
		}

		navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.navigation_drawer);

		DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);
		navigationDrawer.setUpAtId(R.id.navigation_drawer, layout, listItems, idMenu);

		// For a fixed list the drawer is locked and its fragment hidden, leaving only the chosen
		// list.
		if (!drawerAllowed) {
			navigationDrawer.setDrawerLocked(true);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(navigationDrawer);
			ft.commit();
		}
	}

	/**
	 * Always resets the list pages to the current month; clear also resets the summary. The result
	 * becomes OK and is sent at once.
	 */
	private void refreshData(boolean clear) {
		pager.refreshListsForDay();
		if (clear) {
			pager.refreshReportForDay();
		}
		resultCode = RESULT_OK;
		sendResult();
	}

	/**
	 * A running loader is destroyed first, then loader 0 restarts and forceLoad starts it, since
	 * GroupListLoader does not start itself.
	 */
	private void restartLoader() {
		LoaderManager loaderManager = getSupportLoaderManager();
		if (loaderManager.hasRunningLoaders()) {
			loaderManager.destroyLoader(0);
		}
		loaderManager.restartLoader(0, null, loaderCallbacks).forceLoad();
	}

	private void showGroups(List<GroupFilter> groupList) {
		try {
			this.groupList = groupList;
			listAdapter.setData(
					getString(2131624828),
					this.groupList);

		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
		}
	}

	/**
	 * Adds RefreshService only when a child asked for it; the result code is whatever resultCode
	 * holds.
	 */
	private void sendResult() {
		Intent intent = new Intent();

		boolean refresh = refreshService;

		if (refresh) {
			intent.putExtra("RefreshService", refresh);
		}
		setResult(resultCode, intent);
	}

	private long getResultId(Intent data) {
		return data.getLongExtra("_id", 0);
	}

	private void openThumbnails() {

		CommonHelper.requestContactsAndLoad(this);
	}

	private void openCurrentItem() {
		openItem(currentBundle);
	}

	/**
	 * Report-type lists for the current month open the report; all others open the publisher
	 * details.
	 */
	private void openItem(Bundle bundle) {
		if (PublisherListFragment.isReportType(getSelectedItemId(),
				pager.calendarDate)) {
			openMonthlyOrService(bundle);
		} else {
			openPublisherDetail(bundle);
		}
	}

	private void openPublisherDetail(Bundle bundle) {
		PublisherInfo info = new PublisherInfo(bundle, false);

		ReportHelper.openPublisherDetail(info, this, 3, true, pager.calendarDate);
	}

	/**
	 * The PublisherInfo is built from the publisher _id before a monthly row's _id is replaced by
	 * its "idService", and that replacement changes the caller's bundle. Monthly rows use request
	 * 7, others request 3.
	 */
	private void openMonthlyOrService(Bundle bundle) {
		int requestCode = 7;
		PublisherInfo info = new PublisherInfo(this, bundle.getLong("_id"), false, true);
		boolean monthly = bundle.getInt("IsMonthly") == 1;
		if (monthly) {
			bundle.putLong("_id", bundle.getLong("idService"));
			ReportHelper.startServiceDetailIfNeeded(info, this, bundle, requestCode);
		} else {
			requestCode = 3;

			ReportHelper.openServiceDetailForResult(info, this, requestCode, pager.calendarDate);
		}
	}

	/**
	 * Moves the shared month forward by one and updates the drawer label.
	 */
	private void goToNext() {
		pager.moveNextPage();
		reloadPublishers();
	}

	private void refreshAfterChange() {
		pager.refreshAllPages();
	}

	/**
	 * Uses the same report-type test as openItem, so the context menu matches what a tap opens.
	 */
	private boolean isS21Mode() {
		return PublisherListFragment.isReportType(getSelectedItemId(),
				pager.calendarDate);
	}

	/**
	 * The -2 fallback matches the first entry GroupListLoader builds for the default profile.
	 */
	private GroupFilter getSelectedPublisher() {
		return groupList == null ? new GroupFilter(-2)
				: groupList.get(listAdapter.getSelectedPosition());
	}

	private int getSelectedItemId() {
		return (int) navigationDrawer.getSelectedItemId();
	}

	private SectionItem getSelectedItem() {
		return navigationDrawer.getSelectedItem();
	}

	/**
	 * Drawer entry 0 uses the group title from the action bar; other entries use their own titles.
	 */
	private String getSelectedTitle() {
		SectionItem selected = getSelectedItem();
		return selected.getGroupId() != 0 ? selected.getTitle()
				: (String) listAdapter.getDisplayTitle();
	}

	/**
	 * Returns a title, not ids: the drawer title, or a fixed string for drawer id 0. It names the
	 * list tab and starts selection dialog titles.
	 */
	private String getSelectedIds() {
		return getItemTitle(getSelectedItem());
	}

	private void sendGroups(ShareAction type) {
		pager.exportPages(type);
	}

	private void sendGps(ShareAction type) {

		sendByType(type, null);
	}

	private void sendReports(ShareAction action) {

		sendReportsWithIds(action, null);
	}

	/**
	 * A null ids argument sends reports for the whole list; otherwise only the listed rows are
	 * sent.
	 */
	private void sendReportsWithIds(ShareAction type, String ids) {
		pager.sendPagesWithText(type, listAdapter.getDisplayTitle(),
				listAdapter.getDisplaySubtitle(), ids);

	}

	/**
	 * Whole-list send passes the group subtitle and no ids; sendByMenuWithIds passes ids and no
	 * subtitle. Both act only when the list tab is current.
	 */
	private void sendByMenu(ShareAction type, int id) {
		pager.sendPages(type, id, getSelectedTitle(),
				listAdapter.getDisplaySubtitle(), null);
	}

	private void sendByMenuWithIds(ShareAction type, int id, String ids) {
		pager.sendPages(type, id, getSelectedTitle(),
				null, ids);
	}

	private void sendSms(String ids, String prompt) {
		ErrorHandler.sendSms(this,
				queryEmailsOrPhones(ids, "PhoneMobile"), prompt);
	}

	private void sendEmail(String ids, String subject, String message) {
		ErrorHandler.sendEmail(this,
				queryEmailsOrPhones(ids, "Email"), subject,
				message);
	}

	/**
	 * Joins the first column of every matching row with ";"; for example, rows "a" and "b" build
	 * ";a;b", and substring(1) gives "a;b". No rows, or a failure, gives "".
	 */
	private String queryEmailsOrPhones(String listIds, String columnName) {
		StringBuilder builder = new StringBuilder();
		ReportDatabase dAdapter = new ReportDatabase(this, true);
		Cursor cursor = null;
		try {
			dAdapter.open();
			cursor = dAdapter.getPublishersByNames(
					listIds, columnName);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					builder.append(";");
					builder.append(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			dAdapter.close();
		}

		return builder.length() > 0 ? builder.substring(1) : "";
	}

	private void sendEmailDefault(String ids) {
		sendEmail(ids, getString(2131624755),
				SecretaryPreference.GetMessageEmail(this));
	}

	private void sendSmsDefault(String ids) {
		sendSms(ids, SecretaryPreference.GetMessageEmail(this));
	}

	/**
	 * Passes the configured message text to ErrorHandler.shareText with fixed title and subject
	 * resources.
	 */
	private void sendEmailToSelf(String subject) {
		ErrorHandler.shareText(this,
				2131624753, getString(2131624755),
				SecretaryPreference.GetMessageEmail(this));
	}

	/**
	 * Sends the GPS (address) data of the given rows; null ids means all rows.
	 */
	private void sendByType(ShareAction type, String ids) {
		if (type == ShareAction.Share) {
			shareWithPermission(ids);
		} else {
			exportWithPermission(ids);
		}
	}

	/**
	 * Without permission the ids are kept; the grant for request 8461 replays the menu through
	 * lastMenuId.
	 */
	private void shareWithPermission(String ids) {
		if (CommonHelper.checkPermissions(this, 8461,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pager.sharePages(ShareAction.Share,
					ids);
		} else {
			pendingListIds = ids;
		}
	}

	private void exportWithPermission(String ids) {
		if (CommonHelper.checkPermissions(this, 8460,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pager.sharePages(ShareAction.Export,
					ids);
		} else {
			pendingListIds = ids;
		}
	}

	/**
	 * Returns whether the launch intent carried a file, whether it was imported or led to the
	 * restore prompt.
	 */
	private boolean importPdfIfAny() {
		IncomingFileLoader rep = new IncomingFileLoader(this);

		boolean ret = rep.hasData();
		if (ret) {
			// A file that is not a PDF is taken as a backup of the database (ServiceReports.bkr),
			// restored after confirmation.
			if (!"application/pdf".equals(getIntent().resolveType(this))
					&& !String.valueOf(getIntent().getData().getPath()).toLowerCase().endsWith(".pdf")) {
				new DatabaseHelper.RestoreTask(this, restoreListener(), "service").showRestoreDialog();
				return ret;
			}
			// loadFile can return null; nothing is imported then, but true is still returned.
			LoadedFile item = rep.loadFile();
			if (item != null) {
				ImportPreference.importPdfFile(this, item.file);
			}
		}

		return ret;
	}

	/**
	 * Entries reuse the options-menu resource ids, so performMenuAction handles them like menu
	 * choices. Contact, complete, GPS and S-21 entries appear only for non-default profiles.
	 */
	private void showShareMenu() {
		final List<SectionItem> items = new ArrayList<SectionItem>();
		if (!defaultProfile) {
			items.add(new SectionItem(
					getString(2131624776)));
			items.add(new SectionItem(MENU_CONTACT_PHONE, getString(2131624727)));
			items.add(new SectionItem(MENU_CONTACT_EMAIL, getString(2131624850)));
		}
		items.add(new SectionItem(getString(2131624273)));
		items.add(new SectionItem(R.id.menu_share_names, getString(2131624709)));
		if (!defaultProfile) {
			items.add(new SectionItem(R.id.menu_share_contacts, getString(2131624708)));
			items.add(new SectionItem(R.id.menu_share_complete, getString(2131624707)));
		}
		items.add(new SectionItem(R.id.menu_share_reports, getString(2131624765)));
		if (!defaultProfile) {
			items.add(new SectionItem(R.id.menu_share_gps, getString(2131624677)));
		}
		items.add(new SectionItem(getString(2131624263)));
		items.add(new SectionItem(R.id.menu_export_names, getString(2131624709)));
		if (!defaultProfile) {
			items.add(new SectionItem(R.id.menu_export_contacts, getString(2131624708)));
			items.add(new SectionItem(R.id.menu_export_complete, getString(2131624707)));
		}
		items.add(new SectionItem(R.id.menu_export_reports, getString(2131624765)));
		if (!defaultProfile) {
			items.add(new SectionItem(R.id.menu_export_gps, getString(2131624677)));
		}
		if (!defaultProfile) {
			items.add(new SectionItem(getString(2131624594)));
			items.add(new SectionItem(R.id.menu_share_s21, getString(2131624273)));
			items.add(new SectionItem(R.id.menu_s21_print, getString(2131624750)));
		}
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Stored so a permission grant can replay the same choice.
				lastMenuId = items.get(which).getGroupId();

				performMenuAction(lastMenuId);
			}
		};
		showSelectionDialog(items, listener);
	}

	/**
	 * Drawer id 0 always shows a fixed string rather than the item's own title.
	 */
	private String getItemTitle(SectionItem item) {
		String title;
		if (item.getGroupId() != 0) {
			title = item.getTitle();
		} else {
			title = getString(2131624063);

		}
		return title;
	}

	/**
	 * Shows the current month label on the drawer's month entry.
	 */
	private void reloadPublishers() {
		String query = getCurrentFilter();
		selectedItem.setInfo(query);
		navigationDrawer.refreshAdapter();
	}

	private String getCurrentFilter() {
		return pager.calendarDate.getMonthYearLabel(this);
	}

	/**
	 * Empty ListIds shows a message. Otherwise goals for the listed publishers are saved for the
	 * month carried in the result, and the list refreshes.
	 */
	private void handleGroupsResult(Intent data) {
		Bundle result = data.getExtras();
		String listIds = result.getString("ListIds");
		if (StringUtils.isEmpty(listIds)) {
			ErrorHandler.showMessage(
					this, 2131624088);
		} else {
			ReportDatabase dadapter = new ReportDatabase(this, false);
			try {
				CalendarDate ym = new CalendarDate(result);
				dadapter.open();
				dadapter.saveGoalsForPublishers(ym.year, ym.month, 1, listIds);
				refreshList();
			} catch (Exception e) {
				ErrorHandler.handleError(e, this);
			} finally {
				dadapter.close();
			}
		}
	}

	/**
	 * Restores the database from Drive; restoreListener refreshes the pages afterwards.
	 */
	private void restorePublisher() {
		new DriveBackup(this, restoreListener()).restoreFromDrive();
	}

	private DatabaseHelper.ActionListener restoreListener() {
		return new DatabaseHelper.ActionListener() {
			@Override
			public void onDataChanged() {
				refreshList();
			}

			@Override
			public void onListChanged() {
				pager.refreshListsForDay();
			}
		};
	}

	/**
	 * Opens another instance for multi-selection in print mode; its check button prints the
	 * checked rows instead of returning them.
	 */
	private void startPrintS21Selection() {
		Intent intent = new Intent(this, PublisherListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra(ReportHelper.optionKey, pager.selectionType);
		pager.calendarDate.putExtras(intent);
		intent.putExtra(PublisherListFragment.MODE_KEY,
				PublisherListFragment.ListMode.SelectToPrintToS21.getCode());

		startActivity(intent);
	}

	/**
	 * Without permission the ids are kept, and the grant for request 8284 prints them.
	 */
	private void printS21(String ids) {
		if (CommonHelper.checkPermissions(this, 8284,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pager.sendPagesWithIds(ShareAction.Share, ids);
		} else {
			pendingListIds = ids;
		}
	}

	private void shareContactPrompt(View view) {
		if (CommonHelper.checkPermissions(this, 8264,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			pager.sharePageView(view);
		} else {
			pendingView = view;
		}
	}

	/**
	 * Without permission the ids are kept, and the grant for request 8274 shares them.
	 */
	private void shareS21(String ids) {
		if (CommonHelper.checkPermissions(this, 8274,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			sendToRecipient(ShareAction.Share, ids);
		} else {
			pendingListIds = ids;
		}
	}

	/**
	 * Returns the chosen row and forwards an "import" bundle from the launch intent, if there is
	 * one.
	 */
	private void finishWithBundle() {
		Intent intent = new Intent();
		intent.putExtras(currentBundle);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("import")) {
				intent.putExtra("import", extras.getBundle("import"));
			}
		}
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Exports S-21 for the given ids using the current sort, group, drawer list and month.
	 */
	private void sendToRecipient(ShareAction type, String ids) {
		ReportExporter.startS21BatchExport(type, this, pager.calendarDate, getSortOrderString(),
				getSelectedPublisher(), getSelectedItemId(), ids);
	}

	private void openGroupsService() {

		GeneralPreference.OpenListGroupsService(this);
	}

	private void startShareS21Selection() {
		Intent intent = new Intent(this, PublisherListActivity.class);
		intent.putExtra("ForMultiSelection", true);
		intent.putExtra(ReportHelper.optionKey, pager.selectionType);
		pager.calendarDate.putExtras(intent);
		intent.putExtra(PublisherListFragment.MODE_KEY,
				PublisherListFragment.ListMode.SelectToShareS21.getCode());

		startActivity(intent);
	}

	/**
	 * The listener reads pendingListIds, which showSelectionDialog sets before the dialog appears.
	 */
	private void showRemindDialog() {
		final List<SectionItem> items = new ArrayList<SectionItem>();

		items.add(new SectionItem(getString(2131624753)));
		items.add(new SectionItem(MENU_CONTACT_PHONE, getString(2131624727)));
		items.add(new SectionItem(MENU_CONTACT_EMAIL, getString(2131624850)));
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int id = items.get(which).getGroupId();
				switch (id) {
				case MENU_CONTACT_PHONE:

					sendSmsDefault(pendingListIds);
					break;
				case MENU_CONTACT_EMAIL:

					sendEmailDefault(pendingListIds);
					break;
				}
			}
		};
		showSelectionDialog(items, listener);
	}

	/**
	 * No checked ids shows a message and no dialog. The title appends the number of
	 * comma-separated ids and the fragment's checked count; for example, "1,5,9" with a count of 3
	 * shows "3 / 3".
	 */
	private void showSelectionDialog(List<SectionItem> items,
			DialogInterface.OnClickListener listener) {
		pendingListIds = pager.getCheckedIds();
		if (StringUtils.isEmpty(pendingListIds)) {
			ErrorHandler.showMessage(
					this, 2131624088);
			return;
		}
		String[] publishers = pendingListIds.split(",");
		int itemCount = pager.getCheckedCount();

		String title = new StringBuilder(getSelectedIds()).append(
				getString(2131624335)).append(" ")
				.append(publishers.length).append(" / ").append(itemCount)
				.toString();
		showListDialog(items, listener, title);
	}

	private void showListDialog(List<SectionItem> items,
			DialogInterface.OnClickListener listener, String title) {

		SectionAdapter aRep = new SectionAdapter(this, items);

		new AlertDialog.Builder(this)
				.setTitle(title)
				.setAdapter(aRep, listener)
				.setCancelable(true)
				.setNegativeButton(android.R.string.cancel,
						(DialogInterface.OnClickListener) null).show();
	}

	/**
	 * In remind mode a row's share button opens the contact menu; otherwise it shares the row,
	 * asking for permission if needed.
	 */
	public void ShareClickHandler(View view) {

		if (listMode == PublisherListFragment.ListMode.ForSendingRemind) {
			showContactMenu(view);
		} else {

			shareContactPrompt(view);
		}
	}

	/**
	 * SMS and email are offered only when the row has those fields, and WhatsApp only when it is
	 * installed; sharing the message is always offered. Any exception is reported instead of
	 * closing the screen.
	 */
	private void showContactMenu(View view) {
		try {
			currentBundle = pager.getBundleForView(view);

			if (currentBundle != null) {
				final List<SectionItem> items = new ArrayList<SectionItem>();
				items.add(new SectionItem(
						getString(2131624753)));
				if (!StringUtils.isEmpty(currentBundle.getString("PhoneMobile"))) {
					items.add(new SectionItem(
							MENU_CONTACT_PHONE, getString(2131624727)));
				}
				if (!StringUtils.isEmpty(currentBundle
						.getString("Email"))) {
					items.add(new SectionItem(
							MENU_CONTACT_EMAIL, getString(2131624850)));
				}
				if (CommonHelper.isWhatsAppInstalled(this)) {
					items.add(new SectionItem(
							MENU_WHATSAPP, "Whatsapp"));
				}
				items.add(new SectionItem(
						MENU_SHARE_MESSAGE, getString(2131624842)));

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Context context = PublisherListActivity.this;
						String addressEmail = SecretaryPreference.GetMessageEmail(context);
						switch (items.get(which).getGroupId()) {
						case MENU_CONTACT_PHONE:

							ErrorHandler.sendSms(context,
									currentBundle.getString("PhoneMobile"), addressEmail);
							break;
						case MENU_CONTACT_EMAIL:

							ErrorHandler.sendEmail(context,
									currentBundle.getString("Email"),
									context.getString(2131624755), addressEmail);
							break;
						case MENU_SHARE_MESSAGE:

							sendEmailToSelf(null);
							break;
						case MENU_WHATSAPP:
							openWhatsapp(currentBundle
									.getString("PhoneMobile"));
							break;
						}
					}
				};

				showListDialog(items, listener, currentBundle
						.getString("FullName"));
			}
		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
		}
	}

	private void openWhatsapp(String phone) {
		try {
			CommonHelper.shareViaWhatsApp(this, phone, SecretaryPreference.GetMessageEmail(this));

		} catch (Exception e) {
			ErrorHandler.handleError(e, this);
		}
	}

	/**
	 * Tab adapter holding the publisher list, the summary and the reports pages.
	 */
	public static class PublisherPager extends TabPagerAdapter {

		/**
		 * Page references are set when createFragment builds a page or when configureFragment
		 * hands back an existing one; until then calls that need a page set a pending flag or do
		 * nothing.
		 */
		private PublisherListFragment listFragment = null;
		private PublishersTotalFragment totalsFragment = null;
		private PublisherListFragment listFragment2 = null;
		private CalendarDate calendarDate;
		/**
		 * Each pending flag is applied once in configureFragment and then cleared.
		 */
		private boolean pendingDay = false;
		private boolean pendingTotalsReload = false;
		private boolean pendingListDay = false;
		private boolean pendingListReload = false;
		private boolean pendingListDay2 = false;

		/**
		 * Setup values for pages not created yet; updateSelection keeps them current.
		 */
		public String sortColumn;

		public long groupId;

		public String query;
		public int selectionType;
		public boolean forMultiSelection;
		public PublisherListFragment.ListMode listMode;

		public PublisherPager(
				AppCompatActivity activity,
				ViewPager viewPager, Bundle bundle) {
			super(activity, viewPager);
			setArguments(bundle);
		}

		/**
		 * Has no pending flag, so it does nothing until the summary page exists.
		 */
		private void reloadTotals() {
			if (totalsFragment != null) {

				totalsFragment.reload();
			}
		}

		private void setPendingIdParent(long id) {
			if (listFragment != null) {

				listFragment.selectItemId(id);
			}
		}

		private void setTotalValue(boolean value) {
			if (totalsFragment != null) {

				totalsFragment.setHasData(value);
			}
		}

		/**
		 * Null when the list page does not exist.
		 */
		private String getCheckedIds() {

			return listFragment != null ? listFragment.getCheckedItemsKey() : null;
		}

		private int getCheckedCount() {

			return listFragment != null ? listFragment.getCheckedCount() : 0;
		}

		/**
		 * Pages not yet created get a pending flag and take the current month when configured.
		 */
		private void refreshListsForDay() {
			if (listFragment != null) {
				listFragment.setDate(calendarDate);
			} else {

				pendingListDay = true;
			}
			if (listFragment2 != null) {
				listFragment2.setDate(calendarDate);
			} else {

				pendingListDay2 = true;
			}
		}

		private void refreshReportForDay() {
			if (totalsFragment != null) {
				totalsFragment.setDate(calendarDate);
			} else {

				pendingDay = true;
			}
		}

		/**
		 * Reloads the list adapter now, or when the list page is configured.
		 */
		private void clearForDay1() {
			if (listFragment != null) {
				listFragment.reloadAdapter();
			} else {
				pendingListReload = true;
			}
		}

		/**
		 * Checks every row; nothing is deferred when the list page is missing.
		 */
		private void clearForDay2() {
			if (listFragment != null) {
				listFragment.checkAll();
			}
		}

		private void selectNone() {
			if (listFragment != null) {
				listFragment.uncheckAll();
			}
		}

		public Bundle getBundleForView(View view) {
			return listFragment != null ? listFragment.getArgsForView(view) : null;
		}

		/**
		 * Changes the shared date in place, then refreshes both list pages and the summary.
		 */
		public void moveNextPage() {
			calendarDate.addMonths(1);
			refreshListsForDay();
			refreshReportForDay();
		}

		public void movePreviousPage() {
			calendarDate.addMonths(-1);
			refreshListsForDay();
			refreshReportForDay();
		}

		/**
		 * The position is the tab id given to the addTab calls. Tab 3 uses selection type 10 for
		 * the report list, and any unknown id gets an empty Fragment.
		 */
		@Override
		public Fragment createFragment(int position) {
			Fragment fragment = null;
			switch (position) {
			case 1:
				listFragment = new PublisherListFragment();
				listFragment.setup(query, sortColumn, groupId,
						selectionType, calendarDate, forMultiSelection, listMode);
				fragment = listFragment;
				break;
			case 2:
				totalsFragment = new PublishersTotalFragment();
				totalsFragment.setup(groupId, calendarDate,
						PublisherListActivity.RM_TOTALS);
				fragment = totalsFragment;
				break;
			case 3:
				listFragment2 = new PublisherListFragment();
				listFragment2.setup(query, sortColumn, groupId,
						10,
						calendarDate, forMultiSelection, listMode);
				fragment = listFragment2;
				break;
			default:
				fragment = new Fragment();

			}
			return fragment;
		}

		/**
		 * Applies deferred work to a page handed back after recreation; the list gets its date
		 * before any adapter reload.
		 */
		@Override
		public void configureFragment(Fragment fragment, int position) {
			switch (position) {
			case 1:
				this.listFragment = (PublisherListFragment) fragment;
				if (pendingListDay) {
					this.listFragment.setDate(calendarDate);
					pendingListDay = false;
				}
				if (pendingListReload) {
					this.listFragment.reloadAdapter();
					pendingListReload = false;
				}
				break;
			case 2:
				this.totalsFragment = (PublishersTotalFragment) fragment;
				if (pendingDay) {

					this.totalsFragment.setDate(calendarDate);
					pendingDay = false;
				}
				if (pendingTotalsReload) {

					this.totalsFragment.reloadData();
					pendingTotalsReload = false;
				}
				break;
			case 3:
				listFragment2 = (PublisherListFragment) fragment;
				if (pendingListDay2) {
					listFragment2.setDate(calendarDate);
					pendingListDay2 = false;
				}
			}
		}

		public void shareView(View view) {
			if (listFragment != null) {
				listFragment.exportContact(view);
			}
		}

		public void filterPages(String criteria) {
			if (listFragment != null) {
				listFragment.filter(criteria);
			}
			if (listFragment2 != null) {

				listFragment2.filter(criteria);
			}
		}

		/**
		 * Does nothing unless the list tab is current.
		 */
		public void sendPages(ShareAction actionType, int menuId,
				CharSequence title, CharSequence phoneOrEmail, String listIds) {
			if (getCurrentId() == 1) {
				listFragment.sendContacts(actionType, menuId, title,
						phoneOrEmail, listIds);
			}
		}

		public void sharePages(ShareAction actionType, String listIds) {
			if (listFragment != null) {
				listFragment.sendAddresses(actionType, listIds);
			}
		}

		public void exportPages(ShareAction actionType) {
			if (listFragment != null) {
				listFragment.sendGroups(actionType);
			}
		}

		public void sendPagesWithText(ShareAction actionType,
				CharSequence title, CharSequence phoneNumber,
				String smsIdsChecked) {
			if (listFragment != null) {

				listFragment.sendReports(actionType, title, phoneNumber,
						smsIdsChecked);
			}
		}

		public void sendPagesWithIds(ShareAction actionType, String listIds) {
			if (listFragment != null) {
				listFragment.printPublisherS21(actionType, listIds);
			}
		}

		/**
		 * groupChanged is computed before groupId is overwritten, so the summary updates only when
		 * the group really changes. sortMenuId, which reloadSorted fills with the drawer id,
		 * becomes selectionType, and the report list receives only the query and group.
		 */
		public void updateSelection(String query, String sortColumn,
				GroupFilter group, int sortMenuId) {
			boolean groupChanged = this.groupId != group.id;

			this.query = query;
			this.sortColumn = sortColumn;
			this.groupId = group.id;
			this.selectionType = sortMenuId;

			if (listFragment != null) {

				listFragment.updateQuery(query, sortColumn, group.id, sortMenuId,
						calendarDate);
			}

			if (groupChanged) {

				if (totalsFragment != null) {

					totalsFragment.update(this.groupId, calendarDate,
							PublisherListActivity.RM_TOTALS);
				}
			}

			if (this.listFragment2 != null) {

				this.listFragment2.updateReportsQuery(query, this.groupId);
			}
		}

		/**
		 * A missing list page gets pendingListDay rather than a reload, and a missing summary gets
		 * pendingTotalsReload.
		 */
		public void refreshAllPages() {
			if (listFragment != null) {
				listFragment.reloadList();
			} else {

				pendingListDay = true;
			}

			if (totalsFragment != null) {
				totalsFragment.reloadData();
			} else {

				pendingTotalsReload = true;
			}
		}

		public void sharePageView(View view) {
			if (listFragment != null) {

				listFragment.shareContact(view);
			}
		}
	}

	/**
	 * True for ids 10 to 16 inclusive.
	 */
	public static boolean isContactSortItem(int id) {
		switch (id) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The default profile gets two fixed entries, -2 and -3, without reading the database; other
	 * profiles read the "publishers_groups" groups. A failure is logged and returns null.
	 * onStartLoading is not overridden, so callers must call forceLoad.
	 */
	public static final class GroupListLoader extends
			AsyncTaskLoader<List<GroupFilter>> {

		private Context context;

		public GroupListLoader(Context context, Bundle args) {
			super(context);
			this.context = context;
		}

		@Override
		public List<GroupFilter> loadInBackground() {
			if (ReportHelper.isDefaultProfile(context)) {
				List<GroupFilter> items = new ArrayList<GroupFilter>();
				items.add(new GroupFilter(-2,
						context.getString(2131624167)));
				items.add(new GroupFilter(-3,
						context.getString(2131624199), true));
				return items;
			}
			ReportDatabase dadapter = new ReportDatabase(getContext(),
					true);
			try {
				dadapter.open();
				return dadapter.loadGroupsAll("publishers_groups");
			} catch (Exception e) {
				ErrorHandler.logException(e, getContext());
			} finally {
				dadapter.close();
			}
			return null;
		}
	}

	/**
	 * The sort constants are both submenu item ids and the value saved as "IdMenuSort"; a saved id
	 * that matches none falls back to the name order in buildSortQuery and to the name item's
	 * check.
	 */
	private MenuItem selectTitleItem = null;
	/**
	 * Ids for entries in the share, remind and contact dialogs; in showShareMenu they sit beside
	 * menu resource ids in one list, so performMenuAction tells them apart by value.
	 */
	private static final int MENU_CONTACT_EMAIL = 102;
	private static final int MENU_CONTACT_PHONE = 101;
	private static final int MENU_SHARE_MESSAGE = 103;
	/**
	 * Passed to the summary fragment when it is created and when its group changes.
	 */
	private static final int RM_TOTALS = 1;
	private static final int MENU_WHATSAPP = 104;
	static final int MENU_SORT_LAST = 7;
	private static final int MENU_SORT_NAME = 6;
	private static final int MENU_SORT_NUMBER = 14;
	private static final int MENU_SORT_LASTINITIAL = 15;
	private static final int MENU_SORT_BIRTH = 12;
	private static final int MENU_SORT_BAPTISM = 13;
	/**
	 * Drawer id pinned by startAddReport; it equals drawer entry 11, for which
	 * onNavigationItemSelected hides report sharing.
	 */
	private static final int SM_REPORT_ADD_TO_ONE = 11;
}
