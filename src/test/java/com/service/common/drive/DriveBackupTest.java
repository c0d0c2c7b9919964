package com.service.common.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.android.gms.standin.PlayServicesStandIn;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.FileListActivity;
import com.service.common.FileListFragment;
import com.service.common.db.DatabaseHelper;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.drive.standin.DriveServerStandIn;
import com.service.reports.MyApplication;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportDatabase;

import org.junit.After;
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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the Drive jobs against the stand-ins: Google's Drive server replaced by DriveServerStandIn
 * on loopback, Play services by PlayServicesStandIn with the account signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class DriveBackupTest {
    private static final String ACCOUNT = "reports.user@example.org";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DriveServerStandIn drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The server is created first because its root URL goes into the preferences below.
        drive = new DriveServerStandIn(tmp.newFolder("drive"));
        PlayServicesStandIn.install();
        PlayServicesStandIn.signIn(ACCOUNT);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefDriveRootUrl", drive.getRootUrl())
                .putBoolean("prefDBOnlineAccountDefault", true)
                .putString("prefAccounDefault", ACCOUNT)
                .commit();
    }

    @After
    public void tearDown() {
        ((MyApplication) app).closeDatabase();
        drive.close();
        PlayServicesStandIn.uninstall();
    }

    /** Opens the app's database and saves a report with this note in it. */
    private ReportDatabase databaseWithReport(String note) {
        // The app's own database instance, opened through MyApplication; callers close it when
        // done.
        ReportDatabase db = (ReportDatabase) ((MyApplication) app).openDatabase(app, false);
        // saveReport returns true on success. Only the note changes between tests, and savedNote
        // reads it back to tell one database from another.
        assertTrue(db.saveReport(0L, new DateUtils.CalendarDate(2024, 2, 1), 10, 30, 2, 0, 3, 0, 0, 0, 0, 0, note));
        return db;
    }

    private String savedNote() {
        ReportDatabase db = (ReportDatabase) ((MyApplication) app).openDatabase(app, false);
        try (Cursor c = db.queryRaw("SELECT Notes FROM service", null)) {
            // Fails the test if the service table is empty. Otherwise the first row's note shows
            // which database is in place.
            assertTrue(c.moveToFirst());
            return c.getString(0);
        } finally {
            // Closed in finally, so a failed assertion does not leave it open.
            db.close();
        }
    }

    private byte[] databaseBytes() throws Exception {
        // The database file itself, compared byte for byte with what reached Drive or the waiting
        // file.
        return Files.readAllBytes(DatabaseHelper.getDatabasePath(app).toPath());
    }

    /** Runs the main looper until done, while the Drive work goes on in its threads. */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds in all. Each round idles the main looper first, so callbacks posted by
        // worker threads run before done is checked, then sleeps 20 ms to give those threads time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    private List<DriveServerStandIn.StoredFile> backups() {
        try {
            // Backups live in the account's appDataFolder, apart from the folders the picker
            // browses. Checked exceptions become AssertionError so this can be called inside
            // waitFor lambdas.
            return drive.getFiles(ACCOUNT, "appDataFolder");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> names(List<DriveServerStandIn.StoredFile> files) {
        List<String> names = new ArrayList<>();
        for (DriveServerStandIn.StoredFile f : files)
            names.add(f.name);
        return names;
    }

    private static String toast() {
        // Text of the latest toast, or null if none was shown, which is why some waitFor
        // conditions test for null first.
        return ShadowToast.getTextOfLatestToast();
    }

    private void setNetworkConnected(NetworkInfo network) {
        // null makes the device look offline; passing back the saved NetworkInfo brings it online
        // again.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    @Test
    public void backupOnDemandUploadsTheDatabaseAndKeepsTheNewestEight() throws Exception {
        databaseWithReport("on demand").close();
        long now = System.currentTimeMillis();
        // Ten earlier backups of one byte each: old10 is ten days old, old1 one day old.
        for (int i = 10; i >= 1; i--)
            drive.putFile(ACCOUNT, "appDataFolder", "old" + i, "old", "application/bkr", now - i * DAY, new byte[]{(byte) i});
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new DriveBackup(activity).uploadBackup(false);

        // The upload brings the count to 11, and keeping eight removes old10, old9 and old8. Both
        // conditions are checked, because a count of 8 or the new name alone could each be seen
        // halfway through.
        waitFor("the backup and the pruning", () -> backups().size() == 8
                && names(backups()).contains("ServiceReports.bkr"));
        List<DriveServerStandIn.StoredFile> kept = backups();
        // the three oldest went; the new one is the newest
        assertEquals(Arrays.asList("old7", "old6", "old5", "old4", "old3", "old2", "old1", "ServiceReports.bkr"), names(kept));
        // The list comes back oldest first, so index 7 is the new upload.
        DriveServerStandIn.StoredFile backup = kept.get(7);
        assertEquals("application/bkr", backup.mimeType);
        // The description names the device as brand and model joined by " - ".
        assertEquals(Build.BRAND + " - " + Build.MODEL, backup.description);
        assertArrayEquals(databaseBytes(), drive.getContent(ACCOUNT, backup.id));
        // The saved message is followed by the Drive store's name and the account in parentheses.
        assertEquals(app.getString(R.string.com_BackupSaved_2) + " My App Drive (" + ACCOUNT + ")", toast());
    }

    @Test
    public void backupWithinTheSameThreeHoursReplacesTheLastOne() throws Exception {
        databaseWithReport("replaced").close();
        long now = System.currentTimeMillis();
        // A backup with the same name, modified now, so the new upload falls inside the three-hour
        // window.
        String id = drive.putFile(ACCOUNT, "appDataFolder", "ServiceReports.bkr", "earlier", "application/bkr", now, new byte[]{1, 2, 3});

        new DriveBackup(app).uploadBackup(true);

        // The stored file starts at 3 bytes, so any other size means the new content has landed.
        waitFor("the update", () -> backups().get(0).size != 3);
        assertEquals(1, backups().size());
        DriveServerStandIn.StoredFile backup = backups().get(0);
        // Still one file with the same id, so the backup was updated in place rather than deleted
        // and created again.
        assertEquals(id, backup.id);
        // modifiedTime moves to at least the moment the test began.
        assertTrue(backup.modifiedTime >= now);
        assertArrayEquals(databaseBytes(), drive.getContent(ACCOUNT, id));
    }

    @Test
    public void automaticBackupFollowsAChangeOnlyWhenSwitchedOn() throws Exception {
        // Switched off first: a saved report must not reach the server even after 3 seconds on the
        // looper clock and 300 ms for background threads.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineBackupAuto", false).commit();
        ReportDatabase db = databaseWithReport("switched off");
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Thread.sleep(300);
        db.close();
        assertTrue(drive.getRequests().isEmpty());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("prefDBOnlineBackupAuto", true).commit();
        db = databaseWithReport("switched on");
        // the backup waits 2 s after the last change
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        Thread.sleep(300);
        // One second into the delay, nothing has gone out yet.
        assertTrue(drive.getRequests().isEmpty());
        // The second idled second reaches the 2-second mark, and the upload follows.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        waitFor("the automatic backup", () -> backups().size() == 1);
        db.close();
        assertEquals("ServiceReports.bkr", backups().get(0).name);
    }

    /** A new user's first publisher, entered offline, waits for the connection in WorkManager. */
    @Test
    public void anOfflineChangeIsUploadedByWorkManagerOnceTheNetworkIsBack() throws Exception {
        // the waiting file keeps the address's local part; the job signs in with it at gmail.com
        String gmail = "reports.user@gmail.com";
        PlayServicesStandIn.signIn(gmail);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefAccounDefault", gmail)
                .putBoolean("prefDBOnlineBackupAuto", true).commit();
        // The current network is kept so it can be given back later, then cleared so the change
        // happens offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        setNetworkConnected(null);

        ReportDatabase db = (ReportDatabase) ((MyApplication) app).openDatabase(app, false);
        db.insertPublisherByName("Eva Rocha");
        db.close();
        // the backup waits 2 s after the last change
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);

        // While offline, the change is written to a waiting file in app storage instead of being
        // sent, and its bytes equal the database at that moment.
        File waiting = new File(app.getFilesDir(), "backup@reports.user");
        assertArrayEquals(databaseBytes(), Files.readAllBytes(waiting.toPath()));
        // One job, tagged with UploadWorker's class name, waits in the ENQUEUED state.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker.class.getName()).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        String workId = work.get(0).getId().toString();
        // The implementation class gives access to the stored work spec, whose network constraint
        // is read below.
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // (the work database is not read on the main thread)
        assertEquals(NetworkType.CONNECTED, Executors.newSingleThreadExecutor().submit(() -> workManager.getWorkDatabase()
                .workSpecDao().getWorkSpec(workId).constraints.getRequiredNetworkType()).get());
        // Nothing reached the server while offline.
        assertTrue(drive.getRequests().isEmpty());

        // the network is back and the job runs
        setNetworkConnected(network);
        // startWork runs the job directly instead of waiting for WorkManager to notice the
        // network.
        workManager.startWork(workId);

        // The waiting file is gone once the job has finished with it, so its absence marks
        // completion.
        waitFor("the job", () -> !waiting.exists());
        // The file is stored under the gmail account, the one the job signed in with.
        List<DriveServerStandIn.StoredFile> uploaded = drive.getFiles(gmail, "appDataFolder");
        assertEquals(1, uploaded.size());
        assertArrayEquals(databaseBytes(), drive.getContent(gmail, uploaded.get(0).id));
    }

    /** The restore's progress dialog, once shown. */
    private static ProgressDialog progressDialog() {
        // The first shown ProgressDialog, or null when none has been shown since ShadowDialog was
        // last reset.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof ProgressDialog)
                return (ProgressDialog) dialog;
        return null;
    }

    @Test
    public void restoreFromDriveDownloadsTheChosenBackupInChunks() throws Exception {
        // a large note, so the download comes in several chunks
        char[] longNote = new char[300000];
        // 300,000 characters make the database large enough for the download to need more than one
        // ranged request.
        Arrays.fill(longNote, 'n');
        databaseWithReport("from backup " + new String(longNote)).close();
        // Captured before the second save, so the newer backup holds the long note while the local
        // database moves on.
        byte[] backupBytes = databaseBytes();
        databaseWithReport("changed since").close();
        long now = System.currentTimeMillis();
        // Two backups with the same name: the older holds one junk byte and the newer the captured
        // database.
        drive.putFile(ACCOUNT, "appDataFolder", "ServiceReports.bkr", "Older phone", "application/bkr", now - 2 * DAY, new byte[]{9});
        drive.putFile(ACCOUNT, "appDataFolder", "ServiceReports.bkr", "Newer phone", "application/bkr", now - DAY, backupBytes);
        // from the main screen's menu
        PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class).setup().get();
        // Idle once so the start's own work finishes, then reset toasts and dialogs so that later
        // checks see only the restore's.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        ShadowDialog.reset();

        shadowOf(activity).clickMenuItem(R.id.menu_restore);

        // the chooser lists the backups, newest first
        waitFor("the chooser", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // The wait above skips a ProgressDialog because a ProgressDialog is itself an AlertDialog
        // and could be the latest one.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        // Row 0 shows the newer backup's description as its title, and its second line contains a
        // bullet separator.
        View row = chooser.getListView().getAdapter().getView(0, null, chooser.getListView());
        assertEquals("Newer phone", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().contains("•"));
        shadowOf(chooser).clickOnItem(0);

        // Picking a backup brings up a progress dialog; its OK button becomes visible once the
        // download reaches 100.
        ProgressDialog progress = progressDialog();
        View ok = progress.getButton(Dialog.BUTTON_POSITIVE);
        waitFor("the download", () -> ok.getVisibility() == View.VISIBLE && progress.getProgress() == 100);
        // Counts media downloads that carried a Range header, so at least two means the file
        // arrived in chunks.
        int ranges = 0;
        for (String request : drive.getRequests())
            if (request.contains("alt=media") && request.contains("Range: bytes="))
                ranges++;
        assertTrue("chunks: " + ranges, ranges >= 2);
        // Before OK the local database is unchanged, so downloading and replacing are separate
        // steps.
        assertEquals("changed since", savedNote());

        ok.performClick();

        // Only the OK click replaces the database, confirmed by the restored toast and the long
        // note coming back.
        waitFor("the restore", () -> app.getString(R.string.com_BackupRestored_2).equals(toast()));
        assertEquals("from backup " + new String(longNote), savedNote());
    }

    @Test
    public void anUploadOverTheQuotaSaysSo() throws Exception {
        databaseWithReport("too big").close();
        // A 10-byte quota is smaller than the database file, so the upload is refused.
        drive.setQuota(ACCOUNT, 10);

        new DriveBackup(app).uploadBackup(true);

        // contains is used because the toast may carry more than the quota text.
        waitFor("the error", () -> toast() != null && toast().contains(app.getString(R.string.com_BackupFailed_storageQuotaExceeded1)));
        // No partial file is left in appDataFolder.
        assertTrue(backups().isEmpty());
    }

    @Test
    public void onlineBackupSettingIsCheckedOnlyWhenDriveAnswers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckBoxPreference setting = new CheckBoxPreference(activity);

        // The box is ticked only when Drive answers for the signed-in account.
        new DriveBackup(activity).refreshPreference(setting);

        waitFor("the check", setting::isChecked);

        // an account that has not granted access: the setting stays off and the grant screen opens
        PlayServicesStandIn.signOut(ACCOUNT);
        // A fresh preference, so the earlier tick cannot carry into this check.
        setting = new CheckBoxPreference(activity);
        new DriveBackup(activity).refreshPreference(setting);

        ShadowActivity shadow = shadowOf(activity);
        waitFor("the grant screen", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult grant = shadow.getNextStartedActivityForResult();
        // The grant screen is started for a result with this request code and the account in the
        // authAccount extra.
        assertEquals(1009, grant.requestCode);
        assertEquals(ACCOUNT, grant.intent.getStringExtra("authAccount"));
        assertFalse(setting.isChecked());
        // The off summary switches to the backup warning text.
        assertEquals(app.getString(R.string.com_PrefDBBackupWarning_2), setting.getSummaryOff().toString());
    }

    @Test
    public void withoutPlayServicesNothingIsSentAndTheErrorDialogShows() throws Exception {
        // Play services are removed before anything is saved or sent.
        PlayServicesStandIn.uninstall();
        databaseWithReport("no play services").close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new DriveBackup(activity).uploadBackup(false);

        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An error dialog shows on the activity, and the server received no request.
        assertTrue(dialog != null && dialog.isShowing());
        assertTrue(drive.getRequests().isEmpty());
    }

    private static List<String> shownNames(ListView list) {
        // Footer views come at the end of the adapter, so stopping that many short of the count
        // reads only FileEntry items.
        List<String> names = new ArrayList<>();
        // the footer is left out
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
            names.add(((FileListFragment.FileEntry) list.getAdapter().getItem(i)).name);
        return names;
    }

    @Test
    public void filePickerBrowsesDriveFolders() throws Exception {
        long now = System.currentTimeMillis();
        // The returned id of Reports is the parent for the files created inside it below.
        String reports = drive.putFile(ACCOUNT, "root", "Reports", null, null, now, null);
        drive.putFile(ACCOUNT, "root", "Archive", null, null, now, null);
        // The spreadsheet and the photo do not show at the root below, while b.pdf does.
        drive.putFile(ACCOUNT, "root", "b.pdf", null, "application/pdf", now, new byte[]{1});
        drive.putFile(ACCOUNT, "root", "a.xlsx", null, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", now, new byte[]{1});
        drive.putFile(ACCOUNT, "root", "photo.jpg", null, "image/jpeg", now, new byte[]{1});
        drive.putFile(ACCOUNT, reports, "2023", null, null, now, null);
        // 101 PDFs, so with 2023 the folder holds 102 items and needs a second page.
        for (int i = 0; i < 101; i++)
            drive.putFile(ACCOUNT, reports, String.format("s%03d.pdf", i), null, "application/pdf", now, new byte[]{1});
        // A backup in appDataFolder, which must not show up in the picker.
        drive.putFile(ACCOUNT, "appDataFolder", "ServiceReports.bkr", "hidden", "application/bkr", now, new byte[]{1});
        // The same filter value goes into the activity's intent and into setMimeFilter.
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent().putExtra("FilterTypeFile", 8)).setup().get();
        FileListFragment fragment = (FileListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        DriveBackup driveBackup = new DriveBackup(activity, "");
        driveBackup.setMimeFilter(8);
        // The fragment makes its Drive calls through this DriveBackup.
        fragment.setDriveService(driveBackup);

        // openPath takes the account name and lists that account's root.
        fragment.openPath(ACCOUNT);

        // folders first, then the PDFs; no ".." at the root
        waitFor("the root", () -> shownNames(list).contains("b.pdf"));
        // Folders come first in name order, and b.pdf is the only file the filter keeps.
        assertEquals(Arrays.asList("Archive", "Reports", "b.pdf"), shownNames(list));

        // Position 1 is Reports, since Archive is at 0.
        list.performItemClick(null, 1, 1);
        waitFor("the folder", () -> shownNames(list).contains("2023"));
        List<String> page = shownNames(list);
        // 100 a page and "..." to load more
        assertEquals(102, page.size());
        // The first page is 2023 plus s000 to s098, 100 items; adding ".." and "..." gives 102, so
        // "..." sits at index 101.
        assertEquals(Arrays.asList("..", "2023", "s000.pdf"), page.subList(0, 3));
        assertEquals("...", page.get(101));

        // Position 101 is the "..." row, and clicking it fetches the next page.
        list.performItemClick(null, 101, 101);
        waitFor("the next page", () -> shownNames(list).contains("s100.pdf"));
        page = shownNames(list);
        // The second page brings s099 and s100 and no new "..." row: ".." + 2023 + 101 PDFs = 103
        // entries, with s100 last.
        assertEquals(103, page.size());
        assertEquals("s100.pdf", page.get(102));
        assertNotEquals("...", page.get(102));
    }

    /** The online backup screen, opened as the start prompt opens it. */
    @SuppressWarnings("deprecation")
    private MainPreferencesBase openOnlineBackup() {
        // Starts the settings the same way the start prompt does, then builds the screen from the
        // intent that was started.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        CommonHelper.startSettingsWithAction(host, "PREFS_ONLINEBD");
        Intent intent = shadowOf(host).getNextStartedActivity();
        MainPreferencesBase screen = Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    @SuppressWarnings("deprecation")
    private static void click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                // onItemClick runs the screen's row-click handling without a real view, and idling
                // lets its posted work finish.
                screen.onItemClick(null, null, i, 0);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("not shown: " + key);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void tickingTheAccountSettingSignsInAndKeepsTheAccount() throws Exception {
        String other = "other.user@example.org";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Removing both keys makes the screen start with no account chosen.
        prefs.edit().remove("prefDBOnlineAccountDefault").remove("prefAccounDefault").commit();
        MainPreferencesBase screen = openOnlineBackup();
        CheckBoxPreference account = (CheckBoxPreference) screen.findPreference("prefDBOnlineAccountDefault");

        // The click starts the sign-in for a result instead of ticking the box at once.
        click(screen, "prefDBOnlineAccountDefault");

        // not ticked before the sign-in
        assertFalse(account.isChecked());
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // The result carries a different account, so the stored account becomes the one picked and
        // not the one from setUp.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, PlayServicesStandIn.signIn(other));

        waitFor("the check", account::isChecked);
        assertTrue(prefs.getBoolean("prefDBOnlineAccountDefault", false));
        assertEquals(other, prefs.getString("prefAccounDefault", null));
        // getDefaultAccountName reads back the account the tick stored.
        assertEquals(other, DriveBackup.getDefaultAccountName(app));

        click(screen, "prefDBOnlineAccountDefault");
        // A second click unticks the box and stores false.
        assertFalse(prefs.getBoolean("prefDBOnlineAccountDefault", true));
    }

    @Test
    public void deleteAllFromTheScreenEmptiesTheBackupsAfterConfirmation() throws Exception {
        drive.putFile(ACCOUNT, "appDataFolder", "ServiceReports.bkr", "phone", "application/bkr", System.currentTimeMillis(), new byte[]{1});
        MainPreferencesBase screen = openOnlineBackup();

        // Clearing asks for confirmation before anything is deleted.
        click(screen, "prefDBOnlineClear");

        // nothing goes before the user confirms
        assertEquals(1, backups().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The success toast comes only once every backup is gone.
        waitFor("the deletions", () -> backups().isEmpty() && app.getString(R.string.com_Success).equals(toast()));
    }
}
