/*
 * Holds the view ids of FileListFragment's rows, footer and grid, in a class with a private
 * constructor.
 */
package com.service.common;

/**
 * View id resources of FileListFragment, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class ids {

    private ids() {
    }

    public static final int icon = R.id.com_file_icon;
    public static final int primaryText = R.id.com_file_primary_text;
    public static final int dateText = R.id.com_file_date;
    public static final int sizeText = R.id.com_file_size;
    public static final int footerCount = R.id.com_file_footer_count;
    public static final int gridView = R.id.com_file_grid;
}
