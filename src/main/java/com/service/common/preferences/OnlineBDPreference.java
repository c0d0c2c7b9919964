/*
 * Wires the account checkbox and the clear entry of the online backup screen, for an activity host
 * or a fragment host. Ticking the box never ticks it directly: it starts the Drive sign-in. The
 * sign-in result, forwarded to onActivityResult, saves the e-mail and starts a Drive check through
 * checkAccount. A recovery result runs that check again with the stored e-mail.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.service.common.CommonHelper;
import com.service.common.drive.DriveBackup;

/**
 * Wires the online backup screen ("PREFS_ONLINEBD"): ticking the account setting
 * (prefDBOnlineAccountDefault) signs an account in, keeps its e-mail (prefAccounDefault) and ticks
 * the setting once Drive answers; deleting all online backups. The automatic backup
 * (prefDBOnlineBackupAuto) and restore menu (prefDBOnlineRestoreMenu) checkboxes are read by
 * DatabaseHelper and CommonHelper.
 */
public class OnlineBDPreference extends PreferenceBase {
    public static final String KEY_prefDBOnlineAccountDefault = "prefDBOnlineAccountDefault";
    /**
     * Holds the signed-in e-mail, which is shown as the summary while the box is ticked.
     */
    private static final String KEY_prefAccounDefault = "prefAccounDefault";
    private static final int REQUEST_SIGN_IN = 1008;
    // DriveBackup.refreshPreference starts the grant screen with this code
    private static final int REQUEST_RECOVERY = 1009;
    private CheckBoxPreference prefAccount;

    public OnlineBDPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public OnlineBDPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    private void LoadPreferences() {
        // The screen XML must define this key as a CheckBoxPreference, or the cast or the next
        // line fails.
        prefAccount = (CheckBoxPreference) findPreference(KEY_prefDBOnlineAccountDefault);
        prefAccount.setSummaryOn(getSharedPreferences().getString(KEY_prefAccounDefault, ""));
        prefAccount.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unticking is accepted at once and starts nothing.
                if (!(Boolean) newValue)
                    return true;
                // ticked by refreshPreference once Drive answers
                startActivityForResult(DriveBackup.getSignInIntentAppData(mContext), REQUEST_SIGN_IN);
                // Returning false keeps the box unticked while the sign-in runs.
                return false;
            }
        });

        findPreference("prefDBOnlineClear").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The backups are cleared only after the user confirms in a dialog titled with
                // this entry's title.
                CommonHelper.showInfoDialog(mActivity, preference.getTitle().toString(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DriveBackup(mActivity).clearBackups();
                    }
                });
                return true;
            }
        });
    }

    private void checkAccount(String email) {
        DriveBackup driveBackup = new DriveBackup(mActivity);
        driveBackup.setAccountAndCheck(email);
        // The box is disabled while the check runs, so it cannot be toggled again meanwhile.
        prefAccount.setEnabled(false);
        driveBackup.refreshPreference(prefAccount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled sign-in or grant screen changes nothing, so the box stays as it was.
        if (resultCode != Activity.RESULT_OK)
            return;
        if (requestCode == REQUEST_SIGN_IN) {
            String email = DriveBackup.getAccountEmail(mContext, data);
            // If the sign-in result gives no e-mail, nothing is saved or checked.
            if (email != null) {
                saveSettings(KEY_prefAccounDefault, email);
                prefAccount.setSummaryOn(email);
                checkAccount(email);
            }
        } else if (requestCode == REQUEST_RECOVERY) {
            checkAccount(getSharedPreferences().getString(KEY_prefAccounDefault, ""));
        }
    }
}
