package com.service.placepicker;

import com.service.reports.R;

/**
 * String resources of the place picker (EditTextPlace and ViewPlace).
 */
public final class PlacePickerStrings {
	public static final int title = R.string.gps_position;
	public static final int pickLabel = R.string.com_ShowToolmapsApp_2;
	public static final int clearLabel = R.string.gps_position_clear;
	public static final int applyTitle = R.string.com_address;
	public static final int fullscreenMessage = R.string.gps_Toolmaps_install;
	public static final int networkMessage = R.string.com_NoInternet;
	public static final int actionInfoSuffix = R.string.com_continue_2;
	public static final int mapsOpenedToast = R.string.gps_useToolmaps;
	public static final int clearedToast = R.string.gps_position_cleared;
	public static final int offlineToast = R.string.gps_position_set;
	public static final int noLocationMessage = R.string.com_noResults;
	public static final int addressSection = R.string.com_address;
	public static final int noAddress = R.string.gps_position;
}
