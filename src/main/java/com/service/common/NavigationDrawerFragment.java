package com.service.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.service.common.db.SectionAdapter;
import com.service.common.db.SectionAdapter.ItemType;
import com.service.common.db.SectionAdapter.SectionItem;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends androidx.fragment.app.Fragment {
	/**
	 * Shared preference tracking whether the user has opened the drawer.
	 */
	private static final String PREF_USER_LEARNED_DRAWER = "pnavigation_drawer_learned";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle mDrawerToggle;
	private DrawerLayout mDrawerLayout;
	private View mFragmentContainerView;

	private boolean mUserLearnedDrawer;
	private boolean hasSavedState;
	private boolean drawerLocked = false;
	public boolean closeDrawerOnSelect = true;

	private ListView listView;
	private int selectedPosition = 0;
	private SectionAdapter adapter;

	/**
	 * The item is checked first, so getSelectedItem() already returns it inside the callback. The
	 * guards let this run before setUp creates the adapter.
	 */
	private void selectItem(int position) {
		checkItem(position, true);
		if (mDrawerLayout != null && closeDrawerOnSelect) {
			closeDrawer();
		}
		if (callbacks != null && adapter != null) {
			callbacks.onNavigationItemSelected(adapter.getItem(position));
		}
	}

	/**
	 * The selectedPosition parameter shadows the field. A negative value means "find the row by
	 * itemId" instead.
	 */
	private void setUpDrawer(int fragmentId, DrawerLayout drawerLayout,
			List<SectionItem> sectionItems, int selectedPosition, long itemId) {
		// Without a drawer layout, a leading AppHeader row is disabled. sectionItems must be
		// non-empty here or get(0) throws.
		if (drawerLayout == null) {
			if (sectionItems.get(0).getType() == ItemType.AppHeader) {
				sectionItems.get(0).setEnabled(false);
			}
		}
		final ActionBar actionBar = getActionBar();
		adapter = new SectionAdapter(actionBar.getThemedContext(), sectionItems);
		// The adapter must be set before the id lookup, because getPositionForId walks the list's
		// current rows.
		listView.setAdapter(adapter);
		checkItem(selectedPosition < 0 ? getPositionForId(itemId)
				: selectedPosition, true);

		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		if (mDrawerLayout != null) {
			// ActionBarDrawerToggle ties together the the proper interactions
			// between the navigation drawer and the action bar app icon.
			mDrawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
			mDrawerLayout, /* DrawerLayout object */
			ResIdsC.resIdSmallJSet1,
			ResIdsC.resIdSmallISet1
			) {
				@Override
				public void onDrawerOpened(View drawerView) {
					super.onDrawerOpened(drawerView);
					if (!NavigationDrawerFragment.this.isAdded()) {
						return;
					}

					// The preference is written only once. Later openings find the flag set and
					// skip the write.
					if (!mUserLearnedDrawer) {
						// The user manually opened the drawer; store this flag
						// to prevent auto-showing
						// the navigation drawer automatically in the future.
						mUserLearnedDrawer = true;
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity());
						sp.edit()
								.putBoolean(PREF_USER_LEARNED_DRAWER, true)
								.apply();
					}
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					super.onDrawerClosed(drawerView);
					if (!NavigationDrawerFragment.this.isAdded()) {
						return;
					}
				}
			};

			// If the user hasn't 'learned' about the drawer and no state was
			// restored, open it.
			if (!mUserLearnedDrawer && !hasSavedState) {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}

			// Posted so the call runs after the pending UI work, not in the middle of setup.
			mDrawerLayout.post(new Runnable() {
				@Override
				public void run() {
					mDrawerToggle.syncState();
				}
			});

			mDrawerLayout.setDrawerListener(mDrawerToggle);
		}
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout,
			List<SectionItem> sectionItems) {
		setUpAtPosition(fragmentId, drawerLayout, sectionItems,
				selectedPosition);
	}

	public void setUpAtPosition(int fragmentId, DrawerLayout drawerLayout,
			List<SectionItem> sectionItems, int selectedPosition) {
		setUpDrawer(fragmentId, drawerLayout, sectionItems, selectedPosition,
				-1);
	}

	public void setUpAtId(int fragmentId, DrawerLayout drawerLayout,
			List<SectionItem> sectionItems, long itemId) {
		setUpDrawer(fragmentId, drawerLayout, sectionItems, -1, itemId);
	}

	/**
	 * The host must be an AppCompatActivity or the cast throws.
	 */
	private ActionBar getActionBar() {
		return ((AppCompatActivity) getActivity()).getSupportActionBar();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Indicate that this fragment would like to influence the set of actions
		// in the action bar.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement NavigationDrawerCallbacks. The rethrow keeps the exception
			// type but adds a clear message.
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read in the flag indicating whether or not the user has demonstrated
		// awareness of the
		// drawer. See PREF_USER_LEARNED_DRAWER for details.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mUserLearnedDrawer = sp.getBoolean(PREF_USER_LEARNED_DRAWER, false);

		// A restored position replaces the default 0. hasSavedState also suppresses the first-run
		// auto-open.
		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState
					.getInt(KEY_SELECTED_NAVIGATION_DRAWER_POSITION);
			hasSavedState = true;
		}

		selectItem(selectedPosition);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// listView exists only from here on. getPositionForId, clearSelection and the choice-mode
		// setters use it without a null check.
		listView = (ListView) inflater.inflate(LayoutRes.navigationDrawerList, container,
				false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (callbacks != null && adapter != null) {
					return callbacks.onNavigationItemLongClick(adapter
							.getItem(position));
				} else {
					// Returning false leaves the long press unconsumed when nothing is wired up.
					return false;
				}
			}
		});

		return listView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		if (mDrawerToggle != null) {
			mDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	private static final String KEY_SELECTED_NAVIGATION_DRAWER_POSITION = "selected_navigation_drawer_position";

	public long getSelectedItemId() {
		SectionItem item = getSelectedItem();
		if (item != null) {
			return item.getGroupId();
		} else {
			// -1 means no selection, for example after clearSelection().
			return -1;
		}
	}
	
	public SectionItem getSelectedItem() {
		// selectedPosition is -1 after clearSelection and may be beyond the rows after the list
		// changes, so both cases return null.
		if (selectedPosition != -1 && listView != null
				&& selectedPosition < listView.getCount()) {
			return (SectionAdapter.SectionItem) listView
					.getItemAtPosition(selectedPosition);
		} else {
			return null;
		}
	}

	/**
	 * The first row with a matching group id wins. -1 means no row matched. Every row must be a
	 * SectionItem or the cast throws.
	 */
	public int getPositionForId(long id) {
		for (int i = 0; i <= listView.getCount() - 1; i++) {
			if (((SectionItem) listView.getItemAtPosition(i)).getGroupId() == id) {
				return i;
			} 
		}
		return -1;
	}
	
	public void refreshAdapter(){
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	public void selectFromId(long itemId) {
		int position = getPositionForId(itemId);
		// The callback fires only when the id was found and the list exists. Unlike selectItem,
		// the drawer is left open.
		if (checkItem(position, true)){
			if (callbacks != null && adapter != null) {
				callbacks.onNavigationItemSelected(adapter.getItem(position));
			}
		}
	}
	
	public void setMultiChoiceMode() {
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}
	
	public void setSingleChoiceMode() {
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	
	public boolean selectItemById(long id, boolean value) {
		return checkItem(getPositionForId(id), value);
	}
	
	/**
	 * Returns false for -1 or when there is no list yet. Unchecking (value false) leaves
	 * selectedPosition unchanged.
	 */
	public boolean checkItem(int position, boolean value) {
		if (position != -1) {
			if (value) selectedPosition = position;
			if (listView != null) {
				listView.setItemChecked(position, value);
				return true;
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_SELECTED_NAVIGATION_DRAWER_POSITION,
				selectedPosition);
	}

	public void clearSelection() {
		listView.clearChoices();
		listView.setSelection(-1);
		// -1 is the shared "nothing selected" marker read by getSelectedItem and
		// getSelectedItemId.
		selectedPosition = -1;
	}

	public void closeDrawer() {
		// Requires a drawer layout. selectItem checks for one before calling this.
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	public boolean canOpenDrawer() {
		// The toggle exists only when setUp received a DrawerLayout, so without one this is always
		// false.
		return !drawerLocked && mDrawerToggle != null;
	}
	
	public void setDrawerLocked(boolean value) {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(!value ? DrawerLayout.LOCK_MODE_UNLOCKED
					: DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(!value);
		}
		// The flag is stored even without a drawer layout, so canOpenDrawer still reports the
		// lock.
		drawerLocked = value;
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onNavigationItemSelected(SectionItem item);
		boolean onNavigationItemLongClick(SectionItem item);
	}
}
