/*
 * Builds the export section of a preference screen and provides static getters that other code
 * uses to read the stored export targets. Both constructors run LoadPreferences. It finds each
 * preference, fills in its summary and attaches listeners that either launch FileListActivity with
 * a request code or open a sub-screen through openPreference. onActivityResult then matches that
 * code, stores the returned "FileName" extra under the matching key and refreshes the summary. The
 * S21 Excel workbook is created from a bundled template only when it is first opened and missing.
 * A permission result with PERMISSION_OPEN_S21EXCEL or PERMISSION_RESET_S21EXCEL reruns the open
 * or reset that asked for it.
 */
package com.service.reports.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import app.export.XlsExporter;

import com.service.common.CommonHelper;
import com.service.common.FileListActivity;
import com.service.common.file.FileExportUtils;
import com.service.common.preferences.PreferenceBase;
import com.service.reports.R;
import com.service.reports.ReportHelper;

import java.io.File;

/*
 * Preferences used to export data
 */
public class ExportPreference extends PreferenceBase {
    // Request codes sent to the Activity
    private final static int GET_XLS_FOLDER = 10;
    /**
     * Each picker launched in LoadPreferences passes one of these codes, and onActivityResult
     * switches on it. Every code must therefore stay distinct. The file code and folder code of a
     * form differ so that a selection is saved under the right key.
     */
    private final static int GET_S21_FILE = 30;
    private final static int GET_S21_FOLDER = 31;
    private final static int GET_S1_FILE = 32;
    private final static int GET_S1_FOLDER = 33;
    private final static int GET_S88_FILE = 35;
    private final static int GET_S88_FOLDER = 36;

    // Preference keys
    public static final String KEY_prefExportS21File = "prefExportS21File";
    /**
     * Keys for the picked file paths and folders in the default shared preferences. The static
     * getters below read them with an empty string as the default when nothing has been picked.
     */
    public static final String KEY_prefExportS21Folder = "prefExportS21Folder";
    public static final String KEY_prefExportS1File = "prefExportS1File";
    public static final String KEY_prefExportS1Folder = "prefExportS1Folder";
    public static final String KEY_prefExportS88File = "prefExportS88File";
    public static final String KEY_prefExportS88Folder = "prefExportS88Folder";
    /**
     * Only used to look up the S21 Excel entry screen, so it stays private, unlike the keys that
     * other classes read.
     */
    private static final String KEY_prefExportS21Excel = "prefExportS21Excel";

    /**
     * Checkbox keys. The Get...Enabled getters read them with false as the default, so each export
     * stays off until its checkbox has been checked.
     */
    public static final String KEY_prefExportS21 = "prefExportS21";
    public static final String KEY_prefExportS1 = "prefExportS1";
    public static final String KEY_prefExportS88 = "prefExportS88";

    // Permissions
    public final static int PERMISSION_OPEN_S21EXCEL = 210;
    /**
     * Request codes passed to the permission checks. onRequestPermissionsResult uses them to
     * choose between retrying openS21Excel and retrying ResetS21Excel.
     */
    public final static int PERMISSION_RESET_S21EXCEL = 212;

    /**
     * prefExportS21Excel, prefExportS1Folder, prefExportS88Folder, prefConfS1 and prefConfS88 are
     * assigned only inside the Excel-available branch of LoadPreferences. The methods that use
     * them are reached only through listeners or request codes set up in that same branch.
     */
    private PreferenceScreen prefExportXlsFolder;
    private PreferenceScreen prefExportS21Folder;
    private PreferenceScreen prefExportS1Folder;
    private PreferenceScreen prefExportS88Folder;
    private PreferenceScreen prefExportS21Excel;
    private PreferenceScreen prefExportS21ExcelFolder;

    private CheckBoxPreference prefConfS21;
    private CheckBoxPreference prefConfS1;
    private CheckBoxPreference prefConfS88;

    /**
     * ExportPreference constructor
     * 
     * @param prefActivity
     *            PreferenceActivity base to use on load
     */
    public ExportPreference(PreferenceActivity prefActivity) {
        // LoadPreferences uses findPreference and mContext inherited from PreferenceBase, so it is
        // called only after the base constructor has run.
        super(prefActivity);

        LoadPreferences();
    }

    /**
     * ExportPreference constructor
     * 
     * @param prefFragment
     *            PreferenceFragment base to use on load
     */
    public ExportPreference(PreferenceFragment prefFragment) {
        // Same order as the activity constructor, but with a fragment as the base.
        super(prefFragment);

        LoadPreferences();
    }

