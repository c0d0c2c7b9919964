/*
 * Builds the Documents, Download and Service folder paths directly under the root of shared
 * external storage. Only the Service folder is passed to FileExportUtils.ensureDirExists before it
 * is returned.
 */
package com.service.common.file;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ExternalStorageDirs {

	public static File getDocumentsFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "/Documents");
	}

	public static File getDownloadFolder(Context context) {
		return new File(Environment.getExternalStorageDirectory(), "/Download");
	}

	public static File getServiceFolder(Context context) {
		File folder = new File(Environment.getExternalStorageDirectory(), "/Service");
		FileExportUtils.ensureDirExists(folder);
		return folder;
	}

}
