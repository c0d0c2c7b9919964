/*
 * Holds three string-array ids, for month names and short and long weekdays, in a class with a
 * private constructor so that it is never instantiated.
 */
package com.service.common;

/**
 * Array resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class ArrayRes {

    private ArrayRes() {
    }

    public static final int monthNames = R.array.com_month_names;
    public static final int shortWeekdays = R.array.com_short_weekdays;
    public static final int longWeekdays = R.array.com_long_weekdays;
}