    /**
     * Returns true when there is nothing to delete, so a reset with no generated workbook still
     * counts as a success. For example, when PrintToS21.xls is absent from the XLS folder,
     * exists() is false and result stays true. Otherwise the outcome of FileExportUtils.deleteFile
     * decides.
     */
    private boolean DeleteFilesS21Excel() {
        boolean result = true;
        // Uses the path-only overload, so checking for the file here never creates it.
        File s21Excel = GetFileS21Excel(mContext);
        if (s21Excel.exists()) {
            // Delete S21 file
            result = FileExportUtils.deleteFile(mContext, s21Excel);
        }
        return result;
    }

    /**
     * Returns whatever copyAssetIfMissing gives back. GetFileS21Excel treats a null result as
     * having no file and skips writing the labels.
     */
    private static File GetFileAsset(Activity context, File file, String sFileName, int requestPermission) {
        return FileExportUtils.copyAssetIfMissing(context, file, sFileName, requestPermission);
    }

    // Creates the S21 Excel template from the assets when it doesn't exist yet
    public static File GetFileS21Excel(Activity context, int prevPermissionResult) {
        // With a single argument, overload resolution picks GetFileS21Excel(Context), which only
        // builds the path and creates nothing.
        File file = GetFileS21Excel(context);
        // An existing workbook is returned untouched, so the labels and link cells are written
        // only once per file. Deleting the file through ResetS21Excel is what lets the next open
        // rebuild it from the current position settings.
        if (!file.exists()) {
            // File not found. Copy it from the assets
            file = GetFileAsset(context, file, "PrintToS21.xls", prevPermissionResult);
            if (file != null) {
                try {
                    // If loadWorkbook returns false, nothing is written and the copied template is
                    // returned as it is.
                    XlsExporter exporter = new XlsExporter(context);
                    if (exporter.loadWorkbook(file)) {
                        // Load S21File labels
                        // Card
                        String sNameTitle = context.getString(R.string.cp_s21Card_Name_Title);
                        String sMaleTitle = context.getString(R.string.cp_s21Card_Male_Title);
                        String sFemaleTitle = context.getString(R.string.cp_s21Card_Female_Title);
                        // Details
                        String sNameLabel = StringUtils.getLabel(context, 2131624288);
                        String sAddressTitle = StringUtils.getLabel(context,
                                R.string.label_Address);

                        String sPhoneHomeTitle = StringUtils.getLabel(context,
                                R.string.label_PhoneHomeShort);
                        String sPhoneMobileTitle = StringUtils.getLabel(context,
                                R.string.label_PhoneMobileShort);
                        String sBirthDateTitle = StringUtils.getLabel(context,
                                R.string.btnEdit_Congregation_BirthDateLabel);
                        String sBaptismDateTitle = StringUtils.getLabel(context,
                                R.string.btnEdit_Congregation_BaptismDate);
                        // The two captions are joined with " / " and then passed through getLabel,
                        // so both share one cell. For example, "X" and "Y" become "X / Y" before
                        // getLabel is applied.
                        String sAnointedOSTitle = StringUtils.concat(context.getString(R.string.btnEdit_Congregation_AnointedDate),
                                " / ", context.getString(R.string.btnEdit_Congregation_OtherSheepDate));
                        sAnointedOSTitle = StringUtils.getLabel(context, sAnointedOSTitle);
                        // Unlike the other detail captions, these three are used as plain strings
                        // and do not go through getLabel.
                        String sElderTitle = context.getString(R.string.btnEdit_Congregation_ElderDate);
                        String sServantTitle = context.getString(R.string.btnEdit_Congregation_ServantDate);
                        String sPioneerRegTitle = context.getString(R.string.btnEdit_Congregation_RegularPioneerDate);

                        // Print S21 card
                        exporter.setCellText(9, 0, sNameTitle);
                        // Coordinates are column first, then row, the same order the setCellLink
                        // calls below use with Col and Row. These cells belong to the layout of
                        // the PrintToS21.xls template copied from the assets. Moving one here
                        // without changing the template misplaces the label.
                        exporter.setCellText(48, 0, sMaleTitle);
                        exporter.setCellText(48, 3, sFemaleTitle);

                        // S21 details
                        exporter.setCellText(1, 6, sNameLabel);
                        exporter.setCellText(1, 7, sAddressTitle);
                        exporter.setCellText(1, 8, sPhoneHomeTitle);
                        exporter.setCellText(25, 8, sPhoneMobileTitle);
                        exporter.setCellText(46, 8, sBirthDateTitle);
                        exporter.setCellText(1, 11, sBaptismDateTitle);
                        exporter.setCellText(33, 11, sAnointedOSTitle);
                        exporter.setCellText(44, 11, sPioneerRegTitle);
                        exporter.setCellText(44, 10, sElderTitle);
                        exporter.setCellText(49, 10, sServantTitle);

                        // Month table headers
                        String sMonthTitle = context.getString(2131624337);
                        String sPlacementsTitle = context.getString(2131624564);
                        String sVideosTitle = context.getString(R.string.label_Videos);
                        String sHoursTitle = context.getString(R.string.label_Hours);
                        String sReturnVisitsTitle = context.getString(R.string.label_ReturnVisits);
                        String sBibleStudiesTitle = context.getString(R.string.label_BibleStudies);
                        String sNotesTitle = context.getString(R.string.label_Notes);
                        // Column 1 holds the month caption here and the month names below, so this
                        // column serves as the table's row labels.
                        exporter.setCellText(1, 13, sMonthTitle);
                        exporter.setCellText(9, 13, sPlacementsTitle);
                        exporter.setCellText(16, 13, sVideosTitle);
                        exporter.setCellText(23, 13, sHoursTitle);
                        exporter.setCellText(26, 13, sReturnVisitsTitle);
                        exporter.setCellText(33, 13, sBibleStudiesTitle);
                        exporter.setCellText(38, 13, sNotesTitle);

                        // Months, in service year order
                        String sSeptember = context.getString(R.string.month_sep);
                        String sOctober = context.getString(R.string.month_oct);
                        String sNovember = context.getString(R.string.month_nov);
                        String sDecember = context.getString(R.string.month_dec);
                        String sJanuary = context.getString(R.string.month_jan);
                        String sFebruary = context.getString(R.string.month_feb);
                        String sMarch = context.getString(R.string.month_mar);
                        String sApril = context.getString(R.string.month_apr);
                        String sMay = context.getString(R.string.month_may);
                        String sJune = context.getString(R.string.month_jun);
                        String sJuly = context.getString(R.string.month_jul);
                        String sAugust = context.getString(R.string.month_aug);
                        String sTotalTitle = context.getString(2131624846);
                        exporter.setCellText(1, 15, sSeptember);
                        exporter.setCellText(1, 16, sOctober);
                        exporter.setCellText(1, 17, sNovember);
                        exporter.setCellText(1, 18, sDecember);
                        exporter.setCellText(1, 19, sJanuary);
                        exporter.setCellText(1, 20, sFebruary);
                        exporter.setCellText(1, 21, sMarch);
                        exporter.setCellText(1, 22, sApril);
                        exporter.setCellText(1, 23, sMay);
                        exporter.setCellText(1, 24, sJune);
                        exporter.setCellText(1, 25, sJuly);
                        exporter.setCellText(1, 26, sAugust);
                        exporter.setCellText(1, 27, sTotalTitle);

                        // Mark the configured positions
                        ExportS21ExcelPreference.SettingsS21Excel settings = ExportS21ExcelPreference.GetSettingsS21Excel(context);
                        exporter.setCellLink(settings.Name.Col, settings.Name.Row, sNameLabel);
                        exporter.setCellLink(settings.Male.Col, settings.Male.Row, sMaleTitle);
                        exporter.setCellLink(settings.Female.Col, settings.Female.Row, sFemaleTitle);
                        exporter.setCellLink(settings.Address.Col, settings.Address.Row, sAddressTitle);
                        exporter.setCellLink(settings.PhoneHome.Col, settings.PhoneHome.Row, sPhoneHomeTitle);
                        exporter.setCellLink(settings.PhoneMobile.Col, settings.PhoneMobile.Row, sPhoneMobileTitle);
                        exporter.setCellLink(settings.BirthDate.Col, settings.BirthDate.Row, sBirthDateTitle);
                        exporter.setCellLink(settings.BaptismDate.Col, settings.BaptismDate.Row, sBaptismDateTitle);
                        exporter.setCellLink(settings.AnointedOS.Col, settings.AnointedOS.Row, sAnointedOSTitle);
                        exporter.setCellLink(settings.Elder.Col, settings.Elder.Row, sElderTitle);
                        exporter.setCellLink(settings.Servant.Col, settings.Servant.Row, sServantTitle);
                        exporter.setCellLink(settings.PioneerReg.Col, settings.PioneerReg.Row, sPioneerRegTitle);
                        exporter.setCellLink(settings.ServiceYear.Col, settings.ServiceYear.Row, sServantTitle);

                        // The month columns are marked only on SeptemberRow. Each mark joins the
                        // measure caption and the month name with a space, so a caption "Hours"
                        // with "September" gives "Hours September".
                        exporter.setCellLink(settings.PlacementsCol, settings.SeptemberRow,
                                sPlacementsTitle.concat(" ").concat(sSeptember));
                        exporter.setCellLink(settings.VideosCol, settings.SeptemberRow,
                                sVideosTitle.concat(" ").concat(sSeptember));
                        exporter.setCellLink(settings.HoursCol, settings.SeptemberRow,
                                sHoursTitle.concat(" ").concat(sSeptember));
                        exporter.setCellLink(settings.ReturnVisitsCol, settings.SeptemberRow,
                                sReturnVisitsTitle.concat(" ").concat(sSeptember));
                        exporter.setCellLink(settings.BibleStudiesCol, settings.SeptemberRow,
                                sBibleStudiesTitle.concat(" ").concat(sSeptember));
                        exporter.setCellLink(settings.NotesCol, settings.SeptemberRow,
                                sNotesTitle.concat(" ").concat(sSeptember));

                        // Writes the workbook back over the copied template. Later calls then find
                        // the file already present and skip this whole block.
                        exporter.exportTo(file);
                    }
                } catch (Error error) {
                    ErrorHandler.handleError(error, context);
                } catch (Exception ex) {
                    ErrorHandler.handleError(ex, context);
                }
            }
        }

        return file;
    }

