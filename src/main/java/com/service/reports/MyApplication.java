/*
 * Supplies the app-specific pieces that the shared CommonApplication base asks for: the database
 * name, versions and opened helper, string resource fields, WorkManager configuration and the
 * settings screens. Settings are tied together by identifier strings such as PREFS_GENERAL. The
 * add methods register preferences under these identifiers, and createPreference,
 * createPreferenceFragment and getPreferenceKey resolve the same identifiers to an XML resource
 * and wrapper, a fragment instance, or a fragment class name. A new screen therefore needs the
 * same identifier in all three resolvers. Import is always offered, while export and secretary
 * options appear only when the current profile name is not the default.
 */
package com.service.reports;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.service.common.CommonApplication;
import com.service.common.db.DatabaseHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.preferences.ExportPreference;
import com.service.reports.preferences.ExportPreferenceFragment;
import com.service.reports.preferences.ExportS1Preference;
import com.service.reports.preferences.ExportS1PreferenceFragment;
import com.service.reports.preferences.ExportS21ExcelPreference;
import com.service.reports.preferences.ExportS21ExcelPreferenceFragment;
import com.service.reports.preferences.ExportS21Preference;
import com.service.reports.preferences.ExportS21PreferenceFragment;
import com.service.reports.preferences.ExportS88Preference;
import com.service.reports.preferences.ExportS88PreferenceFragment;
import com.service.reports.preferences.GeneralPreference;
import com.service.reports.preferences.GeneralPreferenceFragment;
import com.service.reports.preferences.ImportPreference;
import com.service.reports.preferences.ImportPreferenceFragment;
import com.service.reports.preferences.ReportsPreference;
import com.service.reports.preferences.ReportsPreferenceFragment;
import com.service.reports.preferences.SecretaryPreference;
import com.service.reports.preferences.SecretaryPreferenceFragment;

import java.lang.reflect.Field;
import java.util.List;

