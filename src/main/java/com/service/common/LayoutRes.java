/*
 * Holds layout ids for list items, headers, separators, navigation drawer parts, the license
 * dialog and the date picker dialog. Callers inflate them by these field names, which differ from
 * the R names. The class has a private constructor, so it is never instantiated.
 */
package com.service.common;

/**
 * Layout resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class LayoutRes {

    private LayoutRes() {
    }

    public static final int appHeader = R.layout.com_item_app_header;
    public static final int backup_list_item = R.layout.com_backup_list_item;
    public static final int datePickerDialog = R.layout.com_date_picker_dialog;
    public static final int header = R.layout.com_item_header;
    public static final int itemDisabled = R.layout.com_item_disabled;
    public static final int itemIcon = R.layout.com_item_icon;
    public static final int itemImage = R.layout.com_item_image;
    public static final int itemText = R.layout.com_item_text;
    public static final int licenseDialog = R.layout.com_license_dialog;
    public static final int navigationDrawerList = R.layout.com_navigation_drawer_list;
    public static final int navigationHeader = R.layout.com_navigation_header;
    public static final int navigationItem = R.layout.com_navigation_item;
    public static final int separator = R.layout.com_item_separator;
}
