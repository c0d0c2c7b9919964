/*
 * Holds the layout ids of FileListFragment: the list itself, its footer, and detail and icon
 * items.
 */
package com.service.common;

/**
 * Layout resources of FileListFragment, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class layout {

    private layout() {
    }

    public static final int fileList = R.layout.com_file_list;
    public static final int footer = R.layout.com_file_footer;
    public static final int detailItem = R.layout.com_file_detail_item;
    public static final int iconItem = R.layout.com_file_icon_item;
}
