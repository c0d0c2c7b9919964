/*
 * Holds one dimension id, listPadding, which names the same resource as ResIds.listPadding.
 */
package com.service.common;

/**
 * Dimension resources of FileListFragment, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class dimen {

    private dimen() {
    }

    public static final int listPadding = R.dimen.com_list_padding;
}
