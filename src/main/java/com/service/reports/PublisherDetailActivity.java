/*
 * Shows one publisher in a three-tab pager: profile detail, a list of service reports, and a
 * report summary. The activity owns the report dates and list types, pushes them into the tabs
 * through TabsAdapter, and drives the toolbar menu, floating button and navigator dropdown from
 * the current tab. onCreate loads PublisherInfo from the intent extras or from saved state, builds
 * the adapter and navigator, and seeds the adapter's dates before the first tab is selected. Date
 * changes go through setDateRange, which snapshots the previous selection into PendingState so
 * Back can undo one step. Edits return through onActivityResult, and finishWithResult keeps a
 * RESULT_OK intent with the publisher id ready for the caller.
 */
package com.service.reports;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.DisplayRequest;
import com.service.common.db.ActionBarNavigator;
import com.service.common.db.TabPagerAdapter;
import com.service.common.security.SecureActivity;
import com.service.common.file.FileExportUtils.ShareAction;
import com.service.common.widgets.ButtonContact;
import com.service.reports.ReportHelper.Period;
import com.service.reports.ReportHelper.PublisherInfo;
import com.service.reports.preferences.ExportPreference;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for list row clicks and context menus, for summary card clicks, and for the
 * notes input dialog, whose text arrives in onOkClicked.
 */
public class PublisherDetailActivity extends SecureActivity implements CursorListFragment.CursorItemListener, ReportSummaryFragment.ReportSummaryListener, CommonHelper.TextInputCallback
{
	/**
	 * Maps pager positions 0, 1 and 2 to the detail, report list and summary fragments. It caches
	 * each fragment so the activity can forward actions to it; a cached reference stays null until
	 * that fragment is created or handed back to configureFragment.
	 */
	public static class TabsAdapter extends TabPagerAdapter
	{
		private PublisherInfo reportArgs;
		private PublisherDetailFragment dayFragment = null;
		private ServiceReportFragment2 listFragment = null;
		private ReportSummaryFragment summaryFragment = null;
		/**
		 * The dates and types a list or summary fragment gets when it is created, so they must be
		 * set before those tabs are first built.
		 */
		public CalendarDate listDate;
		public CalendarDate totalDate;
		public int listType;		
		public int pageType;

