/*
 * Holds string ids for a record count format, date and description labels, a separator and a
 * warning title. dateLabel is the same resource, com_date, as the date sort item in
 * FileListActivity.
 */
package com.service.common;

/**
 * String resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class StringResIds {

    private StringResIds() {
    }

    public static final int itemCountFormat = R.string.com_recordsCount;
    public static final int dateLabel = R.string.com_date;
    public static final int labelSeparator = R.string.com_sep;
    public static final int lineLabel = R.string.com_description;
    public static final int warningTitle = R.string.com_Warning_2;
}
