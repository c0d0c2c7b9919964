/*
 * Holds the int identifiers of the program's strings, one public static final constant per name,
 * and has no methods and no mutable state. Code elsewhere reads the fields statically, and the
 * private constructor rules out instances. Values start at 0x7f0e0000 and rise by exactly one per
 * field, in declaration order, up to 0x7f0e0508. Names are declared in ascending character-code
 * order, so upper-case letters sort before the underscore and the underscore before lower-case
 * letters. Both orders matter to any code that does arithmetic on these values.
 */
package com.service.reports;

/**
 * Every field has a constant initializer, so each one is a compile-time constant. javac copies the
 * number into any class that reads it, so a class compiled against one value keeps that value
 * until it is recompiled. Being constant expressions, the fields can also be used as switch case
 * labels. There are 1289 fields, declared on every second line, and their values run from
 * 0x7f0e0000 to 0x7f0e0508, which is also 1289 values. Since the values strictly rise, no value is
 * skipped and no two fields share one.
 */
public final class R$string {

    /**
     * This is the lowest value in the class, and a field's position in the sequence equals its
     * value minus this one. For example, Books_list is 0x7f0e0003, so it is the fourth field. Each
     * _edit name here sits directly before its _list partner because 'e' sorts before 'l'. That
     * holds for the nine pairs BibleStudies, Books, Km, Magazines, Miles, Placements,
     * ReturnVisits, Tracts and Video, so in every one of them the list id is the edit id plus one.
     */
    public static final int BibleStudies_edit = 0x7f0e0000;

    public static final int BibleStudies_list = 0x7f0e0001;

    public static final int Books_edit = 0x7f0e0002;

    public static final int Books_list = 0x7f0e0003;

    /**
     * The DefaultS1Size group comes first because, after the shared text "DefaultS", the character
     * '1' sorts before '2' and '8'. It has three entries: Header, Reports and Signature. The
     * DefaultS21Size group follows with Header, Remarks and Reports, and a single
     * DefaultS88SizeReports entry ends the run at 0x7f0e000a. Inside each group the suffixes sort
     * alphabetically, so the same suffix does not sit at the same offset in different groups.
     */
    public static final int DefaultS1SizeHeader = 0x7f0e0004;

    public static final int DefaultS1SizeReports = 0x7f0e0005;

    public static final int DefaultS1SizeSignature = 0x7f0e0006;

    public static final int DefaultS21SizeHeader = 0x7f0e0007;

    public static final int DefaultS21SizeRemarks = 0x7f0e0008;

    public static final int DefaultS21SizeReports = 0x7f0e0009;

    public static final int DefaultS88SizeReports = 0x7f0e000a;

    /**
     * GroupServant_value at 0x7f0e000b and ServiceGroupOverseer_value at 0x7f0e001f lie twenty
     * entries apart even though their names end alike. The sort uses the whole name from its first
     * character. For the same reason, publisher_value (0x7f0e037d) and secretary_value
     * (0x7f0e0507) are far from both, so the four _value ids do not form a block.
     */
    public static final int GroupServant_value = 0x7f0e000b;

    public static final int Km_edit = 0x7f0e000c;

    public static final int Km_list = 0x7f0e000d;

    public static final int LicensesApachePOI = 0x7f0e000e;

    public static final int Magazines_edit = 0x7f0e000f;

    public static final int Magazines_list = 0x7f0e0010;

    public static final int Miles_edit = 0x7f0e0011;

    public static final int Miles_list = 0x7f0e0012;

    public static final int OpenSourceLicenses = 0x7f0e0013;

    public static final int Placements_edit = 0x7f0e0014;

    public static final int Placements_list = 0x7f0e0015;

    public static final int ReturnVisits_edit = 0x7f0e0016;

    public static final int ReturnVisits_list = 0x7f0e0017;

    /**
     * These seven SMS_ entries run from 0x7f0e0018 to 0x7f0e001e. The capitalised suffixes come
     * first, and hours, month and name follow Video because 'V' (86) sorts below 'h' (104). A
     * caller that maps report fields to these ids therefore cannot assume any order beyond this
     * character-code one.
     */
    public static final int SMS_BibleStudies = 0x7f0e0018;

    public static final int SMS_Placements = 0x7f0e0019;

    public static final int SMS_ReturnVisits = 0x7f0e001a;

    public static final int SMS_Video = 0x7f0e001b;

    public static final int SMS_hours = 0x7f0e001c;

    public static final int SMS_month = 0x7f0e001d;

    public static final int SMS_name = 0x7f0e001e;

    public static final int ServiceGroupOverseer_value = 0x7f0e001f;

    public static final int Tracts_edit = 0x7f0e0020;

    public static final int Tracts_list = 0x7f0e0021;

    public static final int Video_edit = 0x7f0e0022;

    public static final int Video_list = 0x7f0e0023;

    /**
     * WhatsApp (0x7f0e0024) and Whatsapp (0x7f0e0025) are two separate fields with different
     * values, because Java identifiers are case-sensitive. They sit next to each other because 'A'
     * (65) sorts before 'a' (97). Code that names one of them gets that id and never the other's.
     */
    public static final int WhatsApp = 0x7f0e0024;

    public static final int Whatsapp = 0x7f0e0025;

    /**
     * The abc_ prefix begins here at 0x7f0e0026 and ends at abc_toolbar_collapse_description,
     * 0x7f0e004c, which makes 39 consecutive entries. They are ordinary int constants like the
     * rest and follow the same sort rule.
     */
    public static final int abc_action_bar_home_description = 0x7f0e0026;

    public static final int abc_action_bar_up_description = 0x7f0e0027;

    public static final int abc_action_menu_overflow_description = 0x7f0e0028;

    public static final int abc_action_mode_done = 0x7f0e0029;

    public static final int abc_activity_chooser_view_see_all = 0x7f0e002a;

    public static final int abc_activitychooserview_choose_application = 0x7f0e002b;

    public static final int abc_capital_off = 0x7f0e002c;

    public static final int abc_capital_on = 0x7f0e002d;

    /**
     * The twelve abc_font_family_ entries run from 0x7f0e002e to 0x7f0e0039. display_1 through
     * display_4 take consecutive values because their single-digit suffixes sort in numeric order.
     * For example, display_3 minus display_1 is 0x7f0e0034 minus 0x7f0e0032, which is 2.
     */
    public static final int abc_font_family_body_1_material = 0x7f0e002e;

    public static final int abc_font_family_body_2_material = 0x7f0e002f;

    public static final int abc_font_family_button_material = 0x7f0e0030;

    public static final int abc_font_family_caption_material = 0x7f0e0031;

    public static final int abc_font_family_display_1_material = 0x7f0e0032;

    public static final int abc_font_family_display_2_material = 0x7f0e0033;

    public static final int abc_font_family_display_3_material = 0x7f0e0034;

    public static final int abc_font_family_display_4_material = 0x7f0e0035;

    public static final int abc_font_family_headline_material = 0x7f0e0036;

    public static final int abc_font_family_menu_material = 0x7f0e0037;

    public static final int abc_font_family_subhead_material = 0x7f0e0038;

    public static final int abc_font_family_title_material = 0x7f0e0039;

    /**
     * Nine abc_menu_*_shortcut_label entries fill 0x7f0e003a to 0x7f0e0042.
     * abc_prepend_shortcut_label follows directly at 0x7f0e0043, since "menu" sorts before
     * "prepend", so it does not belong to the same run of abc_menu_ names.
     */
    public static final int abc_menu_alt_shortcut_label = 0x7f0e003a;

    public static final int abc_menu_ctrl_shortcut_label = 0x7f0e003b;

    public static final int abc_menu_delete_shortcut_label = 0x7f0e003c;

    public static final int abc_menu_enter_shortcut_label = 0x7f0e003d;

    public static final int abc_menu_function_shortcut_label = 0x7f0e003e;

    public static final int abc_menu_meta_shortcut_label = 0x7f0e003f;

    public static final int abc_menu_shift_shortcut_label = 0x7f0e0040;

    public static final int abc_menu_space_shortcut_label = 0x7f0e0041;

    public static final int abc_menu_sym_shortcut_label = 0x7f0e0042;

    public static final int abc_prepend_shortcut_label = 0x7f0e0043;

    public static final int abc_search_hint = 0x7f0e0044;

    public static final int abc_searchview_description_clear = 0x7f0e0045;

    public static final int abc_searchview_description_query = 0x7f0e0046;

    public static final int abc_searchview_description_search = 0x7f0e0047;

    public static final int abc_searchview_description_submit = 0x7f0e0048;

    public static final int abc_searchview_description_voice = 0x7f0e0049;

    public static final int abc_shareactionprovider_share_with = 0x7f0e004a;

    public static final int abc_shareactionprovider_share_with_application = 0x7f0e004b;

    public static final int abc_toolbar_collapse_description = 0x7f0e004c;

    /**
     * The al_s21_2019_ prefix holds 25 entries from 0x7f0e004d to 0x7f0e0065. The month-named
     * Remarks ids follow alphabetical order, not calendar order, and RemarksAverage (0x7f0e0059)
     * falls between August and December. January is 0x7f0e005c and February is 0x7f0e005b, so
     * February's id is the lower one. Adding a month number to a base id would land on the wrong
     * entry.
     */
    public static final int al_s21_2019_Anointed = 0x7f0e004d;

    public static final int al_s21_2019_DateImmersed = 0x7f0e004e;

    public static final int al_s21_2019_DateOfBirth = 0x7f0e004f;

    public static final int al_s21_2019_Elder = 0x7f0e0050;

    public static final int al_s21_2019_Female = 0x7f0e0051;

    public static final int al_s21_2019_Male = 0x7f0e0052;

    public static final int al_s21_2019_MinisterialServant = 0x7f0e0053;

    public static final int al_s21_2019_Name = 0x7f0e0054;

    public static final int al_s21_2019_OtherSheep = 0x7f0e0055;

    public static final int al_s21_2019_RegularPioneer = 0x7f0e0056;

    public static final int al_s21_2019_RemarksApril = 0x7f0e0057;

    public static final int al_s21_2019_RemarksAugust = 0x7f0e0058;

    public static final int al_s21_2019_RemarksAverage = 0x7f0e0059;

    public static final int al_s21_2019_RemarksDecember = 0x7f0e005a;

    public static final int al_s21_2019_RemarksFebruary = 0x7f0e005b;

    public static final int al_s21_2019_RemarksJanuary = 0x7f0e005c;

    public static final int al_s21_2019_RemarksJuly = 0x7f0e005d;

    public static final int al_s21_2019_RemarksJune = 0x7f0e005e;

    public static final int al_s21_2019_RemarksMarch = 0x7f0e005f;

    public static final int al_s21_2019_RemarksMay = 0x7f0e0060;

    public static final int al_s21_2019_RemarksNovember = 0x7f0e0061;

    public static final int al_s21_2019_RemarksOctober = 0x7f0e0062;

    public static final int al_s21_2019_RemarksSeptember = 0x7f0e0063;

    public static final int al_s21_2019_RemarksTotal = 0x7f0e0064;

    public static final int al_s21_2019_ServiceYear = 0x7f0e0065;

    /**
     * app_name at 0x7f0e0066 and loc_app_name at 0x7f0e02c0 are distinct ids, so which one is read
     * depends only on which field the caller names.
     */
    public static final int app_name = 0x7f0e0066;

    /**
     * Several base_ names repeat a com_ suffix with a different value. base_activityNotHandled is
     * 0x7f0e0067 and com_activityNotHandled is 0x7f0e00e5. base_contact_developer is 0x7f0e0068
     * and com_contact_developer is 0x7f0e00f5. base_error is 0x7f0e0069 and com_error is
     * 0x7f0e0110, and base_sep at 0x7f0e006c is matched by com_sep at 0x7f0e018f. Swapping the
     * prefix therefore changes the id.
     */
    public static final int base_activityNotHandled = 0x7f0e0067;

    public static final int base_contact_developer = 0x7f0e0068;

    public static final int base_error = 0x7f0e0069;

    /**
     * A numbered pair such as base_notSave1 and base_notSave2 takes adjacent values, 0x7f0e006a
     * and 0x7f0e006b, because its names differ only in the final digit. com_notSave1 and
     * com_notSave2 at 0x7f0e016c and 0x7f0e016d follow the same rule.
     */
    public static final int base_notSave1 = 0x7f0e006a;

    public static final int base_notSave2 = 0x7f0e006b;

    public static final int base_sep = 0x7f0e006c;

    /**
     * This is the only field with the br_ prefix. Its value, 0x7f0e006d, sits between the base_
     * entries and the com_ entries.
     */
    public static final int br_s21_2019_ServiceYear1 = 0x7f0e006d;

    /**
     * The com_ prefix spans 317 entries, from 0x7f0e006e to com_yes at 0x7f0e01aa. The upper-case
     * suffixes end with com_WithoutGroup at 0x7f0e00e4, and the lower-case suffixes start right
     * after it, so com_Group and com_group_NotDefined are far apart.
     */
    public static final int com_BackupAvailable = 0x7f0e006e;

    public static final int com_BackupFailed = 0x7f0e006f;

    /**
     * A name that is a prefix of a longer one sorts first. So com_BackupFailed (0x7f0e006f) comes
     * before com_BackupFailed_storageQuotaExceeded1 (0x7f0e0070), and that entry and its 2 partner
     * are adjacent.
     */
    public static final int com_BackupFailed_storageQuotaExceeded1 = 0x7f0e0070;

    public static final int com_BackupFailed_storageQuotaExceeded2 = 0x7f0e0071;

    public static final int com_BackupNotFound_2 = 0x7f0e0072;

    public static final int com_BackupRestored_2 = 0x7f0e0073;

