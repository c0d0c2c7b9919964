/*
 * Hosts the screen for adding or editing an interested person as a swipeable pager. The first tab
 * always holds the person form, and a return-visit form is added as a second tab only when the
 * launch extras carry no BaseColumns._ID. Menu actions, the back key, activity results and
 * permission results are routed through the nested InterestedTabsAdapter to the live fragments,
 * which do the actual validating and saving. The activity itself keeps only the favorite flag and
 * the ActionBarRefresh flag, and saves and restores both across recreation. The refresh flag goes
 * back to the caller in a RESULT_CANCELED intent, and a consent dialog backed by default shared
 * preferences appears on each creation until the user opts out of it.
 */
package com.service.reports;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;
import com.service.common.CommonHelper;
import com.service.common.db.TabPagerAdapter;
import com.service.common.phone.PhoneLocaleResolver;
import com.service.common.phone.PhoneLocaleResolver.GdprChoice;

public class InterestedDetailSave extends AppCompatActivity implements CommonHelper.GroupCreateListener {

    /**
     * Owns both form fragments; every save, validate, discard and result call below goes through
     * it, so it is created in onCreate before any menu or result callback can reach it.
     */
    private InterestedTabsAdapter tabsAdapter;

    /**
     * Set once a group is created; it travels to the caller in the result intent and survives
     * recreation through the saved instance state.
     */
    public boolean actionBarRefresh = false;

    private MenuItem favoriteMenuItem;
    /**
     * Favorite flag toggled by the star menu item; loaded from the launch extras on first creation
     * and from the saved state afterwards, in both cases as an int under the key Favorite.
     */
    public boolean favorite;

    /**
     * Parsed from the launch extras; only its isFromMain check is used here, to choose the theme.
     */
    private ReportHelper.PublisherInfo intentParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are parsed before super.onCreate because the theme has to be set before
        // anything is inflated.
        Bundle extras = getIntent().getExtras();
        intentParams = new ReportHelper.PublisherInfo(extras);
        if (!intentParams.isFromMain())
            setTheme(R.style.loc_themePublisher_WithoutActionbar);
        super.onCreate(savedInstanceState);

        // No row id in the extras means a new record; this one flag decides the second tab, the
        // toolbar mode and the subtitle.
        boolean insertMode = !extras.containsKey(BaseColumns._ID);
        CommonHelper.setupToolbarActivity(this, R.layout.com_activity_toolbar_viewpager_fab, 2131624539, insertMode);
        // The shared layout includes a floating button that this screen does not use.
        findViewById(R.id.fab).setVisibility(View.GONE);

        ViewPager vp = (ViewPager) findViewById(R.id.container);
        tabsAdapter = new InterestedTabsAdapter(this, vp, extras);

        // the second tab is only added when inserting
        tabsAdapter.addTabResource(2131624063, 0);
        if (insertMode)
            tabsAdapter.addTabResource(R.string.returnVisits, 1);

        tabsAdapter.selectTab(0);
        // Keeps the star's visibility in step with the page as the user switches tabs.
        tabsAdapter.setOnTabChangedListener(new TabPagerAdapter.OnTabChangedListener() {
            @Override
            public void onTabChanged(int oldPosition, int newPosition, boolean animationEnded, boolean fromUser) {
                updateMenuVisibility(newPosition);
            }
        });

        // On recreation the flag comes from onRestoreInstanceState instead, so a toggle the user
        // made is not overwritten by the launch value.
        if (savedInstanceState == null)
            loadFavorite(extras);

        // set caption
        ActionBar bar = getSupportActionBar();
        if (insertMode) {
            bar.setSubtitle(2131624293);
        } else {
            bar.setSubtitle(getResources().getString(R.string.interestedDetailSaveFormat, ""));
        }

