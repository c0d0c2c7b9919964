/*
 * Resolves the public Downloads directory and this app's external files root.
 */
package com.service.common.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Environment;

import java.io.File;

@TargetApi(8)
public class StorageDirs {

	public static File getDownloadsDir(Context context) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	public static File getAppFilesDir(Context context) {
		// An empty type string gives the root of the app-specific external files directory, which
		// can be null when storage is unavailable.
		return context.getExternalFilesDir("");
	}

}
