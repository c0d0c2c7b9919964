/*
 * Holds two string ids, shareTitle and storagePermissionMissing, in a class that is never
 * instantiated.
 */
package com.service.common;

/**
 * String resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class StringIds {

    private StringIds() {
    }

    public static final int shareTitle = R.string.com_menu_share;
    public static final int storagePermissionMissing = R.string.com_PermissionExternalStorage;
}
