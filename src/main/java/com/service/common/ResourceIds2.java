/*
 * Holds fixed integer ids for two labels and an overlay alpha integer resource id.
 */
package com.service.common;

public final class ResourceIds2	{
	public static final int PRIMARY_LABEL_ID;
	public static final int SECONDARY_LABEL_ID;
	
	static	{	
		PRIMARY_LABEL_ID = 2131296293;
		SECONDARY_LABEL_ID = 2131296294;
	}

	public static final int bg_overlay_id = R.integer.com_bg_overlay_alpha;
}
