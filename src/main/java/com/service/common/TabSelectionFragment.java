/*
 * Abstract fragment base that saves tabPosition under "keyTab" and reads it back in onCreate, so
 * the selected tab survives recreation; on a first creation it stays 0.
 */
package com.service.common;

import android.os.Bundle;

public abstract class TabSelectionFragment extends androidx.fragment.app.Fragment {
	private static String TAB_KEY = "keyTab";
	
	public int tabPosition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			tabPosition = savedInstanceState.getInt(TAB_KEY);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(TAB_KEY, tabPosition);
	}
}
