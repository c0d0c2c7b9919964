/*
 * Date and time helpers for an Android app: date-picker dialogs, month and weekday names, date and
 * duration formatting, and parsing of dates and times that users type. CalendarDate holds a year,
 * a zero-based month and a day. It treats any year at or below 1870 as unset, and it converts to
 * and from Calendar, Date, Bundle, Cursor, ContentValues and Intent extras. DisplayRequest pairs a
 * numeric display type with a start and an end date: resolveDate maps it to the period's first
 * day, and describeRequest and formatRequest choose label texts from string resources for each
 * type. TimeSpan normalizes hour, minute, second and millisecond carries in its constructor and
 * formats durations with the localized hour separator.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;

import lib.common.util.StringUtils;

import com.service.common.preferences.LanguagePreference;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.IllegalFormatConversionException;

@SuppressWarnings("deprecation")
public class DateUtils {

    /**
     * Shows the platform DatePickerDialog with a zero-based month, as DatePickerDialog expects,
     * and passes the chosen date straight to the callback.
     */
    public static void showDatePicker(Context context, DatePickerDialog.OnDateSetListener callback, int year, int month, int day, String title) {
        DatePickerDialog pickerDialog = new DatePickerDialog(context, callback, year, month, day);
        if (Build.VERSION.SDK_INT < 21) {
            pickerDialog.setTitle(getLongDateText(context));
        }
        // Below API 21 an empty title is replaced by today's long date. Otherwise the given title
        // is used as it is, so a null title reaches setTitle unchanged.
        if(Build.VERSION.SDK_INT < 21 && StringUtils.isEmpty(title)) {
            pickerDialog.setTitle(getLongDateText(context));
        }
        else {
            pickerDialog.setTitle(title);
        }

        pickerDialog.show();
    }

    /**
     * Builds the picker from a layout resource inside an AlertDialog, so that OK reports the date
     * and Cancel only closes the dialog.
     */
    @TargetApi(11)
    private static void showCompatDialog(Context context, final DatePickerDialog.OnDateSetListener callback, int year, int month, int day, String title) {

        // On devices that isBuggySamsung accepts, the context is wrapped so that every getString
        // lookup made through it goes through the patched Resources below.
        if(isBuggySamsung()) {
            context = new ContextWrapper(context) {
                private Resources wrappedResources;

                // Builds a Resources object over the same assets, metrics and configuration,
                // overriding only formatted getString.
                public Resources wrapResources(Resources resources) {
                    return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                        @Override
                        public String getString(int id, Object... args) {
                            try {
                                return super.getString(id, args);
                            }
                            catch (IllegalFormatConversionException e) {
                                Log.i("DatePickerDialogFix", "IllegalFormatConversionException Fixed!", e);
                                String template = super.getString(id);
                                template = template.replaceAll("%" + e.getConversion(), "%s");
                                return String.format(getConfiguration().locale, template, args);
                            }
                        }
                    };
                }

                @Override
                public Resources getResources() {
                    // Wraps lazily on first access and caches the result, so every later call
                    // returns the same wrapped instance.
                    if(wrappedResources == null) {
                        wrappedResources = wrapResources(super.getResources());
                    }
                    return wrappedResources;
                }
            };
        }
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View content = inflater.inflate(LayoutRes.datePickerDialog, null);
        final DatePicker datePicker = (DatePicker)content.findViewById(IdRes.datePicker);
        // A null listener is passed because the date is read from the picker only when OK is
        // pressed.
        datePicker.init(year, month, day, null);
        if(Build.VERSION.SDK_INT >= 21) {
            datePicker.setFirstDayOfWeek(Calendar.MONDAY);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(content)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        boolean isFullScreen = context.getResources().getBoolean(BoolRes.dialogFullScreen);
        boolean titleHidden = context.getResources().getBoolean(BoolRes.dialogTitleHidden);
        // Below API 21 today's long date replaces the title unless the dialog is full screen with
        // a visible title. On API 21 and above the caller's title is kept.
        boolean setLongDate = (Build.VERSION.SDK_INT < 21) && (!isFullScreen || titleHidden);
        if (setLongDate) {
            builder.setTitle(DateUtils.getLongDateText(context));
        }
        if (isFullScreen) {
            // The layout params are set after show(), once the content view has been attached to
            // the dialog's frame.
            builder.create().show();
            content.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        else {
            // The style is applied to the builder's theme before show(), because show() creates
            // the dialog with that theme.
            builder.getContext().getTheme().applyStyle(StyleRes.datePickerDialog, true);
            builder.show();

        }
    }

    /**
     * Returns the 1-based week of the month that dayOfMonth falls in, with weeks running Monday to
     * Sunday. The month is zero-based.
     */
    public static int countWeeks(int year, int month, int dayOfMonth) {
        CalendarDate yearMonth = new CalendarDate(year, month, 1);
        int first = yearMonth.toCalendar().get(Calendar.DAY_OF_WEEK);
        // Number of days counted in the first week of the month (weeks run Monday to Sunday)
        int pad;
        switch (first) {
            case Calendar.SUNDAY:
                pad = 1;
                break;
            case Calendar.TUESDAY:
                pad = 6;
                break;
            case Calendar.MONDAY:
                pad = 7;
                break;
            case Calendar.SATURDAY:
                pad = 2;
                break;
            case Calendar.WEDNESDAY:
                pad = 5;
                break;
            case Calendar.THURSDAY:
                pad = 4;
                break;
            case Calendar.FRIDAY:
                pad = 3;
                break;
            default:
                pad = 0;
        }
        // Counts weeks until pad plus the full weeks so far reach dayOfMonth. For a month that
        // starts on Wednesday, pad is 5: day 5 gives week 1, day 6 gives week 2 and day 12 still
        // gives week 2.
        int weeks = 0;
        do {
            weeks++;
        } while(dayOfMonth > (pad + (weeks - 1) * 7));
        return weeks;
    }

    public static String getMonthName(Context context, int zeroBasedMonth) {
        // Out-of-range months give "?" instead of an array index failure.
        if(zeroBasedMonth < 0 || zeroBasedMonth > 11) {
            return "?";
        }
        return context.getResources().getStringArray(ArrayRes.monthNames)[zeroBasedMonth];
    }

    /** Index of the day within its month (0 for the 1st), for per-day slots of one month. */
    public static int getDayIndex(int year, int month, int day) {
        // Goes through Calendar, so fields out of range roll over first. For example, January 32
        // becomes February 1 and gives index 0.
        return new CalendarDate(year, month, day).toCalendar().get(Calendar.DAY_OF_MONTH) - 1;
    }

    public static CalendarDate today() {
        Calendar today = Calendar.getInstance();
        return new CalendarDate(today);
    }

    /**
     * Produces the month name, a space and the year, with the name taken from the monthNames
     * array.
     */
    public static CharSequence formatMonthYear(Context context, int zeroBasedMonth, int year) {
        return formatMonthYearText(context, zeroBasedMonth, String.valueOf(year));
    }
 
    public static CharSequence formatMonthYearText(Context context, int zeroBasedMonth, String year) {
        String monthName = getMonthName(context, zeroBasedMonth);
        return monthName.concat(" ").concat(year);
    }

    /**
     * Returns a new SimpleDateFormat on each call. A pattern from LanguagePreference wins;
     * otherwise the system short date format is used.
     */
    public static SimpleDateFormat getDateFormat(Context context) {
        SimpleDateFormat dateFormat;
        String askedPattern = LanguagePreference.getDateFormatPattern(context);
        if(askedPattern == null) { // Let it to the system
            dateFormat = (SimpleDateFormat) DateFormat.getDateFormat(context);
            // Widens a two-digit year to four digits, so that "dd/MM/yy" becomes "dd/MM/yyyy".
            if(!dateFormat.toPattern().contains("yyyy")) {
                dateFormat.applyPattern(dateFormat.toPattern().replaceAll("y{2}", "yyyy"));
            }
            if(!dateFormat.toPattern().contains("yyyy")) {
                dateFormat.applyPattern(dateFormat.toPattern().replaceAll("y{2}", "yyyy"));
            }
        }
        else {
            dateFormat = new SimpleDateFormat(askedPattern);
        }
        return dateFormat;
    }

    public static CharSequence formatDate(Context context, CalendarDate date) {
       return formatDateOptional(context, date, true);
    }

    /**
     * Yields only the month name of date, not its day or year. The name is lower-cased only when
     * keepUppercase is false and the keepCapitalization resource is false.
     */
    public static CharSequence formatDateOptional(Context context, CalendarDate date, boolean keepUppercase) {
        String dateText = getMonthName(context, date.month);
        if(!keepUppercase && !context.getResources().getBoolean(BoolRes.keepCapitalization)) {
            dateText = dateText.toLowerCase();
        }
        return dateText;
    }

    public static CharSequence formatDateTime(Context context, CalendarDate date) {
        return formatDateTimeOptional(context, date, true);
    }

    public static CharSequence formatDateTimeOptional(Context context, CalendarDate date, boolean keepUppercase) {
        // Joins the month name and the year. formatDate keeps the original case here, so the test
        // below decides the case of the whole text.
        String dateText = formatDate(context, date).toString().concat(" ").concat(String.valueOf(date.year));
        if(!keepUppercase && !context.getResources().getBoolean(BoolRes.keepCapitalization)) {
            dateText = dateText.toLowerCase();
        }
        return dateText;
    }

    /**
     * Uses the deprecated Date.toLocaleString, so the text follows the default locale and time
     * zone.
     */
    public static String formatMillis(Long milliseconds) {
        Date date = new Date(milliseconds);
        return date.toLocaleString();
    }

    /**
     * Maps a request to the first day of its period. An unset date gives an unset result. Types
     * not listed below give the first day of the date's month.
     */
    public static CalendarDate resolveDate(DisplayRequest request) {
        if(request.date.isUnset()) {
            return new CalendarDate();
        }
        CalendarDate result = new CalendarDate(request.date.year, request.date.month, 1);
        switch (request.type) {
            case 0:
            case 6:
            case 101:
            case 102: {
                // These types start on the request date itself, returned as a copy so callers
                // cannot change request.date through it.
                return request.date.copy();
            }
            case 2: {
                // Example: 2024-03-15 gives 2024-03-01 and then 2024-01-01. Type 3 on the same
                // date gives 2023-10-01 and type 8 gives 2024-02-01.
                result.addMonths(-2);
                break;
            }
            case 3: {
                result.addMonths(-5);
                break;
            }
            case 4: {
                return new CalendarDate(request.date.year, 0, 1);
            }
            case 5: {
                // Example: 2024-03-15 has academic year 2023, which gives 2023-09-01. Type 9 gives
                // 2022-09-01.
                return new CalendarDate(request.date.getAcademicYear(), 8, 1);
            }
            case 8: {
                result.addMonths(-1);
                break;
            }
            case 9: {
                return new CalendarDate(request.date.getAcademicYear() - 1, 8, 1);
            }
        }
        return result;
    }

    private static CalendarDate applyOffset(CalendarDate date, int type) {
        return date;
    }

    /**
     * When both dates are set, only the end date is shown, under the dateUntil text. With one date
     * set, that date alone is shown. With none set, the allDates text is used.
     */
    private static CharSequence describeBoth(Context context, DisplayRequest request) {
        CharSequence result;
        if(request.date.isUnset() || request.end.isUnset()) {
            if(!request.date.isUnset()) {
                result = context.getString(StringRes.dateFrom, request.date.formatDate(context));
            }
            else if(!request.end.isUnset()) {
                result = context.getString(StringRes.dateUntil, request.end.formatDate(context));
                // Only the end-only text is capitalized, through StringUtils.capitalize.
                result = StringUtils.capitalize(result);
            }
            else {
                result = context.getString(StringRes.allDates);
            }
        }
        else {
            result = context.getString(StringRes.dateUntil, request.end.formatDate(context));
        }
        return result;
    }

    private static CharSequence describeBase(Context context, DisplayRequest request) {
        return request.date.getShortWeekday(context);
    }

    private static CharSequence describeSixDays(Context context, DisplayRequest request) {
        // Works on a copy so that request.date is left unchanged. For example, 2024-03-01 is shown
        // as until 2024-03-07.
        CalendarDate pastDate = request.date.copy();
        pastDate.addDays(6);
        return context.getString(StringRes.dateUntil, pastDate.formatDate(context));
    }

    public static CharSequence describeDisplay(Context context, CalendarDate date, int type) {
        return describeRequest(context, new DisplayRequest(date, type));
    }

    /**
     * Builds the descriptive label for a request. Types not listed, such as 4 and 9, fall back to
     * the start year as plain text.
     */
    public static CharSequence describeRequest(Context context, DisplayRequest request) {
        CharSequence result;
        switch (request.type) {
            case 0: {
                result = describeBase(context, request);
                break;
            }
            case 2:
            case 3:
            case 8: {
                result = formatWithOffset(context, request);
                break;
            }
            case 5: {
                // Shows the academic year span, for example "2023 - 2024" for any date from
                // September 2023 to August 2024.
                result = request.date.getYearRange();
                break;
            }
            case 6: {
                result = describeSixDays(context, request);
                break;
            }
            case 10:
            case 11: {
                result = formatWeekOffset(context, request);
                break;
            }
            case 101:
            case 102: {
                result = describeBoth(context, request);
                break;
            }
            default: {
                result = String.valueOf(request.date.year);
            }
        }

        return result;
    }

    private static CharSequence formatRange(Context context, DisplayRequest request) {
        CharSequence result;
        if(request.date.isUnset() || request.end.isUnset()) {
            // With either date unset, the caller's free text is returned. The constructor never
            // sets text, so it stays null unless a caller assigns it.
            result = request.text;
        }
        else {
            result = context.getString(StringRes.dateSince, request.date.formatDate(context));
        }
        return result;
    }

    private static CharSequence formatBase(Context context, DisplayRequest request) {
        return request.date.formatDate(context);
    }

    private static CharSequence formatWeekCount(Context context, DisplayRequest request) {
        // Uses the shifted start from resolveDate and its month name, lower-cased unless
        // keepCapitalization is set. Example: type 8 on 2024-03-15 names February.
        CalendarDate lastMonth = resolveDate(request);
        return context.getString(StringRes.dateSince, formatDateOptional(context, lastMonth, false));
    }

    private static CharSequence formatWeekOffset(Context context, DisplayRequest request) {
        // For types 10 and 11, resolveDate falls to its default, so this shows the month and year
        // of the date's own month.
        CalendarDate lastMonth = resolveDate(request);
        return context.getString(StringRes.dateFrom, lastMonth.getMonthYearLabel(context));
    }

    private static CharSequence formatWithTime(Context context, CalendarDate date) {
        // Lower-cases the whole "<month> <year>" text unless the keepCapitalization resource is
        // true.
        return context.getString(StringRes.dateUntil, formatDateTimeOptional(context, date, false));
    }
    private static CharSequence formatWithOffset(Context context, DisplayRequest request) {
        CalendarDate lastMonth = request.date;
        lastMonth = applyOffset(lastMonth, request.type);
        return formatWithTime(context, lastMonth);
    }

    private static CharSequence formatSixDays(Context context, DisplayRequest request) {
        return context.getString(StringRes.dateSince, request.date.formatDate(context));
    }

    public static CharSequence formatDisplay(Context context, CalendarDate date, int type) {
        return formatRequest(context, new DisplayRequest(date, type));
    }
    /**
     * Builds the short heading for a request. It mirrors describeRequest's type switch but gives
     * fixed year texts for types 4 and 5. Unlisted types get the month name.
     */
    public static CharSequence formatRequest(Context context, DisplayRequest request) {
        CharSequence result;
        switch (request.type) {
            case 0: {
                result = formatBase(context, request);
                break;
            }
            case 2:
            case 3:
            case 8: {
                result = formatWeekCount(context, request);
                break;
            }
            case 4: {
                result = context.getString(StringRes.calendarYear);
                break;
            }
            case 5: {
                result = context.getString(StringRes.schoolYear);
                break;
            }
            case 6: {
                result = formatSixDays(context, request);
                break;
            }
            case 10:
            case 11: {
                result = formatWeekOffset(context, request);
                break;
            }
            case 101:
            case 102: {
                result = formatRange(context, request);
                break;
            }
            default: {
                result = formatDate(context, request.date);
            }
        }

        return result;
    }

    private static String getLongDateText(Context context) {
        // Formats today with the system long date format of the application context. The date goes
        // through CalendarDate.toJavaDate, so the time of day is midnight.
        java.text.DateFormat dateFormat = DateFormat.getLongDateFormat(context.getApplicationContext());
        Calendar today = Calendar.getInstance();
        CalendarDate date = new CalendarDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        return dateFormat.format(date.toJavaDate());
    }

    public static String formatCurrentTime(Context context) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Hours and minutes are zero-padded in 24-hour form, for example "09:05".
        return String.format("%02d", hour).concat(":").concat(String.format("%02d", minute));
    }

    /**
     * Normalizes typed time to "HH:mm", or returns null when the text is empty, does not parse or
     * is out of range. Any exception is logged and also turns into null.
     */
    public static String parseTime(String askedText, Context context) {
       try {
           String hourString;
           String minuteString = "";
           if(StringUtils.isEmpty(askedText)) {
               return null;
           }
           // '-' and '.' are accepted as separators, so "9.30" and "9-30" both split into "9" and
           // "30".
           String text = askedText.replace("-", ":").replace(".", ":");
           String[] parts = text.split(":");
           switch (parts.length) {
               case 1: {
                   switch (text.length()) {
                       // Digit-only input is split by length: "0930" gives 09:30, "930" gives
                       // 09:30, "09" gives 09:00 and "9" gives 09:00. Other lengths leave the hour
                       // empty, so the result is null.
                       case 4: {
                           hourString = text.substring(0, 2);
                           minuteString = text.substring(2, 4);
                           break;
                       }
                       case 3: {
                           hourString = "0".concat(text.substring(0, 1));
                           minuteString = text.substring(1, 3);
                           break;
                       }
                       case 2: {
                           hourString = text;
                           minuteString = "00";
                           break;
                       }
                       case 1: {
                           hourString = "0".concat(text);
                           minuteString = "00";
                           break;
                       }
                       default: {
                           hourString = "";
                       }
                   }
                   break;
               }
             case 2: {
                 // Single digits are padded on each side, so "9:5" becomes 09:05. Three or more
                 // parts return null.
                 hourString = parts[0];
                 minuteString = parts[1];
                 if(hourString.length() == 1) {
                     hourString = "0".concat(hourString);
                 }
                 if(minuteString.length() == 1) {
                     minuteString = "0".concat(minuteString);
                 }
                 break;
             }
             default: {
                 return null;
             }
           }
           // Both parts must be two numeric digits, with the hour below 24 and the minute below
           // 60. "25:00" and "12:60" give null.
           if(hourString.length() == 2 && minuteString.length() == 2 && StringUtils.isNumeric(hourString) && StringUtils.isNumeric(minuteString)) {
               int hour = Integer.parseInt(hourString);
               int minute = Integer.parseInt(minuteString);
               if(hour < 24 && minute < 60) { // Alright
                   return hourString.concat(":").concat(minuteString);
               }
           }
           return null;
       }
       catch (Exception e) {
          Log.w("GetTime", e.getMessage());
           return null;
       }
    }

    public static Long currentSeconds() {
        Calendar today = Calendar.getInstance();
        // Whole seconds since the epoch. Integer division drops the milliseconds.
        return today.getTimeInMillis() / 1000;
    }

    private static boolean isBuggySamsung() {
        // True on SDK 21 to 22, as CommonHelper.isSdkInRange judges it, when the manufacturer
        // matches one specific name, ignoring case.
        return (CommonHelper.isSdkInRange(21, 22) && Build.MANUFACTURER.equalsIgnoreCase("samsung"));
    }

    public static void showDialog(Context context, DatePickerDialog.OnDateSetListener callback, CalendarDate selection) {
        showDialogWithTitle(context, callback, selection, null);
    }
    /**
     * Below API 11 the platform picker dialog is used; otherwise the AlertDialog-based picker is
     * used. Both take selection's zero-based month.
     */
    public static void showDialogWithTitle(Context context, DatePickerDialog.OnDateSetListener callback, CalendarDate selection, String title) {
        if (Build.VERSION.SDK_INT < 11) {
            showDatePicker(context, callback, selection.year, selection.month, selection.day, title);
        }
        else {
            showCompatDialog(context, callback, selection.year, selection.month, selection.day, title);
        }
    }

    /**
     * Describes what to display: a type code that selects the branch in resolveDate,
     * describeRequest and formatRequest, a start date, an optional end date and optional free
     * text.
     */
    public static class DisplayRequest {
        // Display mode code
        public int type;
        public CalendarDate date;
        public CalendarDate end;
        public String text;

        public DisplayRequest(CalendarDate step, int flag) {
            type = flag;
            // Stores the caller's CalendarDate reference itself, so later changes to that object
            // show through request.date. The end date starts out unset.
            date = step;
            end = new CalendarDate();
        }
    }

    /**
     * A duration whose fields are kept in range by the four-argument constructor. Negative spans
     * carry the sign on every non-zero field.
     */
    public static class TimeSpan {

        public int hours;
        public int minutes;
        public int seconds;
        public int millis;

        public TimeSpan() {

        }

        public TimeSpan(int minutes) {
            this(0, minutes, 0);
        }

        public TimeSpan(int hours, int minutes) {
            this(hours, minutes, 0);
        }

        public TimeSpan(int hours, int minutes, int seconds) {
            this(hours, minutes, seconds, 0);
        }

        /**
         * Carries milliseconds into seconds, then seconds and minutes into hours. Division
         * truncates toward zero. Example: (1, 0, 3725) gives 7325 seconds, which becomes 2 h 2 min
         * 5 s. (0, -90) gives -1 h -30 min.
         */
        public TimeSpan(int hours, int minutes, int seconds, int milliseconds) {
            millis = (milliseconds % 1000);
            seconds += milliseconds / 1000;
            if(seconds == 0) {
                // With no seconds, only minutes are carried: (0, 135, 0) becomes 2 h 15 min.
                int totalMinutes = (hours * 60) + minutes;
                this.hours = totalMinutes / 60;
                this.minutes = totalMinutes % 60;
                this.seconds = 0;
            }
            else {
                int totalSeconds = (hours * 3600) + (minutes * 60) + seconds;
                this.hours = totalSeconds / 3600;
                seconds = totalSeconds - this.hours * 3600;
                this.minutes = seconds / 60;
                this.seconds = seconds % 60;
            }
        }

        public TimeSpan(Context context, String askedTime) {
            // Swaps the localized hour separator for ':' and then parses with the String
            // constructor.
            this("".concat(askedTime).replace(context.getString(StringRes.hourSeparator), ":"));
        }

        /**
         * Reads "h", "h:m" or "h:m:s". Missing parts stay 0 and millis stays 0. Values are not
         * normalized, so "1:75" keeps 75 minutes.
         */
        public TimeSpan(String askedTime) {
            String[] parts = askedTime.split(":");
            this.hours = CommonHelper.parseIntOrZero(parts[0]);
            this.minutes = 0;
            if(parts.length > 1) {
                this.minutes = CommonHelper.parseIntOrZero(parts[1]);
            }
            this.seconds = 0;
            if(parts.length > 2) {
                this.seconds = CommonHelper.parseIntOrZero(parts[2]);
            }
        }

        public void saveToBundle(Bundle destination) {
            saveToBundle(destination, "");
        }

        /**
         * Writes four ints under key names with suffix appended, so several spans can share one
         * Bundle.
         */
        public void saveToBundle(Bundle destination, String suffix) {
            destination.putInt("Hours".concat(suffix), hours);
            destination.putInt("Minutes".concat(suffix), minutes);
            destination.putInt("Seconds".concat(suffix), seconds);
            destination.putInt("Miliseconds".concat(suffix), millis);
        }

        /**
         * Folds the current total minutes into the added minutes and keeps the seconds and millis,
         * then lets the constructor renormalize. Example: 1 h 50 min plus (0, 20) gives 130
         * minutes, which becomes 2 h 10 min.
         */
        public void addHoursMinutes(int hours, int minutes) {
            minutes += toTotalMinutes();
            TimeSpan copy = new TimeSpan(hours, minutes, this.seconds, this.millis);
            this.hours = copy.hours;
            this.minutes = copy.minutes;
            this.seconds = copy.seconds;
            this.millis = copy.millis;
        }

        /**
         * Adds every field of time, letting the constructor carry each overflow. Example: 45 s
         * plus 30 s gives 75 s, which becomes 1 min 15 s.
         */
        public void addTime(TimeSpan time) {
            int minutes = time.minutes + this.toTotalMinutes();
            TimeSpan copy = new TimeSpan(time.hours, minutes, this.seconds + time.seconds, this.millis + time.millis);
            this.hours = copy.hours;
            this.minutes = copy.minutes;
            this.seconds = copy.seconds;
            this.millis = copy.millis;
        }

        public TimeSpan copy() {
            return new TimeSpan(hours, minutes, seconds, millis);
        }

        @Override
        public String toString() {
            return "";
        }

        public String format3(Context context) {
            return formatWithLabel(context, true);
        }

        private String twoDigits(int id) {
            return String.format("%02d", Math.abs(id));
        }


        /**
         * Shows the sign once and absolute values after it. Minutes are dropped only when
         * canHideMinutes is true, minutes are 0 and the separator is not ':'. Example: -1 h -30
         * min gives "-1", the separator, "30" and the minute suffix.
         */
        public String formatWithLabel(Context context, boolean canHideMinutes) {
            String hourSeperator = context.getString(StringRes.hourSeparator);
            if(hourSeperator.equals(":")) {
                canHideMinutes = false; // Never hide!
            }
            StringBuilder result = new StringBuilder();
            if(isNegative()) {
                result.append("-");
            }
            result.append(Math.abs(hours)).append(hourSeperator);
            if(minutes != 0 || !canHideMinutes) {
                result.append(twoDigits(Math.abs(minutes)));
                result.append(context.getString(StringRes.minuteSuffix));
            }
            return result.toString();
        }

        /**
         * Shows hours with their sign and minutes as two absolute digits; seconds appear only when
         * non-zero. Example: 1 h 5 min 7 s gives "1:05:07".
         */
        public String formatSimple() {
            StringBuilder result = new StringBuilder();
            result.append(hours).append(":");
            result.append(twoDigits(minutes));
            if(seconds != 0) {
                result.append(":").append(twoDigits(seconds));
            }
            return result.toString();
        }

        public boolean isZero() {
            return (hours == 0 && minutes == 0 && seconds == 0 && millis == 0);
        }

        public int toMillis() {
            // Computed in int, so spans longer than about 596 hours overflow.
            return hours * 3600 * 1000 + minutes * 60 * 1000 + seconds * 1000 + millis;
        }

        public int toTotalMinutes() {
            return hours * 60 + minutes;
        }

        public boolean isNegative() {
            // Judged on hours and minutes only, so a span of only negative seconds is not negative
            // here.
            return toTotalMinutes() < 0;
        }

        public float toHours() {
            if(minutes == 0) {
                return hours;
            }
            // The expression equals minutes / 60, so 1 h 30 min gives 1.5. Seconds are ignored.
            return (float)hours + (100f * minutes / (60 * 100));
        }

        public float toRoundedHours() {
            if(minutes == 0) {
                return hours;
            }
            // Rounds toHours to two places through CommonHelper.roundFloat, for example from 1 h
            // 20 min.
            return CommonHelper.roundFloat(toHours(), 2);
        }
    }

    /**
     * A date with a zero-based month, as in Calendar. Any year at or below 1870 marks the date as
     * unset, and the default constructor produces 1870-01-01.
     */
    public static class CalendarDate {

        public int year;
        public int day;
        public int month;

        public String formatWithLabel(Context context, int helperId) {
            String value = formatDate(context);
            return StringUtils.joinWithLabel(context, helperId, value);
        }

        /**
         * Unset dates format as an empty string; otherwise the pattern from
         * DateUtils.getDateFormat is used.
         */
        public String formatDate(Context context) {
            if(isUnset()) {
                return "";
            }
            Calendar calendar = this.toCalendar();
            SimpleDateFormat format1 = DateUtils.getDateFormat(context);
            return format1.format(calendar.getTime());
        }

        public String formatWith(java.text.DateFormat dateFormat) {
            if(isUnset()) {
                return "";
            }
            return dateFormat.format(this.toCalendar().getTime());
        }

        public String toIsoString() {
            if(isUnset()) {
                return "";
            }
            // Month and day are not zero-padded, so year 2024, month 2 and day 5 give "2024-3-5".
            return String.valueOf(year).concat("-").concat(String.valueOf((month + 1))).concat("-").concat(String.valueOf(day));
        }

        public String toCompactString() {
            return toCompactString("");
        }

        public String toCompactString(String dash) {
            // Holds only the year and the month number, padded by CommonHelper.formatZeroPadded to
            // width 2. The day is left out.
            return ((String.valueOf(year)).concat(dash)).concat((CommonHelper.formatZeroPadded(month + 1, 2)));
        }

        public Calendar toCalendar() {
            // The default Calendar is lenient, so fields out of range roll over. For example,
            // month 12 becomes January of the next year. The time is local midnight.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }

        public int getAcademicYear() {
            // September, month 8, starts a new academic year. March 2024 belongs to 2023 and
            // October 2024 to 2024.
            return month >= 8 ? year : year - 1;
        }

        public void addDays(int howMuch) {
            Calendar calendar = toCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, howMuch);
            setFromCalendar(calendar);
        }

        public void addMonths(int howMuch) {
            Calendar calendar = toCalendar();
            // Calendar clamps the day to the length of the target month, so January 31, 2024 plus
            // one month is February 29, 2024.
            calendar.add(Calendar.MONTH, howMuch);
            setFromCalendar(calendar);
        }

        public void addYears(int howMuch) {
            // Changes only the year, so February 29 plus one year is left as February 29 until
            // toCalendar rolls it over to March 1.
            this.year += howMuch;
        }

        public String getAcademicYearRange() {
            return getAcademicYearRange(" - ");
        }

        public String getAcademicYearRange(String separator) {
            int startAcademicYear =getAcademicYear();
            return String.valueOf(startAcademicYear).concat(separator).concat(String.valueOf(startAcademicYear + 1));
        }

        /** 1 September of the service (academic) year this date belongs to. */
        public CalendarDate getServiceYearStart() {
            return new CalendarDate(getAcademicYear(), 8, 1);
        }

        public CalendarDate() {
            resetToDefault();
        }

        public CalendarDate(int year, int month, int day) {
            set(year, month, day);
        }

        public CalendarDate(Date datetime) {
            setFromDate(datetime);
        }

        public CalendarDate(Long seconds) {
            // Takes seconds since the epoch, not milliseconds.
            setFromMillis(seconds);
        }

        public CalendarDate(Calendar java) {
            setFromCalendar(java);
        }

        /**
         * Parses typed dates, with the field order taken from LanguagePreference for ambiguous
         * input. The fields start unset and any exception resets them to unset, so bad input gives
         * an unset date instead of an error.
         */
        public CalendarDate(String askedDate, Context context) {
            this();
            try {
                if (!StringUtils.isEmpty(askedDate)) {
                    // '-', ' ' and '.' all become '/', so "5.3.24" and "5 3 24" split the same
                    // way.
                    String rawDate = askedDate.trim().replace("-", "/").replace(" ", "/").replace(".", "/");
                    String[] parts = rawDate.split("/");
                    if (parts.length == 1) {
                        String formatPattern = "";
                        // Builds a digits-only pattern in the preferred order. An order of d, M, y
                        // gives "ddMMyyyy".
                        char[] dateFormat = LanguagePreference.getDateFormatOrder(context);
                        for (char schemePart : dateFormat) {
                            switch (schemePart) {
                                case 'y': {
                                    formatPattern = formatPattern.concat("yyyy");
                                    break;
                                }
                                case 'M': {
                                    formatPattern = formatPattern.concat("MM");
                                    break;
                                }
                                case 'd': {
                                    formatPattern = formatPattern.concat("dd");
                                    break;
                                }
                            }
                        }
                        // Lengths map to patterns. With order d, M, y in March 2024: "5" becomes
                        // "05032024", "503" becomes "5032024" parsed as "dMMyyyy", "50324" is
                        // parsed as "dMMyy", and "050324" is parsed as "ddMMyy".
                        switch (rawDate.length()) {
                            case 1: {
                                rawDate = "0".concat(rawDate);
                                rawDate = insertMonth(rawDate, formatPattern);
                                rawDate = insertYear(rawDate, formatPattern);
                                break;
                            }
                            case 2: {
                                rawDate = insertMonth(rawDate, formatPattern);
                                rawDate = insertYear(rawDate, formatPattern);
                                break;
                            }
                            case 3: {
                                formatPattern = formatPattern.replace("dd", "d");
                                rawDate = insertYear(rawDate, formatPattern);
                                break;
                            }
                            case 4: {
                                rawDate = insertYear(rawDate, formatPattern);
                                break;
                            }
                            case 5: {
                                formatPattern = formatPattern.replace("dd", "d").replace("yyyy", "yy");
                                break;
                            }
                            case 6: {
                                formatPattern = formatPattern.replace("yyyy", "yy");
                                break;
                            }
                            case 7: {
                                formatPattern = formatPattern.replace("dd", "d");
                                break;
                            }
                        }
                        SimpleDateFormat parser = new SimpleDateFormat(formatPattern);
                        // The parser is lenient, so out-of-range values roll over instead of
                        // failing. A two-letter yy uses SimpleDateFormat's own century window.
                        parser.setLenient(true);
                        setFromDate(parser.parse(rawDate));
                    } else if (parts.length == 2 || parts.length == 3) {
                        CalendarDate today = DateUtils.today();
                        int index = 0;
                        int partyear = Integer.parseInt(parts[index]);
                        // A first part above 999 means year-month[-day]; a missing day comes from
                        // today.
                        if (partyear > 999) {
                            year = partyear;
                            month = Integer.parseInt(parts[1]) - 1;
                            int part3year = parts.length > 2 ? Integer.parseInt(parts[2]) : today.day;
                            day = part3year;
                        } else if (partyear > 12) {
                            year = parts.length > 2 ? Integer.parseInt(parts[2]) : today.year;
                            month = Integer.parseInt(parts[1]) - 1;
                            day = partyear;
                        } else {
                            char[] dateFormat = LanguagePreference.getDateFormatOrder(context);
                            // Otherwise the preferred order decides, and missing trailing parts
                            // come from today. An order without exactly three letters leaves the
                            // fields unset.
                            if (dateFormat.length == 3) {
                                for (char schemePart : dateFormat) {
                                    switch (schemePart) {
                                        case 'y': {
                                            year = parts.length > index ? Integer.parseInt(parts[index++]) : today.year;
                                            break;
                                        }
                                        case 'M': {
                                            month = parts.length > index ? Integer.parseInt(parts[index++]) - 1 : today.month;
                                            break;
                                        }
                                        case 'd': {
                                            day = parts.length > index ? Integer.parseInt(parts[index++]) : today.day;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Two-digit year: pick the century
                        if (year < 100) {
                            // Years up to three past the current two-digit year go to the 2000s
                            // and later ones to the 1900s. In 2024, 27 becomes 2027 and 28 becomes
                            // 1928.
                            if ((year - 3) > (today.year % 2000)) {
                                year += 1900;
                            } else {
                                year += 2000;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.w("GetDate", e.getMessage());
                resetToDefault();
            }
        }

        public CalendarDate(Bundle source) {
            this(source, "");
        }

        public CalendarDate(Bundle source, String suffix) {
            // Bundle.getInt gives 0 for missing keys, so an absent date becomes 0/0/0, which
            // isUnset reports as unset.
            this(source.getInt("Year".concat(suffix)), source.getInt("Month".concat(suffix)), source.getInt("Day".concat(suffix)));
        }

        public void saveToBundle(Bundle destination) {
            saveToBundle(destination, "");
        }

        /**
         * Uses the same key names as the Bundle constructor, so a date saved with a suffix is read
         * back with that suffix.
         */
        public void saveToBundle(Bundle destination, String suffix) {
            destination.putInt("Year".concat(suffix), this.year);
            destination.putInt("Month".concat(suffix), this.month);
            destination.putInt("Day".concat(suffix), this.day);
        }

        public CalendarDate(Cursor cursor) {
            this(cursor, "");
        }

        public CalendarDate(Cursor cursor, int iYear, int iMonth, int iDay) {
            this(cursor.getInt(iYear), cursor.getInt(iMonth), cursor.getInt(iDay));
        }

        public CalendarDate(Cursor cursor, String suffix) {
            // Looks up the columns named "Year", "Month" and "Day" with suffix appended, the same
            // names that writeTo uses.
            this(cursor, cursor.getColumnIndex("Year".concat(suffix)), cursor.getColumnIndex("Month".concat(suffix)), cursor.getColumnIndex("Day".concat(suffix)));
        }

        public CalendarDate copy() {
            // Goes through set, so a day of 0 becomes 1 for years after 1870.
            return new CalendarDate(year, month, day);
        }

        /**
         * Counts whole one-month steps until the copy is no longer before anotherDate. January 15
         * to March 10 gives 2, and 0 when anotherDate is not after this date.
         */
        public int monthsUntil(CalendarDate anotherDate) {
            CalendarDate copy = copy();
            int difference = 0;
            while (anotherDate.isAfter(copy)) {
                difference++;
                copy.addMonths(1);
            }
            return difference;
        }

        public boolean isSameDay(CalendarDate anotherDate) {
            // Two unset dates count as the same day even when their fields differ.
            return (this.isUnset() && anotherDate.isUnset()) || (day == anotherDate.day && month == anotherDate.month && year == anotherDate.year);
        }

        public boolean isSameMonth(CalendarDate anotherDate) {
            return (month == anotherDate.month && year == anotherDate.year);
        }

        /**
         * 0 stands for Sunday through 6 for Saturday, and -1 for an unset date.
         */
        public int getWeekdayIndex() {
            if (isUnset()) {
                return -1;
            }
            return toCalendar().get(Calendar.DAY_OF_WEEK) - 1;
        }

        public String getYearRange() {
            return String.valueOf(getAcademicYear()).concat(" - ").concat(String.valueOf(getAcademicYear() + 1));
        }

        /**
         * Monday-based week of the month, counted by DateUtils.countWeeks.
         */
        public int getWeekOfMonth() {
            return DateUtils.countWeeks(year, month, day);
        }

         public boolean isUnset() {
            // Any year at or below 1870 counts as unset, which covers the 1870-01-01 default.
            return (day == 1 && month == 0 && year == 1870) || year <= 1870;
        }

        /** Same as isUnset, under the name most callers use. */
        public boolean isEmpty() {
            return isUnset();
        }

        public boolean isAfter(CalendarDate another) {
            // Compares year, then month, then day as stored, without normalizing. Unset dates are
            // compared by their fields like any other.
            return (year > another.year || (year == another.year && month > another.month) || (year == another.year && month == another.month && day > another.day));
        }

        public boolean isAfterOrEqual(CalendarDate another) {
            return (year > another.year || (year == another.year && month > another.month) || (year == another.year && month == another.month && day >= another.day));
        }

        public String getShortWeekday(Context context) {
            return getWeekdayName(context, ArrayRes.shortWeekdays);
        }


        public String getLongWeekday(Context context) {
            return getWeekdayName(context, ArrayRes.longWeekdays);
        }

        public String getMonthYearLabel(Context context) {
            return DateUtils.formatMonthYear(context, month, year).toString();
        }

        public void writeTo(ContentValues contentValues) {
            writeTo(contentValues, "");
        }

        public void writeTo(ContentValues contentValues, String suffix) {
            // Unset dates are stored as three nulls instead of sentinel values.
            if (isUnset()) {
                contentValues.putNull("Year".concat(suffix));
                contentValues.putNull("Month".concat(suffix));
                contentValues.putNull("Day".concat(suffix));
            } else {
                contentValues.put("Year".concat(suffix), year);
                contentValues.put("Month".concat(suffix), month);
                contentValues.put("Day".concat(suffix), day);
            }
        }

        public void putExtras(Intent intent) {
            putExtras(intent, "");
        }

        public void putExtras(Intent intent, String suffix) {
            // Writes the fields even for an unset date, under the same key names as saveToBundle.
            intent.putExtra("Year".concat(suffix), year);
            intent.putExtra("Month".concat(suffix), month);
            intent.putExtra("Day".concat(suffix), day);
        }

        private void setFromDate(Date datetime) {
            // The deprecated Date getters work in the default time zone and count years from 1900.
            this.year = datetime.getYear() + 1900;
            this.month = datetime.getMonth();
            this.day = datetime.getDate();
        }

        private String getWeekdayName(Context context, int helperId) {
            if (isUnset()) {
                return "";
            }
            // Weekday arrays are indexed from Sunday at 0, following Calendar.DAY_OF_WEEK minus 1.
            return (String) context.getResources().getTextArray(helperId)[this.toCalendar().get(Calendar.DAY_OF_WEEK) - 1];
        }

        private String insertMonth(String rawDate, String patchPattern) {
            // The year is removed from the pattern because rawDate has no year yet, so the month
            // offset is measured among the day and month digits only.
            patchPattern = patchPattern.replace("yyyy", "");
            int monthPosition = patchPattern.indexOf("MM");
            String before = rawDate.substring(0, monthPosition);
            String after = rawDate.substring(monthPosition);
            // The pattern's MM is one-based
            String currentMonth = String.format("%02d", DateUtils.today().month + 1);
            rawDate = before.concat(currentMonth);
            rawDate = rawDate.concat(after);
            return rawDate;
        }

        private String insertYear(String rawDate, String patchPattern) {
            // Runs after insertMonth, so rawDate already lines up with the full pattern up to the
            // year's position. A string shorter than that position throws, and the parsing
            // constructor resets the date to unset.
            int yearPosition = patchPattern.indexOf("yyyy");
            String before = rawDate.substring(0, yearPosition);
            String after = rawDate.substring(yearPosition);
            rawDate = before.concat(String.valueOf(DateUtils.today().year));
            rawDate = rawDate.concat(after);
            return rawDate;
        }

        private void setFromMillis(Long seconds) {
            // Converts seconds to milliseconds before building the Date.
            setFromDate(new Date(seconds * 1000));
        }

        private void setFromCalendar(Calendar calendar) {
            this.year = calendar.get(Calendar.YEAR);
            this.month = calendar.get(Calendar.MONTH);
            this.day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        private void set(int year, int month, int day) {
            this.year = year;
            this.month = month;
            // Day 0 becomes 1 only for years after 1870, so a zeroed date such as one read from an
            // empty Bundle stays unset.
            if ((day == 0 && year > 1870)) {
                this.day = 1;
            } else {
                this.day = day;
            }
        }

        private void resetToDefault() {
            this.year = 1870;
            this.month = 0;
            this.day = 1;
        }

        public Date toJavaDate() {
            // The deprecated Date constructor takes years offset from 1900 and gives local
            // midnight.
            return new Date(year - 1900, month, day);
        }
    }
}