    /**
     * com_BackupRestoring1_2 and com_BackupRestoring2_2 are adjacent, at 0x7f0e0074 and
     * 0x7f0e0075. The digit that tells them apart comes before the shared _2 ending, so it decides
     * their order.
     */
    public static final int com_BackupRestoring1_2 = 0x7f0e0074;

    public static final int com_BackupRestoring2_2 = 0x7f0e0075;

    public static final int com_BackupSaved_2 = 0x7f0e0076;

    public static final int com_Canceled = 0x7f0e0077;

    public static final int com_CantRead_2 = 0x7f0e0078;

    public static final int com_CantWrite_2 = 0x7f0e0079;

    public static final int com_ClearSearchHistoryDone = 0x7f0e007a;

    public static final int com_ClearSearchHistorySummary = 0x7f0e007b;

    public static final int com_ClearSearchHistoryTitle = 0x7f0e007c;

    public static final int com_Configuration = 0x7f0e007d;

    /**
     * Names are compared one character at a time. com_Day (0x7f0e007e) comes before com_Detail_2
     * (0x7f0e007f) because 'a' sorts below 'e', and length matters only when one name is a prefix
     * of the other.
     */
    public static final int com_Day = 0x7f0e007e;

    public static final int com_Detail_2 = 0x7f0e007f;

    public static final int com_Downloading = 0x7f0e0080;

    public static final int com_ErrorOpenExcel1 = 0x7f0e0081;

    public static final int com_ErrorOpenExcel2 = 0x7f0e0082;

    public static final int com_ExternalMemory = 0x7f0e0083;

    public static final int com_FileNotFound_2 = 0x7f0e0084;

    public static final int com_Group = 0x7f0e0085;

    public static final int com_Group_new = 0x7f0e0086;

    public static final int com_Help = 0x7f0e0087;

    public static final int com_Invalid = 0x7f0e0088;

    /**
     * The twelve com_Months*_2 ids run from April at 0x7f0e0089 to September at 0x7f0e0094, in
     * alphabetical order. January is five entries after April. Code that maps a calendar month to
     * one of these needs an explicit table, whereas the numbered 01 to 12 series further down do
     * follow calendar order.
     */
    public static final int com_MonthsApril_2 = 0x7f0e0089;

    public static final int com_MonthsAugust_2 = 0x7f0e008a;

    public static final int com_MonthsDecember_2 = 0x7f0e008b;

    public static final int com_MonthsFebruary_2 = 0x7f0e008c;

    public static final int com_MonthsJanuary_2 = 0x7f0e008d;

    public static final int com_MonthsJuly_2 = 0x7f0e008e;

    public static final int com_MonthsJune_2 = 0x7f0e008f;

    public static final int com_MonthsMarch_2 = 0x7f0e0090;

    public static final int com_MonthsMay_2 = 0x7f0e0091;

    public static final int com_MonthsNovember_2 = 0x7f0e0092;

    public static final int com_MonthsOctober_2 = 0x7f0e0093;

    public static final int com_MonthsSeptember_2 = 0x7f0e0094;

    public static final int com_NoBackupFound_2 = 0x7f0e0095;

    public static final int com_NoInternet = 0x7f0e0096;

    public static final int com_NoRecordFound = 0x7f0e0097;

    public static final int com_NoRecordSelected = 0x7f0e0098;

    public static final int com_NotAvailable = 0x7f0e0099;

    public static final int com_OutOfMemory = 0x7f0e009a;

    public static final int com_PermissionDenied_2 = 0x7f0e009b;

    public static final int com_PermissionExternalStorage = 0x7f0e009c;

    public static final int com_PermissionNeeded = 0x7f0e009d;

    /**
     * In the com_PrefAbout group, each Summary entry comes directly before its Title entry,
     * because 'S' sorts below 'T'. For example, com_PrefAboutAppsSummary_2 is 0x7f0e009e and
     * com_PrefAboutAppsTitle_2 is 0x7f0e009f. com_PrefAboutVersionTitle_2 at 0x7f0e00a7 has no
     * Summary partner.
     */
    public static final int com_PrefAboutAppsSummary_2 = 0x7f0e009e;

    public static final int com_PrefAboutAppsTitle_2 = 0x7f0e009f;

    public static final int com_PrefAboutCategory_2 = 0x7f0e00a0;

    public static final int com_PrefAboutDeveloperSummary_2 = 0x7f0e00a1;

    public static final int com_PrefAboutDeveloperTitle_2 = 0x7f0e00a2;

    public static final int com_PrefAboutRateSummary_2 = 0x7f0e00a3;

    public static final int com_PrefAboutRateTitle_2 = 0x7f0e00a4;

    public static final int com_PrefAboutRecommendSummary_2 = 0x7f0e00a5;

    public static final int com_PrefAboutRecommendTitle_2 = 0x7f0e00a6;

    public static final int com_PrefAboutVersionTitle_2 = 0x7f0e00a7;

    public static final int com_PrefAppDonationSummary_2 = 0x7f0e00a8;

    public static final int com_PrefAppDonationTitle_2 = 0x7f0e00a9;

    /**
     * The seventeen com_PrefDB entries cover 0x7f0e00aa to 0x7f0e00ba. Inside the group, the
     * Backup names come before Local, then MakeSend, Online, Restore and Send, again by character
     * code.
     */
    public static final int com_PrefDBBackupAutoTitle_2 = 0x7f0e00aa;

    public static final int com_PrefDBBackupSummaryEmpty_2 = 0x7f0e00ab;

    public static final int com_PrefDBBackupSummaryNenhum_2 = 0x7f0e00ac;

    public static final int com_PrefDBBackupSummaryUltima_2 = 0x7f0e00ad;

    public static final int com_PrefDBBackupTitle_2 = 0x7f0e00ae;

    public static final int com_PrefDBBackupWarning_2 = 0x7f0e00af;

    public static final int com_PrefDBLocalBackupAutoDisabled = 0x7f0e00b0;

    public static final int com_PrefDBMakeSendEmailSummary = 0x7f0e00b1;

    public static final int com_PrefDBMakeSendSummary_2 = 0x7f0e00b2;

    public static final int com_PrefDBOnlineBackupAutoDisabled = 0x7f0e00b3;

    public static final int com_PrefDBOnlineBackupSummary = 0x7f0e00b4;

    public static final int com_PrefDBRestoreMenuTitle = 0x7f0e00b5;

    public static final int com_PrefDBRestoreSummary = 0x7f0e00b6;

    public static final int com_PrefDBRestoreSummary1_2 = 0x7f0e00b7;

    public static final int com_PrefDBRestoreTitle_2 = 0x7f0e00b8;

    public static final int com_PrefDBSendEmailTitle = 0x7f0e00b9;

    public static final int com_PrefDBSendTitle = 0x7f0e00ba;

    /**
     * com_PrivacyPolicy_2 (0x7f0e00bb) comes before com_PrivacyPolicy_TermsOfUse (0x7f0e00bc)
     * because the digit '2' sorts below 'T'.
     */
    public static final int com_PrivacyPolicy_2 = 0x7f0e00bb;

    public static final int com_PrivacyPolicy_TermsOfUse = 0x7f0e00bc;

    public static final int com_RateMeMessage1_2 = 0x7f0e00bd;

    public static final int com_RateMeMessage2_2 = 0x7f0e00be;

    public static final int com_Refresh = 0x7f0e00bf;

    public static final int com_Required = 0x7f0e00c0;

    public static final int com_Reset = 0x7f0e00c1;

    public static final int com_RestoreBackup = 0x7f0e00c2;

    /**
     * The three com_RunBackground entries are adjacent, from 0x7f0e00c3 to 0x7f0e00c5.
     * rpt_RunBackground_Prevent_Timer at 0x7f0e0387 shares part of the name but is a separate,
     * distant id.
     */
    public static final int com_RunBackground_Prevent_Notification_2 = 0x7f0e00c3;

    public static final int com_RunBackground_Title_2 = 0x7f0e00c4;

    public static final int com_RunBackground_xApp_2 = 0x7f0e00c5;

    /**
     * The seven com_Show entries cover 0x7f0e00c6 to 0x7f0e00cc. com_ShowServiceReportScheduleApp
     * has no _2 ending, unlike its neighbours, so a lookup by name must use exactly this spelling.
     */
    public static final int com_ShowMeetingScheduleApp_2 = 0x7f0e00c6;

    public static final int com_ShowNewApp_2 = 0x7f0e00c7;

    public static final int com_ShowSecretaryScheduleApp_2 = 0x7f0e00c8;

    public static final int com_ShowServiceReportScheduleApp = 0x7f0e00c9;

    public static final int com_ShowTerritoryApp_2 = 0x7f0e00ca;

    public static final int com_ShowToolmapsApp_2 = 0x7f0e00cb;

    public static final int com_ShowWaterConsumptionApp_2 = 0x7f0e00cc;

    public static final int com_Success = 0x7f0e00cd;

    public static final int com_TranslateFrom_2 = 0x7f0e00ce;

    public static final int com_TranslateTo_2 = 0x7f0e00cf;

    public static final int com_TryIt_2 = 0x7f0e00d0;

    public static final int com_Updating = 0x7f0e00d1;

    public static final int com_UploadingFile = 0x7f0e00d2;

    public static final int com_Warning_2 = 0x7f0e00d3;

    /**
     * The fourteen WeekDays entries alternate between a short and a long name for each day. Fri is
     * 0x7f0e00d4 and Friday is 0x7f0e00d5, so each long name is its short name plus one. The days
     * themselves are ordered alphabetically, so Sunday (0x7f0e00db) lands above Monday
     * (0x7f0e00d7).
     */
    public static final int com_WeekDaysFri_2 = 0x7f0e00d4;

    public static final int com_WeekDaysFriday_2 = 0x7f0e00d5;

    public static final int com_WeekDaysMon_2 = 0x7f0e00d6;

    public static final int com_WeekDaysMonday_2 = 0x7f0e00d7;

    public static final int com_WeekDaysSat_2 = 0x7f0e00d8;

    public static final int com_WeekDaysSaturday_2 = 0x7f0e00d9;

    public static final int com_WeekDaysSun_2 = 0x7f0e00da;

    public static final int com_WeekDaysSunday_2 = 0x7f0e00db;

    public static final int com_WeekDaysThu_2 = 0x7f0e00dc;

    public static final int com_WeekDaysThursday_2 = 0x7f0e00dd;

    public static final int com_WeekDaysTue_2 = 0x7f0e00de;

    public static final int com_WeekDaysTuesday_2 = 0x7f0e00df;

    public static final int com_WeekDaysWed_2 = 0x7f0e00e0;

    public static final int com_WeekDaysWednesday_2 = 0x7f0e00e1;

    /**
     * com_Week_2 and com_Week_plural come after all the com_WeekDays entries because 'D' (68)
     * sorts below '_' (95). Within the pair, the digit '2' sorts below 'p'.
     */
    public static final int com_Week_2 = 0x7f0e00e2;

    public static final int com_Week_plural = 0x7f0e00e3;

    public static final int com_WithoutGroup = 0x7f0e00e4;

    /**
     * From here on the com_ suffixes start with lower-case letters, beginning at 0x7f0e00e5. This
     * puts them after every upper-case com_ entry.
     */
    public static final int com_activityNotHandled = 0x7f0e00e5;

    public static final int com_address = 0x7f0e00e6;

    public static final int com_all = 0x7f0e00e7;

    public static final int com_alphabet = 0x7f0e00e8;

    public static final int com_app_update = 0x7f0e00e9;

    public static final int com_app_update_continue = 0x7f0e00ea;

    public static final int com_askSave = 0x7f0e00eb;

    public static final int com_biannual = 0x7f0e00ec;

    public static final int com_bimonthly = 0x7f0e00ed;

    public static final int com_cancelRecord_2 = 0x7f0e00ee;

    public static final int com_city = 0x7f0e00ef;

    public static final int com_clear_2 = 0x7f0e00f0;

    public static final int com_contact = 0x7f0e00f1;

    public static final int com_contactConnect = 0x7f0e00f2;

    public static final int com_contactDisconect = 0x7f0e00f3;

    public static final int com_contactRefresh = 0x7f0e00f4;

    public static final int com_contact_developer = 0x7f0e00f5;

    public static final int com_continue_2 = 0x7f0e00f6;

    /**
     * The three com_dataReset entries (0x7f0e00f7 to 0x7f0e00f9) come before com_data_reset
     * (0x7f0e00fa) because 'R' (82) sorts below '_' (95). The two spellings are unrelated ids.
     */
    public static final int com_dataReset_Warning = 0x7f0e00f7;

    public static final int com_dataReset_prefEnabledTitle = 0x7f0e00f8;

    public static final int com_dataReset_prefWarning = 0x7f0e00f9;

    public static final int com_data_reset = 0x7f0e00fa;

    /**
     * The com_date family is contiguous from 0x7f0e00fb to 0x7f0e0101. com_date_plural
     * (0x7f0e0100) comes before com_dateformat_system (0x7f0e0101) because '_' sorts below 'f'.
     */
    public static final int com_date = 0x7f0e00fb;

    public static final int com_dateBegin = 0x7f0e00fc;

    public static final int com_dateEnd = 0x7f0e00fd;

    public static final int com_dateFrom = 0x7f0e00fe;

    public static final int com_dateTo = 0x7f0e00ff;

    public static final int com_date_plural = 0x7f0e0100;

    public static final int com_dateformat_system = 0x7f0e0101;

    public static final int com_deleteRecord_2 = 0x7f0e0102;

    public static final int com_deleteRecord_plural = 0x7f0e0103;

    public static final int com_description = 0x7f0e0104;

