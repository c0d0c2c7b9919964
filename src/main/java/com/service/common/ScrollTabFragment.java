/*
 * Abstract fragment base that keeps a tab index and subclass state across recreation and drives a
 * single loader with id 0. onCreate restores the tab and passes the bundle to restoreState.
 * onSaveInstanceState and createSaveState both go through saveTabState, so saveStateExtras fills
 * the saved state and the bundle that can serve as loader arguments in the same way. initLoader
 * uses loaderCallbacks without a null check, so a subclass must set it first.
 */
package com.service.common;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import com.service.common.CursorListFragment.ScrollCallback;

public abstract class ScrollTabFragment extends androidx.fragment.app.Fragment {
	private static String TAB_KEY = "keyTab";

	protected androidx.loader.app.LoaderManager.LoaderCallbacks loaderCallbacks;
	private ScrollCallback scrollListener;
	protected Context context;
	protected Activity activity;
	public int currentTab;
	private boolean loaderStarted = false;
	private ScrollView scrollView;

	private void attachScrollListener() {
		if (scrollListener != null) {
			// The listener first gets the context and view, then is registered on the view tree
			// observer to receive scroll changes.
			scrollListener.onViewAttached(context, scrollView);
			scrollView.getViewTreeObserver().addOnScrollChangedListener(
					scrollListener);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = activity = getActivity();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey(TAB_KEY)) {
				currentTab = savedInstanceState.getInt(TAB_KEY);
			}
			restoreState(savedInstanceState);
		}
	}

	public abstract void restoreState(Bundle savedInstanceState);

	protected Bundle createSaveState() {
		Bundle saveState = new Bundle();
		saveTabState(saveState);
		return saveState;
	}

	protected void startLoader(Bundle saveState) {
		if (loaderCallbacks != null) {
			androidx.loader.app.LoaderManager loaderManager = getLoaderManager();
			// A running loader 0 is destroyed before restartLoader so the new saveState arguments
			// take effect; forceLoad then starts loading at once.
			if (loaderManager.hasRunningLoaders()) {
				loaderManager.destroyLoader(0);
			}
			loaderManager.restartLoader(0, saveState, loaderCallbacks).forceLoad();
		}
	}

	protected void initLoader(Bundle saveState) {
		// loaderStarted makes repeat calls no-ops; later reloads with new arguments go through
		// startLoader.
		if (!loaderStarted) {
			loaderStarted = true;
			getLoaderManager().initLoader(0, saveState, loaderCallbacks).forceLoad();
		}
	}

	public void bindScrollView(View rootView, int viewId) {
		scrollView = (ScrollView) rootView.findViewById(viewId);
		attachScrollListener();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveTabState(outState);
	}

	public abstract void saveStateExtras(Bundle outState);

	
	public void saveTabState(Bundle outState) {
		outState.putInt(TAB_KEY, currentTab);
		saveStateExtras(outState);
	}
}