		public TabsAdapter(AppCompatActivity activity, ViewPager pager, PublisherInfo args, Bundle extras)
		{
			super(activity, pager);			
			reportArgs = args;						
			setArguments(extras);
		}
		@Override
		public Fragment createFragment(int position)
		{			
			// Any position other than 0, 1 or 2 gets a plain empty Fragment.
			switch (position)
			{
			case 0:
				dayFragment = new PublisherDetailFragment();
				dayFragment.setArguments(args);
				return dayFragment;
			case 1:
				listFragment = new ServiceReportFragment2();
				listFragment.setReport(reportArgs, listDate, listType);
				return listFragment;
			case 2:
				summaryFragment = new ReportSummaryFragment();				
				summaryFragment.setReportArgs(reportArgs, totalDate, pageType);
				return summaryFragment;			
			}
			return new Fragment();
		}
		@Override
		public void configureFragment(Fragment fragment, int position)
		{
			switch (position)
			{
			case 0:
				dayFragment = (PublisherDetailFragment) fragment;				
				break;
			case 1:
				listFragment = (ServiceReportFragment2) fragment;
				listFragment.setReportParams(reportArgs);
				break;
			case 2:
				summaryFragment = (ReportSummaryFragment) fragment;
				summaryFragment.setPublisher(reportArgs);
				break;
			}	
		}
		/**
		 * Routes to the fragment of the current tab with no null check, so that fragment must
		 * already be cached.
		 */
		public void dispatchAction(ShareAction action, String title)
		{
			switch (getCurrentId())
			{
			case 0:
				dayFragment.shareDetails(action, title);
				break;
			case 1:
				listFragment.shareReport(reportArgs, action, title);
				break;
			case 2:
				summaryFragment.shareReport(reportArgs, action, title);
				break;
			}
		}
		/**
		 * Goes to the report list whatever tab is current, and does nothing if the list was never
		 * created.
		 */
		public void dispatchShare(ShareAction action)
		{
			if(listFragment != null){
				listFragment.printReport(reportArgs, action);
			}
		}
		public void reloadSummary()
		{		
			if(summaryFragment != null){
				summaryFragment.refreshCards();
			}
		}
		public void applyExtras(Bundle extras)
		{
			if (dayFragment != null)
				dayFragment.restoreItemId(extras);
		}
		/**
		 * Stored for fragments created later and pushed to the ones that already exist.
		 */
		public void setReportArgs(PublisherInfo args)
		{
			reportArgs = args;
			if(listFragment != null)
				listFragment.setReportParams(args);
			if(summaryFragment != null)
				summaryFragment.setPublisher(args);
		}
		public void refreshAll()
		{
			if(listFragment != null){
				listFragment.reloadCursor();
			}
			if(summaryFragment != null){
				summaryFragment.refreshCards();
			}
		}		
		/**
		 * Stores the values for fragments created later, then updates any list or summary fragment
		 * that already exists.
		 */
		public void setDates(CalendarDate month, CalendarDate cal, int listIndex, int totalSel)
		{
			listDate = month;
			totalDate = cal;
			listType = listIndex;
			pageType = totalSel;
			if(listFragment != null)
				listFragment.updateDate(listDate, listType);
			if(summaryFragment != null)
				summaryFragment.changeSelection(totalDate, pageType);
		}
		public void updateSummaryTotals(){
			if(summaryFragment != null)
				summaryFragment.scrollToTop();
		}
		/**
		 * Only the report tab supplies row bundles; on any other tab, or before the list exists,
		 * this returns null.
		 */
		public Bundle getContextBundle(ContextMenu.ContextMenuInfo menuInfo)
		{
			if (getCurrentId() == 1 && listFragment != null)
				return listFragment.getContextMenuArgs(menuInfo);
			return null;
		}		
		public Bundle getViewBundle(View v)
		{
			if (getCurrentId() == 1 && listFragment != null)
				return listFragment.getArgsForView(v);
			return null;
		}
		/**
		 * Triggered by onRequestPermissionsResult after request 904 is granted, as
		 * onSummaryUpdated is after 804.
		 */
		public void onDataChanged()
		{
			if(summaryFragment != null){
				summaryFragment.exportReport();
			}
		}
		public void onSummaryUpdated()
		{
			if(summaryFragment != null)
				summaryFragment.shareReport(reportArgs, null, null);	
		}
	}	
	/**
	 * Opens one ReportDatabase lazily, bound to reportArgs as they were at that moment, and reuses
	 * it until onDestroy closes it.
	 */
	private ReportDatabase getDataHelper()
	{
		if (dataHelper == null){
			dataHelper = new ReportDatabase(this, false, reportArgs);
			dataHelper.open();
		}
		return dataHelper;
	}	
	/**
	 * Loads the stored bundle for the publisher's id; it seeds the edit screen and supplies the
	 * group id for a new publisher.
	 */
	private Bundle buildExtras()
	{
		return ReportHelper.loadPublisherBundle(reportArgs.getId(), this);				
	}
	/**
	 * Uses its own short-lived helper, closed in finally on success and on failure. Any exception
	 * is reported through ErrorHandler and counts as not deleted.
	 */
	private boolean deleteRecord()
	{
		ReportDatabase helper = new ReportDatabase(this, false);
		try
		{
			helper.open();
			return helper.deletePublisher(reportArgs.getId());
		}	
		catch (Exception e)
		{
			ErrorHandler.handleError(e, this);
			return false;
		}
		finally
		{
			helper.close();
		}
	}	
	FloatingActionButton fab;
	private PublisherInfo reportArgs;
	private ActionBarNavigator tabController;	
	private ActionBar tabBar;
	private ReportDatabase dataHelper;
	private boolean actionBarRefresh = false;
	private boolean refreshService = false;
	/**
	 * Starts as RESULT_CANCELED and becomes RESULT_OK through finishWithResult after any saved
	 * change; it is kept across recreation.
	 */
	private int resultCode = RESULT_CANCELED;
	private MenuItem addItem = null;
	private MenuItem deleteItem = null;
	private MenuItem shareItem = null;
	private MenuItem exportItem = null;
	private MenuItem sendItem = null;
	private MenuItem exportAllItem = null;
	private MenuItem favoriteItem;
	private MenuItem prevItem;
	private MenuItem nextItem;
	private MenuItem shareMenu, exportMenu;
	/**
	 * Row bundle from the last list click or context menu, read by the context actions, notes
	 * dialog and saveFromBundle.
	 */
	private Bundle contextBundle;
	/**
	 * Read once in onCreate; it chooses between the single share and export items and the two
	 * share and export submenus.
	 */
	private boolean s21Enabled = false;
	private TabsAdapter pagerAdapter;
	private CalendarDate defaultDate, monthDate, yearDate;
	/**
	 * List type of the report tab: 1 is month, 5 is year, 11 is all.
	 */
	private int tabType;
	/**
	 * List type of the summary tab, using the same codes as tabType.
	 */
	private int pageType;
	private static String OPTION_LIST_KEY = "OptionList";
	/**
	 * Last id given to handleMenuAction, replayed when a permission request comes back granted.
	 */
	private int lastMenuId = -1;
	/**
	 * Period whose notes the input dialog edits; onOkClicked writes to it.
	 */
	private Period pendingRange;
	
	private PendingState pendingState = new PendingState();

	/**
	 * One-step undo for date changes: setDateRange fills it, and Back on the report or summary tab
	 * restores it once.
	 */
	private class PendingState {
		public boolean lastChanged = false;
		public CalendarDate lastDateList;
		public CalendarDate lastDateTotal;
		public int savedListType;
		public int savedPageType;

		public void restore(Bundle extras) {
			lastChanged = extras.getBoolean("lastChanged", false);
			savedListType = extras.getInt("savedListType");
			savedPageType = extras.getInt("savedPageType");
			lastDateList = new CalendarDate(extras, "lastDateList");
			lastDateTotal = new CalendarDate(extras, "lastDateTotal");
		}

