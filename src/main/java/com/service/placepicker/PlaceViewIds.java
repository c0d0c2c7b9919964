package com.service.placepicker;

import com.service.reports.R;

/**
 * View ids of the ViewPlace layout (PlaceLayouts.placeViewLayout).
 */
public final class PlaceViewIds {
	public static final int caption = R.id.place_caption;
	public static final int street = R.id.place_street;
	public static final int city = R.id.place_city;
	public static final int mapButton = R.id.place_map;
	public static final int emptyView = R.id.place_empty;
}
