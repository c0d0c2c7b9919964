/*
 * Static helpers for the report screens. Most of them open a ReportDatabase for one query or
 * update, turn the result cursor into a Bundle with CommonHelper.cursorToBundle, and close
 * everything before returning. Those bundles feed context menus, titles and the Intents that start
 * the detail activities. PublisherInfo is carried along on these launches: putInIntent stores it
 * under the "publishers" extra, and readFromBundle restores it on the receiving side. The static
 * selectedIds string is shared between calls: handleInterestedResult fills it from an activity
 * result, and persistSelectionAndGetId or persistSelectionById consume it and clear it once a
 * group id exists. The encodeId and constantId methods add an id to a fixed base, so that each
 * kind of row gets its own range of integer codes.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.DisplayRequest;
import com.service.common.DateUtils.TimeSpan;
import com.service.common.db.ImageLoader;
import com.service.common.db.IndexedCursorAdapter;
import com.service.common.db.SectionAdapter.SectionItem;

/**
 * Holds only static members plus two nested value types: Period, a month or a year, and
 * PublisherInfo, the publisher a screen works on.
 */
public class ReportHelper {

    /**
     * Value stored under prefDistance that selects kilometer labels. Any other value, including
     * the default 0 returned by getDistancePref, selects the mile labels.
     */
    public static final int PREF_DISTANCE_KILOMETERS = 1;

    public static String optionKey = "Option";
    /**
     * Comma-style id list kept between an activity result and the later database write. It is
     * reset to the empty string after a successful move, so a non-empty value means a selection
     * that has not been stored yet.
     */
    public static String selectedIds = "";
    /**
     * These codes are plain static ints, not final. NOTIFICATION_ID_S21 copies CODE_MINUS_13's
     * value during class initialization, so assigning CODE_MINUS_13 later does not change the
     * notification id.
     */
    public static int CODE_MINUS_1 = -1;
    public static int CODE_MINUS_2 = -2;
    public static int CODE_MINUS_3 = -3;
    public static int CODE_MINUS_4 = -4;
    public static int CODE_MINUS_5 = -5;
    public static int CODE_MINUS_6 = -6;
    public static int CODE_MINUS_7 = -7;
    public static int CODE_MINUS_8 = -8;
    public static int CODE_MINUS_9 = -9;
    public static int CODE_MINUS_10 = -10;
    public static int CODE_MINUS_11 = -11;
    public static int CODE_MINUS_12 = -12;
    public static int CODE_MINUS_13 = -13;
    public static int CODE_MINUS_14 = -14;
    /** The S-21 export progress notification (the batch export; the zip export shows the same one). */
    public static int NOTIFICATION_ID_S21 = CODE_MINUS_13;
    /**
     * Package name used both to find the launch intent of the other app and to build its store
     * page intent.
     */
    private static String MAIN_SECRETARY_PACKAGE = "com.service.secretary";
    /**
     * Extra key for the month passed to report screens. startReportIntent leaves it out for
     * whole-year requests.
     */
    private static String REPORT_MONTH = "Month";
    private static String REPORT_YEAR = "Year";
    /**
     * Boolean preference that turns the LDC check on without asking the database.
     */
    private static String PREF_LDC_KEY = "prefLDC";
    /**
     * Integer preference holding the distance unit mode; see PREF_DISTANCE_KILOMETERS.
     */
    private static String PREF_DISTANCE_KEY = "prefDistance";

    /**
     * Adds the id to 550000, for example id 7 gives 550007. The (int) cast keeps only the low 32
     * bits of the long, so ids beyond the int range wrap.
     */
    public static int encodeId550000(long id) {
        return 550000 + ((int) id);
    }

    /**
     * Returns true as soon as the preference is set; in that case the database is not opened.
     * Otherwise it asks the publisher's pioneer flag twice: first for the period built from
     * displayTypeOverride, then for the whole year (type 5). Only the flag value 2 counts as
     * enabled.
     */
    public static boolean isLdcEnabled(Context context, PublisherInfo publisherInfo, SharedPreferences sharedPreferences, CalendarDate calendarDate, int displayTypeOverride) {
        if (sharedPreferences.getBoolean(PREF_LDC_KEY, false)) {
            return true;
        } else {
            // The database is opened for this publisher, so getPioneerFlag reads that publisher's
            // data. It is closed in the finally block on every path, including the early returns.
            ReportDatabase reportDatabase = new ReportDatabase(context, true, publisherInfo);
            try {
                reportDatabase.open();
                if (reportDatabase.getPioneerFlag(new Period(calendarDate, displayTypeOverride)) == 2) {
                    return true;
                }
                // Second look at the yearly Period, whose month is -1 and whose year is the
                // academic year of calendarDate, so a yearly flag also enables the month's view.
                return (reportDatabase.getPioneerFlag(new Period(calendarDate, 5)) == 2);
            } catch (Exception ex) {
                // Any failure while opening or reading is logged and reported as not enabled,
                // rather than passed to the caller.
                ErrorHandler.logException(ex, context);
                return false;
            } finally {
                reportDatabase.close();
            }

        }
    }

    public static int encodeId570000(long id) {
        return 570000 + ((int) id);
    }

    /**
     * Same check, reading the preference from the default SharedPreferences.
     */
    public static boolean isLdcEnabledDefault(Context context, PublisherInfo publisherInfo, CalendarDate calendarDate, int displayTypeOverride) {
        return ReportHelper.isLdcEnabled(context, publisherInfo, PreferenceManager.getDefaultSharedPreferences(context), calendarDate, displayTypeOverride);
    }

    /**
     * Id 3 gives 560003; it wraps like encodeId550000 for ids outside the int range.
     */
    public static int encodeId560000(long id) {
        return 560000 + ((int) id);
    }

    /**
     * The profile counts as default when the stored profile name equals the label_default string.
     * That includes the case where no profile was ever chosen, because getProfileName falls back
     * to that label.
     */
    public static boolean isDefaultProfile(Context context) {
        String profileName = ReportHelper.getProfileName(context);
        return ReportHelper.isDefaultProfileName(context, profileName);
    }

    /**
     * Always returns 360000, since the added id is 0.
     */
    public static int constantId360000() {
        return 360000 + ((int) 0);
    }

    /**
     * Exact, case-sensitive comparison against the localized label, so the result depends on the
     * device language in use when the name was saved.
     */
    public static boolean isDefaultProfileName(Context context, String str) {
        return str.equals(context.getString(R.string.label_default));
    }

    public static int constantId350000() {
        return 350000 + ((int) 0);
    }

    /**
     * Like isDefaultProfile, but compares against the title_assignment string.
     */
    public static boolean isSecondaryProfile(Context context) {
        String profileName = ReportHelper.getProfileName(context);
        return ReportHelper.isSecondaryProfileName(context, profileName);
    }

    public static int constantId340000() {
        return 340000 + ((int) 0);
    }

    /** Notification/request codes of the publisher list's KML and group exports. */
    public static final int EXPORT_TAG_MAP = constantId340000();
    public static final int EXPORT_TAG_GROUPS = constantId350000();

    /** The code of one publisher's export, as for the publisher's report list export. */
    public static int getExportTag(long id) {
        // For example publisher id 12 gives 100012, the same code encodeId100000 returns.
        return encodeId100000(id);
    }

