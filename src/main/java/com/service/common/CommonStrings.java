/*
 * Holds two string ids, messageStart and messageEnd, whose R names differ from the field names
 * used by callers.
 */
package com.service.common;

/**
 * String resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class CommonStrings {

    private CommonStrings() {
    }

    public static final int messageStart = R.string.warningFileUnreadable;
    public static final int messageEnd = R.string.infoOpenToCheck;
}
