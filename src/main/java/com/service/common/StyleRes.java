/*
 * Holds one style id, datePickerDialog, in a class with a private constructor.
 */
package com.service.common;

/**
 * Style resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class StyleRes {

    private StyleRes() {
    }

    public static final int datePickerDialog = R.style.com_DatePickerDialog;
}
