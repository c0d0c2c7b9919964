/*
 * Wires the S-1 export settings screen. The five text entries share one click listener and show
 * their values as summaries. The three text-size entries share a size listener and summary
 * refresh. The reset entry opens a confirmation dialog that writes the size defaults and refreshes
 * their summaries. Both constructors run LoadPreferences at once, and getCongregationName reads
 * the stored name without an instance.
 */
package com.service.reports.preferences;

import android.app.AlertDialog;
import android.content.Context;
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
 * Handles the preferences of the S-1 export: the congregation data printed on the form, the
 * secretary's name, and the text sizes.
 */
public class ExportS1Preference extends SettingsPrefs {

    // preferences keys
    public static final String KEY_prefExportS1ConfSizeHeader = "prefExportS1ConfSizeHeader";
    public static final String KEY_prefExportS1ConfSizeReports = "prefExportS1ConfSizeReports";
    public static final String KEY_prefExportS1ConfSizeSignature = "prefExportS1ConfSizeSignature";
    public static final String KEY_prefExportS1ConfCongregationName = "prefExportS1ConfCongregationName";
    public static final String KEY_prefExportS1ConfCongregationNumber = "prefExportS1ConfCongregationNumber";
    public static final String KEY_prefExportS1ConfCongregationCity = "prefExportS1ConfCongregationCity";
    public static final String KEY_prefExportS1ConfCongregationProvince = "prefExportS1ConfCongregationProvince";
    public static final String KEY_prefCongregationSecretary = "prefCongregationSecretary";

    /**
     * The free-text entries. LoadPreferences gives each of them the same listener and summary
     * handling, so a new text key only needs adding here.
     */
    private static final String[] TEXT_KEYS = {KEY_prefExportS1ConfCongregationName, KEY_prefExportS1ConfCongregationNumber,
            KEY_prefExportS1ConfCongregationCity, KEY_prefExportS1ConfCongregationProvince, KEY_prefCongregationSecretary};

    /**
     * LoadPreferences runs inside both constructors, so the S-1 entries must already be inflated
     * when this is built. ExportS1PreferenceFragment does this by adding its XML first.
     */
    public ExportS1Preference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public ExportS1Preference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    /**
     * Returns "" rather than null when no name has been stored.
     */
    public static String getCongregationName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS1ConfCongregationName, "");
    }

    /**
     * Every findPreference result is dereferenced directly, so each key used here is expected to
     * exist in the inflated XML.
     */
    private void LoadPreferences() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // One listener instance, built once with R.string.loc_congregation, is shared by all five
        // text entries.
        Preference.OnPreferenceClickListener onTextClickListener = getStringClickListener(R.string.loc_congregation);
        for (String key : TEXT_KEYS) {
            findPreference(key).setOnPreferenceClickListener(onTextClickListener);
            setSummaryValue(sharedPrefs, key);
        }

        Preference.OnPreferenceClickListener onSizeClickListener = getSizeClickListener();
        findPreference(KEY_prefExportS1ConfSizeHeader).setOnPreferenceClickListener(onSizeClickListener);
        findPreference(KEY_prefExportS1ConfSizeReports).setOnPreferenceClickListener(onSizeClickListener);
        findPreference(KEY_prefExportS1ConfSizeSignature).setOnPreferenceClickListener(onSizeClickListener);
        // Fills the three size summaries once at load. The reset dialog calls this again after
        // writing the defaults.
        setSummarySize();

        // The cast requires this entry to be a PreferenceScreen in the XML. Clicking it only opens
        // the dialog below.
        PreferenceScreen pref = (PreferenceScreen) findPreference("prefExportS1Reset");
        pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Only the positive button writes anything. Cancel, with its null listener, or
                // dismissing the cancelable dialog leaves all values untouched. The title and
                // message reuse the S-88 reset strings.
                new AlertDialog.Builder(mContext)
                        .setIcon(CommonHelper.resolveAttributeResourceId(mContext, R.attr.com_ic_warning))
                        .setTitle(R.string.prefS88Reset)
                        .setMessage(R.string.prefS88ResetMsg)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The same defaults the exporter falls back to.
                                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                                        .putString(KEY_prefExportS1ConfSizeHeader, mContext.getString(R.string.DefaultS1SizeHeader))
                                        .putString(KEY_prefExportS1ConfSizeReports, mContext.getString(R.string.DefaultS1SizeReports))
                                        .putString(KEY_prefExportS1ConfSizeSignature, mContext.getString(R.string.DefaultS1SizeSignature))
                                        .commit();
                                // commit() has already written synchronously, so the summaries
                                // read the restored defaults. The five text entries are not reset.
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
     * Reads the shared preferences again on each call, so values written after load, such as by
     * the reset, are shown. Each key is paired with the same default resource the reset writes.
     */
    private void setSummarySize() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        setSummarySize(sharedPrefs, KEY_prefExportS1ConfSizeHeader, R.string.DefaultS1SizeHeader);
        setSummarySize(sharedPrefs, KEY_prefExportS1ConfSizeReports, R.string.DefaultS1SizeReports);
        setSummarySize(sharedPrefs, KEY_prefExportS1ConfSizeSignature, R.string.DefaultS1SizeSignature);
    }
}
