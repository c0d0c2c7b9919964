/*
 * Starts PublisherListActivity under Robolectric and checks which dialog, store intent or Play
 * flow its start produces. Each test first seeds default SharedPreferences: FirstInstall in
 * seconds, the per-version key, LastSDK, DontAskToEnabled and LastDayNews. It then starts the
 * activity with start() and inspects the latest ShadowAlertDialog and the activity's started
 * intents. Prompts are picked by the days elapsed since FirstInstall, and clearing LastDayNews is
 * how a test reaches the next day. CommonHelper.updateManager and reviewManager are static fields
 * that tests fill with Play Core fakes, so tearDown resets them after every test.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.play.core.tasks.Task;
import com.service.reports.MyApplication;
import com.service.reports.PublisherListActivity;
import com.service.reports.ReportDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The prompts that the main screen's start runs (CommonHelper.showPromoIfNeeded), with the stored
 * dates moved back as if the app had been installed that many days ago, and the Play update and
 * review flows with Play Core's own fakes standing in for the store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class StartPromptsTest {

    /**
     * Seconds in a day, because FirstInstall holds DateUtils.currentSeconds() values, not
     * milliseconds. For example, 16 days back is currentSeconds() - 1,382,400.
     */
    private static final long DAY = 86400;

    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // A fake left in these static fields would carry over into the next test. With null,
        // CommonHelper falls back to the store's own manager, which
        // checkForUpdateOpensTheStoreListingWhenNoneOrFailing relies on.
        CommonHelper.updateManager = null;
        CommonHelper.reviewManager = null;
    }

    private String versionKey() throws Exception {
        // The key marking this version code as seen, for example "Version_12" for version code 12.
        return "Version_" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    /** Installed that many days ago, this version and OS already seen, so only the prompts run. */
    private void installedDaysAgo(int days) throws Exception {
        // installedDaysAgo(16) stores a FirstInstall 16 × 86,400 seconds before now. commit()
        // writes synchronously, so the activity started next already reads the new values.
        prefs.edit().putLong("FirstInstall", DateUtils.currentSeconds() - days * DAY)
                .putBoolean(versionKey(), true).putInt("LastSDK", Build.VERSION.SDK_INT).commit();
    }

    /** A favourite publisher gets a launcher shortcut when the cache is refreshed. */
    private void addFavorite() {
        ReportDatabase db = new ReportDatabase(app, false).open();
        ContentValues favorite = new ContentValues();
        favorite.put("FirstName", "Ann");
        favorite.put("LastName", "Smith");
        favorite.put("Favorite", 1);
        // Each flag column gets an explicit 0, so the row is an ordinary enabled publisher whose
        // only set flag is Favorite.
        for (String flag : new String[]{"IsMonthly", "Pioneer", "Report15Increments", "Disabled",
                "disfellowshipped", "Servant", "Elder", "Deaf"}) {
            favorite.put(flag, 0);
        }
        db.insertPublisher(favorite);
        db.close();
        // the insert pins its own shortcut; only a refresh brings it back
        app.getSystemService(ShortcutManager.class).removeAllDynamicShortcuts();
    }

    /**
     * setup() drives the activity through create, start and resume. Ten rounds of idling the main
     * looper with 20 ms sleeps give background work started during the start time to post its
     * results and dialogs back. The final idle drains whatever was posted during the last sleep.
     */
    private static PublisherListActivity start() {
        PublisherListActivity activity = Robolectric.buildActivity(PublisherListActivity.class).setup().get();
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String title(AlertDialog dialog) {
        // String.valueOf turns a missing title into "null" instead of throwing, so a wrong dialog
        // fails the assertEquals with a readable message.
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click lets the handler's posted work, such as starting an activity,
        // finish before the test inspects it.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String storeUri(String packageName) {
        // The web store listing for a package, the form every store intent in these tests is
        // expected to carry.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    @Test
    public void firstLaunchStoresInstallVersionAndSdkAndRefreshesTheCache() throws Exception {
        // The favourite exists before the start, so the shortcut check below can pass only if the
        // start refreshed the cache.
        addFavorite();
        // Taken in seconds just before the start, so a FirstInstall written during the start is
        // never smaller.
        long before = DateUtils.currentSeconds();

        start();

        assertTrue(prefs.getLong("FirstInstall", 0) >= before);
        assertTrue(prefs.getBoolean(versionKey(), false));
        assertEquals(Build.VERSION.SDK_INT, prefs.getInt("LastSDK", 0));
        // the refreshed cache holds the favourite's launcher shortcuts
        assertFalse(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
        // nothing is due on the first day
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void onlineBackupPromptAfter15DaysOpensTheSettings() throws Exception {
        // Day 14 is still short of the 15-day mark, so this start shows no dialog.
        installedDaysAgo(14);
        start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Rewriting FirstInstall to 16 days and starting a fresh activity now brings up the
        // restore-data prompt.
        installedDaysAgo(16);
        PublisherListActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hRestoreData), title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the settings for a result, and the PREFS_ONLINEBD action
        // selects the screen to show.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("PREFS_ONLINEBD", settings.intent.getAction());
    }

    @Test
    public void promoOfAnotherAppAfterItsDaysOpensItsStoreListing() throws Exception {
        // At 66 days, with DontAskToEnabled stored true, the start picks the recommendation prompt
        // for the other app.
        installedDaysAgo(66);
        prefs.edit().putBoolean("DontAskToEnabled", true).commit();
        PublisherListActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hRecommended), title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(storeUri("com.servico.territorios"), store.getDataString());
        // Accepting both opens the listing and stores true under "Territories".
        assertTrue(prefs.getBoolean("Territories", false));
    }

    @Test
    public void ratePromptWithoutTheStoreOpensTheStoreListingForResult() throws Exception {
        // At 23 days the rating prompt is due. No store app is registered in the package manager
        // here, so accepting opens the listing instead of an in-app review.
        installedDaysAgo(23);
        prefs.edit().putBoolean("DontAskToEnabled", true).commit();
        PublisherListActivity activity = start();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.hRaisePopularity), title(dialog));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult store = shadowOf(activity).getNextStartedActivityForResult();
        // The listing is started for a result, so the return can be handled as the next test does.
        // RatedPrefIntent records when the listing was opened.
        assertEquals(207, store.requestCode);
        assertEquals(storeUri(app.getPackageName()), store.intent.getDataString());
        assertTrue(prefs.contains("RatedPrefIntent"));
    }

    @Test
    public void backFromTheStoreAfter8SecondsCountsAsRatedAndThePromptStops() throws Exception {
        installedDaysAgo(23);
        prefs.edit().putBoolean("DontAskToEnabled", true).commit();
        PublisherListActivity activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Coming back at once leaves RatedPrefIntent at about now, under the 8 seconds, so the
        // rating is not counted.
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("RatedPrefOk", false));

        // With RatedPrefIntent moved 10 seconds back, the same cancelled result now counts,
        // because 10 exceeds 8, and RatedPrefOk becomes true.
        prefs.edit().putLong("RatedPrefIntent", DateUtils.currentSeconds() - 10).commit();
        shadowOf(activity).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertTrue(prefs.getBoolean("RatedPrefOk", false));

        // the next day nothing is due any more
        prefs.edit().putString("LastDayNews", "").commit();
        // assertSame shows that no new dialog was created: the latest one is still the rating
        // dialog from before.
        start();
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ratePromptWithTheStoreRunsTheInAppReview() throws Exception {
        // A store component with a MAIN/LAUNCHER intent filter makes the package manager report
        // the store as installed. That moves the rating prompt to the in-app review.
        ComponentName storeApp = new ComponentName("com.android.vending", "com.android.vending.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(storeApp);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(storeApp, launcher);
        // The counting fake goes into the static reviewManager field, which tearDown clears.
        RecordingReviewManager review = new RecordingReviewManager(app);
        CommonHelper.reviewManager = review;
        installedDaysAgo(23);
        prefs.edit().putBoolean("DontAskToEnabled", true).commit();

        start();

        // One review sheet and no dialog, so the in-app review replaces the rating dialog rather
        // than following it.
        assertEquals(1, review.launched);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void atMostOnePromptADay() throws Exception {
        // every prompt is due
        installedDaysAgo(400);
        // At 400 days every prompt's day count has passed, so some dialog shows; which one does
        // not matter here.
        start();
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(first);

        // A second start on the same day adds nothing: the latest dialog is still the same object.
        start();
        assertSame(first, ShadowAlertDialog.getLatestAlertDialog());

        // the next day
        prefs.edit().putString("LastDayNews", "").commit();
        // After LastDayNews is cleared, a different dialog appears. That shows the daily limit
        // held back the second start, not a lack of due prompts.
        start();
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startOffersAFlexibleUpdateWhenStaleInsteadOfRefreshing() throws Exception {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        // An update with version code 2 is available, and the installed version has been stale for
        // 7 days.
        store.setUpdateAvailable(2);
        store.setClientVersionStalenessDays(7);
        CommonHelper.updateManager = store;
        // Installed only a day ago, so no start prompt competes with the update.
        installedDaysAgo(1);
        // With a favourite present, an empty shortcut list below means the refresh was skipped,
        // not that it had nothing to add.
        addFavorite();

        start();

        assertTrue(store.isConfirmationDialogVisible());
        // The flexible type, not the immediate one, is the flow started for the stale update.
        assertEquals(Integer.valueOf(AppUpdateType.FLEXIBLE), store.getTypeForUpdateInProgress());
        assertTrue(app.getSystemService(ShortcutManager.class).getDynamicShortcuts().isEmpty());
    }

    @Test
    public void checkForUpdateStartsTheImmediateFlowWhenAvailable() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        // Availability only, with no staleness set, and checkForUpdate is called directly once the
        // start has settled.
        store.setUpdateAvailable(2);
        CommonHelper.updateManager = store;
        Activity activity = start();

        CommonHelper.checkForUpdate(activity);
        // Idling lets the listener that handles the fake's update info run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.isImmediateFlowVisible());
        // With the immediate flow shown, no store listing was opened as well.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void checkForUpdateOpensTheStoreListingWhenNoneOrFailing() {
        FakeAppUpdateManager store = new FakeAppUpdateManager(app);
        // No update available, so checkForUpdate falls back to the listing.
        store.setUpdateNotAvailable();
        CommonHelper.updateManager = store;
        Activity activity = start();

        CommonHelper.checkForUpdate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(storeUri(app.getPackageName()), shadowOf(activity).getNextStartedActivity().getDataString());

        // the store's own manager, with no store on this host
        CommonHelper.updateManager = null;
        // With updateManager null, CommonHelper uses the store's own manager, whose request fails
        // on this host; the failure path also opens the listing.
        CommonHelper.checkForUpdate(activity);
        // That answer comes from another thread, so the loop polls up to 50 times with 20 ms
        // sleeps, about one second. It uses peek, which leaves the intent for
        // getNextStartedActivity below.
        for (int i = 0; i < 50 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertEquals(storeUri(app.getPackageName()), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Play Core's fake, counting the review sheets launched. */
    private static class RecordingReviewManager extends FakeReviewManager {
        /**
         * Read by the test once the start has drained the main looper.
         */
        int launched;

        RecordingReviewManager(Context context) {
            super(context);
        }

        @Override
        public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
            // Counts first and then delegates, so the fake still completes its task and the flow
            // goes on as it would without the wrapper.
            launched++;
            return super.launchReviewFlow(activity, reviewInfo);
        }
    }
}
