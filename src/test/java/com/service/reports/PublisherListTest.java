/*
 * Drives the publisher list activity under Robolectric against a real report database that setup
 * seeds with two publishers and a non-default profile preference. Each test launches the activity
 * through launch, which builds and sets it up and then calls settle, so the list loaders have
 * delivered a cursor before any assertion reads it. Helpers read state back either from the views
 * (names from the list cursor, the month label from the drawer, the toolbar menu) or from the
 * database directly (column, monthLocked). The select and pickGroup helpers act on the screen and
 * then settle again. Tests that reach a second screen feed the intent the first activity started
 * back into launch.
 */
package com.service.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.viewpager.widget.ViewPager;

import com.service.common.DateUtils;
import com.service.common.NavigationDrawerFragment;
import com.service.common.db.SectionAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The publisher list screen, started as the launcher starts it, with publishers in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MyApplication.class)
public class PublisherListTest {

    /**
     * Fetched in each setup so that preferences and database handles use the test application's
     * context.
     */
    private Application app;
    /**
     * Row ids returned by insertPublisher for the two seeded publishers; tests pass them as
     * context menu row ids and use them in WHERE clauses.
     */
    private long ann;
    private long bob;

    /**
     * Runs before every test, so each test starts with the profile preference set and both
     * publishers inserted. A test that needs the default profile removes the preference before
     * launching.
     */
    @Before
    public void addPublishers() {
        app = RuntimeEnvironment.getApplication();
        // Any profile but the default one shows the drawer and the totals tab.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("prefConfProfile2", app.getString(R.string.GroupServant_value)).commit();
        // This handle is closed before any activity launches, so the activity's own database
        // access never overlaps it.
        ReportDatabase db = new ReportDatabase(app, false).open();
        ann = db.insertPublisher(publisher("Ann", "Smith", "111", "ann@example.org"));
        bob = db.insertPublisher(publisher("Bob", "Jones", "222", "bob@example.org"));
        db.close();
    }

    /**
     * Builds a publisher row with every flag column at 0, so a test changes only the flag it cares
     * about, as the drawer test does with Deaf. A null email is put as a null value.
     */
    private static ContentValues publisher(String first, String last, String phone, String email) {
        ContentValues values = new ContentValues();
        values.put("FirstName", first);
        values.put("LastName", last);
        values.put("PhoneMobile", phone);
        values.put("Email", email);
        values.put("Favorite", 0);
        values.put("IsMonthly", 0);
        values.put("Pioneer", 0);
        values.put("Report15Increments", 0);
        values.put("Disabled", 0);
        values.put("disfellowshipped", 0);
        values.put("Servant", 0);
        values.put("Elder", 0);
        values.put("Deaf", 0);
        return values;
    }

    /**
     * A null intent builds the activity as the launcher would, while a given intent carries mode
     * extras. setup drives the activity to resumed before settle waits for the list.
     */
    private static PublisherListActivity launch(Intent intent) {
        PublisherListActivity activity = intent == null
                ? Robolectric.buildActivity(PublisherListActivity.class).setup().get()
                : Robolectric.buildActivity(PublisherListActivity.class, intent).setup().get();
        settle(activity);
        return activity;
    }

    /** Lets the loaders' background threads finish and their results reach the screen. */
    private static void settle(PublisherListActivity activity) {
        // At most 50 rounds of about 20 ms each. A list that never fills stops waiting after
        // roughly a second, and the test then fails on its own assertions instead of hanging.
        for (int i = 0; i < 50; i++) {
            // Idling the main looper delivers loader results and fragment transactions that were
            // posted so far.
            shadowOf(Looper.getMainLooper()).idle();
            PublisherListFragment list = listFragment(activity);
            // Stops once the list fragment exists, its adapter holds a cursor and no loader is
            // still running. Idling the looper alone does not wait for loads on background
            // threads, which is why this check is needed.
            if (list != null && list.getListAdapter() != null
                    && ((CursorAdapter) list.getListAdapter()).getCursor() != null
                    && !LoaderManager.getInstance(list).hasRunningLoaders()) {
                break;
            }
            try {
                // Gives background loader threads time to finish. On interrupt the flag is
                // restored and the loop goes on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A final idle flushes work posted by the last loader result, including when the loop ends
        // by count.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PublisherListFragment listFragment(PublisherListActivity activity) {
        // Returns the first PublisherListFragment among the activity's fragments, or null before
        // it is attached, which settle allows for.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublisherListFragment) {
                return (PublisherListFragment) f;
            }
        }
        return null;
    }

