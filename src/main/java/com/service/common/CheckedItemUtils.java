/*
 * Joins or counts the ids of a ListView's checked rows, both read from getCheckedItemIds.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.widget.ListView;

@TargetApi(Build.VERSION_CODES.FROYO)
public class CheckedItemUtils {

	protected static String joinCheckedItemIds(ListView listView) {
		String sCheckedIds = "";
		for (long id : listView.getCheckedItemIds()) {
			sCheckedIds += "," + id;
		}
		// Each id is prefixed with a comma, so ids 4 and 7 give ",4,7" and dropping the first
		// character leaves "4,7"; no checked rows give an empty string.
		if (sCheckedIds.length() != 0)
			sCheckedIds = sCheckedIds.substring(1);
		return sCheckedIds;
	}
	
	protected static int countCheckedItems(ListView listView) {
		int checkedCount;
		checkedCount = listView.getCheckedItemIds().length;
		return checkedCount;
	}

}