    public static final int com_disableRecord = 0x7f0e0105;

    public static final int com_disableRecord_plural = 0x7f0e0106;

    public static final int com_disabled = 0x7f0e0107;

    public static final int com_disabled_plural = 0x7f0e0108;

    public static final int com_dont_show_again_2 = 0x7f0e0109;

    public static final int com_drive_Connecting = 0x7f0e010a;

    public static final int com_drive_Error = 0x7f0e010b;

    public static final int com_drive_NotConnected = 0x7f0e010c;

    public static final int com_emptylist_addRecord = 0x7f0e010d;

    public static final int com_enabledAutoBackupOnline1 = 0x7f0e010e;

    public static final int com_enabledAutoBackupOnline2 = 0x7f0e010f;

    public static final int com_error = 0x7f0e0110;

    public static final int com_errorFile = 0x7f0e0111;

    public static final int com_excel_file = 0x7f0e0112;

    public static final int com_excel_file_plural = 0x7f0e0113;

    public static final int com_export_PrefDBTitle = 0x7f0e0114;

    public static final int com_failed = 0x7f0e0115;

    public static final int com_favorite = 0x7f0e0116;

    public static final int com_favorite_add = 0x7f0e0117;

    public static final int com_favorite_added = 0x7f0e0118;

    public static final int com_favorite_plural = 0x7f0e0119;

    public static final int com_favorite_remove = 0x7f0e011a;

    public static final int com_favorite_removed = 0x7f0e011b;

    public static final int com_favorite_settingAs_plural = 0x7f0e011c;

    /**
     * com_file_Result_one and com_file_Result_other are two plain string ids, 0x7f0e011d and
     * 0x7f0e011e, and nothing here picks between them. _one sorts before _other. The same holds
     * for com_import_Failed_one and _other and for com_import_Result_one and _other.
     */
    public static final int com_file_Result_one = 0x7f0e011d;

    public static final int com_file_Result_other = 0x7f0e011e;

    public static final int com_file_created = 0x7f0e011f;

    public static final int com_fingerprint_icon_description = 0x7f0e0120;

    public static final int com_fingerprint_status_not_recognized = 0x7f0e0121;

    public static final int com_fingerprint_status_success = 0x7f0e0122;

    public static final int com_group_NotDefined = 0x7f0e0123;

    public static final int com_group_newEntry = 0x7f0e0124;

    public static final int com_home = 0x7f0e0125;

    /**
     * The com_import_ group has 25 entries, from 0x7f0e0126 to 0x7f0e013e. The howto entries run
     * from 0x7f0e0134 to 0x7f0e013d, in the order howto, howto1a, howto1b, then howto2 through
     * howto8. Their numeric order holds only because every number is one digit, as the loc_S1 and
     * loc_S10 case further down shows.
     */
    public static final int com_import_Column = 0x7f0e0126;

    public static final int com_import_Failed_one = 0x7f0e0127;

    public static final int com_import_Failed_other = 0x7f0e0128;

    public static final int com_import_Gender = 0x7f0e0129;

    public static final int com_import_Gender_MW = 0x7f0e012a;

    public static final int com_import_Importing = 0x7f0e012b;

    public static final int com_import_PrefDBHelpSummary = 0x7f0e012c;

    public static final int com_import_PrefDBHelpTitle = 0x7f0e012d;

    public static final int com_import_PrefDBSummary = 0x7f0e012e;

    public static final int com_import_PrefDBTitle = 0x7f0e012f;

    /**
     * com_import_ResultZero (0x7f0e0130) comes before com_import_Result_one (0x7f0e0131) because
     * 'Z' (90) sorts below '_' (95).
     */
    public static final int com_import_ResultZero = 0x7f0e0130;

    public static final int com_import_Result_one = 0x7f0e0131;

    public static final int com_import_Result_other = 0x7f0e0132;

    public static final int com_import_YesNo = 0x7f0e0133;

    public static final int com_import_howto = 0x7f0e0134;

    public static final int com_import_howto1a = 0x7f0e0135;

    public static final int com_import_howto1b = 0x7f0e0136;

    public static final int com_import_howto2 = 0x7f0e0137;

    public static final int com_import_howto3 = 0x7f0e0138;

    public static final int com_import_howto4 = 0x7f0e0139;

    public static final int com_import_howto5 = 0x7f0e013a;

    public static final int com_import_howto6 = 0x7f0e013b;

    public static final int com_import_howto7 = 0x7f0e013c;

    public static final int com_import_howto8 = 0x7f0e013d;

    public static final int com_import_uniqueNumber = 0x7f0e013e;

    public static final int com_last = 0x7f0e013f;

    public static final int com_loading = 0x7f0e0140;

    /**
     * The 22 com_menu_ entries cover 0x7f0e0141 to 0x7f0e0156. Related actions are not always
     * adjacent. For example, com_menu_selectall and com_menu_unselectall are separated by the
     * send, settings, share, showDisabled and sort entries.
     */
    public static final int com_menu_add = 0x7f0e0141;

    public static final int com_menu_close_2 = 0x7f0e0142;

    public static final int com_menu_delete = 0x7f0e0143;

    public static final int com_menu_disable = 0x7f0e0144;

    public static final int com_menu_edit = 0x7f0e0145;

    public static final int com_menu_exit = 0x7f0e0146;

    public static final int com_menu_export = 0x7f0e0147;

    public static final int com_menu_export_item = 0x7f0e0148;

    public static final int com_menu_next = 0x7f0e0149;

    public static final int com_menu_open = 0x7f0e014a;

    public static final int com_menu_previous = 0x7f0e014b;

    public static final int com_menu_select = 0x7f0e014c;

    public static final int com_menu_selectall = 0x7f0e014d;

    public static final int com_menu_send = 0x7f0e014e;

    public static final int com_menu_sendbackup_2 = 0x7f0e014f;

    public static final int com_menu_settings_2 = 0x7f0e0150;

    public static final int com_menu_share = 0x7f0e0151;

    public static final int com_menu_share_item = 0x7f0e0152;

    public static final int com_menu_showDisabled = 0x7f0e0153;

    public static final int com_menu_sort = 0x7f0e0154;

    public static final int com_menu_sort_data = 0x7f0e0155;

    public static final int com_menu_unselectall = 0x7f0e0156;

    public static final int com_month_2 = 0x7f0e0157;

    public static final int com_monthly = 0x7f0e0158;

    public static final int com_more = 0x7f0e0159;

    public static final int com_moreInformation_2 = 0x7f0e015a;

    /**
     * In the com_name family, com_name_2 (0x7f0e0160) comes last, after nameMiddle, because '_'
     * (95) sorts above every upper-case letter.
     */
    public static final int com_nameFirst = 0x7f0e015b;

    public static final int com_nameLast = 0x7f0e015c;

    public static final int com_nameLast_useFirst = 0x7f0e015d;

    public static final int com_nameLast_useFirst_summary = 0x7f0e015e;

    public static final int com_nameMiddle = 0x7f0e015f;

    public static final int com_name_2 = 0x7f0e0160;

    public static final int com_navigation_drawer_close = 0x7f0e0161;

    public static final int com_navigation_drawer_open = 0x7f0e0162;

    public static final int com_never_2 = 0x7f0e0163;

    public static final int com_newFile = 0x7f0e0164;

    public static final int com_new_2 = 0x7f0e0165;

    public static final int com_new_folder = 0x7f0e0166;

    public static final int com_no = 0x7f0e0167;

    public static final int com_noFile = 0x7f0e0168;

    public static final int com_noResults = 0x7f0e0169;

    public static final int com_notEditRecord = 0x7f0e016a;

    public static final int com_notNow = 0x7f0e016b;

    public static final int com_notSave1 = 0x7f0e016c;

    public static final int com_notSave2 = 0x7f0e016d;

    public static final int com_notes_2 = 0x7f0e016e;

    public static final int com_number = 0x7f0e016f;

    public static final int com_options_2 = 0x7f0e0170;

    /**
     * com_prefAddShortcut (0x7f0e0171) and com_PrefAboutAppsSummary_2 (0x7f0e009e) differ in one
     * letter's case, and that alone puts them 211 entries apart.
     */
    public static final int com_prefAddShortcut = 0x7f0e0171;

    public static final int com_prefConfCategory_2 = 0x7f0e0172;

    public static final int com_prefDBLocalCategory = 0x7f0e0173;

    public static final int com_prefDBLocalFolderTitle_2 = 0x7f0e0174;

    public static final int com_prefDBOnlineAccountDefaultOff = 0x7f0e0175;

    public static final int com_prefDBOnlineAccountDefaultTitle = 0x7f0e0176;

    public static final int com_prefDBOnlineAppFolderTitle = 0x7f0e0177;

    public static final int com_prefDBOnlineBackupClearSummary = 0x7f0e0178;

    public static final int com_prefDBOnlineCategory_2 = 0x7f0e0179;

    public static final int com_prefDBOnlineConfigTitle = 0x7f0e017a;

    public static final int com_prefDateFormatTitle = 0x7f0e017b;

    public static final int com_prefExportFolderTitle = 0x7f0e017c;

    public static final int com_prefLanguageCategory_2 = 0x7f0e017d;

    public static final int com_prefLanguageTitle_2 = 0x7f0e017e;

    public static final int com_prefLanguageTranslateSummary = 0x7f0e017f;

    public static final int com_prefLanguageTranslateTitle_2 = 0x7f0e0180;

    public static final int com_quartely = 0x7f0e0181;

    public static final int com_record = 0x7f0e0182;

    public static final int com_recordsCount = 0x7f0e0183;

    public static final int com_save = 0x7f0e0184;

    /**
     * The ten com_security entries fill 0x7f0e0185 to 0x7f0e018e. The bare com_security name comes
     * first, and the pin_ entries come before the pref entries because 'i' sorts below 'r'.
     */
    public static final int com_security = 0x7f0e0185;

    public static final int com_security_pin_incorrect = 0x7f0e0186;

    public static final int com_security_pin_insert = 0x7f0e0187;

    public static final int com_security_pin_insert_fingerprint = 0x7f0e0188;

    public static final int com_security_pin_new = 0x7f0e0189;

    public static final int com_security_pin_new_confirm = 0x7f0e018a;

    public static final int com_security_prefEnabledTitle = 0x7f0e018b;

    public static final int com_security_prefFingerprintTitle = 0x7f0e018c;

    public static final int com_security_prefTimelimitTitle = 0x7f0e018d;

    public static final int com_security_prefWarning = 0x7f0e018e;

    public static final int com_sep = 0x7f0e018f;

    public static final int com_sepHour_2 = 0x7f0e0190;

    public static final int com_serviceYear = 0x7f0e0191;

    public static final int com_shortcut_added = 0x7f0e0192;

    public static final int com_since = 0x7f0e0193;

    public static final int com_size = 0x7f0e0194;

    public static final int com_street = 0x7f0e0195;

    public static final int com_summaryOff_2 = 0x7f0e0196;

    public static final int com_summaryOn_2 = 0x7f0e0197;

    public static final int com_tapToManage = 0x7f0e0198;

    public static final int com_thumbnails_update = 0x7f0e0199;

    /**
     * com_time_2, com_time_date, com_time_hour, com_time_hour_2_plural and com_time_minutes_2 all
     * come before com_timelimit_minutes and com_timelimit_seconds, because '_' sorts below 'l'.
     */
    public static final int com_time_2 = 0x7f0e019a;

    public static final int com_time_date = 0x7f0e019b;

    public static final int com_time_hour = 0x7f0e019c;

    public static final int com_time_hour_2_plural = 0x7f0e019d;

    public static final int com_time_minutes_2 = 0x7f0e019e;

    public static final int com_timelimit_minutes = 0x7f0e019f;

    public static final int com_timelimit_seconds = 0x7f0e01a0;

    public static final int com_tip_2 = 0x7f0e01a1;

    public static final int com_tryLater = 0x7f0e01a2;

    public static final int com_try_again = 0x7f0e01a3;

    public static final int com_try_again_later = 0x7f0e01a4;

    public static final int com_view_grid = 0x7f0e01a5;

    public static final int com_view_list = 0x7f0e01a6;

    public static final int com_weekly = 0x7f0e01a7;

    public static final int com_year_2 = 0x7f0e01a8;

    public static final int com_yearly_2 = 0x7f0e01a9;

    /**
     * com_yes (0x7f0e01aa) is the last com_ entry, and its partner com_no is 0x7f0e0167.
     */
    public static final int com_yes = 0x7f0e01aa;

    /**
     * The fifteen common_google_play_services_ entries run from 0x7f0e01ab to 0x7f0e01b9. Every
     * common_ name follows every com_ name, because at the fourth character 'm' (109) sorts above
     * '_' (95).
     */
    public static final int common_google_play_services_enable_button = 0x7f0e01ab;

    public static final int common_google_play_services_enable_text = 0x7f0e01ac;

    public static final int common_google_play_services_enable_title = 0x7f0e01ad;

    public static final int common_google_play_services_install_button = 0x7f0e01ae;

    public static final int common_google_play_services_install_text = 0x7f0e01af;

    public static final int common_google_play_services_install_title = 0x7f0e01b0;

    public static final int common_google_play_services_notification_channel_name = 0x7f0e01b1;

    public static final int common_google_play_services_notification_ticker = 0x7f0e01b2;

    public static final int common_google_play_services_unknown_issue = 0x7f0e01b3;

    public static final int common_google_play_services_unsupported_text = 0x7f0e01b4;

    public static final int common_google_play_services_update_button = 0x7f0e01b5;

    public static final int common_google_play_services_update_text = 0x7f0e01b6;

    public static final int common_google_play_services_update_title = 0x7f0e01b7;

    public static final int common_google_play_services_updating_text = 0x7f0e01b8;

