/*
 * Holds one view id, footerText, in a class with a private constructor.
 */
package com.service.common;

/**
 * View id resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class IdResIds {

    private IdResIds() {
    }

    public static final int footerText = R.id.com_footerText;
}