    public static boolean isSecondaryProfileName(Context context, String str) {
        return str.equals(context.getString(R.string.title_assignment));
    }

    public static int constantId370000() {
        return 370000 + ((int) 0);
    }

    /**
     * Reads "ListIds" and "IdParent" from the result extras, so data and its extras must not be
     * null. The value -2 for IdParent means no target group yet. The ids then stay in selectedIds,
     * where persistSelectionAndGetId or persistSelectionById can write them once a group is
     * created.
     */
    public static void handleInterestedResult(int requestCode, int resultCode, Intent data, Activity activity) {
        selectedIds = data.getExtras().getString("ListIds");
        long idInterested = data.getExtras().getLong("IdParent");
        if (idInterested != -2L) {
            ReportDatabase reportDatabase = new ReportDatabase(activity, false);
            boolean moved;
            try {
                reportDatabase.open();
                // Request code 1015 moves the selection into the "interested" table's group, and
                // 1016 into the "publishers" table's group. Any other code writes nothing but is
                // still treated as moved.
                if (requestCode == 1015) {
                    moved = reportDatabase.setGroupIds("interested", selectedIds, idInterested);
                } else if (requestCode == 1016) {
                    moved = reportDatabase.setGroupIds("publishers", selectedIds, idInterested);
                } else {
                    moved = true;
                }
            } catch (Exception ex) {
                // On an exception the error is shown to the user, and moved is set to true, so the
                // success message still follows and the selection is cleared.
                ErrorHandler.handleError(ex, activity);
                moved = true;
            } finally {
                reportDatabase.close();
            }
            // When setGroupIds reports nothing moved, the method returns before the message, and
            // selectedIds keeps the ids.
            if (!moved) {
                return;
            }
            ErrorHandler.showMessage(activity, R.string.msg_move_assigned);
            selectedIds = "";
        }
    }

    /**
     * On the main page the bundle's FullName is returned. Elsewhere the bundle is read as a date
     * through CalendarDate and joined with its "Hour" value.
     */
    public static String getPublisherDisplayName(Bundle bundle, Context context, boolean isMainPage) {
        if (isMainPage) {
            return bundle.getString("FullName");
        } else {
            CalendarDate calendarDate = new CalendarDate(bundle);
            return StringUtils.join(calendarDate.formatDate(context), bundle.getString("Hour"));
        }
    }

    /**
     * Fills the context menu for a long-pressed list row and returns the row's bundle, so the
     * caller can act on the chosen item later; it returns null when the row could not be loaded.
     * Item ids used here: 10 publisher service, 11 return visit, 12 record service, 17 delete, 18
     * delete all. Callers switch on these numbers.
     */
    public static Bundle buildPublisherContextMenu(PublisherInfo publisherInfo, ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo, boolean isInterested, CalendarDate calendarDate, Context context) {
        if (isInterested) {
            // In interested mode the row id is looked up with queryInterestedWithGroup through
            // loadServiceEntryBundle.
            Bundle serviceEntryBundle = ReportHelper.loadServiceEntryBundleFromMenu(menuInfo, context);
            if (serviceEntryBundle != null) {
                contextMenu.setHeaderTitle(ReportHelper.getFullTitle(serviceEntryBundle, context));
                String serviceLogLabel = context.getString(R.string.label_service_log).toLowerCase();
                String visitLabel = context.getString(R.string.label_return_visit_field, serviceLogLabel);
                contextMenu.add(0, 11, 0, visitLabel);
                String recordVisitLabel = context.getString(R.string.menu_record_service, serviceLogLabel);
                // The record label is cut to 22 characters in this branch only; the monthly branch
                // below adds the same text without shortening.
                recordVisitLabel = StringUtils.ellipsize(recordVisitLabel, 22);
                contextMenu.add(0, 12, 0, recordVisitLabel);
                Bundle interestedBundle = serviceEntryBundle;
                return interestedBundle;
            }
        } else {
            // In publisher mode the row is read as a service month for calendarDate and this
            // publisher.
            Bundle b = ReportHelper.loadServiceMonthBundleFromMenu(publisherInfo, menuInfo, context, calendarDate);
            if (b != null) {
                contextMenu.setHeaderTitle(ReportHelper.getMonthTitle(b, context));
                // A missing IsMonthly key reads as 0, which selects the single publisher-service
                // item.
                int isMonthly = b.getInt("IsMonthly");
                if (isMonthly == 0) {
                    String menuTitle = context.getString(R.string.menu_publisher_service, context.getString(R.string.msg_placements_video_publisher).toLowerCase());
                    contextMenu.add(0, 10, 0, menuTitle);
                } else {
                    String serviceLogLabel = context.getString(R.string.label_service_log).toLowerCase();
                    String visitLabel = context.getString(R.string.label_return_visit_field, serviceLogLabel);
                    contextMenu.add(0, 11, 0, visitLabel);
                    String recordVisitLabel = context.getString(R.string.menu_record_service, serviceLogLabel);
                    contextMenu.add(0, 12, 0, recordVisitLabel);
                }
                // Both delete items are added for every service row, whichever branch ran above.
                // The delete-all label is shortened to 24 characters.
                String recordVisitLabel = context.getString(R.string.label_delete_service);
                contextMenu.add(0, 17, 0, recordVisitLabel);
                recordVisitLabel = context.getString(R.string.label_delete_all_service);
                recordVisitLabel = StringUtils.ellipsize(recordVisitLabel, 24);
                contextMenu.add(0, 18, 0, recordVisitLabel);
                return b;
            }
        }
        return null;
    }

    /**
     * Missing keys in the bundle read as 0, so a bundle without Hours and Minutes formats a zero
     * time.
     */
    public static String getFullTitle(Bundle bundle, Context context) {
        CalendarDate calendarDate = new CalendarDate(bundle);
        int hours = bundle.getInt("Hours");
        int isMonthly = bundle.getInt("IsMonthly");
        int minutes = bundle.getInt("Minutes");
        return formatServiceTime(calendarDate, ReportHelper.isMonthlyValue(isMonthly), hours, minutes, context);
    }

    /**
     * Looks up the interested group for listIds. If ids are waiting in selectedIds and the id is
     * not -1, it moves them into that group and clears the pending list. The id is returned either
     * way, including -1.
     */
    public static long persistSelectionAndGetId(String listIds, ReportDatabase reportDatabase) {
        long id = reportDatabase.getInterestedGroupId(listIds);
        if (selectedIds.length() != 0 && id != -1L) {
            reportDatabase.setGroupIds("interested", selectedIds, id);
            selectedIds = "";
        }
        return id;
    }

    /**
     * Monthly entries show only the month-year label; hours and minutes are ignored. Other entries
     * build "weekday day<char_day> time", for example the short weekday, a space, 14, the day
     * character, a space, then TimeSpan(2, 30).format3.
     */
    public static String formatServiceTime(CalendarDate calendar, boolean isMonthly, int hours, int minutes, Context context) {
        String datePart;
        StringBuilder dateText = new StringBuilder();
        if (isMonthly) {
            // The StringBuilder stays empty on this path, so the result is the label alone.
            datePart = calendar.getMonthYearLabel(context);
        } else {
            dateText.append(calendar.getShortWeekday(context));
            dateText.append(" ");
            dateText.append(calendar.day);
            dateText.append(context.getString(R.string.char_day));
            dateText.append(" ");
            TimeSpan span = new TimeSpan(hours, minutes);
            datePart = span.format3(context);
        }
        dateText.append(datePart);
        return dateText.toString();
    }