    public static final int common_google_play_services_wear_update_text = 0x7f0e01b9;

    public static final int common_open_on_phone = 0x7f0e01ba;

    public static final int common_signin_button_text = 0x7f0e01bb;

    public static final int common_signin_button_text_long = 0x7f0e01bc;

    public static final int database_name = 0x7f0e01bd;

    /**
     * The el_s21_ prefix has 13 named entries, from 0x7f0e01be to 0x7f0e01ca, and no monthly or
     * Tot entries.
     */
    public static final int el_s21_AnointedOrOtherSheep = 0x7f0e01be;

    public static final int el_s21_DateImmersed = 0x7f0e01bf;

    public static final int el_s21_DateOfBirth = 0x7f0e01c0;

    public static final int el_s21_Elder = 0x7f0e01c1;

    public static final int el_s21_Female = 0x7f0e01c2;

    public static final int el_s21_HomeAddress = 0x7f0e01c3;

    public static final int el_s21_HomeMobile = 0x7f0e01c4;

    public static final int el_s21_HomeTelephone = 0x7f0e01c5;

    public static final int el_s21_Male = 0x7f0e01c6;

    public static final int el_s21_MinisterialServant = 0x7f0e01c7;

    public static final int el_s21_Name = 0x7f0e01c8;

    public static final int el_s21_RegularPioneer = 0x7f0e01c9;

    public static final int el_s21_ServiceYear = 0x7f0e01ca;

    /**
     * The es1_ prefix has one s21 entry, es1_s21_ServiceYear, followed by eight s4 entries from
     * 0x7f0e01cc to 0x7f0e01d3. The s21 entry comes first because '2' sorts below '4'.
     */
    public static final int es1_s21_ServiceYear = 0x7f0e01cb;

    public static final int es1_s4_BibleStudies = 0x7f0e01cc;

    public static final int es1_s4_Comments = 0x7f0e01cd;

    public static final int es1_s4_Hours = 0x7f0e01ce;

    public static final int es1_s4_Month = 0x7f0e01cf;

    public static final int es1_s4_Name = 0x7f0e01d0;

    public static final int es1_s4_Placements = 0x7f0e01d1;

    public static final int es1_s4_ReturnVisits = 0x7f0e01d2;

    public static final int es1_s4_Video = 0x7f0e01d3;

    /**
     * The es2_s21_ monthly series is 12 months with six fields each: BibleStudies, Hours,
     * Placements, Remarks, ReturnVisits and Videos, in that order. That makes 72 ids starting at
     * 0x7f0e01d4, and an id equals the base plus 6 times (month minus 1) plus the field's
     * position. For month 12 ReturnVisits, that is 0x7f0e01d4 plus 66 plus 4, which gives
     * 0x7f0e021a, the value declared for it.
     */
    public static final int es2_s21_01BibleStudies = 0x7f0e01d4;

    public static final int es2_s21_01Hours = 0x7f0e01d5;

    public static final int es2_s21_01Placements = 0x7f0e01d6;

    public static final int es2_s21_01Remarks = 0x7f0e01d7;

    public static final int es2_s21_01ReturnVisits = 0x7f0e01d8;

    public static final int es2_s21_01Videos = 0x7f0e01d9;

    public static final int es2_s21_02BibleStudies = 0x7f0e01da;

    public static final int es2_s21_02Hours = 0x7f0e01db;

    public static final int es2_s21_02Placements = 0x7f0e01dc;

    public static final int es2_s21_02Remarks = 0x7f0e01dd;

    public static final int es2_s21_02ReturnVisits = 0x7f0e01de;

    public static final int es2_s21_02Videos = 0x7f0e01df;

    public static final int es2_s21_03BibleStudies = 0x7f0e01e0;

    public static final int es2_s21_03Hours = 0x7f0e01e1;

    public static final int es2_s21_03Placements = 0x7f0e01e2;

    public static final int es2_s21_03Remarks = 0x7f0e01e3;

    public static final int es2_s21_03ReturnVisits = 0x7f0e01e4;

    public static final int es2_s21_03Videos = 0x7f0e01e5;

    public static final int es2_s21_04BibleStudies = 0x7f0e01e6;

    public static final int es2_s21_04Hours = 0x7f0e01e7;

    public static final int es2_s21_04Placements = 0x7f0e01e8;

    public static final int es2_s21_04Remarks = 0x7f0e01e9;

    public static final int es2_s21_04ReturnVisits = 0x7f0e01ea;

    public static final int es2_s21_04Videos = 0x7f0e01eb;

    public static final int es2_s21_05BibleStudies = 0x7f0e01ec;

    public static final int es2_s21_05Hours = 0x7f0e01ed;

    public static final int es2_s21_05Placements = 0x7f0e01ee;

    public static final int es2_s21_05Remarks = 0x7f0e01ef;

    public static final int es2_s21_05ReturnVisits = 0x7f0e01f0;

    public static final int es2_s21_05Videos = 0x7f0e01f1;

    public static final int es2_s21_06BibleStudies = 0x7f0e01f2;

    public static final int es2_s21_06Hours = 0x7f0e01f3;

    public static final int es2_s21_06Placements = 0x7f0e01f4;

    public static final int es2_s21_06Remarks = 0x7f0e01f5;

    public static final int es2_s21_06ReturnVisits = 0x7f0e01f6;

    public static final int es2_s21_06Videos = 0x7f0e01f7;

    public static final int es2_s21_07BibleStudies = 0x7f0e01f8;

    public static final int es2_s21_07Hours = 0x7f0e01f9;

    public static final int es2_s21_07Placements = 0x7f0e01fa;

    public static final int es2_s21_07Remarks = 0x7f0e01fb;

    public static final int es2_s21_07ReturnVisits = 0x7f0e01fc;

    public static final int es2_s21_07Videos = 0x7f0e01fd;

    public static final int es2_s21_08BibleStudies = 0x7f0e01fe;

    public static final int es2_s21_08Hours = 0x7f0e01ff;

    public static final int es2_s21_08Placements = 0x7f0e0200;

    public static final int es2_s21_08Remarks = 0x7f0e0201;

    public static final int es2_s21_08ReturnVisits = 0x7f0e0202;

    public static final int es2_s21_08Videos = 0x7f0e0203;

    public static final int es2_s21_09BibleStudies = 0x7f0e0204;

    public static final int es2_s21_09Hours = 0x7f0e0205;

    public static final int es2_s21_09Placements = 0x7f0e0206;

    public static final int es2_s21_09Remarks = 0x7f0e0207;

    public static final int es2_s21_09ReturnVisits = 0x7f0e0208;

    public static final int es2_s21_09Videos = 0x7f0e0209;

    public static final int es2_s21_10BibleStudies = 0x7f0e020a;

    public static final int es2_s21_10Hours = 0x7f0e020b;

    public static final int es2_s21_10Placements = 0x7f0e020c;

    public static final int es2_s21_10Remarks = 0x7f0e020d;

    public static final int es2_s21_10ReturnVisits = 0x7f0e020e;

    public static final int es2_s21_10Videos = 0x7f0e020f;

    public static final int es2_s21_11BibleStudies = 0x7f0e0210;

    public static final int es2_s21_11Hours = 0x7f0e0211;

    public static final int es2_s21_11Placements = 0x7f0e0212;

    public static final int es2_s21_11Remarks = 0x7f0e0213;

    public static final int es2_s21_11ReturnVisits = 0x7f0e0214;

    public static final int es2_s21_11Videos = 0x7f0e0215;

    public static final int es2_s21_12BibleStudies = 0x7f0e0216;

    public static final int es2_s21_12Hours = 0x7f0e0217;

    public static final int es2_s21_12Placements = 0x7f0e0218;

    public static final int es2_s21_12Remarks = 0x7f0e0219;

    public static final int es2_s21_12ReturnVisits = 0x7f0e021a;

    public static final int es2_s21_12Videos = 0x7f0e021b;

    /**
     * After the monthly ids come 13 named es2_s21_ fields and then the six Tot fields, 0x7f0e0229
     * to 0x7f0e022e. The Tot fields use the same field order as each month.
     */
    public static final int es2_s21_AnointedOrOtherSheep = 0x7f0e021c;

    public static final int es2_s21_DateImmersed = 0x7f0e021d;

    public static final int es2_s21_DateOfBirth = 0x7f0e021e;

    public static final int es2_s21_Elder = 0x7f0e021f;

    public static final int es2_s21_Female = 0x7f0e0220;

    public static final int es2_s21_HomeAddress = 0x7f0e0221;

    public static final int es2_s21_HomeMobile = 0x7f0e0222;

    public static final int es2_s21_HomeTelephone = 0x7f0e0223;

    public static final int es2_s21_Male = 0x7f0e0224;

    public static final int es2_s21_MinisterialServant = 0x7f0e0225;

    public static final int es2_s21_Name = 0x7f0e0226;

    public static final int es2_s21_RegularPioneer = 0x7f0e0227;

    public static final int es2_s21_ServiceYear = 0x7f0e0228;

    public static final int es2_s21_TotBibleStudies = 0x7f0e0229;

    public static final int es2_s21_TotHours = 0x7f0e022a;

    public static final int es2_s21_TotPlacements = 0x7f0e022b;

    public static final int es2_s21_TotRemarks = 0x7f0e022c;

    public static final int es2_s21_TotReturnVisits = 0x7f0e022d;

    public static final int es2_s21_TotVideos = 0x7f0e022e;

    /**
     * es2_s4_ has the same eight suffixes in the same order as es1_s4_. So each es2_s4_ id is the
     * matching es1_s4_ id plus 0x63. For example, BibleStudies goes from 0x7f0e01cc to 0x7f0e022f,
     * and Video goes from 0x7f0e01d3 to 0x7f0e0236.
     */
    public static final int es2_s4_BibleStudies = 0x7f0e022f;

    public static final int es2_s4_Comments = 0x7f0e0230;

    public static final int es2_s4_Hours = 0x7f0e0231;

    public static final int es2_s4_Month = 0x7f0e0232;

    public static final int es2_s4_Name = 0x7f0e0233;

    public static final int es2_s4_Placements = 0x7f0e0234;

    public static final int es2_s4_ReturnVisits = 0x7f0e0235;

    public static final int es2_s4_Video = 0x7f0e0236;

    /**
     * es3_s21_ has nine entries, from 0x7f0e0237 to 0x7f0e023f. It lacks the Elder,
     * MinisterialServant, RegularPioneer and ServiceYear suffixes that es2_s21_ has, so a constant
     * offset between the two prefixes does not exist.
     */
    public static final int es3_s21_AnointedOrOtherSheep = 0x7f0e0237;

    public static final int es3_s21_DateImmersed = 0x7f0e0238;

    public static final int es3_s21_DateOfBirth = 0x7f0e0239;

    public static final int es3_s21_Female = 0x7f0e023a;

    public static final int es3_s21_HomeAddress = 0x7f0e023b;

    public static final int es3_s21_HomeMobile = 0x7f0e023c;

    public static final int es3_s21_HomeTelephone = 0x7f0e023d;

    public static final int es3_s21_Male = 0x7f0e023e;

    public static final int es3_s21_Name = 0x7f0e023f;

    public static final int font_fontFamily_medium = 0x7f0e0240;

    /**
     * gps_Toolmaps_install (0x7f0e0241) comes before the gps_position entries because 'T' (84)
     * sorts below 'p' (112). gps_useToolmaps, starting with 'u', ends the six-entry group at
     * 0x7f0e0246.
     */
    public static final int gps_Toolmaps_install = 0x7f0e0241;

    public static final int gps_position = 0x7f0e0242;

    public static final int gps_position_clear = 0x7f0e0243;

    public static final int gps_position_cleared = 0x7f0e0244;

    public static final int gps_position_set = 0x7f0e0245;

    public static final int gps_useToolmaps = 0x7f0e0246;

    /**
     * The loc_ prefix is the largest, with 266 entries from 0x7f0e0247 to loc_week_number at
     * 0x7f0e0350. Its upper-case suffixes come first, through loc_Visit at 0x7f0e02ae, and the
     * lower-case suffixes start with loc_active_plural.
     */
    public static final int loc_Anointed = 0x7f0e0247;

    public static final int loc_BaptismAge = 0x7f0e0248;

    public static final int loc_BaptismDate = 0x7f0e0249;

    /**
     * An _abrev name sorts directly after its base name. For example, loc_BaptismDate is
     * 0x7f0e0249 and loc_BaptismDate_abrev is 0x7f0e024a, and loc_BirthDate and
     * loc_BirthDate_abrev follow the same pattern.
     */
    public static final int loc_BaptismDate_abrev = 0x7f0e024a;

    public static final int loc_BibleStudies_short = 0x7f0e024b;

    public static final int loc_BibleStudy = 0x7f0e024c;

    public static final int loc_BibleStudy_added = 0x7f0e024d;

    public static final int loc_BibleStudy_delete = 0x7f0e024e;

    public static final int loc_BibleStudy_plural = 0x7f0e024f;

    public static final int loc_BirthAge = 0x7f0e0250;

    public static final int loc_BirthDate = 0x7f0e0251;

    public static final int loc_BirthDate_abrev = 0x7f0e0252;

    public static final int loc_Books = 0x7f0e0253;

    public static final int loc_Books_short = 0x7f0e0254;

    public static final int loc_Column = 0x7f0e0255;

    public static final int loc_CongregationFile = 0x7f0e0256;

    public static final int loc_Elder = 0x7f0e0257;

    public static final int loc_Elders_plural = 0x7f0e0258;

    public static final int loc_GroupServant = 0x7f0e0259;

    public static final int loc_InitialCall = 0x7f0e025a;

