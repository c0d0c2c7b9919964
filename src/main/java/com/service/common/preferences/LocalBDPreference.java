/*
 * A PreferenceBase subclass is built per settings screen, and its constructor attaches one click
 * listener per entry. Folder picking goes through FileListActivity and returns in
 * onActivityResult. The address is edited in a text dialog that answers through onOkClicked.
 * Backup, e-mail and restore go to DatabaseHelper with a request code. When DatabaseHelper has to
 * ask for a permission, onRequestPermissionsResult repeats the same call once access is granted.
 * The prefFolder and prefEmailSending fields are kept so that their summaries can be updated when
 * a result arrives.
 */
package com.service.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.service.common.CommonHelper;
import com.service.common.FileListActivity;
import com.service.common.db.DatabaseHelper;
import com.service.common.file.FileExportUtils;

/**
 * Wires the local backup screen ("PREFS_LOCALBD"): the backup folder, backing up now, sending the
 * backup by e-mail to a saved address, and restoring it. The automatic backup checkbox
 * (prefDBLocalBackupAuto) is read by DatabaseHelper.
 */
public class LocalBDPreference extends PreferenceBase implements CommonHelper.TextInputCallback {
    public static final String KEY_prefDBLocalFolder = "prefDBLocalFolder";
    public static final String KEY_prefDBEmailSending = "prefDBEmailSending";
    /**
     * The four request codes are distinct, so one activity can route results and permission
     * answers back to the right action.
     */
    private static final int GET_FOLDER = 4000;
    private static final int REQUEST_BACKUP = 4001;
    private static final int REQUEST_SEND_EMAIL = 4002;
    private static final int REQUEST_RESTORE = 4003;
    private Preference prefFolder;
    private Preference prefEmailSending;

    public LocalBDPreference(PreferenceActivity activity) {
        super(activity);
        LoadPreferences();
    }

    public LocalBDPreference(PreferenceFragment fragment) {
        super(fragment);
        LoadPreferences();
    }

    /**
     * The address a backup e-mail goes to; empty when none was saved.
     */
    public static String GetDefaultEmailSending(Context context) {
        // Reads the default SharedPreferences directly, so it works without a preference screen.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefDBEmailSending, "");
    }

    private void LoadPreferences() {
        prefFolder = findPreference(KEY_prefDBLocalFolder);
        // The summary starts as the current backup folder and is also the folder the picker opens
        // in.
        prefFolder.setSummary(FileExportUtils.getDbBackupDir(mContext).getAbsolutePath());
        prefFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(mContext, FileListActivity.class);
                // Passing -1 as the filter makes FileListActivity pick a folder and show its
                // select item.
                intent.putExtra("DefaultFolder", preference.getSummary().toString());
                intent.putExtra("FilterTypeFile", -1);
                startActivityForResult(intent, GET_FOLDER);
                return true;
            }
        });

        findPreference("prefDBBackup").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // REQUEST_BACKUP is passed so that a permission prompt returns here and the backup
                // can be started again.
                DatabaseHelper.backupWithPermission(mActivity, REQUEST_BACKUP, true);
                return true;
            }
        });

        prefEmailSending = findPreference(KEY_prefDBEmailSending);
        prefEmailSending.setSummary(GetDefaultEmailSending(mContext));
        prefEmailSending.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Tag 0 is the only tag this class uses, so onOkClicked ignores it.
                CommonHelper.showInputDialogDefault(GetDefaultEmailSending(mContext), preference.getTitle().toString(), "", mActivity, 0, LocalBDPreference.this);
                return true;
            }
        });

        findPreference("prefDBSendEmail").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                DatabaseHelper.emailBackup(mActivity, REQUEST_SEND_EMAIL);
                return true;
            }
        });

        findPreference("prefDBRestore").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                restore();
                return true;
            }
        });
    }

    private void restore() {
        // Passes the activity as the listener only when it implements ActionListener, otherwise
        // null.
        if (mActivity instanceof DatabaseHelper.ActionListener) {
            DatabaseHelper.confirmRestoreDefault(mActivity, (DatabaseHelper.ActionListener) mActivity, REQUEST_RESTORE);
        } else {
            DatabaseHelper.confirmRestoreDefault(mActivity, null, REQUEST_RESTORE);
        }
    }

    @Override
    public void onOkClicked(int tag, String text) {
        // The summary and the stored value are updated together, so the screen and
        // GetDefaultEmailSending agree; an empty text clears both.
        prefEmailSending.setSummary(text);
        saveSettings(KEY_prefDBEmailSending, text);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the picker returns RESULT_CANCELLED and leaves the folder unchanged.
        if (requestCode == GET_FOLDER && resultCode == Activity.RESULT_OK) {
            // The path comes from the "FileName" extra that FileListActivity sets in
            // finishWithPath.
            String folder = data.getStringExtra("FileName");
            saveSettings(KEY_prefDBLocalFolder, folder);
            prefFolder.setSummary(folder);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When any permission is refused, nothing is retried.
        if (!CommonHelper.checkPermissionsResult(mActivity, grantResults))
            return;
        // Each case repeats the exact call that asked for the permission, so the user does not
        // have to tap the entry again.
        switch (requestCode) {
            case REQUEST_BACKUP:
                DatabaseHelper.backupWithPermission(mActivity, REQUEST_BACKUP, true);
                break;
            case REQUEST_SEND_EMAIL:
                DatabaseHelper.emailBackup(mActivity, REQUEST_SEND_EMAIL);
                break;
            case REQUEST_RESTORE:
                restore();
                break;
        }
    }
}
