/*
 * A PreferenceBase subclass is built for the activity or fragment that shows the settings, and its
 * constructor attaches the language listener at once. The date format part is static and needs
 * only a Context, so date code can call getDateFormatPattern or getDateFormatOrder without a
 * preference screen. Both read the KEY_prefConfDateFormat value from the default SharedPreferences
 * on each call.
 */
package com.service.common.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.service.common.CommonHelper;

/**
 * Wires the language and date-format entries of the settings root screen, and gives the date
 * format the user chose to DateUtils.
 */
public class LanguagePreference extends PreferenceBase {
    public static final String KEY_prefConflanguage = "prefConflanguage";
    public static final String KEY_prefConfDateFormat = "prefConfDateFormat";

    public LanguagePreference(PreferenceActivity activity) {
        super(activity);
        // Runs after super(), so the base class has set up findPreference and mActivity before
        // they are used.
        LoadPreferences();
    }

    public LanguagePreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        // The entry with this key must exist on the screen and be a ListPreference, or the cast or
        // the listener call fails.
        ListPreference prefLanguage = (ListPreference) findPreference(KEY_prefConflanguage);
        prefLanguage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new locale applies to screens opened from now on; this one is rebuilt.
                CommonHelper.applyLocale(mActivity, (String) newValue);
                mActivity.recreate();
                // Returning true lets the preference store the new value.
                return true;
            }
        });
    }

    /**
     * The SimpleDateFormat pattern the user chose, or null to follow the system format.
     */
    public static String getDateFormatPattern(Context context) {
        String pattern = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefConfDateFormat, "");
        // An unset or empty setting gives null, which getDateFormatOrder treats as "use the system
        // order".
        return pattern.length() == 0 ? null : pattern;
    }

    /**
     * The order of day ('d'), month ('M') and year ('y') in the chosen format, or in the system
     * format when none is chosen.
     */
    public static char[] getDateFormatOrder(Context context) {
        String pattern = getDateFormatPattern(context);
        if (pattern == null) {
            return DateFormat.getDateFormatOrder(context);
        }
        StringBuilder order = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            // Keeps only the first occurrence of each letter, so "dd/MM/yyyy" gives d, M, y and
            // "yyyy-MM-dd" gives y, M, d.
            if ((c == 'd' || c == 'M' || c == 'y') && order.indexOf(String.valueOf(c)) < 0) {
                order.append(c);
            }
        }
        // A pattern with none of the three letters gives an empty array.
        return order.toString().toCharArray();
    }
}