    public static final int loc_Interested = 0x7f0e025b;

    public static final int loc_Interested_Coworkers = 0x7f0e025c;

    public static final int loc_Interested_Family = 0x7f0e025d;

    public static final int loc_Interested_Neighbors = 0x7f0e025e;

    public static final int loc_Interested_Schoolmates = 0x7f0e025f;

    public static final int loc_Interested_plural = 0x7f0e0260;

    public static final int loc_Km = 0x7f0e0261;

    public static final int loc_Km_short = 0x7f0e0262;

    public static final int loc_Magazines = 0x7f0e0263;

    public static final int loc_Magazines_short = 0x7f0e0264;

    public static final int loc_Miles = 0x7f0e0265;

    public static final int loc_Miles_short = 0x7f0e0266;

    public static final int loc_NotInstaled = 0x7f0e0267;

    public static final int loc_Optional = 0x7f0e0268;

    public static final int loc_OtherSheep = 0x7f0e0269;

    /**
     * The Pioneer entries show how the underscore sorts. PioneerRegSpe_plural (0x7f0e026d) comes
     * before PioneerReg_abrev (0x7f0e026e) because 'S' sorts below '_'. Pioneer_abrev (0x7f0e0272)
     * comes after every PioneerXxx name but before Pioneers_plural (0x7f0e0273), because '_' (95)
     * sorts below 's' (115).
     */
    public static final int loc_Pioneer = 0x7f0e026a;

    public static final int loc_PioneerAux_abrev = 0x7f0e026b;

    public static final int loc_PioneerAux_plural = 0x7f0e026c;

    public static final int loc_PioneerRegSpe_plural = 0x7f0e026d;

    public static final int loc_PioneerReg_abrev = 0x7f0e026e;

    public static final int loc_PioneerReg_plural = 0x7f0e026f;

    public static final int loc_PioneerSpe_abrev = 0x7f0e0270;

    public static final int loc_PioneerSpe_plural = 0x7f0e0271;

    public static final int loc_Pioneer_abrev = 0x7f0e0272;

    public static final int loc_Pioneers_plural = 0x7f0e0273;

    public static final int loc_Placements = 0x7f0e0274;

    public static final int loc_Placements_short = 0x7f0e0275;

    public static final int loc_Publisher_active = 0x7f0e0276;

    public static final int loc_Publisher_notBaptized_plural = 0x7f0e0277;

    public static final int loc_Publisher_only = 0x7f0e0278;

    public static final int loc_Publishers_active_plural = 0x7f0e0279;

    public static final int loc_Publishers_blind = 0x7f0e027a;

    public static final int loc_Publishers_deaf = 0x7f0e027b;

    public static final int loc_Publishers_inactive = 0x7f0e027c;

    public static final int loc_Publishers_other = 0x7f0e027d;

    public static final int loc_Publishers_reactivated = 0x7f0e027e;

    public static final int loc_Publishers_select = 0x7f0e027f;

    public static final int loc_Reported = 0x7f0e0280;

    public static final int loc_Reported_abrev = 0x7f0e0281;

    public static final int loc_ReturnVisit = 0x7f0e0282;

    public static final int loc_ReturnVisit_added = 0x7f0e0283;

    public static final int loc_ReturnVisit_delete = 0x7f0e0284;

    public static final int loc_ReturnVisit_last = 0x7f0e0285;

    public static final int loc_ReturnVisit_next = 0x7f0e0286;

    public static final int loc_ReturnVisit_plural = 0x7f0e0287;

    public static final int loc_ReturnVisits_short = 0x7f0e0288;

    public static final int loc_RoundContent1 = 0x7f0e0289;

    public static final int loc_RoundContent2 = 0x7f0e028a;

    public static final int loc_RoundNotContent = 0x7f0e028b;

    public static final int loc_RoundReport = 0x7f0e028c;

    public static final int loc_Row = 0x7f0e028d;

    /**
     * loc_S10 (0x7f0e028f) and loc_S10_data come between loc_S1 (0x7f0e028e) and loc_S1_Excel
     * (0x7f0e0291) because '0' (48) sorts below '_' (95). A numbered name is therefore not placed
     * by its numeric value.
     */
    public static final int loc_S1 = 0x7f0e028e;

    public static final int loc_S10 = 0x7f0e028f;

    public static final int loc_S10_data = 0x7f0e0290;

    public static final int loc_S1_Excel = 0x7f0e0291;

    public static final int loc_S21 = 0x7f0e0292;

    public static final int loc_S21_Excel = 0x7f0e0293;

    /**
     * loc_S21_T (0x7f0e0294) comes directly before loc_S21_Total (0x7f0e0295) because it is a
     * prefix of that name. The seven loc_S21_print entries then follow as one block up to
     * 0x7f0e029c.
     */
    public static final int loc_S21_T = 0x7f0e0294;

    public static final int loc_S21_Total = 0x7f0e0295;

    public static final int loc_S21_print_menu = 0x7f0e0296;

    public static final int loc_S21_print_pref = 0x7f0e0297;

    public static final int loc_S21_print_pref_PublishersCount = 0x7f0e0298;

    public static final int loc_S21_print_pref_SendFile = 0x7f0e0299;

    public static final int loc_S21_print_pref_warning1 = 0x7f0e029a;

    public static final int loc_S21_print_pref_warning2 = 0x7f0e029b;

    public static final int loc_S21_print_pref_warning3 = 0x7f0e029c;

    public static final int loc_S4 = 0x7f0e029d;

    public static final int loc_S88 = 0x7f0e029e;

    public static final int loc_SReportWaring = 0x7f0e029f;

    public static final int loc_Servant = 0x7f0e02a0;

    public static final int loc_Servants_plural = 0x7f0e02a1;

    public static final int loc_ServiceGroup = 0x7f0e02a2;

    public static final int loc_ServiceGroupOverseer = 0x7f0e02a3;

    public static final int loc_ServiceGroup_plural = 0x7f0e02a4;

    public static final int loc_Student = 0x7f0e02a5;

    public static final int loc_Student_plural = 0x7f0e02a6;

    public static final int loc_Territories = 0x7f0e02a7;

    public static final int loc_TheocraticProjects = 0x7f0e02a8;

    public static final int loc_TheocraticProjects_short = 0x7f0e02a9;

    public static final int loc_Tracts = 0x7f0e02aa;

    public static final int loc_Tracts_short = 0x7f0e02ab;

    public static final int loc_Video = 0x7f0e02ac;

    public static final int loc_Video_short = 0x7f0e02ad;

    public static final int loc_Visit = 0x7f0e02ae;

    public static final int loc_active_plural = 0x7f0e02af;

    public static final int loc_activity = 0x7f0e02b0;

    public static final int loc_activity_analyse_pioneer = 0x7f0e02b1;

    public static final int loc_activity_last = 0x7f0e02b2;

    public static final int loc_add_help_BibleStudy1 = 0x7f0e02b3;

    public static final int loc_add_help_BibleStudy2 = 0x7f0e02b4;

    public static final int loc_adjustments = 0x7f0e02b5;

    public static final int loc_adjustments_adding1 = 0x7f0e02b6;

    public static final int loc_adjustments_adding2 = 0x7f0e02b7;

    public static final int loc_adjustments_help1 = 0x7f0e02b8;

    public static final int loc_adjustments_help2 = 0x7f0e02b9;

    public static final int loc_adjustments_help3 = 0x7f0e02ba;

    /**
     * The four age entries, loc_ageMonth_one, _other, loc_ageYear_one and _other, are contiguous
     * from 0x7f0e02bb to 0x7f0e02be, because Month sorts before Year and one before other.
     */
    public static final int loc_ageMonth_one = 0x7f0e02bb;

    public static final int loc_ageMonth_other = 0x7f0e02bc;

    public static final int loc_ageYear_one = 0x7f0e02bd;

    public static final int loc_ageYear_other = 0x7f0e02be;

    public static final int loc_anointed_plural = 0x7f0e02bf;

    public static final int loc_app_name = 0x7f0e02c0;

    public static final int loc_attendance = 0x7f0e02c1;

    public static final int loc_average_6months = 0x7f0e02c2;

    public static final int loc_average_plural = 0x7f0e02c3;

    public static final int loc_baptized_in = 0x7f0e02c4;

    public static final int loc_baptized_plural = 0x7f0e02c5;

    public static final int loc_blind = 0x7f0e02c6;

    public static final int loc_changedTo = 0x7f0e02c7;

    public static final int loc_clearBibleStudies = 0x7f0e02c8;

    public static final int loc_clearReturnVisits = 0x7f0e02c9;

    public static final int loc_congregation = 0x7f0e02ca;

    public static final int loc_congregation_analysis_report = 0x7f0e02cb;

    public static final int loc_copied = 0x7f0e02cc;

    public static final int loc_credit = 0x7f0e02cd;

    public static final int loc_credit_granted = 0x7f0e02ce;

    public static final int loc_dateNotUnique = 0x7f0e02cf;

    public static final int loc_deaf = 0x7f0e02d0;

    public static final int loc_deaf_plural = 0x7f0e02d1;

    public static final int loc_delay_hours_one = 0x7f0e02d2;

    public static final int loc_delay_hours_one_other = 0x7f0e02d3;

    public static final int loc_delayed_1week = 0x7f0e02d4;

    public static final int loc_delete_publisher_zero = 0x7f0e02d5;

    public static final int loc_disfellowshipped = 0x7f0e02d6;

    public static final int loc_disfellowshipped_plural = 0x7f0e02d7;

    /**
     * The six loc_due entries cover 0x7f0e02d8 to 0x7f0e02dd. dueHours_short follows dueHours,
     * because a name sorts before its own extensions.
     */
    public static final int loc_dueAverageDay = 0x7f0e02d8;

    public static final int loc_dueAverageMonth = 0x7f0e02d9;

    public static final int loc_dueDays = 0x7f0e02da;

    public static final int loc_dueHours = 0x7f0e02db;

    public static final int loc_dueHours_short = 0x7f0e02dc;

    public static final int loc_dueMonths = 0x7f0e02dd;

    public static final int loc_excel = 0x7f0e02de;

    public static final int loc_excel_share = 0x7f0e02df;

    public static final int loc_favorite_undefined = 0x7f0e02e0;

    public static final int loc_forSorting = 0x7f0e02e1;

    public static final int loc_gender_female = 0x7f0e02e2;

    public static final int loc_gender_male = 0x7f0e02e3;

    public static final int loc_goals = 0x7f0e02e4;

    public static final int loc_gps = 0x7f0e02e5;

    public static final int loc_hasAdjustments = 0x7f0e02e6;

    public static final int loc_import_PrefDBSummary = 0x7f0e02e7;

    public static final int loc_import_ServiceGroup = 0x7f0e02e8;

    public static final int loc_import_after2016 = 0x7f0e02e9;

    public static final int loc_import_before2016 = 0x7f0e02ea;

    public static final int loc_import_month = 0x7f0e02eb;

    public static final int loc_import_pioneer = 0x7f0e02ec;

    public static final int loc_inactive = 0x7f0e02ed;

    public static final int loc_inactive_new = 0x7f0e02ee;

    public static final int loc_inactive_plural = 0x7f0e02ef;

    public static final int loc_info = 0x7f0e02f0;

    public static final int loc_irregular = 0x7f0e02f1;

    public static final int loc_irregular_plural = 0x7f0e02f2;

    public static final int loc_longProcess1 = 0x7f0e02f3;

    public static final int loc_longProcess2 = 0x7f0e02f4;

    public static final int loc_longProcess_interrupt = 0x7f0e02f5;

    public static final int loc_longProcess_interrupting = 0x7f0e02f6;

    public static final int loc_me = 0x7f0e02f7;

    public static final int loc_meeting_attendance = 0x7f0e02f8;

    public static final int loc_meeting_attendance2 = 0x7f0e02f9;

    public static final int loc_meeting_attendance_report = 0x7f0e02fa;

    public static final int loc_meeting_groups_plural = 0x7f0e02fb;

    /**
     * loc_meeting_weekend (0x7f0e02fd) comes before loc_meetings (0x7f0e02fe) because '_' sorts
     * below 's'. The un-prefixed meetings_midweek and meetings_weekend further down, at 0x7f0e0351
     * and 0x7f0e0352, are separate ids from loc_meetings_midweek and loc_meetings_weekend.
     */
    public static final int loc_meeting_midweek = 0x7f0e02fc;

    public static final int loc_meeting_weekend = 0x7f0e02fd;

    public static final int loc_meetings = 0x7f0e02fe;

    public static final int loc_meetings_midweek = 0x7f0e02ff;

    public static final int loc_meetings_midweek_abrev = 0x7f0e0300;

    public static final int loc_meetings_weekend = 0x7f0e0301;

    public static final int loc_meetings_weekend_abrev = 0x7f0e0302;

    public static final int loc_menu_complete = 0x7f0e0303;

    public static final int loc_menu_contacts = 0x7f0e0304;

    public static final int loc_menu_names = 0x7f0e0305;

    /**
     * The four month entries alternate between a base form and a d-suffixed form: close, closed,
     * open and opened, from 0x7f0e0306 to 0x7f0e0309.
     */
    public static final int loc_month_close = 0x7f0e0306;

    public static final int loc_month_closed = 0x7f0e0307;

    public static final int loc_month_open = 0x7f0e0308;

    public static final int loc_month_opened = 0x7f0e0309;

    public static final int loc_month_previous = 0x7f0e030a;

    public static final int loc_nameNotFound1 = 0x7f0e030b;

    public static final int loc_nameNotFound2 = 0x7f0e030c;

    public static final int loc_newly_baptized = 0x7f0e030d;

    public static final int loc_newly_baptized_plural = 0x7f0e030e;

