/*
 * Returns the platform's public Documents directory on shared storage; DIRECTORY_DOCUMENTS exists
 * only from KitKat, hence the TargetApi mark.
 */
package com.service.common.file;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class PublicDocumentsDir {

	public static File getDocumentsDir(Context context) {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
	}

}
