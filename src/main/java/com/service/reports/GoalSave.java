/*
 * An activity hosting a two-tab pager of GoalSaveFragment pages: tab 0 is created with option 1
 * and tab 1 with option 5. The action bar navigator lists periods, and choosing one reloads the
 * tab 0 fragment and its subtitle. On Save, GoalPagerAdapter validates every created fragment,
 * then asks each to save; the activity returns RESULT_OK only if all succeed. Back and Cancel
 * return RESULT_CANCELED, and the delete menu item calls resetAndSave on the current tab's
 * fragment. monthMode, set by the fragment callback and kept across recreation, decides whether
 * tab 0 shows period navigation.
 */
package com.service.reports;

import static com.service.reports.ReportHelper.optionKey;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.Fragment;

import com.service.common.CommonHelper;
import com.service.common.CommonHelper.GroupFilter;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.db.ActionBarNavigator;
import com.service.common.db.TabPagerAdapter;
import com.service.reports.ReportHelper.Period;
import com.service.reports.ReportHelper.PublisherInfo;

import lib.common.util.ErrorHandler;

import java.util.ArrayList;
import java.util.List;

public class GoalSave extends AppCompatActivity implements GoalSaveFragment.GoalChangeListener {

    /**
     * Built from the launching intent's extras. It selects the theme and is copied into each
     * fragment's arguments.
     */
    private PublisherInfo launchArgs;
    private List<GroupFilter> entries;
    /**
     * firstHelper labels tab 0 and follows the navigator's chosen month and year. secondHelper
     * labels the other tab.
     */
    private Period firstHelper;
    private Period secondHelper;
    private ActionBarNavigator adapter;
    private Bundle extras;

    private ActionBar actionBar;
    private GoalPagerAdapter pagerAdapter;
    /**
     * Becomes true when onGoalTypeSelected receives 1 and is saved under "Month". Nothing here
     * sets it back to false.
     */
    private boolean monthMode;

    public static class GoalPagerAdapter extends TabPagerAdapter {

        /**
         * The publisher info and date are shared by both fragments' argument bundles.
         */
        private PublisherInfo sessionHelper;
        private CalendarDate entryHolder;
        /**
         * Each fragment reference is filled either when the fragment is created or when the
         * framework hands back a restored fragment.
         */
        private GoalSaveFragment monthFragment = null;
        private GoalSaveFragment dayFragment = null;

        public GoalPagerAdapter(AppCompatActivity a, ViewPager pager, PublisherInfo sessionHelper, CalendarDate entryHolder) {
            super(a, pager);
            this.sessionHelper = sessionHelper;
            this.entryHolder = entryHolder;
        }

        private Bundle createArgs(int mode) {
            Bundle mArgs = new Bundle();
            sessionHelper.saveToBundle(mArgs);
            entryHolder.saveToBundle(mArgs);
            // The option key tells the fragments apart
            mArgs.putInt(optionKey, mode);
            // Both fragments get the same publisher and date data. Only the option value, 1 or 5,
            // differs.
            return mArgs;
        }

        /** Checks that every created fragment passes validation. */
        private boolean areFragmentsLoaded() {
            // Tabs never created count as valid. Because of the short-circuit, a failing month
            // fragment skips day validation.
            return (monthFragment == null || monthFragment.validateInput())
                && (dayFragment == null || dayFragment.validateInput());
        }

        /** Creates the fragment for the given tab position. */
        @Override public Fragment createFragment(int position) {
            switch (position) {
                case 0: monthFragment = new GoalSaveFragment(); monthFragment.setArguments(createArgs(1)); return monthFragment;
                case 1: dayFragment = new GoalSaveFragment(); dayFragment.setArguments(createArgs(5)); return dayFragment;
                // Positions other than 0 and 1 get an empty placeholder fragment.
                default: return new Fragment();
            }
        }

        /** Stores the fragment belonging to the given position. */
        @Override public void configureFragment(androidx.fragment.app.Fragment f, int position) {
            switch (position) {
                // Restored fragments are stored here so that canSave and refreshCurrent still
                // reach them.
                case 0: monthFragment = (GoalSaveFragment)f; break;
                case 1: dayFragment = (GoalSaveFragment)f; break;
            }
        }

        /** Applies the action to the fragment of the current tab. */
        public void refreshCurrent() {
            GoalSaveFragment fragment = null;
            switch (getCurrentId()) {
                case 0: fragment = monthFragment; break;
                case 1: fragment = dayFragment; break;
            }
            if (fragment != null) {
                // Only the fragment on the visible tab is reset and saved. An unloaded tab is
                // skipped.
                fragment.resetAndSave();
            }
        }

        /** Before closing the dialog, all fragments have to allow it. */
        public boolean canSave() {
            // All fragments are validated before any of them saves, so a failed check saves
            // nothing.
            if (!areFragmentsLoaded()) {
                return false;
            }
            boolean result = true;
            if (monthFragment != null) {
                result = monthFragment.saveReport();
            }
            if (dayFragment != null) {
                // DO NOT SIMPLIFY THIS! Every fragment shall do its job.
                result = dayFragment.saveReport() && result;
            }
            // For example, if the month save fails and the day save succeeds, both saves still run
            // but the result is false.
            return result;
        }

