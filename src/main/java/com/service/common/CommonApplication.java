/*
 * Base application class that opens the database through a subclass-supplied helper for short
 * tasks such as resetting state, refreshing the cache, checking for data and loading stored
 * credentials. Each operation opens a helper, uses it, and closes it in a finally block.
 * loadSecurityState copies credentials into preferences, then starts a background task that checks
 * whether a restore is needed and updates state and cache. When that task finishes, the listener
 * is told if a restore is needed and access is checked on the activity. Subclasses supply the
 * database name, versions, preference wiring and helper creation.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.service.common.db.DatabaseHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;

import lib.common.util.ErrorHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class CommonApplication extends Application {
	private DatabaseHelper database = null;

	/**
	 * Holds the activity and listener only through weak references, so a finished or destroyed
	 * activity can be collected while the task is running; onPostExecute skips whichever has been
	 * cleared.
	 */
	protected class PermissionCheckTask extends AsyncTask<Void, Void, Boolean>	{
		private final WeakReference<Activity> activityRef;
		private final WeakReference<DatabaseHelper.ActionListener> listenerRef;

		public PermissionCheckTask(Activity activity, DatabaseHelper.ActionListener listener)	{
			activityRef = new WeakReference<>(activity);
			listenerRef = new WeakReference<>(listener);
		}

	    @Override
	    protected Boolean doInBackground(Void... params) {
	    	boolean restoreState = false;

	    	if (activityRef != null)	{
	    		Activity activity = activityRef.get();

	    		if (activity != null)	{
	        		DatabaseHelper database = null;

	    			try {
	    				database = openDatabase(activity, false);
	                	// When a restore is needed, the contacts permission check is skipped and
	                	// true is returned.
	                	if (database.needsRestore())	{
	                		restoreState = true;
	                	}	else	{
		                	if (database.needsContactsPermission())	{
			    				CommonHelper.checkPermissions(activity, 24219, Manifest.permission.READ_CONTACTS);
		                	}
	                	}

			            // State and cache are updated in both branches, including when a restore
			            // is needed.
			            database.updateState();

			            database.updateCache();
	    			}
	    			catch (SQLException e) {
	    				ErrorHandler.handleError(e, activity);
	    			}
	    			finally {
	    				if (database != null)	{
	    					database.close();
	    				}
	    			}
	    		}
	    	}

	    	// Also false when the activity was already collected, in which case no database work
	    	// ran.
	    	return restoreState;
	    }

	    @Override
	    protected void onPostExecute(Boolean restoreState)	{
	    	if (listenerRef != null)	{
	    		DatabaseHelper.ActionListener listener = listenerRef.get();

	    		if (listener != null)	{
	    			// The listener hears only about a needed restore; nothing is called when none
	    			// is needed.
	    			if (restoreState)
	    				listener.onRestoreNeeded();
	    		}
	    	}

			if (activityRef != null)	{
	    		Activity activity = activityRef.get();

	    		if (activity != null)	{
	    			// Runs whether or not a restore was reported, and after that callback.
	    			AuthenticationActivity.checkAccess(activity);
	    		}
			}
	    }
	}

	public static void shareAppLink(Context context)	{
		// The shared text is a store link built from this app's package name, placed after a
		// newline.
		String extraText = "\n" + "https://play.google.com/store/apps/details?id=" + context.getPackageName();

		ErrorHandler.shareText(context, StringIds.shareTitle, context.getString(context.getApplicationInfo().labelRes), extraText);
	}

	/**
	 * Overridable hook; by default shares the store link.
	 */
	public void shareApp(Context context)	{
		shareAppLink(context);
	}

	public abstract String getDatabaseName();
	public abstract int getDatabaseVersion();
	public abstract int getMinDatabaseVersion();
	public abstract PreferenceBase createPreference(PreferenceActivity activity, String prefKey);
	public abstract Field[] getFields();

	public abstract PreferenceFragmentBase createPreferenceFragment(String prefKey);

	public abstract String getPreferenceKey(String prefKey);
	public abstract String getPasswordKey();

	public abstract void addHeaders(List<PreferenceActivity.Header> target, Context context);
	/**
	 * Default does nothing, so subclasses add extra preferences only when they need them.
	 */
	public void addPreferences(Context context, PreferenceCategory category, PreferenceScreen preferenceScreen)	{}
	public abstract void addTopHeaders(List<PreferenceActivity.Header> target);
	public abstract void addRestorePreference(PreferenceScreen category, Activity activity, Class<?> backupClass, Preference.OnPreferenceClickListener preferenceDefaultListener);
	public abstract void addBackupPreference(PreferenceScreen category, Activity activity, Class<?> backupClass, Preference.OnPreferenceClickListener preferenceDefaultListener);

	/**
	 * Every caller in this class closes the returned helper in finally, so ownership passes to the
	 * caller on each call.
	 */
	public abstract DatabaseHelper openDatabase(Context context, boolean update);

	public void closeDatabase()	{
		if (database != null)	{
			database.close();

			database = null;
		}
	}

	/**
	 * Opens with update set to true; failures are only logged, not shown.
	 */
	public void resetState(final Context context)	{
		DatabaseHelper database = null;

		try {
			database = openDatabase(context, true);

			database.updateState();
		}
		catch (SQLException e) {
			ErrorHandler.logException(e, context);
		}
		finally {
			if (database != null)	{
				database.close();
			}
		}
	}

	/**
	 * Same as resetState but also rebuilds the cache, always after the state update.
	 */
	public void refreshCache(final Context context)	{
		DatabaseHelper database = null;

		try {
			database = openDatabase(context, true);

			database.updateState();

			database.updateCache();
		}
		catch (SQLException e) {
			ErrorHandler.logException(e, context);
		}
		finally {
			if (database != null)	{
				database.close();
			}
		}
	}

	// Copies the stored credentials into the authentication preferences, then runs the permission check.
	public void loadSecurityState(final Activity activity, final DatabaseHelper.ActionListener listener) {
        DatabaseHelper database = null;

		Cursor cursor = null;

		try {
			database = openDatabase(activity, true);

			cursor = database.queryCredentials();

			if (cursor != null)	{
				// isFirst is true only when the cursor already sits on its first row, so the copy
				// runs only if the query left it there.
				if (cursor.isFirst())	{
					String salt = cursor.getString(cursor.getColumnIndex("Salt"));
					String password = cursor.getString(cursor.getColumnIndex("Password"));

					SharedPreferences sharedPreferences = AuthenticationActivity.getPinPreferences(activity);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					editor.putString("password", password);
					editor.putString("salt", salt);
					// Only the primary credentials set this flag; the secondary copy below does
					// not.
					editor.putBoolean("needFirstPin", true);

					// commit writes synchronously, so the values are stored before the permission
					// task starts.
					editor.commit();
				}
			}

			// The first cursor must be closed here because the variable is reused; the finally
			// block only closes the second one.
			if (cursor != null)	{
				cursor.close();
			}

			cursor = database.querySecondaryCredentials();

			if (cursor != null)	{
				if (cursor.isFirst())	{
					String salt = cursor.getString(cursor.getColumnIndex("Salt"));
					String password = cursor.getString(cursor.getColumnIndex("Password"));

					SharedPreferences sharedPreferences = AuthenticationActivity.getPasswordPreferences(activity);
					SharedPreferences.Editor editor = sharedPreferences.edit();

					editor.putString("password", password);
					editor.putString("salt", salt);

					editor.commit();
				}
			}
		}
		catch (SQLException e) {
			ErrorHandler.handleError(e, activity);
		}
		finally {
			if (cursor != null)	{
				cursor.close();
			}

			if (database != null)	{
				database.close();
			}
		}

		(new PermissionCheckTask(activity, listener)).execute();

		// onLoaded fires right after the task starts, so it always comes before onRestoreNeeded
		// and the access check, which wait for the background work.
		if (listener != null)	{
			listener.onLoaded();
		}
	}

	/**
	 * Returns false both when the database has no data and when opening or querying throws
	 * SQLException.
	 */
	public boolean checkDatabase(final Context context)	{
		boolean dataLoaded = false;

		DatabaseHelper db = null;

		try {
			db = openDatabase(context, true);

			dataLoaded = db.hasData();
		}
		catch (SQLException e) {
			ErrorHandler.logException(e, context);
		}
		finally {
			if (db != null)	{
				db.close();
			}
		}

		return dataLoaded;
	}
}
