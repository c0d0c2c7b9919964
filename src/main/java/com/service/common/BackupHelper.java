/*
 * Callers call initialize() once to force the class check, then create an instance per context and
 * call dataChanged() after saved data changes.
 */
package com.service.common;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * Tells Android's backup service that the app's data changed, so that MyBackupAgent runs at the
 * next backup pass. The class is loaded only where BackupManager exists: initialize() fails
 * (and the caller goes without) when it does not.
 */
public class BackupHelper {
    private final BackupManager backupManager;

    static {
        try {
            Class.forName("android.app.backup.BackupManager");
        } catch (Exception ex) {
            // A RuntimeException from a static initializer reaches the first caller as
            // ExceptionInInitializerError, and any later use of the class then fails with
            // NoClassDefFoundError.
            throw new RuntimeException(ex);
        }
    }

    /** Loads the class, which throws when the backup service is not available. */
    public static void initialize() {
    }

    public BackupHelper(Context context) {
        backupManager = new BackupManager(context);
    }

    public void dataChanged() {
        backupManager.dataChanged();
    }
}
