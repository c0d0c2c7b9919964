/*
 * Holds the host of one settings screen, either a PreferenceActivity or a PreferenceFragment, and
 * sends lookups, removals and activity starts to whichever host is set. Exactly one of
 * prefActivity and fPreference is non-null. Settings are read from and written to the default
 * shared preferences. Hosts forward results, permission results, state saving and close to this
 * object; the callbacks here are empty so that subclasses can override them, and close ends in
 * dispose.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.CommonApplication;
import com.service.common.CommonHelper;

/**
 * Base of the helpers that wire a settings screen. It works the same whether the screen is a
 * PreferenceActivity (one screen per activity) or a PreferenceFragment (header mode).
 */
public class PreferenceBase {
    protected Context mContext;
    protected Activity mActivity;
    /**
     * Non-null only in header mode, and every routing method tests for it.
     */
    protected PreferenceFragment fPreference;
    private PreferenceActivity prefActivity;

    public PreferenceBase(PreferenceActivity activity) {
        prefActivity = activity;
        mActivity = activity;
        mContext = activity;
    }

    public PreferenceBase(PreferenceFragment preferenceFragment) {
        fPreference = preferenceFragment;
        // The activity is taken when the helper is built, so a fragment host should create the
        // helper once the fragment is attached; otherwise mActivity and mContext stay null.
        mActivity = preferenceFragment.getActivity();
        mContext = mActivity;
    }

    @SuppressWarnings("deprecation")
    public Preference findPreference(CharSequence key) {
        if (fPreference != null) {
            return fPreference.findPreference(key);
        }
        return prefActivity.findPreference(key);
    }

    @SuppressWarnings("deprecation")
    public void removePreference(Preference preference) {
        if (fPreference != null) {
            fPreference.getPreferenceScreen().removePreference(preference);
        } else {
            prefActivity.getPreferenceScreen().removePreference(preference);
        }
    }

    protected SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * apply writes to disk in the background, but the next read already sees the new value.
     */
    public void saveSettings(String key, String value) {
        getSharedPreferences().edit().putString(key, value).apply();
    }

    public void saveSettings(String key, int value) {
        getSharedPreferences().edit().putInt(key, value).apply();
    }

    public void deleteSettings(String key) {
        getSharedPreferences().edit().remove(key).apply();
    }

    protected void setSummaryValue(SharedPreferences sharedPreferences, String key) {
        // The key must exist on the current screen, because findPreference's result is used
        // without a null check; a setting that is not stored shows an empty summary.
        findPreference(key).setSummary(sharedPreferences.getString(key, ""));
    }

    /**
     * Opens the sub-screen of the given "PREFS_..." identifier: a new settings activity in
     * activity mode, the mapped fragment in header mode.
     */
    @SuppressWarnings("deprecation")
    public boolean openPreference(String identifier) {
        // Header mode needs both a fragment host and a PreferenceActivity. In that case the panel
        // opens the fragment class that the application maps to the identifier; otherwise a new
        // settings activity is started.
        if (fPreference != null && mActivity instanceof PreferenceActivity) {
            CommonApplication app = (CommonApplication) mActivity.getApplication();
            ((PreferenceActivity) mActivity).startPreferencePanel(app.getPreferenceKey(identifier), null, 0, null, null, 0);
        } else {
            mActivity.startActivity(CommonHelper.createSettingsIntent(mActivity, identifier));
        }
        // Always true, so a click listener can return it directly as handled.
        return true;
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Starting from the fragment sends the result to the fragment's onActivityResult, which
        // PreferenceFragmentBase forwards back to this helper.
        if (fPreference != null) {
            fPreference.startActivityForResult(intent, requestCode);
        } else {
            mActivity.startActivityForResult(intent, requestCode);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    protected void onSaveInstanceState(Bundle outState) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void close() {
        // Subclasses release their resources by overriding dispose; hosts call close from
        // onDestroy.
        dispose();
    }

    public void dispose() {
    }

    /**
     * An entry of the root settings screen: a click opens the screen of key, or in header mode the
     * fragment that the application maps to key.
     */
    public static Preference getPreference(int titleRes, String key, Activity activity, Class<?> targetFragment, Preference.OnPreferenceClickListener onClick) {
        Preference preference = new Preference(activity);
        preference.setKey(key);
        preference.setTitle(titleRes);
        // Only whether targetFragment is null matters. Non-null gives an entry that opens the
        // mapped fragment and has no click listener; null gives an entry handled by onClick.
        if (targetFragment != null) {
            preference.setFragment(((CommonApplication) activity.getApplication()).getPreferenceKey(key));
        } else {
            preference.setOnPreferenceClickListener(onClick);
        }
        return preference;
    }
}