    public static final int loc_news_202012_1 = 0x7f0e030f;

    public static final int loc_news_202012_2 = 0x7f0e0310;

    public static final int loc_no_reports = 0x7f0e0311;

    public static final int loc_only_monthly_report = 0x7f0e0312;

    public static final int loc_only_monthly_report_tooltip1 = 0x7f0e0313;

    public static final int loc_only_monthly_report_tooltip2 = 0x7f0e0314;

    public static final int loc_pdf_share = 0x7f0e0315;

    public static final int loc_phoneHome = 0x7f0e0316;

    public static final int loc_phoneMobile = 0x7f0e0317;

    public static final int loc_phoneNumber = 0x7f0e0318;

    public static final int loc_phoneWork = 0x7f0e0319;

    public static final int loc_prefConfInterestedGroupsTitle = 0x7f0e031a;

    public static final int loc_prefConfProfile = 0x7f0e031b;

    public static final int loc_prefConfPublisherShortcut = 0x7f0e031c;

    public static final int loc_prefDistance_Km = 0x7f0e031d;

    public static final int loc_prefDistance_Miles = 0x7f0e031e;

    public static final int loc_prefExportConfSignature = 0x7f0e031f;

    public static final int loc_prefExportConfSizeHeader = 0x7f0e0320;

    public static final int loc_prefExportConfSizeRemark = 0x7f0e0321;

    public static final int loc_prefExportS1Title = 0x7f0e0322;

    public static final int loc_prefExportS21Title = 0x7f0e0323;

    public static final int loc_prefExportS88Title = 0x7f0e0324;

    public static final int loc_prefFields = 0x7f0e0325;

    public static final int loc_prefFields_Distance = 0x7f0e0326;

    public static final int loc_prefGroupOverseer = 0x7f0e0327;

    public static final int loc_prefGroupServant = 0x7f0e0328;

    public static final int loc_prefImportSummary = 0x7f0e0329;

    public static final int loc_prefImporting1 = 0x7f0e032a;

    public static final int loc_prefImporting2 = 0x7f0e032b;

    public static final int loc_prefReportsAttach = 0x7f0e032c;

    public static final int loc_prefSecretary = 0x7f0e032d;

    public static final int loc_print = 0x7f0e032e;

    public static final int loc_province_state = 0x7f0e032f;

    public static final int loc_reminder_message = 0x7f0e0330;

    public static final int loc_reminder_send = 0x7f0e0331;

    public static final int loc_reminder_title = 0x7f0e0332;

    /**
     * loc_reportSubject (0x7f0e0334) comes before loc_report_15_increments (0x7f0e0335) because
     * 'S' sorts below '_'. loc_reports_add_tooltip (0x7f0e033f) comes after every loc_report_
     * entry, and the three already_exist entries run from 0x7f0e0338 to 0x7f0e033a.
     */
    public static final int loc_report = 0x7f0e0333;

    public static final int loc_reportSubject = 0x7f0e0334;

    public static final int loc_report_15_increments = 0x7f0e0335;

    public static final int loc_report_Monthly = 0x7f0e0336;

    public static final int loc_report_add = 0x7f0e0337;

    public static final int loc_report_already_exist1 = 0x7f0e0338;

    public static final int loc_report_already_exist2 = 0x7f0e0339;

    public static final int loc_report_already_exist3 = 0x7f0e033a;

    public static final int loc_report_last = 0x7f0e033b;

    public static final int loc_report_pionner_not = 0x7f0e033c;

    public static final int loc_report_plural = 0x7f0e033d;

    public static final int loc_report_previous_1 = 0x7f0e033e;

    public static final int loc_reports_add_tooltip = 0x7f0e033f;

    /**
     * loc_returnVisit_to (0x7f0e0340) comes before the loc_returnVisitsScheduled entries because
     * '_' sorts below 's'. loc_returnvisit_add_tooltip, with a lower-case 'v', comes after all of
     * them at 0x7f0e0345. loc_ReturnVisit, with an upper-case 'R', is far earlier at 0x7f0e0282.
     */
    public static final int loc_returnVisit_to = 0x7f0e0340;

    public static final int loc_returnVisitsScheduled = 0x7f0e0341;

    public static final int loc_returnVisitsScheduled_Remove = 0x7f0e0342;

    public static final int loc_returnVisitsScheduled_Removing = 0x7f0e0343;

    public static final int loc_returnVisitsScheduled_not = 0x7f0e0344;

    public static final int loc_returnvisit_add_tooltip = 0x7f0e0345;

    public static final int loc_secretary = 0x7f0e0346;

    public static final int loc_secretary_warning = 0x7f0e0347;

    public static final int loc_send_message = 0x7f0e0348;

    public static final int loc_service = 0x7f0e0349;

    public static final int loc_serviceRecord = 0x7f0e034a;

    public static final int loc_territories_notworked = 0x7f0e034b;

    public static final int loc_territories_total = 0x7f0e034c;

    public static final int loc_timeAhead_short = 0x7f0e034d;

    public static final int loc_turnOff_notification = 0x7f0e034e;

    public static final int loc_userProfile_choose = 0x7f0e034f;

    public static final int loc_week_number = 0x7f0e0350;

    public static final int meetings_midweek = 0x7f0e0351;

    public static final int meetings_weekend = 0x7f0e0352;

    public static final int online_backup_config = 0x7f0e0353;

    /**
     * The eleven pdf_ entries fill 0x7f0e0354 to 0x7f0e035e. The four pdf_pref entries whose names
     * start pdf_prefExportConf come before pdf_prefExportPDFSummary, and the Reset entries end the
     * block.
     */
    public static final int pdf_autosize = 0x7f0e0354;

    public static final int pdf_hasNoField = 0x7f0e0355;

    public static final int pdf_notDefined = 0x7f0e0356;

    public static final int pdf_notRecognized_send = 0x7f0e0357;

    public static final int pdf_notRecognized_title = 0x7f0e0358;

    public static final int pdf_prefExportConfSize = 0x7f0e0359;

    public static final int pdf_prefExportConfSummary = 0x7f0e035a;

    public static final int pdf_prefExportConfTitle = 0x7f0e035b;

    public static final int pdf_prefExportPDFSummary = 0x7f0e035c;

    public static final int pdf_prefExportResetSummary = 0x7f0e035d;

    public static final int pdf_prefExportResetTitle = 0x7f0e035e;

    /**
     * pt_s1_2020_ uses the same 21 suffixes in the same order as s1_2020_. So each s1_2020_ id is
     * the matching pt_s1_2020_ id plus 0xfd. For example, ActivePublishers goes from 0x7f0e035f to
     * 0x7f0e045c, and Secretary goes from 0x7f0e0373 to 0x7f0e0470.
     */
    public static final int pt_s1_2020_ActivePublishers = 0x7f0e035f;

    public static final int pt_s1_2020_AuxiliaryBibleStudies = 0x7f0e0360;

    public static final int pt_s1_2020_AuxiliaryHours = 0x7f0e0361;

    public static final int pt_s1_2020_AuxiliaryPlacements = 0x7f0e0362;

    public static final int pt_s1_2020_AuxiliaryReporting = 0x7f0e0363;

    public static final int pt_s1_2020_AuxiliaryReturnVisits = 0x7f0e0364;

    public static final int pt_s1_2020_AuxiliaryVideos = 0x7f0e0365;

    public static final int pt_s1_2020_AverageMeeting = 0x7f0e0366;

    public static final int pt_s1_2020_PublishersBibleStudies = 0x7f0e0367;

    public static final int pt_s1_2020_PublishersHours = 0x7f0e0368;

    public static final int pt_s1_2020_PublishersPlacements = 0x7f0e0369;

    public static final int pt_s1_2020_PublishersReporting = 0x7f0e036a;

    public static final int pt_s1_2020_PublishersReturnVisits = 0x7f0e036b;

    public static final int pt_s1_2020_PublishersVideos = 0x7f0e036c;

    public static final int pt_s1_2020_RegularBibleStudies = 0x7f0e036d;

    public static final int pt_s1_2020_RegularHours = 0x7f0e036e;

    public static final int pt_s1_2020_RegularPlacements = 0x7f0e036f;

    public static final int pt_s1_2020_RegularReporting = 0x7f0e0370;

    public static final int pt_s1_2020_RegularReturnVisits = 0x7f0e0371;

    public static final int pt_s1_2020_RegularVideos = 0x7f0e0372;

    public static final int pt_s1_2020_Secretary = 0x7f0e0373;

    /**
     * The nine pub_ entries run from 0x7f0e0374 to 0x7f0e037c. pub_GDPR comes first, before its
     * numbered and _Europe extensions, and the pub_Publisher entries follow.
     */
    public static final int pub_GDPR = 0x7f0e0374;

    public static final int pub_GDPR_1 = 0x7f0e0375;

    public static final int pub_GDPR_2 = 0x7f0e0376;

    public static final int pub_GDPR_Europe = 0x7f0e0377;

    public static final int pub_Publisher = 0x7f0e0378;

    public static final int pub_Publisher_deletings1 = 0x7f0e0379;

    public static final int pub_Publisher_deletings2 = 0x7f0e037a;

    public static final int pub_Publisher_new = 0x7f0e037b;

    public static final int pub_Publisher_plural = 0x7f0e037c;

    public static final int publisher_value = 0x7f0e037d;

    /**
     * ref_sepHourEnd_2 is a single ref_ entry. It is a separate id from com_sepHour_2 at
     * 0x7f0e0190.
     */
    public static final int ref_sepHourEnd_2 = 0x7f0e037e;

    /**
     * The rpt_ prefix has 46 entries, from 0x7f0e037f to 0x7f0e03ac. Its upper-case suffixes end
     * with rpt_Total at 0x7f0e038e, and the lower-case ones begin with rpt_and.
     */
    public static final int rpt_PioneerAux = 0x7f0e037f;

    public static final int rpt_PioneerReg = 0x7f0e0380;

    public static final int rpt_PioneerSpe = 0x7f0e0381;

    public static final int rpt_Publisher = 0x7f0e0382;

    /**
     * rpt_Rounding (0x7f0e0386) comes after rpt_RoundUp (0x7f0e0385) because 'U' (85) sorts below
     * 'i' (105). The loc_Round entries at 0x7f0e0289 to 0x7f0e028c are a separate set.
     */
    public static final int rpt_RoundDown = 0x7f0e0383;

    public static final int rpt_RoundNot = 0x7f0e0384;

    public static final int rpt_RoundUp = 0x7f0e0385;

    public static final int rpt_Rounding = 0x7f0e0386;

    public static final int rpt_RunBackground_Prevent_Timer = 0x7f0e0387;

    public static final int rpt_SMS = 0x7f0e0388;

    public static final int rpt_SendReport = 0x7f0e0389;

    public static final int rpt_SimpleText = 0x7f0e038a;

    public static final int rpt_TheocraticProjects_pref = 0x7f0e038b;

    public static final int rpt_TheocraticProjects_prefOn = 0x7f0e038c;

    public static final int rpt_Timer = 0x7f0e038d;

    public static final int rpt_Total = 0x7f0e038e;

    public static final int rpt_and = 0x7f0e038f;

    public static final int rpt_average = 0x7f0e0390;

    public static final int rpt_delayed_1day = 0x7f0e0391;

    public static final int rpt_email = 0x7f0e0392;

    public static final int rpt_email_share = 0x7f0e0393;

    public static final int rpt_everyDay = 0x7f0e0394;

    public static final int rpt_perMonth = 0x7f0e0395;

    public static final int rpt_perYear = 0x7f0e0396;

    public static final int rpt_prefConfRemindReportOff = 0x7f0e0397;

    public static final int rpt_prefConfRemindReportOn = 0x7f0e0398;

    public static final int rpt_prefConfRemindReportTitle = 0x7f0e0399;

    public static final int rpt_prefConfReports = 0x7f0e039a;

    public static final int rpt_prefFields_NotUsed = 0x7f0e039b;

    /**
     * The five rpt_prefReportsMessage entries run from 0x7f0e039c to 0x7f0e03a0. Within the Begin
     * pair and the End pair, Default comes before Title, so each Title id is its Default id plus
     * one.
     */
    public static final int rpt_prefReportsMessage = 0x7f0e039c;

    public static final int rpt_prefReportsMessageBeginDefault = 0x7f0e039d;

    public static final int rpt_prefReportsMessageBeginTitle = 0x7f0e039e;

    public static final int rpt_prefReportsMessageEndDefault = 0x7f0e039f;

    public static final int rpt_prefReportsMessageEndTitle = 0x7f0e03a0;

    public static final int rpt_prefReportsSend = 0x7f0e03a1;

    public static final int rpt_prefReportsSendTextSummary2 = 0x7f0e03a2;

    public static final int rpt_schedule = 0x7f0e03a3;

    public static final int rpt_secretary_app = 0x7f0e03a4;

    public static final int rpt_secretary_share = 0x7f0e03a5;

    public static final int rpt_tapToSend = 0x7f0e03a6;

    public static final int rpt_timeAhead = 0x7f0e03a7;

    public static final int rpt_timeDelayed = 0x7f0e03a8;

    public static final int rpt_timePaused = 0x7f0e03a9;

    public static final int rpt_timeStarted = 0x7f0e03aa;

    public static final int rpt_toPause = 0x7f0e03ab;

    public static final int rpt_toStart = 0x7f0e03ac;

    /**
     * The ru2_s21_ monthly series has three fields per month, Hours, Placements and Videos, not
     * six. That gives 36 ids starting at 0x7f0e03ad, and an id equals the base plus 3 times (month
     * minus 1) plus the field's position. For month 7 Videos, that is 0x7f0e03ad plus 18 plus 2,
     * which gives 0x7f0e03c1.
     */
    public static final int ru2_s21_01Hours = 0x7f0e03ad;

