/*
 * Hosts one settings screen in header mode, in the same way MainPreferencesBase does in activity
 * mode. It keeps the PreferenceBase helper that a subclass creates and forwards results,
 * permission results, state saving and destroy to it, and skips each forward while the helper is
 * null.
 */
package com.service.common.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * A settings screen in header mode: subclasses load their XML in onCreate and create the
 * PreferenceBase helper that wires it; the callbacks are forwarded to that helper.
 */
@SuppressWarnings("deprecation")
public class PreferenceFragmentBase extends PreferenceFragment {
    protected PreferenceBase preference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreate, so the helper a subclass builds there already
        // exists when its saved state is restored.
        if (savedInstanceState != null && preference != null) {
            preference.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (preference != null) {
            preference.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (preference != null) {
            preference.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (preference != null) {
            preference.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroy() {
        if (preference != null) {
            // The helper is closed before the fragment's own teardown.
            preference.close();
        }
        super.onDestroy();
    }
}
