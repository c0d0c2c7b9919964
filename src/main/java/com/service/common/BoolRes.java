/*
 * Holds boolean resource ids for dialog layout, capitalization, the license and about screens, the
 * privacy policy variant, name order, local backup default and list height, in a class that is
 * never instantiated.
 */
package com.service.common;

/**
 * Boolean resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class BoolRes {

    private BoolRes() {
    }

    public static final int dialogFullScreen = R.bool.com_dialog_full_screen;
    public static final int dialogTitleHidden = R.bool.com_dialog_title_hidden;
    public static final int keepCapitalization = R.bool.com_keep_capitalization;
    public static final int showLicense = R.bool.com_show_license;
    public static final int alternatePrivacyPolicy = R.bool.com_alternate_privacy_policy;
    public static final int extendedAbout = R.bool.com_extended_about;
    public static final int defaultLastNameFirst = R.bool.com_default_last_name_first;
    public static final int defaultLocalBackupAuto = R.bool.com_default_local_backup_auto;
    public static final int reserveNonScrollableHeight = R.bool.com_reserve_non_scrollable_height;
}
