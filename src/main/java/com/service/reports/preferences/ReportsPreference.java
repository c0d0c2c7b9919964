/*
 * Builds the report-sending settings screen: checkboxes for e-mail, SMS and WhatsApp recipients,
 * two editable message texts and an optional file choice, all stored in the default shared
 * preferences. The static getters read those stored values for other code. Both constructors run
 * LoadPreferences, which attaches a dialog or a file picker to each preference. Switching a
 * recipient box on is vetoed and an input dialog opens instead. The box becomes checked only when
 * a value is saved, either from the dialog's OK button or from a picked contact that arrives
 * through onActivityResult or, after a permission grant, through onRequestPermissionsResult.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import lib.common.util.ErrorHandler;

import com.service.common.CommonHelper;
import com.service.common.FileListActivity;
import com.service.common.phone.PhoneLocaleResolver;
import com.service.common.preferences.PreferenceBase;
import com.service.common.widgets.EditTextAutoComplete;
import com.service.reports.R;

import java.io.File;

public class ReportsPreference extends PreferenceBase
{
	/**
	 * Request code passed to createPhoneAutoComplete for the WhatsApp dialog; the e-mail and SMS
	 * dialogs use the helper's default variants instead.
	 */
	public static final int requestCodeWhatsapp = 1;

	/**
	 * Request code for the file picker, matched in onActivityResult; it must stay distinct from
	 * the contact codes handled in the same switch.
	 */
	private static final int GET_S4_FILE = 34;

	/**
	 * Request codes handed to showInputDialogFromRes for the two message-text dialogs.
	 */
	public static final int KEY_MESSAGEBEGIN = 2;
	public static final int KEY_MESSAGEEND = 3;

	/**
	 * Shared-preference keys; the checkbox and screen keys are also looked up with findPreference,
	 * so they must match the preference layout.
	 */
	public static final String KeyEmail = "prefReportsEmail";
	public static final String KeySMS = "prefReportsSMS";
	public static final String KeySMSCheck = "prefReportsSendSMS";
	public static final String KeyEmailCheck = "prefReportsSendEmail";
	public static final String KeyWhatsApp = "prefReportsWhatsApp";
	public static final String KeyWhatsAppCheck = "prefReportsSendWhatsApp";
	public static final String KeyTextCheck = "prefReportsSendText";
	public static final String KeyMessageBegin = "prefReportsMessageBegin";
	public static final String KeyMessageEnd = "prefReportsMessageEnd";
	public static final String KEY_prefReportS4 = "prefReportS4";
	public static final String KEY_prefExportS4File = "prefReportS4File";

	/**
	 * Bundle key under which the pending contact URI survives activity re-creation.
	 */
	public static final String Key_Data = "data";

	private PreferenceScreen prefReportsMessageBegin;
	private PreferenceScreen prefReportsMessageEnd;
	private CheckBoxPreference prefConfS4;
	/**
	 * Input field of the most recently opened recipient dialog; contact lookups write into it
	 * while it is still shown instead of saving directly.
	 */
	private EditTextAutoComplete editText;
	private CheckBoxPreference prefReportsSendEmail;
	private CheckBoxPreference prefReportsSendSMS;
	private CheckBoxPreference prefReportsSendWhatsApp;
	/**
	 * URI from the latest contact-pick result; the no-argument SaveSend methods read it, including
	 * when rerun after a permission grant.
	 */
	private Uri data;

	public ReportsPreference(PreferenceActivity activity)
	{
		super(activity);

		LoadPreferences();
	}

	public ReportsPreference(PreferenceFragment fragment)
	{
		super(fragment);

		LoadPreferences();
	}

	/**
	 * Returns an empty string when no address is stored; the result serves both as dialog default
	 * and checkbox summary.
	 */
	public static String GetDefaultSendEmail(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyEmail, "");
	}

	public static String GetDefaultSendSMS(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeySMS, "");
	}

	public static String GetDefaultSendWhatsApp(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyWhatsApp, "");
	}

	private static String GetS4Filename(final Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_prefExportS4File, "");
	}

	/**
	 * When no file has been chosen this wraps an empty path, so the result is only meaningful once
	 * a file name is stored.
	 */
	public static File GetS4File(final Context context)
	{
		return new File(GetS4Filename(context));
	}

	public static boolean GetS4Enabled(final Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(KEY_prefReportS4, false);
	}

	/**
	 * Falls back to the resource default text until the user saves a custom message.
	 */
	public static String GetMessageBegin(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyMessageBegin, context.getString(R.string.text_pref_reports_message_begin));
	}

	public static String GetMessageEnd(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyMessageEnd, context.getString(R.string.text_pref_reports_message_end));
	}

	private void LoadPreferences()
	{
		prefReportsSendEmail = (CheckBoxPreference) findPreference(KeyEmailCheck);
		SetSummarySendEmail();
		prefReportsSendEmail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				// Returning false keeps the box unchecked until a recipient is actually saved.
				// Unchecking returns true and only clears the box; the stored address is kept.
				if (newValue.equals(true))
				{
					editText = CommonHelper.createContactAutoCompleteDefault(GetDefaultSendEmail(mContext), R.string.text_recepients_option, R.string.text_email, mActivity, new CommonHelper.TextInputCallback() {
						@Override
						public void onOkClicked(int requestCode, String text) {
							SaveSendEmail(text);
						}
					});

					return false;
				}

				return true;
			}
		});

		prefReportsSendSMS = (CheckBoxPreference) findPreference(KeySMSCheck);
		SetSummarySendSMS();
		prefReportsSendSMS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue.equals(true))
				{
					editText = CommonHelper.createPhoneAutoCompleteDefault(GetDefaultSendSMS(mContext), R.string.text_recepients_option, R.string.text_hint_mobile_phone_number, mActivity, new CommonHelper.TextInputCallback() {
						@Override
						public void onOkClicked(int requestCode, String text) {
							SaveSendSMS(text);
						}
					});

					return false;
				}

				return true;
			}
		});

		prefReportsSendWhatsApp = (CheckBoxPreference) findPreference(KeyWhatsAppCheck);
		// The WhatsApp option is wired only when the app is installed; otherwise it is removed
		// from the send category so it never appears.
		if (CommonHelper.isWhatsAppInstalled(mContext))
		{
			SetSummarySendWhatsApp();
			prefReportsSendWhatsApp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
			{
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue)
				{
					if (newValue.equals(true))
					{
						editText = CommonHelper.createPhoneAutoComplete(GetDefaultSendWhatsApp(mContext), R.string.text_recepients_option, R.string.info_send_report_whatsapp, mActivity, requestCodeWhatsapp, new CommonHelper.TextInputCallback() {
							@Override
							public void onOkClicked(int requestCode, String text) {
								SaveSendWhatsApp(text);
							}
						});

						return false;
					}

					return true;
				}
			});

		}
		else
		{
			final PreferenceCategory prefReportsCategory = (PreferenceCategory) findPreference("prefReportsSend");

			prefReportsCategory.removePreference(prefReportsSendWhatsApp);
		}

		prefReportsMessageBegin = (PreferenceScreen) findPreference(KeyMessageBegin);
		SetSummaryMessageBegin();
		// Message texts are PreferenceScreen entries, so they react to clicks rather than value
		// changes; returning true consumes the click.
		prefReportsMessageBegin.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonHelper.showInputDialogFromRes(GetMessageBegin(mContext), R.string.title_activity_preference_report, R.string.text_pref_date_reports_message_begin, mActivity, KEY_MESSAGEBEGIN, new CommonHelper.TextInputCallback() {
					@Override
					public void onOkClicked(int requestCode, String text) {
						saveMessageBegin(text);
					}
				});

				return true;
			}
		});

		prefReportsMessageEnd = (PreferenceScreen) findPreference(KeyMessageEnd);
		SetSummaryMessageEnd();
		prefReportsMessageEnd.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CommonHelper.showInputDialogFromRes(GetMessageEnd(mContext), R.string.title_activity_preference_report, R.string.text_pref_date_reports_message_end, mActivity, KEY_MESSAGEEND, new CommonHelper.TextInputCallback() {
					@Override
					public void onOkClicked(int requestCode, String text) {
						saveMessageEnd(text);
					}
				});

				return true;
			}
		});

		prefConfS4 = (CheckBoxPreference)findPreference(KEY_prefReportS4);
		// The off-state summary embeds the export button label into the formatted info string.
		prefConfS4.setSummaryOff(mContext.getString(R.string.info_exp_span_timestamp_filter, mContext.getString(R.string.text_btn_export_s4)));
		SetSummarySendS4();
		prefConfS4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				if (newValue.equals(true))
				{
					// Opens the file list at the currently stored name with filter type 8. The
					// change is vetoed, so the box becomes checked only in onActivityResult once a
					// file is returned.
					Intent intentPickFile = new Intent(mContext, FileListActivity.class);
					intentPickFile.putExtra("DefaultFolder", GetS4Filename(mContext));
					intentPickFile.putExtra("FilterTypeFile", 8);
					startActivityForResult(intentPickFile, GET_S4_FILE);

					return false;
				}

				return true;
			}
		});
	}

	/**
	 * When setTextIfShown reports that the value went into the open dialog, saving waits for its
	 * OK button; otherwise a non-empty result is saved at once and an empty one is ignored.
	 */
	private void SaveSendEmail()
	{
		final String email = CommonHelper.readContactPhone(mActivity, data);

		if (!CommonHelper.setTextIfShown(editText, email))
		{
			if (!lib.common.util.StringUtils.isEmpty(email))
				SaveSendEmail(email);
		}
	}

	/**
	 * setChecked does not invoke the change listener, so checking here does not reopen the dialog.
	 */
	private void SaveSendEmail(String email)
	{
		prefReportsSendEmail.setSummary(email);
		prefReportsSendEmail.setChecked(true);

		saveSettings(KeyEmail, email);
	}

	private void SaveSendSMS()
	{
		final String phoneNumber = CommonHelper.readContactPhoneAlt(mActivity, data);

		if (!CommonHelper.setTextIfShown(editText, phoneNumber))
		{
			if (!lib.common.util.StringUtils.isEmpty(phoneNumber))
				SaveSendSMS(phoneNumber);
		}
	}

	private void SaveSendSMS(String mobile)
	{
		prefReportsSendSMS.setSummary(mobile);
		prefReportsSendSMS.setChecked(true);

		saveSettings(KeySMS, mobile);
	}

	private void SaveSendWhatsApp()
	{
		// Asked here under the WhatsApp code: readContactPhoneAlt would ask under the SMS code 30005.
		if (!CommonHelper.checkPermissions(mActivity, 30006, "android.permission.READ_CONTACTS"))
			return;
		// Reached only with the contacts permission. If it is missing, the request under 30006
		// leads onRequestPermissionsResult back into this method with the same data URI.
		final String phoneNumber = CommonHelper.readContactPhoneAlt(mActivity, data);

		if (!CommonHelper.setTextIfShown(editText, phoneNumber))
		{
			if (!lib.common.util.StringUtils.isEmpty(phoneNumber))
				SaveSendWhatsApp(phoneNumber);
		}
	}

	/**
	 * Adds an international prefix to numbers lacking "+". With country prefix "49", "123" becomes
	 * "+49123" and "49123" becomes "+49123"; "+1123" is kept unchanged.
	 */
	private void SaveSendWhatsApp(String mobile) {
		if (!mobile.startsWith("+")) {
			/* add local phone code */
			PhoneLocaleResolver resolver = new PhoneLocaleResolver();
			final String localPhoneCode = resolver.getCountryPrefix(mContext);

			if (!mobile.startsWith(localPhoneCode))
				mobile = "+" + localPhoneCode.concat(mobile);
			else
				mobile = "+" + mobile;
		}

		prefReportsSendWhatsApp.setSummary(mobile);
		prefReportsSendWhatsApp.setChecked(true);

		saveSettings(KeyWhatsApp, mobile);
	}

	/**
	 * With no stored file name the on-state summary is left untouched.
	 */
	private void SetSummarySendS4()
	{
		final String filename = GetS4Filename(mContext);
		if (!lib.common.util.StringUtils.isEmpty(filename))
			prefConfS4.setSummaryOn(filename);
	}

	private void SetSummaryMessageBegin()
	{
		prefReportsMessageBegin.setSummary(GetMessageBegin(mContext));
	}

	private void SetSummaryMessageEnd()
	{
		prefReportsMessageEnd.setSummary(GetMessageEnd(mContext));
	}

	private void SetSummarySendEmail()
	{
		prefReportsSendEmail.setSummary(GetDefaultSendEmail(mContext));
	}

	private void SetSummarySendSMS()
	{
		prefReportsSendSMS.setSummary(GetDefaultSendSMS(mContext));
	}

	private void SetSummarySendWhatsApp()
	{
		prefReportsSendWhatsApp.setSummary(GetDefaultSendWhatsApp(mContext));
	}

	private void saveMessageBegin(String message)
	{
		prefReportsMessageBegin.setSummary(message);
		saveSettings(KeyMessageBegin, message);
	}

	private void saveMessageEnd(String message)
	{
		prefReportsMessageEnd.setSummary(message);
		saveSettings(KeyMessageEnd, message);
	}

	/**
	 * Only successful results are handled; a cancelled pick leaves the vetoed checkbox unchecked.
	 * Any exception, such as a result without extras, is passed to ErrorHandler.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			try
			{
				switch (requestCode)
				{
					case GET_S4_FILE:
					{
						/* update preference file */
						final String filename = intent.getExtras().getString("FileName");
						// Stored before SetSummarySendS4, which reads the name back from
						// preferences.
						saveSettings(KEY_prefExportS4File, filename);
						SetSummarySendS4();
						prefConfS4.setChecked(true);

						break;
					}

					case 30003: /* contact picked for e-mail */
					{
						// The URI is kept in the field so that a permission round trip can repeat
						// the lookup without the intent.
						data = intent.getData();
						SaveSendEmail();

						break;
					}

					case 30005: /* contact picked for SMS */
					{
						data = intent.getData();
						SaveSendSMS();

						break;
					}

					case 30006: /* contact picked for WhatsApp */
					{
						data = intent.getData();
						SaveSendWhatsApp();

						break;
					}
				}
			}
			catch (Exception exc)
			{
				ErrorHandler.handleError(exc, mActivity);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Nothing is written when no contact is pending; the restore side also skips empty
		// strings, leaving data unchanged.
		if (data != null)
			outState.putString(Key_Data, data.toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		final String data_string = savedInstanceState.getString(Key_Data);

		if (!lib.common.util.StringUtils.isEmpty(data_string))
			data = Uri.parse(data_string);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// A denied grant stops here, and the pending save is not repeated.
		if (!CommonHelper.checkPermissionsResult(mActivity, grantResults))
			return;

		switch (requestCode)
		{
			case 30003:
			{
				SaveSendEmail();

				break;
			}

			case 30005:
			{
				SaveSendSMS();

				break;
			}

			case 30006:
			{
				SaveSendWhatsApp();

				break;
			}
		}
	}
}
