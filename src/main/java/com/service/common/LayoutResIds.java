/*
 * Holds two layout ids, listFragment and listFooter, in a class with a private constructor.
 */
package com.service.common;

/**
 * Layout resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class LayoutResIds {

    private LayoutResIds() {
    }

    public static final int listFragment = R.layout.com_list_fragment;
    public static final int listFooter = R.layout.com_list_footer;
}
