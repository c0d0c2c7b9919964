/*
 * Configures how an S21 report is laid out when exported to a spreadsheet: the cell column and row
 * for each publisher field, the start row and columns for the monthly figures, a publishers count,
 * and an optional send-to email address. The static GetSettingsS21Excel reads these values from
 * the default SharedPreferences into a SettingsS21Excel snapshot, using integer resources for any
 * key that was never saved. ResetS21 writes those same resource defaults back as strings.
 * Constructing the class runs LoadPreferences, which wires the preference screen's listeners,
 * summaries and titles. The email is picked either from a typed entry or from a contact returned
 * through onActivityResult or onRequestPermissionsResult.
 */
package com.service.reports.preferences;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.form.SettingsPrefs;
import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.common.CommonHelper;
import com.service.reports.R;

/**
 * Builds on SettingsPrefs, which is where findPreference, mContext, mActivity, setSummaryValue and
 * saveSettings come from, since none of them is declared here.
 */
public class ExportS21ExcelPreference extends SettingsPrefs {

	/**
	 * Each publisher field has one Col key and one Row key. The same key strings appear in
	 * GetSettingsS21Excel, LoadPreferences and ResetS21, so adding or renaming a key means
	 * changing all three places.
	 */
	private static final String prefExport21NameCol = "prefExport21NameCol";
	private static final String prefExport21NameRow = "prefExport21NameRow";
	private static final String prefExport21MaleCol = "prefExport21MaleCol";
	private static final String prefExport21MaleRow = "prefExport21MaleRow";
	private static final String prefExport21FemaleCol = "prefExport21FemaleCol";
	private static final String prefExport21FemaleRow = "prefExport21FemaleRow";
	private static final String prefExport21AddressCol = "prefExport21AddressCol";
	private static final String prefExport21AddressRow = "prefExport21AddressRow";
	private static final String prefExport21PhoneHomeCol = "prefExport21PhoneHomeCol";
	private static final String prefExport21PhoneHomeRow = "prefExport21PhoneHomeRow";
	private static final String prefExport21PhoneMobileCol = "prefExport21PhoneMobileCol";
	private static final String prefExport21PhoneMobileRow = "prefExport21PhoneMobileRow";
	private static final String prefExport21BirthDateCol = "prefExport21BirthDateCol";
	private static final String prefExport21BirthDateRow = "prefExport21BirthDateRow";
	private static final String prefExport21BaptismDateCol = "prefExport21BaptismDateCol";
	private static final String prefExport21BaptismDateRow = "prefExport21BaptismDateRow";
	private static final String prefExport21AnointedOSCol = "prefExport21AnointedOSCol";
	private static final String prefExport21AnointedOSRow = "prefExport21AnointedOSRow";
	private static final String prefExport21ElderCol = "prefExport21ElderCol";
	private static final String prefExport21ElderRow = "prefExport21ElderRow";
	private static final String prefExport21ServantCol = "prefExport21ServantCol";
	private static final String prefExport21ServantRow = "prefExport21ServantRow";
	private static final String prefExport21PioneerRegCol = "prefExport21PioneerRegCol";
	private static final String prefExport21PioneerRegRow = "prefExport21PioneerRegRow";
	private static final String prefExport21ServiceYearCol = "prefExport21ServiceYearCol";
	private static final String prefExport21ServiceYearRow = "prefExport21ServiceYearRow";
	/**
	 * The monthly figures use a single starting row plus one column per figure, not Col/Row pairs.
	 * That is why these keys are read with GetValue instead of GetPosition.
	 */
	private static final String prefExport21SeptemberRow = "prefExport21SeptemberRow";
	private static final String prefExport21PlacementsCol = "prefExport21PlacementsCol";
	private static final String prefExport21VideosCol = "prefExport21VideosCol";
	private static final String prefExport21HoursCol = "prefExport21HoursCol";
	private static final String prefExport21ReturnVisitsCol = "prefExport21ReturnVisitsCol";
	private static final String prefExport21BibleStudiesCol = "prefExport21BibleStudiesCol";
	private static final String prefExport21NotesCol = "prefExport21NotesCol";
	/**
	 * Key of the checkbox that turns sending by email on or off. The address itself is stored
	 * separately under KeyEmail.
	 */
	private static final String KEY_prefExportS21ExcelSendEmail = "prefExportS21ExcelSendEmail";
	/**
	 * Read through GetValue like the column keys, so an empty stored string yields 0.
	 */
	private static final String	prefExportS21ExcelPublishersCount = "prefExportS21ExcelPublishersCount";