		/**
		 * Writes the saved year, month and day into the given date objects in place. The callers
		 * pass the live monthDate, yearDate or defaultDate, so these copies change the activity's
		 * dates directly. Clearing lastChanged first limits Back to a single step.
		 */
		public void applyTo(ActionBarNavigator bar, CalendarDate d1, CalendarDate d2) {
			lastChanged = false;
			bar.selectId(savedListType);
			d1.year = lastDateList.year;
			d1.month = lastDateList.month;
			d1.day = lastDateList.day;
			d2.year = lastDateTotal.year;
			d2.month = lastDateTotal.month;
			d2.day = lastDateTotal.day;
		}

		public void save(Bundle outState) {
			outState.putBoolean("lastChanged", lastChanged);
			if (lastDateList != null)
				lastDateList.saveToBundle(outState, "lastDateList");
			if (lastDateTotal != null)
				lastDateTotal.saveToBundle(outState, "lastDateTotal");
			outState.putInt("savedListType", savedListType);
			outState.putInt("savedPageType", savedPageType);
		}
	}

	private void refreshSubtitle(){
		setSubtitleForMode(pagerAdapter.getCurrentId());
	}

	/**
	 * Mode 1 changes only the navigator subtitle and leaves the toolbar title as it is; modes 0
	 * and 2 set both title and subtitle.
	 */
	private void setSubtitleForMode(int mode) {
		switch (mode) {
			case 0:
				tabBar.setTitle(R.string.com_menu_profile);
				tabBar.setSubtitle(reportArgs.getName());
				break;
			case 1:
				tabController.setSubtitle(getTitleForType(tabType));
				break;
			case 2:
				tabBar.setTitle(R.string.com_menu_reports);
				tabBar.setSubtitle(getTitleForType(pageType));
				break;
		}
	}

