/*
 * Holds the string resource ids that FileListFragment uses, under that code's own names; the
 * private constructor stops the class from being instantiated.
 */
package com.service.common;

/**
 * String resources of FileListFragment, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class strings {

    private strings() {
    }

    public static final int loadMore = R.string.com_more;
    public static final int upFolder = R.string.com_file_up_folder;
    public static final int fileCount = R.string.com_file_count;
    public static final int emptyListHint = R.string.com_noFile;
}
