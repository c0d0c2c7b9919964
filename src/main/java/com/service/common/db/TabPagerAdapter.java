/*
 * Drives a ViewPager whose pages are tabs kept in an ordered list of TabInfo entries. Hidden tabs
 * stay in that list but are skipped, so "position" means the index among visible tabs, while tabId
 * is the caller's stable key. Subclasses create and configure a fragment for each tabId, and
 * getItem writes the tabId into one of four fragment types so that instantiateItem and
 * getItemPosition can read it back. The adapter listens to its own pager and, when the action bar
 * uses tab navigation, mirrors the tabs there. clearTabs saves the current position under
 * "LastTab" in the default preferences, and restoreLastTab selects it again.
 */
package com.service.common.db;

import androidx.fragment.app.FragmentPagerAdapter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.service.common.CursorListFragment;
import com.service.common.IdKeyedFragment;
import com.service.common.IdRes;
import com.service.common.ScrollTabFragment;
import com.service.common.TabSelectionFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class TabPagerAdapter
        extends FragmentPagerAdapter
        implements ViewPager.OnPageChangeListener {
    public androidx.fragment.app.FragmentActivity activity;
    public Bundle args;
    /**
     * Non-null only when the action bar was in tab navigation mode at construction, so every
     * action bar tab call is skipped otherwise.
     */
    private ActionBar actionBar = null;
    /**
     * Parent of the content view, which onPageSelected searches for a spinner to keep in step.
     */
    private ViewParent contentParent = null;
    /**
     * Tabs are only appended or cleared, so a TabInfo's index equals its slot in this list. The
     * action bar holds only visible tabs, so its tab index is the visible position.
     */
    private List<TabInfo> tabs = new ArrayList();
    /**
     * Counts visible tabs only: it rises on add and on show, falls on hide and is reset by
     * clearTabs.
     */
    private int tabCount = 0;
    /**
     * While false, onPageSelected copies the page to the action bar; the value also reaches
     * listeners as tabSpinner.
     */
    private boolean syncSpinner = true;
    /**
     * Marks the next onPageSelected as caused by code rather than a swipe; onPageSelected clears
     * it.
     */
    private boolean programmaticChange = false;
    private ViewPager viewPager;
    private OnTabChangedListener tabChangeListener;

    public TabPagerAdapter(AppCompatActivity activity, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.viewPager = viewPager;
        // The adapter registers itself both as the pager's adapter and as its page listener.
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // tabs navigation mode
            if (actionBar.getNavigationMode() == 2) {
                this.actionBar = actionBar;
                View contentView = activity.findViewById(android.R.id.content);
                contentParent = contentView.getParent();
            }
        }
    }

    /*
     * Finds the visible position of a tab given its tabId
     * Returns -1 if not found
     * Returns -2 if not visible
     * Returns a number greater than or equal to 0 for the position
     */
    private int visiblePositionOf(int tabId) {
        // For example, with tabIds 1, 2 (hidden) and 3, tabId 3 gives 1, tabId 2 gives -2 and
        // tabId 9 gives -1.
        int position = 0;
        for (TabInfo tab : tabs) {
            if (tab.tabId == tabId) {
                if (tab.visible) {
                    return position;
                } else {
                    return -2;
                }
            } else {
                if (tab.visible) {
                    position++;
                }
            }
        }
        return -1;
    }

    public interface OnTabChangedListener {
        void onTabChanged(int position, int tabId, boolean tabSpinner, boolean programmatic);
    }

    private class TabInfo {
        public int tabId;
        public String title;
        public boolean visible;
        public int index;

        public TabInfo(int tabId, String title, int index) {
            this.tabId = tabId;
            this.title = title;
            this.index = index;
            visible = true;
        }
    }

    protected int getIdAtPosition(int position) {
        // position must be a valid visible position, because findTabByPosition returns null
        // otherwise.
        TabInfo tab = findTabByPosition(position);
        return tab.tabId;
    }

    public void setArguments(Bundle args) {
        this.args = args;
    }

    public void clearTabs() {
        // The position is stored before the list is emptied, so restoreLastTab can return to it
        // once the tabs are rebuilt.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastTab", getCurrentTab());
        editor.apply();

        tabs.clear();
        tabCount = 0;
        if (actionBar != null) actionBar.removeAllTabs();
    }

    public void selectTab(int position) {
        // With one tab or none, check is false and the pager title strip is hidden.
        selectTabWithCheck(position, getCount() > 1);
    }

    public void selectTabWithCheck(int position, boolean check) {
        if (!check) {
            ((androidx.viewpager.widget.PagerTitleStrip)
                    activity.findViewById(IdRes.pagerStrip)).setVisibility(View.GONE);
        }
        // With syncSpinner false, onPageSelected() copies the new position to the action bar and the
        // toolbar spinner. programmaticChange marks the next onPageSelected() call as not
        // user-driven, and onPageSelected() clears it.
        syncSpinner = false;
        programmaticChange = true;
        viewPager.setCurrentItem(position);
        notifyDataSetChanged();
    }

    public int restoreLastTab(int defaultPosition) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        int tabPosition = prefs.getInt("LastTab", defaultPosition);
        selectTab(tabPosition);
        return tabPosition;
    }

    public void addTabResource(int tabNameId, int tabId) {
        addTabWithTitle(activity.getString(tabNameId), tabId);
    }

    public void addTabWithTitle(String tabName, int tabId) {
        // New tabs start visible and take the next slot.
        TabInfo tab = new TabInfo(tabId, tabName, tabs.size());
        tabCount++;
        tabs.add(tab);
        addActionBarTab(tab);
    }

    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    public int getCurrentId() {
        int position = getCurrentTab();
        return getIdAtPosition(position);
    }

    public CharSequence getCurrentTitle() {
        return getPageTitle(getCurrentTab());
    }

    public TabInfo findTabById(int tabId) {
        for (TabInfo tab : tabs) {
            if (tab.tabId == tabId) {
                return tab;
            }
        }
        return null;
    }

    public TabInfo findTabByPosition(int position) {
        // Starting at -1 makes the first visible tab position 0.
        int visiblePosition = -1;
        for (TabInfo tab : tabs) {
            if (tab.visible) {
                visiblePosition++;
                if (visiblePosition == position) {
                    return tab;
                }
            }
        }
        return null;
    }

    public abstract androidx.fragment.app.Fragment createFragment(int tabId);

    public abstract void configureFragment(androidx.fragment.app.Fragment f, int tabId);

    public void scrollToTab(int position) {
        programmaticChange = true;
        // Scrolls smoothly and flags the resulting page event as a change made in code.
        viewPager.setCurrentItem(position, true);
    }

    public void scrollToTabDelayed(final int position) {
        // The Handler uses the calling thread's Looper, so this must run on a thread that has one;
        // the scroll happens after 500 ms.
        Handler handler = new Handler();
        final Runnable updater = new Runnable() {
            public void run() {
                scrollToTab(position);
            }
        };
        handler.postDelayed(updater, 500);
    }

    public void renameTab(String tabName, int tabId) {
        // tabId must exist, because findTabById returns null for unknown ids.
        TabInfo tab = findTabById(tabId);
        tab.title = tabName;
        notifyDataSetChanged();
        int actionIndex = visiblePositionOf(tabId);
        if (actionBar != null && actionIndex >= 0) {
            ActionBar.Tab tabForAction =
                    actionBar.getTabAt(actionIndex);
            tabForAction.setText(tab.title);
        }
    }

    public void setTabVisible(int tabId, boolean setVisible) {
        TabInfo tab = findTabById(tabId);
        // Nothing changes when the tab already has the requested state.
        if (tab.visible != setVisible) {
            if (setVisible) {
                // The tab is marked visible before addActionBarTab, so visiblePositionOf returns
                // its insertion index; with A, hidden B and C, showing B inserts it at 1.
                tab.visible = setVisible;
                tabCount++;
                notifyDataSetChanged();
                addActionBarTab(tab);
            } else {
                // Computed while the tab still counts as visible, since this index is needed later
                // to remove the action bar tab.
                int visibleIndex = visiblePositionOf(tabId);
                // A current tab being hidden hands focus to the tab before it, or to the next one
                // if it is first; with A, B, C and B current, the pager moves to 0.
                if (visibleIndex >= 0 && getCurrentTab() == visibleIndex) {
                    if (visibleIndex > 0) {
                        programmaticChange = true;
                        viewPager.setCurrentItem(visibleIndex - 1);
                    } else if (getCount() > 1) {
                        programmaticChange = true;
                        viewPager.setCurrentItem(visibleIndex + 1);
                    }
                }
                tab.visible = setVisible;
                tabCount--;
                notifyDataSetChanged();
                if (actionBar != null)
                    actionBar.removeTabAt(visibleIndex);
            }
        }
    }

    private void addActionBarTab(TabInfo tab) {
        if (actionBar != null) {
            ActionBar.Tab actionTab =
                    actionBar.newTab().setText(tab.title);
            actionTab.setTabListener((ActionBar.TabListener) this);
            // Inserts the action bar tab at the tab's visible position, which keeps the bar in the
            // same order as the pager.
            actionBar.addTab(actionTab, visiblePositionOf(tab.tabId));
        }
    }

    public void setOnTabChangedListener(OnTabChangedListener listener) {
        this.tabChangeListener = listener;
    }

    @Override
    public void onPageScrolled(
            int position, float positionOffset, int positionOffsetPixels) {
        // we needn't worry about this as of yet.
    }

    private static Spinner findSpinner(Object obj) {
        // Depth-first search that returns the first Spinner found.
        if (obj instanceof Spinner) {
            return (Spinner) obj;
        } else if (obj instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) obj;
            // The search does not go down into the content view, so only the bars around the
            // content are searched.
            if (group.getId() == android.R.id.content) {
                return null; // i.e., give up
            }
            for (int i = 0; i < ((ViewGroup) obj).getChildCount(); i++) {
                Spinner result = findSpinner(group.getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    @Override
    public void onPageSelected(int position) {
        // Only after selectTabWithCheck do the action bar and its spinner follow the pager.
        if (!syncSpinner) {
            if (actionBar != null) {
                actionBar.setSelectedNavigationItem(position);
                Spinner spinner =
                        findSpinner(contentParent);
                if (spinner != null) {
                    spinner.setSelection(position);
                }
            }
        }
        if (tabChangeListener != null) {
            // Listeners get the page's tabId together with the two flags.
            tabChangeListener.onTabChanged(position, getIdAtPosition(position), syncSpinner, programmaticChange);
        }
        programmaticChange = false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // we don't need this either.
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    /**
     * The field read holds the tabId written by getItem(). Result: its visible position, -2 if that tab
     * is hidden, or -1 if the tab or the fragment type is unknown.
     */
    @Override
    public int getItemPosition(Object object) {
        int visiblePosition;
        if (object instanceof CursorListFragment) {
            visiblePosition = ((CursorListFragment) object).tabIndex;
        } else if (object instanceof ScrollTabFragment) {
            visiblePosition = ((ScrollTabFragment) object).currentTab;
        } else if (object instanceof IdKeyedFragment) {
            visiblePosition = ((IdKeyedFragment) object).currentTab;
        } else if (object instanceof TabSelectionFragment) {
            visiblePosition = ((TabSelectionFragment) object).tabPosition;
        } else {
            return -1;
        }
        // visiblePositionOf's -2 equals PagerAdapter.POSITION_NONE, so after notifyDataSetChanged
        // the pager removes a hidden tab's fragment; -1 equals POSITION_UNCHANGED, so unknown
        // fragments stay.
        return visiblePositionOf(visiblePosition);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Counts visible tabs only and returns null for positions past the last one.
        int count = 0;
        for (TabInfo tab : tabs) {
            if (tab.visible) {
                if (position == count) {
                    return tab.title;
                }
                count++;
            }
        }
        return null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Reads back the tabId stored by getItem(). Every other fragment type throws here.
        androidx.fragment.app.Fragment f = (androidx.fragment.app.Fragment) super.instantiateItem(container, position);
        int tabId;
        if (f instanceof CursorListFragment) {
            tabId = ((CursorListFragment) f).tabIndex;
        } else if (f instanceof ScrollTabFragment) {
            tabId = ((ScrollTabFragment) f).currentTab;
        } else if (f instanceof IdKeyedFragment) {
            tabId = ((IdKeyedFragment) f).currentTab;
        } else if (f instanceof TabSelectionFragment) {
            tabId = ((TabSelectionFragment) f).tabPosition;
        } else {
            throw new IllegalStateException(
                    "Fragment must implement ListFragmentBase or FragmentBase.");
        }
        // super.instantiateItem either reattaches an existing fragment or calls getItem, so
        // configureFragment runs for both new and reattached fragments.
        configureFragment(f, tabId);
        return f;
    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        TabInfo tab = findTabByPosition(position);
        // The fragment is created by tabId and then stamped with it, so instantiateItem and
        // getItemPosition can find its tab later.
        androidx.fragment.app.Fragment f = createFragment(tab.tabId);
        if (f instanceof CursorListFragment) {
            ((CursorListFragment) f).tabIndex = tab.tabId;
        } else if (f instanceof ScrollTabFragment) {
            ((ScrollTabFragment) f).currentTab = tab.tabId;
        } else if (f instanceof IdKeyedFragment) {
            ((IdKeyedFragment) f).currentTab = tab.tabId;
        } else if (f instanceof TabSelectionFragment) {
            ((TabSelectionFragment) f).tabPosition = tab.tabId;
        }
        return f;
    }

    @Override
    public long getItemId(int position) {
        TabInfo tab = findTabByPosition(position);
        // Returns the tabId, which FragmentPagerAdapter uses to tag fragments, so a fragment stays
        // tied to its tab when hiding other tabs shifts positions.
        if (tab == null) return -1;
        return tab.tabId;
    }
}