        public void setData(CalendarDate my) {
            // Only the tab 0 fragment is reloaded for a new period.
            if (monthFragment != null) {
                monthFragment.loadPeriod(my);
            }
        }
    }

    // ---------------------------

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void updateHeader(int toId) {
        String sub = null;
        boolean back = false;
        switch (toId) {
            case 0: {
                // Tab 0 shows period navigation only when monthMode is off. Any other tab hides it
                // and shows secondHelper's label.
                sub = firstHelper.getLabel(this);
                back = !monthMode; break;
            }
            default: {
                sub = secondHelper.getLabel(this);
                back = false; break;
            }
        }
        adapter.setNavigationVisibleWithSubtitle(back, sub);
    }

    // --- PUBLIC CALLBACKS ----------------------

    /** Hides the period navigation once a goal type is selected. */
    @Override public void onGoalTypeSelected(int to) {
        if (to == 1) { monthMode = true; }
        // Navigation is hidden for every goal type. Only type 1 also switches monthMode on.
        adapter.setNavigationVisible(false);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate because setTheme must run before the
        // activity's views are created.
        extras = this.getIntent().getExtras();
        launchArgs = new PublisherInfo(extras);
        if (!launchArgs.isFromMain()) {
            setTheme(R.style.loc_themePublisher_WithoutActionbar);
        }
        super.onCreate(savedInstanceState);
        CommonHelper.setupToolbarActivity(this, R.layout.com_activity_toolbar_viewpager_fab, 2131624676, true);
        findViewById(R.id.fab).setVisibility(View.GONE);
        CalendarDate my = new CalendarDate(extras);
        firstHelper = new Period(my, 1);
        secondHelper = new Period(my, 5);
        // An incoming option of 5 opens on tab 1. Any other value opens on tab 0.
        int startTabId = extras.getInt(optionKey) == 5 ? 1 : 0;

        // Navigation
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        adapter = new ActionBarNavigator(this);
        adapter.setNavigationListener(new ActionBarNavigator.OnNavigationListener() {
            @Override public void onItemChosen(int itemPosition, long itemId, boolean userAction) {
                // The handler acts only when the callback reports userAction as false. It maps the
                // item id to a date within the current academic year, reloads the month fragment,
                // and updates firstHelper and the subtitle.
                if (!userAction) {
                    CalendarDate newData = ServiceDetailSave.getPeriod(itemId, my.getAcademicYear());
                    pagerAdapter.setData(newData);
                    firstHelper.month = newData.month;
                    firstHelper.year = newData.year;
                    actionBar.setSubtitle(firstHelper.getLabel(GoalSave.this));
                }
            }
        });

        // Fragments on pager
        ViewPager pager = (ViewPager)findViewById(R.id.container);
        pagerAdapter = new GoalPagerAdapter(this, pager, launchArgs, my);
        pagerAdapter.addTabResource(2131624280, 0);
        pagerAdapter.addTabResource(2131624361, 1);
        pagerAdapter.selectTab(startTabId);
        // loadPeriods fills entries and returns the index to preselect. entries is kept so that
        // onDestroy can clear it.
        int currentPosition = ServiceDetailSave.loadPeriods(this, my, entries = new ArrayList<>());
        adapter.setData(getString(2131624676), entries);
        adapter.setSelectedPosition(currentPosition, true);
        // Update header when tab changes
        pagerAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override public void onTabChanged(int fromId, int toId, boolean permanent, boolean userAction) {
                updateHeader(toId);
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu with Save and Cancel Buttons
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);
        // The header is refreshed here, once the action bar and menu exist, using the tab chosen
        // in onCreate.
        updateHeader(pagerAdapter.getCurrentId());
        return true;
    }

    @Override public void onDestroy() {
        if (adapter != null) { adapter.clear(); }
        // entries is assigned in onCreate and cleared here.
        entries.clear();
        super.onDestroy();
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back always closes the screen as cancelled, without saving.
                finishWithCancel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.com_menu_save: {
                // If any fragment fails validation or saving, the activity stays open and shows
                // the save error.
                if (pagerAdapter.canSave()) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                } else {
                    ErrorHandler.showSaveError(this);
                }
                return true;
            }
            case R.id.com_menu_cancel:
            { finishWithCancel(); return true; }
            case R.id.com_menu_delete: {
                // The delete item does not delete here. It calls resetAndSave on the current tab's
                // fragment.
                pagerAdapter.refreshCurrent();
                return true;
            }
            // Handle item selection
            default: return super.onOptionsItemSelected(item);
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores month mode
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key yields false, so monthMode defaults to off.
        monthMode = savedInstanceState.getBoolean("Month");
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("Month", monthMode);
    }
}
