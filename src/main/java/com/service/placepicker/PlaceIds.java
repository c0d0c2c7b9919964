package com.service.placepicker;

import com.service.reports.R;

/**
 * View ids of the EditTextPlace layout (PlaceLayouts.captionId).
 */
public final class PlaceIds {
	public static final int streetInput = R.id.place_street;
	public static final int cityInput = R.id.place_city;
	public static final int menuButton = R.id.place_menu;
	public static final int gpsIndicator = R.id.place_gps;
}
