/*
 * Holds string ids for file import titles, progress and results, the import help steps, date range
 * labels, time separators, the privacy policy title, copy and save messages, and out-of-memory
 * errors. The class has a private constructor, so it is never instantiated.
 */
package com.service.common;

/**
 * String resources of the common package, under the names its code uses. Each field points at a
 * resource of the app through the generated R.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final int importFileTitle = R.string.com_import_PrefDBTitle;
    public static final int progressMessage = R.string.com_import_Importing;
    public static final int nothingAdded = R.string.com_import_ResultZero;
    public static final int itemLetter = R.string.com_itemLetter;
    /**
     * itemSeparator names the same resource, com_sep, as StringResIds.labelSeparator.
     */
    public static final int itemSeparator = R.string.com_sep;
    public static final int defaultLine = R.string.com_import_Column;
    public static final int defaultNote = R.string.com_import_Gender_MW;
    public static final int infoGuide = R.string.com_import_howto;
    /**
     * infoStepOne and infoStepOneAlt both describe the first step and map to howto1a and howto1b;
     * the numbered fields after them map in order to howto2 through howto8.
     */
    public static final int infoStepOne = R.string.com_import_howto1a;
    public static final int infoStepOneAlt = R.string.com_import_howto1b;
    public static final int infoStepTwo = R.string.com_import_howto2;
    public static final int infoStepThree = R.string.com_import_howto3;
    public static final int infoStepFour = R.string.com_import_howto4;
    public static final int infoStepFive = R.string.com_import_howto5;
    public static final int infoStepSix = R.string.com_import_howto6;
    public static final int infoStepSeven = R.string.com_import_howto7;
    public static final int infoStepEight = R.string.com_import_howto8;
    public static final int infoTitle = R.string.com_import_PrefDBHelpTitle;
    public static final int allDates = R.string.com_all;
    public static final int calendarYear = R.string.com_year_2;
    public static final int dateFrom = R.string.com_dateFrom;
    public static final int dateSince = R.string.com_since;
    public static final int dateUntil = R.string.com_dateTo;
    public static final int hourSeparator = R.string.com_sepHour_2;
    /**
     * minuteSuffix comes from a ref_ resource and copied from a loc_ resource, unlike the com_
     * names around them.
     */
    public static final int minuteSuffix = R.string.ref_sepHourEnd_2;
    public static final int schoolYear = R.string.com_serviceYear;
    public static final int privacyPolicyAltTitle = R.string.com_PrivacyPolicy_TermsOfUse;
    public static final int alphabet = R.string.com_alphabet;
    public static final int copied = R.string.loc_copied;
    public static final int notSaved = R.string.com_notSave1;
    public static final int notSavedHint = R.string.com_notSave2;
    public static final int outOfMemory = R.string.com_OutOfMemory;
}
