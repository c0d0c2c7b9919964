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
	 * The name DatabaseHelper opens the database under: the database_name string, or "datas"
	 * when it is empty.
	 */
	private String getDatabaseFileName() {
		String name = getString(ResIdsC.databaseFileName);
		return name.length() == 0 ? "datas" : name;
	}

	/**
	 * FileBackupHelper resolves names against getFilesDir(), so returning the database folder
	 * makes the database file name back up the database file.
	 */
	@Override
	public File getFilesDir() {
	  File path = getDatabasePath(getDatabaseFileName());
	  return path.getParentFile();
	}

	@Override
	public void onCreate() {
		// Errors are caught too, so the agent still starts with the helpers added before the
		// failure.
		try{
			FileBackupHelper dbs = new FileBackupHelper(this, getDatabaseFileName());
			addHelper("dbs", dbs);
			addHelper("prefhelper", new SharedPreferencesBackupHelper(this, getPreferencesName()));
		}catch(Exception e){
			ErrorHandler.logException(e);
		} catch (Error e){
			ErrorHandler.logException(e);
		}
	}
}
