package com.service.placepicker;

import com.service.reports.R;

/**
 * Theme attributes (not layouts) that EditTextPlace resolves for its dialog icons: the maps-app
 * dialog and the offline dialog. Attribute ids cannot be fixed, so they come from R.attr.
 */
public final class PlaceValues {
	public static final int placeRowLayout = R.attr.placeMapsIcon;
	public static final int placeLayout = R.attr.placeNetworkIcon;
}
