/*
 * Builds the general settings screen: a theocratic-projects checkbox guarded by a title prompt, a
 * distance-unit popup menu, a reminder toggle, and entries that open the interested and publisher
 * group dialogs. Checking the projects box is first rejected, and a text dialog asks for a title.
 * The title comes back through onOkClicked, which saves it and checks the box. The distance choice
 * is stored as an int whose value is the menu item id. Group dialogs start list activities with
 * request codes 1015 and 1016, and their results come back through onActivityResult. The lazily
 * opened database helper lives until close().
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import lib.common.util.ErrorHandler;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.SimpleMenuPreference;
import com.service.reports.AlarmReceiver;
import com.service.reports.InterestedListActivity;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportDatabase;
import com.service.reports.ReportHelper;

/**
 * This fragment shows the preferences for general purpose.
 */
public class GeneralPreference extends PreferenceBase implements CommonHelper.TextInputCallback {
    /**
     * Distance is not measured.
     */
    public static final int DONT_USE_ID = 0;
    /**
     * Distance is measured in miles.
     */
    public static final int USE_MILES_ID = 2;
    /**
     * Distance is measured in kilometers.
     */
    public static final int USE_KM_ID = 1;
    // preferences keys
    public static final String KEY_prefLDC = "prefLDC";
    /**
     * Holds the project title typed in the prompt, saved by onOkClicked.
     */
    public static final String KEY_prefTPUser = "prefTPUser";
    public static final String KEY_prefConfProfile = "prefConfProfile2";
    public static final String KEY_prefConfRemindReport = "prefConfRemindReport";
    public static final String KEY_prefDistance = "prefDistance";
    /**
     * Opened lazily by getmDbHelper for the interested-groups dialog and released in close().
     */
    private ReportDatabase mDbHelper;

    // LDC views
    private CheckBoxPreference prefTheocraticProjects;
    private SimpleMenuPreference prefDistance;
    /**
     * Title used in the checked-state summary; read from ReportHelper.getTpUser at load and
     * replaced by each confirmed prompt.
     */
    private String prefTitleLDC;

    /**
     * Creates the preferences for a preference activity.
     *
     * @param activity the preference activity.
     */
    public GeneralPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    /**
     * Creates the preferences for a preference fragment.
     *
     * @param fragment the preference fragment.
     */
    public GeneralPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        // Distance preference
        prefDistance = (SimpleMenuPreference) findPreference(KEY_prefDistance);

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefTitleLDC = ReportHelper.getTpUser(sharedPrefs, mContext);

        // Theocratic projects preference
        prefTheocraticProjects = (CheckBoxPreference) findPreference(KEY_prefLDC);
        setSummaryTheocraticProjects();
        prefTheocraticProjects.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is a Boolean; equals(true) autoboxes the literal, so a checked box
                // takes this branch.
                if (newValue.equals(true)) {
                    // need to ask the new title
                    CommonHelper.TextInputCallback textInputCallback = GeneralPreference.this;

                    // Tag 0 is passed; onOkClicked ignores the tag, so this is the only prompt it
                    // handles.
                    CommonHelper.showInputDialogResIds(prefTitleLDC,
                            R.string.addTheocraticProjecTitle, R.string.hint_title,
                            mActivity, 0, textInputCallback);

                    // Rejecting the change keeps the box unchecked while the prompt is open; only
                    // onOkClicked checks it, so dismissing the prompt without OK leaves it
                    // unchecked.
                    return false;
                }

