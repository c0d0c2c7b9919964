/*
 * Sets up the S-88 export settings screen: a single reports-size entry and a reset entry. The size
 * entry uses the base class's size click listener, and its stored value is shown as the summary.
 * The reset entry asks for confirmation in a warning dialog; on OK it writes the S-88 default size
 * and then refreshes the summary. Both entries are cast to PreferenceScreen without a null check,
 * so the hierarchy must contain them under these keys.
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
 * Handles the preferences of the S-88 export.
 */
public class ExportS88Preference extends SettingsPrefs {

    // preferences keys
    public static final String KEY_prefExportS88ConfSizeReports = "prefExportS88ConfSizeReports";

    /**
     * Creates the preferences for a preference activity.
     *
     * @param activity the preference activity.
     */
    public ExportS88Preference(PreferenceActivity activity){
        super(activity);
        LoadPreferences();
    }

    /**
     * Creates the preferences for a preference fragment.
     *
     * @param fragment the preference fragment.
     */
    public ExportS88Preference(PreferenceFragment fragment){
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences(){
        // Size preferences
        Preference.OnPreferenceClickListener onSizeClickListener = getSizeClickListener();

        // A missing key or a different preference type makes this line throw while the screen is
        // being built.
        PreferenceScreen customPref = (PreferenceScreen) findPreference(KEY_prefExportS88ConfSizeReports);
        customPref.setOnPreferenceClickListener(onSizeClickListener);

        // The summary is set once here and again only after a reset, because writing through an
        // editor does not update it.
        setSummarySize();

        PreferenceScreen pref = (PreferenceScreen) findPreference("prefExportS88Reset");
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
                                // The S-88 default resource is used both here and in
                                // setSummarySize, so the summary shown after a reset equals the
                                // one shown for a never-set value.
                                editor.putString(KEY_prefExportS88ConfSizeReports, mContext.getString(R.string.default_conf_s_r_88));
                                // apply writes to disk in the background but updates the in-memory
                                // values at once, so the setSummarySize call right after it
                                // already reads the default.
                                editor.apply();
                                setSummarySize();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
        });

    }

    /**
     * Reads through mActivity while the reset writes through mContext; the default shared
     * preferences file is the same for any Context of the app.
     */
    private void setSummarySize(){
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        setSummarySize(sharedPrefs, KEY_prefExportS88ConfSizeReports, R.string.default_conf_s_r_88);
    }
}
