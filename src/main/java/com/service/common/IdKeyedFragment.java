/*
 * Abstract fragment base that tracks one item id and a tab index: onCreate takes the id from the
 * saved state or, on a first creation, from the arguments, and onSaveInstanceState writes both
 * back under "_id" and "keyTab". setItemIdAndLoad stores a new id before it calls the subclass's
 * loadData.
 */
package com.service.common;

import android.content.Context;
import android.os.Bundle;

public abstract class IdKeyedFragment extends androidx.fragment.app.Fragment {
	private static String TAB_KEY = "keyTab";
	
	public int currentTab;
	
	public long itemId;
	protected Bundle args;
	protected Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		if (savedInstanceState != null) {
			args = savedInstanceState;
			currentTab = savedInstanceState.getInt(TAB_KEY);
		} else {
			args = getArguments();
		}

		// -1 means "no item" and is used when there are no arguments or no "_id" key; hasNoItemId
		// tests for it.
		itemId = args != null ? args.getLong("_id", -1) : -1;
	}

	protected abstract void loadData();

	public void setItemIdAndLoad(long itemId) {
		this.itemId = itemId;
		loadData();
	}
	
	public void restoreItemId(Bundle savedInstanceState) {
		setItemIdAndLoad(savedInstanceState.getLong("_id"));
	}

	protected boolean hasNoItemId() {
		return itemId == -1;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("_id", itemId);
		outState.putInt(TAB_KEY, currentTab);
	}
}
