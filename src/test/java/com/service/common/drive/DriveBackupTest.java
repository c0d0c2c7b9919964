package com.service.common.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.standin.PlayServicesStandIn;
import com.service.common.DateUtils;
import com.service.common.drive.standin.DriveServerStandIn;
import com.service.reports.MyApplication;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the Drive jobs against the stand-ins: Google's Drive server replaced by DriveServerStandIn
 * on loopback, Play services by PlayServicesStandIn with the account signed in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class DriveBackupTest {
    private static final String ACCOUNT = "reports.user@example.org";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private DriveServerStandIn drive;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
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

    /** Opens the app's database and saves a report in it, so it has data to back up. */
    private ReportDatabase databaseWithReport(String note) {
        ReportDatabase db = (ReportDatabase) ((MyApplication) app).openDatabase(app, false);
        assertTrue(db.saveReport(0L, new DateUtils.CalendarDate(2024, 2, 1), 10, 30, 2, 0, 3, 0, 0, 0, 0, 0, note));
        return db;
    }

    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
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
            return drive.getFiles(ACCOUNT, "appDataFolder");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void backupOnDemandUploadsTheDatabase() throws Exception {
        databaseWithReport("on demand").close();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new DriveBackup(activity).uploadBackup(false);

        waitFor("the backup", () -> backups().size() == 1 && ShadowToast.getLatestToast() != null);
        DriveServerStandIn.StoredFile backup = backups().get(0);
        assertEquals("ServiceReports.bkr", backup.name);
        assertEquals("application/bkr", backup.mimeType);
        assertEquals(Build.BRAND + " - " + Build.MODEL, backup.description);
        assertArrayEquals(Files.readAllBytes(com.service.common.db.DatabaseHelper.getDatabasePath(app).toPath()), drive.getContent(ACCOUNT, backup.id));
        System.out.println(drive.getRequests());
        System.out.println(ShadowToast.getTextOfLatestToast());
    }
}