	/**
	 * Assigned in LoadPreferences. SaveSendEmail and SetSummarySendEmail dereference it, so they
	 * must only run after LoadPreferences.
	 */
	private CheckBoxPreference prefExportS21ExcelSendEmail;
	/**
	 * Contact Uri from the last successful activity result. It is kept in a field so the
	 * permission callback can read the contact again later without a new Intent.
	 */
	private Uri data;
	/**
	 * Read by GetDefaultSendEmail and written by SaveSendEmail through saveSettings. The checkbox
	 * and the export settings both see the same address.
	 */
	private static final String KeyEmail = "prefExportS21ExcelEmail";

	/**
	 * LoadPreferences runs after super(...) because it relies on findPreference, mContext and
	 * mActivity from the base class.
	 */
	public ExportS21ExcelPreference(PreferenceActivity activity) {
		super(activity);
		LoadPreferences();
	}

	public ExportS21ExcelPreference(PreferenceFragment fragment) {
		super(fragment);
		LoadPreferences();
	}

	/**
	 * Returns "" when no address has been saved. That empty string becomes both the checkbox
	 * summary and the initial value of the address input.
	 */
	private static String GetDefaultSendEmail(Context context){
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyEmail, "");
	}

	/**
	 * Get settings S21
	 */
	public static SettingsS21Excel GetSettingsS21Excel(Context context){
	    // The constructor only captures SharedPreferences and Resources; every field below is
	    // filled in here. Each lookup uses the stored string, or the matching integer resource
	    // when the key is absent.
	    SettingsS21Excel s21 = new SettingsS21Excel(context);
	    s21.Name = s21.GetPosition(prefExport21NameCol, prefExport21NameRow, R.integer.DefaultS21ExcelNameCol, R.integer.DefaultS21ExcelNameRow);
	    s21.Male = s21.GetPosition(prefExport21MaleCol, prefExport21MaleRow, R.integer.DefaultS21ExcelMaleCol, R.integer.DefaultS21ExcelMaleRow);
	    s21.Female = s21.GetPosition(prefExport21FemaleCol, prefExport21FemaleRow, R.integer.DefaultS21ExcelFemaleCol, R.integer.DefaultS21ExcelFemaleRow);
	    s21.Address = s21.GetPosition(prefExport21AddressCol, prefExport21AddressRow, R.integer.DefaultS21ExcelAddressCol, R.integer.DefaultS21ExcelAddressRow);
	    s21.PhoneHome = s21.GetPosition(prefExport21PhoneHomeCol, prefExport21PhoneHomeRow, R.integer.DefaultS21ExcelPhoneHomeCol, R.integer.DefaultS21ExcelPhoneHomeRow);
	    s21.PhoneMobile = s21.GetPosition(prefExport21PhoneMobileCol, prefExport21PhoneMobileRow, R.integer.DefaultS21ExcelPhoneMobileCol, R.integer.DefaultS21ExcelPhoneMobileRow);
	    s21.BirthDate = s21.GetPosition(prefExport21BirthDateCol, prefExport21BirthDateRow, R.integer.DefaultS21ExcelBirthDateCol, R.integer.DefaultS21ExcelBirthDateRow);
	    s21.BaptismDate = s21.GetPosition(prefExport21BaptismDateCol, prefExport21BaptismDateRow, R.integer.DefaultS21ExcelBaptismDateCol, R.integer.DefaultS21ExcelBaptismDateRow);
	    s21.AnointedOS = s21.GetPosition(prefExport21AnointedOSCol, prefExport21AnointedOSRow, R.integer.DefaultS21ExcelAnointedOSCol, R.integer.DefaultS21ExcelAnointedOSRow);
	    s21.Elder = s21.GetPosition(prefExport21ElderCol, prefExport21ElderRow, R.integer.DefaultS21ExcelElderCol, R.integer.DefaultS21ExcelElderRow);
	    s21.Servant = s21.GetPosition(prefExport21ServantCol, prefExport21ServantRow, R.integer.DefaultS21ExcelServantCol, R.integer.DefaultS21ExcelServantRow);
	    s21.PioneerReg = s21.GetPosition(prefExport21PioneerRegCol, prefExport21PioneerRegRow, R.integer.DefaultS21ExcelPioneerRegCol, R.integer.DefaultS21ExcelPioneerRegRow);
	    s21.ServiceYear = s21.GetPosition(prefExport21ServiceYearCol, prefExport21ServiceYearRow, R.integer.DefaultS21ExcelServiceYearCol, R.integer.DefaultS21ExcelServiceYearRow);
	    // These single values go through GetValue. An empty stored string becomes 0 here, whereas
	    // GetPosition passes it on to Integer.valueOf.
	    s21.SeptemberRow = s21.GetValue(prefExport21SeptemberRow, R.integer.DefaultS21ExcelSeptemberRow);
	    s21.PlacementsCol = s21.GetValue(prefExport21PlacementsCol, R.integer.DefaultS21ExcelPlacementsCol);
	    s21.VideosCol = s21.GetValue(prefExport21VideosCol, R.integer.DefaultS21ExcelVideosCol);
	    s21.HoursCol = s21.GetValue(prefExport21HoursCol, R.integer.DefaultS21ExcelHoursCol);
	    s21.ReturnVisitsCol = s21.GetValue(prefExport21ReturnVisitsCol, R.integer.DefaultS21ExcelReturnVisitsCol);
	    s21.BibleStudiesCol = s21.GetValue(prefExport21BibleStudiesCol, R.integer.DefaultS21ExcelBibleStudiesCol);
	    s21.NotesCol = s21.GetValue(prefExport21NotesCol, R.integer.DefaultS21ExcelNotesCol);
	    // Read directly rather than through the snapshot's helpers, so the value is "" when no
	    // address was ever saved.
	    s21.sendToEmail = GetDefaultSendEmail(context);
	    s21.publishersCount = s21.GetValue(prefExportS21ExcelPublishersCount, R.integer.DefaultS21ExcelPublishersCount);
	    return s21;
	}

	/**
	 * Wires the info dialog and the email checkbox, fills summaries for every layout key, then
	 * sets the computed titles. Each findPreference key must name a preference on this screen, or
	 * the following call dereferences null.
	 */
	private void LoadPreferences() {
		/** Set info */
		PreferenceScreen infoScreen = (PreferenceScreen) findPreference("prefExportS21ExcelMoreInfo");
		infoScreen
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference arg0) {
						// The OK button has a null listener, so it only dismisses the dialog.
						new AlertDialog.Builder(mContext).setTitle(2131624599)
								.setIcon(CommonHelper.resolveAttributeResourceId(mContext, R.attr.com_ic_info))
								.setMessage(getMessageMoreInfo(mContext))
								.setPositiveButton(android.R.string.ok, null).show();
						// Returning false leaves the click reported as not handled, so the
						// framework's default handling for the screen still runs.
						return false;
					}
				});
		
		prefExportS21ExcelSendEmail = (CheckBoxPreference) findPreference(KEY_prefExportS21ExcelSendEmail);
		SetSummarySendEmail();
		
		prefExportS21ExcelSendEmail
		.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue arrives as a Boolean, and equals(true) compares it with the autoboxed
				// value. When the box is being checked, returning false keeps it unchecked for
				// now. It becomes checked only once SaveSendEmail receives an address. Unchecking
				// returns true and clears the box, but the saved address under KeyEmail is left in
				// place.
				if(newValue.equals(true)){
					CommonHelper.createContactAutoCompleteDefault(GetDefaultSendEmail(mContext),
							2131624596, 2131624850, mActivity, new CommonHelper.TextInputCallback() {
								
								@Override
								public void onOkClicked(int requestCode, String sendEmail) {
									SaveSendEmail(sendEmail);
								}
							});
					return false;
				}
				return true;
			}
		});

		// The same default SharedPreferences that GetSettingsS21Excel and ResetS21 use. Each key
		// below is passed with it to the inherited setSummaryValue.
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		setSummaryValue(settings, prefExportS21ExcelPublishersCount);
		setSummaryValue(settings, prefExport21NameCol);
		setSummaryValue(settings, prefExport21NameRow);
		setSummaryValue(settings, prefExport21MaleCol);
		setSummaryValue(settings, prefExport21MaleRow);
		setSummaryValue(settings, prefExport21FemaleCol);
		setSummaryValue(settings, prefExport21FemaleRow);
		setSummaryValue(settings, prefExport21AddressCol);
		setSummaryValue(settings, prefExport21AddressRow);
		setSummaryValue(settings, prefExport21PhoneHomeCol);
		setSummaryValue(settings, prefExport21PhoneHomeRow);
		setSummaryValue(settings, prefExport21PhoneMobileCol);
		setSummaryValue(settings, prefExport21PhoneMobileRow);
		setSummaryValue(settings, prefExport21BirthDateCol);
		setSummaryValue(settings, prefExport21BirthDateRow);
		setSummaryValue(settings, prefExport21BaptismDateCol);
		setSummaryValue(settings, prefExport21BaptismDateRow);
		setSummaryValue(settings, prefExport21AnointedOSCol);
		setSummaryValue(settings, prefExport21AnointedOSRow);
		setSummaryValue(settings, prefExport21ElderCol);
		setSummaryValue(settings, prefExport21ElderRow);
		setSummaryValue(settings, prefExport21ServantCol);
		setSummaryValue(settings, prefExport21ServantRow);
		setSummaryValue(settings, prefExport21PioneerRegCol);
		setSummaryValue(settings, prefExport21PioneerRegRow);
		setSummaryValue(settings, prefExport21ServiceYearCol);
		setSummaryValue(settings, prefExport21ServiceYearRow);
		setSummaryValue(settings, prefExport21SeptemberRow);
		setSummaryValue(settings, prefExport21PlacementsCol);
		setSummaryValue(settings, prefExport21VideosCol);
		setSummaryValue(settings, prefExport21HoursCol);
		setSummaryValue(settings, prefExport21ReturnVisitsCol);
		setSummaryValue(settings, prefExport21BibleStudiesCol);
		setSummaryValue(settings, prefExport21NotesCol);

		PreferenceCategory c = (PreferenceCategory) findPreference("prefExport21AnointedOS");
		// The category title joins two string resources with " / " and passes the result through
		// StringUtils.getLabel.
		c.setTitle(StringUtils.getLabel(mContext, StringUtils.join(mContext.getString(2131624519), " / ", mContext.getString(2131624553))));
		
		// The September row gets its own pair of resources. The six column entries below all share
		// the same second resource id and differ only in the first.
		setTitleSep(prefExport21SeptemberRow, 2131624084, 2131624589);
		
		setTitleSep(prefExport21PlacementsCol, 2131624564, 2131624533);
		setTitleSep(prefExport21VideosCol, 2131624620, 2131624533);
		setTitleSep(prefExport21HoursCol, 2131624349, 2131624533);
		setTitleSep(prefExport21ReturnVisitsCol, 2131624583, 2131624533);
		setTitleSep(prefExport21BibleStudiesCol, 2131624527, 2131624533);
		setTitleSep(prefExport21NotesCol, 2131624302, 2131624533);

	}
	
	/**
	 * Reset S21 Settings
	 */
	public static void ResetS21(Context context){
		// Values are written as strings because every reader uses getString. Storing them with
		// putInt would make those getString calls throw ClassCastException. The email address and
		// the checkbox are not reset.
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();

		Resources res = context.getResources();

		editor.putString(prefExportS21ExcelPublishersCount, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPublishersCount)));
		editor.putString(prefExport21NameCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNameCol)));
		editor.putString(prefExport21NameRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNameRow)));
		editor.putString(prefExport21MaleCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelMaleCol)));
		editor.putString(prefExport21MaleRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelMaleRow)));
		editor.putString(prefExport21FemaleCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelFemaleCol)));
		editor.putString(prefExport21FemaleRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelFemaleRow)));
		editor.putString(prefExport21AddressCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAddressCol)));
		editor.putString(prefExport21AddressRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAddressRow)));
		editor.putString(prefExport21PhoneHomeCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPhoneHomeCol)));
		editor.putString(prefExport21PhoneHomeRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPhoneHomeRow)));
		editor.putString(prefExport21PhoneMobileCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPhoneMobileCol)));
		editor.putString(prefExport21PhoneMobileRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPhoneMobileRow)));
		editor.putString(prefExport21BirthDateCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelBirthDateCol)));
		editor.putString(prefExport21BirthDateRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelBirthDateRow)));
		editor.putString(prefExport21BaptismDateCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelBaptismDateCol)));
		editor.putString(prefExport21BaptismDateRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelBaptismDateRow)));
		editor.putString(prefExport21AnointedOSCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAnointedOSCol)));
		editor.putString(prefExport21AnointedOSRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelAnointedOSRow)));
		editor.putString(prefExport21ElderCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelElderCol)));
		editor.putString(prefExport21ElderRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelElderRow)));
		editor.putString(prefExport21ServantCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServantCol)));
		editor.putString(prefExport21ServantRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServantRow)));
		editor.putString(prefExport21PioneerRegCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPioneerRegCol)));
		editor.putString(prefExport21PioneerRegRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPioneerRegRow)));
		editor.putString(prefExport21ServiceYearCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServiceYearCol)));
		editor.putString(prefExport21ServiceYearRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelServiceYearRow)));
		editor.putString(prefExport21SeptemberRow, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelSeptemberRow)));
		editor.putString(prefExport21PlacementsCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelPlacementsCol)));
		editor.putString(prefExport21VideosCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelVideosCol)));
		editor.putString(prefExport21HoursCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelHoursCol)));
		editor.putString(prefExport21ReturnVisitsCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelReturnVisitsCol)));
		editor.putString(prefExport21BibleStudiesCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelBibleStudiesCol)));
		editor.putString(prefExport21NotesCol, String.valueOf(res.getInteger(R.integer.DefaultS21ExcelNotesCol)));
		
		// commit writes synchronously, so a GetSettingsS21Excel call made right after this sees
		// the defaults.
		editor.commit();
	}

	/**
	 * Reads the contact behind the Uri saved in data. An empty result saves nothing, so the
	 * checkbox stays unchecked, since the change listener refused the check.
	 */
	private void SaveSendEmail(){
		String email = CommonHelper.readContactPhone(mActivity, data);
		if(!StringUtils.isEmpty(email))
			SaveSendEmail(email);
	}
	/**
	 * setChecked does not go through the change listener, so checking the box here does not reopen
	 * the address input. The summary is updated first, so the screen shows the address
	 * immediately.
	 */
	private void SaveSendEmail(String email){
		prefExportS21ExcelSendEmail.setSummary(email);
		prefExportS21ExcelSendEmail.setChecked(true);
		saveSettings(KeyEmail, email);
	}

	/**
	 * Called once from LoadPreferences. It shows the saved address, or an empty summary when none
	 * is stored.
	 */
	private void SetSummarySendEmail(){
    	prefExportS21ExcelSendEmail.setSummary(GetDefaultSendEmail(mContext));
	}
	
	/**
	 * Joins three string resources with StringUtils.joinResources. It is static, so it needs only
	 * a Context, and the info dialog in LoadPreferences gets its message from here.
	 */
	public static String getMessageMoreInfo(Context context){
		return StringUtils.joinResources(context, 2131624602, 2131624603, 2131624604);
	}

	/**
	 * The title joins the sumID label with the text of colID through StringUtils.joinWithLabel.
	 * The key must name a preference on this screen, otherwise findPreference returns null and
	 * setTitle throws.
	 */
	private void setTitleSep(String key, int sumID, int colID) {
		Preference name = findPreference(key);
		name.setTitle(StringUtils.joinWithLabel(mContext, sumID, mContext.getString(colID)));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK with request code 30003 is handled; other request codes fall through with
		// no effect.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
	        case 30003:
	        	try {
	        		// Stores the Uri before reading it, so a later permission callback can retry
	        		// the read with the same contact.
	        		this.data = data.getData();
	        		SaveSendEmail();
				} catch (Exception e) {
					// Any exception while storing the Uri or reading the contact goes to
					// ErrorHandler with the activity, so the screen stays open.
					ErrorHandler.handleError(e, mActivity);
					break;
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// Acts only when CommonHelper.checkPermissionsResult accepts the grant results. For code
		// 30003 it retries the contact read with the Uri kept from onActivityResult.
		if(CommonHelper.checkPermissionsResult(mActivity, grantResults)){
			switch (requestCode) {
			case 30003: {
				SaveSendEmail();
				break;
			}
			}
		}
	}

	/**
	 * A plain snapshot of the layout with public fields filled by GetSettingsS21Excel. Changes
	 * made to the preferences afterwards are not reflected in an existing instance.
	 */
	public static class SettingsS21Excel {
		/**
		 * Settings fields S21
		 * @param context
		 */
	    public SettingsS21Excel(Context context){
	    	this.context = context;
	        settings = PreferenceManager.getDefaultSharedPreferences(context);
	        Res = context.getResources();
	    }
	    
	    private Context context;
	    private Resources Res;
	    private SharedPreferences settings;
	    
		/**
		 * Positions Cells Excel
		 */
		public static class Position{
			/**
			 * Parses both strings with Integer.valueOf. For example, "4" and "12" give Col 4 and
			 * Row 12. An empty or non-numeric string throws NumberFormatException, unlike
			 * GetValue, which maps an empty string to 0.
			 */
			public Position(String col, String row){
				this.Col = Integer.valueOf(col);
				this.Row = Integer.valueOf(row);
			}

			public int Col;
			public int Row;
		}
		
		/**
		 * The resource default is used only when the key is absent. Any stored string, even an
		 * empty one, takes precedence and goes to Position.
		 */
		private Position GetPosition(String keyCol, String keyRow, int DefaultCol, int DefaultRow){
			String col = settings.getString(keyCol, String.valueOf(Res.getInteger(DefaultCol)));
			String row = settings.getString(keyRow, String.valueOf(Res.getInteger(DefaultRow)));
			return new Position(col, row);
		}
		
		/**
		 * If the key is absent and the resource holds 7, the fallback "7" parses to 7. A stored ""
		 * returns 0, and a non-numeric string makes Integer.valueOf throw.
		 */
		private int GetValue(String key, int IntegerID){
			String val = settings.getString(key, String.valueOf(Res.getInteger(IntegerID)));
			return StringUtils.isEmpty(val) ? 0 : Integer.valueOf(val);
		}

		public Position Name;
		public Position Male;
		public Position Female;
		public Position Address;
		public Position PhoneHome;
		public Position PhoneMobile;
		public Position BirthDate;
		public Position BaptismDate;
		public Position AnointedOS;
		public Position Elder;
		public Position Servant;
		public Position PioneerReg;
		public Position ServiceYear;
		/**
		 * The monthly figures start at SeptemberRow, and each figure has only a column index.
		 */
		public int SeptemberRow;
		public int PlacementsCol;
		public int VideosCol;
		public int HoursCol;
		public int ReturnVisitsCol;
		public int BibleStudiesCol;
		public int NotesCol;
		/**
		 * This is "" when no address has been saved; the checkbox state is not part of the
		 * snapshot.
		 */
		public String sendToEmail;
		/**
		 * Read through GetValue, so it falls back to the DefaultS21ExcelPublishersCount resource,
		 * or to 0 when an empty string is stored.
		 */
		public int publishersCount;
	}
}
