/*
 * Sets up the export settings screen: it inflates preferences_export, then stores an
 * ExportPreference built on this fragment in the inherited preference field.
 */
package com.service.reports.preferences;

import android.os.Bundle;

import com.service.common.preferences.PreferenceFragmentBase;
import com.service.reports.R;

public class ExportPreferenceFragment extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_export);
        preference = new ExportPreference(this);
    }
}
