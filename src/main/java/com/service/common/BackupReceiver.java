/*
 * Handles boot, restore and import broadcasts, and offers static helpers that schedule persisted
 * jobs through JobScheduler. Boot actions hand off to the application's resetState, which opens
 * the database and updates its state. The import action writes a database backup to a fixed file
 * and reports its path back as the broadcast result. The scheduling helpers work out the delay
 * from the current time and pass it to a persisted job aimed at the given component.
 */
package com.service.common;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.service.common.db.DatabaseHelper;
import com.service.common.file.FileExportUtils;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import java.io.File;
import java.util.Calendar;

public class BackupReceiver extends BroadcastReceiver {
    /**
     * The cast requires the application class to extend CommonApplication; otherwise a
     * ClassCastException is thrown and reaches onReceive's catch.
     */
    public void restoreAfterBoot(Context context)	{
    	((CommonApplication)context.getApplicationContext()).resetState(context);
    }

	/**
	 * Builds the broadcast result: the "data" extra holds the backup file's canonical path only
	 * when the backup succeeded, and the result code is RESULT_OK in every case.
	 */
	private void handleImport(Context context, Intent intent)	{
		Bundle extras = new Bundle();

		try {
			// Without storage permission no file is written; the user sees the app label joined
			// with the missing-permission text.
			if (CommonHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE))	{
				File file = getImportFile(context);

				if (DatabaseHelper.backupToFile(context, false, false, file))	{
					extras.putString("data", file.getCanonicalPath());
				}
			}	else	{
				ErrorHandler.showMessage(context, StringUtils.joinWithLabel(context, context.getApplicationInfo().labelRes, "\n" + context.getString(StringIds.storagePermissionMissing)));
			}
		}
		catch (Exception e) {
			ErrorHandler.handleError(e, context);
		}

		// Runs after both success and caught failure, so only the presence of the "data" extra
		// marks success.
		setResult(Activity.RESULT_OK, "", extras);
	}

	/**
	 * The file name is fixed, so every import writes to and overwrites the same file in the
	 * default files directory.
	 */
	public static File getImportFile(Context context)	{
		File file = new File(FileExportUtils.getDefaultFilesDir(context), "ImportData.imp");

		return file;
	}

	/**
	 * From API 23 the class-based lookup is used; older levels use the service-name lookup and a
	 * cast.
	 */
	public static JobScheduler getJobScheduler(Context context)	{
    	JobScheduler result;

    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		result = context.getSystemService(JobScheduler.class);
    	}	else	{
    		result = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    	}

    	return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJob(Context context, int jobId, Calendar reminderTime, long latenessInMinutes, Class<?> receiver)	{
    	// Delegates with null extras, so the job carries no extras.
    	scheduleJobWithExtras(context, jobId, reminderTime, latenessInMinutes, receiver, null);
    }

    @SuppressLint("MissingPermission")
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleJobWithExtras(Context context, int jobId, Calendar reminderTime, long latenessInMinutes, Class<?> receiver, PersistableBundle persistableBundle)	{
        Calendar current = Calendar.getInstance();

        // Delay from now in milliseconds, for example a reminder 10 minutes ahead gives 600000.
        long minLatency = reminderTime.getTimeInMillis() - current.getTimeInMillis();

        ComponentName componentName = new ComponentName(context, receiver);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName);
        builder.setMinimumLatency(minLatency);
        // The deadline adds the lateness in milliseconds: with 5 minutes of lateness, 600000 + 5 *
        // 60 * 1000 = 900000.
        builder.setOverrideDeadline(minLatency + latenessInMinutes * 60 * 1000);
        // A persisted job survives a reboot; the platform requires the boot-completed permission
        // for this, which is why the lint check is suppressed.
        builder.setPersisted(true);

    	if (persistableBundle != null)	{
            builder.setExtras(persistableBundle);
    	}

        JobScheduler jobScheduler = getJobScheduler(context);

        jobScheduler.schedule(builder.build());
    }

    @Override
	public void onReceive(Context context, Intent intent) {
		try {
	    	String action = intent.getAction();

	    	// All three boot-style actions go to the same state reset.
	    	if (action.equals("android.intent.action.REBOOT") || action.equals("android.intent.action.BOOT_COMPLETED") || action.equals("com.htc.intent.action.QUICKBOOT_POWERON")) {
	    		restoreAfterBoot(context);
			}	else if (action.equals("com.service.action.RESTORE_BACKUP")) {
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				// The restore action does nothing but remove this notification.
				notificationManager.cancel(NOTIFICATION_ID);
			}	else if (action.equals("com.service.import")) {
				handleImport(context, intent);
			}
		}
		catch (Exception e) {
			ErrorHandler.handleError(e, context);
		}
	}

	/**
	 * cancel only removes a notification posted with this same id.
	 */
	private static final int NOTIFICATION_ID = 4235;
}
