/*
 * Holds view ids used by the common layouts, in a class that is never instantiated; toolbar is the
 * only one taken from R.id.toolbar rather than a com_ name.
 */
package com.service.common;

/**
 * View id resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class IdRes {

    private IdRes() {
    }

    public static final int checkIcon = R.id.com_checkIcon;
    public static final int datePicker = R.id.com_datePicker;
    public static final int dropDownMarker = R.id.com_dropDownMarker;
    public static final int icon = R.id.com_icon;
    public static final int image = R.id.com_image;
    public static final int navSubtitle = R.id.com_navSubtitle;
    public static final int navTitle = R.id.com_navTitle;
    public static final int pagerStrip = R.id.com_pagerStrip;
    public static final int toolbar = R.id.toolbar;
}
