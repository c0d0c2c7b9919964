/*
 * Builds the settings screen chosen by the launching intent's action and hands that screen to one
 * PreferenceBase helper, kept in preference. With no action, the root list is built in code, and
 * every entry starts a new settings screen for its own key. A known action loads that screen's XML
 * and builds its helper, and any other action is passed to the application. The activity then
 * forwards result, permission, save and destroy callbacks to the helper, and each forward checks
 * first that the helper is not null.
 */
package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.service.common.CommonApplication;
import com.service.common.CommonHelper;
import com.service.common.R;

/**
 * The settings activity. Without an action it shows the root screen: the application's entries,
 * then the local and online backup, language, date format and About entries. With an action ("PREFS_...") it shows that screen,
 * wired by the PreferenceBase helper that the application creates for it.
 */
@SuppressWarnings("deprecation")
public class MainPreferencesBase extends PreferenceActivity {
    /**
     * The one helper that gets the forwarded callbacks; it is null when the application returns
     * none for an action.
     */
    protected PreferenceBase preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonApplication app = (CommonApplication) getApplication();
        String action = getIntent().getAction();
        if (action == null) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
            setPreferenceScreen(screen);
            // All root entries share this listener: the clicked entry's key goes to
            // createSettingsIntent, so a key such as PREFS_LOCALBD picks the screen that is
            // started.
            Preference.OnPreferenceClickListener open = new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference clicked) {
                    startActivity(CommonHelper.createSettingsIntent(MainPreferencesBase.this, clicked.getKey()));
                    return true;
                }
            };
            // Entries appear in the order they are added: restore and backup from the application,
            // then local and online backup, then the XML entries. The null fragment argument makes
            // each entry use the click listener.
            app.addRestorePreference(screen, this, null, open);
            app.addBackupPreference(screen, this, null, open);
            screen.addPreference(PreferenceBase.getPreference(R.string.com_prefDBLocalCategory, "PREFS_LOCALBD", this, null, open));
            screen.addPreference(PreferenceBase.getPreference(R.string.com_prefDBOnlineCategory_2, "PREFS_ONLINEBD", this, null, open));
            addPreferencesFromResource(R.xml.preferences_about);
            // This instance is not kept, so only the AboutPreference helper below gets the
            // forwarded callbacks and close.
            new LanguagePreference(this);
            preference = new AboutPreference(this);
        } else if (action.equals("PREFS_LOCALBD")) {
            addPreferencesFromResource(R.xml.preferences_local_db);
            preference = new LocalBDPreference(this);
        } else if (action.equals("PREFS_ONLINEBD")) {
            addPreferencesFromResource(R.xml.preferences_online_db);
            preference = new OnlineBDPreference(this);
        } else {
            // This may return null, and every later use of preference checks for that.
            preference = app.createPreference(this, action);
        }
        // This runs after the helper is built, so the helper can restore onto preferences it has
        // already looked up; on a first launch the bundle is null.
        if (savedInstanceState != null && preference != null) {
            preference.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preference != null) {
            preference.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (preference != null) {
            preference.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preference != null) {
            preference.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // The helper is closed before the activity's own teardown.
        if (preference != null) {
            preference.close();
        }
        super.onDestroy();
    }
}
