package com.service.common;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import lib.common.util.ErrorHandler;

import java.io.File;

@TargetApi(8)
public class MyBackupAgent extends BackupAgentHelper {
	
	private String getPreferencesName() {
        // Name of the app's default shared preferences file
        return getApplicationContext().getPackageName()+"_preferences";
    }
	
	/**
	 * FileBackupHelper resolves names against getFilesDir(), so returning the database folder
	 * makes "datas" back up the database file.
	 */
	@Override
	public File getFilesDir() {
	  File path = getDatabasePath("datas");
	  return path.getParentFile();
	}

	@Override
	public void onCreate() {
		// Errors are caught too, so the agent still starts with the helpers added before the
		// failure.
		try{
			FileBackupHelper dbs = new FileBackupHelper(this, "datas");
			addHelper("dbs", dbs);
			addHelper("prefhelper", new SharedPreferencesBackupHelper(this, getPreferencesName()));
		}catch(Exception e){
			ErrorHandler.logException(e);
		} catch (Error e){
			ErrorHandler.logException(e);
		}
	}
}