                // Unchecking is accepted directly and leaves the stored title as it is.
                return true;
            }
        });

        // A never-saved distance reads as DONT_USE_ID, so the summary starts as "don't measure".
        setDistanceSummary(sharedPrefs.getInt(KEY_prefDistance, DONT_USE_ID));
        prefDistance.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Menu menu = prefDistance.getSimpleMenu();

                // The menu item ids are the distance constants themselves, so the clicked id can
                // be shown and stored without a lookup.
                menu.add(Menu.NONE, DONT_USE_ID, 0, R.string.dont_measure);
                menu.add(Menu.NONE, USE_MILES_ID, 0, R.string.in_miles);
                menu.add(Menu.NONE, USE_KM_ID, 0, R.string.in_km);

                prefDistance.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // For example, choosing the kilometers item gives id 1 (USE_KM_ID): the
                        // summary becomes the km text and 1 is saved under KEY_prefDistance.
                        int id = item.getItemId();
                        setDistanceSummary(id);
                        savePrefDistance(id);
                        return true;
                    }
                });

                prefDistance.showSimpleMenu();

                return true;
            }
        });

        // The entry is cast to PreferenceScreen, but it is kept only as a Preference, since just
        // the click listener is needed.
        Preference customPref = (PreferenceScreen) findPreference("prefConfInterestedGroups");
        customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This dialog uses the shared helper from getmDbHelper, which stays open until
                // close(); the publisher dialog instead opens its own connections.
                OpenListGroupsInterested(getmDbHelper(), mActivity);
                return true;
            }
        });

        customPref = (PreferenceScreen) findPreference("prefConfPublisherGroups");
        // In the default profile the publisher-groups entry is removed from the "prefGeral"
        // category; otherwise it opens the publisher group dialog.
        if (ReportHelper.isDefaultProfile(mContext)) {
            PreferenceCategory mCategory = (PreferenceCategory) findPreference("prefGeral");
            mCategory.removePreference(customPref);
        } else
            customPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    OpenListGroupsService(mActivity);
                    return true;
                }
            });


        customPref = (CheckBoxPreference) findPreference(KEY_prefConfRemindReport);
        customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Checking the box schedules the reminder and then shows the power-management
                // dialog; unchecking cancels the reminder. Both cases return true, so the box
                // keeps its new value.
                if (newValue.equals(true)) {
                    AlarmReceiver.scheduleReportReminder(mContext, true);

                    CommonHelper.showDefaultPowerManagementDialog(mContext);
                } else {
                    AlarmReceiver.cancelReportReminder(mContext);
                }

                return true;
            }
        });
    }

    /**
     * Opens the dialog with the groups of interested people.
     *
     * @param dbHelper ReportDatabase
     * @param activity Activity
     */
    public static void OpenListGroupsInterested(final ReportDatabase dbHelper, final Activity activity) {
        // Clears the static selection string shared through ReportHelper before the dialog opens.
        ReportHelper.selectedIds = "";

        // The cursor is taken from dbHelper at once, so dbHelper must already be open; each
        // callback then works through the same helper.
        CommonHelper.showCursorListDialog(dbHelper.queryInterestedGroups(), R.string.selectGroup, R.string.no_group, activity, new CommonHelper.SearchListener() {
            @Override
            public long onNewGroup(String name, View groupView) {
                return ReportHelper.persistSelectionAndGetId(name, dbHelper);
            }

            @Override
            public void onSearchClick(long groupId) {
                Intent myIntent = new Intent(activity, InterestedListActivity.class);
                myIntent.putExtra("ForMultiSelection", true);
                myIntent.putExtra("Interested", true);
                myIntent.putExtra("Student", true);
                myIntent.putExtra("IdParent", groupId);
                // Request code 1015 is matched in onActivityResult, which passes the picked result
                // to ReportHelper.handleInterestedResult.
                activity.startActivityForResult(myIntent, 1015);
            }

            @Override
            public boolean onEditGroup(long groupRowId, String name, View groupView) {
                return dbHelper.setInterestedGroup(groupRowId, name);
            }

            @Override
            public boolean onDeleteGroup(long groupId) {
                return dbHelper.deleteInterestedGroup(groupId);
            }
        });

    }

    /**
     * Opens the dialog with the groups of publishers.
     *
     * @param activity Activity
     */
    public static void OpenListGroupsService(final Activity activity) {
        ReportHelper.selectedIds = "";
        // This helper serves only the initial group query and is closed in the finally block once
        // showCursorListDialog returns. Each callback below therefore opens and closes its own
        // ReportDatabase.
        final ReportDatabase mDbHelper = new ReportDatabase(activity, true);
        try {
            mDbHelper.open();

            CommonHelper.showCursorListDialog(mDbHelper.getPublisherGroups(), R.string.selectGroupPublishers, R.string.no_group, activity, new CommonHelper.SearchListener() {
                @Override
                public long onNewGroup(String name, View groupView) {
                    long retValue;
                    ReportDatabase mDbHelper = new ReportDatabase(activity, false);
                    try {
                        mDbHelper.open();
                        retValue = ReportHelper.persistSelectionById(name, mDbHelper);
                    } catch (Exception e) {
                        // A failed insert returns -1 after reporting the error through
                        // ErrorHandler.
                        retValue = -1;
                        ErrorHandler.handleError(e, activity);
                    } finally {
                        mDbHelper.close();
                    }

                    return retValue;
                }

                @Override
                public void onSearchClick(long groupId) {
                    Intent myIntent = new Intent(activity, PublisherListActivity.class);
                    myIntent.putExtra("ForMultiSelection", true);
                    myIntent.putExtra("IdParent", groupId);
                    // Request code 1016 is handled in onActivityResult through the same path as
                    // 1015.
                    activity.startActivityForResult(myIntent, 1016);
                }

                @Override
                public boolean onEditGroup(long groupRowId, String name, View groupView) {
                    ReportDatabase mDbHelper = new ReportDatabase(activity, false);
                    try {
                        mDbHelper.open();
                        // The finally block closes the helper after the update result has been
                        // computed, on success and on failure alike.
                        return mDbHelper.updatePublisherGroup(groupRowId, name);
                    } catch (Exception e) {
                        ErrorHandler.handleError(e, activity);

                        return false;
                    } finally {
                        mDbHelper.close();
                    }

                }

                @Override
                public boolean onDeleteGroup(long groupId) {
                    ReportDatabase mDbHelper = new ReportDatabase(activity, false);
                    try {
                        mDbHelper.open();
                        // The delete result is computed before the finally block closes the
                        // helper; any exception is reported and gives false.
                        return mDbHelper.deletePublisherGroup(groupId);
                    } catch (Exception e) {
                        ErrorHandler.handleError(e, activity);

                        return false;
                    } finally {
                        mDbHelper.close();
                    }

                }
            });
        } catch (Exception e) {
            ErrorHandler.handleError(e, activity);
        } finally {
            mDbHelper.close();
        }
    }

    /**
     * Creates and opens the helper on first use only; if open() throws, the exception reaches the
     * caller and mDbHelper keeps the unopened instance.
     */
    private ReportDatabase getmDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new ReportDatabase(this.mActivity, false);
            mDbHelper.open();
        }

        return mDbHelper;
    }

    private void savePrefDistance(int val) {
        saveSettings(KEY_prefDistance, val);
    }

    /**
     * Ids other than the three constants leave the summary unchanged.
     */
    private void setDistanceSummary(int val) {
        switch (val) {
            case DONT_USE_ID:
                prefDistance.setSummary(R.string.dont_measure);
                break;

            case USE_MILES_ID:
                prefDistance.setSummary(R.string.in_miles);
                break;

            case USE_KM_ID:
                prefDistance.setSummary(R.string.in_km);
                break;
        }
    }

    /**
     * setSummaryOn sets the text shown only while the box is checked, so the title appears just
     * when projects are on.
     */
    private void setSummaryTheocraticProjects() {
        String summary = this.mContext.getString(R.string.theocraticProjectsConfigDescOn, prefTitleLDC);
        prefTheocraticProjects.setSummaryOn(summary);
    }

    @Override
    public void close() {
        // After the helper is closed it is set to null, so a later getmDbHelper call would create
        // and open a new one.
        dispose();
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are handled only when the activity returned RESULT_OK; a cancelled list changes
        // nothing.
        if (resultCode == Activity.RESULT_OK) {

            try {
                // results of the interested and publisher selections
                if (requestCode == 1015 || requestCode == 1016) {
                    // Both request codes go to one handler, which receives requestCode to tell the
                    // interested and publisher selections apart.
                    ReportHelper.handleInterestedResult(requestCode, resultCode, data, mActivity);
                }
            } catch (Exception e) {
                ErrorHandler.handleError(e, mActivity);
            }
        }
    }

    /**
     * Handles the result on the TextInputDialog. This will be fired when occurs a click on the
     * OK button.
     *
     * @param tag         Method identification.
     * @param stringInput the value on the editor.
     */
    @Override
    public void onOkClicked(int tag, String stringInput) {
        // The title is saved before the box is checked. setChecked does not call the change
        // listener, so checking the box in code does not open the prompt again.
        prefTitleLDC = stringInput;
        saveSettings(KEY_prefTPUser, stringInput);
        prefTheocraticProjects.setChecked(true);
        setSummaryTheocraticProjects();
    }
}