public class MyApplication extends CommonApplication implements Configuration.Provider {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // MultiDex.install runs right after super.attachBaseContext, so classes in secondary dex
        // files can be loaded before the rest of the app uses them.
        MultiDex.install(this);
    }

    /** WorkManager initializes itself on demand with this, for the deferred Drive upload. */
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void addBackupPreference(PreferenceScreen screen, Activity activity, Class<?> targetFragment, Preference.OnPreferenceClickListener onClick) {
        screen.addPreference(PreferenceBase.getPreference(R.string.importReports, "PREFS_IMPORT", activity, targetFragment, onClick));

        String profileName = ReportHelper.getProfileName(activity);
        // With the default profile only import is listed, while any other profile gets three
        // entries. The secretary entry's title also depends on the profile name.
        if (!ReportHelper.isDefaultProfileName(activity, profileName)) {
            screen.addPreference(PreferenceBase.getPreference(R.string.exportReports, "PREFS_EXPORT", activity, targetFragment, onClick));
            screen.addPreference(PreferenceBase.getPreference(SecretaryPreference.getResTitleSecretary(activity, profileName), "PREFS_SECRETARY", activity, targetFragment, onClick));
        }
    }

    @Override
    public void addRestorePreference(PreferenceScreen screen, Activity activity, Class<?> targetFragment, Preference.OnPreferenceClickListener onClick) {
        screen.addPreference(PreferenceBase.getPreference(R.string.optionsCategory, "PREFS_GENERAL", activity, targetFragment, onClick));
        screen.addPreference(PreferenceBase.getPreference(R.string.reportOptionsCategory, "PREFS_REPORTS", activity, targetFragment, onClick));
    }

    @Override
    public String getDatabaseName() {
        return "bkr";
    }

    @Override
    public DatabaseHelper openDatabase(Context context, boolean isPublisher) {
        // open() runs before the helper is handed out.
        ReportDatabase database = new ReportDatabase(context, isPublisher);
        database.open();
        return database;
    }

    @Override
    public String getPasswordKey() {
        return "ServiceReports";
    }

    /**
     * Each branch first adds the matching XML to the activity and then returns a wrapper for those
     * preferences, so the XML is loaded before the wrapper is built. An unknown identifier adds
     * nothing and returns null, and a null identifier throws because equals is called on it.
     */
    @Override
    public PreferenceBase createPreference(PreferenceActivity activity, String identifier) {
        PreferenceBase result = null;
        if (identifier.equals("PREFS_GENERAL")) {
            activity.addPreferencesFromResource(R.xml.preferences_general);
            return new GeneralPreference(activity);
        } else if (identifier.equals("PREFS_REPORTS")) {
            activity.addPreferencesFromResource(R.xml.preferences_reports);
            return new ReportsPreference(activity);
        } else if (identifier.equals("PREFS_IMPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_import);
            return new ImportPreference(activity);
        } else if (identifier.equals("PREFS_EXPORT")) {
            activity.addPreferencesFromResource(R.xml.preferences_export);
            return new ExportPreference(activity);
        } else if (identifier.equals("PREFS_SECRETARY")) {
            activity.addPreferencesFromResource(R.xml.preferences_secretary);
            return new SecretaryPreference(activity);
        } else if (identifier.equals("PREFS_EXPORT_S21")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s21);
            return new ExportS21Preference(activity);
        } else if (identifier.equals("PREFS_EXPORT_S21_EXCEL")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s21_excel);
            return new ExportS21ExcelPreference(activity);
        } else if (identifier.equals("PREFS_EXPORT_S1")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s1);
            return new ExportS1Preference(activity);
        } else if (identifier.equals("PREFS_EXPORT_S88")) {
            activity.addPreferencesFromResource(R.xml.preferences_export_s88);
            return new ExportS88Preference(activity);
        }

        return result;
    }

    /**
     * Uses the same identifiers as createPreference but returns the fragment form; unknown
     * identifiers give null.
     */
    @Override
    public PreferenceFragmentBase createPreferenceFragment(String identifier) {
        if (identifier.equals("PREFS_GENERAL")) {
            return new GeneralPreferenceFragment();
        } else if (identifier.equals("PREFS_REPORTS")) {
            return new ReportsPreferenceFragment();
        } else if (identifier.equals("PREFS_IMPORT")) {
            return new ImportPreferenceFragment();
        } else if (identifier.equals("PREFS_EXPORT")) {
            return new ExportPreferenceFragment();
        } else if (identifier.equals("PREFS_SECRETARY")) {
            return new SecretaryPreferenceFragment();
        } else if (identifier.equals("PREFS_EXPORT_S21")) {
            return new ExportS21PreferenceFragment();
        } else if (identifier.equals("PREFS_EXPORT_S21_EXCEL")) {
            return new ExportS21ExcelPreferenceFragment();
        } else if (identifier.equals("PREFS_EXPORT_S1")) {
            return new ExportS1PreferenceFragment();
        } else if (identifier.equals("PREFS_EXPORT_S88")) {
            return new ExportS88PreferenceFragment();
        }

        return null;
    }

    /**
     * Returns the fully qualified fragment class name for an identifier. For example,
     * PREFS_REPORTS gives com.service.reports.preferences.ReportsPreferenceFragment, and unknown
     * identifiers give null.
     */
    @Override
    public String getPreferenceKey(String identifier) {
        Class<?> preferenceActivityClass;
        if (identifier.equals("PREFS_GENERAL")) {
            preferenceActivityClass = GeneralPreferenceFragment.class;
        } else if (identifier.equals("PREFS_REPORTS")) {
            preferenceActivityClass = ReportsPreferenceFragment.class;
        } else if (identifier.equals("PREFS_IMPORT")) {
            preferenceActivityClass = ImportPreferenceFragment.class;
        } else if (identifier.equals("PREFS_EXPORT")) {
            preferenceActivityClass = ExportPreferenceFragment.class;
        } else if (identifier.equals("PREFS_SECRETARY")) {
            preferenceActivityClass = SecretaryPreferenceFragment.class;
        } else if (identifier.equals("PREFS_EXPORT_S21")) {
            preferenceActivityClass = ExportS21PreferenceFragment.class;
        } else if (identifier.equals("PREFS_EXPORT_S21_EXCEL")) {
            preferenceActivityClass = ExportS21ExcelPreferenceFragment.class;
        } else if (identifier.equals("PREFS_EXPORT_S1")) {
            preferenceActivityClass = ExportS1PreferenceFragment.class;
        } else if (identifier.equals("PREFS_EXPORT_S88")) {
            preferenceActivityClass = ExportS88PreferenceFragment.class;
        } else return null;
        return preferenceActivityClass.getName();
    }

    @Override
    public int getDatabaseVersion() {
        return 1111;
    }

    @Override
    public int getMinDatabaseVersion() {
        return 1001;
    }

    @Override
    public Field[] getFields() {
        // Reflection over the generated R.string class returns one public static int field for
        // each string resource in this package's R.
        return R.string.class.getFields();
    }

    /**
     * Header fragments are given as literal class-name strings, so they must stay in step with the
     * classes named in getPreferenceKey. Import comes first, then export and secretary only for a
     * non-default profile, in the same order and under the same condition as addBackupPreference.
     */
    @Override
    @TargetApi(11)
    public void addHeaders(List<PreferenceActivity.Header> target, Context context) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = "com.service.reports.preferences.ImportPreferenceFragment";
        header.titleRes = R.string.importReports;
        target.add(header);

        String profileName = ReportHelper.getProfileName(context);
        if (!ReportHelper.isDefaultProfileName(context, profileName)) {
            PreferenceActivity.Header header2 = new PreferenceActivity.Header();
            header2.fragment = "com.service.reports.preferences.ExportPreferenceFragment";
            header2.titleRes = R.string.exportReports;
            target.add(header2);

            PreferenceActivity.Header header3 = new PreferenceActivity.Header();
            header3.fragment = "com.service.reports.preferences.SecretaryPreferenceFragment";
            header3.titleRes = SecretaryPreference.getResTitleSecretary(context, profileName);
            target.add(header3);
        }
    }

    /**
     * Mirrors addRestorePreference: general options first, then report options.
     */
    @Override
    @TargetApi(11)
    public void addTopHeaders(List<PreferenceActivity.Header> target) {
        PreferenceActivity.Header header = new PreferenceActivity.Header();
        header.fragment = "com.service.reports.preferences.GeneralPreferenceFragment";
        header.titleRes = R.string.optionsCategory;
        target.add(header);

        PreferenceActivity.Header header2 = new PreferenceActivity.Header();
        header2.fragment = "com.service.reports.preferences.ReportsPreferenceFragment";
        header2.titleRes = R.string.reportOptionsCategory;
        target.add(header2);
    }
}
