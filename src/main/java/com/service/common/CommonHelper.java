/*
 * Static helpers shared by the app's screens: permission requests, parsing of widget values and
 * change checks against Bundle snapshots, name formatting, text-input and group-editing dialogs,
 * locale and toolbar setup, and a chain of startup prompts. Startup runs through
 * showPromoIfNeeded. It records install and version state, then tries the online-backup prompt,
 * the requested app promos in order and finally a rate prompt, stopping at the first dialog shown.
 * These prompts share default SharedPreferences keys: per-prompt timestamps and done flags, plus
 * one day stamp that lets at most one gated prompt appear per calendar day. Update and review
 * calls go through Play Core managers, which the static fields can replace.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.service.common.db.DatabaseHelper;
import com.service.common.phone.PhoneLocaleResolver;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.MainPreferencesBaseHeader;
import com.service.common.widgets.ContactAutoComplete;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.common.widgets.EditTextDate;
import com.service.common.widgets.MyToolbar;
import com.service.common.widgets.PhoneContactAutoComplete;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class CommonHelper
{

	public static interface ViewBinder
	{
		void bindView(View view);
	}

	/**
	 * Database lifecycle hooks: one runs when the database is opened, one creates the schema for
	 * the given version, and migrate returns a boolean for an oldVersion to newVersion step.
	 */
	public static interface DatabaseCallback
	{

		void onOpenDatabase(SQLiteDatabase db);

		void onCreateSchema(SQLiteDatabase db, int version);

		boolean migrate(SQLiteDatabase db, int oldVersion, int newVersion);
	}

	/**
	 * Group selection for list queries. Three ids are reserved: -2 means all groups, -3 the
	 * no-group view and 0 the default group; any other id is a regular group row.
	 * appendSelectionWith and addSelectionArgs must be used together, because each '?' the first
	 * writes is bound by a value the second adds, in the same order.
	 */
	public static class GroupFilter
	{
		public long id;
		/**
		 * name is what toString shows, for example in a spinner. fullName equals name in the two-
		 * and three-argument constructors that take only a name, and stays null with the id-only
		 * constructor.
		 */
		private String name, fullName;
		private boolean disabled = false;

		/**
		 * Leaves name and fullName null, so toString returns null for such a filter.
		 */
		public GroupFilter(long id)
		{
			this.id = id;
		}

		public GroupFilter(long id, String name)
		{
			this(id, name, name);
		}

		public GroupFilter(long id, String name, String fullName)
		{
			this.id = id;
			this.name = name;
			this.fullName = fullName;
		}

		/**
		 * Delegates first and sets the disabled flag afterwards, so fullName equals name here.
		 */
		public GroupFilter(long id, String name, boolean disabled)
		{
			this(id, name, name);
			this.disabled = disabled;
		}

		public boolean isAllGroups()
		{
			return id == -2L;
		}

		public String getFullName()
		{
			return fullName;
		}

		public boolean isNoGroup()
		{
			return id == -3L;
		}

		public boolean isDisabled()
		{
			return disabled;
		}

		public boolean isDefaultGroup()
		{
			return id == 0;
		}

		/**
		 * Maps the three reserved ids to 0 so callers can store a plain id: -2, -3 and 0 all give
		 * 0, while 14 gives 14.
		 */
		public long getIdOrZero()
		{
			if (isAllGroups() || isDefaultGroup() || isNoGroup())
				return 0;
			return id;
		}

		public boolean isRegularGroup()
		{
			return !isDefaultGroup() && !isAllGroups() && !isNoGroup();
		}

		/**
		 * Adds the bound values in placeholder order. First comes the Disabled flag, "1" for the
		 * no-group filter and "0" otherwise (via booleanToString). Then the id follows, only for a
		 * regular group, matching the second '?' that appendSelectionWith writes.
		 */
		public void addSelectionArgs(List<String> list)
		{
			list.add(CommonHelper.booleanToString(isNoGroup()));
			if (isRegularGroup())
				list.add(String.valueOf(id));
		}

		public void appendSelection(StringBuilder sel, String prefix)
		{
			appendSelectionWith(sel, prefix, "idGroup");
		}

		/**
		 * Example with prefix "c" and column "idGroup": regular group 5 gives " AND c.Disabled=?
		 * AND c.idGroup=?" with args ["0","5"]. The default group gives " AND c.Disabled=? AND
		 * c.idGroup Is Null" with ["0"]. All groups gives only the Disabled test with ["0"], and
		 * no-group the same test with ["1"]. prefix and groupColumn are concatenated as written,
		 * so they must be plain SQL identifiers.
		 */
		public void appendSelectionWith(StringBuilder sel, String prefix, String groupColumn)
		{
			sel.append(" AND ").append(prefix).append(".").append("Disabled").append('=').append("?");
			if (isDefaultGroup())
				sel.append(" AND ").append(prefix).append(".").append(groupColumn).append(" Is Null");
			else if (!isAllGroups() && !isNoGroup())
				sel.append(" AND ").append(prefix).append(".")
						.append(groupColumn).append("=").append("?");
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	public static int getSdkVersion()
	{
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Loads the resource through the deprecated Resources.getDrawable. An inactive state is faded
	 * by applyDisabledAlpha; active icons come back as loaded.
	 */
	public static Drawable getTintedDrawable(Context context, int resId, boolean isActiveState)
	{
		Drawable icon = context.getResources().getDrawable(resId);
		applyDisabledAlpha(icon, isActiveState);
		return icon;
	}

	/**
	 * Context.getColor exists only from API 23, so older devices fall back to the deprecated
	 * Resources.getColor.
	 */
	public static int getColorCompat(Context context, int colorResId)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return context.getColor(colorResId);
		return context.getResources().getColor(colorResId);
	}

	public static boolean supportsOpenGlEs2(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// 0x20000 is OpenGL ES 2.0
		return activityManager.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
	}

	/**
	 * Shared body of the three checkPermissions variants. Below API 23 permissions are granted at
	 * install, so it returns true. Otherwise it collects the ungranted names and returns false if
	 * any remain, after possibly requesting them. The request goes through the preference fragment
	 * if one is given, else the support fragment, else the activity, so the answer arrives in that
	 * object's onRequestPermissionsResult with keyId as request code.
	 */
	private static boolean checkPermissionsInner(Activity context, Fragment permFragment,
	                                             PreferenceFragment fragment, int keyId, String... permissions)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			List<String> finalPermissions = new ArrayList<String>();

			for (String permissionName : permissions)
			{
				boolean hasPermission = context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
				if (hasPermission)
					continue;
				finalPermissions.add(permissionName);
			}

			if (finalPermissions.size() > 0)
			{
				// A keyId of -1 turns the call into a pure check: it returns false without
				// prompting.
				if (keyId != -1)
				{
					boolean showRationalDialog = false;
					for (String finalPermission : finalPermissions)
					{
						if (context.shouldShowRequestPermissionRationale(finalPermission))
							showRationalDialog = true;
					}

					// One message covers the whole set: a single permission for which the system
					// wants a rationale is enough to show it.
					if (showRationalDialog)
						ErrorHandler.showMessage(context, R.string.warningGrantMorePermission);

					String[] permissionsArray = finalPermissions.toArray(new String[0]);
					if (fragment != null)
						fragment.requestPermissions(permissionsArray, keyId);
					else if (permFragment != null)
						permFragment.requestPermissions(permissionsArray, keyId);
					else
						context.requestPermissions(permissionsArray, keyId);
				}
				return false;
			}
		}

		return true;
	}

	/**
	 * Checks if we have all the required permissions. If not, requests them.
	 *
	 * @param activity      we to request permissions for
	 */
	public static boolean checkPermissions(Activity activity, int keyId, String... permissions)
	{
		return checkPermissionsInner(activity, null, null, keyId, permissions);
	}

	/**
	 * Checks if we have all the required permissions. If not, requests them.
	 *
	 * @param fragment      fragment to request permissions for
	 */
	public static boolean checkPermissionsFragment(Activity context, PreferenceFragment fragment,
	                                               int requestCode, String... permissions)
	{
		return checkPermissionsInner(context, null, fragment, requestCode, permissions);
	}

	/**
	 * Checks if we have all the required permissions. If not, requests them.
	 *
	 * @param activity      we to request permissions for
	 */
	public static boolean checkPermissionsSupport(Activity activity,
	                                              Fragment support, int keyId, String... permissions)
	{
		return checkPermissionsInner(activity, support, null, keyId, permissions);
	}

	/**
	 * Checks the result of a permission request and shows a message if it was denied.
	 *
	 * @return true if the first permission was granted.
	 */
	public static boolean checkPermissionsResult(Activity context, int[] grantResults)
	{
		// If request is cancelled, the result arrays are empty.
		if (grantResults.length == 0)
			return false;

		if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			ErrorHandler.showMessage(context, R.string.warningNoPermission);
			return false;
		}

		return true;
	}

	public static int boolToInt(boolean value)
	{
		return value ? 1 : 0;
	}

	public static boolean isOne(int value)
	{
		return value == 1;
	}

	/**
	 * @return 0 or 1 depending on checked state
	 */
	public static int checkboxToInt(CheckBox checkBox)
	{
		boolean checked = checkBox.isChecked();
		boolToInt(checked);
		return checked ? 1 : 0;
	}

	/**
	 * Empty means zero characters. On failure the error text is set on the field, and focus moves
	 * there only if requestFocus is true. On success the error is cleared, so a repeat call after
	 * the user types removes the old marker.
	 */
	public static boolean validateRequired(EditText editText, Context context, boolean requestFocus)
	{
		if (editText.getText().length() == 0)
		{
			editText.setError(context.getString(R.string.warningRequiredField));
			if (requestFocus)
				editText.requestFocus();
			return false;
		}
		editText.setError(null);
		return true;
	}

	/**
	 * Points at the store's web details page for the package; with ACTION_VIEW, either the store
	 * app or a browser can handle it.
	 */
	public static Intent getStoreIntent(String packageName)
	{
		return new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://play.google.com/store/apps/details?id=" + packageName));
	}

	public static String formatTwoFields(Context context, EditText text1, EditText text2)
	{
		return formatTwoStrings(context, text1.getText().toString(), text2.getText().toString());
	}

	/**
	 * Appends "..." to the current title; the null check lets callers pass the result of a menu
	 * lookup that found nothing.
	 */
	public static void markNew(MenuItem menuItem)
	{
		if (menuItem != null)
			menuItem.setTitle(menuItem.getTitle().toString() + "...");
	}

	/**
	 * Passes null as the middle part, so the result is just the two strings in the configured name
	 * order.
	 */
	public static String formatTwoStrings(Context context, String text1, String text2)
	{
		return formatThreeStrings(context, text1, null, text2);
	}

	public static String formatThreeFields(Context context, EditText text1, EditText text2, EditText text3)
	{
		return formatThreeStrings(context, text1.getText().toString(), text2.getText().toString(), text3.getText().toString());
	}

	/**
	 * Joins up to three name parts with single spaces and skips the empty ones. The order is
	 * text1, text2, text3, or reversed when DatabaseHelper.isLastNameFirst holds. The final trim
	 * removes the leading space left when the first part is empty. Example: text1 "Ann", text2
	 * null and text3 "Lee" give "Ann Lee", or "Lee Ann" in last-name-first order.
	 */
	public static String formatThreeStrings(Context context, String text1, String text2, String text3)
	{
		StringBuilder builder = new StringBuilder();
		if (DatabaseHelper.isLastNameFirst(context))
		{
			if (!StringUtils.isEmpty(text3))
			{
				builder.append(text3);
			}
			if (!StringUtils.isEmpty(text2))
			{
				builder.append(" ");
				builder.append(text2);
			}
			if (!StringUtils.isEmpty(text1))
			{
				builder.append(" ");
				builder.append(text1);
			}
		} else
		{
			if (!StringUtils.isEmpty(text1))
			{
				builder.append(text1);
			}
			if (!StringUtils.isEmpty(text2))
			{
				builder.append(" ");
				builder.append(text2);
			}
			if (!StringUtils.isEmpty(text3))
			{
				builder.append(" ");
				builder.append(text3);
			}
		}
		return builder.toString().trim();
	}

	/**
	 * Checks the store app by package name via isPackageInstalled, which also requires a
	 * launchable activity.
	 */
	public static boolean isMarketAvailable(Context context)
	{
		return isPackageInstalled(context, "com.android.vending");
	}

	public static boolean isWhatsAppInstalled(Context context)
	{
		return isPackageInstalled(context, "com.whatsapp");
	}

	/**
	 * Both preferences must be true; a missing key counts as false.
	 */
	public static boolean isOnlineRestoreMenuEnabled(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean("prefDBOnlineAccountDefault", false)
				&& prefs.getBoolean("prefDBOnlineRestoreMenu", false);
	}

	/**
	 * Both bounds are inclusive: isSdkInRange(21, 23) is true on 21, 22 and 23.
	 */
	public static boolean isSdkInRange(int minSdk, int maxSdk)
	{
		int sdk = Build.VERSION.SDK_INT;
		return sdk >= minSdk && sdk <= maxSdk;
	}

	/**
	 * True from API 8 upward.
	 */
	public static boolean isFroyoOrLater()
	{
		return getSdkVersion() > 7;
	}

	public static void hideSoftInputOnStart(Activity activity)
	{
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	/**
	 * Uses the density of the system Resources, not the context's, so the context argument does
	 * not change the result; for example 16 dp at density 3.0 gives 48.0 px. pxToDp below divides
	 * by the same value.
	 */
	public static float dpToPxFloat(Context context, float dp)
	{
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public static float pxToDp(Context context, float px)
	{
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Adding 0.5 before the int cast rounds a non-negative product to the nearest integer: density
	 * 2.75 and 10 dp give 27.5 + 0.5 = 28.0, cast to 28.
	 */
	public static int roundToInt(float val, float size)
	{
		return (int) (size * val + 0.5f);
	}

	/**
	 * The density goes in as val and the dp size as size; the product is the same either way.
	 */
	public static int dpToPxInt(Context context, float size)
	{
		return roundToInt(getDensity(context), size);
	}

	/**
	 * Same rounding as dpToPxInt, for an int size; for example 6 dp at density 2.0 gives 12.
	 */
	public static int dpToPxRounded(Context context, int size)
	{
		return scaleRound(getDensity(context), size);
	}

	public static float getDensity(Context context)
	{
		return context.getResources().getDisplayMetrics().density;
	}

	public static int scaleRound(float val, int size)
	{
		return (int) (size * val + 0.5f);
	}

	public static void doNothing(Activity activity)
	{
	}

	public static void startSettings(Activity activity)
	{
		startSettingsWithAction(activity, null);
	}

	/**
	 * Starts the activity with request code 0, so any result arrives in the calling activity's
	 * onActivityResult under that code.
	 */
	public static void startSettingsWithAction(Activity activity, String action)
	{
		final Intent intent = CommonHelper.createSettingsIntent(activity, action);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * When shouldUsePreferenceHeaders holds, the plain MainPreferencesBase screen is used.
	 * Otherwise MainPreferencesBaseHeader opens and, on API 11+, an action is mapped to a fragment
	 * name and put in ":android:show_fragment", the extra PreferenceActivity reads to open one
	 * fragment directly. The action is set on either intent, so both targets can switch on it.
	 */
	public static Intent createSettingsIntent(Context activity, String action)
	{
		Intent settingsIntent;
		if (shouldUsePreferenceHeaders(activity))
		{
			settingsIntent = new Intent(activity, MainPreferencesBase.class);
		} else
		{
			settingsIntent = new Intent(activity, MainPreferencesBaseHeader.class);
			if (action != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				String fragmentName = MainPreferencesBaseHeader.getPreferenceFragmentName(action, activity);
				settingsIntent.putExtra(":android:show_fragment", fragmentName);
			}
		}
		if (action != null)
			settingsIntent.setAction(action);
		return settingsIntent;
	}

	/**
	 * True only from API 11 on screens smaller than xlarge; older platforms and xlarge screens get
	 * false.
	 */
	public static boolean shouldUsePreferenceHeaders(Context activity)
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !isLargeScreen(activity);
	}

	/**
	 * The *Changed helpers compare a widget's current value with the snapshot stored under
	 * fieldName in a Bundle, such as one from cursorToBundle. A missing key reads as 0 here, so a
	 * spinner showing item id 0 counts as unchanged against an absent field.
	 */
	public static boolean spinnerChanged(Spinner spinner, String fieldName, Bundle value)
	{
		long spinId = spinner.getSelectedItemId();
		long tagId = value.getLong(fieldName, 0);
		return spinId != tagId;
	}

	/**
	 * A missing or null stored string becomes "", so an empty field matches an absent value.
	 */
	public static boolean textChanged(EditText editText, String fieldName, Bundle value)
	{
		String text = editText.getText().toString();
		String tagValue = StringUtils.orDefault(value.getString(fieldName), "");

		return !StringUtils.areEqual(text, tagValue);
	}

	/**
	 * An empty or unparsable field reads as 0, and so does a missing key, so that pair counts as
	 * unchanged.
	 */
	public static boolean intFieldChanged(EditText edit, String fieldName, Bundle value)
	{
		int num = parseIntField(edit);
		int tagNum = value.getInt(fieldName);
		return num != tagNum;
	}

	/**
	 * The snapshot holds an int flag where exactly 1 means checked; any other number compares as
	 * unchecked.
	 */
	public static boolean checkboxChanged(CheckBox checkBox, String fieldName, Bundle value)
	{
		boolean checked = checkBox.isChecked();
		int tagNum = value.getInt(fieldName);
		return checked != isOne(tagNum);
	}

	/**
	 * Compares by calendar day only, via isSameDay, after rebuilding the stored date from the
	 * bundle entry named fieldName.
	 */
	public static boolean isBundleValueChanged(DateUtils.CalendarDate eventDate, String fieldName, Bundle bundle)
	{
		return !eventDate.isSameDay(new DateUtils.CalendarDate(bundle, fieldName));
	}

	public static boolean dateChanged(EditTextDate eventDate, String fieldName, Bundle bundle)
	{
		return isBundleValueChanged(eventDate.getDate(), fieldName, bundle);
	}

	public static String longToString(Long nullableVal)
	{
		return nullableVal == null ? null : String.valueOf(nullableVal);
	}

	public static String integerToString(Integer val)
	{
		return val == null ? null : String.valueOf(val);
	}

	/**
	 * Produces "1" or "0", the form used for flag values in query arguments, and null for a null
	 * input.
	 */
	public static String booleanToString(Boolean boolObj)
	{
		return boolObj == null ? null : String.valueOf(boolToInt(boolObj));
	}

	public interface RefreshListener
	{
		void onRefresh();
	}

	/**
	 * Only activities that implement RefreshListener are refreshed; other activities are left
	 * alone.
	 */
	public static void notifyActivityListener(Activity activity)
	{
		if (activity instanceof RefreshListener)
		{
			((RefreshListener) activity).onRefresh();
		}
	}

	public interface GroupCreateListener
	{
		long onNewGroup(String name, View view);
	}

	/**
	 * Implementing this also requires the edit callbacks, and it makes showGroupDialog show its
	 * search button.
	 */
	public interface SearchListener extends GroupEditListener
	{
		void onSearchClick(long groupId);
	}

	public interface GroupEditListener extends GroupCreateListener
	{
		boolean onDeleteGroup(long id);

		boolean onEditGroup(long id, String name, View view);
	}

	/**
	 * Fills a group-name dialog from the given layout view, which must contain R.id.ContactName
	 * and R.id.searchContactsToolButton; R.id.hSearchKeyword is optional. For a new group, OK
	 * calls onNewGroup and the keyboard opens. For any other id, OK calls onEditGroup when the
	 * callback is a GroupEditListener, and a Delete button starts a two-step confirmation. Both OK
	 * paths then refresh a RefreshListener activity.
	 */
	public static void showGroupDialog(String name, final long groupId, final Activity activity,
	                                   final String title, View view, final GroupCreateListener callback)
	{
		// -2 marks a group that does not exist yet
		final boolean newGroup = groupId == -2L;

		final TextView nameEditText = view.findViewById(R.id.ContactName);
		TextView labelView = view.findViewById(R.id.hSearchKeyword);
		if (labelView != null)
			labelView.setText(activity.getString(R.string.hGroupName) + ":");
		nameEditText.setText(name);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(view)
				.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int i)
					{
						String groupName = nameEditText.getText().toString();
						if (newGroup)
							callback.onNewGroup(groupName, view);
						else if (callback instanceof GroupEditListener)
							((GroupEditListener) callback).onEditGroup(groupId, groupName, view);
						notifyActivityListener(activity);
					}
				}).setNegativeButton(android.R.string.cancel, null);

		// Passing "" as the format argument fills any placeholder in the delete label with
		// nothing.
		if (!newGroup)
			builder = builder.setNeutralButton(activity.getResources().getString(R.string.bDelete,
					""), new DeleteConfirmListener(activity, name, callback, groupId));

		final AlertDialog dialog = builder.create();

		if (newGroup)
		{
			showKeyboardOnDialog(dialog);
			nameEditText.requestFocus();
		}
		dialog.show();

		final ImageButton searchButton = view.findViewById(R.id.searchContactsToolButton);
		if (callback instanceof SearchListener)
		{
			searchButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					((SearchListener) callback).onSearchClick(groupId);
					// Only an edit dialog closes after a search; a create dialog stays open.
					if (!newGroup && dialog != null)
						dialog.cancel();
				}
			});
		} else
		{
			searchButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Multiplies by 86,400 seconds per day in int arithmetic; for example 7 days give 604,800.
	 */
	private static long daysToSeconds(int days)
	{
		return days * 86400;
	}

	/**
	 * Gate used by every startup prompt. First the per-prompt time must have passed: either a
	 * postpone deadline stored under oncePerDayVar or, if none is set, FirstInstall plus
	 * minTotalDays. Then today's date, written as year.month.day with Calendar's zero-based month,
	 * must differ from the shared "LastDayNews" stamp. A true answer writes that stamp, so every
	 * prompt checked later that day gets false. The per-prompt key is not changed here; only
	 * postponePrompt moves it.
	 */
	private static boolean shouldShowOncePerDay(SharedPreferences prefs, String oncePerDayVar, int minTotalDays)
	{
		long lastLong = getLastShownTime(prefs, oncePerDayVar, minTotalDays);

		if (DateUtils.currentSeconds() < lastLong)
			return false;

		Calendar calendar = Calendar.getInstance();
		int currentYear = calendar.get(Calendar.YEAR);
		int currentMonth = calendar.get(Calendar.MONTH);
		int currentDay = calendar.get(Calendar.DAY_OF_MONTH);

		String dailyTimeStr = String.valueOf(currentYear) + '.' + String.valueOf(currentMonth) +
				'.' + String.valueOf(currentDay);

		String lastDailyString = prefs.getString("LastDayNews", "");

		// at most once per day

		if (lastDailyString.equals(dailyTimeStr))
			return false;

		prefs.edit().putString("LastDayNews", dailyTimeStr).apply();

		return true;
	}

	/**
	 * Empty or unparsable text gives 0 instead of an exception.
	 */
	public static float parseFloat(String str)
	{
		return parseFloatOr(str, 0);
	}

	public static float parseFloatField(EditText numField)
	{
		return parseFloat(numField.getText().toString());
	}

	/**
	 * Float.valueOf accepts forms such as "1.5", "1e3" or "2f"; anything it rejects, such as
	 * "1,5", returns orDefault.
	 */
	public static float parseFloatOr(String str, float orDefault)
	{
		if (StringUtils.isEmpty(str))
			return orDefault;

		try
		{
			return Float.valueOf(str);
		} catch (Exception ex)
		{
			return orDefault;
		}
	}

	/**
	 * Same rules as parseFloatOr with a fixed default of 0, parsed as a double.
	 */
	public static double parseDouble(String str)
	{
		if (StringUtils.isEmpty(str))
			return 0;

		try
		{
			return Double.valueOf(str);
		} catch (Exception ex)
		{
			return 0;
		}
	}

	public static double parseDoubleField(EditText numField)
	{
		return parseDouble(numField.getText().toString());
	}

	/**
	 * Empty input gives null instead of an empty Uri.
	 */
	public static Uri parseUriOrNull(String value)
	{
		return StringUtils.isEmpty(value) ? null : Uri.parse(value);
	}

	/**
	 * @return package version code set in manifest.
	 */
	private static int getVersionCode(Context context)
	{
		// Returns 0 if the app's own package cannot be found, which makes getVersionPrefKey
		// produce "Version_0".
		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Builds a per-version preference key, for example "Version_57" for version code 57, which
	 * handleFirstLaunch uses to detect the first run of each version.
	 */
	private static String getVersionPrefKey(Context context)
	{
		return "Version_" + getVersionCode(context);
	}

	/**
	 * Wraps the context in MyDialogTheme, so inflated dialog layouts take that theme's attributes
	 * whatever the caller's theme is.
	 */
	private static LayoutInflater getInflater(Context context)
	{
		return LayoutInflater.from(new ContextThemeWrapper(context, R.style.MyDialogTheme));
	}

	/**
	 * With nothing selected, for example with an empty adapter, getSelectedItemId would give
	 * AdapterView's invalid row id (-1); this maps that case to 0.
	 */
	public static long getSelectedItemIdOrZero(Spinner accSpinner)
	{
		return accSpinner.getSelectedItem() != null
				? accSpinner.getSelectedItemId()
				: 0;
	}

	/**
	 * Row for createCategoryAdapter. An explicit title wins over the titleRes string, and
	 * substring is the optional second line. toString returns substring, which ArrayAdapter binds
	 * into text1 before getView overwrites text1 with the title.
	 */
	public static class ListItem
	{
		int titleRes;
		String title;
		String substring;

		public ListItem(int titleRes, String subElement)
		{
			this.titleRes = titleRes;
			title = null;
			this.substring = subElement;
		}

		public ListItem(int titleRes, String title, String subElement)
		{
			this.titleRes = titleRes;
			this.title = title;
			this.substring = subElement;
		}

		public int getTitleRes()
		{
			return titleRes;
		}

		public String getTitle()
		{
			return title;
		}

		@Override
		public String toString()
		{
			return substring;
		}
	}

	/**
	 * The base getView fills text1 with the item's toString. The override then sets the title (the
	 * literal title, or titleRes when title is null) and shows text2 only for a non-empty
	 * description. Visibility is set in both branches because a recycled row keeps whatever the
	 * previous item left.
	 */
	public static ArrayAdapter createCategoryAdapter(Context context, List<ListItem> categories)
	{
		final List<ListItem> savedCategories = categories;
		final Context savedContext = context;

		return new ArrayAdapter(context, R.layout.list_item_two_lines, android.R.id.text1, categories)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				View view = super.getView(position, convertView, parent);
				TextView nameView = view.findViewById(android.R.id.text1);
				TextView descrView = view.findViewById(android.R.id.text2);
				String name = savedCategories.get(position).title;
				nameView.setText(name != null
						? name
						: savedContext.getString(savedCategories.get(position).titleRes));
				String description = savedCategories.get(position).substring;
				if (StringUtils.isEmpty(description))
				{
					descrView.setVisibility(View.GONE);
				} else
				{
					descrView.setVisibility(View.VISIBLE);
					descrView.setText(description);
				}
				return view;
			}
		};
	}

	/**
	 * The cursor must have a "Name" column and the "_id" column SimpleCursorAdapter requires.
	 * Flags 0 turn off automatic requery and the content observer.
	 */
	public static SimpleCursorAdapter createCursorAdapter(Context context, Cursor cursor)
	{
		String[] from = {"Name"};
		int[] to = {android.R.id.text1};
		return new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, cursor, from, to, 0);
	}

	/**
	 * The closed spinner uses R.layout.spinner_item, while dropdown rows use the platform's
	 * single-line list item.
	 */
	public static SimpleCursorAdapter createSpinnerAdapter(Context context, Cursor cursor)
	{
		String[] from = {"Name"};
		int[] to = {android.R.id.text1};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(context, R.layout.spinner_item, cursor, from, to, 0);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		return adapter;
	}

	/**
	 * Lists group rows from the cursor. Tapping a row reads its Name and _id and opens the edit
	 * dialog; the neutral button opens an empty create dialog with id -2. The cursor is not closed
	 * here, because the adapter reads it while the dialog is open. A null cursor shows nothing,
	 * and exceptions while building the dialog go to ErrorHandler.
	 */
	public static void showCursorDialog(final Cursor cursor, final CharSequence title, final int newGroupRes,
	                                    final Activity activity, final GroupCreateListener callback)
	{
		if (cursor != null)
			try
			{
				final SimpleCursorAdapter Adapter = createCursorAdapter(activity, cursor);
				new AlertDialog.Builder(activity).setTitle(title)
						.setIcon(resolveAttributeResourceId(activity, R.attr.V4diIconAttrFlat))
						.setAdapter(Adapter, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int currentOptionIndex)
							{
								// The adapter moves the shared cursor while it draws rows, so it
								// has to be positioned on the tapped row before reading.
								cursor.moveToPosition(currentOptionIndex);
								String contactName = cursor.getString(cursor
										.getColumnIndex("Name"));
								long groupId = cursor.getLong(cursor
										.getColumnIndex("_id"));
								showGroupDialogInflated(contactName, groupId, activity,
										title.toString(), callback);
							}
						}).setNegativeButton(R.string.bClose, null)
						.setNeutralButton(newGroupRes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int position)
							{
								showGroupDialogInflated("", -2L, activity,
										activity.getString(newGroupRes), callback);
							}
						}).show();
			} catch (Exception ex)
			{
				ErrorHandler.handleError(ex, activity);
			}
	}

	public static void showCursorListDialog(Cursor cursor, int titleRes, int createRes,
	                                        Activity activity, GroupCreateListener callback)
	{
		showCursorDialog(cursor, activity.getString(titleRes), createRes, activity, callback);
	}

	public static void showGroupDialogInflated(String name, long groupId,
	                                           Activity activity, String title, GroupCreateListener callback)
	{
		View groupView = inflateLayout(activity, R.layout.dialog_group);
		showGroupDialog(name, groupId, activity, title, groupView, callback);
	}

	public static void showNewGroupDialog(Activity activity)
	{
		showNewGroupDialogWithTitle(activity, R.string.hNewGroup);
	}

	/**
	 * The activity must implement GroupCreateListener; otherwise the cast throws.
	 */
	public static void showNewGroupDialogWithTitle(Activity activity, int titleId)
	{
		String title = activity.getString(titleId);
		showGroupDialogInflated("", -2L, activity, title,
				(GroupCreateListener) activity);
	}

	/**
	 * Resolves the message resource and shows an OK/Cancel dialog in which only OK runs the
	 * listener.
	 */
	public static void showConfirmDialog(Context activity, String title, int message, DialogInterface.OnClickListener listener)
	{
		showMessageDialog(activity, title, activity.getString(message), listener);
	}

	public static void showMessageDialog(Context activity, String title, String message, DialogInterface.OnClickListener listener)
	{
		new AlertDialog.Builder(activity).setTitle(title)
				.setIcon(resolveAttributeResourceId(activity, R.attr.V4diIconAttr)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/**
	 * Shows the delete warning text as the message under the given title; the listener runs on OK
	 * only.
	 */
	public static void showInfoDialog(final Context context, String title, DialogInterface.OnClickListener listener)
	{
		showConfirmDialog(context, title, R.string.warningSureDelete, listener);
	}

	/**
	 * The warning goes into the title, and the bProceed string is the message.
	 */
	public static void showWarningDialog(final Context context, String warning, DialogInterface.OnClickListener listener)
	{
		showConfirmDialog(context, warning, R.string.bProceed, listener);
	}

	/**
	 * Works only for an AlertDialog built with a list (items or adapter); both the cast and
	 * getListView assume one.
	 */
	public static Object getDialogItem(DialogInterface dialogInterface, int position)
	{
		return ((AlertDialog) dialogInterface).getListView().getItemAtPosition(position);
	}

	public static int getCheckedItemPosition(DialogInterface dialogInterface)
	{
		return ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
	}

	public interface TextInputCallback
	{
		void onOkClicked(int requestId, String value);
	}

	/**
	 * editText must be part of view, since only view goes into the dialog; its text is preset to
	 * value. On OK, the current text goes to the callback with requestId, so one callback can
	 * serve several prompts. Cancel reports nothing, and setCancelable(false) stops back press or
	 * an outside touch from closing the dialog.
	 */
	public static void showTextInputDialog(View view, EditText editText, String value, String title, String instructions, final Context context,
	                                       final int requestId, final TextInputCallback callback)
	{
		TextView instructionsView = view.findViewById(R.id.hSearchKeyword);
		if (instructionsView != null)
		{
			instructionsView.setText(StringUtils.formatText(context, instructions));
		}

		final EditText valueChosen = editText;
		valueChosen.setText(value);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
				.setView(view).setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface di, int i)
					{
						String currentValue = valueChosen.getText().toString();
						callback.onOkClicked(requestId, currentValue);
					}
				}).setNegativeButton(android.R.string.cancel, null);

		showDialogWithFocus(builder, editText);
	}

	/**
	 * The keyboard is requested and the field focused only when the field is empty, as
	 * StringUtils.isEmpty judges it; the dialog is shown either way.
	 */
	public static void showDialogWithFocus(AlertDialog.Builder builder, EditText editText)
	{
		AlertDialog dialog = builder.create();
		if (StringUtils.isEmpty(editText))
		{
			showKeyboardOnDialog(dialog);

			editText.requestFocus();
		}
		dialog.show();
	}

	/**
	 * Makes the keyboard appear with the dialog. Call before showing the dialog.
	 */
	public static void showKeyboardOnDialog(AlertDialog alertDialog)
	{
		Window window = alertDialog.getWindow();
		if (window != null)
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Builds a bare EditText with the given InputType flags, wraps it in the dialog container
	 * layout and hands both to showTextInputDialog.
	 */
	public static void showInputDialog(int inputType, String value,
	                                   String title, String instructions,
	                                   Context context, int requestId,
	                                   TextInputCallback callback)
	{
		EditText editText = new EditText(context);
		editText.setInputType(inputType);
		showTextInputDialog(wrapInLayout(editText, context), editText,
				value, title, instructions, context, requestId, callback);
	}

	/**
	 * Multi-line free text: the text class with the long-message variation and the multi-line
	 * flag.
	 */
	public static int getInputTypeFlags()
	{
		return InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	}

	public static void showInputDialogDefault(String value,
	                                          String title, String instructions,
	                                          Context context, int requestId,
	                                          TextInputCallback callback)
	{
		showInputDialog(getInputTypeFlags(), value, title, instructions,
				context, requestId, callback);
	}

	/**
	 * Resolves both strings and opens the single-line, sentence-capitalised input dialog.
	 */
	public static void showInputDialogResIds(String value,
	                                         int titleId, int instructionsId,
	                                         Context context, int requestId,
	                                         TextInputCallback callback)
	{
		String title = context.getString(titleId);
		String instructions = context.getString(instructionsId);
		showSentenceInputDialog(value, title, instructions, context, requestId, callback);
	}

	/**
	 * Resolves both strings and opens the multi-line input dialog that uses getInputTypeFlags.
	 */
	public static void showInputDialogFromRes(String value,
	                                          int titleId, int instructionsId,
	                                          Context context, int requestId,
	                                          TextInputCallback callback)
	{
		String title = context.getString(titleId);
		String instructions = context.getString(instructionsId);
		showInputDialogDefault(value, title, instructions, context, requestId, callback);
	}

	public static void showSentenceInputDialog(String value,
	                                           String title, String instructions,
	                                           Context context, int requestId,
	                                           TextInputCallback callback)
	{
		showInputDialog(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, value, title, instructions,
				context, requestId, callback);
	}

	/**
	 * dialog_edit_container must have a LinearLayout root; the view is added full-width with
	 * wrap-content height.
	 */
	public static View wrapInLayout(View view, Context context)
	{
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = (LinearLayout) inflateLayout(context, R.layout.dialog_edit_container);
		layout.addView(view, params);
		return layout;
	}

	/**
	 * Inflates with a null parent, so layout params on the layout's root are dropped and whoever
	 * attaches the view decides them.
	 */
	public static View inflateLayout(Context context, int resourceId)
	{
		LayoutInflater inflater = getInflater(context);
		return inflater.inflate(resourceId, null);
	}

	/**
	 * Asks for the keyboard only if the view accepted focus; SHOW_IMPLICIT leaves the system free
	 * to decline.
	 */
	public static void showKeyboardFor(View view, Activity activity)
	{
		if (!view.requestFocus())
			return;
		InputMethodManager imm =
				(InputMethodManager) activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);

		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * The checkbox must be an AppCompatCheckBox for the cast. Every toggle writes its state at
	 * once to default preferences under variable, before any dialog button is pressed. Callers
	 * such as showDontAskIfNeeded and showPowerManagementDialog read that key later.
	 */
	public static View createDontAskAgainView(Context context, String text, final String variable)
	{
		View view = inflateLayout(context, R.layout.dont_ask_again);

		CheckBox checkBox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
		checkBox.setText(R.string.hDontShowAgain);
		((TextView) view.findViewById(android.R.id.text1)).setText(text);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				PreferenceManager.getDefaultSharedPreferences(buttonView.getContext()).edit()
						.putBoolean(variable, isChecked).apply();
			}
		});

		return view;
	}

	/**
	 * When set (e.g. Play Core's FakeReviewManager), the review flow uses it instead of the
	 * store's manager.
	 */
	static ReviewManager reviewManager;

	/**
	 * Returns true as soon as the request is started. The review sheet is launched later, only if
	 * the asynchronous request succeeds; a failed request is dropped without notice. Returns false
	 * when canUseInAppReview fails or when starting the request throws.
	 */
	public static boolean requestReviewFlow(final Activity activity)
	{
		try
		{
			if (!canUseInAppReview(activity))
				return false;

			final ReviewManager manager = reviewManager != null ? reviewManager : ReviewManagerFactory.create(activity);
			Task<ReviewInfo> request = manager.requestReviewFlow();
			request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>()
			{
				@Override
				public void onComplete(Task<ReviewInfo> task)
				{
					if (task.isSuccessful())
					{
						ReviewInfo reviewInfo = task.getResult();
						manager.launchReviewFlow(activity, reviewInfo);
					}
				}
			});
			return true;
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
		return false;
	}

	/**
	 * Example: with FirstInstall at T and minTotalDays 15, the result is T + 1,296,000 seconds, so
	 * the prompt cannot appear in its first 15 days. Once postponePrompt has stored a value, that
	 * value wins.
	 */
	private static long getLastShownTime(SharedPreferences prefs, String oncePerDayVar, int minTotalDays)
	{
		if (prefs.contains(oncePerDayVar))
			return prefs.getLong(oncePerDayVar, 0);

		// if the last time was not set, use the first install time + days not to show
		long firstInstallInSeconds = prefs.getLong("FirstInstall", 0);
		long daysNotToShowSeconds = daysToSeconds(minTotalDays);
		return firstInstallInSeconds + daysNotToShowSeconds;
	}

	/**
	 * Each constant selects one promo method in showPromoIfNeeded.
	 */
	public enum PromoType
	{
		Territory,
		WaterMeter,
		MeetingSchedule,
		ServiceReport,
		Toolmaps,
		Secretary
	}

	/**
	 * The caller lists which promos apply, and they are tried in that order; the first one that
	 * shows a dialog ends the call with true. handleFirstLaunch returns false on every path, so it
	 * runs only for its side effects. If nothing shows, the rate prompt runs: with a "don't ask
	 * again" button and a 30-day delay when ratePromoWithoutLocation is true, otherwise with 22
	 * days and no such button.
	 */
	public static boolean showPromoIfNeeded(Activity activity, boolean ratePromoWithoutLocation, PromoType... promosShown)
	{
		if (handleFirstLaunch(activity))
			return true;

		if (showOnlineBackupPrompt(activity))
			return true;

		for (PromoType promo : promosShown)
		{
			switch (promo)
			{
				case Territory:
					if (showTerritoriesPromo(activity))
						return true;
					break;
				case WaterMeter:
					if (showWaterPromo(activity))
						return true;
					break;
				case ServiceReport:
					if (showServiceReportPromo(activity))
						return true;
					break;
				case MeetingSchedule:
					if (showMeetingSchedulePromo(activity))
						return true;
					break;
				case Secretary:
					if (showSecretaryPromo(activity))
						return true;
					break;
				case Toolmaps:
					if (showToolmapsPromo(activity))
						return true;
					break;
			}
		}

		return ratePromoWithoutLocation
				? showRatePrompt(activity, true)
				: showRatePrompt(activity, false);
	}

	/**
	 * A null intent, such as a missing launch intent, counts as unresolvable; otherwise an
	 * activity must match with MATCH_DEFAULT_ONLY.
	 */
	private static boolean isIntentResolvable(Context ctx, Intent intent)
	{
		if (intent == null) return false;

		List<ResolveInfo> list = ctx.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	public static void showDefaultPowerManagementDialog(Context context)
	{
		showPowerManagementDialog(context, R.string.infoAllowBackgroundApps);
	}

	/**
	 * Shown only while "skipBackgroundAppsMessage" is unset and "hasPowerManagement" is not false.
	 * If no manufacturer battery or autostart screen resolves, that flag is stored as false so
	 * later calls skip the lookup. enablePowerManagement sets it back, which handleFirstLaunch
	 * does after an SDK change. Yes opens the screen that was found; exceptions are reported, not
	 * thrown.
	 */
	public static void showPowerManagementDialog(final Context context, int stringId)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			if (prefs.getBoolean("skipBackgroundAppsMessage", false))
				return;

			if (!prefs.getBoolean("hasPowerManagement", true))
				return;

			final Intent intent = findPowerManagerIntent(context);
			if (intent == null)
			{
				// no known power manager on this device
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("hasPowerManagement", false);
				editor.apply();
				return;
			}

			ApplicationInfo applicationInfo = context.getApplicationInfo();
			String appName = context.getString(applicationInfo.labelRes);
			String message = StringUtils.joinLines(context.getString(stringId), context.getString(R.string.warningHasInstructions, appName));
			new AlertDialog.Builder(context).setTitle(R.string.warningFeaturesBlocked)
					.setIcon(resolveAttributeResourceId(context, R.attr.V4diIconAttr))
					.setView(createDontAskAgainView(context, message, "skipBackgroundAppsMessage"))
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface di, int i)
						{
							context.startActivity(intent);
						}
					}).setNegativeButton(android.R.string.no, null).show();
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	/**
	 * Probes a fixed list of manufacturer power and autostart settings screens in order and
	 * returns the first that resolves, or null. Most steps just retarget the same Intent with
	 * setClassName. After each getLaunchIntentForPackage probe a fresh Intent is created, because
	 * that call can return null and its result must not be retargeted.
	 */
	private static Intent findPowerManagerIntent(Context context)
	{
		Intent intent = new Intent();
		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.appcontrol.activity.StartupAppControlActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent = context.getPackageManager().getLaunchIntentForPackage("com.huawei.systemmanager");
		if (isIntentResolvable(context, intent))
			return intent;

		intent = new Intent();
		intent.setClassName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.coloros.oppoguardelf", "com.coloros.powermanager.fuelgaue.PowerConsumptionActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent = context.getPackageManager().getLaunchIntentForPackage("com.color.safecenter");
		if (isIntentResolvable(context, intent))
			return intent;

		intent = new Intent();
		intent.setClassName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.iqoo.secure", "com.iqoo.secure.MainGuideActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent.setClassName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity");
		if (isIntentResolvable(context, intent))
			return intent;

		intent = context.getPackageManager().getLaunchIntentForPackage("com.asus.mobilemanager");
		if (isIntentResolvable(context, intent))
			return intent;

		return null;
	}

	/**
	 * In-app review needs the store app installed and API 21 or later.
	 */
	public static boolean canUseInAppReview(Activity activity)
	{
		return isMarketAvailable(activity) && getSdkVersion() >= Build.VERSION_CODES.LOLLIPOP;
	}

	/**
	 * Check started by the user. An available update starts the immediate flow; otherwise, or if
	 * the info request fails, the app's own store page opens. Below API 21, or without a manager,
	 * it does nothing. Both Error and Exception are caught and reported.
	 */
	public static void checkForUpdate(final Activity activity)
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return;
			AppUpdateManager appUpdateManager = getUpdateManager(activity);
			if (appUpdateManager == null)
				return;

			Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
			appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
			{
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo)
				{
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
					{
						startUpdateFlow(activity, appUpdateInfo, AppUpdateType.IMMEDIATE);
					} else
					{
						openOwnStoreListing(activity);
					}
				}
			});

			appUpdateInfoTask.addOnFailureListener(new OnFailureListener()
			{
				@Override
				public void onFailure(Exception ex)
				{
					openOwnStoreListing(activity);
				}
			});
		} catch (Error er)
		{
			ErrorHandler.handleError(er, activity);
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	/**
	 * Quiet check at startup. An available update gets the flexible flow only if the store allows
	 * that type and the installed version is at least 7 days stale or at least 5 version codes
	 * behind; for example, installed 40 and available 45 qualifies. Otherwise a PromptListener
	 * activity that is still alive gets onPromptDismissed. With no update available but a flexible
	 * download already finished, completeUpdate installs it.
	 */
	private static void checkForUpdateOnStart(final Activity activity)
	{
		try
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
				return;
			AppUpdateManager appUpdateManager = getUpdateManager(activity);
			if (appUpdateManager == null)
				return;

			appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>()
			{
				@Override
				public void onSuccess(AppUpdateInfo appUpdateInfo)
				{
					if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
					{
						// offer a flexible update when the installed version is old enough
						if ((appUpdateInfo.clientVersionStalenessDays() != null
								&& appUpdateInfo.clientVersionStalenessDays() >= 7
								|| appUpdateInfo.availableVersionCode() - getVersionCode(activity) >= 5)
								&& appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE))
						{
							startUpdateFlow(activity, appUpdateInfo, AppUpdateType.FLEXIBLE);
							return;
						}
						// isDestroyed needs API 17, which the API 21 check at the top guarantees.
						if (activity instanceof PromptListener && !activity.isDestroyed() && !activity.isFinishing())
							((PromptListener) activity).onPromptDismissed();
					} else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED)
					{
						getUpdateManager(activity).completeUpdate();
					}
				}
			});
		} catch (Error er)
		{
			ErrorHandler.handleError(er, activity);
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	/**
	 * When set (e.g. Play Core's FakeAppUpdateManager), the update checks use it instead of the
	 * store's manager.
	 */
	static AppUpdateManager updateManager;

	/**
	 * A manager set in updateManager takes precedence over a new store manager, which is created
	 * on every call otherwise.
	 */
	private static AppUpdateManager getUpdateManager(Context activity)
	{
		if (updateManager != null)
			return updateManager;
		return AppUpdateManagerFactory.create(activity);
	}

	/**
	 * The outcome of the update flow comes back to the activity's onActivityResult under request
	 * code 9243. A failure to send the store's intent is reported, not thrown.
	 */
	private static void startUpdateFlow(Activity activity, AppUpdateInfo appUpdateInfo, int updateType)
	{
		try
		{
			final int updateFlowRequestCode = 9243;
			AppUpdateManager appUpdateManager = getUpdateManager(activity);

			appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, activity, updateFlowRequestCode);
		} catch (IntentSender.SendIntentException sendEx)
		{
			ErrorHandler.handleError(sendEx, activity);
		}
	}

	public static void openOwnStoreListing(Context context)
	{
		openStoreListing(context, context.getPackageName());
	}

	/**
	 * Any failure to start the store intent, such as no handler, is reported through ErrorHandler
	 * instead of being thrown.
	 */
	public static void openStoreListing(Context context, String packageName)
	{
		try
		{
			context.startActivity(getStoreIntent(packageName));
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	/**
	 * When in-app review is available, the daily gate decides, using postponeTime as the install
	 * delay; if it passes, the review flow is requested and true returned. Otherwise the app's own
	 * dialog is used, skipped once "RatedPrefOk" is set or while offline. Its Yes stores the time
	 * in "RatedPrefIntent" for markRatedIfEligible and opens the store with request code 207.
	 * Postpone pushes the next prompt postponeTime days ahead, and the optional neutral button
	 * sets the done flag.
	 */
	private static boolean requestReviewInner(final Activity activity, boolean canHaveNeutral, final int postponeTime)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

			if (canUseInAppReview(activity))
			{
				if (shouldShowOncePerDay(prefs, "RatedPrefLastTime", postponeTime))
				{
					requestReviewFlow(activity);
					return true;
				}
			} else
			{
				if (prefs.getBoolean("RatedPrefOk", false) ||
						!isNetworkAvailable(activity, false))
					return false;

				if (shouldShowOncePerDay(prefs, "RatedPrefLastTime", postponeTime))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.hRaisePopularity)
							.setIcon(resolveAttributeResourceId(activity, R.attr.V4diIconAttrFlat))
							.setCancelable(false)
							.setMessage(StringUtils.joinResources(activity, R.string.infoFreeUserRateApp, R.string.infoRateAppWhy))
							.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									try
									{
										SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
										prefs.edit()
												.putLong("RatedPrefIntent", DateUtils.currentSeconds())
												.apply();

										startMarketForResult(activity, 207);
									} catch (Exception ex)
									{
										ErrorHandler.handleError(ex, activity);
									}
								}
							}).setNegativeButton(R.string.bPostpone, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int i)
								{
									postponePrompt(activity, "RatedPrefLastTime", postponeTime);
								}
							});

					if (canHaveNeutral)
						builder.setNeutralButton(R.string.bDontAskAgain, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								markPromptDone(activity, "RatedPrefOk");
							}
						});

					builder.show();

					return true;
				}
			}
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}

		return false;
	}

	private static boolean showRatePrompt(Activity activity, boolean canHaveNeutral)
	{
		// The delay serves twice: as days after install before the first prompt, and as the
		// Postpone interval.
		final int postponeDays = canHaveNeutral ? 30 : 22;
		return requestReviewInner(activity, canHaveNeutral, postponeDays);
	}

	/**
	 * Records FirstInstall in seconds once and marks this version code and the current SDK level
	 * as seen. The first run of a new version, or an SDK change, makes the application refresh its
	 * cache; an SDK change also re-arms the power-management hint. Only on an ordinary start, with
	 * neither change, does the background update check run.
	 */
	private static boolean handleFirstLaunch(Activity activity)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if (!prefs.contains("FirstInstall"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("FirstInstall", DateUtils.currentSeconds());
			editor.apply();
		}

		boolean wasInitialized = true;

		String versionVar = getVersionPrefKey(activity);
		boolean wasSeen = prefs.getBoolean(versionVar, false);

		if (!wasSeen)
		{
			prefs.edit().putBoolean(versionVar, true).apply();
			wasInitialized = false;
		}

		int currentSDK = Build.VERSION.SDK_INT;
		int lastSDK = prefs.getInt("LastSDK", 0);

		if (currentSDK != lastSDK)
		{
			prefs.edit().putInt("LastSDK", currentSDK).apply();
			wasInitialized = false;
			enablePowerManagement(activity);
		}

		if (!wasInitialized)
		{
			// The application context must be a CommonApplication; otherwise the cast throws.
			CommonApplication app = (CommonApplication) activity.getApplicationContext();
			app.refreshCache(activity);
		} else
		{
			checkForUpdateOnStart(activity);
		}

		return false;
	}

	public static void enablePowerManagement(Context context)
	{
		try
		{
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			editor.putBoolean("hasPowerManagement", true);
			editor.apply();
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	/**
	 * Stores now plus minPostponeDays in seconds under the prompt's key, which getLastShownTime
	 * then prefers over the install-based time; 7 days adds 604,800.
	 */
	private static void postponePrompt(Activity activity, String lastStampVar, int minPostponeDays)
	{
		try
		{
			PreferenceManager.getDefaultSharedPreferences(activity)
					.edit().putLong(lastStampVar,
							DateUtils.currentSeconds() + daysToSeconds(minPostponeDays)).apply();
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	/**
	 * The key receives boolean true; callers pass done-flag keys such as "RatedPrefOk" or a
	 * promo's flag.
	 */
	private static void markPromptDone(Activity activity, String lastStampVar)
	{
		try
		{
			PreferenceManager.getDefaultSharedPreferences(activity)
					.edit().putBoolean(lastStampVar, true).apply();
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	/**
	 * Offered only while automatic online backup is off and "don't ask again" was not chosen, no
	 * earlier than 15 days after install, and subject to the daily gate. Yes opens settings with
	 * the "PREFS_ONLINEBD" action, Postpone defers the prompt 7 days, and the neutral button sets
	 * the done flag.
	 */
	private static boolean showOnlineBackupPrompt(final Activity activity)
	{
		try
		{
			final int minTotalDays = 15;
			final String markerVar = "DontAskToEnabled";
			final String lastTimeVar = "AskToEnabledLastTime3";
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (!prefs.getBoolean("prefDBOnlineBackupAuto", false) &&
					!prefs.getBoolean(markerVar, false) &&
					shouldShowOncePerDay(prefs, lastTimeVar, minTotalDays))
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.hRestoreData)
						.setIcon(resolveAttributeResourceId(activity, R.attr.V4diIconAttr))
						.setMessage(StringUtils.joinResources(activity, R.string.hOnlineBackup,
								R.string.inHelpBackupOnline))
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								startSettingsWithAction(activity,
										"PREFS_ONLINEBD");
							}
						}).setNegativeButton(R.string.bPostpone, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								postponePrompt(activity, lastTimeVar, 7);
							}
						}).setNeutralButton(R.string.bDontAskAgain, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								markPromptDone(activity, markerVar);
							}
						});
				builder.show();
				return true;
			}
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
		return false;
	}

	/**
	 * A boolean resource also gates this promo, so each build can turn it off.
	 */
	private static boolean showWaterPromo(Activity activity)
	{
		if (!activity.getResources().getBoolean(R.bool.has_water_tracker_promo))
			return false;

		return showPromoDialog(activity, "WaterLastTime", "WaterConsumption", R.string.hWaterConsumption, 185, 7, "com.water.consumption", -9070399, R.drawable.water);
	}

	/**
	 * Each wrapper passes the prompt's timestamp key, its done-flag key, the message, the days
	 * after install before the first showing (65 here), the postpone days, the target package, the
	 * icon's background colour and the icon.
	 */
	private static boolean showTerritoriesPromo(Activity activity)
	{
		return showPromoDialog(activity, "TerritoriesLastTime", "Territories", R.string.hTerritories, 65, 7, "com.servico.territorios", -1723828, R.drawable.territories);
	}

	private static boolean showServiceReportPromo(Activity activity)
	{
		// Install delays differ per promo (35, 65, 95, 125, 155 and 185 days), so promos that
		// apply to the same app fall due at different times.
		return showPromoDialog(activity, "ServiceReportLastTime", "ServiceReport", R.string.hServiceReport, 35, 7, "com.service.reports", -10378803, R.drawable.servicereport);
	}

	private static boolean showMeetingSchedulePromo(Activity activity)
	{
		return showPromoDialog(activity, "MeetingScheduleLastTime", "MeetingSchedule", R.string.hMeetingSchedule, 125, 7, "com.service.meetingschedule", -5552196, R.drawable.meetingschedule);
	}

	private static boolean showSecretaryPromo(Activity activity)
	{
		return showPromoDialog(activity, "SecretaryLastTime", "Secretary", R.string.hSecretary, 155, 7, "com.service.secretary", -11817649, R.drawable.secretary);
	}

	private static boolean showToolmapsPromo(Activity activity)
	{
		return showPromoDialog(activity, "ToolmapsLastTime", "Toolmaps", R.string.hToolmaps, 95, 7, "com.service.fullscreenmaps", -8562613, R.drawable.toolmaps);
	}

	/**
	 * A stored done flag ends the check first. An already installed target package then sets that
	 * flag and ends it, and after that the daily gate must pass. Yes sets the flag and opens the
	 * store page, the neutral button only sets the flag, and No postpones. Returns true only when
	 * the dialog was shown; exceptions are reported and give false.
	 */
	private static boolean showPromoDialog(final Activity activity, String lastPromoVar,
	                                       final String promoMadeVar, int messageRes, int minTotalDays, int minPostponeDays,
	                                       final String packageName, int pictureColor, int pictureRes)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs.getBoolean(promoMadeVar, false))
				return false;

			// check if the app is installed

			if (isPackageInstalled(activity, packageName))
			{
				markPromptDone(activity, promoMadeVar);
				return false;
			}

			if (!shouldShowOncePerDay(prefs, lastPromoVar, minTotalDays))
				return false;

			final int postponeDays = minPostponeDays;
			final String lastPromoDateString = lastPromoVar;
			View view = inflateLayout(activity, R.layout.promo_app);

			// text view
			TextView textView = view.findViewById(android.R.id.text1);
			textView.setText(messageRes);

			// image view
			float imageSize = dpToPxRounded(activity, 6);

			GradientDrawable gd = new GradientDrawable();
			gd.setShape(GradientDrawable.RECTANGLE);

			float radius = imageSize;
			// setCornerRadii takes an x and a y radius for each of the four corners, top-left
			// first and then clockwise, hence eight equal values.
			float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

			gd.setCornerRadii(radii);
			gd.setColor(pictureColor);
			ImageView pictureView = view.findViewById(R.id.pictureImage);

			pictureView.setBackgroundDrawable(gd);
			pictureView.setImageResource(pictureRes);

			new AlertDialog.Builder(activity).setTitle(R.string.hRecommended)
					.setIcon(resolveAttributeResourceId(activity, R.attr.V4diIconAttrFlat))
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										markPromptDone(activity, promoMadeVar);
										final Intent intent = CommonHelper.getStoreIntent(packageName);
										activity.startActivity(intent);
									} catch (Exception ex)
									{
										ErrorHandler.handleError(ex, activity);
									}
								}
							})
					.setNeutralButton(R.string.bDontAskAgain, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							markPromptDone(activity, promoMadeVar);
						}
					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									postponePrompt(activity, lastPromoDateString, postponeDays);
								}
							})
					.show();

			return true;
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
			return false;
		}
	}

	/**
	 * Without a phone number, the text is sent via ACTION_SEND restricted to the messaging app's
	 * package, which leaves the choice of contact to that app. With a number, separators are
	 * stripped, and the country prefix from PhoneLocaleResolver is prepended unless the number
	 * starts with "+" or already with that prefix. The number and the URI-encoded text then go
	 * into the public send link. Either path throws if no activity handles the intent.
	 */
	public static void shareViaWhatsApp(Context ctx, String phone, String whatsAppText)
	{
		if (StringUtils.isEmpty(phone))
		{
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setPackage("com.whatsapp");
			intent.putExtra(Intent.EXTRA_TEXT, whatsAppText);
			intent.setType("text/plain");
			ctx.startActivity(intent);

		} else
		{
			String plusSign = "+";
			phone = PhoneNumberUtils.stripSeparators(phone);
			if (!phone.startsWith(plusSign))
			{
				String localeKey = new PhoneLocaleResolver().getCountryPrefix(ctx);
				if (!phone.startsWith(localeKey))
					phone = localeKey + phone;
			}

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			String url = "https://api.whatsapp.com/send?phone=" + phone + "&text=" + Uri.encode(whatsAppText);
			intent.setData(Uri.parse(url));
			ctx.startActivity(intent);
		}
	}

	/**
	 * Empty means the system locale. "pt_BR" becomes language pt with country BR, and "de" becomes
	 * language only; parts after the second underscore are ignored.
	 */
	public static Locale parseLocale(String language)
	{
		Locale locale;
		if ("".equals(language))
		{
			locale = Resources.getSystem().getConfiguration().locale;
		} else
		{
			String[] parts = language.split("_");
			if (parts.length > 1)
			{
				locale = new Locale(parts[0], parts[1]);
			} else
			{
				locale = new Locale(language);
			}
		}
		return locale;
	}

	/**
	 * Reads "prefConflanguage", where empty means follow the system, and applies it; failures are
	 * reported, not thrown.
	 */
	public static void applyLanguage(Activity activity)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String language = prefs.getString("prefConflanguage", "");
			applyLocale(activity, language);
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	/**
	 * Changes the process default locale and the base context's resource configuration in place,
	 * so strings and views loaded afterwards use it. For that reason the toolbar helpers call
	 * applyLanguage before setContentView and setTitle. Layout direction follows the locale only
	 * on API 17+.
	 */
	public static void applyLocale(Activity activity, String localeText)
	{
		Locale locale = parseLocale(localeText);
		Locale.setDefault(locale);
		Resources res = activity.getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		android.content.res.Configuration conf = res.getConfiguration();
		conf.locale = locale;
		if (Build.VERSION.SDK_INT >= 17)
		{
			conf.setLayoutDirection(locale);
		}
		res.updateConfiguration(conf, dm);
	}

	public static void setupToolbarActivity(AppCompatActivity activity, int contentId, int titleId, boolean addMoreControls)
	{
		applyLanguage(activity);
		setupToolbar(contentId, activity, addMoreControls);
		activity.setTitle(titleId);
	}

	/**
	 * The content layout must contain a MyToolbar with id R.id.toolbar, which becomes the support
	 * action bar; addMoreControls removes its elevation.
	 */
	public static void setupToolbar(int contentId, AppCompatActivity activity, boolean addMoreControls)
	{
		activity.setContentView(contentId);
		MyToolbar toolbar = activity.findViewById(R.id.toolbar);
		activity.setSupportActionBar(toolbar);
		if (addMoreControls)
			setElevationCompat(toolbar, 0);
	}

	public static void setTitleWithLanguage(Activity activity, int titleId)
	{
		applyLanguage(activity);
		activity.setTitle(titleId);
	}

	/**
	 * Views have no elevation below API 21, so the call is skipped there.
	 */
	@TargetApi(21)
	public static void setElevationCompat(View bar, float size)
	{
		if (Build.VERSION.SDK_INT >= 21)
			bar.setElevation(size);
	}

	/**
	 * The focused view supplies the window token; with nothing focused, nothing happens.
	 */
	public static void hideKeyboard(Activity activity)
	{
		View currentFocus = activity.getCurrentFocus();
		if (currentFocus != null)
		{
			currentFocus.clearFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
	}

	/**
	 * Returns without creating anything while the legacy install-shortcut permission is not
	 * granted. The request goes through the fragment with permissionId, so creation waits for a
	 * later call.
	 */
	public static void addLauncherShortcut(Activity context, PreferenceFragment fragment,
	                                       int permissionId, Class<?> activityClass, int titleId, int iconId)
	{
		if (!checkPermissionsFragment(context, fragment, permissionId,
				"com.android.launcher.permission.INSTALL_SHORTCUT"))
			return;
		createShortcut(context, activityClass, titleId, iconId);
	}

	/**
	 * From API 26 the launcher is asked to pin a shortcut. The title resource id serves as the
	 * shortcut id, so the same title maps to the same shortcut, and a message appears where
	 * pinning is unsupported. Earlier versions broadcast the legacy INSTALL_SHORTCUT intent and
	 * report success without any reply from the launcher.
	 */
	private static void createShortcut(Context context, Class<?> activityClass, int titleId, int iconId)
	{
		try
		{
			Intent shortcutIntent = new Intent(context, activityClass);
			shortcutIntent.setAction(Intent.ACTION_MAIN);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				ShortcutManager mShortcutManager = context.getSystemService(ShortcutManager.class);
				if (mShortcutManager != null && mShortcutManager.isRequestPinShortcutSupported())
				{

					ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, String.valueOf(titleId));
					builder.setShortLabel(context.getString(titleId));
					builder.setLongLabel(context.getString(titleId));
					builder.setIcon(Icon.createWithResource(context, iconId));
					builder.setIntent(shortcutIntent);

					ShortcutInfo pinShortcutInfo = builder.build();

					mShortcutManager.requestPinShortcut(pinShortcutInfo, null);
				} else
				{
					ErrorHandler.showMessage(context, R.string.warningExtrasNotSupported);
				}

			} else
			{
				Intent addIntent = new Intent();
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(titleId));
				addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, iconId));
				addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				context.sendBroadcast(addIntent);
				ErrorHandler.showMessage(context, R.string.infoDesktopShortcutCreated);
			}
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	/**
	 * Masks out the size bits of screenLayout; only the xlarge size class passes, so a large
	 * screen returns false.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isLargeScreen(Context ctx)
	{
		int screenLayout = ctx.getResources().getConfiguration().screenLayout;
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * If at least 8 seconds have passed since "RatedPrefIntent" was stored, the app counts as
	 * rated, and requestReviewInner's own dialog stops. With no stored time, the default 0 makes
	 * the gap the whole current time in seconds, so the flag is set then too.
	 */
	public static void markRatedIfEligible(Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		Long lastNagTime = prefs.getLong("RatedPrefIntent", 0);
		Long secondsSinceLastTimeRateAppIntentWasMade = DateUtils.currentSeconds() - lastNagTime;
		Long minimalSecondsToConsiderRateSuccessful = 8L;
		if (secondsSinceLastTimeRateAppIntentWasMade >= minimalSecondsToConsiderRateSuccessful)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("RatedPrefOk", true);
			editor.apply();
		}
	}

	/**
	 * Without ACCESS_NETWORK_STATE the state cannot be read, so the result is true. Otherwise an
	 * active network that is connected or connecting counts, and the optional message is shown
	 * when there is none.
	 */
	public static boolean isNetworkAvailable(Context context, boolean showError)
	{
		if (!hasPermission(context, "android.permission.ACCESS_NETWORK_STATE"))
			return true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		if (!isConnected)
		{
			if (showError)
				ErrorHandler.showMessage(context, R.string.warningHasNetwork);
			return false;
		}
		return true;
	}

	public static int getAccentColor(Context ctx)
	{
		return resolveAttributeData(ctx, R.attr.colorAccent);
	}

	/**
	 * StateListDrawable uses the first entry that matches, so the empty state set, which matches
	 * everything, must come last. Pressed shows the colorPrimary colour, and every other state
	 * shows the accent colour.
	 */
	public static StateListDrawable createStateDrawable(Context ctx)
	{
		int activatedState = android.R.attr.state_pressed;

		int normalColor = CommonHelper.getBackgroundColor(ctx);
		int accentColor = CommonHelper.getAccentColor(ctx);

		StateListDrawable res = new StateListDrawable();
		res.addState(new int[]{activatedState}, new ColorDrawable(normalColor));
		res.addState(new int[0], new ColorDrawable(accentColor));

		return res;
	}

	public static int getBackgroundColor(Context ctx)
	{
		return resolveAttributeData(ctx, R.attr.colorPrimary);
	}

	public static int getPrimaryColor(Context ctx)
	{
		return resolveAttributeData(ctx, R.attr.colorControlNormal);
	}

	/**
	 * With resolveRefs true, references are followed to the final value, so for a colour attribute
	 * data holds the ARGB int. An attribute the theme lacks leaves data at 0.
	 */
	public static int resolveAttributeData(Context ctx, int attr)
	{
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.data;
	}

	/**
	 * Gives the resource id behind an attribute, such as a drawable for setIcon; it is 0 when the
	 * attribute is unresolved.
	 */
	public static int resolveAttributeResourceId(Context ctx, int attr)
	{
		TypedValue typedValue = new TypedValue();
		ctx.getTheme().resolveAttribute(attr, typedValue, true);
		return typedValue.resourceId;
	}

	/**
	 * The store's result comes back to onActivityResult under requestId; the rate dialog uses 207.
	 */
	public static void startMarketForResult(Activity activity, int requestId)
	{
		try
		{
			final Intent intent = CommonHelper.createMarketIntentForActivity(activity);
			activity.startActivityForResult(intent, requestId);
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		}
	}

	private static Intent createMarketIntentForActivity(Activity activity)
	{
		return getStoreIntent(activity.getPackageName());
	}

	/// <summary>
	/// Checks if the package is installed, and has an activity that can be launched
	/// </summary>
	/// <param name="context">the context to check from</param>
	/// <param name="packageName">the name of the package to check for</param>
	public static boolean isPackageInstalled(Context context, String packageName)
	{
		// A launch intent alone is not enough: an activity must also resolve it. Any exception
		// counts as not installed.
		try
		{
			final PackageManager pm = context.getPackageManager();
			final Intent storeIntent = pm.getLaunchIntentForPackage(packageName);
			if (storeIntent != null && !pm.queryIntentActivities(storeIntent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty())
			{
				return true;
			}
		} catch (Exception ignored)
		{
		}
		return false; // app not installed
	}

	/**
	 * Any result other than RESULT_OK, cancel included, tells a PromptListener activity that the
	 * prompt was dismissed.
	 */
	public static void notifyResult(Activity activity, int resultCode)
	{
		if (resultCode != Activity.RESULT_OK && activity instanceof PromptListener)
			((PromptListener) activity).onPromptDismissed();
	}

	public interface PromptListener
	{
		void onPromptDismissed();
	}

	public static void showDontAskDialog(Context context, int title, String message, String key)
	{
		showDialogWithCheckbox(context, title, message, key, null);
	}

	/**
	 * Shows a "do not ask again" dialog unless the user already ticked its checkbox.
	 *
	 * @param ctx     to show by
	 * @param message to show in a "do not ask again" dialog
	 */
	public static void showDontAskIfNeeded(Activity ctx, int title, String message, String key)
	{
		// The key is the same one the dialog's checkbox writes, so ticking it once suppresses
		// later calls.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (!prefs.getBoolean(key, false))
		{
			showDontAskDialog(ctx, title, message, key);
		}
	}

	/**
	 * Without an OK listener the dialog only informs: OK just closes it and no Cancel button is
	 * added. The checkbox state is saved under key as soon as it changes.
	 */
	public static void showDialogWithCheckbox(final Context context, int title, String message, final String key, DialogInterface.OnClickListener onOkListener)
	{
		View view = createDontAskAgainView(context, message, key);
		AlertDialog.Builder alert = new AlertDialog.Builder(context).setTitle(title)
				.setIcon(resolveAttributeResourceId(context, R.attr.V4diIconAttrFlat))
				.setView(view)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, onOkListener);
		if (onOkListener != null)
			alert.setNegativeButton(android.R.string.cancel, null);
		alert.show();
	}

	/**
	 * pickRequestOffset keeps the caller's requestId, while the dialog reports OK under 30000 + 5
	 * + requestId; for example, requestId 2 reaches onOkClicked as 30007.
	 */
	public static EditTextAutoComplete createContactAutoComplete(String value,
	                                                             int titleRes, int instructionsId,
	                                                             final Activity activity, int requestId,
	                                                             TextInputCallback callback)
	{
		ContactAutoComplete autoCompleteView = new ContactAutoComplete(activity, null);
		autoCompleteView.pickRequestOffset = requestId;
		final int CONTACT_REQUEST_ALT_BASE = 30000;
		showTextInputDialog(wrapInLayout(autoCompleteView, activity), autoCompleteView.getTextView(),
				value, activity.getString(titleRes),
				activity.getString(instructionsId), activity,
				CONTACT_REQUEST_ALT_BASE + 5 + requestId, callback);
		return autoCompleteView;
	}

	/**
	 * Uses requestId 0, so the dialog reports OK as 30005.
	 */
	public static EditTextAutoComplete createContactAutoCompleteDefault(String value,
	                                                                    int titleId,
	                                                                    int instructionsId,
	                                                                    final Activity activity,
	                                                                    TextInputCallback callback)
	{
		return createContactAutoComplete(value, titleId, instructionsId,
				activity, 0, callback);
	}

	/**
	 * Same flow as createContactAutoComplete, with the phone-number variant of the widget and the
	 * same request-code offset.
	 */
	public static EditTextAutoComplete createPhoneAutoComplete(String value,
	                                                           int titleRes, int instructionsId,
	                                                           final Activity activity, int requestId,
	                                                           TextInputCallback callback)
	{
		PhoneContactAutoComplete autoCompleteView = new PhoneContactAutoComplete(activity, null);
		autoCompleteView.pickRequestOffset = requestId;
		final int CONTACT_REQUEST_ALT_BASE = 30000;
		showTextInputDialog(wrapInLayout(autoCompleteView, activity), autoCompleteView.getTextView(),
				value, activity.getString(titleRes),
				activity.getString(instructionsId), activity,
				CONTACT_REQUEST_ALT_BASE + 5 + requestId, callback);
		return autoCompleteView;
	}

	public static EditTextAutoComplete createPhoneAutoCompleteDefault(String value,
	                                                                  int titleId,
	                                                                  int instructionsId,
	                                                                  final Activity activity,
	                                                                  TextInputCallback callback)
	{
		return createPhoneAutoComplete(value, titleId, instructionsId,
				activity, 0, callback);
	}

	/**
	 * Loads the contacts in the background once the contacts permission is granted.
	 * If it is not granted yet, requests it.
	 *
	 * @param activity         to request permissions for
	 */
	public static void requestContactsAndLoad(final Activity activity)
	{
		// 24219 is the permission request code. If READ_CONTACTS is missing, the request is sent
		// and nothing loads now; a later call after the grant starts the import.
		int keyId = 24219;
		if (checkPermissions(activity, keyId, "android.permission.READ_CONTACTS"))
		{
			ErrorHandler.showMessage(activity, R.string.infoLoadingContacts);
			ContactsLoadTask task = new ContactsLoadTask(activity);
			task.execute();

		}

	}

	/**
	 * Holds the activity through a WeakReference, so a running import does not keep a closed
	 * screen reachable; each step checks the reference before use.
	 */
	private static class ContactsLoadTask extends AsyncTask<Void, Void, Boolean>
	{
		private final WeakReference<Activity> activityRef;

		public ContactsLoadTask(Activity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Boolean doInBackground(Void... unused)
		{
			if (activityRef != null)
			{
				final Activity activity = activityRef.get();
				if (activity != null)
				{
					CommonApplication app = (CommonApplication) activity.getApplicationContext();
					DatabaseHelper helper = app.openDatabase(activity, false);
					try
					{
						return helper.importContacts();
					} catch (Exception ex)
					{
						ErrorHandler.handleError(ex, activity);
					} finally
					{
						helper.close();
					}
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean contactsLoaded)
		{
			if (activityRef != null)
			{
				final Activity activity = activityRef.get();
				if (activity != null
						&& (activity instanceof MessageGate && ((MessageGate) activity).isMessageAllowed()
						|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && !activity.isDestroyed()))
				{
					ErrorHandler.showMessage(activity, R.string.infoContactsLoaded);
				}
			}
		}
	}

	public interface MessageGate
	{
		boolean isMessageAllowed();
	}

	/**
	 * Permission request code 30003. Returns "" when the permission is missing (after requesting
	 * it) or the URI yields no row; otherwise it returns the first row's number, column 0 of the
	 * one-column projection. The cursor is closed in finally.
	 */
	public static String readContactPhone(Activity activity, Uri contactData)
	{
		int contactRequestInitial = 30000;
		if (!checkPermissions(activity, contactRequestInitial + 3, "android.permission.READ_CONTACTS"))
			return "";

		String phone = "";
		Cursor result = null;
		try
		{
			String[] projection = {Phone.NUMBER};

			result = activity.getContentResolver()
					.query(contactData, projection, null, null, null);

			int column = 0;
			if (result.moveToFirst())
				phone = result.getString(column);

		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		} finally
		{
			if (result != null)
			{
				result.close();
			}
		}

		return phone;
	}

	/**
	 * Same as readContactPhone, but the permission is requested under code 30005.
	 */
	public static String readContactPhoneAlt(Activity activity, Uri contactData)
	{
		int contactRequestAltReadPhone = 30005;
		if (!checkPermissions(activity, contactRequestAltReadPhone, "android.permission.READ_CONTACTS"))
			return "";

		String phone = "";
		Cursor result = null;
		try
		{
			String[] projection = {Phone.NUMBER};

			result = activity.getContentResolver()
					.query(contactData, projection, null, null, null);

			int column = 0;
			if (result.moveToFirst())
				phone = result.getString(column);

		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, activity);
		} finally
		{
			if (result != null)
			{
				result.close();
			}
		}

		return phone;
	}

	/**
	 * Asks the PackageManager about the app's own package, so it works on every API level and
	 * never prompts.
	 */
	public static boolean hasPermission(Context context, String permissionType)
	{
		return context.getPackageManager().checkPermission(permissionType,
				context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
	 */
	public static void dialPhone(Context context, View button)
	{
		try
		{
			Intent phoneInt = new Intent(Intent.ACTION_DIAL);
			String phone = extractPhoneFromView(context, button);
			phoneInt.setData(Uri.parse("tel:".concat(phone)));
			context.startActivity(phoneInt);
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	public static void copyPhoneFromView(Context context, View button)
	{
		String phone = extractPhoneFromView(context, button);
		ErrorHandler.copyToClipboard(context, phone);
	}

	/**
	 * The view must be a TextView. Its text is split on the localized bPhone label, which split
	 * treats as a regular expression, and the trimmed last piece is the number; label "Phone:" and
	 * text "Phone: 555 0100" give "555 0100". Empty text returns null.
	 */
	private static String extractPhoneFromView(Context context, View button)
	{
		String rawPhone = ((TextView) button).getText().toString();
		if (StringUtils.isEmpty(rawPhone))
			return null;
		String[] split = rawPhone.split(context.getString(R.string.bPhone));
		String phone = split[split.length - 1].trim();
		return phone;
	}

	/**
	 * Removes every key in default preferences, including FirstInstall, the version flags and all
	 * prompt stamps, so the next handleFirstLaunch sees a first run.
	 */
	public static void clearPreferences(Context context)
	{
		try
		{
			PreferenceManager.getDefaultSharedPreferences(context).edit().clear().apply();
		} catch (Exception ex)
		{
			ErrorHandler.handleError(ex, context);
		}
	}

	/**
	 * Chooses the helper by SDK level: CheckedItemUtils from API 8, WindowColumnTypes below that.
	 */
	public static String getCheckedItemText(ListView listView)
	{
		return getSdkVersion() >= Build.VERSION_CODES.FROYO ?
				CheckedItemUtils.joinCheckedItemIds(listView) :
				WindowColumnTypes.joinCheckedItemIds(listView);
	}

	/**
	 * Three tiers: CursorColumnTypes from API 11, CheckedItemUtils from API 8, and
	 * WindowColumnTypes for anything older.
	 */
	public static int getCheckedItemCount(ListView listView)
	{
		if (getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
			return CursorColumnTypes.getCheckedItemCount(listView);
		if (getSdkVersion() >= Build.VERSION_CODES.FROYO)
			return CheckedItemUtils.countCheckedItems(listView);
		return WindowColumnTypes.countCheckedItems(listView);
	}

	/**
	 * CursorColumnTypes handles API 11 and later, and WindowColumnTypes older platforms; both
	 * return one type code per column index.
	 */
	public static int[] getColumnTypes(Cursor cursor)
	{
		return getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB ?
				CursorColumnTypes.getColumnTypes(cursor) :
				WindowColumnTypes.getColumnTypes(cursor);
	}

	public static Bundle cursorToBundle(Cursor cursor)
	{
		return cursorToBundleClosing(cursor, false);
	}

	/**
	 * Extracts a bundle from the cursor that contains all field values.
	 *
	 * @param cursor      to extract data of
	 * @param closeCursor if need to close
	 * @return a bundle with the fields, or null if there is no cursor or it is not on a row yet.
	 */
	public static Bundle cursorToBundleClosing(Cursor cursor, boolean closeCursor)
	{
		// Copies the current row by column type. Integers, floats and strings go in as int, float
		// and String, while blobs and NULL values are left out, so a missing key means null or
		// blob. Only isBeforeFirst is checked, so the cursor must already sit on a row.
		if (cursor == null || cursor.isBeforeFirst())
			return null;

		Bundle result = new Bundle();
		int[] columnTypes = CommonHelper.getColumnTypes(cursor);

		try
		{
			for (String colName : cursor.getColumnNames())
			{
				int colIdx = cursor.getColumnIndex(colName);

				switch (columnTypes[colIdx])
				{
					case Cursor.FIELD_TYPE_INTEGER:
						result.putInt(colName, cursor.getInt(colIdx));
						break;
					case Cursor.FIELD_TYPE_FLOAT:
						result.putFloat(colName, cursor.getFloat(colIdx));
						break;
					case Cursor.FIELD_TYPE_STRING:
						result.putString(colName, cursor.getString(colIdx));
						break;
					case Cursor.FIELD_TYPE_BLOB:
						break;
					case 9: // double column
						result.putDouble(colName, cursor.getDouble(colIdx));
						break;
					case 8: // long column
						result.putLong(colName, cursor.getLong(colIdx));
						break;
				}
			}
		} finally
		{
			if (closeCursor)
				cursor.close();
		}
		return result;
	}


	@SuppressWarnings("deprecation")
	public static int getScreenWidthDp(Context context)
	{
		int sdk = getSdkVersion();
		Resources resources = context.getResources();
		if (sdk >= 13)
			return resources.getConfiguration().screenWidthDp;
		else
		{
			DisplayMetrics dm = resources.getDisplayMetrics();
			int widthDp = (int) (dm.widthPixels / dm.density);
			return widthDp;
		}
	}

	@SuppressWarnings("deprecation")
	public static int getScreenHeightDp(Context context)
	{
		int sdk = getSdkVersion();
		Resources resources = context.getResources();
		if (sdk >= 13)
			return resources.getConfiguration().screenHeightDp;
		else
		{
			DisplayMetrics dm = resources.getDisplayMetrics();
			int heightDp = (int) (dm.heightPixels / dm.density);
			return heightDp;
		}
	}

	/**
	 * Null for empty text and for unparsable input, such as "12a" or a value outside the int
	 * range.
	 */
	public static Integer parseIntegerOrNull(String s)
	{
		if (StringUtils.isEmpty(s))
			return null;
		try
		{
			return Integer.valueOf(s);
		} catch (Exception e)
		{
			return null;
		}
	}

	public static Integer parseIntegerField(EditText numField)
	{
		return parseIntegerOrNull(numField.getText().toString());
	}

	public static int parseIntOrZero(String s)
	{
		return parseIntOrDefault(s, 0);
	}

	/**
	 * parseInt does not trim, so " 5" returns defValue, just like "abc" or a number beyond int
	 * range.
	 */
	public static int parseIntOrDefault(String s, int defValue)
	{
		if (StringUtils.isEmpty(s))
			return defValue;
		try
		{
			return Integer.parseInt(s);
		} catch (Exception e)
		{
			return defValue;
		}
	}

	public static int parseIntField(EditText numField)
	{
		return parseIntOrZero(numField.getText().toString());
	}

	/**
	 * Builds a format such as "%03d": 7 with minSize 3 gives "007", and 1234 stays "1234" because
	 * width is only a minimum.
	 */
	public static String formatZeroPadded(int value, int minSize)
	{
		String format = "%0" + String.valueOf(minSize) + "d";
		return String.format(format, value);
	}

	/**
	 * An empty date hides the view and clears its text, so a recycled row cannot show an older
	 * value. Otherwise the date is formatted with the label resource.
	 */
	public static boolean bindTextView(TextView itemView, DateUtils.CalendarDate date, Context ctx, int res)
	{
		if (date.isEmpty())
		{
			itemView.setVisibility(View.GONE);
			itemView.setText("");
			return false;
		}
		itemView.setVisibility(View.VISIBLE);
		itemView.setText(date.formatWithLabel(ctx, res));
		return true;
	}

	/**
	 * Only a non-null field that is currently shown, with it and all its ancestors visible, gets
	 * the text and a refresh; the result says whether that happened.
	 */
	public static boolean setTextIfShown(EditTextAutoComplete quoteTitle, String title)
	{
		if (quoteTitle != null && quoteTitle.isShown())
		{
			quoteTitle.setText(title);
			quoteTitle.refresh();
			return true;
		}
		return false;
	}

	/**
	 * Empty text hides the view and clears it; otherwise the text is shown as given. The return
	 * value says which case applied.
	 */
	public static boolean setTextOrHide(TextView view, String text)
	{
		if (StringUtils.isEmpty(text))
		{
			view.setVisibility(View.GONE);
			view.setText("");
			return false;
		}
		view.setVisibility(View.VISIBLE);
		view.setText(text);
		return true;
	}

	/**
	 * time is inserted into the template resource through StringUtils.formatString; empty time
	 * hides and clears the view.
	 */
	public static boolean setFormattedText(TextView view, String time, Context ctx, int template)
	{
		if (StringUtils.isEmpty(time))
		{
			view.setVisibility(View.GONE);
			view.setText("");
			return false;
		}
		view.setVisibility(View.VISIBLE);
		view.setText(StringUtils.formatString(ctx, template, time));
		return true;
	}

	/**
	 * Only zero hides the view; any other count, negatives included, shows it, and the text is
	 * left as it was.
	 */
	public static boolean setVisibilityByCount(TextView view, int count)
	{
		if (count == 0)
		{
			view.setVisibility(View.GONE);
			return false;
		}
		view.setVisibility(View.VISIBLE);
		return true;
	}

	/**
	 * mutate() gives this drawable its own state, so alpha 30 of 255 does not fade other drawables
	 * loaded from the same resource. Active icons keep the alpha they were loaded with.
	 */
	public static Drawable applyDisabledAlpha(Drawable icon, boolean isActiveState)
	{
		if (isActiveState)
		{
			Log.w("GetIcon", "Icon.mutate().setAlpha(255)");
		} else
		{
			icon.mutate().setAlpha(30);
		}
		return icon;
	}

	/**
	 * Divides in double and rounds half up to the given number of decimals: 7/3 with 2 decimals is
	 * 2.333… × 100 = 233.3, rounded to 233 and divided back to 2.33. A zero denominator gives
	 * infinity or NaN instead of an exception.
	 */
	public static double divideRounded(int numerator, int denominator, int decimals)
	{
		return roundTo(numerator / (double) denominator, decimals);
	}

	/**
	 * With 0 decimals the result is the nearest integer, halves rounding up: 7/2 = 3.5 gives 4.
	 */
	public static int divideRoundedToInt(int numerator, int denominator)
	{
		return (int) divideRounded(numerator, denominator, 0);
	}

	public static double roundTo(double in, int decimals)
	{
		double factor = Math.pow(10, decimals);
		return Math.round(in * factor) / factor;
	}

	/**
	 * Works in double so that in * factor keeps its precision: 1.2345f with 2 decimals gives
	 * 123.45, rounded to 123, then 1.23f.
	 */
	public static float roundFloat(float in, int decimals)
	{
		double factor = Math.pow(10, decimals);
		double value = in;
		double rounded = Math.round(value * factor);
		return (float) (rounded / factor);
	}

}
