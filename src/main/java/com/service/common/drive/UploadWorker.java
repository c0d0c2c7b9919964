/*
 * Background work job that scans the app's internal files directory for names beginning with
 * "backup@" and hands each match to DriveBackup.uploadFileAndDelete, for an account taken from the
 * file name. doWork returns success only when every matching upload returned true. Any exception
 * aborts the scan, goes to ErrorHandler and yields failure.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import lib.common.util.ErrorHandler;

import java.io.File;

public class UploadWorker extends Worker {

	public UploadWorker(Context context, WorkerParameters params) {
		super(context, params);
	}

	// Backup file names carry the account name after the '@'
	private static boolean uploadFile(Context context, File file) {
		String[] fileNameArray = file.getName().split("@");
		String accountEmail = fileNameArray[1] + "@gmail.com";
		DriveBackup driveBackup = new DriveBackup(context, accountEmail);
		return driveBackup.uploadFileAndDelete(file);
	}

	@Override
	public ListenableWorker.Result doWork() {
		Context context = getApplicationContext();
		return uploadBackups(context) ? ListenableWorker.Result.success() : ListenableWorker.Result.failure();
	}

	public boolean uploadBackups(Context context) {
		boolean allUploadsSuccessful = true;
		try {
			// If listFiles returns null, the loop throws and the catch returns false.
			for (File temp : context.getFilesDir().listFiles()) {
				String name = temp.getName();
				// A failed upload only clears the flag, so the remaining files are still tried.
				if (name.startsWith("backup@")
						&& !uploadFile(context, temp)) {
					allUploadsSuccessful = false;
				}
			}
		} catch (Exception e) {
			ErrorHandler.handleError(e, context);
			return false;
		}
		return allUploadsSuccessful;
	}

}