        showGdprDialog();
    }

    /**
     * Every exit path runs through here, so the caller receives the refresh flag before the
     * activity closes.
     */
    private void finishWithResult() {
        applyResult();
        finish();
    }

    /**
     * With unsaved edits on the first tab, it shows a confirmation and returns false; the activity
     * closes only if the positive button is pressed, while the negative button just dismisses the
     * dialog. Without edits it closes at once and returns true, and onKeyDown passes that value on
     * as its own result.
     */
    private boolean confirmDiscard() {
        if (tabsAdapter.hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle(getTitle()).setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_warning))
                    .setMessage(R.string.unsavedChangesDiscardMessage)
                    .setPositiveButton(2131624362, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finishWithResult();
                        }
                    })
                    .setNegativeButton(2131624295, null).show();
            return false;
        } else {
            finishWithResult();
            return true;
        }
    }

    private void loadFavorite(Bundle bundle) {
        favorite = CommonHelper.isOne(bundle.getInt("Favorite"));
    }

    /**
     * Runs only after onCreateOptionsMenu has created the item, since favoriteMenuItem is null
     * before that.
     */
    private void updateFavoriteIcon() {
        favoriteMenuItem.setIcon(favorite ? R.drawable.ic_star_white_36px : R.drawable.ic_star_border_white_36px);
    }

    /**
     * Position 0 shows the star, position 1 hides it, and other positions leave it unchanged. A
     * null item is ignored because the menu may not be built yet; onCreateOptionsMenu applies the
     * rule again once it exists.
     */
    private void updateMenuVisibility(int newPosition) {
        if (favoriteMenuItem != null) {
            switch (newPosition) {
                case 0:
                    favoriteMenuItem.setVisible(true);
                    break;
                case 1:
                    favoriteMenuItem.setVisible(false);
                    break;
            }
        }
    }

    /**
     * Nothing is shown once GDPR_DontShowAgain is true. Otherwise a stored GDPR_Europe value that
     * matches one of the two known choices is used, and any other value falls back to the phone's
     * locale check.
     */
    private void showGdprDialog() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (!preferences.getBoolean("GDPR_DontShowAgain", false)) {
            GdprChoice choice;
            int savedChoice = preferences.getInt("GDPR_Europe", 0);
            if (savedChoice == GdprChoice.ISTRUE.ordinal())
                choice = GdprChoice.ISTRUE;
            else if (savedChoice == GdprChoice.ISFALSE.ordinal())
                choice = GdprChoice.ISFALSE;
            else
                choice = new PhoneLocaleResolver().isInEurope(this);

            // A non-European choice shows nothing. A confirmed European choice shows the notice
            // with a plain OK. An undetermined choice adds the warning text and stores the answer,
            // ISTRUE for the positive button and ISFALSE for the negative, so later launches use
            // the stored value instead of the locale check.
            if (choice != GdprChoice.ISFALSE) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                        .setIcon(CommonHelper.resolveAttributeResourceId(this, R.attr.com_ic_warning))
                        .setTitle(R.string.gdpr_title);

                String message;
                if (choice == GdprChoice.ISTRUE) {
                    message = getString(R.string.gdpr_message)
                            .concat(" ")
                            .concat(getString(2131624822));
                    dialog.setPositiveButton(android.R.string.ok, null);
                } else {
                    message = StringUtils.join(getString(R.string.gdpr_message)
                            .concat(" ")
                            .concat(getString(2131624822)), getString(R.string.gdpr_warning_message));
                    dialog.setPositiveButton(2131624362, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this);
                                    preferences.edit()
                                            .putInt("GDPR_Europe", GdprChoice.ISTRUE.ordinal()).apply();
                                }
                            })
                            .setNegativeButton(2131624295, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(InterestedDetailSave.this);
                                    preferences.edit()
                                            .putInt("GDPR_Europe", GdprChoice.ISFALSE.ordinal()).apply();
                                }
                            });
                }
                // The embedded view gets the same GDPR_DontShowAgain key that is read at the top.
                // The dialog cannot be cancelled, so it closes only through its buttons.
                dialog.setView(CommonHelper.createDontAskAgainView(this, message, "GDPR_DontShowAgain"))
                        .setCancelable(false)
                        .show();
            }
        }
    }

    public Intent buildResultIntent() {
        Intent result = new Intent();
        result.putExtra("ActionBarRefresh", actionBarRefresh);
        return result;
    }

    /**
     * The result code is always RESULT_CANCELED, and the refresh flag is its only payload; each
     * call replaces the result set by the previous one.
     */
    public void applyResult() {
        Intent result = buildResultIntent();
        setResult(Activity.RESULT_CANCELED, result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 78 is also used as a permission code below, but the two arrive in separate
        // callbacks and do not clash. The adapter drops a result if the first tab has not been
        // created.
        switch (requestCode) {
            case 78:
                tabsAdapter.deliverSaveResult(resultCode, data);
                break;
            case 627:
                tabsAdapter.deliverPickResult(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing is forwarded unless CommonHelper.checkPermissionsResult accepts the grant
        // results.
        if (CommonHelper.checkPermissionsResult(this, grantResults)) {
            switch (requestCode) {
                case 780:
                    tabsAdapter.resetInterestedTab();
                    break;
                case 78:
                    tabsAdapter.onLocationGranted();
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.com_save_cancel, menu);

        // Item id 2 must match the favorite case in onOptionsItemSelected.
        favoriteMenuItem = menu.add(0, 2, 0, R.string.favorite);
        androidx.core.view.MenuItemCompat.setShowAsAction(favoriteMenuItem, 2);
        updateFavoriteIcon();
        // The adapter's current id serves as the tab position here, so after recreation on the
        // return-visit tab the star stays hidden.
        updateMenuVisibility(tabsAdapter.getCurrentId());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.

        switch (item.getItemId()) {
            case R.id.com_menu_save:
                // Saving starts only after both forms pass; validateForSave scrolls a failing form
                // into view.
                if (tabsAdapter.validateForSave()) {
                    tabsAdapter.saveAll();
                }
                return true;

            case R.id.com_menu_cancel:
                confirmDiscard();
                return true;

            case 2: // favorite
                // Only the flag and the icon change here; this class writes the value nowhere but
                // the saved instance state.
                favorite = !favorite;
                updateFavoriteIcon();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                return confirmDiscard();
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            loadFavorite(savedInstanceState);
            actionBarRefresh = savedInstanceState.getBoolean("ActionBarRefresh", false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean favorite = this.favorite;
        CommonHelper.boolToInt(favorite);
        // Stored as 1 or 0 so that loadFavorite reads it the same way it reads the launch extras.
        outState.putInt("Favorite", favorite ? 1 : 0);
        outState.putBoolean("ActionBarRefresh", actionBarRefresh);
    }

    @Override
    public long onNewGroup(String groupName, View view) {
        // The flag is set and the result rebuilt at once, so the caller learns about the new group
        // even if the activity later exits without saving. Returns the new group's id from the
        // first tab, or -1 if that tab does not exist yet.
        actionBarRefresh = true;
        applyResult();
        return tabsAdapter.addNewGroup(groupName);
    }

    /**
     * Holds typed references to the two form fragments and forwards the activity's calls to them;
     * positions 0 and 1 must match the tab order set up in onCreate.
     */
    public static class InterestedTabsAdapter extends TabPagerAdapter {

        private InterestedSaveFragment interestedTab = null;
        private ReturnVisitSaveFragment newTab = null;

        public void resetInterestedTab() {
            if (interestedTab != null) {
                interestedTab.clearContact();
            }
        }

        public InterestedTabsAdapter(AppCompatActivity activity, ViewPager pager, Bundle args) {
            super(activity, pager);
            this.setArguments(args);
        }

        /**
         * Each fragment receives the args bundle given to the constructor, but the return-visit
         * tab first has InterestedNew set to true in that same bundle. Any other position yields
         * an empty Fragment.
         */
        @Override
        public androidx.fragment.app.Fragment createFragment(int pos) {
            switch (pos) {
                case 0:
                    interestedTab = new InterestedSaveFragment();
                    interestedTab.setArguments(args);
                    return interestedTab;
                case 1:
                    args.putBoolean("InterestedNew", true);
                    newTab = new ReturnVisitSaveFragment();
                    newTab.setArguments(args);
                    return newTab;
                default:
                    return new androidx.fragment.app.Fragment();
            }
        }

        /**
         * Re-binds the typed fields to a fragment the base adapter passes in, so later calls reach
         * it. The casts rely on the same position-to-class mapping that createFragment uses.
         */
        @Override
        public void configureFragment(androidx.fragment.app.Fragment fragment, int position) {
            switch (position) {
                case 0:
                    interestedTab = (InterestedSaveFragment) fragment;
                    break;
                case 1:
                    newTab = (ReturnVisitSaveFragment) fragment;
                    break;
            }
        }

        /**
         * Only edits on the first tab count toward the discard prompt.
         */
        public boolean hasUnsavedChanges() {
            return interestedTab.hasChanges();
        }

        public void onLocationGranted() {
            if (interestedTab != null)
                interestedTab.resetContact();
        }

        public void deliverSaveResult(int resultCode, Intent data) {
            if (interestedTab != null) {
                interestedTab.onContactActivityResult(resultCode, data);
            }
        }

        public void deliverPickResult(int resultCode, Intent data) {
            if (interestedTab != null) {
                interestedTab.onPlaceActivityResult(resultCode, data);
            }
        }

        /**
         * The first tab's new id is handed to the return-visit tab before the first tab's
         * finishWithResult runs, which lets the visit be linked to the saved person. If saving
         * fails, a save error is shown and the screen stays open.
         */
        public void saveAll() {
            if (interestedTab.save()) {
                if (newTab != null) {
                    newTab.setInterestedId(interestedTab.itemId);
                }
                interestedTab.finishWithResult();
            } else {
                ErrorHandler.showSaveError(activity);
            }
        }

        /**
         * Checks the person form first and then, when it exists, the return-visit form, scrolling
         * to the first failing tab. For example, a valid person with an invalid visit lands on tab
         * 1.
         */
        public boolean validateForSave() {
            if (!interestedTab.validate()) {
                scrollToTab(0);
                return false;
            }
            if (newTab == null)
                return true;
            if (!newTab.isFormValid()) {
                scrollToTab(1);
                return false;
            }
            return true;
        }

        public long addNewGroup(String groupName) {
            if (interestedTab != null)
                return interestedTab.createGroupAndReload(groupName);
            return -1;
        }
    }
}
