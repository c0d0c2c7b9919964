/*
 * Robolectric tests that drive the settings screens through the same entry points and taps the app
 * uses, then check what lands in the default SharedPreferences, the helper getters, system
 * services and started intents. openRoot and open launch each screen from the intent the previous
 * step started. click, choose and answer stand in for a tap on a row, a list choice and a
 * confirmed text dialog. After every action the main looper is idled so that posted listeners and
 * dialogs have run before anything is asserted. Each test gets a fresh application, so preferences
 * start empty and earlier tests leave nothing behind.
 */
package com.service.reports.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.PopupMenu;

import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.phone.PhoneLocaleResolver;
import com.service.common.preferences.LanguagePreference;
import com.service.common.preferences.MainPreferencesBase;
import com.service.reports.MyApplication;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings screens, opened as the app opens them: CommonHelper.startSettings from an activity
 * gives the root screen, whose entries open each screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class SettingsTest {

    /**
     * Gives each picker test its own directory, removed afterwards, so the picker lists only the
     * files the test creates.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The MyApplication instance Robolectric builds for the test; preferences, system services and
     * started intents are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same default preference file the screens write to, so an assertion sees exactly what a
     * tap stored.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    // ---- opening the screens as the app does

    private static <T extends Activity> T show(Class<T> activityClass, Intent intent) {
        // setup() takes the activity through create, start and resume, and the idle then runs
        // whatever those steps posted before the caller inspects the screen.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MainPreferencesBase openRoot() {
        // A bare host activity gives startSettings an Activity to start from; its shadow records
        // the started intent instead of launching it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonHelper.startSettings(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        // The root screen must be MainPreferencesBase started without an action; openAction covers
        // the screens reached through an action.
        assertEquals(MainPreferencesBase.class.getName(), intent.getComponent().getClassName());
        assertNull(intent.getAction());
        return show(MainPreferencesBase.class, intent);
    }

    /**
     * Clicks each key in turn, each click opening the next settings screen.
     */
    private MainPreferencesBase open(String... keys) {
        // For example, open("PREFS_EXPORT", "prefExportS21Conf") shows the root, clicks
        // PREFS_EXPORT, shows the screen that click started, then clicks prefExportS21Conf there
        // and returns the third screen; with no keys it returns the root itself.
        MainPreferencesBase screen = openRoot();
        for (String key : keys) {
            click(screen, key);
            Intent intent = shadowOf(screen).getNextStartedActivity();
            // A key whose click starts no activity fails here with the key in the message, rather
            // than with a null pointer in show.
            assertNotNull("no screen opened by " + key, intent);
            screen = show(MainPreferencesBase.class, intent);
        }
        return screen;
    }

    /**
     * A tap on the row of key, as the list of the screen passes it on.
     */
    @SuppressWarnings("deprecation")
    private static void click(PreferenceActivity activity, String key) {
        // A missing key fails with the key named, before the row search below.
        Preference preference = activity.findPreference(key);
        assertNotNull("missing " + key, preference);
        PreferenceScreen screen = activity.getPreferenceScreen();
        // The root adapter holds the rows as the list shows them, so the preference's position in
        // it is what a real tap would report.
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // Passing the position to the screen's own onItemClick runs the preference's
                // normal click handling, so any dialog, popup or intent it opens appears as it
                // would for a user.
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached when the key exists but no row in the adapter holds it.
        fail("not shown: " + key);
    }

    @SuppressWarnings("deprecation")
    private static void choose(PreferenceActivity activity, String key, String value) {
        // The change listener is consulted first and the value is stored only if it returns true,
        // the same order the framework follows on a real choice. The value must be one of the
        // list's entry values.
        ListPreference list = (ListPreference) activity.findPreference(key);
        Preference.OnPreferenceChangeListener listener = list.getOnPreferenceChangeListener();
        if (listener == null || listener.onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types text into the text field of the dialog on top and presses OK.
     */
    private static void answer(String text) {
        // Assumes the newest dialog is an AlertDialog holding a text field; any other kind of
        // dialog fails the cast or the null check.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Searches the dialog's whole view tree, so the field is found whatever layout or id the
        // dialog uses.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        assertNotNull(field);
        field.setText(text);
        // The positive button runs the dialog's OK handler, which is where every test expects the
        // typed value to be saved.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    private static boolean isChecked(PreferenceActivity activity, String key) {
        // Throws if the key is missing or is not a CheckBoxPreference, which surfaces a wrong key
        // at once.
        return ((CheckBoxPreference) activity.findPreference(key)).isChecked();
    }

    @SuppressWarnings("deprecation")
    private static String summary(PreferenceActivity activity, String key) {
        // A null summary stays null, so a test can tell an unset summary from an empty one.
        CharSequence summary = activity.findPreference(key).getSummary();
        return summary == null ? null : summary.toString();
    }

    /**
     * Picking the assignment title as the profile is what makes isSecondaryProfile true. Without
     * it the root hides PREFS_EXPORT and PREFS_SECRETARY, so tests of those screens call this
     * first.
     */
    private void useSecretaryProfile() {
        MainPreferencesBase general = open("PREFS_GENERAL");
        choose(general, "prefConfProfile2", app.getString(R.string.title_assignment));
    }

    // ---- root screen

    @Test
    @SuppressWarnings("deprecation")
    public void rootScreenShowsExportAndSecretaryOnlyForAnotherProfile() {
        // On a fresh install the default profile shows the four common entries and neither of the
        // two extra ones.
        MainPreferencesBase root = openRoot();
        assertNotNull(root.findPreference("PREFS_GENERAL"));
        assertNotNull(root.findPreference("PREFS_REPORTS"));
        assertNotNull(root.findPreference("PREFS_IMPORT"));
        assertNotNull(root.findPreference("PREFS_LOCALBD"));
        assertNull(root.findPreference("PREFS_EXPORT"));
        assertNull(root.findPreference("PREFS_SECRETARY"));

        useSecretaryProfile();

        assertTrue(ReportHelper.isSecondaryProfile(app));
        // The root opened earlier predates the profile change, so a newly opened root is needed to
        // see the added entries.
        root = openRoot();
        assertNotNull(root.findPreference("PREFS_EXPORT"));
        assertNotNull(root.findPreference("PREFS_SECRETARY"));
    }

    // ---- general

    @Test
    public void distanceUnitIsStoredAsTheReportsReadIt() {
        MainPreferencesBase general = open("PREFS_GENERAL");
        // With nothing stored yet, the summary reads as not measuring.
        assertEquals(app.getString(R.string.dont_measure), summary(general, "prefDistance"));

        chooseDistance(general, GeneralPreference.USE_KM_ID);
        // Kilometres are stored as the int ReportHelper.PREF_DISTANCE_KILOMETERS, and the label
        // the reports use must be the one for that code.
        assertEquals(ReportHelper.PREF_DISTANCE_KILOMETERS, prefs().getInt("prefDistance", -1));
        assertEquals(ReportHelper.getDistanceUnitLabel(ReportHelper.PREF_DISTANCE_KILOMETERS), ReportHelper.getDistanceLabel(app));
        assertEquals(app.getString(R.string.in_km), summary(general, "prefDistance"));

        chooseDistance(general, GeneralPreference.USE_MILES_ID);
        // Miles are only required to differ from the kilometre code; the exact stored value is not
        // pinned.
        assertTrue(prefs().getInt("prefDistance", -1) != ReportHelper.PREF_DISTANCE_KILOMETERS);
        assertEquals(app.getString(R.string.in_miles), summary(general, "prefDistance"));

        chooseDistance(general, GeneralPreference.DONT_USE_ID);
        // No unit is stored as 0, and the -1 default makes a missing key fail.
        assertEquals(0, prefs().getInt("prefDistance", -1));
    }

    /**
     * Taps the distance entry and the menu item of the given unit.
     */
    @SuppressWarnings("deprecation")
    private static void chooseDistance(MainPreferencesBase general, int unit) {
        // The click makes the preference show its popup. The private field popupMenu is read by
        // reflection, so renaming that field breaks this helper.
        click(general, "prefDistance");
        PopupMenu menu = ReflectionHelpers.getField(general.findPreference("prefDistance"), "popupMenu");
        assertEquals(3, menu.getMenu().size());
        // performIdentifierAction returns true only when an item with that id exists and was
        // handled, so a wrong id fails here.
        assertTrue(menu.getMenu().performIdentifierAction(unit, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @SuppressWarnings("deprecation")
    public void theocraticProjectsAskForTheTitleBeforeTheyAreOn() {
        MainPreferencesBase general = open("PREFS_GENERAL");
        // Clicking does not check the box by itself: it stays unchecked until a title is entered
        // and confirmed.
        click(general, "prefLDC");
        assertFalse(isChecked(general, "prefLDC"));

        answer("LDC");

        // The entered title is saved under prefTPUser and then shown in the checked summary.
        assertEquals("LDC", prefs().getString("prefTPUser", null));
        assertTrue(isChecked(general, "prefLDC"));
        assertTrue(((CheckBoxPreference) general.findPreference("prefLDC")).getSummaryOn().toString().contains("LDC"));
    }

    @Test
    public void reportReminderIsScheduledAndCancelled() {
        // The reminder is looked up as the pending job with id 1 on the platform JobScheduler.
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // the app's first start schedules the reminder, and the setting shows it on
        show(PublisherListActivity.class, new Intent(app, PublisherListActivity.class));
        // The launch of PublisherListActivity alone must leave the job pending before any setting
        // is touched.
        assertNotNull(jobs.getPendingJob(1));
        MainPreferencesBase general = open("PREFS_GENERAL");
        assertTrue(isChecked(general, "prefConfRemindReport"));

        // Each click flips both the stored flag and the job. The getBoolean defaults are the
        // opposite of the expected value, so a key that was never written fails.
        click(general, "prefConfRemindReport");
        assertFalse(prefs().getBoolean("prefConfRemindReport", true));
        assertNull(jobs.getPendingJob(1));

        click(general, "prefConfRemindReport");
        assertTrue(prefs().getBoolean("prefConfRemindReport", false));
        assertNotNull(jobs.getPendingJob(1));
    }

    @Test
    public void interestedGroupIsAddedFromItsDialog() {
        MainPreferencesBase general = open("PREFS_GENERAL");
        click(general, "prefConfInterestedGroups");

        // The neutral button of the groups dialog opens the text dialog in which the new group's
        // name is typed.
        AlertDialog groups = (AlertDialog) ShadowDialog.getLatestDialog();
        groups.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer("Family");

        // Reopens the groups dialog to read its list. Each row is a Cursor with a Name column, and
        // a missing column fails inside getString.
        click(general, "prefConfInterestedGroups");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            names.add(row.getString(row.getColumnIndex("Name")));
        }
        // The message shows the names that were found when Family is not among them.
        assertTrue(names.toString(), names.contains("Family"));
    }

    // ---- reports

    @Test
    public void reportRecipientsAreSavedWhenConfirmed() {
        MainPreferencesBase reports = open("PREFS_REPORTS");

        // As with the project title, the e-mail box stays unchecked until an address is confirmed,
        // and the address then becomes its summary.
        click(reports, "prefReportsSendEmail");
        assertFalse(isChecked(reports, "prefReportsSendEmail"));
        answer("secretary@example.org");
        assertEquals("secretary@example.org", ReportsPreference.GetDefaultSendEmail(app));
        assertTrue(isChecked(reports, "prefReportsSendEmail"));
        assertEquals("secretary@example.org", summary(reports, "prefReportsSendEmail"));

        click(reports, "prefReportsSendSMS");
        answer("555123");
        assertEquals("555123", ReportsPreference.GetDefaultSendSMS(app));
        assertTrue(isChecked(reports, "prefReportsSendSMS"));

        // Unchecked and checked again, the dialog offers the kept address.
        click(reports, "prefReportsSendEmail");
        // The first click above unchecks the box and this one checks it again, which opens the
        // dialog with the kept address already filled in.
        click(reports, "prefReportsSendEmail");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("secretary@example.org", findEditText(dialog.getWindow().getDecorView()).getText().toString());

        // Without WhatsApp its entry is not offered.
        assertNull(reports.findPreference("prefReportsSendWhatsApp"));
    }

    /**
     * A contact picked for WhatsApp before the contacts permission was granted: the permission is
     * asked under the WhatsApp code, and the number goes to the WhatsApp recipient, not the SMS one.
     */
    @Test
    public void whatsAppContactReadAfterTheGrantGoesToWhatsApp() {
        // Registers a launcher activity under the WhatsApp package so the package manager finds
        // it; the screen shows the WhatsApp entry only when it does.
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(whatsApp, launcher);
        // Serves the contacts authority with the Contacts provider below, so reading the picked
        // row reaches Contacts.query.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainPreferencesBase reports = open("PREFS_REPORTS");
        assertNotNull(reports.findPreference("prefReportsSendWhatsApp"));

        // The row a contact picker would return.
        Intent picked = new Intent().setData(Uri.parse("content://com.android.contacts/data/1"));
        // The result arrives before READ_CONTACTS is granted, so the screen must ask for the
        // permission and reuse the request code of this result, 30006.
        shadowOf(reports).callOnActivityResult(30006, Activity.RESULT_OK, picked);
        assertEquals(30006, shadowOf(reports).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The grant and its callback arrive under the same code, and the number read then has to
        // be stored for WhatsApp.
        reports.onRequestPermissionsResult(30006, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // The stored number carries the local country prefix. With a prefix of 34, "612345678"
        // becomes "+34612345678"; with a prefix of 61 it already starts with it and becomes
        // "+612345678".
        String prefix = new PhoneLocaleResolver().getCountryPrefix(app);
        String expected = Contacts.NUMBER.startsWith(prefix) ? "+" + Contacts.NUMBER : "+" + prefix + Contacts.NUMBER;
        assertEquals(expected, ReportsPreference.GetDefaultSendWhatsApp(app));
        // The SMS recipient is left as the empty string, showing the number did not go to SMS.
        assertEquals("", ReportsPreference.GetDefaultSendSMS(app));
        assertTrue(isChecked(reports, "prefReportsSendWhatsApp"));
    }

    /**
     * The contacts provider: every data row holds the same phone number.
     */
    public static class Contacts extends ContentProvider {
        /**
         * The single number every query answers with.
         */
        static final String NUMBER = "612345678";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The columns follow the caller's projection but each row holds one value, so
            // MatrixCursor.addRow accepts it only when exactly one column is asked for.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{NUMBER});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider serves only queries: it reports no type, and inserts, deletes and
            // updates change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void textsBeforeAndAfterTheReportAreSaved() {
        MainPreferencesBase reports = open("PREFS_REPORTS");
        // Before anything is typed, the summary shows the default opening text from the resources.
        assertEquals(app.getString(R.string.text_pref_reports_message_begin), summary(reports, "prefReportsMessageBegin"));

        click(reports, "prefReportsMessageBegin");
        answer("Dear brother,");
        click(reports, "prefReportsMessageEnd");
        answer("Regards");

        assertEquals("Dear brother,", ReportsPreference.GetMessageBegin(app));
        assertEquals("Regards", ReportsPreference.GetMessageEnd(app));
        // The summary follows the saved text as soon as it is confirmed.
        assertEquals("Regards", summary(reports, "prefReportsMessageEnd"));
    }

    @Test
    public void s4FormIsChosenWithThePicker() {
        MainPreferencesBase reports = open("PREFS_REPORTS");
        // Clicking starts the file picker instead of checking the box, which stays unchecked until
        // a file comes back.
        click(reports, "prefReportS4");
        assertFalse(isChecked(reports, "prefReportS4"));

        Intent pick = shadowOf(reports).getNextStartedActivity();
        assertEquals(FileListActivity.class.getName(), pick.getComponent().getClassName());
        // The picker must be started with FilterTypeFile set to 8.
        assertEquals(8, pick.getIntExtra("FilterTypeFile", 0));
        // Hands the picker's answer back to the screen, with the path in the FileName extra. That
        // stores the file and turns the form on.
        shadowOf(reports).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("FileName", "/sdcard/S-4.pdf"));

        assertEquals(new File("/sdcard/S-4.pdf"), ReportsPreference.GetS4File(app));
        assertTrue(ReportsPreference.GetS4Enabled(app));
        assertTrue(isChecked(reports, "prefReportS4"));
    }

    // ---- the file and folder picker

    private FileListActivity startPicker(File start, int filter) {
        // DefaultFolder and FilterTypeFile are the same extras the reports screen sends when it
        // starts the picker.
        Intent intent = new Intent(app, FileListActivity.class)
                .putExtra("DefaultFolder", start.getAbsolutePath())
                .putExtra("FilterTypeFile", filter);
        FileListActivity picker = show(FileListActivity.class, intent);
        // Advances the main looper by 300 ms so that work the picker delays by up to that long has
        // run before its list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return picker;
    }

    private static List<String> names(FileListActivity picker) {
        // Rows are compared by their toString, which the tests expect to be the bare file name.
        // Null items are left out.
        ListView list = picker.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item != null) {
                names.add(item.toString());
            }
        }
        return names;
    }

    @Test
    public void pickerListsFoldersAndTheFilteredTypesAndReturnsTheFile() throws Exception {
        // Builds a folder holding one subfolder, a.pdf, b.xlsx and c.txt, so the filter must keep
        // the folder and exactly one of the three files.
        File dir = folder.newFolder("forms");
        new File(dir, "sub").mkdir();
        File pdf = new File(dir, "a.pdf");
        pdf.createNewFile();
        new File(dir, "b.xlsx").createNewFile();
        new File(dir, "c.txt").createNewFile();

        // With filter 8 the folder and a.pdf must be listed and the other two files hidden.
        FileListActivity picker = startPicker(dir, 8);
        List<String> names = names(picker);
        assertTrue(names.toString(), names.contains("sub") && names.contains("a.pdf"));
        assertFalse(names.contains("b.xlsx") || names.contains("c.txt"));

        // Name order again flips to descending: the file comes before the folder.
        shadowOf(picker).clickMenuItem(10);
        // The list is read again after the sort so that positions match the new order.
        names = names(picker);
        assertTrue(names.toString(), names.indexOf("a.pdf") < names.indexOf("sub"));
        // Menu item 2 must hide the list.
        shadowOf(picker).clickMenuItem(2);
        assertEquals(View.INVISIBLE, picker.findViewById(android.R.id.list).getVisibility());

        ListView list = picker.findViewById(android.R.id.list);
        // The click goes by the position of a.pdf. The picker must finish with RESULT_OK and the
        // file's absolute path in FileName.
        list.performItemClick(null, names.indexOf("a.pdf"), 0);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(pdf.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void folderPickerOpensFoldersAndReturnsTheChosenOne() throws Exception {
        File dir = folder.newFolder("export");
        File sub = new File(dir, "sub");
        sub.mkdir();
        new File(dir, "a.pdf").createNewFile();

        // With filter -1 only folders are listed, so a.pdf must not appear.
        FileListActivity picker = startPicker(dir, -1);
        List<String> names = names(picker);
        assertTrue(names.toString(), names.contains("sub"));
        assertFalse(names.contains("a.pdf"));

        ListView list = picker.findViewById(android.R.id.list);
        // Clicking a folder opens it instead of returning it, so the picker must stay open.
        list.performItemClick(null, names.indexOf("sub"), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(picker.isFinishing());

        // Menu item 1 returns the folder now shown, which is sub after the step above.
        shadowOf(picker).clickMenuItem(1);
        assertEquals(sub.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("FileName"));
    }

    // ---- secretary

    @Test
    public void secretaryScreenAddsShortcutsAndSavesTheTexts() {
        useSecretaryProfile();
        // Grants the launcher shortcut permission so pinning the shortcut is not stopped for lack
        // of it.
        shadowOf(app).grantPermissions("com.android.launcher.permission.INSTALL_SHORTCUT");
        MainPreferencesBase secretary = open("PREFS_SECRETARY");

        click(secretary, "prefConfPublisherShortcut");
        // Exactly one shortcut must be pinned, and its intent must open PublisherListActivity.
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals(PublisherListActivity.class.getName(), pinned.get(0).getIntent().getComponent().getClassName());

        // Until something is typed, the reminder text is the default from the resources.
        assertEquals(app.getString(R.string.default_remind_message_email), SecretaryPreference.GetMessageEmail(app));
        click(secretary, "prefRemindMessageEmail");
        answer("Please send your report.");
        assertEquals("Please send your report.", SecretaryPreference.GetMessageEmail(app));

        // As with prefLDC, the attendance box is checked only once its title is saved under
        // KEY_prefTitleAttendance2.
        click(secretary, "prefSecretaryAttendance2");
        answer("Memorial");
        assertEquals("Memorial", prefs().getString(SecretaryPreference.KEY_prefTitleAttendance2, null));
        assertTrue(isChecked(secretary, SecretaryPreference.KEY_prefSecretaryAttendance2));
    }

    // ---- export forms

    @Test
    public void s21TextSizesAreSavedAndReset() {
        useSecretaryProfile();
        // Two steps deep: the export screen, then its S-21 sub-screen.
        MainPreferencesBase s21 = open("PREFS_EXPORT", "prefExportS21Conf");

        click(s21, "prefExportS21ConfSizeHeader");
        answer("12");
        assertEquals("12", prefs().getString(ExportS21Preference.KEY_prefExportS21ConfSizeHeader, null));
        assertEquals("12", summary(s21, "prefExportS21ConfSizeHeader"));

        // Reset asks for confirmation first; only the positive button puts the default header size
        // back.
        click(s21, "prefExportS21Reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.DefaultS21SizeHeader), prefs().getString(ExportS21Preference.KEY_prefExportS21ConfSizeHeader, null));
    }

    @Test
    public void s21SpreadsheetOpensFromTheDefaultFolder() {
        useSecretaryProfile();
        // The storage permissions are granted up front so the screen goes straight to opening the
        // file instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainPreferencesBase export = open("PREFS_EXPORT");

        click(export, "prefExportS21Excel");
        // A chooser is expected, wrapping the view intent whose data path ends in PrintToS21.xls.
        Intent chooser = shadowOf(export).getNextStartedActivity();
        assertNotNull("not opened", chooser);
        Uri uri = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData();
        assertTrue(uri.toString(), uri.getPath().endsWith("/PrintToS21.xls"));
    }

    @Test
    public void s1CongregationNameIsSaved() {
        // This screen is reached by its action, not through the root's rows.
        MainPreferencesBase s1 = openAction("PREFS_EXPORT_S1");

        click(s1, "prefExportS1ConfCongregationName");
        // a name, not a phone number
        EditText field = findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Masking keeps only the class bits: TYPE_CLASS_TEXT with a capitalisation flag still
        // passes, while TYPE_CLASS_PHONE fails.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        answer("North");

        assertEquals("North", ExportS1Preference.getCongregationName(app));
        assertEquals("North", summary(s1, "prefExportS1ConfCongregationName"));
    }

    private static MainPreferencesBase openAction(String action) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts the settings activity for the given action, and the screen it started is shown
        // directly with no root in between.
        CommonHelper.startSettingsWithAction(host, action);
        return show(MainPreferencesBase.class, shadowOf(host).getNextStartedActivity());
    }

    // ---- about and language on the root screen

    @Test
    public void aboutShowsTheVersionAndSendsFeedbackAndShares() throws Exception {
        MainPreferencesBase root = openRoot();
        // The version shown must equal the versionName from the package info.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, summary(root, "PrefAboutVersion"));

        click(root, "PrefAboutDeveloper");
        // This intent is read from the application's record of started activities, not the
        // screen's.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The chooser wraps a SENDTO mail intent, and its first recipient is checked.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("developer@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        click(root, "PrefAboutRecommend");
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text must contain the package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));

        click(root, "PrefAboutLicense");
        // The licence click must leave a dialog showing.
        Dialog licence = ShadowDialog.getLatestDialog();
        assertTrue(licence.isShowing());
    }

    @Test
    public void chosenDateFormatIsTheOneDatesUse() {
        MainPreferencesBase root = openRoot();
        // After choosing the pattern, DateUtils formats with it and the date order follows it as
        // year, month, day.
        choose(root, "prefConfDateFormat", "yyyy-MM-dd");

        assertEquals("yyyy-MM-dd", DateUtils.getDateFormat(app).toPattern());
        assertEquals("yMd", new String(LanguagePreference.getDateFormatOrder(app)));

        // Choosing the empty value leaves no stored pattern, so getDateFormatPattern returns null.
        choose(root, "prefConfDateFormat", "");
        assertNull(LanguagePreference.getDateFormatPattern(app));
    }
}
