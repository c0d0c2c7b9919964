package com.service.placepicker;

/**
 * Raw layout resource ids. They must stay in step with the app's generated resources.
 */
public final class PlaceValues {
	public static final int placeRowLayout = 0x7F03006E;
	public static final int placeLayout = 0x7F03006F;
}
