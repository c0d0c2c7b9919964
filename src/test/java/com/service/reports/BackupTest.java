/*
 * Exercises the database backup paths from the user's side and checks them against the service
 * table. Before each test, setUp grants storage and contacts permissions, empties FileProvider's
 * root cache and saves one known report. The reports and deleteReports helpers count or wipe that
 * report, showing whether a restore brought it back. Settings are opened through
 * CommonHelper.startSettingsWithAction and tapped row by row with click. Intents aimed at the app
 * are resolved through the package manager before the screen is built, so the manifest's filters
 * are tested too. Restores happen only after confirm presses the dialog's positive button.
 */
package com.service.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.backup.BackupHelper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.MyBackupAgent;
import com.service.common.db.DatabaseHelper;
import com.service.common.db.SectionAdapter.SectionItem;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.preferences.MainPreferencesBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The database's backups as the user reaches them: the local backup settings (back up, restore
 * with confirmation, send by e-mail), a backup file handed to the app, the Android backup agent;
 * and a PDF handed to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class BackupTest {

    /**
     * A fresh folder per test for backup and PDF files, removed after the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each test runs on a new instance, so this field always holds the current test's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Granted up front so no permission request stops the backup, restore or contact screens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // FileProvider keeps the roots it read first in a static cache, while each test has its
        // own data folders
        ((Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // The seeded report: publisher 0, March 2024 (months count from 0), 7 hours and 15
        // minutes, exactly the row that reports counts.
        ReportDatabase db = new ReportDatabase(app, false).open();
        db.saveReport(0L, new DateUtils.CalendarDate(2024, 2, 1), 0, 0, 0, 0, 0, 7, 15, 1, 0, 0, "");
        db.close();
    }

    /**
     * Runs only what is already queued on the main looper, with no waiting for background threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts rows matching the seeded report, so 1 means it is present and 0 means it is gone.
     */
    private int reports() {
        ReportDatabase db = new ReportDatabase(app, false).open();
        Cursor c = db.queryRaw("SELECT Count(*) FROM service WHERE idPublisher=0 AND Hours=7 AND Minutes=15", null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
            db.close();
        }
    }

    private void deleteReports() {
        // Opens the database file directly and empties only the service table, so publishers stay,
        // then asserts the count dropped to 0.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(DatabaseHelper.getDatabasePath(app).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        raw.execSQL("DELETE FROM service");
        raw.close();
        assertEquals(0, reports());
    }

    private MainPreferencesBase openLocalBackup() {
        // A bare host activity asks for the local-backup settings; the intent it starts is
        // captured and built into the real settings screen.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonHelper.startSettingsWithAction(host, "PREFS_LOCALBD");
        Intent intent = shadowOf(host).getNextStartedActivity();
        MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        idle();
        return screen;
    }

    @SuppressWarnings("deprecation")
    private static void click(PreferenceActivity activity, String key) {
        // Finds the preference by key and then its row in the root adapter by identity, and clicks
        // that index as a tap would. It fails if the key is missing or the preference is not a row
        // of the root screen.
        Preference preference = activity.findPreference(key);
        assertNotNull("missing " + key, preference);
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        fail("not shown: " + key);
    }

    private static void confirm() {
        // The latest alert dialog must be showing; its positive button is pressed, and queued work
        // runs afterward.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no confirmation", dialog);
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void localBackupIsRestoredAfterConfirmation() {
        MainPreferencesBase screen = openLocalBackup();
        click(screen, "prefDBBackup");
        // The backup lands at the default backup file, and the toast names its absolute path.
        File backup = DatabaseHelper.getDefaultBackupFile(app);
        assertTrue(backup.getPath(), backup.exists());
        assertTrue(ShadowToast.getTextOfLatestToast().contains(backup.getAbsolutePath()));

        deleteReports();
        click(screen, "prefDBRestore");
        // nothing is restored before the user confirms
        assertEquals(0, reports());
        confirm();
        assertEquals(1, reports());
    }

    /** A new user's publishers, before any report, are backed up. */
    @Test
    public void publishersWithoutReportsAreBackedUp() {
        // Starts with no reports at all, so the backup holds only the publisher added next.
        deleteReports();
        ReportDatabase db = new ReportDatabase(app, false).open();
        db.insertPublisherByName("Eva Rocha");
        db.close();
        click(openLocalBackup(), "prefDBBackup");
        assertTrue(DatabaseHelper.getDefaultBackupFile(app).exists());
    }

    @Test
    public void backupIsSentByEmailThroughTheFileProvider() {
        MainPreferencesBase screen = openLocalBackup();
        click(screen, "prefDBBackup");
        // The address is stored after the backup exists. Clearing the started activities drops the
        // intents queued so far, so the next one comes from sending.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(LocalBDPreference.KEY_prefDBEmailSending, "backup@example.org").commit();
        shadowOf(screen).clearNextStartedActivities();

        click(screen, "prefDBSendEmail");
        // The chooser wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertNotNull("nothing sent", chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"backup@example.org"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attached = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI under the app's provider authority, ending in the backup
        // file's name. The read-grant flag lets the receiving app open it.
        assertEquals("com.service.reports.provider", attached.getAuthority());
        assertTrue(attached.getPath().endsWith(DatabaseHelper.getDefaultBackupFile(app).getName()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    /** A backup file opened with the app is checked and restored once the user confirms. */
    @Test
    public void incomingBackupFileIsRestoredAfterConfirmation() {
        File backup = new File(folder.getRoot(), "ServiceReports.bkr");
        // The backup is written into the temporary folder before the reports are wiped, so the
        // restore has something to bring back.
        assertTrue(DatabaseHelper.backupToFile(app, true, false, backup));
        deleteReports();

        // setPackage keeps resolution inside this app, so found names the component declared to
        // view such a file. The activity is built with that component in its intent.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(backup)).setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("no screen takes a backup", found);
        Robolectric.buildActivity(PublisherListActivity.class, view.setClassName(app, found.activityInfo.name)).setup();
        idle();
        // Opening the file alone restores nothing; the count stays 0 until confirm.
        assertEquals(0, reports());
        confirm();
        assertEquals(1, reports());
        assertEquals(app.getString(com.service.common.ResIdsC.restoreCompleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupAgentBacksUpTheDatabaseFileAndThePreferences() {
        // The agent's helpers are read by reflection from its dispatcher, a map keyed by helper
        // name; exactly two are expected.
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        assertEquals(2, helpers.size());

        BackupHelper dbs = helpers.get("dbs");
        // The file helper's folder and single file name must together give the database's own
        // path.
        File dir = ReflectionHelpers.getField(dbs, "mFilesDir");
        String[] files = ReflectionHelpers.getField(dbs, "mFiles");
        assertEquals(1, files.length);
        assertEquals(DatabaseHelper.getDatabasePath(app), new File(dir, files[0]));
        assertEquals(app.getString(R.string.database_name), files[0]);

        // The preference helper backs up one group, the default shared preferences named after the
        // package.
        String[] prefs = ReflectionHelpers.getField(helpers.get("prefhelper"), "mPrefGroups");
        assertArrayEquals(new String[]{app.getPackageName() + "_preferences"}, prefs);
    }

    /** A PDF opened with the app goes to the main screen, which imports it as the Import screen does. */
    @Test
    public void pdfOpenedFromOutsideIsImportedOnTheMainScreen() throws Exception {
        ReportDatabase db = new ReportDatabase(app, false).open();
        long eva = db.insertPublisherByName("Eva Rocha");
        db.close();
        // Builds a slip with one form field per label. Each field is 10 units tall and the next
        // sits 11 lower (800, 789, 778 …), so no two fields overlap. The empty values are fields
        // with no figures.
        File slip = folder.newFile("slip.pdf");
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(slip));
        document.open();
        document.add(new Paragraph("S-4"));
        // The month field is the third name of array_months plus " 2024", which the import turns
        // into Month 2 and Year 2024 below.
        String[][] texts = {{app.getString(R.string.s4_Name), "Eva Rocha"},
                {app.getString(R.string.s4_Month), app.getResources().getStringArray(R.array.array_months)[2] + " 2024"},
                {app.getString(R.string.s4_Hours), "12"}, {app.getString(R.string.s4_Placements), ""},
                {app.getString(R.string.s4_Video), ""}, {app.getString(R.string.s4_ReturnVisits), ""},
                {app.getString(R.string.s4_BibleStudies), ""}, {app.getString(R.string.s4_Comments), ""}};
        float y = 800;
        for (String[] text : texts) {
            TextField field = new TextField(writer, new Rectangle(40, y - 10, 300, y), text[0]);
            field.setText(text[1]);
            writer.addAnnotation(field.getTextField());
            y -= 11;
        }
        document.close();

        // Resolution by the PDF type must land on the main screen itself.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(slip), "application/pdf")
                .setPackage(app.getPackageName());
        ResolveInfo found = app.getPackageManager().resolveActivity(view, 0);
        assertNotNull("no screen takes a PDF", found);
        assertEquals(PublisherListActivity.class.getName(), found.activityInfo.name);

        PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class,
                view.setClassName(app, found.activityInfo.name)).setup().get();
        idle();
        choosePublisher(eva);

        // Skips any other activities started on the way until ServiceDetailSave. The loop ends
        // with null if none was started, which the next assertion reports.
        ShadowActivity.IntentForResult sent = shadowOf(activity).getNextStartedActivityForResult();
        while (sent != null && !ServiceDetailSave.class.getName().equals(sent.intent.getComponent().getClassName())) {
            sent = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertNotNull("the report was not opened", sent);
        assertEquals(2024, sent.intent.getIntExtra("Year", 0));
        assertEquals(2, sent.intent.getIntExtra("Month", -1));
        assertEquals(12, sent.intent.getIntExtra("Hours", 0));
    }

    /** Taps the publisher in the publisher choice that the import shows. */
    private static void choosePublisher(long id) {
        // Scans every shown alert dialog that has a list. It clicks the SectionItem whose group id
        // is the publisher's id, and fails if no dialog offers it.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (!(shown instanceof AlertDialog) || !shown.isShowing()) continue;
            ListView list = ((AlertDialog) shown).getListView();
            if (list == null) continue;
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item = adapter.getItem(i);
                if (item instanceof SectionItem && ((SectionItem) item).getGroupId() == id) {
                    shadowOf((AlertDialog) shown).clickOnItem(i);
                    idle();
                    return;
                }
            }
        }
        fail("no publisher choice");
    }
}