    public static final int ru2_s21_01Placements = 0x7f0e03ae;

    public static final int ru2_s21_01Videos = 0x7f0e03af;

    public static final int ru2_s21_02Hours = 0x7f0e03b0;

    public static final int ru2_s21_02Placements = 0x7f0e03b1;

    public static final int ru2_s21_02Videos = 0x7f0e03b2;

    public static final int ru2_s21_03Hours = 0x7f0e03b3;

    public static final int ru2_s21_03Placements = 0x7f0e03b4;

    public static final int ru2_s21_03Videos = 0x7f0e03b5;

    public static final int ru2_s21_04Hours = 0x7f0e03b6;

    public static final int ru2_s21_04Placements = 0x7f0e03b7;

    public static final int ru2_s21_04Videos = 0x7f0e03b8;

    public static final int ru2_s21_05Hours = 0x7f0e03b9;

    public static final int ru2_s21_05Placements = 0x7f0e03ba;

    public static final int ru2_s21_05Videos = 0x7f0e03bb;

    public static final int ru2_s21_06Hours = 0x7f0e03bc;

    public static final int ru2_s21_06Placements = 0x7f0e03bd;

    public static final int ru2_s21_06Videos = 0x7f0e03be;

    public static final int ru2_s21_07Hours = 0x7f0e03bf;

    public static final int ru2_s21_07Placements = 0x7f0e03c0;

    public static final int ru2_s21_07Videos = 0x7f0e03c1;

    public static final int ru2_s21_08Hours = 0x7f0e03c2;

    public static final int ru2_s21_08Placements = 0x7f0e03c3;

    public static final int ru2_s21_08Videos = 0x7f0e03c4;

    public static final int ru2_s21_09Hours = 0x7f0e03c5;

    public static final int ru2_s21_09Placements = 0x7f0e03c6;

    public static final int ru2_s21_09Videos = 0x7f0e03c7;

    public static final int ru2_s21_10Hours = 0x7f0e03c8;

    public static final int ru2_s21_10Placements = 0x7f0e03c9;

    public static final int ru2_s21_10Videos = 0x7f0e03ca;

    public static final int ru2_s21_11Hours = 0x7f0e03cb;

    public static final int ru2_s21_11Placements = 0x7f0e03cc;

    public static final int ru2_s21_11Videos = 0x7f0e03cd;

    public static final int ru2_s21_12Hours = 0x7f0e03ce;

    public static final int ru2_s21_12Placements = 0x7f0e03cf;

    public static final int ru2_s21_12Videos = 0x7f0e03d0;

    /**
     * The three ru2_s21_Tot entries, 0x7f0e03d1 to 0x7f0e03d3, use the same field order as ru2's
     * monthly ids.
     */
    public static final int ru2_s21_TotHours = 0x7f0e03d1;

    public static final int ru2_s21_TotPlacements = 0x7f0e03d2;

    public static final int ru2_s21_TotVideos = 0x7f0e03d3;

    /**
     * ru3_s21_ has 19 entries, from 0x7f0e03d4 to 0x7f0e03e6: 13 named fields and the six Tot
     * fields, with no monthly series.
     */
    public static final int ru3_s21_AnointedOrOtherSheep = 0x7f0e03d4;

    public static final int ru3_s21_DateImmersed = 0x7f0e03d5;

    public static final int ru3_s21_DateOfBirth = 0x7f0e03d6;

    public static final int ru3_s21_Elder = 0x7f0e03d7;

    public static final int ru3_s21_Female = 0x7f0e03d8;

    public static final int ru3_s21_HomeAddress = 0x7f0e03d9;

    public static final int ru3_s21_HomeMobile = 0x7f0e03da;

    public static final int ru3_s21_HomeTelephone = 0x7f0e03db;

    public static final int ru3_s21_Male = 0x7f0e03dc;

    public static final int ru3_s21_MinisterialServant = 0x7f0e03dd;

    public static final int ru3_s21_Name = 0x7f0e03de;

    public static final int ru3_s21_RegularPioneer = 0x7f0e03df;

    public static final int ru3_s21_ServiceYear = 0x7f0e03e0;

    public static final int ru3_s21_TotBibleStudies = 0x7f0e03e1;

    public static final int ru3_s21_TotHours = 0x7f0e03e2;

    public static final int ru3_s21_TotPlacements = 0x7f0e03e3;

    public static final int ru3_s21_TotRemarks = 0x7f0e03e4;

    public static final int ru3_s21_TotReturnVisits = 0x7f0e03e5;

    public static final int ru3_s21_TotVideos = 0x7f0e03e6;

    /**
     * The ru_s21_ monthly series uses the same six-field layout as es2_s21_, starting from base
     * 0x7f0e03e7. For month 9 Remarks, the id is 0x7f0e03e7 plus 48 plus 3, which gives
     * 0x7f0e041a.
     */
    public static final int ru_s21_01BibleStudies = 0x7f0e03e7;

    public static final int ru_s21_01Hours = 0x7f0e03e8;

    public static final int ru_s21_01Placements = 0x7f0e03e9;

    public static final int ru_s21_01Remarks = 0x7f0e03ea;

    public static final int ru_s21_01ReturnVisits = 0x7f0e03eb;

    public static final int ru_s21_01Videos = 0x7f0e03ec;

    public static final int ru_s21_02BibleStudies = 0x7f0e03ed;

    public static final int ru_s21_02Hours = 0x7f0e03ee;

    public static final int ru_s21_02Placements = 0x7f0e03ef;

    public static final int ru_s21_02Remarks = 0x7f0e03f0;

    public static final int ru_s21_02ReturnVisits = 0x7f0e03f1;

    public static final int ru_s21_02Videos = 0x7f0e03f2;

    public static final int ru_s21_03BibleStudies = 0x7f0e03f3;

    public static final int ru_s21_03Hours = 0x7f0e03f4;

    public static final int ru_s21_03Placements = 0x7f0e03f5;

    public static final int ru_s21_03Remarks = 0x7f0e03f6;

    public static final int ru_s21_03ReturnVisits = 0x7f0e03f7;

    public static final int ru_s21_03Videos = 0x7f0e03f8;

    public static final int ru_s21_04BibleStudies = 0x7f0e03f9;

    public static final int ru_s21_04Hours = 0x7f0e03fa;

    public static final int ru_s21_04Placements = 0x7f0e03fb;

    public static final int ru_s21_04Remarks = 0x7f0e03fc;

    public static final int ru_s21_04ReturnVisits = 0x7f0e03fd;

    public static final int ru_s21_04Videos = 0x7f0e03fe;

    public static final int ru_s21_05BibleStudies = 0x7f0e03ff;

    public static final int ru_s21_05Hours = 0x7f0e0400;

    public static final int ru_s21_05Placements = 0x7f0e0401;

    public static final int ru_s21_05Remarks = 0x7f0e0402;

    public static final int ru_s21_05ReturnVisits = 0x7f0e0403;

    public static final int ru_s21_05Videos = 0x7f0e0404;

    public static final int ru_s21_06BibleStudies = 0x7f0e0405;

    public static final int ru_s21_06Hours = 0x7f0e0406;

    public static final int ru_s21_06Placements = 0x7f0e0407;

    public static final int ru_s21_06Remarks = 0x7f0e0408;

    public static final int ru_s21_06ReturnVisits = 0x7f0e0409;

    public static final int ru_s21_06Videos = 0x7f0e040a;

    public static final int ru_s21_07BibleStudies = 0x7f0e040b;

    public static final int ru_s21_07Hours = 0x7f0e040c;

    public static final int ru_s21_07Placements = 0x7f0e040d;

    public static final int ru_s21_07Remarks = 0x7f0e040e;

    public static final int ru_s21_07ReturnVisits = 0x7f0e040f;

    public static final int ru_s21_07Videos = 0x7f0e0410;

    public static final int ru_s21_08BibleStudies = 0x7f0e0411;

    public static final int ru_s21_08Hours = 0x7f0e0412;

    public static final int ru_s21_08Placements = 0x7f0e0413;

    public static final int ru_s21_08Remarks = 0x7f0e0414;

    public static final int ru_s21_08ReturnVisits = 0x7f0e0415;

    public static final int ru_s21_08Videos = 0x7f0e0416;

    public static final int ru_s21_09BibleStudies = 0x7f0e0417;

    public static final int ru_s21_09Hours = 0x7f0e0418;

    public static final int ru_s21_09Placements = 0x7f0e0419;

    public static final int ru_s21_09Remarks = 0x7f0e041a;

    public static final int ru_s21_09ReturnVisits = 0x7f0e041b;

    public static final int ru_s21_09Videos = 0x7f0e041c;

    public static final int ru_s21_10BibleStudies = 0x7f0e041d;

    public static final int ru_s21_10Hours = 0x7f0e041e;

    public static final int ru_s21_10Placements = 0x7f0e041f;

    public static final int ru_s21_10Remarks = 0x7f0e0420;

    public static final int ru_s21_10ReturnVisits = 0x7f0e0421;

    public static final int ru_s21_10Videos = 0x7f0e0422;

    public static final int ru_s21_11BibleStudies = 0x7f0e0423;

    public static final int ru_s21_11Hours = 0x7f0e0424;

    public static final int ru_s21_11Placements = 0x7f0e0425;

    public static final int ru_s21_11Remarks = 0x7f0e0426;

    public static final int ru_s21_11ReturnVisits = 0x7f0e0427;

    public static final int ru_s21_11Videos = 0x7f0e0428;

    public static final int ru_s21_12BibleStudies = 0x7f0e0429;

    public static final int ru_s21_12Hours = 0x7f0e042a;

    public static final int ru_s21_12Placements = 0x7f0e042b;

    public static final int ru_s21_12Remarks = 0x7f0e042c;

    public static final int ru_s21_12ReturnVisits = 0x7f0e042d;

    public static final int ru_s21_12Videos = 0x7f0e042e;

    /**
     * ru_s21_'s 13 named fields and six Tot fields fill 0x7f0e042f to 0x7f0e0441. This is the same
     * 19-entry layout as ru3_s21_, shifted by 0x5b.
     */
    public static final int ru_s21_AnointedOrOtherSheep = 0x7f0e042f;

    public static final int ru_s21_DateImmersed = 0x7f0e0430;

    public static final int ru_s21_DateOfBirth = 0x7f0e0431;

    public static final int ru_s21_Elder = 0x7f0e0432;

    public static final int ru_s21_Female = 0x7f0e0433;

    public static final int ru_s21_HomeAddress = 0x7f0e0434;

    public static final int ru_s21_HomeMobile = 0x7f0e0435;

    public static final int ru_s21_HomeTelephone = 0x7f0e0436;

    public static final int ru_s21_Male = 0x7f0e0437;

    public static final int ru_s21_MinisterialServant = 0x7f0e0438;

    public static final int ru_s21_Name = 0x7f0e0439;

    public static final int ru_s21_RegularPioneer = 0x7f0e043a;

    public static final int ru_s21_ServiceYear = 0x7f0e043b;

    public static final int ru_s21_TotBibleStudies = 0x7f0e043c;

    public static final int ru_s21_TotHours = 0x7f0e043d;

    public static final int ru_s21_TotPlacements = 0x7f0e043e;

    public static final int ru_s21_TotRemarks = 0x7f0e043f;

    public static final int ru_s21_TotReturnVisits = 0x7f0e0440;

    public static final int ru_s21_TotVideos = 0x7f0e0441;

    /**
     * ru_s4_ has six entries and lacks the Month and Name suffixes that the es1_s4_ and es2_s4_
     * groups have. So its Hours entry is third in the group rather than fourth.
     */
    public static final int ru_s4_BibleStudies = 0x7f0e0442;

    public static final int ru_s4_Comments = 0x7f0e0443;

    public static final int ru_s4_Hours = 0x7f0e0444;

    public static final int ru_s4_Placements = 0x7f0e0445;

    public static final int ru_s4_ReturnVisits = 0x7f0e0446;

    public static final int ru_s4_Video = 0x7f0e0447;

    /**
     * s1_2019_ has 20 entries, from 0x7f0e0448 to 0x7f0e045b. That is the 19 suffixes of the plain
     * s1_ group further down plus AverageMeeting. It has none of the Placements or Videos entries
     * that s1_2020_ has.
     */
    public static final int s1_2019_ActivePublishers = 0x7f0e0448;

    public static final int s1_2019_AuxiliaryBibleStudies = 0x7f0e0449;

    public static final int s1_2019_AuxiliaryHours = 0x7f0e044a;

    public static final int s1_2019_AuxiliaryReporting = 0x7f0e044b;

    public static final int s1_2019_AuxiliaryReturnVisits = 0x7f0e044c;

    public static final int s1_2019_AverageMeeting = 0x7f0e044d;

    public static final int s1_2019_City = 0x7f0e044e;

    public static final int s1_2019_CongregationName = 0x7f0e044f;

    public static final int s1_2019_CongregationNumber = 0x7f0e0450;

    public static final int s1_2019_MonthYear = 0x7f0e0451;

    public static final int s1_2019_ProvinceOrState = 0x7f0e0452;

    public static final int s1_2019_PublishersBibleStudies = 0x7f0e0453;

    public static final int s1_2019_PublishersHours = 0x7f0e0454;

    public static final int s1_2019_PublishersReporting = 0x7f0e0455;

    public static final int s1_2019_PublishersReturnVisits = 0x7f0e0456;

    public static final int s1_2019_RegularBibleStudies = 0x7f0e0457;

    public static final int s1_2019_RegularHours = 0x7f0e0458;

    public static final int s1_2019_RegularReporting = 0x7f0e0459;