    /**
     * Builds the path only, so the file may not exist. Callers check exists() or use the Activity
     * overload to create it.
     */
    public static File GetFileS21Excel(Context context) {
        // Get the folder
        File folder = GetFolderS21Excel(context);
        // Create the file
        return new File(folder, "PrintToS21.xls");
    }

    private static File GetFolderS21Excel(Context context) {
        // The empty second argument is passed unchanged to resolveXlsFolder.
        return FileExportUtils.resolveXlsFolder(context, "");
    }

    /**
     * An unset key yields an empty string, which is still passed to resolveExportFolder. The S1
     * and S88 variants return the absolute path as a String, while the S21 variant returns the
     * File itself.
     */
    public static String GetExportS1Folder(Context context) {
        String preference = PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS1Folder, "");

        // Resolve the stored folder
        return FileExportUtils.resolveExportFolder(context, preference).getAbsolutePath();
    }

    /**
     * Defaults to false, matching the unchecked state the checkbox has before a file is picked.
     */
    public static boolean GetS1Enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS1, false);
    }

    public static String GetS1File(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS1File, "");
    }

    public static boolean GetS21Enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS21, false);
    }

    /**
     * An unset or empty stored path becomes null, so callers must check for null rather than
     * receive a File built from an empty path.
     */
    public static File GetS21File(Context context) {
        String file = GetS21FileName(context);

        return (StringUtils.isEmpty(file) ? null : new File(file));
    }

    /**
     * Returns the raw stored path. It also serves as the picker's starting point when the S21
     * checkbox is checked.
     */
    public static String GetS21FileName(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS21File, "");
    }

    /**
     * Same resolution as the S1 folder, but returns the File so callers can build paths inside it.
     */
    public static File GetExportS21Folder(Context context) {
        String preference = PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS21Folder, "");

        // Resolve the stored folder
        return FileExportUtils.resolveExportFolder(context, preference);
    }

    public static boolean GetS88Enabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_prefExportS88, false);
    }

    /**
     * Same null rule as GetS21File: an empty stored path gives null.
     */
    public static File GetS88File(Context context) {
        String file = GetS88FileName(context);

        return (StringUtils.isEmpty(file) ? null : new File(file));
    }

    public static String GetS88FileName(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS88File, "");
    }

    /**
     * An empty stored folder is passed to resolveExportFolder just as for S1, and the result comes
     * back as an absolute path String.
     */
    public static String GetExportS88Folder(Context context) {
        String preference = PreferenceManager
                .getDefaultSharedPreferences(context).getString(
                        KEY_prefExportS88Folder, "");

        // Resolve the stored folder
        return FileExportUtils.resolveExportFolder(context, preference).getAbsolutePath();
    }

    /**
     * Finds the export preferences, shows their summaries and sets their listeners.
     * The S21 Excel, S1 and S88 categories are removed when Excel exports aren't available.
     */
    @SuppressWarnings("deprecation")
    private void LoadPreferences() {
        // ------------------------------------------------------------------------------------//
        // ---------------------------START--> FOLDER XLS REPORTS--------------------------------//
        // ** Show summary, don't save value **
        // ------------------------------------------------------------------------------------//
        // Export folder
        prefExportXlsFolder = (PreferenceScreen) findPreference("prefExportXlsFolder");
        // The summary is filled before the listener is attached because the click handler reads it
        // back as the picker's starting folder.
        SetSummaryExportXlsFolder();

        prefExportXlsFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Pick the folder
                Intent intent = new Intent(mContext, FileListActivity.class);

                // The picker starts at the path shown in the summary, which
                // SetSummaryExportXlsFolder took from getXlsExportDir. Folder pickers pass -1 as
                // FilterTypeFile, while the file pickers below pass 8.
                intent.putExtra("DefaultFolder", prefExportXlsFolder.getSummary().toString());
                intent.putExtra("FilterTypeFile", -1);

                // Returns at once. The chosen folder arrives later in onActivityResult under
                // GET_XLS_FOLDER.
                startActivityForResult(intent, GET_XLS_FOLDER);

                return true;
            }
        });
        // ------------------------------------------------------------------------------------//
        // ----------------------------END--> FOLDER XLS REPORTS---------------------------------//
        // ------------------------------------------------------------------------------------//

        // ------------------------------------------------------------------------------------//
        // -----------------------------------START--> S21 FILE----------------------------------------- //
        // ------------------------------------------------------------------------------------//
        prefConfS21 = (CheckBoxPreference) findPreference(KEY_prefExportS21);
        // The off summary names the form. The on summary is set only by SetSummarySendS21, once a
        // file path has been stored.
        prefConfS21
                .setSummaryOff(mContext.getString(R.string.prefEm_SummaryOff,
                        mContext.getString(R.string.cp_Tab_S21)));
        SetSummarySendS21();
        prefConfS21
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference,
                            Object newValue) {
                        // Checking the box returns false, so the box stays unchecked while the
                        // picker is open. Only a RESULT_OK reply to GET_S21_FILE checks it, so
                        // cancelling the picker leaves the export off. Unchecking returns true and
                        // clears KEY_prefExportS21File through deleteSettings.
                        if (newValue.equals(true)) {
                            // Pick the file
                            Intent intent = new Intent(mContext,
                                    FileListActivity.class);

                            // DefaultFolder here is the stored file path, not a folder, so the
                            // picker starts from the previous choice. It is an empty string when
                            // no file has been picked.
                            intent.putExtra("DefaultFolder",
                                    GetS21FileName(mContext));
                            intent.putExtra("FilterTypeFile", 8);

                            startActivityForResult(intent, GET_S21_FILE);

                            return false;
                        } else {
                            // Delete the preference file
                            deleteSettings(KEY_prefExportS21File);
                            return true;
                        }
                    }
                });
        // ------------------------------------------------------------------------------------//
        // ------------------------------------END--> S21 FILE-----------------------------------------//
        // ------------------------------------------------------------------------------------//

        // ------------------------------------------------------------------------------------//
        // ---------------------------START--> FOLDER SEND S21 STATISTIC----------------------------//
        // ------------------------------------------------------------------------------------//
        // S21 folder
        prefExportS21Folder = (PreferenceScreen) findPreference("prefExportS21Folder");
        // Same pattern as the XLS folder: fill the summary first, then attach the click listener
        // that reads it.
        SetSummaryExportS21Folder();

        prefExportS21Folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Pick the folder
                Intent intent = new Intent(mContext, FileListActivity.class);

                // Starts at the resolved S21 folder shown in the summary. The reply is routed by
                // GET_S21_FOLDER.
                intent.putExtra("DefaultFolder", prefExportS21Folder.getSummary().toString());
                intent.putExtra("FilterTypeFile", -1);

                startActivityForResult(intent, GET_S21_FOLDER);

                return true;
            }
        });
        // ------------------------------------------------------------------------------------//
        // ----------------------------END--> FOLDER SEND S21 STATISTIC-----------------------------//
        // ------------------------------------------------------------------------------------//

        // ------------------------------------------------------------------------------------//
        // -----------------------------START--> S21 CONFIG-------------------------------------//
        // ------------------------------------------------------------------------------------//
        PreferenceScreen openS21Tab = (PreferenceScreen) findPreference("prefExportS21Conf");
        // This local is reused for each sub-screen entry below. Each listener returns
        // openPreference's result with its own screen key.
        openS21Tab
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        return openPreference("PREFS_EXPORT_S21");
                    }
                });
        // ------------------------------------------------------------------------------------//
        // ------------------------------END--> S21 CONFIG--------------------------------------//
        // ------------------------------------------------------------------------------------//

        // ------------------------------------------------------------------------------------//
        // ---------------------------START--> S21 EXCEL-----------------------------------------//
        // ------------------------------------------------------------------------------------//
        // Are Excel exports available?
        if (ReportHelper.isExcelAvailable(mContext)) {
            prefExportS21Excel = (PreferenceScreen) findPreference(KEY_prefExportS21Excel);
            // Shows the path where the workbook is or will be created. The Context overload only
            // builds the path, so loading the screen never creates the file.
            SetSummaryExportS21ExcelFile();

            prefExportS21Excel
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Open the S21 Excel file
                            openS21Excel();
                            return true;
                        }
                    });

            // ------------------------------------------------------------------------------------//
            // -----------------------------START--> S21 EXCEL CONFIG--------------------------------//
            // ------------------------------------------------------------------------------------//
            openS21Tab = (PreferenceScreen) findPreference("prefExportS21ExcelConf");
            // Opens the screen where the S21 Excel cell positions are kept. Those are the settings
            // GetFileS21Excel reads when it marks positions in a new workbook.
            openS21Tab
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            return openPreference("PREFS_EXPORT_S21_EXCEL");
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------END--> S21 EXCEL CONFIG---------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // -----------------------------START--> S21 EXCEL RESET---------------------------------//
            // ------------------------------------------------------------------------------------//
            PreferenceScreen resetS21 = (PreferenceScreen) findPreference("prefExportS21ExcelReset");
            // Reset is destructive, so it runs only from the dialog's positive button. The
            // negative button and cancelling dismiss the dialog without changing anything.
            resetS21
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            new AlertDialog.Builder(mContext)
                                    .setIcon(com.service.common.CommonHelper.resolveAttributeResourceId(mContext, R.attr.com_ic_warning))
                                    .setTitle(R.string.msgBox_TitleAreYouSure)
                                    .setMessage(StringUtils.joinResources(mContext, R.string.pref_s21ExcelResetConfMessage,
                                            R.string.common_YesNo))
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // Si o Aceptar
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Reset
                                            ResetS21Excel();
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null).show(); // No o Cancelar

                            return true;
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------END--> S21 EXCEL RESET---------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // ---------------------------START--> S1 FILE---------------------------------------- //
            // ------------------------------------------------------------------------------------//
            prefConfS1 = (CheckBoxPreference) findPreference(KEY_prefExportS1);
            // Same checkbox pattern as S21, with cp_Tab_S1 as the off summary.
            prefConfS1
                    .setSummaryOff(mContext.getString(R.string.prefEm_SummaryOff,
                            mContext.getString(R.string.cp_Tab_S1)));
            SetSummarySendS1();
            prefConfS1
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            // Checked only once GET_S1_FILE returns a file. Unchecking clears
                            // KEY_prefExportS1File.
                            if (newValue.equals(true)) {
                                // Pick the file
                                Intent intent = new Intent(mContext,
                                        FileListActivity.class);

                                // Starts the picker from the stored S1 file path, which is empty
                                // when none has been picked.
                                intent.putExtra("DefaultFolder",
                                        GetS1File(mContext));
                                intent.putExtra("FilterTypeFile", 8);

                                startActivityForResult(intent, GET_S1_FILE);

                                return false;
                            } else {
                                // Delete the preference file
                                deleteSettings(KEY_prefExportS1File);
                                return true;
                            }
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------------END--> S1 FILE-----------------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // ---------------------------START--> S1 FOLDER ---------------------------------------//
            // ------------------------------------------------------------------------------------//
            // S1 folder
            prefExportS1Folder = (PreferenceScreen) findPreference(KEY_prefExportS1Folder);
            // The folder key here is the public constant, whose value matches the string saved in
            // onActivityResult under GET_S1_FOLDER.
            SetSummaryExportS1Folder();

            prefExportS1Folder
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Pick the folder
                            Intent intent = new Intent(mContext, FileListActivity.class);

                            intent.putExtra("DefaultFolder", prefExportS1Folder.getSummary().toString());
                            intent.putExtra("FilterTypeFile", -1);

                            startActivityForResult(intent, GET_S1_FOLDER);

                            return true;
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ----------------------------END--> S1 FOLDER -----------------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // -----------------------------START--> S1 CONFIG------------------------------------------//
            // ------------------------------------------------------------------------------------//
            openS21Tab = (PreferenceScreen) findPreference("prefExportS1Conf");
            openS21Tab
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            return openPreference("PREFS_EXPORT_S1");
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------END--> S1 CONFIG------------------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // ---------------------------START--> S88 FILE---------------------------------------- //
            // ------------------------------------------------------------------------------------//
            prefConfS88 = (CheckBoxPreference) findPreference(KEY_prefExportS88);
            // Same checkbox pattern, with cp_Tab_S88 as the off summary.
            prefConfS88
                    .setSummaryOff(mContext.getString(R.string.prefEm_SummaryOff,
                            mContext.getString(R.string.cp_Tab_S88)));
            SetSummarySendS88();
            prefConfS88
                    .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference,
                                Object newValue) {
                            // Checked only once GET_S88_FILE returns a file. Unchecking clears
                            // KEY_prefExportS88File.
                            if (newValue.equals(true)) {
                                // Pick the file
                                Intent intent = new Intent(mContext,
                                        FileListActivity.class);

                                intent.putExtra("DefaultFolder",
                                        GetS88FileName(mContext));
                                intent.putExtra("FilterTypeFile", 8);

                                startActivityForResult(intent, GET_S88_FILE);

                                return false;
                            } else {
                                // Delete the preference file
                                deleteSettings(KEY_prefExportS88File);
                                return true;
                            }
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------------END--> S88 FILE-----------------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // ---------------------------START--> S88 FOLDER ---------------------------------------//
            // ------------------------------------------------------------------------------------//
            // S88 folder
            prefExportS88Folder = (PreferenceScreen) findPreference(KEY_prefExportS88Folder);
            // Fills the summary with the resolved S88 folder before the click handler reads it
            // back.
            SetSummaryExportS88Folder();

            prefExportS88Folder
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Pick the folder
                            Intent intent = new Intent(mContext, FileListActivity.class);

                            // Starts at the resolved S88 folder shown in the summary. The reply is
                            // routed by GET_S88_FOLDER.
                            intent.putExtra("DefaultFolder", prefExportS88Folder.getSummary().toString());
                            intent.putExtra("FilterTypeFile", -1);

                            startActivityForResult(intent, GET_S88_FOLDER);

                            return true;
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ----------------------------END--> S88 FOLDER -----------------------------------------//
            // ------------------------------------------------------------------------------------//

            // ------------------------------------------------------------------------------------//
            // -----------------------------START--> S88 CONFIG------------------------------------------//
            // ------------------------------------------------------------------------------------//
            openS21Tab = (PreferenceScreen) findPreference("prefExportS88Conf");
            openS21Tab
                    .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference preference) {
                            return openPreference("PREFS_EXPORT_S88");
                        }
                    });
            // ------------------------------------------------------------------------------------//
            // ------------------------------END--> S88 CONFIG------------------------------------------//
            // ------------------------------------------------------------------------------------//
        } else {
            // Excel exports aren't available. Remove the related preferences
            removePreference((PreferenceCategory) findPreference("prefExportS21ExcelCat"));
            removePreference((PreferenceCategory) findPreference("prefExportS1Cat"));
            removePreference((PreferenceCategory) findPreference("prefExportS88Cat"));
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers are ignored and nothing is saved. For the file cases the checkbox
        // stays off, because its change listener already returned false.
        if (resultCode == Activity.RESULT_OK) {
            String sFile;

            // A null data or extras throws inside this try and is reported through ErrorHandler.
            // The catch covers every case in the switch.
            try {
                switch (requestCode) {
                    // Each folder case saves under a key string equal to the preference key and
                    // then reruns the matching summary setter, so the next click starts the picker
                    // from the recomputed summary.
                    case GET_XLS_FOLDER:
                        // A folder was selected for the Export folder
                        sFile = data.getExtras().getString("FileName");

                        // SetSummaryExportXlsFolder recomputes the summary through getXlsExportDir
                        // after the save.
                        saveSettings("prefExportXlsFolder", sFile);
                        SetSummaryExportXlsFolder();
                        break;

                    case GET_S21_FOLDER:
                        // A folder was selected for the S21 folder
                        sFile = data.getExtras().getString("FileName");

                        saveSettings("prefExportS21Folder", sFile);
                        SetSummaryExportS21Folder();
                        break;

                    case GET_S1_FOLDER:
                        // A folder was selected for the S1 folder
                        sFile = data.getExtras().getString("FileName");

                        saveSettings("prefExportS1Folder", sFile);
                        SetSummaryExportS1Folder();
                        break;

                    case GET_S88_FOLDER:
                        // A folder was selected for the S88 folder
                        sFile = data.getExtras().getString("FileName");

                        saveSettings("prefExportS88Folder", sFile);
                        SetSummaryExportS88Folder();
                        break;

                    // The file cases save the path, update the on summary and then check the box
                    // that the change listener left unchecked.
                    case GET_S21_FILE:
                        // A file was selected for the S21 file
                        sFile = data.getExtras().getString("FileName");

                        // The key string equals KEY_prefExportS21File, so GetS21FileName reads
                        // this value back.
                        saveSettings("prefExportS21File", sFile);

                        SetSummarySendS21();
                        // setChecked does not go through the change listener, so it turns the
                        // export on without reopening the picker.
                        prefConfS21.setChecked(true);
                        break;

                    case GET_S1_FILE:
                        // A file was selected for the S1 file
                        sFile = data.getExtras().getString("FileName");

                        saveSettings("prefExportS1File", sFile);

                        SetSummarySendS1();
                        // prefConfS1 is assigned only when Excel exports are available, which is
                        // also the only case in which GET_S1_FILE is requested.
                        prefConfS1.setChecked(true);
                        break;

                    case GET_S88_FILE:
                        // A file was selected for the S88 file
                        sFile = data.getExtras().getString("FileName");

                        saveSettings("prefExportS88File", sFile);

                        SetSummarySendS88();
                        prefConfS88.setChecked(true);
                        break;
                }
            } catch (Exception ex) {
                // Reported against mActivity, while most other calls in this class use mContext.
                ErrorHandler.handleError(ex, mActivity);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Nothing is retried unless checkPermissionsResult accepts the grant results. Otherwise
        // the open or reset stays undone until the user triggers it again.
        if (CommonHelper.checkPermissionsResult(mActivity, grantResults)) {
            switch (requestCode) {
                // Retries the open that GetFileS21Excel started with this code.
                case PERMISSION_OPEN_S21EXCEL:
                    // All permissions have been granted
                    openS21Excel();
                    break;

                // Retries the reset that checkPermissions started with this code.
                case PERMISSION_RESET_S21EXCEL:
                    // All permissions have been granted
                    ResetS21Excel();
                    break;
            }
        }
    }

    /**
     * Called from the dialog and from the permission callback. If checkPermissions returns false,
     * nothing happens now, and a later result with PERMISSION_RESET_S21EXCEL reruns this method.
     * The settings are cleared only after the file is deleted or found absent. A failed delete
     * leaves both file and settings in place and shows msgS21NotReset.
     */
    private void ResetS21Excel() {
        // 1) Delete files
        // 2) Clear preferences
        // 3) Show message with the result

        // Check for permission
        if (com.service.common.CommonHelper.checkPermissions(mActivity, PERMISSION_RESET_S21EXCEL, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // All permissions have been granted
            if (DeleteFilesS21Excel()) {
                // Clear Preferences data
                ExportS21ExcelPreference.ResetS21(mContext);

                // Show message: The S21 file was reset
                ErrorHandler.showMessage(mContext, R.string.msgS21Reset);
            } else {
                // Show message: The S21 file couldn't be reset
                ErrorHandler.showMessage(mContext, R.string.msgS21NotReset);
            }
        }
    }

    private void SetSummaryExportS1Folder() {
        // Uses the String form that GetExportS1Folder returns, which needs no further conversion.
        prefExportS1Folder.setSummary(GetExportS1Folder(mContext));
    }

    private void SetSummaryExportS21ExcelFile() {
        // Uses the path-only overload, so refreshing the summary never creates the workbook.
        prefExportS21Excel.setSummary(GetFileS21Excel(mContext).getAbsolutePath());
    }

    private void SetSummaryExportS21Folder() {
        // GetExportS21Folder returns a File, so the path is taken here.
        prefExportS21Folder.setSummary(GetExportS21Folder(mContext).getAbsolutePath());
    }

    private void SetSummaryExportS88Folder() {
        prefExportS88Folder.setSummary(GetExportS88Folder(mContext));
    }

    private void SetSummaryExportXlsFolder() {
        // The summary comes from getXlsExportDir rather than from the stored string itself.
        prefExportXlsFolder.setSummary(FileExportUtils.getXlsExportDir(mContext).getAbsolutePath());
    }

    private void SetSummarySendS1() {
        // The on summary changes only when a path is stored. An empty value leaves the previous on
        // text in place.
        String sFile = GetS1File(mContext);
        if (!StringUtils.isEmpty(sFile)) {
            prefConfS1.setSummaryOn(sFile);
        }
    }

    private void SetSummarySendS21() {
        // Same rule as the S1 summary, reading KEY_prefExportS21File.
        String sFile = GetS21FileName(mContext);

        if (!StringUtils.isEmpty(sFile)) {
            prefConfS21.setSummaryOn(sFile);
        }
    }

    private void SetSummarySendS88() {
        // Same rule as the S1 summary, reading KEY_prefExportS88File.
        String sFile = GetS88FileName(mContext);
        if (!StringUtils.isEmpty(sFile)) {
            prefConfS88.setSummaryOn(sFile);
        }
    }

    /**
     * Passes mActivity so that the creating overload runs, which copies and labels the template
     * when it is missing. A null result skips opening. The preference title is passed to
     * FileExportUtils.openFile along with the file.
     */
    private void openS21Excel() {
        // Check for permission
        File fileS21 = GetFileS21Excel(mActivity, PERMISSION_OPEN_S21EXCEL);
        if (fileS21 != null) {
            // Open S21 Excel file
            FileExportUtils.openFile(fileS21, mActivity, (String) prefExportS21Excel.getTitle());
        }
    }
}
