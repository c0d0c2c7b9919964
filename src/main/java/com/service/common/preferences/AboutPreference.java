/*
 * Sets up the About section of a preference screen and supports both activity and fragment hosts
 * through PreferenceBase. The constructor runs LoadPreferences, which finds preferences by fixed
 * keys and attaches click handlers for the license dialog, the contribution app, the developer
 * e-mail, rating, sharing and the privacy policy, and it also shows the version name. Boolean
 * resources decide whether the license entry is kept, which privacy policy title and URL are used,
 * and whether the application adds more entries. Every key looked up must exist in the loaded
 * hierarchy, because each result is cast and used directly.
 */
package com.service.common.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;

import lib.common.util.ErrorHandler;

import com.service.common.BoolRes;
import com.service.common.CommonApplication;
import com.service.common.CommonHelper;
import com.service.common.LayoutRes;
import com.service.common.StringRes;

public class AboutPreference extends PreferenceBase {
    public AboutPreference(PreferenceActivity activity) {
        super(activity);
        // This runs after super(...) because LoadPreferences reads the inherited mContext and
        // mActivity.
        LoadPreferences();
    }
    public AboutPreference(PreferenceFragment preferenceFragment) {
        super(preferenceFragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        PreferenceScreen prefAboutLicense = (PreferenceScreen) findPreference("PrefAboutLicense");
        if (mContext.getResources().getBoolean(BoolRes.showLicense)) {
            prefAboutLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    LayoutInflater li = mActivity.getLayoutInflater();
                    // The layout is inflated with no parent because the dialog supplies the
                    // container through setView.
                    View layout = li.inflate(LayoutRes.licenseDialog, null);
                    new AlertDialog.Builder(mContext)
                            .setTitle(preference.getTitle())
                            .setView(layout)
                            .setNegativeButton(android.R.string.ok, null)
                            .show();
                    return true;
                }
            });
        } else {
            // When the license is hidden, the entry is removed from the PrefAbout category, so it
            // has to be a direct child of that category.
            PreferenceCategory prefAbout = (PreferenceCategory) findPreference("PrefAbout");
            prefAbout.removePreference(prefAboutLicense);
        }

        PreferenceScreen prefAppDonation = (PreferenceScreen) findPreference("PrefAppDonation");
        prefAppDonation.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage("com.service.contribution");
                // A null launch intent means the contribution package has no launchable activity
                // here, so its store listing is opened instead.
                if (launchIntent == null) {
                    CommonHelper.openStoreListing(mActivity, "com.service.contribution");
                } else {
                    // SINGLE_TOP reuses the contribution activity if it is already on top instead
                    // of stacking a second copy.
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    mActivity.startActivity(launchIntent);
                }
                return true;
            }
        });

        PreferenceScreen prefAboutDeveloper = (PreferenceScreen) findPreference("PrefAboutDeveloper");
        prefAboutDeveloper.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The app name and version from getAppNameVersion() are passed to sendEmail along
                // with the context and address.
                ErrorHandler.sendEmail(mContext, "developer@mail.example", getAppNameVersion(), null);
                return true;
            }
        });

        PreferenceScreen prefAboutRate = (PreferenceScreen) findPreference("PrefAboutRate");
        prefAboutRate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                CommonHelper.openOwnStoreListing(mActivity);
                return true;
            }
        });

        PreferenceScreen prefAboutRecommend = (PreferenceScreen) findPreference("PrefAboutRecommend");
        prefAboutRecommend.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ((CommonApplication)mContext.getApplicationContext()).shareApp(mContext);
                return true;
            }
        });

        PreferenceScreen prefAboutVersion = (PreferenceScreen) findPreference("PrefAboutVersion");
        prefAboutVersion.setSummary(getVersionName());

        PreferenceScreen prefAboutPrivacyPolicy = (PreferenceScreen) findPreference("PrefAboutPrivacyPolicy");
        if (mContext.getResources().getBoolean(BoolRes.alternatePrivacyPolicy)) {
            // Only the title changes here; the URL choice below reads the same flag on its own.
            prefAboutPrivacyPolicy.setTitle(StringRes.privacyPolicyAltTitle);
        }
        prefAboutPrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                try {
                    // extendedAbout takes precedence over alternatePrivacyPolicy; when both are
                    // false the third URL is used.
                    String url = (mContext.getResources().getBoolean(BoolRes.extendedAbout)) ? "https://docs.example/privacy-policy/1"
                            : (mContext.getResources().getBoolean(BoolRes.alternatePrivacyPolicy)) ? "https://docs.example/privacy-policy/2"
                            : "https://docs.example/privacy-policy/3";
                    Intent browse = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    // NO_HISTORY keeps the opened page out of the back stack once the user leaves
                    // it.
                    browse.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    mActivity.startActivity(browse);
                } catch (Exception e) { ErrorHandler.handleError(e, mActivity); }
                return true;
            }
        });
        // In extended mode the application adds its own preferences to the PrefAbout category,
        // given the privacy policy entry as a reference.
        if (mContext.getResources().getBoolean(BoolRes.extendedAbout)) {
            PreferenceCategory prefAbout = (PreferenceCategory) findPreference("PrefAbout");
            ((CommonApplication)mContext.getApplicationContext()).addPreferences(mContext, prefAbout, prefAboutPrivacyPolicy);
        }
    }

    private String getAppName() {
        return getAppName(mContext);
    }
    private static String getAppName(Context context) {
        ApplicationInfo ai = context.getApplicationInfo();
        // Resolves the manifest label resource id to its text.
        return context.getString(ai.labelRes);
    }
    /**
     * For a label "Notes" and version "1.2" this gives "Notes (1.2)".
     */
    private String getAppNameVersion() { return getAppName().concat(" (").concat(getVersionName()).concat(")"); }
    /**
     * A static form for callers without an instance; it takes the version from the given context
     * instead of mActivity.
     */
    public static String getAppNameVersion(Context context) {
        return getAppName(context).concat(" (").concat(ErrorHandler.getVersionName(context)).concat(")");
    }

    private String getVersionName() {
        return ErrorHandler.getVersionName(mActivity);
    }
}
