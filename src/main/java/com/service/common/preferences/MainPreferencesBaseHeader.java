/*
 * Runs the settings in header mode: the application supplies the header list, top headers first,
 * and maps each PREFS_ identifier to the class name of the fragment that shows it. isValidFragment
 * rebuilds that same list to decide which fragment names the framework may instantiate.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.PreferenceActivity;

import com.service.common.CommonApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings activity in header mode (large screens): the application's headers, each opening
 * its PreferenceFragmentBase.
 */
@SuppressWarnings("deprecation")
public class MainPreferencesBaseHeader extends PreferenceActivity {

    public static String getPreferenceFragmentName(String action, Context context) {
        return ((CommonApplication) context.getApplicationContext()).getPreferenceKey(action);
    }

    @Override
    public void onBuildHeaders(List<Header> target) {
        CommonApplication app = (CommonApplication) getApplication();
        app.addTopHeaders(target);
        app.addHeaders(target, this);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // A fresh list is built on every call, so the check matches whatever onBuildHeaders yields
        // now.
        List<Header> headers = new ArrayList<>();
        onBuildHeaders(headers);
        for (Header header : headers) {
            if (fragmentName.equals(header.fragment)) {
                return true;
            }
        }
        // A name that no header lists is still accepted if it starts with this app's package name
        // or with com.service.
        return fragmentName.startsWith(getPackageName()) || fragmentName.startsWith("com.service.");
    }
}