	public void HeaderClickHandler(View v)
	{
		// Takes the service year from the row bundle behind the view and switches both tabs to
		// year view at month 7, day 31 of that year. This only works on the report tab, where the
		// adapter returns a bundle.
		int year = pagerAdapter.getViewBundle(v).getInt(ReportDatabase.SERVICE_YEAR_COLUMN);
		setDateRange(new CalendarDate(year, 7, 31), 5);
	}
	@Override
	public void onDataClicked(DisplayRequest req)
	{
		// ReportHelper may open the monthly service screen itself (request code 2) and return
		// true; otherwise both tabs switch to month view at a copy of the clicked date, and the
		// summary scrolls to the top.
		if(!ReportHelper.startMonthlyServiceIfNeeded(reportArgs, this, req, 2)){
			setDateRange(req.date.copy(), 1);
			pagerAdapter.updateSummaryTotals();
		}
	}
	private void updateStarIcon()
	{
		if (favoriteItem != null)
		{
			favoriteItem.setIcon(reportArgs.getFavorite() == 1 ? R.drawable.ic_star_white_36px: R.drawable.ic_star_border_white_36px);        
		}	
	}
	@Override
	public void onItemClick2(Cursor cursor, View v, int position, boolean isContextMenu)
	{
		// Keeps the clicked row as contextBundle, then opens it the same way as context items 10
		// and 11.
		contextBundle = CommonHelper.cursorToBundle(cursor);
		reloadFromArgs();
	}
	public static Bitmap getContactBitmap(long id, Activity context)
	{
		// The helper is closed in finally, even if loading the thumbnail throws.
		ReportDatabase dbHelper = new ReportDatabase(context, true);
		try
		{
			dbHelper.open();
			return getContactBitmapWith(id, dbHelper, context);
		}
		finally {
			dbHelper.close();
		}
	}
	public static Bitmap getContactBitmapWith(long id, ReportDatabase helper, Activity context)
	{
		// Without the contacts permission no thumbnail is loaded, and the result is null.
		if (CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS"))
		{
			return ButtonContact.loadCircleBitmapFromString(context, helper.getPublisherThumbnail(id));
		}
		return null;
	}
	@Override
	public void onChanged()
	{
		// Sets the flag first, so the result intent built by finishWithResult tells the caller to
		// refresh services.
		refreshService = true;
		pagerAdapter.refreshAll();
		finishWithResult();
	}
	@Override
	public void onNotesClicked(CalendarDate cal, int monthly)
	{
		showDateDialog(new Period(cal, monthly));
	}
	/**
	 * Entries go in the order all (11), year (5), then month (1), which gives the navigator
	 * positions 0, 1 and 2 that setDateRange selects. The month entry is added only for publishers
	 * whose getIsMonthly is 0.
	 */
	private void addCategoriesMenu()
	{
		List<GroupFilter> records = new ArrayList<>();
		records.add(new GroupFilter(11L, this.getString(R.string.com_menu_all)));
		records.add(new GroupFilter(5L, this.getString(R.string.com_menu_year)));
		if(reportArgs.getIsMonthly() == 0)
			records.add(new GroupFilter(1L, this.getString(R.string.com_menu_monthly_reports)));
		tabController.setDataAtPosition(getString(R.string.com_menu_reports), records, 1);
	}
	@Override
	public void onCreateItemMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Passes whether the report list is in month view, plus the date of the row under the
		// menu; the bundle returned becomes contextBundle for onContextItemSelected.
		contextBundle = ReportHelper.buildPublisherContextMenu(reportArgs, menu, v, menuInfo, tabType == 1, new CalendarDate(pagerAdapter.getContextBundle(menuInfo)), this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Bundle extras = null;
		if (data != null)
		{
			extras = data.getExtras();
			if (extras != null)
			{
				// The ActionBarRefresh flag is carried into the result even when the child
				// activity did not return RESULT_OK.
				if(extras.getBoolean("ActionBarRefresh", false))
				{
					actionBarRefresh = true;
					setResultFromState();
				}
			}
		}
		if (resultCode != RESULT_OK)
			return;
		// 0 comes back from onEditClicked and 1 from onAddClicked; both reload the publisher from
		// the returned extras and push it to the tabs, and 1 also reloads the list and summary.
		// Request 3 comes from the locked-month dialog and saves contextBundle.
		switch (requestCode)
		{
		case 0:
			loadArgs(extras);
			pagerAdapter.setReportArgs(reportArgs);
			pagerAdapter.applyExtras(extras);
			updateStarIcon();
			finishWithResult();
			break;
		case 1:
			loadArgs(extras);			
			pagerAdapter.setReportArgs(reportArgs);
			pagerAdapter.applyExtras(extras);
			pagerAdapter.refreshAll();
			updateStarIcon();
			finishWithResult();
			break;		
		case 2:	
		case 11:
			onChanged(); 		
			break;
		case 3:
			saveAndRefresh();
			break;
		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Ids 10 and 11 open the row's period, 17 edits that month's notes, 12 saves the row after
		// confirmation, and 18 opens the goal editor for day 1 of the row's month.
		switch (item.getItemId())
		{
		case 18:
			CardGoal.startEditor(reportArgs, this, new CalendarDate(contextBundle.getInt("Year"), contextBundle.getInt("Month"), 1), 1);
			return true;
		case 10:
		case 11:
			reloadFromArgs();
			return true;
		case 17:
			showDateDialog(new Period(contextBundle.getInt("Year"),contextBundle.getInt("Month")));
			return true;
		case 12:
			showConfirmation();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CommonHelper.setupToolbarActivity(this, R.layout.com_activity_toolbar_viewpager_fab, R.string.com_menu_profile, true);
		Bundle extras = getIntent().getExtras();
		defaultDate = new CalendarDate();
		int startIndex;
		// After recreation the state comes from the saved bundle and the pager starts on tab 0.
		// The intent extras are still read further down for LastTab.
		if (savedInstanceState != null)
		{
			actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
			refreshService = savedInstanceState.getBoolean("RefreshService", false);
			lastMenuId = savedInstanceState.getInt("lastIdMenu");
			resultCode = savedInstanceState.getInt("ResultOk");
			loadArgs(savedInstanceState);			
			monthDate = new CalendarDate(savedInstanceState, "Month");
			yearDate = new CalendarDate(savedInstanceState, "Year");		
			pageType = savedInstanceState.getInt(ReportHelper.optionKey);			
			pendingState.restore(savedInstanceState);			
			startIndex = 0;
		}
		else
		{
			loadArgs(extras);			
			// yearDate is a separate copy, so month and year navigation never move each other's
			// date.
			monthDate = extras.containsKey("Year") ? new CalendarDate(extras) : DateUtils.today();
			yearDate = monthDate.copy();			
			// The Service flag opens the report tab in month view, with the summary set to month
			// as well.
			if (extras.getBoolean("Service"))
			{
				pageType = 1;
				tabType = pageType;			
				startIndex = 1; 
			}
			else
			{	
				pageType = 5;
				startIndex = 0;
			}
		}
		s21Enabled = ExportPreference.GetS21Enabled(this);
		tabBar = getSupportActionBar();
		if (tabBar != null)
		{
			tabBar.setDisplayHomeAsUpEnabled(true);
			tabBar.setHomeButtonEnabled(true);
		}
		fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
				// addItem is visible only on the detail tab, where the button edits the publisher.
				// On the report tab it adds a service report; on the summary tab the button is
				// hidden.
				if(addItem.isVisible())
					onEditClicked();
				else
					onAddClicked();
            }
        });
		ViewPager pager = (ViewPager) findViewById(R.id.container);
		pagerAdapter = new TabsAdapter(this, pager, reportArgs, extras);
		pagerAdapter.addTabResource(R.string.com_menu_detail, 0);
		pagerAdapter.addTabResource(R.string.com_menu_report, 1);
		pagerAdapter.addTabResource(R.string.com_menu_summary, 2);
		tabController = new ActionBarNavigator(this, pagerAdapter, 11L);
		// A saved id of 0 falls back to 11 (all). A saved 1 (month) also switches the summary to
		// month view.
		tabType = (int) tabController.loadSavedId(1);			
		if(tabType == 0)
			tabType = 11;
		else if(tabType == 1)
			pageType = tabType;
		setSubtitleForMode(1);
		tabController.setNavigationListener(new ActionBarNavigator.OnNavigationListener()
		{
			@Override
			public void onItemChosen(int listTypeMonthly, long itemPosition, boolean fromUser)
			{
				// The value is used as a list type id (1, 5 or 11). The summary follows only month
				// view and shows year otherwise, and the views refresh here only when fromUser is
				// false.
				tabType = (int)itemPosition;
				pageType = tabType == 1 ? tabType : 5;
				if (!fromUser)
					refreshViews();
			}
		});	
		// Seeded before selectTab, so fragments created for the first tab already get the current
		// dates and types.
		pagerAdapter.listDate = getCurrentDate();
		pagerAdapter.totalDate = getSelectedDate();
		pagerAdapter.listType = tabType;
		pagerAdapter.pageType = pageType;
		addCategoriesMenu();
		// With LastTab the adapter restores the last tab, and its index decides whether the
		// navigator is shown.
		if(!extras.getBoolean("LastTab"))
			pagerAdapter.selectTab(startIndex);
		else 
			startIndex = pagerAdapter.restoreLastTab(0);
		if (startIndex != 1)
			tabController.setNavigationVisible(false);
		setResultFromState();
		// The navigator dropdown is shown only on the report tab.
		pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener()
		{	
			@Override
			public void onTabChanged(int oldID, int newID, boolean animated, boolean addToBackStack)
			{
				updateMenuForMode(newID);
				tabController.setNavigationVisible(newID == 1);
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.com_activity_detail, menu);
		addItem = menu.findItem(R.id.com_menu_add);
		deleteItem = menu.findItem(R.id.com_menu_delete);
		shareItem = menu.findItem(R.id.com_menu_share);
        exportItem = menu.findItem(R.id.com_menu_export);	
		sendItem = menu.findItem(R.id.com_menu_send);
        prevItem = menu.add(0, 3, 0, R.string.com_menu_previous);
        prevItem.setIcon(R.drawable.com_ic_go_previous_white);
		MenuItemCompat.setShowAsAction(prevItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        nextItem = menu.add(0, 4, 0, R.string.com_menu_next);
        nextItem.setIcon(R.drawable.com_ic_go_next_white);
		MenuItemCompat.setShowAsAction(nextItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);		
		favoriteItem = menu.add(0, 2, 0, R.string.com_menu_favorite);
		MenuItemCompat.setShowAsAction(favoriteItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
		updateStarIcon();
		// Both submenus use id 11; only their children (12 to 15) are handled, in
		// handleMenuAction.
		SubMenu shareSubMenu = menu.addSubMenu(0, 11, 0, R.string.com_menu_share);
		shareSubMenu.add(0, 12, 1, R.string.com_menu_print); 
		shareSubMenu.add(0, 13, 2, R.string.com_menu_icon);					
		shareMenu = shareSubMenu.getItem();			
		MenuItemCompat.setShowAsAction(shareMenu, MenuItemCompat.SHOW_AS_ACTION_NEVER);	
		SubMenu exportSubMenu = menu.addSubMenu(0, 11, 0, R.string.com_menu_export);              
		exportSubMenu.add(0, 14, 1, R.string.com_menu_print);
		exportSubMenu.add(0, 15, 2, R.string.com_menu_icon); 	
		exportMenu = exportSubMenu.getItem();	
		MenuItemCompat.setShowAsAction(exportMenu, MenuItemCompat.SHOW_AS_ACTION_NEVER);	
		// The share-all item exists only for a secondary profile, placed right after the export
		// item, so exportAllItem may stay null.
		if(ReportHelper.isSecondaryProfile(this)){
			exportAllItem = menu.add(0, 5, exportItem.getOrder()+1, R.string.com_menu_share_all); 
			MenuItemCompat.setShowAsAction(exportAllItem, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		}
		// The menu is built after onCreate, so the visibility for the tab already selected has to
		// be applied here.
		updateMenuForMode(pagerAdapter.getCurrentId());
		return true;
	}	
	@Override
	public void onDestroy()
	{
		if(dataHelper != null){
			dataHelper.close();
			dataHelper = null;
		}
		pagerAdapter.clearTabs();
		super.onDestroy();
	}	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			switch (pagerAdapter.getCurrentId())
			{
			case 1:
			case 2:
				// Only a date change made through setDateRange is undone; otherwise Back keeps its
				// default behaviour.
				if (pendingState.lastChanged)
				{
					// The types are restored before getCurrentDate and getSelectedDate are
					// evaluated, so the saved dates are copied into the objects for the restored
					// types.
					tabType = pendingState.savedListType;
					pageType = pendingState.savedPageType;
					pendingState.applyTo(tabController, getCurrentDate(), getSelectedDate());
					refreshViews();
					return true;
				}
				break;
			}
		}
		return super.onKeyUp(keyCode, event);
	}	
	@Override
	public void onOkClicked(int mode, String message)
	{
		// Writes to the period stored by showDateDialog; mode is not used.
		getDataHelper().saveMonthlyNotes(message, pendingRange.year, pendingRange.month);
		onChanged();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
		case android.R.id.home:
			finish();
			return true;
		case R.id.com_menu_add:
			onAddClicked();
			return true;
		case 2:
			// Flips the flag in memory and on the icon first; toggleFavorite then saves it and
			// sets RESULT_OK only if the database update succeeds.
			reportArgs.setFavorite((reportArgs.getFavorite() == 1) ? 0 : 1);
			updateStarIcon();
			toggleFavorite();
			return true;
		case 3:
			movePrevious();
			return true;
		case 4:
			moveNext();
			return true;
		case R.id.com_menu_delete:
			onDeleteClicked();		
			return true;			
		default:	
			if(handleMenuAction(itemId))
				return true;
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	public void onCardClicked()
	{
		pagerAdapter.scrollToTab(0);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// A denied request does nothing. Codes 8460 to 8462 reload the summary on tab 2 and
		// otherwise repeat the last menu action.
		if(CommonHelper.checkPermissionsResult(this, grantResults))
		{
			switch (requestCode)
			{
			case 8460:
			case 8461:
			case 8462:
				if(pagerAdapter.getCurrentId() == 2){
					pagerAdapter.reloadSummary();
				}
				else
					handleMenuAction(lastMenuId);
				break;
			case 904:
				pagerAdapter.onDataChanged();
				break;
			case 804:
				pagerAdapter.onSummaryUpdated();
				break;
			}
		}
	}
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{		
		super.onSaveInstanceState(outState);
		// These keys are the ones onCreate reads back from savedInstanceState.
		outState.putInt("ResultOk", resultCode);		
		outState.putBoolean("ActionBarRefresh", actionBarRefresh);
		outState.putBoolean("RefreshService", refreshService);
		outState.putInt("lastIdMenu", lastMenuId);
		reportArgs.saveToBundle(outState);		
		monthDate.saveToBundle(outState, "Month");	
		yearDate.saveToBundle(outState, "Year");			
		outState.putInt(OPTION_LIST_KEY, tabType);
		outState.putInt(ReportHelper.optionKey, pageType);		
		// The saved list and page types from pendingState go under their own keys, so the values
		// written under OPTION_LIST_KEY and optionKey above are kept.
		pendingState.save(outState);
	}
	/**
	 * Only on the detail tab; the edit screen gets the stored publisher bundle, and its result
	 * returns as request code 0.
	 */
	private void onEditClicked()
	{
		if(pagerAdapter.getCurrentId() == 0){
			Intent intent = new Intent(this, PublisherDetailSave.class);
			intent.putExtras(buildExtras());
			startActivityForResult(intent, 0);
		}
	}
	private void onAddClicked()
	{
		if(pagerAdapter.getCurrentId() == 0){
			Intent intent = new Intent(this, PublisherDetailSave.class);
			// A new publisher starts in the same group as this one; the result returns as request
			// code 1.
			intent.putExtra("idGroup", buildExtras().getLong("idGroup"));
			startActivityForResult(intent, 1);
		}
		else{
			int year;
			Integer month = null;
			// Month view passes the shown year and month. Other views pass no month and use the
			// academic year of yearDate, or in all view of today's date. For example, on day 15
			// the date moves back one month before getAcademicYear is taken; on day 21 it stays in
			// the current month.
			if(tabType == 1){
				year = monthDate.year;
				month = monthDate.month;
			}
			else{
				CalendarDate current;
				if(tabType == 11){
					current = DateUtils.today();
					// before the 21st the previous month is still being reported
					if(current.day <= 20){        					
						current.addMonths(-1);
					}
				}
				else
					current = yearDate;
				year = current.getAcademicYear();
			}				
			ReportHelper.startServiceDetailSave(reportArgs, this, year, month, 2);
		}
	}
	private void onDeleteClicked()
	{
		if(pagerAdapter.getCurrentId() == 0){
			showDeleteConfirmation();
		}
	}
	/**
	 * Persists contextBundle; only a successful save marks the data changed and reloads the tabs.
	 */
	private void saveAndRefresh(){
		if(saveFromBundle())
			onChanged();
	}
	/**
	 * Does not close the activity; it only sets RESULT_OK and rebuilds the pending result intent.
	 */
	private void finishWithResult(){
		resultCode = RESULT_OK;
		setResultFromState();
	}	
	private boolean saveFromBundle(){
		try
		{
			// Any exception is reported through ErrorHandler and counts as a failed save.
			return getDataHelper().updateFromBundle(contextBundle);
		}
		catch (Exception e)
		{		
			ErrorHandler.handleError(e, this);
			return false;
		}		
	}
	private void setTitleResource(int resource, boolean reportMode)
	{
		updateActionItems(getString(resource), reportMode);
	}
	/**
	 * In report mode with s21Enabled, only the two submenus are shown. In report mode without it,
	 * the single share and export items are shown. Outside report mode, share is shown and export
	 * is hidden. updateMenuForMode later sets add and delete visibility again.
	 */
	private void updateActionItems(String name, boolean reportMode)
	{
		addItem.setTitle(this.getResources().getString(R.string.com_manage_add_title, name));
		deleteItem.setTitle(this.getResources().getString(R.string.com_manage_delete_title, name));
		deleteItem.setVisible(!reportMode);
		addItem.setVisible(!reportMode);
		shareItem.setVisible(!reportMode || !s21Enabled);
		exportItem.setVisible(reportMode && !s21Enabled);
		shareMenu.setVisible(reportMode && s21Enabled);
		exportMenu.setVisible(reportMode && s21Enabled);
		fab.setIcon(reportMode ? R.drawable.com_ic_plus_white_24dp : R.drawable.com_ic_pencil_white_24dp);		
	}
	private void showConfirmation()
	{
		CommonHelper.showInfoDialog(this, ReportHelper.getFullTitle(contextBundle, this),
		new DialogInterface.OnClickListener() 
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// A locked month shows its own dialog and returns false, so the save is not run
				// twice.
				if(confirmDeleteAllowed())
					saveAndRefresh();
			}
		});
	}
	private void showDeleteConfirmation()
	{	
		CommonHelper.showMessageDialog(this, reportArgs.getName(), StringUtils.joinResources(this, R.string.com_delete, R.string.com_delete_report_title, R.string.com_delete_report_message, R.string.com_records),
		new DialogInterface.OnClickListener() 
		{		
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only a successful delete sets RESULT_OK and closes the screen.
				if(deleteRecord()){
					finishWithResult();
					finish();
				}
			}
		});		
	}	
	private boolean confirmDeleteAllowed()
	{
		CalendarDate cal = new CalendarDate(contextBundle);
		if (getDataHelper().isMonthLocked(cal))
		{
			// The first choice opens the result screen and saves on return as request code 3; the
			// second saves at once.
			ServiceReportFragment.showConfirmDialog(this, cal, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{	
					Intent intent = ServiceReportFragment.buildResultIntent(PublisherDetailActivity.this, contextBundle, false);
					startActivityForResult(intent, 3);
				}
			}, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{	
					saveAndRefresh();
				}
			});
			return false;
		}else
			return true;
	}
	private void moveNext(){
		shiftPeriod(1);
	}
	private void movePrevious(){
		shiftPeriod(-1);
	}
	private void showDateDialog(Period query)
	{
		// Stored before the dialog opens so onOkClicked knows which period to write. The dialog is
		// pre-filled with the existing notes.
		pendingRange = query;
		CommonHelper.showInputDialogDefault(getDataHelper().getNotes(query), query.getLabel(this), getString(R.string.com_ok),this, 0,this);
	}
	private void performAction(final ShareAction action)
	{
		pagerAdapter.dispatchAction(action, reportArgs.getName());
	}
	private boolean handleMenuAction(int id)
	{		
		// Recorded before dispatching, so a permission callback can repeat this action.
		lastMenuId = id;
		switch (id)
		{
			case R.id.com_menu_send:
				performAction(ShareAction.Send);
				return true;
			case R.id.com_menu_share:
				performAction(ShareAction.Share);
				return true;
			case R.id.com_menu_export:
				performAction(ShareAction.Export);
				return true;
			// Items 12 and 14 go to the fragment of the current tab; 13 and 15 go to the report
			// list's print whatever tab is current.
			case 12:
				performAction(ShareAction.Share);
				return true;
			case 13:
				exportAction(ShareAction.Share);
				return true;
			case 14:
				performAction(ShareAction.Export);
				return true;
			case 15:
				exportAction(ShareAction.Export);
				return true;
			case 5:
				sendByEmail();
				return true;
		}
		// Unknown ids return false, so onOptionsItemSelected passes them to the superclass.
		return false;
	}
	private void exportAction(final ShareAction action)
	{
		pagerAdapter.dispatchShare(action);
	}
	private void reloadFromArgs(){
		loadPeriod(contextBundle);
	}
	private void loadPeriod(Bundle b)
	{	
		// Rows in month view or of monthly publishers are opened by ReportHelper. Other rows
		// switch both tabs to month view at day 1 of the row's month.
		if(tabType == 1 || b.getInt("IsMonthly") == 1)
		   ReportHelper.startServiceDetailIfNeeded(reportArgs, this, b, 2);
		else{
			setDateRange(new CalendarDate(b.getInt("Year"), b.getInt("Month"), 1), 1);
		}
	}
	private void sendByEmail(){
		// Uses the summary's selected date as the period to send.
		PublisherListFragment.promptPrintToS21(ShareAction.Send, this, String.valueOf(reportArgs.getId()), "_id", null, 0, getSelectedDate());				
	}	
	private void refreshViews()
	{
		// Both the list and the summary get the current dates and types before the subtitle is
		// updated.
		pagerAdapter.setDates(getCurrentDate(), getSelectedDate(), tabType, pageType);
		refreshSubtitle();
	}
	private void toggleFavorite()
	{
		if(getDataHelper().setPublisherFavorite(reportArgs.getId(), reportArgs.getFavorite())){
			finishWithResult();
		}
	}
	private void loadArgs(Bundle savedInstanceState){
		// Rebuilds the publisher from a bundle. getDataHelper keeps the helper built with the
		// earlier reportArgs.
		reportArgs = new PublisherInfo(savedInstanceState);
		reportArgs.setFromMain(false);
	}
	private void setResultFromState(){
		Intent result = new Intent();
		// The publisher id is always included; the two refresh flags are added only when they are
		// true.
		result.putExtra("_id", reportArgs.getId());
		if (actionBarRefresh)		
			result.putExtra("ActionBarRefresh", actionBarRefresh);
		if (refreshService)		
			result.putExtra("RefreshService", refreshService);
		setResult(resultCode, result);
	}
	// list types: 1 = month, 5 = year, 11 = all
	private CalendarDate getDateForType(int type)
	{
		// Any type other than 5 or 11 maps to monthDate. The live object is returned, so changing
		// it changes the activity's date.
		switch (type)
		{
		case 5:
			return yearDate;
		case 11:
			return defaultDate;
		}
		return monthDate;
	}
	private CalendarDate getCurrentDate(){
		return getDateForType(tabType);
	}
	private CalendarDate getSelectedDate(){
		return getDateForType(pageType);
	}
	private void setDateRange(CalendarDate cal, int type){	
		// Saves the outgoing list and summary selection before both switch to the same type.
		pendingState.lastChanged = true;
		pendingState.lastDateList = getCurrentDate();
		pendingState.lastDateTotal = getSelectedDate();
		pendingState.savedListType = tabType;
		pendingState.savedPageType = pageType;
		tabType = type;		
		pageType = type; 
		// navigator positions: 0 = all, 1 = year, 2 = month
		int currentTab = 1;
		switch (type)
		{
		case 1:
			monthDate = cal.copy();
			currentTab = 2;
			break;		
		case 5:	
			yearDate = cal.copy();
			break;
		default:
			currentTab = 0;
			break;
		}		
		// If the navigator is already at the right position, or the summary tab is current, the
		// views refresh directly; otherwise only the navigator selection changes.
		if(tabController.getSelectedPosition() != currentTab && pagerAdapter.getCurrentId() != 2)
			tabController.setSelectedPosition(currentTab, false);
		else
			refreshViews();
	}	
	private void advanceIndex(int direction)
	{
		// Moves yearDate by whole years, then snaps it. An academic year after today's gets month
		// 8 of that academic year. An earlier one gets month 7 of the year after it. Today's
		// academic year becomes today's date.
		yearDate.addYears(direction);		
		CalendarDate today = DateUtils.today();
		if(yearDate.getAcademicYear() > today.getAcademicYear()){
			yearDate.year = yearDate.getAcademicYear();
			yearDate.month = 8;
		}else if (yearDate.getAcademicYear() < today.getAcademicYear()){
			yearDate.year = yearDate.getAcademicYear() + 1;
			yearDate.month = 7;
		}else 
			yearDate = today;
	}
	private int currentTabType(){
		// Previous and next follow the summary's type on tab 2 and the list's type elsewhere.
		return pagerAdapter.getCurrentId() == 2 ? pageType : tabType;
	}
	private void shiftPeriod(int direction)
	{
		int id = currentTabType();
		switch (id)
		{
		// In all view, stepping moves the year and switches the navigator to the year position
		// instead of refreshing directly.
		case 11:
			advanceIndex(direction);
			tabController.setSelectedPosition(1, false);
			return;
		case 1:
			monthDate.addMonths(direction);		
			break;
		default:
			advanceIndex(direction);
			break;
		}
		refreshViews();
	}
	private void updateMenuForMode(int currentId)
	{
		// Tabs can change before the options menu exists, so nothing is done until addItem is set.
		if(addItem != null){
			boolean hideEdit = false;
			boolean showNavigation;
			boolean showExportAll;
			switch (currentId)
			{
			case 0:
				setTitleResource(R.string.com_menu_profile, false);
				fab.setVisibility(View.VISIBLE);
				showNavigation = false;
				showExportAll = false;
				break;			
			case 1:
				// Only the report tab uses report mode, which switches the floating button to the
				// add icon and shows the share and export submenus when s21Enabled is on.
				setTitleResource(R.string.com_menu_profile, true);
				fab.setVisibility(View.VISIBLE);
				showNavigation = true;
				hideEdit = true;
				showExportAll = true;
				break;
			case 2:
				setTitleResource(R.string.com_menu_profile, false);
				fab.setVisibility(View.GONE);
				showNavigation = true;
				hideEdit = true;
				showExportAll = true;
				break;
			default:
				showNavigation = false;
				showExportAll = true;
				break;
			}
			setSubtitleForMode(currentId);
			// These values override the add and delete visibility that setTitleResource applied
			// just above.
			addItem.setVisible(!hideEdit);
			deleteItem.setVisible(!hideEdit);
			favoriteItem.setVisible(!hideEdit);
			prevItem.setVisible(showNavigation);	
			nextItem.setVisible(showNavigation);	
			sendItem.setVisible(!hideEdit);
			if (exportAllItem != null)
				exportAllItem.setVisible(showExportAll);
		}
	}
	private String getTitleForType(int type)
	{
		// Type 11 gives the "all" label, 5 the yearDate range, and any other type the month and
		// year of monthDate.
		switch (type)
		{
		case 11:
			return this.getString(R.string.com_menu_all);
		case 5:
			return yearDate.getYearRange();
		}
		return monthDate.getMonthYearLabel(this);
	}
}
