/*
 * Drives the publisher list, detail, edit and goal screens through Robolectric and checks what
 * they store in the app's database and what they send in intents. Each test builds
 * PublisherListActivity from a launcher intent, then chains screens with follow, which builds the
 * next activity from the intent the previous one started; openDetail reaches the detail screen
 * through ReportHelper.openPublisherDetail. Rows are seeded and read back through ReportDatabase,
 * or through raw SQLite for the service table. The nested Contacts provider answers the contact
 * queries the form makes, and the map test points GeocodeApi at GeocodeStandIn through a system
 * property that it clears afterwards.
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
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils.CalendarDate;
import com.service.common.geocode.GeocodeApi;
import com.service.common.geocode.GeocodeStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The publisher screens as the app reaches them: the list's add button opens the form, a list
 * row opens the detail screen (ReportHelper.openPublisherDetail), and the detail screen opens the
 * form and the goal editor with the intents it sends.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class PublisherDetailTest {

    /** Runs the main looper, giving the loaders' background threads time to post their results. */
    private static void idle() {
        // Ten rounds of idle with a 20 ms sleep each, about 200 ms in all, then one last idle so
        // anything posted during the final sleep is handled too.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity startList() {
        // A launcher intent with the class set explicitly, so the list is started as the home
        // screen would start it.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PublisherListActivity.class.getName());
        Activity list = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
        return list;
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        // Builds the target from the exact intent the activity started, so its extras are the ones
        // the app sent; fails if nothing was started or the class differs.
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, sent.intent).setup();
        idle();
        return controller;
    }

    /**
     * Each call opens a new ReportDatabase, and the caller must close it.
     */
    private static ReportDatabase db() {
        return new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
    }

    /**
     * Inserts through the app's insertPublisher with all flags at 0 and returns the id it gives.
     */
    private static long insertPublisher(String first, String last) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("Favorite", 0);
        values.put("IsMonthly", 0);
        values.put("Pioneer", 0);
        values.put("Report15Increments", 0);
        ReportDatabase db = db();
        try {
            return db.insertPublisher(values);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the first column of the first row, or null when no row matches; the cursor and the
     * database are both closed.
     */
    private static String queryString(String sql, String... args) {
        ReportDatabase db = db();
        Cursor c = db.queryRaw(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
            db.close();
        }
    }

    /**
     * The list activity only sends the intent; follow then builds PublisherDetailActivity from it.
     * The other arguments are passed to openPublisherDetail as they are.
     */
    private static PublisherDetailActivity openDetail(long id) {
        Activity list = startList();
        ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(list, id, true, false);
        ReportHelper.openPublisherDetail(info, list, 3, false, new CalendarDate(2024, 2, 15));
        return follow(list, PublisherDetailActivity.class).get();
    }

    /**
     * Depth-first search for a visible TextView containing the text; an invisible or gone view
     * hides its whole subtree, since the search stops there.
     */
    private static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void addPublisherRefusesAnEmptyFirstName() {
        Activity list = startList();
        list.findViewById(R.id.fab).performClick();
        PublisherDetailSave form = follow(list, PublisherDetailSave.class).get();

        // Saving with an empty first name must set an error on the field and keep the form open.
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        EditText firstName = form.findViewById(R.id.txtFirstName);
        assertNotNull(firstName.getError());
        assertFalse(form.isFinishing());

        firstName.setText("Ana");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Lima");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        // The form returns the new row's _id in its result; a missing extra gives -1 and the query
        // would then return null.
        long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
        assertEquals("Lima", queryString("SELECT LastName FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void editPublisherFromTheDetailScreen() {
        long id = insertPublisher("Bruno", "Costa");
        PublisherDetailActivity detail = openDetail(id);
        // On the detail screen the floating button opens the same form with this publisher's
        // values filled in.
        detail.findViewById(R.id.fab).performClick();
        PublisherDetailSave form = follow(detail, PublisherDetailSave.class).get();

        EditText lastName = form.findViewById(R.id.txtLastName);
        assertEquals("Costa", lastName.getText().toString());
        lastName.setText("Souza");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals("Souza", queryString("SELECT LastName FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void deletePublisherAfterConfirming() {
        long id = insertPublisher("Carla", "Dias");
        PublisherDetailActivity detail = openDetail(id);
        shadowOf(detail).clickMenuItem(R.id.com_menu_delete);
        // The delete item asks first; clicking the positive button deletes the row, and the screen
        // finishes with RESULT_OK.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertNull(queryString("SELECT _id FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void favouriteTogglesOnAndOff() {
        long id = insertPublisher("Davi", "Reis");
        PublisherDetailActivity detail = openDetail(id);
        // Menu item id 2 toggles the favourite flag: the first click sets Favorite to 1, the
        // second back to 0.
        shadowOf(detail).clickMenuItem(2);
        assertEquals("1", queryString("SELECT Favorite FROM publishers WHERE _id=?", String.valueOf(id)));
        shadowOf(detail).clickMenuItem(2);
        assertEquals("0", queryString("SELECT Favorite FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void detailReportsAndSummaryTabsShowThePublisher() {
        long id = insertPublisher("Elisa", "Prado");
        // This report is saved through a ReportDatabase opened with the publisher's PublisherInfo,
        // unlike the one db() opens.
        ReportDatabase db = new ReportDatabase(RuntimeEnvironment.getApplication(), false,
                new ReportHelper.PublisherInfo(RuntimeEnvironment.getApplication(), id, true, false)).open();
        assertTrue(db.saveReport(id, new CalendarDate(2024, 2, 1), 0, 0, 0, 2, 0, 12, 30, 3, 1, 0, "note"));
        db.close();
        PublisherDetailActivity detail = openDetail(id);
        View root = detail.getWindow().getDecorView();
        assertTrue(showsText(root, "Elisa"));

        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(1);
        idle();
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        View card = root.findViewById(R.id.ReportTotal);
        assertNotNull(card);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertNotNull(root.findViewById(R.id.ReportAvg));
        assertNotNull(root.findViewById(R.id.ReportGraph));
    }

    /**
     * The summary card shows the month's LDC time on its LDC line; Share offers a simple text,
     * sent rendered with its HTML beside it, and a spreadsheet, which is written and shared.
     */
    @Test
    public void summaryCardShowsLdcTimeAndSharesTextAndSpreadsheet() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long id = insertPublisher("Gina", "Reis");
        ContentValues month = new ContentValues();
        month.put("idPublisher", id);
        // writeTo fills the month row's date columns from the CalendarDate.
        new CalendarDate(2024, 2, 1).writeTo(month);
        month.put("Hours", 97);
        month.put("Minutes", 0);
        month.put("HoursLDC", 20);
        month.put("MinutesLDC", 0);
        month.put("IsMonthly", 1);
        month.put("Notes", "");
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Inserted with raw SQLite, flags 0 being OPEN_READWRITE; the handle is closed before the
        // screen opens the same file.
        android.database.sqlite.SQLiteDatabase sql = android.database.sqlite.SQLiteDatabase.openDatabase(
                app.getDatabasePath(app.getString(R.string.database_name)).getPath(), null, 0);
        sql.insertOrThrow("service", null, month);
        sql.close();
        PublisherDetailActivity detail = openDetail(id);
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        View card = detail.findViewById(R.id.ReportTotal);
        TextView ldc = card.findViewById(R.id.txtTimeLDC);
        assertEquals(View.VISIBLE, ldc.getVisibility());
        // 20 hours and 0 minutes of LDC time must appear as 20:00 at the end of the line.
        assertTrue(ldc.getText().toString(), ldc.getText().toString().endsWith(" 20:00"));

        card.findViewById(R.id.btnShare).performClick();
        // Item 0 of the share dialog gives the text: the plain text has 97:00 and no tags, and the
        // HTML extra is a whole document.
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        Intent text = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(text.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("97:00"));
        assertFalse(text.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("<"));
        assertTrue(text.getStringExtra(Intent.EXTRA_HTML_TEXT).startsWith("<!DOCTYPE html>"));

        card.findViewById(R.id.btnShare).performClick();
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent sheet = null;
        // The spreadsheet is written in the background, so up to 50 idle rounds are spent waiting
        // for its share intent.
        for (int i = 0; i < 50 && sheet == null; i++) {
            idle();
            sheet = shadowOf(detail).getNextStartedActivity();
        }
        assertNotNull("no spreadsheet shared", sheet);
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", sheet.getType());
    }

    /**
     * Depth-first search returning the first EditText found, used to reach the notes dialog's
     * input without relying on its id.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                EditText found = findEditText(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void notesOfAMonthAreSavedForThatMonth() {
        long id = insertPublisher("Hugo", "Melo");
        PublisherDetailActivity detail = openDetail(id);
        // what the summary's report card calls when its notes are tapped
        detail.onNotesClicked(new CalendarDate(2024, 2, 1), 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText("visited in March");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The notes land in the notes table under this publisher and the Year and Month of the
        // date given.
        assertEquals("visited in March", queryString(
                "SELECT Notes FROM notes WHERE idPublisher=? AND Year=2024 AND Month=2", String.valueOf(id)));
    }

    @Test
    public void shareDetailsSendsAnHtmlMail() {
        long id = insertPublisher("Fabio", "Nunes");
        ContentValues phone = new ContentValues();
        phone.put("PhoneMobile", "555-0101");
        ReportDatabase db = db();
        // Adds a mobile number to the stored publisher before the detail screen is opened.
        db.updatePublisher(id, false, phone);
        db.close();
        PublisherDetailActivity detail = openDetail(id);
        // tapping the shown "Mobile phone: 555-0101" dials the number alone
        detail.findViewById(R.id.txtMobile).performClick();
        // The click dials tel:555-0101, the number without its label.
        assertEquals("tel:555-0101", shadowOf(detail).getNextStartedActivity().getDataString());
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        idle();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Fabio"));
        // the phone goes with its label
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains(": 555-0101"));
    }

    @Test
    public void goalForAMonthAndForAServiceYear() {
        long id = insertPublisher("Gil", "Ramos");
        PublisherDetailActivity detail = openDetail(id);
        ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(detail, id, true, false);
        // startEditor only starts GoalSave; the editor is then built here from the intent it sent.
        CardGoal.startEditor(info, detail, new CalendarDate(2024, 2, 1), 1);
        ShadowActivity.IntentForResult sent = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(GoalSave.class.getName(), sent.intent.getComponent().getClassName());
        GoalSave editor = Robolectric.buildActivity(GoalSave.class, sent.intent).setup().get();
        idle();

        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof GoalSaveFragment)) continue;
            // Each GoalSaveFragment carries its option in its arguments; the one with option 5 is
            // filled as the year goal with 600 hours, the others as a month goal of 10.
            boolean year = f.getArguments().getInt(ReportHelper.optionKey) == 5;
            View v = f.getView();
            ((RadioButton) v.findViewById(year ? R.id.rdoPioneerReg : R.id.rdoPublisher)).performClick();
            ((EditText) v.findViewById(R.id.txtHours)).setText(year ? "600" : "10");
        }
        shadowOf(editor).clickMenuItem(R.id.com_menu_save);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String pid = String.valueOf(id);
        assertEquals("10", queryString("SELECT Hours FROM goals WHERE idPublisher=? AND Year=2024 AND Month=2", pid));
        // For a date in February 2024 the year goal is stored under Year 2023 with Month -1, while
        // the month goal keeps 2024 and 2.
        assertEquals("600", queryString("SELECT Hours FROM goals WHERE idPublisher=? AND Year=2023 AND Month=-1", pid));

        // back on the detail screen the summary's goal card shows the month goal
        shadowOf(detail).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        View goalCard = detail.findViewById(R.id.ReportGoal);
        assertEquals(View.VISIBLE, goalCard.getVisibility());
        assertTrue(((TextView) goalCard.findViewById(R.id.txtGoal)).getText().length() > 0);
    }

    /**
     * The contacts provider as the test holds it: data rows (ContentValues with contact_id and
     * mimetype) answered in the asked projection; a contact URI answers its _id from the last path
     * segment; updates change the rows that match contact_id and mimetype.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Data rows held in memory; add gives each row contact 7 and raw contact 70 and keeps the
         * same object, so a test can change it later.
         */
        final List<ContentValues> rows = new ArrayList<>();

        ContentValues add(String mimetype, String... keysAndValues) {
            ContentValues row = new ContentValues();
            row.put(ContactsContract.Data.CONTACT_ID, "7");
            row.put(ContactsContract.Data.RAW_CONTACT_ID, "70");
            row.put(ContactsContract.Data.MIMETYPE, mimetype);
            // keysAndValues is read in pairs of key then value; an odd length would throw
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < keysAndValues.length; i += 2) row.put(keysAndValues[i], keysAndValues[i + 1]);
            rows.add(row);
            return row;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only the asked columns are returned; a column a row lacks comes back as null.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any URI whose first path segment is not data is taken as a contact: one row whose
            // _id is the last segment, e.g. .../lookup/key7/7 gives 7.
            if (!uri.getPathSegments().get(0).equals("data")) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    if (projection[i].equals(ContactsContract.Contacts._ID)) row[i] = uri.getLastPathSegment();
                }
                cursor.addRow(row);
                return cursor;
            }
            for (ContentValues values : rows) {
                // selectionArgs[0] must be the contact id; rows of other contacts are skipped.
                if (!values.getAsString(ContactsContract.Data.CONTACT_ID).equals(selectionArgs[0])) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) row[i] = values.get(projection[i]);
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            int count = 0;
            for (ContentValues row : rows) {
                // Matches the contact id and the mimetype from selectionArgs and merges the new
                // values into each matching row, so later queries and the test see them.
                if (row.getAsString(ContactsContract.Data.CONTACT_ID).equals(selectionArgs[0])
                        && row.getAsString(ContactsContract.Data.MIMETYPE).equals(selectionArgs[1])) {
                    row.putAll(values);
                    count++;
                }
            }
            return count;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the inserted values as a new row and answers with the URI it was given.
            rows.add(values);
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void contactLinkedAndRefreshedFromTheProvider() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // outside the default profile the contact's address is taken in too
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefConfProfile2", app.getString(R.string.GroupServant_value)).commit();
        // Registers Contacts under the contacts authority so the form's contact queries reach it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContentValues name = contacts.add(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Ines",
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Moura");
        contacts.add(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredPostal.CITY, "Porto",
                ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, "4000-001");

        Activity list = startList();
        list.findViewById(R.id.fab).performClick();
        PublisherDetailSave form = follow(list, PublisherDetailSave.class).get();
        form.findViewById(R.id.BtnContact).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(78, pick.requestCode);
        // The picked URI ends in 7, the contact id every row in the provider carries.
        Uri contact = Uri.parse("content://com.android.contacts/contacts/lookup/key7/7");
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        EditText lastName = form.findViewById(R.id.txtLastName);
        assertEquals("Ines", ((EditText) form.findViewById(R.id.txtFirstName)).getText().toString());
        assertEquals("Moura", lastName.getText().toString());
        // Postcode and city are joined in the city field as 4000-001 Porto.
        assertEquals("4000-001 Porto", ((EditText) form.findViewById(R.id.place_city)).getText().toString());

        // refresh: the contact's new family name comes in, the middle name typed here goes out
        name.put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Moura Reis");
        ((EditText) form.findViewById(R.id.txtMiddleName)).setText("Clara");
        form.findViewById(R.id.BtnContact).performClick();
        // Item 2 of the contact dialog refreshes the form from the contact and writes the form's
        // middle name back.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Moura Reis", lastName.getText().toString());
        // The middle name typed on the form reaches the provider's name row through update.
        assertEquals("Clara", name.getAsString(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));

        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
        // The whole contact URI is stored in IdContact.
        assertEquals(contact.toString(), queryString("SELECT IdContact FROM publishers WHERE _id=?", String.valueOf(id)));
        View detail = openDetail(id).getWindow().getDecorView();
        assertTrue(showsText(detail, "Moura Reis"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.quickContactBg).getVisibility());
    }

    @Test
    public void placePickedOnTheMapShowsItsStreetAndCity() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefConfProfile2", app.getString(R.string.title_assignment)).commit();
        ConfigurationInfo gles2 = new ConfigurationInfo();
        gles2.reqGlEsVersion = 0x20000;
        // Sets a GL ES version on the activity manager and registers the maps package's launcher
        // activity, so the form offers the map picker.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles2);
        ComponentName maps = new ComponentName("com.service.fullscreenmaps", "com.service.fullscreenmaps.Map");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        launcher.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);

        try (GeocodeStandIn standIn = new GeocodeStandIn()) {
            // the platform geocoder finds nothing here, so the web geocoder answers
            standIn.addPlace(40.0, -8.0, "Main Street 5, 12345 Springfield", "12345");
            // GeocodeApi takes its base URL from this system property; it is cleared in finally so
            // later tests do not see it.
            System.setProperty(GeocodeApi.URL_SETTING, standIn.getBaseUrl());
            Activity list = startList();
            list.findViewById(R.id.fab).performClick();
            PublisherDetailSave form = follow(list, PublisherDetailSave.class).get();
            ((EditText) form.findViewById(R.id.txtFirstName)).setText("Joel");
            form.findViewById(R.id.place_menu).performClick();
            ShadowActivity.IntentForResult sent = shadowOf(form).getNextStartedActivityForResult();
            assertEquals("com.service.fullscreenmaps", sent.intent.getComponent().getPackageName());
            assertEquals(627, sent.requestCode);

            // The map answers with four bound extras: a box 0.002 degrees wide around 40.0, -8.0,
            // the point added above.
            Intent bounds = new Intent().putExtra("dbl_SW_Latitude", 39.999).putExtra("dbl_SW_Longitude", -8.001)
                    .putExtra("dbl_NE_Latitude", 40.001).putExtra("dbl_NE_Longitude", -7.999);
            shadowOf(form).receiveResult(sent.intent, Activity.RESULT_OK, bounds);
            EditText street = form.findViewById(R.id.place_street);
            // The address is looked up in the background, so this waits up to 100 idle rounds for
            // the street to be filled.
            for (int i = 0; i < 100 && street.getText().length() == 0; i++) idle();
            assertEquals("Main Street 5", street.getText().toString());
            assertEquals("12345 Springfield", ((EditText) form.findViewById(R.id.place_city)).getText().toString());
            // Exactly one web request must have been made for this one pick.
            assertEquals(1, standIn.getRequests().size());

            shadowOf(form).clickMenuItem(R.id.com_menu_save);
            String id = String.valueOf(shadowOf(form).getResultIntent().getLongExtra("_id", -1));
            assertEquals("12345 Springfield", queryString("SELECT City FROM publishers WHERE _id=?", id));
            // The NE latitude from the map result is saved as given.
            assertEquals("40.001", queryString("SELECT dbl_NE_Latitude FROM publishers WHERE _id=?", id));
            View detail = openDetail(Long.parseLong(id)).getWindow().getDecorView();
            assertTrue(showsText(detail, "Main Street 5"));
            assertTrue(showsText(detail, "12345 Springfield"));
        } finally {
            // Clears the property even when an assert fails.
            System.clearProperty(GeocodeApi.URL_SETTING);
        }
    }
}
