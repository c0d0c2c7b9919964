/*
 * Holds one dimension id, listPadding, which names the same resource as dimen.listPadding.
 */
package com.service.common;

/**
 * Dimension resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class ResIds {

    private ResIds() {
    }

    public static final int listPadding = R.dimen.com_list_padding;
}
