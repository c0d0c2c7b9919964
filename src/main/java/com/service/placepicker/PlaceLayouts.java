/*
 * Fixed integer resource ids; ViewPlace inflates its layout from placeViewLayout.
 */
package com.service.placepicker;

public final class PlaceLayouts {
	public static final int captionId = 0x7F0A004B;
	public static final int placeViewLayout = 0x7F0A0063;
}