    private static List<String> names(PublisherListActivity activity) {
        List<String> names = new ArrayList<>();
        // Reads the adapter's cursor rather than the list rows, so rows that are not laid out
        // still count. This assumes settle saw a non-null adapter and cursor.
        Cursor c = ((CursorAdapter) listFragment(activity).getListAdapter()).getCursor();
        // On an empty cursor isAfterLast is already true after moveToFirst, so the result is an
        // empty list.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            names.add(c.getString(c.getColumnIndex("FullName")));
        }
        return names;
    }

    private static Menu menu(PublisherListActivity activity) {
        // Options items are looked up on the toolbar's menu, which the tests treat as the
        // activity's options menu.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static void select(PublisherListActivity activity, int itemId) {
        // Calls the handler directly, as a tap on the item would, then settles so that any reload
        // it starts reaches the list.
        activity.onOptionsItemSelected(menu(activity).findItem(itemId));
        settle(activity);
    }

    private static String monthShown(PublisherListActivity activity) {
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        // The drawer's root view is a ListView whose adapter returns SectionAdapter items.
        ListAdapter items = ((ListView) drawer.getView()).getAdapter();
        // the header row just above the Reports item (group 10), as the drawer draws it
        for (int i = 1; i < items.getCount(); i++) {
            if (((SectionAdapter.SectionItem) items.getItem(i)).getGroupId() == 10) {
                // Inflates the header row through the adapter, so the label is the text the drawer
                // would draw.
                View row = items.getView(i - 1, null, (ListView) drawer.getView());
                return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            }
        }
        return null;
    }

    private int column(String sql) {
        // Uses its own read handle, opened with true. It returns the first column of the first
        // row, or -1 when no row comes back. Cursor and handle are closed even if getInt throws.
        ReportDatabase db = new ReportDatabase(app, true).open();
        Cursor c = db.queryRaw(sql, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
            db.close();
        }
    }

    @Test
    public void launcherShowsLastMonthsListWithDrawerGroupsAndTabs() {
        PublisherListActivity activity = launch(null);

        // Uses containsAll rather than an equality check, so extra rows do not fail it. The
        // printed list is the failure message.
        assertTrue(names(activity).toString(), names(activity).containsAll(
                java.util.Arrays.asList("Ann Smith", "Bob Jones")));
        // The expected label is derived from today minus one month, so the test holds whatever day
        // it runs.
        DateUtils.CalendarDate lastMonth = DateUtils.today();
        lastMonth.addMonths(-1);
        assertEquals(lastMonth.getMonthYearLabel(activity), monthShown(activity));
        // list and totals tabs; the group spinner sits in the toolbar
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.container)).getAdapter().getCount());
        assertNotNull(menu(activity).findItem(R.id.menu_search));
    }

    @Test
    public void defaultProfileDrawerShowsTheMonthAboveTheReportItems() {
        // With the key removed, the drawer must still place last month's label above the reports
        // group.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("prefConfProfile2").commit();
        PublisherListActivity activity = launch(null);

        DateUtils.CalendarDate lastMonth = DateUtils.today();
        lastMonth.addMonths(-1);
        assertEquals(lastMonth.getMonthYearLabel(activity), monthShown(activity));
    }

    @Test
    public void drawerCategoriesListTheirPublishers() {
        // The null email covers a publisher without one.
        ContentValues deaf = publisher("Cid", "Lopes", "333", null);
        deaf.put("Deaf", 1);
        // baptized four months ago: within the year and a half of "Newly baptized"
        ContentValues baptized = publisher("Dina", "Vaz", "444", null);
        DateUtils.CalendarDate baptism = DateUtils.today();
        baptism.addMonths(-4);
        // writeTo stores the baptism date into the row under the key Bapt.
        baptism.writeTo(baptized, "Bapt");
        ReportDatabase db = new ReportDatabase(app, false).open();
        db.insertPublisher(deaf);
        db.insertPublisher(baptized);
        db.close();
        PublisherListActivity activity = launch(null);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Selecting drawer id 23 must leave only the publisher with Deaf set, and id 19 only the
        // one baptized four months back. Each selection is followed by settle so the reload
        // reaches the cursor.
        drawer.selectFromId(23);
        settle(activity);
        // An exact singleton list checks that both seeded publishers, with Deaf at 0 and no
        // baptism date, drop out.
        assertEquals(java.util.Collections.singletonList("Cid Lopes"), names(activity));
        drawer.selectFromId(19);
        settle(activity);
        assertEquals(java.util.Collections.singletonList("Dina Vaz"), names(activity));
    }

    @Test
    public void searchSortMonthArrowsAndStar() {
        PublisherListActivity activity = launch(null);

        // The search item's action view is the SearchView. Submitting a query filters the list,
        // and the empty query submitted afterwards restores the full list for the sort checks.
        SearchView search = (SearchView) menu(activity).findItem(R.id.menu_search).getActionView();
        // The query matches only the last name of the publisher stored as ann.
        search.setQuery("Smith", true);
        settle(activity);
        assertEquals(java.util.Collections.singletonList("Ann Smith"), names(activity));
        search.setQuery("", true);
        settle(activity);

        // last name, then the same item again reverses the order
        select(activity, PublisherListActivity.MENU_SORT_LAST);
        // Compares relative positions only, so the check still works if more rows are present.
        List<String> ascending = names(activity);
        assertTrue(ascending.indexOf("Bob Jones") < ascending.indexOf("Ann Smith"));
        select(activity, PublisherListActivity.MENU_SORT_LAST);
        List<String> descending = names(activity);
        assertTrue(descending.indexOf("Ann Smith") < descending.indexOf("Bob Jones"));

        // From last month, one step back must show the month two before today.
        DateUtils.CalendarDate twoBack = DateUtils.today();
        twoBack.addMonths(-2);
        select(activity, R.id.menu_previous);
        assertEquals(twoBack.getMonthYearLabel(activity), monthShown(activity));

        // the star of a row marks its publisher as favourite
        ListView rows = listFragment(activity).getListView();
        // Rows exist as child views only after a measure and layout pass, so the list gets a fixed
        // 480 by 1600 size. Without it getChildCount is zero and star stays null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        View star = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView name = rows.getChildAt(i).findViewById(R.id.txtFullName);
            // contentEquals compares against the CharSequence the TextView holds, which need not
            // be a String.
            if (name != null && "Ann Smith".contentEquals(name.getText())) {
                star = rows.getChildAt(i).findViewById(R.id.ImageFavorite);
            }
        }
        // The handler gets the star view found in ann's row. Reading the Favorite column back
        // shows the change was written for that publisher.
        activity.ClickFavoriteHandler(star);
        assertEquals(1, column("SELECT Favorite FROM publishers WHERE _id=" + ann));
    }

    @Test
    public void totalsTabShowsTheCardsAndACardOpensItsCategory() {
        // Ann reports 4 studies this month and the last: the total card's average is 4
        for (int back = 0; back < 2; back++) {
            DateUtils.CalendarDate month = DateUtils.today();
            month.addMonths(-back);
            ReportDatabase db = new ReportDatabase(app, false, new ReportHelper.PublisherInfo(app, ann, true, false)).open();
            // Both months save identical values, so the expected average stays 4 whether one or
            // both months count.
            db.saveReport(ann, month, 0, 0, 0, 0, 0, 10, 0, 4, 4, 0, "");
            db.close();
        }
        PublisherListActivity activity = launch(null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // The totals cards fill in asynchronously, so the loop below settles up to 50 more times
        // until card.item is set.
        pager.setCurrentItem(1);
        settle(activity);
        CardReportTotal card = (CardReportTotal) activity.findViewById(R.id.ReportTotal);
        for (int i = 0; i < 50 && card.item == null; i++) {
            settle(activity);
        }
        TextView studies = card.findViewById(R.id.txtBibleStudiesAvg);
        // endsWith checks only the number, leaving any label text before it free.
        assertTrue(studies.getText().toString(), studies.getText().toString().endsWith(" 4.0"));

        View totals = null;
        // Keeps the last PublishersTotalFragment found. Its view must hold both the total card and
        // the S10 card.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PublishersTotalFragment) {
                totals = f.getView();
            }
        }
        assertNotNull(totals);
        assertNotNull(totals.findViewById(R.id.ReportTotal));
        assertNotNull(totals.findViewById(R.id.ReportS10));

        // Clicking the auxiliary pioneer card must select drawer item 14 and move the pager back
        // to page 0.
        activity.onCardClick(PublishersTotalFragment.CardClickListener.CARD_FRAGMENT_PIONEERAUX);
        settle(activity);
        NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        assertEquals(14, drawer.getSelectedItemId());
        assertEquals(0, pager.getCurrentItem());
    }

    /** Opens the card's options popup and picks the item with this id from the list it shows. */
    private static void pickCardOption(CardReportTotal card, int itemId) {
        // The options button shows a PopupWindow, which Robolectric records as the latest one on
        // the application's shadow.
        card.findViewById(R.id.btnOptions).performClick();
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        // The popup's content is either the ListView itself or a container whose first child is
        // that ListView.
        ListView items = (ListView) (content instanceof ListView ? content
                : ((android.view.ViewGroup) content).getChildAt(0));
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are MenuItems matched by id, so their order does not matter. A null view is
            // enough for the list's item click.
            if (((android.view.MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, items.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails when the popup lacks the id, so picking reopen right after close also proves
        // reopen is offered then.
        throw new AssertionError("no option " + itemId + " in the card's menu");
    }

    private boolean monthLocked(DateUtils.CalendarDate date) {
        // Reads the lock state through its own database handle, independent of what the card
        // shows.
        ReportDatabase db = new ReportDatabase(app, true).open();
        try {
            return db.isMonthLocked(date);
        } finally {
            db.close();
        }
    }

    @Test
    public void totalCardClosesAndReopensTheMonth() {
        PublisherListActivity activity = launch(null);
        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        CardReportTotal card = (CardReportTotal) activity.findViewById(R.id.ReportTotal);
        // Waits for the card's item, whose date the lock checks use.
        for (int i = 0; i < 50 && card.item == null; i++) {
            settle(activity);
        }
        View lock = card.findViewById(R.id.imageLocked);
        // Both the total card and the publishers card start with their lock icon hidden.
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ReportPublishers).findViewById(R.id.imageLocked).getVisibility());

        pickCardOption(card, R.id.menu_month_close);
        // Closing must both write the lock to the database and show the lock icon on the card.
        assertTrue(monthLocked(card.item.date));
        assertEquals(View.VISIBLE, lock.getVisibility());

        // a closed month offers reopen in place of close
        pickCardOption(card, R.id.menu_month_open);
        assertFalse(monthLocked(card.item.date));
        assertEquals(View.GONE, lock.getVisibility());
    }

    @Test
    public void multiSelectionSendsAnSmsToTheSelected() {
        PublisherListActivity main = launch(null);
        // The select item starts a second activity rather than changing mode in place, and that
        // intent is then fed to launch.
        select(main, R.id.menu_select);
        Intent selection = shadowOf(main).getNextStartedActivity();
        assertTrue(selection.getBooleanExtra("ForMultiSelection", false));
        assertTrue(selection.getBooleanExtra("SelectToShare", false));

        PublisherListActivity activity = launch(selection);
        // Select all comes first so that every publisher with a phone number is in the recipient
        // list.
        select(activity, R.id.com_menu_selectAll);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);  // SMS to the selected
        shadowOf(Looper.getMainLooper()).idle();

        // The scheme-specific part of the SENDTO data holds the recipients, so both seeded phone
        // numbers must appear in it.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        String numbers = sms.getData().getSchemeSpecificPart();
        assertTrue(numbers, numbers.contains("111") && numbers.contains("222"));
    }

    @Test
    public void totalsButtonOpensReportsAddModeWithItsReportsTab() {
        PublisherListActivity main = launch(null);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(1);
        settle(main);
        // On the totals page the fab starts another activity whose intent carries Reports_Add.
        main.findViewById(R.id.fab).performClick();

        Intent add = shadowOf(main).getNextStartedActivity();
        assertTrue(add.getBooleanExtra("Reports_Add", false));
        PublisherListActivity activity = launch(add);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // the list and the reports tab; no totals tab in this mode
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(2131624765), pager.getAdapter().getPageTitle(1).toString());
    }

    @Test
    public void reminderModeSendsTheReminderBySms() {
        // Builds the reminder-mode intent by hand: multi-selection on, option 11 under
        // ReportHelper.optionKey, and the ForSendingRemind mode code.
        Intent intent = new Intent(app, PublisherListActivity.class);
        intent.putExtra("ForMultiSelection", true);
        intent.putExtra(ReportHelper.optionKey, 11);
        intent.putExtra(PublisherListFragment.MODE_KEY,
                PublisherListFragment.ListMode.ForSendingRemind.getCode());
        PublisherListActivity activity = launch(intent);
        select(activity, R.id.com_menu_selectAll);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertTrue(sms.getData().getSchemeSpecificPart().contains("111"));
        // Reminder mode must also fill sms_body, while the plain selection test checks only the
        // recipients.
        assertNotNull(sms.getStringExtra("sms_body"));
    }

    /** Robolectric's menu with the header calls a context menu adds. */
    private static final class RowMenu extends RoboMenu implements ContextMenu {
        RowMenu(android.content.Context context) {
            super(context);
        }

        @Override public ContextMenu setHeaderTitle(int titleRes) { return this; }
        @Override public ContextMenu setHeaderTitle(CharSequence title) { return this; }
        @Override public ContextMenu setHeaderIcon(int iconRes) { return this; }
        @Override public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) { return this; }
        @Override public ContextMenu setHeaderView(View view) { return this; }
        @Override public void clearHeader() { }
    }

    /** Picks the toolbar's group entry with this id and returns its label. */
    private static String pickGroup(PublisherListActivity activity, long id) {
        // Keeps the last Spinner among the toolbar's direct children. If there is none, groups
        // stays null and the loop below throws.
        android.widget.Spinner groups = null;
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof android.widget.Spinner) groups = (android.widget.Spinner) toolbar.getChildAt(i);
        for (int i = 0; i < groups.getCount(); i++) {
            com.service.common.CommonHelper.GroupFilter group = (com.service.common.CommonHelper.GroupFilter) groups.getItemAtPosition(i);
            // Matches on GroupFilter.id, so built-in entries with negative ids, such as -3, can be
            // picked as well as inserted groups.
            if (group.id == id) {
                groups.setSelection(i);
                settle(activity);
                return group.getFullName();
            }
        }
        throw new AssertionError("no group " + id);
    }

    @Test
    public void contextMenuOpensEditsAndDisablesAPublisher() {
        ReportDatabase db = new ReportDatabase(app, false).open();
        // The named group is inserted before launch so that the spinner lists it.
        long north = db.insertPublisherGroup("North");
        db.close();
        PublisherListActivity activity = launch(null);
        // Selecting this group puts the list outside the disabled entry before the context menu is
        // built.
        pickGroup(activity, north);
        RowMenu menu = new RowMenu(activity);
        // The menu info passes bob's id as the row id, with a null view and position 0.
        activity.onCreateItemMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 0, bob));

        // Item 10 must start the detail activity, and item 11 the save activity with bob's id
        // under _id.
        activity.onContextItemSelected(menu.findItem(10));
        assertEquals(PublisherDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onContextItemSelected(menu.findItem(11));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(PublisherDetailSave.class.getName(), edit.getComponent().getClassName());
        assertEquals(bob, edit.getLongExtra("_id", 0));

        // outside the disabled list, even in the first named group, the last action disables
        assertNotNull(menu.findItem(13));
        activity.onContextItemSelected(menu.findItem(13));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // the confirmation carries the theme's dialog icon (V4diIconAttr)
        assertNotNull(((android.widget.ImageView) confirm.findViewById(android.R.id.icon)).getDrawable());
        // Confirming runs the disable, and the idle lets posted work finish before the database
        // read.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, column("SELECT Disabled FROM publishers WHERE _id=" + bob));

        // the disabled publishers' list, labelled so, offers Delete
        assertEquals(app.getString(R.string.com_disabled), pickGroup(activity, -3));
        menu = new RowMenu(activity);
        // A fresh menu is built because the items offered depend on the current group. In the
        // disabled list, item 12 must be present.
        activity.onCreateItemMenu(menu, null, new AdapterView.AdapterContextMenuInfo(null, 0, bob));
        assertNotNull(menu.findItem(12));
    }
}
