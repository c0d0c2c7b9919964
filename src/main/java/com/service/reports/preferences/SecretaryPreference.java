/*
 * Sets up the secretary settings: launcher-shortcut entries, an editable reminder e-mail message
 * and, for secondary profiles, a second attendance option with a custom title. The class is itself
 * the TextInputCallback for its dialogs, and onOkClicked tells the dialogs apart by request code.
 * Shortcut creation passes permission request codes, and after a grant onRequestPermissionsResult
 * retries the matching shortcut. For other profiles the attendance category is removed and the
 * secretary category is retitled by profile.
 */
package com.service.reports.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.service.common.CommonHelper;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.AttendanceListActivity;
import com.service.reports.PublisherListActivity;
import com.service.reports.R;
import com.service.reports.ReportHelper;

public class SecretaryPreference extends PreferenceBase implements CommonHelper.TextInputCallback
{
	private static final String KEY_prefRemindMessageEmail = "prefRemindMessageEmail";
	/**
	 * Dialog request codes, returned as keyCode to onOkClicked.
	 */
	private static final int KEY_TITLE_ATTENDANCE2 = 1;
	private static final int KEY_MESSAGE_EMAIL = 3;
	/**
	 * Permission request codes passed to addLauncherShortcut and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_SHORTCUT_PUBLISHER = 10;
	private static final int PERMISSION_SHORTCUT_ATTENDANCE = 20;
	/**
	 * Cached title for the second attendance, used as dialog default and as the checked summary;
	 * it is loaded only for secondary profiles.
	 */
	private String prefTitleAttendance2;
	/**
	 * Stays null for non-secondary profiles, where no dialog that uses it can open.
	 */
	private CheckBoxPreference prefAttendance2;
	private PreferenceScreen prefRemindMessageEmail;
	private PreferenceScreen prefRemindMessageMobile;

	public final static String KEY_prefSecretaryAttendance2 = "prefSecretaryAttendance2";
    public final static String KEY_prefTitleAttendance2 = "prefTitleAttendance2";

	public static String GetMessageEmail(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefRemindMessageEmail, context.getString(R.string.default_remind_message_email));
	}

	public SecretaryPreference(android.preference.PreferenceActivity activity)
    {
        super(activity);

		LoadPreferences();
    }

    public SecretaryPreference(android.preference.PreferenceFragment fragment)
    {
        super(fragment);

		LoadPreferences();
    }

	private void LoadPreferences()
	{
		final Preference prefPubShortcut = (android.preference.PreferenceScreen) findPreference("prefConfPublisherShortcut");
		prefPubShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference p1)
			{
				addShortCutPublisher();
				
				return true;
			}
		});

		prefRemindMessageEmail = (PreferenceScreen) findPreference(KEY_prefRemindMessageEmail);
		SetSummaryMessageEmail();
		prefRemindMessageEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonHelper.showInputDialogFromRes(GetMessageEmail(mContext), R.string.text_pref_aut_prepare_gmail_message, R.string.text_email, mActivity, KEY_MESSAGE_EMAIL, SecretaryPreference.this);

				return true;
			}
		});

		final String profileName = ReportHelper.getProfileName(mContext);
		if (ReportHelper.isSecondaryProfileName(mContext, profileName))
		{
			prefTitleAttendance2 = PreferenceManager.getDefaultSharedPreferences(mContext).getString(KEY_prefTitleAttendance2, "");
			prefAttendance2 = (CheckBoxPreference)findPreference(KEY_prefSecretaryAttendance2);
			setSummaryAttendance2();

			prefAttendance2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Vetoes checking so that the box turns on only after onOkClicked stores a
					// title.
					if (newValue.equals(true)) {
						CommonHelper.showInputDialogResIds(prefTitleAttendance2, R.string.title_activity_preference_attendance, R.string.summary_att_2, mActivity, KEY_TITLE_ATTENDANCE2, SecretaryPreference.this);

						return false;
					}

					return true;
				}
			});

			final Preference prefAttShortcut = (android.preference.PreferenceScreen) findPreference("prefSecretaryAttendanceShortcut");
			prefAttShortcut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				@Override
				public boolean onPreferenceClick(Preference p1)
				{
					addShortCutAttendance();

					return true;
				}
			});
		}
		else
		{
			final PreferenceCategory cat = (PreferenceCategory)findPreference("prefSecretary");
			// For non-secondary profiles the category title depends on the profile name, and the
			// attendance category is removed.
			cat.setTitle(getResTitleSecretary(mContext, profileName));

			final PreferenceCategory category = (PreferenceCategory) findPreference("prefMeetingAttendance");
			removePreference(category);
		}
	}

	private void addShortCutAttendance()
	{
		CommonHelper.addLauncherShortcut
				(mActivity, fPreference, PERMISSION_SHORTCUT_ATTENDANCE, AttendanceListActivity.class, R.string.title_activity_preference_attendance, R.mipmap.ic_launcher_attendance);
	}

	private void addShortCutPublisher()
	{
		CommonHelper.addLauncherShortcut
				(mActivity, fPreference, PERMISSION_SHORTCUT_PUBLISHER, PublisherListActivity.class, R.string.title_activity_secretary, R.mipmap.ic_launcher_publishers);
	}

	/**
	 * Compares with localized resource strings: the default profile name maps to
	 * text_profile_default, the pioneer-hour name maps to text_entity_publisher, and any other
	 * name maps to text_entity_servant. A null name throws.
	 */
	public static int getResTitleSecretary(final Context context, final String profileName)
	{
		if (profileName.equals(context.getString(R.string.text_default_profile_name)))
			return R.string.text_profile_default;
		else if (profileName.equals(context.getString(R.string.text_entity_pioneer_hour)))
			return R.string.text_entity_publisher;

		return R.string.text_entity_servant;
	}
	private void SetSummaryMessageEmail()
	{
		prefRemindMessageEmail.setSummary(GetMessageEmail(mContext));
	}

	private void setSummaryAttendance2()
	{
		// setSummaryOn shows the title only while the box is checked.
		prefAttendance2.setSummaryOn(prefTitleAttendance2);
	}

	private void saveMessageEmail(String message)
	{
		prefRemindMessageEmail.setSummary(message);
		saveSettings(KEY_prefRemindMessageEmail, message);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// On a denied grant no shortcut is retried.
		if (!CommonHelper.checkPermissionsResult(mActivity, grantResults))
			return;

		switch (requestCode)
		{
			case PERMISSION_SHORTCUT_PUBLISHER:
				addShortCutPublisher();
				break;

			case PERMISSION_SHORTCUT_ATTENDANCE:
				addShortCutAttendance();
				break;
		}
	}

	@Override
	public void onOkClicked(int keyCode, String text) {
		// Unknown codes are ignored.
		switch (keyCode) {
			case KEY_TITLE_ATTENDANCE2:
				// The cache is updated before setSummaryAttendance2 reads it, and setChecked does
				// not re-trigger the change listener.
				prefTitleAttendance2 = text;
				saveSettings(KEY_prefTitleAttendance2, text);
				prefAttendance2.setChecked(true);
				setSummaryAttendance2();
				break;

			case KEY_MESSAGE_EMAIL:
				saveMessageEmail(text);
				break;
		}
	}
}
