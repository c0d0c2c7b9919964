package com.service.reports;

/**
 * Holds the ids of three drawable theme attributes.
 */
public final class ThemeAttrs
{
	public static final int[] THEME_ATTRS = new int[] { R.attr.dropActionDrawable, R.attr.verifyDrawable,
			R.attr.errorDrawable };
}
