/*
 * Gives a view's rectangle on the screen, built from its location on the screen and its measured
 * size.
 */
package com.service.common.shape;

import android.graphics.RectF;
import android.view.View;

/**
 * Screen geometry of views.
 */
public class ViewGeometry {

	/**
	 * The view's bounds in screen coordinates.
	 */
	public static RectF getScreenRect(View view) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Because the measured size is used, a view that has not been measured yet gives an empty
		// rectangle at its location.
		return new RectF(location[0], location[1], location[0] + view.getMeasuredWidth(),
				location[1] + view.getMeasuredHeight());
	}
}
