/*
 * Holds two plurals ids; callers pass a count to getQuantityString to choose the grammatical form.
 */
package com.service.common;

/**
 * Plurals resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class PluralRes {

    private PluralRes() {
    }

    public static final int errorCount = R.plurals.com_import_failed_count;
    public static final int addedCount = R.plurals.com_import_result_count;
}
