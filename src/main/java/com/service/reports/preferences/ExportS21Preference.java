/*
 * Sets up the S-21 export settings screen: three size entries (header, reports, remarks) and a
 * reset entry. The three size entries share one click listener obtained from the base class, and
 * each shows its stored value as a summary. The reset entry opens a warning dialog. Only on OK
 * does it write the default string for all three keys and then refresh the summaries. Each entry
 * is looked up, cast and used without a null check, so the preference hierarchy must contain every
 * key used here as a PreferenceScreen.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.form.SettingsPrefs;

import com.service.common.CommonHelper;
import com.service.reports.R;

/**
 * Handles the preferences of the S-21 export.
 */
public class ExportS21Preference extends SettingsPrefs {

    // preferences keys
    public static final String KEY_prefExportS21ConfSizeHeader = "prefExportS21ConfSizeHeader";
    /**
     * These names are used both to find the entries in the preference hierarchy and as keys in the
     * default shared preferences, so renaming one leaves values already stored under the old name
     * unread.
     */
    public static final String KEY_prefExportS21ConfSizeReports = "prefExportS21ConfSizeReports";
    public static final String KEY_prefExportS21ConfSizeRemarks = "prefExportS21ConfSizeRemarks";

    /**
     * Creates the preferences for a preference activity.
     *
     * @param activity the preference activity.
     */
    public ExportS21Preference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    /**
     * Creates the preferences for a preference fragment.
     *
     * @param fragment the preference fragment.
     */
    public ExportS21Preference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    /**
     * Every lookup below is cast to PreferenceScreen and used at once, so a missing key or another
     * preference type throws here, during construction.
     */
    private void LoadPreferences() {
        // Size preferences
        Preference.OnPreferenceClickListener onSizeClickListener = getSizeClickListener();
        PreferenceScreen customPref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeHeader);
        customPref.setOnPreferenceClickListener(onSizeClickListener);
        customPref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeReports);
        customPref.setOnPreferenceClickListener(onSizeClickListener);
        customPref = (PreferenceScreen) findPreference(KEY_prefExportS21ConfSizeRemarks);
        customPref.setOnPreferenceClickListener(onSizeClickListener);

        // Summaries are filled once at load; the reset handler calls this again because it writes
        // the values through an editor, which does not refresh the visible summaries.
        setSummarySize();

        PreferenceScreen pref = (PreferenceScreen) findPreference("prefExportS21Reset");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                new AlertDialog.Builder(mContext)
                        .setIcon(CommonHelper.resolveAttributeResourceId(mContext, R.attr.com_ic_warning))
                        .setTitle(R.string.prefS88Reset)
                        .setMessage(R.string.prefS88ResetMsg)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                                SharedPreferences.Editor editor = sharedPrefs.edit();
                                // Each key is reset to the same default resource that
                                // setSummarySize passes for it, so the summary after a reset
                                // matches what it shows for a never-set value.
                                editor.putString(KEY_prefExportS21ConfSizeHeader, mContext.getString(R.string.default_conf_s_h));
                                editor.putString(KEY_prefExportS21ConfSizeReports, mContext.getString(R.string.default_conf_s_r));
                                editor.putString(KEY_prefExportS21ConfSizeRemarks, mContext.getString(R.string.default_conf_s_f));
                                // commit blocks until the values are on disk; the in-memory values
                                // that setSummarySize reads next are already updated by then.
                                editor.commit();
                                setSummarySize();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                // Returning true marks the click as handled.
                return true;
            }
        });


    }

    /**
     * getDefaultSharedPreferences returns the same preferences file for any Context of the app, so
     * reading through mActivity here sees what the reset wrote through mContext.
     */
    private void setSummarySize() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(sharedPrefs, KEY_prefExportS21ConfSizeHeader, R.string.default_conf_s_h);
        setSummarySize(sharedPrefs, KEY_prefExportS21ConfSizeReports, R.string.default_conf_s_r);
        setSummarySize(sharedPrefs, KEY_prefExportS21ConfSizeRemarks, R.string.default_conf_s_f);
    }
}
