/*
 * Holds a single color id, pageSeparator, in a class with a private constructor so it is never
 * instantiated.
 */
package com.service.common;

/**
 * Color resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class ColorRes {

    private ColorRes() {
    }

    public static final int pageSeparator = R.color.com_page_separator;
}
