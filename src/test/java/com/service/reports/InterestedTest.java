/*
 * Drives the interested-persons and return-visit screens through Robolectric against the app's
 * real SQLite database, and checks results by querying the tables directly. setUp points the xlsx
 * export preference at a cache folder, grants storage and contacts permissions and creates the
 * database. The fixtures insert rows straight into the interested and returnvisits tables under
 * publisher 0. Each test starts InterestedListActivity, waits for its loaders with settle, clicks
 * through the UI, and uses follow to build whichever activity the previous one asked for, so
 * screens are chained with the intents the app itself sends. The export tests poll the export
 * folder because the files are written in the background.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import app.export2.Workbook;

import com.service.common.CursorListFragment;
import com.service.common.DateUtils;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.widgets.EditTextDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Interested persons and their return visits, driven through their screens: the list
 * (InterestedListActivity), the person's screen (InterestedDetailActivity) and the two editors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class InterestedTest {

    private Application app;
    /**
     * Folder the export preference points to; the xlsx and kml tests poll it for their output
     * files.
     */
    private File exportFolder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        exportFolder = new File(app.getCacheDir(), "export");
        // Written with commit rather than apply so the preference is on disk before any activity
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefExportXlsFolder", exportFolder.getAbsolutePath()).commit();
        // Granted up front so the screens under test find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
        // the app creates its database, with the user as publisher 0
        new ReportDatabase(app, false).open().close();
    }

    // ---- fixtures ----

    private SQLiteDatabase sql() {
        // Opens a new read-write handle on the same file that ReportDatabase created; every caller
        // closes it, so no handle stays open across the UI steps.
        return SQLiteDatabase.openDatabase(app.getDatabasePath(app.getString(R.string.database_name)).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Inserts a person owned by publisher 0 and returns the new _id; insertOrThrow makes a failed
     * insert throw instead of returning -1. A null latitude leaves the four bound columns unset,
     * which the kml test uses for a person without a place; otherwise the box spans 0.01 degrees,
     * e.g. 10.0 gives SW 10.0/20.0 and NE 10.01/20.01.
     */
    private long seedPerson(String first, String last, int favorite, Double latitude) {
        ContentValues values = new ContentValues();
        values.put("idPublisher", 0);
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("Student", 0);
        values.put("Favorite", favorite);
        values.put("Disabled", 0);
        values.put("Street", "Main St 1");
        values.put("City", "Springfield");
        if (latitude != null) {
            values.put("dbl_SW_Latitude", latitude);
            values.put("dbl_SW_Longitude", 20.0);
            values.put("dbl_NE_Latitude", latitude + 0.01);
            values.put("dbl_NE_Longitude", 20.01);
        }
        SQLiteDatabase db = sql();
        try {
            return db.insertOrThrow("interested", null, values);
        } finally {
            db.close();
        }
    }

    /**
     * Inserts a return visit dated 2024-03-10 and, on the same handle, points the person's
     * LastReturnVisit at it; returns the visit's _id.
     */
    private long seedVisit(long person, String description) {
        ContentValues values = new ContentValues();
        values.put("idPublisher", 0);
        values.put("idInterested", person);
        values.put("Year", 2024);
        values.put("Month", 3);
        values.put("Day", 10);
        values.put("Hour", "10:00");
        values.put("Description", description);
        values.put("BibleStudy", 0);
        values.put("ReturnVisit", 1);
        SQLiteDatabase db = sql();
        try {
            long id = db.insertOrThrow("returnvisits", null, values);
            db.execSQL("UPDATE interested SET LastReturnVisit=? WHERE _id=?", new Object[]{id, person});
            return id;
        } finally {
            db.close();
        }
    }

    /**
     * Returns the first column of the first row, or null when the query finds no rows; every
     * argument goes through String.valueOf because rawQuery binds only strings, so a long id 5 is
     * bound as "5".
     */
    private String queryString(String query, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = String.valueOf(args[i]);
        SQLiteDatabase db = sql();
        Cursor c = db.rawQuery(query, strings);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    // ---- screens ----

    private static void idle() {
        // Idles the main looper several times because handling one message can post more, such as
        // a fragment transaction that then starts a loader.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Returns the first attached fragment of the given type, or null if none is attached.
     */
    private static <T extends CursorListFragment> T fragment(FragmentActivity activity, Class<T> cls) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        return null;
    }

    /** The list of interested people, not the students' tab. */
    private static InterestedListFragment interestedTab(FragmentActivity activity) {
        // Relies on every InterestedListFragment having arguments; a fragment without them would
        // make getArguments return null and this line throw.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof InterestedListFragment
                    && !f.getArguments().getBoolean(InterestedListFragment.STUDENT_KEY)) {
                return (InterestedListFragment) f;
            }
        }
        return null;
    }

    /** Lets the list loaders' background work finish and their rows reach the screen. */
    private static void settle(FragmentActivity activity, Class<? extends CursorListFragment> cls) {
        // Polls up to 100 rounds of idle plus a 20 ms sleep, about two seconds of sleeping in all,
        // until every fragment of the type has an adapter with a cursor and no running loader. It
        // returns without failing if that never happens, leaving the test's own asserts to catch
        // it.
        for (int i = 0; i < 100; i++) {
            idle();
            boolean loaded = false;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (!cls.isInstance(f)) continue;
                CursorListFragment list = (CursorListFragment) f;
                loaded = list.getListAdapter() != null
                        && ((CursorAdapter) list.getListAdapter()).getCursor() != null
                        && !LoaderManager.getInstance(list).hasRunningLoaders();
                // One fragment that is not ready is enough to keep waiting.
                if (!loaded) break;
            }
            // loaded stays false while no fragment of the type is attached, so the loop also waits
            // for the fragment to appear.
            if (loaded) break;
            sleep(20);
        }
        idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the interruption is not lost to callers.
            Thread.currentThread().interrupt();
        }
    }

    private InterestedListActivity startList() {
        Intent intent = new Intent(app, InterestedListActivity.class);
        // setup() takes the activity through create, start and resume with its views attached, so
        // the menu and the list exist before settle waits on them.
        InterestedListActivity list = Robolectric.buildActivity(InterestedListActivity.class, intent).setup().get();
        settle(list, InterestedListFragment.class);
        return list;
    }

    /**
     * Reads FullName from the interested tab's current cursor, so it reflects the last completed
     * load.
     */
    private static List<String> names(InterestedListActivity list) {
        List<String> names = new ArrayList<>();
        Cursor c = ((CursorAdapter) interestedTab(list).getListAdapter()).getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("FullName")));
        }
        return names;
    }

    private static boolean anyContains(List<String> names, String text) {
        for (String name : names) {
            if (name != null && name.contains(text)) return true;
        }
        return false;
    }

    /** Taps the list row of the record with the given id. */
    private static void tapRow(CursorListFragment fragment, long id) {
        // Looks the row up by adapter id rather than by position, since the order comes from the
        // list's query; performItemClick with a null view goes straight to the item click
        // listener.
        ListView listView = fragment.getListView();
        for (int position = 0; position < listView.getCount(); position++) {
            if (listView.getItemIdAtPosition(position) == id) {
                listView.performItemClick(null, position, id);
                idle();
                return;
            }
        }
        // Fails the test when the loaded list has no row for that id.
        throw new AssertionError("no row for id " + id);
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Takes the next intent the activity started and builds the target from that very intent,
        // so its extras are exactly what the app sent; fails if nothing was started or the class
        // differs.
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, sent.intent).setup();
        idle();
        return controller;
    }

    /**
     * Opens a person the way a user would: list, tap their row, then the detail screen the tap
     * started.
     */
    private InterestedDetailActivity openPerson(long id) {
        InterestedListActivity list = startList();
        tapRow(interestedTab(list), id);
        return follow(list, InterestedDetailActivity.class).get();
    }

    /**
     * Position 1 is where the tests find the return-visit list and its add button.
     */
    private static void showTab(Activity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(position);
        idle();
    }

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void confirm() {
        // Takes the most recent dialog as an AlertDialog and clicks its positive button, which is
        // how the delete confirmations are answered.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Polls up to 250 times with 40 ms pauses for a non-empty file with the suffix; with lastText
     * it also waits until the file's text ends with it, so a half-written file is not returned. A
     * failed read counts as not ready yet.
     */
    private static File waitForFile(File folder, String suffix, String lastText) {
        for (int i = 0; i < 250; i++) {
            idle();
            File[] files = folder.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(suffix) && file.length() > 0) {
                        try {
                            if (lastText == null
                                    || new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).endsWith(lastText)) {
                                return file;
                            }
                        } catch (Exception ignored) {
                            // still being written
                        }
                    }
                }
            }
            sleep(40);
        }
        throw new AssertionError("no " + suffix + " file in " + folder);
    }

    // ---- jobs ----

    @Test
    public void listShowsPeopleAndSearchNarrowsIt() {
        seedPerson("Alma", "Reyes", 0, null);
        seedPerson("Bruno", "Sousa", 0, null);
        InterestedListActivity list = startList();
        List<String> names = names(list);
        assertTrue(names.toString(), anyContains(names, "Alma"));
        assertTrue(names.toString(), anyContains(names, "Bruno"));

        // Typing into the toolbar's SearchView without submitting is what narrows the list; settle
        // then waits for the reload before the names are read again.
        SearchView search = (SearchView) menu(list).findItem(R.id.menu_search).getActionView();
        search.setQuery("Bru", false);
        settle(list, InterestedListFragment.class);
        names = names(list);
        assertTrue(names.toString(), anyContains(names, "Bruno"));
        assertFalse(names.toString(), anyContains(names, "Alma"));
    }

    @Test
    public void addPersonNeedsAName() {
        InterestedListActivity list = startList();
        // The floating button on the list starts a blank InterestedDetailSave form.
        list.findViewById(R.id.fab).performClick();
        InterestedDetailSave form = follow(list, InterestedDetailSave.class).get();

        // Saving with an empty first name must set an error on the field and keep the form open.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        EditText firstName = form.findViewById(R.id.txtFirstName);
        assertNotNull(firstName.getError());
        assertFalse(form.isFinishing());

        firstName.setText("Clara");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Mendes");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form returns the new row's _id in its result; a missing extra gives -1 and the query
        // would then find nothing.
        long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
        assertEquals("Mendes", queryString("SELECT LastName FROM interested WHERE _id=?", id));
    }

    @Test
    public void editPersonFromTheirScreen() {
        long id = seedPerson("Davi", "Lopes", 0, null);
        InterestedDetailActivity detail = openPerson(id);
        // On the detail screen the floating button opens the same form with this person's values
        // filled in.
        detail.findViewById(R.id.fab).performClick();
        InterestedDetailSave form = follow(detail, InterestedDetailSave.class).get();

        EditText lastName = form.findViewById(R.id.txtLastName);
        assertEquals("Lopes", lastName.getText().toString());
        lastName.setText("Lopes Neto");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals("Lopes Neto", queryString("SELECT LastName FROM interested WHERE _id=?", id));
    }

    @Test
    public void deletePersonAfterConfirming() {
        long id = seedPerson("Eva", "Pinto", 0, null);
        InterestedDetailActivity detail = openPerson(id);
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        // Clicking the positive button performs the delete; the detail screen finishes and the row
        // is gone.
        confirm();
        assertTrue(detail.isFinishing());
        assertNull(queryString("SELECT _id FROM interested WHERE _id=?", id));
    }

    @Test
    public void favouriteTogglesAndTheListShowsFavourites() {
        long id = seedPerson("Fabio", "Rocha", 0, null);
        seedPerson("Gina", "Souto", 0, null);
        InterestedDetailActivity detail = openPerson(id);
        // Menu item id 2 toggles the favourite flag here: the first click sets Favorite to 1, the
        // one further down sets it back to 0.
        shadowOf(detail).clickMenuItem(2);
        assertEquals("1", queryString("SELECT Favorite FROM interested WHERE _id=?", id));

        InterestedListActivity list = startList();
        // Turns on the favourites filter and waits for the reload; only Fabio, marked above,
        // should remain.
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_favorites));
        settle(list, InterestedListFragment.class);
        List<String> names = names(list);
        assertTrue(names.toString(), anyContains(names, "Fabio"));
        assertFalse(names.toString(), anyContains(names, "Gina"));

        // The detail activity is still alive after the list was started, so it can flip the flag
        // back.
        shadowOf(detail).clickMenuItem(2);
        assertEquals("0", queryString("SELECT Favorite FROM interested WHERE _id=?", id));
    }

    @Test
    public void addReturnVisitFromThePersonsScreen() {
        long id = seedPerson("Hugo", "Vaz", 0, null);
        InterestedDetailActivity detail = openPerson(id);
        // Tab 1 shows the return visits, and there the floating button starts
        // ReturnVisitDetailSave.
        showTab(detail, 1);
        detail.findViewById(R.id.fab).performClick();
        ReturnVisitDetailSave form = follow(detail, ReturnVisitDetailSave.class).get();

        ((EditTextDate) form.findViewById(R.id.txtDate)).setDate(new CalendarDate(2024, 4, 2));
        ((EditText) form.findViewById(R.id.txtDescription)).setText("Talked about hope");
        // The next visit is set a week after the real today, so it always lies in the future
        // whatever day the test runs.
        CalendarDate next = DateUtils.today();
        next.addDays(7);
        ((EditTextDate) form.findViewById(R.id.txtDateNext)).setDate(next);
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Talked about hope",
                queryString("SELECT Description FROM returnvisits WHERE idInterested=?", id));
        // Saving the visit schedules its reminder and the day-before alarm.
        long visit = Long.parseLong(queryString("SELECT _id FROM returnvisits WHERE idInterested=?", id));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Both jobs, with ids from ReportHelper.encodeIdByFlag with true and with false for this
        // visit, must be pending.
        assertNotNull(shadowOf(scheduler).getPendingJob(ReportHelper.encodeIdByFlag(true, visit)));
        assertNotNull(shadowOf(scheduler).getPendingJob(ReportHelper.encodeIdByFlag(false, visit)));
    }

    @Test
    public void editReturnVisitFromThePersonsList() {
        long id = seedPerson("Iris", "Melo", 0, null);
        long visit = seedVisit(id, "First talk");
        InterestedDetailActivity detail = openPerson(id);
        showTab(detail, 1);
        // Waits on the return-visit list's own loader before tapping one of its rows.
        settle(detail, ReturnVisitListFragment.class);
        tapRow(fragment(detail, ReturnVisitListFragment.class), visit);
        ReturnVisitDetailSave form = follow(detail, ReturnVisitDetailSave.class).get();

        EditText description = form.findViewById(R.id.txtDescription);
        assertEquals("First talk", description.getText().toString());
        description.setText("Second talk");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals("Second talk", queryString("SELECT Description FROM returnvisits WHERE _id=?", visit));
    }

    @Test
    public void deleteReturnVisitAfterConfirming() {
        long id = seedPerson("Joao", "Reis", 0, null);
        long visit = seedVisit(id, "A talk");
        InterestedListActivity list = startList();
        // Opens the detail screen directly on a visit through ReportHelper instead of through the
        // list; the numeric arguments are passed as they are.
        ReportHelper.PublisherInfo me = new ReportHelper.PublisherInfo(list, 0L, true, false);
        ReportHelper.openInterestedDetailWithVisit(me, list, id, visit, 0, 3, false);
        InterestedDetailActivity detail = follow(list, InterestedDetailActivity.class).get();

        // Opened this way, the delete item removes the visit but not the person, whose row must
        // still be there.
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        confirm();
        assertTrue(detail.isFinishing());
        assertNull(queryString("SELECT _id FROM returnvisits WHERE _id=?", visit));
        assertEquals(String.valueOf(id), queryString("SELECT _id FROM interested WHERE _id=?", id));
    }

    @Test
    public void shareDetailsSendsAnHtmlMail() {
        long id = seedPerson("Karla", "Nunes", 0, null);
        InterestedDetailActivity detail = openPerson(id);
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        idle();
        // Share starts a chooser that wraps an ACTION_SEND intent of type text/html whose HTML
        // text names the person.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Karla"));
    }

    @Test
    public void exportTheListAsXlsx() throws Exception {
        seedPerson("Lia", "Prado", 0, null);
        InterestedListActivity list = startList();
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_export_names));
        Workbook book = null;
        // Up to 50 tries: the file can exist before the workbook is complete, so it is loaded
        // again until load succeeds and sheet 1 exists.
        for (int i = 0; i < 50 && book == null; i++) {
            File file = waitForFile(exportFolder, ".xlsx", null);
            Workbook read = new Workbook();
            if (read.load(file.getAbsolutePath()) && read.getSheet(1) != null) {
                book = read;
            } else {
                sleep(100);
            }
        }
        assertNotNull("the xlsx file was not completed", book);
        boolean found = false;
        for (Workbook.Sheet.Row row : book.getSheet(1).getRows()) {
            // The first name may sit in any of the first four columns, so each of them is checked.
            for (int column = 0; column < 4; column++) {
                found |= "Lia".equals(row.getString(column, ""));
            }
        }
        assertTrue(found);
    }

    @Test
    public void exportTheAddressesAsKml() throws Exception {
        // Two people have bounds and one has none; only the two should become placemarks.
        seedPerson("Mara", "Quintas", 0, 10.0);
        seedPerson("Nuno", "Rego", 0, 11.0);
        seedPerson("Otto", "Sales", 0, null);
        InterestedListActivity list = startList();
        list.onOptionsItemSelected(menu(list).findItem(R.id.menu_export_gps));
        // Waits for the closing kml tag so the parser gets the whole file.
        File file = waitForFile(exportFolder, ".kml", "</kml>");

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for getElementsByTagNameNS to match elements in the KML
        // 2.2 namespace.
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(file);
        assertEquals(2, document.getElementsByTagNameNS("http://www.opengis.net/kml/2.2", "Placemark").getLength());
    }
}
