package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.service.common.DateUtils.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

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
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), PublisherListActivity.class.getName());
        Activity list = Robolectric.buildActivity(PublisherListActivity.class, launcher).setup().get();
        idle();
        return list;
    }

    /** Starts the activity that the given one asked for, with the intent it sent. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
        ShadowActivity.IntentForResult sent = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("nothing was started", sent);
        assertEquals(cls.getName(), sent.intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, sent.intent).setup();
        idle();
        return controller;
    }

    private static ReportDatabase db() {
        return new ReportDatabase(RuntimeEnvironment.getApplication(), false).open();
    }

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

    private static PublisherDetailActivity openDetail(long id) {
        Activity list = startList();
        ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(list, id, true, false);
        ReportHelper.openPublisherDetail(info, list, 3, false, new CalendarDate(2024, 2, 15));
        return follow(list, PublisherDetailActivity.class).get();
    }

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
    public void themeAttrsAreInAscendingIdOrder() {
        // obtainStyledAttributes only finds attributes listed in ascending id order
        int[] attrs = ThemeAttrs.THEME_ATTRS;
        assertTrue(attrs[0] < attrs[1] && attrs[1] < attrs[2]);
    }

    @Test
    public void addPublisherRefusesAnEmptyFirstName() {
        Activity list = startList();
        list.findViewById(R.id.fab).performClick();
        PublisherDetailSave form = follow(list, PublisherDetailSave.class).get();

        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        EditText firstName = form.findViewById(R.id.txtFirstName);
        assertNotNull(firstName.getError());
        assertFalse(form.isFinishing());

        firstName.setText("Ana");
        ((EditText) form.findViewById(R.id.txtLastName)).setText("Lima");
        shadowOf(form).clickMenuItem(R.id.com_menu_save);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        long id = shadowOf(form).getResultIntent().getLongExtra("_id", -1);
        assertEquals("Lima", queryString("SELECT LastName FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void editPublisherFromTheDetailScreen() {
        long id = insertPublisher("Bruno", "Costa");
        PublisherDetailActivity detail = openDetail(id);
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
        shadowOf(detail).clickMenuItem(2);
        assertEquals("1", queryString("SELECT Favorite FROM publishers WHERE _id=?", String.valueOf(id)));
        shadowOf(detail).clickMenuItem(2);
        assertEquals("0", queryString("SELECT Favorite FROM publishers WHERE _id=?", String.valueOf(id)));
    }

    @Test
    public void detailReportsAndSummaryTabsShowThePublisher() {
        long id = insertPublisher("Elisa", "Prado");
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
        assertEquals("visited in March", queryString(
                "SELECT Notes FROM notes WHERE idPublisher=? AND Year=2024 AND Month=2", String.valueOf(id)));
    }

    @Test
    public void shareDetailsSendsAnHtmlMail() {
        long id = insertPublisher("Fabio", "Nunes");
        PublisherDetailActivity detail = openDetail(id);
        shadowOf(detail).clickMenuItem(R.id.com_menu_share);
        idle();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_HTML_TEXT).contains("Fabio"));
    }

    @Test
    public void goalForAMonthAndForAServiceYear() {
        long id = insertPublisher("Gil", "Ramos");
        PublisherDetailActivity detail = openDetail(id);
        ReportHelper.PublisherInfo info = new ReportHelper.PublisherInfo(detail, id, true, false);
        CardGoal.startEditor(info, detail, new CalendarDate(2024, 2, 1), 1);
        ShadowActivity.IntentForResult sent = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(GoalSave.class.getName(), sent.intent.getComponent().getClassName());
        GoalSave editor = Robolectric.buildActivity(GoalSave.class, sent.intent).setup().get();
        idle();

        for (Fragment f : editor.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof GoalSaveFragment)) continue;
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
        assertEquals("600", queryString("SELECT Hours FROM goals WHERE idPublisher=? AND Year=2023 AND Month=-1", pid));

        // back on the detail screen the summary's goal card shows the month goal
        shadowOf(detail).receiveResult(sent.intent, Activity.RESULT_OK, new Intent());
        ((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.container)).setCurrentItem(2);
        idle();
        View goalCard = detail.findViewById(R.id.ReportGoal);
        assertEquals(View.VISIBLE, goalCard.getVisibility());
        assertTrue(((TextView) goalCard.findViewById(R.id.txtGoal)).getText().length() > 0);
    }
}
