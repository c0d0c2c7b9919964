/*
 * Holds theme attribute ids in a class that is never instantiated; callers resolve them against
 * the current theme to get the actual drawable or color.
 */
package com.service.common;

/**
 * Theme attribute resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class AttrRes {

    private AttrRes() {
    }

    public static final int dialogIcon = R.attr.com_ic_warning;
    public static final int iconImport = R.attr.com_ic_file_download;
    public static final int iconInfo = R.attr.com_ic_info;
    /**
     * svcIcon and iconInfo point at the same attribute, com_ic_info, so changing that attribute
     * changes both.
     */
    public static final int svcIcon = R.attr.com_ic_info;
    public static final int navigationBackground = R.attr.com_navigationBackground;
}