    /**
     * Same pattern as persistSelectionAndGetId, except that it inserts a new publisher group from
     * listIds and moves the pending ids into the "publishers" table.
     */
    public static long persistSelectionById(String listIds, ReportDatabase reportDatabase) {
        long id = reportDatabase.insertPublisherGroup(listIds);
        if (selectedIds.length() != 0 && id != -1L) {
            reportDatabase.setGroupIds("publishers", selectedIds, id);
            selectedIds = "";
        }
        return id;
    }

    /**
     * Reads the "Month" and "Year" keys, which default to 0 when absent, and formats them with
     * DateUtils.formatMonthYear.
     */
    public static String getMonthTitle(Bundle bundle, Context context) {
        int month = bundle.getInt("Month");
        int year = bundle.getInt("Year");
        return DateUtils.formatMonthYear(context, month, year).toString();
    }

    /**
     * Does nothing when MAIN_SECRETARY_PACKAGE has no launch intent, which includes the package
     * not being installed. The extras keys are what the launched app receives, so renaming one
     * changes the hand-off. Only otherTime.hours is sent; its minutes are not.
     */
    public static void sendReportToSecretary(Activity activity, PublisherInfo publisherInfo, ReportDatabase.GroupRow reportRequest, ReportDatabase.ReportState exportParams) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(MAIN_SECRETARY_PACKAGE);
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("Report", true);
            Bundle bundle = new Bundle();
            bundle.putLong("idPublisher", publisherInfo.getId());
            bundle.putString("Name", publisherInfo.getName());
            reportRequest.date.saveToBundle(bundle);
            bundle.putInt("PioneerReport", exportParams.status);
            bundle.putInt("Placements", reportRequest.placements);
            bundle.putInt("Video", reportRequest.video);
            bundle.putInt("Hours", reportRequest.time.hours);
            bundle.putInt("Minutes", reportRequest.time.minutes);
            bundle.putInt("ReturnVisits", reportRequest.returnVisits);
            bundle.putInt("BibleStudies", reportRequest.bibleStudies);
            bundle.putInt("HoursLDC", reportRequest.otherTime.hours);
            bundle.putInt("Miles", reportRequest.miles);
            bundle.putString("Notes", reportRequest.notes);
            intent.putExtra("ReportArgs", bundle);
            activity.startActivity(intent);
        }
    }

    /**
     * Each of the load*Bundle methods follows the same order: open, query, convert, then close the
     * cursor (if created) and the database in finally. The conversion happens before the cursor is
     * closed, and failures are logged and return null. This one queries attendance by id.
     */
    public static Bundle loadInterestedBundle(long id, Context context) {
        Cursor interestedCursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                interestedCursor = reportDatabase.queryAttendance(id);
                Bundle interestedBundle = CommonHelper.cursorToBundle(interestedCursor);
                return interestedBundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (interestedCursor != null) {
                interestedCursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * Needs loadRecordBundle to succeed, because the FullName, Student and Favorite values passed
     * to the detail screen come from that bundle.
     */
    public static void openInterestedDetail(PublisherInfo publisherInfo, Activity activity, long id, int requestCode) {
        Bundle bundle = ReportHelper.loadRecordBundle(id, activity);
        ReportHelper.startInterestedDetail(publisherInfo, activity, id, bundle.getString("FullName"),
                bundle.getInt("Student"), bundle.getInt("Favorite"), requestCode);
    }

    /**
     * The menu info must come from an AdapterView; its id is the row id of the long-pressed item.
     */
    public static Bundle loadInterestedBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadInterestedBundle(contextMenuInfo.id, context);
    }

    /**
     * requestCode 0 starts the screen without expecting a result; any other value uses
     * startActivityForResult with that code.
     */
    public static void startInterestedDetail(PublisherInfo publisherInfo, Activity activity, long id, String str, int isStudent, int favorite, int requestCode) {
        Intent intent = new Intent(activity, InterestedDetailActivity.class);
        intent.putExtra(BaseColumns._ID, id);
        intent.putExtra("FullName", str);
        intent.putExtra("Student", isStudent);
        intent.putExtra("Favorite", favorite);
        publisherInfo.putInIntent(intent);
        if (requestCode == 0) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Reads the interested record together with its group through queryInterestedWithGroup, the
     * same query loadServiceEntryBundle uses.
     */
    public static Bundle loadRecordBundle(long id, Context context) {
        Cursor recordCursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                recordCursor = reportDatabase.queryInterestedWithGroup(id);
                Bundle recordBundle = CommonHelper.cursorToBundle(recordCursor);
                return recordBundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (recordCursor != null) {
                recordCursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * LastTab carries isService, so the detail screen can be told to open on its last tab.
     */
    public static void openPublisherDetail(PublisherInfo publisherInfo, Activity activity, int requestCode, boolean isService, CalendarDate calendarDate) {
        Intent intent = ReportHelper.buildPublisherDetailIntent(publisherInfo, activity, calendarDate);
        intent.putExtra("LastTab", isService);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bundle loadRecordBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadRecordBundle(contextMenuInfo.id, context);
    }

    /**
     * Same intent as openPublisherDetail, but with the Service flag set instead of LastTab.
     */
    public static void openServiceDetailForResult(PublisherInfo publisherInfo, Activity activity, int requestCode, CalendarDate calendarDate) {
        Intent intent = ReportHelper.buildPublisherDetailIntent(publisherInfo, activity, calendarDate);
        intent.putExtra("Service", true);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Loads the publisher row with its groups. The PublisherInfo(Context, long, ...) constructors
     * rely on this bundle, so its column names must match loadFromBundle's keys.
     */
    public static Bundle loadPublisherBundle(long id, Context context) {
        Cursor publisherCursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                publisherCursor = reportDatabase.getPublishersWithGroups(id, false);
                Bundle publisherBundle = CommonHelper.cursorToBundle(publisherCursor);
                return publisherBundle;

            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (publisherCursor != null) {
                publisherCursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * Like openInterestedDetail, but also passes the return visit and service ids, so the detail
     * screen can open on a specific entry; the result always comes back to requestCode.
     */
    public static void openInterestedDetailWithVisit(PublisherInfo publisherInfo, Activity activity, long id, long idReturnVisit, long idService, int requestCode, boolean isFromService) {
        Bundle bundle = ReportHelper.loadRecordBundle(id, activity);
        Intent intent = ReportHelper.buildInterestedDetailIntent(publisherInfo, activity, id, bundle.getString("FullName"),
                bundle.getInt("Student"), bundle.getInt("Favorite"), idReturnVisit, idService, isFromService);
        activity.startActivityForResult(intent, requestCode);
    }

    public static Bundle loadPublisherBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadPublisherBundle(contextMenuInfo.id, context);
    }

    /**
     * Only 1 counts as monthly; 0 and any other value mean not monthly.
     */
    public static boolean isMonthlyValue(int monthlyValue) {
        return monthlyValue == 1;
    }

    /**
     * Loads service records by id. The calendar argument is not used in the query.
     */
    public static Bundle loadServiceBundle(long id, CalendarDate calendar, Context context) {
        Cursor serviceCursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                serviceCursor = reportDatabase.getServiceRecords(id);
                Bundle serviceBundle = CommonHelper.cursorToBundle(serviceCursor);
                return serviceBundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (serviceCursor != null) {
                serviceCursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * Shows nothing for the default profile. If the other app is installed, a don't-ask dialog
     * appears until "appSecretary" is set. If it is missing, a dialog offers the store page, and
     * "appSecretary" is set right away, without waiting for the answer.
     */
    public static void checkSecretaryApp(final Activity activity) {
        if (ReportHelper.isDefaultProfile(activity)) {
            return;
        }
        boolean exists = ReportHelper.isSecretaryInstalled(activity);
        if (exists) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            boolean isShown = sharedPreferences.getBoolean("appSecretary", false);
            if (isShown) {
                return;
            } else {
                CommonHelper.showDontAskDialog(activity, R.string.app_name,
                        activity.getString(R.string.msg_secretary), "appSecretary");
            }
        } else {
            // Not cancelable, so the user must pick OK, which opens buildSecretaryIntent, or
            // Cancel, which only closes the dialog.
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setIcon(CommonHelper.resolveAttributeResourceId(activity, R.attr.com_ic_warning))
                    .setCancelable(false)
                    .setMessage(R.string.msg_secretary)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.startActivity(ReportHelper.buildSecretaryIntent());
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            // Because the flag is written here, a later install of the app skips the don't-ask
            // dialog in the branch above.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
            sharedPreferences.edit().putBoolean("appSecretary", true).apply();
        }
    }

    public static Bundle loadServiceBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context, CalendarDate calendarDate) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadServiceBundle(contextMenuInfo.id, calendarDate, context);
    }

    /**
     * Clears every table through clearAllTables. There is no catch here, so an open or clear
     * failure reaches the caller after the database is closed.
     */
    public static void resetStorage(Context context) {
        ReportDatabase reportDatabase = new ReportDatabase(context, false);
        try {
            reportDatabase.open();
            reportDatabase.clearAllTables();
        } finally {
            reportDatabase.close();
        }
    }

    /**
     * Loads the return visits for the given id into a bundle, closing cursor and database as in
     * the other loaders.
     */
    public static Bundle loadReturnVisitBundle(long id, Context context) {
        Cursor cursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                cursor = reportDatabase.getReturnVisits(id);
                Bundle bundle = CommonHelper.cursorToBundle(cursor);
                return bundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * Returns 0 when the preference was never set, which getDistanceUnitLabel treats as miles.
     */
    public static int getDistancePref(SharedPreferences sharedPreferences) {
        return sharedPreferences.getInt(PREF_DISTANCE_KEY, 0);
    }

    public static Bundle loadReturnVisitBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadReturnVisitBundle(contextMenuInfo.id, context);
    }

    /**
     * Singular unit label; getDistanceUnitsLabel returns the plural form for the same modes.
     */
    public static int getDistanceUnitLabel(int distanceMode) {
        if (distanceMode == PREF_DISTANCE_KILOMETERS) {
            return R.string.label_kilometers_single;
        } else {
            return R.string.label_miles_single;
        }
    }

    /**
     * Loads the student info row for id, returning null on failure after logging.
     */
    public static Bundle loadStudyBundle(long id, Context context) {
        Cursor cursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                cursor = reportDatabase.getStudentInfo(id);
                Bundle bundle = CommonHelper.cursorToBundle(cursor);
                return bundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            reportDatabase.close();
        }
    }

    /**
     * Combines the preference read with the singular unit label, for example prefDistance 1 gives
     * label_kilometers_single.
     */
    public static int getDistanceLabel(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int mode = ReportHelper.getDistancePref(sharedPreferences);
        return ReportHelper.getDistanceUnitLabel(mode);
    }

    /**
     * Same query as loadRecordBundle; the context menu uses this one for interested rows.
     */
    public static Bundle loadServiceEntryBundle(long id, Context context) {
        Cursor cursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            try {
                reportDatabase.open();
                cursor = reportDatabase.queryInterestedWithGroup(id);
                Bundle bundle = CommonHelper.cursorToBundle(cursor);
                return bundle;

            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            reportDatabase.close();
        }

    }

    public static int getDistanceUnitsLabel(int distanceMode) {
        if (distanceMode == PREF_DISTANCE_KILOMETERS) {
            return R.string.label_kilometers;
        } else {
            return R.string.label_miles;
        }
    }

    public static Bundle loadServiceEntryBundleFromMenu(ContextMenu.ContextMenuInfo menuInfo, Context context) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadServiceEntryBundle(contextMenuInfo.id, context);
    }

    /**
     * Opens the database for this publisher and reads the service record of id in the given
     * calendar month. startMonthlyServiceIfNeeded calls it with a negative key derived from the
     * month.
     */
    public static Bundle loadServiceMonthBundle(PublisherInfo publisherInfo, long id, Context context, CalendarDate calendar) {
        Cursor cursor = null;
        ReportDatabase reportDatabase = new ReportDatabase(context, true, publisherInfo);
        try {
            try {
                reportDatabase.open();
                cursor = reportDatabase.getServiceRecord(id, calendar);
                Bundle bundle = CommonHelper.cursorToBundle(cursor);
                return bundle;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            reportDatabase.close();
        }
    }

    private static Bundle loadServiceMonthBundleFromMenu(PublisherInfo publisherInfo, ContextMenu.ContextMenuInfo menuInfo, Context context, CalendarDate calendar) {
        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        return ReportHelper.loadServiceMonthBundle(publisherInfo, contextMenuInfo.id, context, calendar);
    }

    /**
     * Adds the publisher, the year and, unless month is null, the month to the caller's intent,
     * then starts it for a result. A null month marks a whole-year request. IsMonthly is copied
     * from publisherInfo, not from the report.
     */
    public static void startReportIntent(Intent intent, PublisherInfo publisherInfo, Activity activity, int year, Integer month, int requestCode) {
        publisherInfo.putInIntent(intent);
        intent.putExtra(ReportHelper.REPORT_YEAR, year);
        if (month != null) {
            intent.putExtra(ReportHelper.REPORT_MONTH, month);
        }
        intent.putExtra("IsMonthly", publisherInfo.getIsMonthly());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Works on a copy, so the caller's calendar is not shifted. The text is "starts <calendar plus
     * offset months> until <calendar>"; for example offset -6 labels the six months leading up to
     * calendar.
     */
    private static CharSequence buildMonthLabel(int offset, CalendarDate calendar, Context context) {
        CalendarDate tempCalendar = calendar.copy();
        tempCalendar.addMonths(offset);
        String startLabel = context.getString(R.string.format_starts, DateUtils.formatDateTime(context, tempCalendar));
        StringBuilder builder = new StringBuilder(startLabel);
        builder.append(" ");
        String untilLabel = context.getString(R.string.format_until, DateUtils.formatDateTime(context, calendar));
        builder.append(untilLabel);
        return builder;
    }

    public static void startServiceDetailSave(PublisherInfo publisherInfo, Activity activity, int year, Integer month, int requestCode) {
        Intent intent = new Intent(activity, ServiceDetailSave.class);
        ReportHelper.startReportIntent(intent, publisherInfo, activity, year, month, requestCode);
    }

    /**
     * Chooses the status text by period type: 5 gives the year range, 3 goes back 6 months, 2 goes
     * back 4 months, 11 gives the approximate title, and 1 gives the formatted date. Any other
     * type returns an empty string.
     */
    public static CharSequence buildStatusLabel(CalendarDate calendar, int period, Context context) {
        switch (period) {
            case 5:
                return calendar.getYearRange();
            case 3:
                return buildMonthLabel(-6, calendar, context);
            case 2:
                return buildMonthLabel(-4, calendar, context);
            case 11:
                return context.getString(R.string.title_approximate);
            case 1:
                return DateUtils.formatDateTime(context, calendar);
        }
        return "";
    }

    /**
     * Looks up the name for the bundle's idInterested. If that lookup fails, null is passed on as
     * the FullName.
     */
    public static void openReturnVisitFromBundle(PublisherInfo publisherInfo, Activity activity, Bundle bundle, int requestCode, boolean isFromService) {
        long id = bundle.getLong("idInterested");
        String name = ReportHelper.loadPublisherNameById(id, activity);
        ReportHelper.startReturnVisitDetail(publisherInfo, activity, name, bundle, requestCode, isFromService);
    }

    // Offsets an id into the numeric range that starts at baseValue.
    private static int encodeIdWithBase(long id, int baseValue) {
        return baseValue + (int) id;
    }

    /**
     * Loads a fresh PublisherInfo for the bundle's idPublisher, so the screen gets that
     * publisher's row, while fromMain and hasOthers are taken from the current publisher.
     */
    public static void startReturnVisitDetail(PublisherInfo publisherInfo, Activity activity, String str, Bundle bundle, int requestCode, boolean isFromService) {
        PublisherInfo publisherInfo2 = new PublisherInfo(activity, bundle.getLong("idPublisher"), publisherInfo);
        publisherInfo2.hasOthers = publisherInfo.hasOthers;
        Intent intent = new Intent(activity, ReturnVisitDetailSave.class);
        publisherInfo2.putInIntent(intent);
        // The caller's bundle is changed in place: FullName is added before all its keys are
        // copied into the intent extras.
        bundle.putString("FullName", str);
        intent.putExtras(bundle);
        intent.putExtra("RecordService", isFromService);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Packs year and month with slotSize as multiplier, then adds the group id. For example year
     * value 20, month 3 and slot 106 give 2123, and group 4 gives 2127. Different slot sizes keep
     * the three computeSlotId variants apart for the same date.
     */
    private static int computeIdFromSlot(SectionItem sectionItem, CalendarDate calendar, int slotSize) {
        int encodedValue = (calendar.year * slotSize) + calendar.month;
        return ReportHelper.encodeIdWithBase(sectionItem.getGroupId(), encodedValue);
    }

    /**
     * Launches the service screen unless the row id is one of ReportDatabase's reserved ids and
     * the row is not monthly. In that case nothing happens and the caller gets no result.
     */
    public static void startServiceDetailIfNeeded(PublisherInfo publisherInfo, Activity activity, Bundle bundle, int requestCode) {
        long id = bundle.getLong(BaseColumns._ID);
        boolean isInterestedRecord = ReportDatabase.isReservedId(id);
        int isMonthly = bundle.getInt("IsMonthly");
        if (!isInterestedRecord || isMonthly == 1) {
            Intent intent = new Intent(activity, ServiceDetailSave.class);
            publisherInfo.putInIntent(intent);
            intent.putExtras(bundle);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public static int encodeId400000(long id) {
        return 400000 + ((int) id);
    }

    /**
     * Returns false without launching when the publisher is not monthly, when the month row cannot
     * be loaded, or when the loaded row is not monthly. When it reaches the launch, IsMonthly is
     * 1, so startServiceDetailIfNeeded always starts the screen and true is accurate.
     */
    public static boolean startMonthlyServiceIfNeeded(PublisherInfo publisherInfo, Activity activity, DisplayRequest displayRequest, int requestCode) {
        int isMonthly = publisherInfo.getIsMonthly();
        if (isMonthly != 1) {
            return false;
        }
        // The month is turned into a negative key with toNegativeKey; that key is the row id
        // passed to the service-month query.
        long monthId = ReportDatabase.toNegativeKey(displayRequest.date.month);
        Bundle bundle = ReportHelper.loadServiceMonthBundle(publisherInfo, monthId, activity, displayRequest.date);
        if (bundle == null) {
            return false;
        }
        isMonthly = bundle.getInt("IsMonthly");
        if (isMonthly != 1) {
            return false;
        }
        ReportHelper.startServiceDetailIfNeeded(publisherInfo, activity, bundle, requestCode);
        return true;
    }

    /**
     * Subtracts 9 (CODE_MINUS_9) before adding 15000, so the result is 14991 plus id; for example
     * id 10 gives 15001.
     */
    public static int encodeId15000(long id) {
        int kSum = (int) (ReportHelper.CODE_MINUS_9 + id);
        return encodeIdWithBase(kSum, 15000);
    }

    /**
     * The from and to arrays pair up by index, so column i is bound to view i of row_interested.
     * The binder returns true for columns it draws itself. It returns false to let
     * SimpleCursorAdapter set the column text as usual, which happens for a non-study Description
     * and for non-empty DescriptionNext values.
     */
    public static IndexedCursorAdapter createInterestedAdapter(final Context context, final ImageLoader imageLoader, String indexColumn) {
        String[] from = {"Day", "IdContact", "FullName", "Street", "City", "Favorite", "BibleStudy", "Description",
                "DescriptionNext", "Day".concat("Next")};
        int[] to = {R.id.txtDate, R.id.quickContactBg, R.id.txtFullName, R.id.txtStreet, R.id.txtCity,
                R.id.ImageFavorite, R.id.viewBibleStudy, R.id.txtDescription, R.id.txtDescriptionNext, R.id.txtDateNext};
        // The permission and the date format are read once, when the adapter is built, and reused
        // for every row. A permission granted later has no effect until a new adapter is created.
        final boolean canReadContacts = CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS");
        final DateFormat dateFormat = DateUtils.getDateFormat(context);
        IndexedCursorAdapter adapter = new IndexedCursorAdapter(context, R.layout.row_interested, null, from, to, 0, indexColumn);
        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                if (columnIndex == cursor.getColumnIndex("IdContact")) {
                    // Without contact permission no badge is loaded, but true is still returned,
                    // so the default binder does not try to put text into the badge view.
                    if (canReadContacts) {
                        imageLoader.displayContactBadge(view, cursor.getString(columnIndex),
                                cursor.getString(cursor.getColumnIndex("thumbnailUri")));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day")) {
                    CalendarDate date = new CalendarDate(cursor);
                    // The weekday and date part is skipped for an empty date, so a row with only
                    // an Hour still shows the hour. The view is hidden only when both parts are
                    // empty.
                    String text = StringUtils.join(
                            !date.isEmpty() ? date.getShortWeekday(context).concat(" ").concat(date.formatDate(context)) : "",
                            cursor.getString(cursor.getColumnIndex("Hour")));
                    if (StringUtils.isEmpty(text)) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(text);
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Day".concat("Next"))) {
                    // Reads the date columns that end in "Next" and formats them with the
                    // dateFormat captured above, not with formatDate.
                    CalendarDate date = new CalendarDate(cursor, "Next");
                    if (date.isEmpty()) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        String text = date.getShortWeekday(context).concat(" ").concat(date.formatWith(dateFormat));
                        ((TextView) view).setText(text);
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Street")) {
                    if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("City")) {
                    // The city is only shown while there is no return visit yet
                    if (!cursor.isNull(cursor.getColumnIndex("LastReturnVisit"))
                            || StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                    } else {
                        view.setVisibility(View.VISIBLE);
                        ((TextView) view).setText(cursor.getString(columnIndex));
                    }
                    return true;
                }
                // A Favorite value of 0 shows the outline star; any other value shows the filled
                // star.
                if (columnIndex == cursor.getColumnIndex("Favorite")) {
                    ((ImageView) view).setImageResource(cursor.getInt(columnIndex) == 0
                            ? R.drawable.com_ic_star_border_24px : R.drawable.com_ic_star_24px);
                    return true;
                }
                if (columnIndex == cursor.getColumnIndex("Description")) {
                    if (StringUtils.isEmpty(cursor.getString(columnIndex))) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                    // BibleStudy 1 draws the description through createIndentedText. Otherwise the
                    // if falls through to return false, and the plain text is bound by the default
                    // code.
                    if (cursor.getInt(cursor.getColumnIndex("BibleStudy")) == 1) {
                        String description = cursor.getString(columnIndex);
                        ((TextView) view).setText(ReturnVisitListFragment.createIndentedText(context, description));
                        return true;
                    }
                } else if (columnIndex != cursor.getColumnIndex("DescriptionNext")
                        && columnIndex != cursor.getColumnIndex("Hour")
                        && columnIndex != cursor.getColumnIndex("HourNext")) {
                    if (columnIndex == cursor.getColumnIndex("BibleStudy")) {
                        view.setVisibility(cursor.getInt(columnIndex) == 1 ? View.VISIBLE : View.GONE);
                        return true;
                    }
                } else {
                    // Null or empty values hide the view. Otherwise the view is made visible and
                    // false is returned, so the default binder fills in the text.
                    if (cursor.isNull(columnIndex) || cursor.getString(columnIndex).length() == 0) {
                        view.setVisibility(View.GONE);
                        return true;
                    }
                    view.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });
        return adapter;
    }

    public static int constantId300000() {
        return encodeIdWithBase(0L, 300000);
    }

    /**
     * Reads the date columns with the given suffix from the current cursor row.
     */
    public static String getAgeTextFromCursor(Context context, int labelResId, Cursor cursor, String suffix) {
        return getAgeText(context, labelResId, new CalendarDate(cursor, suffix));
    }

    public static int encodeId520000(long id) {
        return encodeIdWithBase(id, 520000);
    }

    /**
     * Returns null for an empty date. Otherwise it computes whole years and leftover months up to
     * today. Example: today is day 10 of month 3 and the date is day 15 of month 5, four years
     * earlier. Years start at 4 and months at -2. The month is still ahead, so years becomes 3 and
     * months 10; the day is still ahead, so months becomes 9. The years plural is then chosen by 3
     * and shows 3.75.
     */
    public static String getAgeText(Context context, int labelResId, CalendarDate date) {
        if (date.isEmpty()) {
            return null;
        }
        CalendarDate today = DateUtils.today();
        int years = today.year - date.year;
        int todayMonth = today.month;
        int dateMonth = date.month;
        int months = todayMonth - dateMonth;
        // Steps back one year when this year's anniversary has not come yet. On the same month
        // with an earlier day, months becomes 12 here, and the check below then brings it to 11.
        if (todayMonth < dateMonth || todayMonth == dateMonth && today.day < date.day) {
            years--;
            months += 12;
        }
        if (today.day < date.day) {
            months--;
        }
        // Under one year the month plural is used with the month count. From one year on, the year
        // plural is chosen by the whole years but given years plus months/12 as its value.
        return StringUtils.joinWithLabel(context, labelResId,
                years == 0 ? context.getResources().getQuantityString(R.plurals.plurals_ageMonth, months, Integer.valueOf(months))
                        : context.getResources()
                        .getQuantityString(R.plurals.plurals_ageYear, years, Float.valueOf(years + months / 12.0F)));
    }

    public static int encodeId510000(long id) {
        return encodeIdWithBase(id, 510000);
    }

    /**
     * Opens the interested list in selection mode, limited to students, with the publisher
     * attached.
     */
    public static Intent buildStudentSelectionIntent(PublisherInfo publisherInfo, Context context) {
        Intent intent = new Intent(context, InterestedListActivity.class);
        publisherInfo.putInIntent(intent);
        intent.putExtra("ForSelection", true);
        intent.putExtra("Interested", true);
        intent.putExtra("Student", true);
        return intent;
    }

    /**
     * Computes year*100 plus month (the two arguments are added, so their order does not matter);
     * for example year value 20 and month 3 give 2003.
     */
    public static int encodeYearMonth(CalendarDate date) {
        return encodeIdWithBase(date.year * 100, date.month);
    }

    /**
     * With useDefault a fixed resource string is returned. Otherwise the "prefTPUser" preference
     * is returned, and that same string is the fallback.
     */
    public static String getUserLabel(Context context, boolean useDefault) {
        if (useDefault) {
            return context.getString(2131624616);
        }
        return getTpUser(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    public static int encodeId10000(long id) {
        return encodeIdWithBase(id, 10000);
    }

    /**
     * The fixed label is used only when the publisher is not from the main list or is monthly, and
     * the profile is not the default one. In all other cases the prefTPUser value is used.
     */
    public static String getOtherUserLabelFor(PublisherInfo publisherInfo, Context context) {
        return getUserLabel(context, (!publisherInfo.isFromMain() || publisherInfo.getIsMonthly() == 1) && !isDefaultProfile(context));
    }

    public static int computeSlotId106(SectionItem sectionItem, CalendarDate calendar) {
        return computeIdFromSlot(sectionItem, calendar, 106);
    }

    /**
     * Returns the stored prefTPUser name, or the fixed resource string when none is stored.
     */
    public static String getTpUser(SharedPreferences preferences, Context context) {
        return preferences.getString("prefTPUser", context.getString(2131624616));
    }

    public static int computeSlotId107(SectionItem sectionItem, CalendarDate calendar) {
        return computeIdFromSlot(sectionItem, calendar, 107);
    }

    /**
     * Same choice as getUserLabel, but with a different fixed resource string for the default
     * case.
     */
    public static String getUserTitle(Context context, boolean useDefault) {
        if (useDefault) {
            return context.getString(2131624617);
        }
        return getTpUser(PreferenceManager.getDefaultSharedPreferences(context), context);
    }

    public static int computeSlotId102(SectionItem sectionItem, CalendarDate calendar) {
        return computeIdFromSlot(sectionItem, calendar, 102);
    }

    public static String getUserTitleForPublisher(PublisherInfo publisherInfo, Context context) {
        return getUserTitle(context, (!publisherInfo.isFromMain() || publisherInfo.getIsMonthly() == 1) && !isDefaultProfile(context));
    }

    /** "label: %s" for a month's theocratic-project (LDC) time in the S-21 remarks. */
    public static String getLdcHoursFormat(PublisherInfo publisherInfo, Context context) {
        return StringUtils.getLabel(context, getOtherUserLabelFor(publisherInfo, context)).concat(" %s");
    }

    /** "title: %s" for the credit hours in the S-4 remarks. */
    public static String getCreditHoursFormat(PublisherInfo publisherInfo, Context context) {
        return StringUtils.getLabel(context, getUserTitleForPublisher(publisherInfo, context)).concat(" %s");
    }

    public static int encodeId20000(long id) {
        return encodeIdWithBase(id, 20000);
    }

    /**
     * Falls back to a formatted menu string when FullName is missing or empty, and shortens the
     * result to 22 characters either way.
     */
    public static String getInterestedTitle(Bundle bundle, Context context) {
        String fullName = bundle.getString("FullName");
        return StringUtils.ellipsize(StringUtils.isEmpty(fullName)
                ? context.getString(R.string.menu_publisher_service, context.getString(2131624539)) : fullName, 22);
    }

    /**
     * Adds the group id to first plus second; for example first 300000, second 5 and group 2 give
     * 300007.
     */
    public static int computeSectionId(SectionItem sectionItem, int first, int second) {
        return encodeIdWithBase(sectionItem.getGroupId(), first + second);
    }

    /**
     * Period type 10 returns only the short weekday, and 11 a fixed string. Every other type is
     * passed to DateUtils.formatDisplay as the display type.
     */
    public static CharSequence getPeriodLabel(Context context, CalendarDate date, long period) {
        int type = (int) period;
        if (type != 10) {
            if (type != 11) {
                return DateUtils.formatDisplay(context, date, type);
            }
            return context.getString(2131624626);
        }
        return date.getShortWeekday(context);
    }

    public static int encodeId100000(long id) {
        return encodeIdWithBase(id, 100000);
    }

    public static int constantId380000() {
        return encodeIdWithBase(0L, 380000);
    }

    /**
     * Puts the academic year at hundreds and adds 200000 and the id; for example academic year 20
     * and id 3 give 202003.
     */
    public static int encodeServiceYearId(int id, CalendarDate date) {
        return encodeIdWithBase(id, date.getAcademicYear() * 100 + 200000);
    }

    public static int encodeId410000(long id) {
        return encodeIdWithBase(id, 410000);
    }

    public static Intent buildSecretaryIntent() {
        return CommonHelper.getStoreIntent(MAIN_SECRETARY_PACKAGE);
    }

    public static int encodeId420000(long id) {
        return encodeIdWithBase(id, 420000);
    }

    /**
     * Carries the publisher both as the "publishers" extra and as the plain _ID extra, plus the
     * calendar extras, so the detail screen opens on that date.
     */
    private static Intent buildPublisherDetailIntent(PublisherInfo publisherInfo, Activity activity, CalendarDate calendarDate) {
        Intent intent = new Intent(activity, PublisherDetailActivity.class);
        publisherInfo.putInIntent(intent);
        intent.putExtra(BaseColumns._ID, publisherInfo.getId());
        calendarDate.putExtras(intent);
        return intent;
    }

    public static int encodeId440000(long id) {
        return encodeIdWithBase(id, 440000);
    }

    /**
     * Keys match startInterestedDetail's, plus idReturnVisit, idService and RecordService; the
     * detail screen can read both kinds of launch with the same keys.
     */
    public static Intent buildInterestedDetailIntent(PublisherInfo publisherInfo, Context context, long id, String fullName, int isStudent, int favorite, long idReturnVisit, long idService, boolean isFromService) {
        Intent intent = new Intent(context, InterestedDetailActivity.class);
        publisherInfo.putInIntent(intent);
        intent.putExtra(BaseColumns._ID, id);
        intent.putExtra("FullName", fullName);
        intent.putExtra("Student", isStudent);
        intent.putExtra("Favorite", favorite);
        intent.putExtra("idReturnVisit", idReturnVisit);
        intent.putExtra("idService", idService);
        intent.putExtra("RecordService", isFromService);
        return intent;
    }

    public static int encodeId430000(long id) {
        return encodeIdWithBase(id, 430000);
    }

    /**
     * Returns the interested name for id, or null after logging if the database cannot be read.
     */
    public static String loadPublisherNameById(long id, Context context) {
        ReportDatabase reportDatabase = new ReportDatabase(context, true);
        try {
            reportDatabase.open();
            return reportDatabase.getInterestedName(id);
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
            return null;
        } finally {
            reportDatabase.close();
        }
    }

    public static int constantId310000() {
        return encodeIdWithBase(0L, 310000);
    }

    /**
     * Maps status -1 to 3 to fixed strings. Status 0 gets its label only when flag is 0, and
     * unknown statuses get an empty label. The label is then joined with text through
     * StringUtils.join.
     */
    public static String getStatusLabel(int status, int flag, String text, Context context) {
        String label;
        if (status == -1) {
            label = context.getString(2131624689);
        } else if (status == 0) {
            label = flag == 0 ? context.getString(2131624566) : "";
        } else if (status == 1) {
            label = context.getString(2131624831);
        } else if (status == 2) {
            label = context.getString(2131624832);
        } else if (status == 3) {
            label = context.getString(2131624833);
        } else {
            label = "";
        }
        return StringUtils.join(label, text);
    }

    public static int constantId320000() {
        return encodeIdWithBase(0L, 320000);
    }

    /**
     * Returns null for any type other than 1, 2 or 3, so callers must handle a missing label.
     */
    public static String getTypeLabel(int type, Context context) {
        int resId;
        if (type == 1) {
            resId = 2131624555;
        } else if (type == 2) {
            resId = 2131624558;
        } else if (type == 3) {
            resId = 2131624560;
        } else {
            return null;
        }
        return context.getString(resId);
    }

    public static int constantId330000() {
        return encodeIdWithBase(0L, 330000);
    }

    /**
     * Reads "prefConfProfile2"; when it is absent the default label is returned, which
     * isDefaultProfileName then treats as the default profile.
     */
    public static String getProfileName(Context context) {
        String defaultProfile = context.getString(R.string.label_default);
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefConfProfile2", defaultProfile);
    }

    /**
     * The flag selects the range: true uses 530000 and false uses 540000, so id 5 gives 530005 or
     * 540005.
     */
    public static int encodeIdByFlag(boolean first, long id) {
        return encodeIdWithBase(id, first ? 530000 : 540000);
    }

    public static boolean isSecretaryInstalled(Context context) {
        return CommonHelper.isPackageInstalled(context, MAIN_SECRETARY_PACKAGE);
    }

    /** The S-21 spreadsheet, S-1 and S-88 exports are the congregation profiles' (not the default one's). */
    public static boolean isExcelAvailable(Context context) {
        return !isDefaultProfile(context);
    }

    /**
     * A report period, either one month (type 1) or one year (type 5); yearly periods store -1 as
     * the month.
     */
    public static class Period {
        public int year;
        public int month;
        /**
         * Other type values, such as a display type passed to the second constructor, are kept as
         * given; only 5 counts as yearly.
         */
        private int type;

        public Period(int year, int month) {
            this.year = year;
            this.month = month;
            // A negative month stands for a whole year
            type = month >= 0 ? 1 : 5;
        }

        /**
         * For type 5 the year becomes the academic year of the date and the month -1; any other
         * type keeps the date's year and month unchanged.
         */
        public Period(CalendarDate date, int type) {
            this.type = type;
            int periodMonth;
            if (type != 5) {
                year = date.year;
                periodMonth = date.month;
            } else {
                year = date.getAcademicYear();
                periodMonth = -1;
            }
            month = periodMonth;
        }

        public boolean isYearly() {
            return type == 5;
        }

        /**
         * A yearly period prints as "year - year+1", for example 20 gives "20 - 21". A monthly
         * period is formatted by DateUtils.formatMonthYear.
         */
        public String getLabel(Context context) {
            StringBuilder builder = new StringBuilder();
            if (isYearly()) {
                builder.append(year);
                builder.append(" - ");
                builder.append(year + 1);
            } else {
                builder.append(DateUtils.formatMonthYear(context, month, year));
            }
            return builder.toString();
        }
    }

    /**
     * The publisher carried between screens. It is stored in SharedPreferences by saveTo, or as a
     * nested "publishers" Bundle by toBundle, and read back with the matching constructors.
     */
    public static class PublisherInfo {
        private long id;
        private String name;
        private int isMonthly;
        private int pioneer;
        private int report15Increments;
        private int favorite;
        private boolean fromMain;
        private boolean hasOthers;

        public PublisherInfo(long id, String name, int isMonthly, int pioneer, int report15Increments, int favorite, boolean fromMain, boolean hasOthers) {
            this.id = id;
            this.name = name;
            this.isMonthly = isMonthly;
            this.pioneer = pioneer;
            this.report15Increments = report15Increments;
            this.favorite = favorite;
            this.fromMain = fromMain;
            this.hasOthers = hasOthers;
        }

        /**
         * Loads the row for id from the database, while fromMain and hasOthers come from source
         * rather than the row.
         */
        public PublisherInfo(Context context, long id, PublisherInfo source) {
            this(context, id, source.isFromMain(), source.hasOthers);
        }

        /**
         * hasOthers is set after the bundle load, so the argument overrides any hasOthers value
         * from the loaded bundle. If loadPublisherBundle returns null, reading it fails inside
         * loadFromBundle.
         */
        public PublisherInfo(Context context, long id, boolean fromMain, boolean hasOthers) {
            this(ReportHelper.loadPublisherBundle(id, context), fromMain);
            this.hasOthers = hasOthers;
        }

        /**
         * Defaults cover a first run: id -1 (so hasId is false), an empty name, fromMain true and
         * hasOthers false.
         */
        public PublisherInfo(SharedPreferences preferences) {
            id = preferences.getLong("_id", -1L);
            name = preferences.getString("FullName", "");
            isMonthly = preferences.getInt("IsMonthly", 0);
            pioneer = preferences.getInt("Pioneer", 0);
            report15Increments = preferences.getInt("Report15Increments", 0);
            favorite = preferences.getInt("Favorite", 0);
            fromMain = preferences.getBoolean("fromMain", true);
            hasOthers = preferences.getBoolean("hasOthers", false);
        }

        public PublisherInfo(Bundle bundle) {
            readFromBundle(bundle);
        }

        public PublisherInfo(Bundle bundle, boolean fromMain) {
            loadFromBundle(bundle, fromMain);
        }

        /**
         * fromMain comes from the argument, not from the bundle; the other keys are the same names
         * toBundle writes.
         */
        private void loadFromBundle(Bundle bundle, boolean fromMain) {
            id = bundle.getLong("_id");
            name = bundle.getString("FullName");
            pioneer = bundle.getInt("Pioneer");
            isMonthly = bundle.getInt("IsMonthly");
            report15Increments = bundle.getInt("Report15Increments");
            favorite = bundle.getInt("Favorite");
            hasOthers = bundle.getBoolean("hasOthers");
            this.fromMain = fromMain;
        }

        /**
         * Same keys as loadFromBundle, but fromMain is read from the persistable bundle itself.
         */
        private void loadFromPersistable(PersistableBundle bundle) {
            id = bundle.getLong("_id");
            name = bundle.getString("FullName");
            pioneer = bundle.getInt("Pioneer");
            isMonthly = bundle.getInt("IsMonthly");
            report15Increments = bundle.getInt("Report15Increments");
            favorite = bundle.getInt("Favorite");
            hasOthers = bundle.getBoolean("hasOthers");
            fromMain = bundle.getBoolean("fromMain");
        }

        /**
         * commit writes synchronously, so the values are on disk when the method returns.
         */
        public void saveTo(SharedPreferences preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("_id", id);
            editor.putString("FullName", name);
            editor.putInt("IsMonthly", isMonthly);
            editor.putInt("Pioneer", pioneer);
            editor.putInt("Report15Increments", report15Increments);
            editor.putInt("Favorite", favorite);
            editor.putBoolean("fromMain", fromMain);
            editor.putBoolean("hasOthers", hasOthers);
            editor.commit();
        }

        /**
         * Nests the fields under "publishers", the key readFromBundle looks for.
         */
        public void saveToBundle(Bundle bundle) {
            bundle.putBundle("publishers", toBundle());
        }

        public void putInIntent(Intent intent) {
            intent.putExtra("publishers", toBundle());
        }

        public Bundle toBundle() {
            Bundle bundle = new Bundle();
            bundle.putLong("_id", id);
            bundle.putString("FullName", name);
            bundle.putInt("IsMonthly", isMonthly);
            bundle.putInt("Pioneer", pioneer);
            bundle.putInt("Report15Increments", report15Increments);
            bundle.putInt("Favorite", favorite);
            bundle.putBoolean("fromMain", fromMain);
            bundle.putBoolean("hasOthers", hasOthers);
            return bundle;
        }

        public int getFavorite() {
            return favorite;
        }

        public boolean isFromMain() {
            return fromMain;
        }

        public long getId() {
            return id;
        }

        public int getIsMonthly() {
            return isMonthly;
        }

        public String getName() {
            return name;
        }

        /**
         * True when the publisher did not come from the main list or has others.
         */
        public boolean isMultiPublisher() {
            return !fromMain || hasOthers;
        }

        public int getPioneer() {
            return pioneer;
        }

        /**
         * Returns the Report15Increments value.
         */
        public int getMode() {
            return report15Increments;
        }

        /**
         * -1 is the id given when nothing was saved in preferences.
         */
        public boolean hasId() {
            return id != -1L;
        }

        /**
         * If "publishers" holds a nested Bundle, it is read with its own fromMain flag. On API 22
         * and later, a non-Bundle value under that key is read as a PersistableBundle. Otherwise
         * all fields keep their Java defaults, with id 0.
         */
        public void readFromBundle(Bundle bundle) {
            Bundle publisherBundle = bundle.getBundle("publishers");
            if (publisherBundle != null) {
                loadFromBundle(publisherBundle, publisherBundle.getBoolean("fromMain"));
            } else if (Build.VERSION.SDK_INT >= 22 && bundle.get("publishers") != null) {
                loadFromPersistable((PersistableBundle) bundle.get("publishers"));
            }
        }

        public void setFavorite(int favorite) {
            this.favorite = favorite;
        }

        public void setFromMain(boolean fromMain) {
            this.fromMain = fromMain;
        }

        /**
         * Without an id, shows a fixed message and returns false, so callers can stop before using
         * the publisher.
         */
        public boolean checkAccess(Context context) {
            if (hasId()) {
                return true;
            }
            ErrorHandler.showMessage(context, 2131624672);
            return false;
        }
    }
}