    public static final int s1_2019_RegularReturnVisits = 0x7f0e045a;

    public static final int s1_2019_Secretary = 0x7f0e045b;

    /**
     * s1_2020_ has 21 entries, from 0x7f0e045c to 0x7f0e0470. It has no City, Congregation,
     * MonthYear or ProvinceOrState entries, but it adds Placements and Videos for the Auxiliary,
     * Publishers and Regular groups.
     */
    public static final int s1_2020_ActivePublishers = 0x7f0e045c;

    public static final int s1_2020_AuxiliaryBibleStudies = 0x7f0e045d;

    public static final int s1_2020_AuxiliaryHours = 0x7f0e045e;

    public static final int s1_2020_AuxiliaryPlacements = 0x7f0e045f;

    public static final int s1_2020_AuxiliaryReporting = 0x7f0e0460;

    public static final int s1_2020_AuxiliaryReturnVisits = 0x7f0e0461;

    public static final int s1_2020_AuxiliaryVideos = 0x7f0e0462;

    public static final int s1_2020_AverageMeeting = 0x7f0e0463;

    public static final int s1_2020_PublishersBibleStudies = 0x7f0e0464;

    public static final int s1_2020_PublishersHours = 0x7f0e0465;

    public static final int s1_2020_PublishersPlacements = 0x7f0e0466;

    public static final int s1_2020_PublishersReporting = 0x7f0e0467;

    public static final int s1_2020_PublishersReturnVisits = 0x7f0e0468;

    public static final int s1_2020_PublishersVideos = 0x7f0e0469;

    public static final int s1_2020_RegularBibleStudies = 0x7f0e046a;

    public static final int s1_2020_RegularHours = 0x7f0e046b;

    public static final int s1_2020_RegularPlacements = 0x7f0e046c;

    public static final int s1_2020_RegularReporting = 0x7f0e046d;

    public static final int s1_2020_RegularReturnVisits = 0x7f0e046e;

    public static final int s1_2020_RegularVideos = 0x7f0e046f;

    public static final int s1_2020_Secretary = 0x7f0e0470;

    /**
     * The unversioned s1_ group has 19 entries, from 0x7f0e0471 to 0x7f0e0483. It comes after both
     * s1_2019_ and s1_2020_ because the digit '2' (50) sorts below 'A' (65).
     */
    public static final int s1_ActivePublishers = 0x7f0e0471;

    public static final int s1_AuxiliaryBibleStudies = 0x7f0e0472;

    public static final int s1_AuxiliaryHours = 0x7f0e0473;

    public static final int s1_AuxiliaryReporting = 0x7f0e0474;

    public static final int s1_AuxiliaryReturnVisits = 0x7f0e0475;

    public static final int s1_City = 0x7f0e0476;

    public static final int s1_CongregationName = 0x7f0e0477;

    public static final int s1_CongregationNumber = 0x7f0e0478;

    public static final int s1_MonthYear = 0x7f0e0479;

    public static final int s1_ProvinceOrState = 0x7f0e047a;

    public static final int s1_PublishersBibleStudies = 0x7f0e047b;

    public static final int s1_PublishersHours = 0x7f0e047c;

    public static final int s1_PublishersReporting = 0x7f0e047d;

    public static final int s1_PublishersReturnVisits = 0x7f0e047e;

    public static final int s1_RegularBibleStudies = 0x7f0e047f;

    public static final int s1_RegularHours = 0x7f0e0480;

    public static final int s1_RegularReporting = 0x7f0e0481;

    public static final int s1_RegularReturnVisits = 0x7f0e0482;

    public static final int s1_Secretary = 0x7f0e0483;

    /**
     * The s21_ monthly series has the same six-field layout, starting from 0x7f0e0484. For month 4
     * Hours, the id is 0x7f0e0484 plus 18 plus 1, which gives 0x7f0e0497. The three six-field
     * series, es2_s21_, ru_s21_ and s21_, differ only in their base.
     */
    public static final int s21_01BibleStudies = 0x7f0e0484;

    public static final int s21_01Hours = 0x7f0e0485;

    public static final int s21_01Placements = 0x7f0e0486;

    public static final int s21_01Remarks = 0x7f0e0487;

    public static final int s21_01ReturnVisits = 0x7f0e0488;

    public static final int s21_01Videos = 0x7f0e0489;

    public static final int s21_02BibleStudies = 0x7f0e048a;

    public static final int s21_02Hours = 0x7f0e048b;

    public static final int s21_02Placements = 0x7f0e048c;

    public static final int s21_02Remarks = 0x7f0e048d;

    public static final int s21_02ReturnVisits = 0x7f0e048e;

    public static final int s21_02Videos = 0x7f0e048f;

    public static final int s21_03BibleStudies = 0x7f0e0490;

    public static final int s21_03Hours = 0x7f0e0491;

    public static final int s21_03Placements = 0x7f0e0492;

    public static final int s21_03Remarks = 0x7f0e0493;

    public static final int s21_03ReturnVisits = 0x7f0e0494;

    public static final int s21_03Videos = 0x7f0e0495;

    public static final int s21_04BibleStudies = 0x7f0e0496;

    public static final int s21_04Hours = 0x7f0e0497;

    public static final int s21_04Placements = 0x7f0e0498;

    public static final int s21_04Remarks = 0x7f0e0499;

    public static final int s21_04ReturnVisits = 0x7f0e049a;

    public static final int s21_04Videos = 0x7f0e049b;

    public static final int s21_05BibleStudies = 0x7f0e049c;

    public static final int s21_05Hours = 0x7f0e049d;

    public static final int s21_05Placements = 0x7f0e049e;

    public static final int s21_05Remarks = 0x7f0e049f;

    public static final int s21_05ReturnVisits = 0x7f0e04a0;

    public static final int s21_05Videos = 0x7f0e04a1;

    public static final int s21_06BibleStudies = 0x7f0e04a2;

    public static final int s21_06Hours = 0x7f0e04a3;

    public static final int s21_06Placements = 0x7f0e04a4;

    public static final int s21_06Remarks = 0x7f0e04a5;

    public static final int s21_06ReturnVisits = 0x7f0e04a6;

    public static final int s21_06Videos = 0x7f0e04a7;

    public static final int s21_07BibleStudies = 0x7f0e04a8;

    public static final int s21_07Hours = 0x7f0e04a9;

    public static final int s21_07Placements = 0x7f0e04aa;

    public static final int s21_07Remarks = 0x7f0e04ab;

    public static final int s21_07ReturnVisits = 0x7f0e04ac;

    public static final int s21_07Videos = 0x7f0e04ad;

    public static final int s21_08BibleStudies = 0x7f0e04ae;

    public static final int s21_08Hours = 0x7f0e04af;

    public static final int s21_08Placements = 0x7f0e04b0;

    public static final int s21_08Remarks = 0x7f0e04b1;

    public static final int s21_08ReturnVisits = 0x7f0e04b2;

    public static final int s21_08Videos = 0x7f0e04b3;

    public static final int s21_09BibleStudies = 0x7f0e04b4;

    public static final int s21_09Hours = 0x7f0e04b5;

    public static final int s21_09Placements = 0x7f0e04b6;

    public static final int s21_09Remarks = 0x7f0e04b7;

    public static final int s21_09ReturnVisits = 0x7f0e04b8;

    public static final int s21_09Videos = 0x7f0e04b9;

    public static final int s21_10BibleStudies = 0x7f0e04ba;

    public static final int s21_10Hours = 0x7f0e04bb;

    public static final int s21_10Placements = 0x7f0e04bc;

    public static final int s21_10Remarks = 0x7f0e04bd;

    public static final int s21_10ReturnVisits = 0x7f0e04be;

    public static final int s21_10Videos = 0x7f0e04bf;

    public static final int s21_11BibleStudies = 0x7f0e04c0;

    public static final int s21_11Hours = 0x7f0e04c1;

    public static final int s21_11Placements = 0x7f0e04c2;

    public static final int s21_11Remarks = 0x7f0e04c3;

    public static final int s21_11ReturnVisits = 0x7f0e04c4;

    public static final int s21_11Videos = 0x7f0e04c5;

    public static final int s21_12BibleStudies = 0x7f0e04c6;

    public static final int s21_12Hours = 0x7f0e04c7;

    public static final int s21_12Placements = 0x7f0e04c8;

    public static final int s21_12Remarks = 0x7f0e04c9;

    public static final int s21_12ReturnVisits = 0x7f0e04ca;

    public static final int s21_12Videos = 0x7f0e04cb;

    /**
     * s21_2019_ has 31 entries, from 0x7f0e04cc to 0x7f0e04ea. s21_2019_RV (0x7f0e04d8) comes
     * between Place and RegularPioneer because 'V' (86) sorts below 'e' (101). As in the al_ set,
     * the Remarks months are ordered alphabetically.
     */
    public static final int s21_2019_Anointed = 0x7f0e04cc;

    public static final int s21_2019_DateImmersed = 0x7f0e04cd;

    public static final int s21_2019_DateOfBirth = 0x7f0e04ce;

    public static final int s21_2019_Elder = 0x7f0e04cf;

    public static final int s21_2019_Female = 0x7f0e04d0;

    public static final int s21_2019_Hours = 0x7f0e04d1;

    public static final int s21_2019_HoursAverage = 0x7f0e04d2;

    public static final int s21_2019_Male = 0x7f0e04d3;

    public static final int s21_2019_MinisterialServant = 0x7f0e04d4;

    public static final int s21_2019_Name = 0x7f0e04d5;

    public static final int s21_2019_OtherSheep = 0x7f0e04d6;

    public static final int s21_2019_Place = 0x7f0e04d7;

    public static final int s21_2019_RV = 0x7f0e04d8;

    public static final int s21_2019_RegularPioneer = 0x7f0e04d9;

    public static final int s21_2019_RemarksApril = 0x7f0e04da;

    public static final int s21_2019_RemarksAugust = 0x7f0e04db;

    public static final int s21_2019_RemarksAverage = 0x7f0e04dc;

    public static final int s21_2019_RemarksDecember = 0x7f0e04dd;

    public static final int s21_2019_RemarksFebruary = 0x7f0e04de;

    public static final int s21_2019_RemarksJanuary = 0x7f0e04df;

    public static final int s21_2019_RemarksJuly = 0x7f0e04e0;

    public static final int s21_2019_RemarksJune = 0x7f0e04e1;

    public static final int s21_2019_RemarksMarch = 0x7f0e04e2;

    public static final int s21_2019_RemarksMay = 0x7f0e04e3;

    public static final int s21_2019_RemarksNovember = 0x7f0e04e4;

    public static final int s21_2019_RemarksOctober = 0x7f0e04e5;

    public static final int s21_2019_RemarksSeptember = 0x7f0e04e6;

    public static final int s21_2019_RemarksTotal = 0x7f0e04e7;

    public static final int s21_2019_ServiceYear = 0x7f0e04e8;

    public static final int s21_2019_Studies = 0x7f0e04e9;

    public static final int s21_2019_Video = 0x7f0e04ea;

    /**
     * s21_'s 13 named fields and six Tot fields fill 0x7f0e04eb to 0x7f0e04fd, following the same
     * pattern as es2_s21_, ru_s21_ and ru3_s21_.
     */
    public static final int s21_AnointedOrOtherSheep = 0x7f0e04eb;

    public static final int s21_DateImmersed = 0x7f0e04ec;

    public static final int s21_DateOfBirth = 0x7f0e04ed;

    public static final int s21_Elder = 0x7f0e04ee;

    public static final int s21_Female = 0x7f0e04ef;

    public static final int s21_HomeAddress = 0x7f0e04f0;

    public static final int s21_HomeMobile = 0x7f0e04f1;

    public static final int s21_HomeTelephone = 0x7f0e04f2;

    public static final int s21_Male = 0x7f0e04f3;

    public static final int s21_MinisterialServant = 0x7f0e04f4;

    public static final int s21_Name = 0x7f0e04f5;

    public static final int s21_RegularPioneer = 0x7f0e04f6;

    public static final int s21_ServiceYear = 0x7f0e04f7;

    public static final int s21_TotBibleStudies = 0x7f0e04f8;

    public static final int s21_TotHours = 0x7f0e04f9;

    public static final int s21_TotPlacements = 0x7f0e04fa;

    public static final int s21_TotRemarks = 0x7f0e04fb;

    public static final int s21_TotReturnVisits = 0x7f0e04fc;

    public static final int s21_TotVideos = 0x7f0e04fd;

    /**
     * s4_ repeats the eight es1_s4_ suffixes in the same order. So each s4_ id is the matching
     * es1_s4_ id plus 0x332. For example, BibleStudies goes from 0x7f0e01cc to 0x7f0e04fe.
     */
    public static final int s4_BibleStudies = 0x7f0e04fe;

    public static final int s4_Comments = 0x7f0e04ff;

    public static final int s4_Hours = 0x7f0e0500;

    public static final int s4_Month = 0x7f0e0501;

    public static final int s4_Name = 0x7f0e0502;

    public static final int s4_Placements = 0x7f0e0503;

    public static final int s4_ReturnVisits = 0x7f0e0504;

    public static final int s4_Video = 0x7f0e0505;

    public static final int search_menu_title = 0x7f0e0506;

    public static final int secretary_value = 0x7f0e0507;

    /**
     * At 0x7f0e0508, this is the highest value in the class. The three entries ending here,
     * search_menu_title, secretary_value and this one, come last because of their initial letters.
     */
    public static final int status_bar_notification_info_overflow = 0x7f0e0508;

    /**
     * Because the constructor is private and the class is final, no code outside this class can
     * create or extend it. All access goes through the static fields.
     */
    private R$string() {
    }
}
