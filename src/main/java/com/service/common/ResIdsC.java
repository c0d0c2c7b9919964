/*
 * Holds int resource identifiers in two forms: literal constants in lettered groups, and named
 * constants that alias string resources from the generated R class so that callers read a
 * descriptive name. In the lettered groups, each letter has a base value plus Set0 and Set1
 * variants. Several named entries alias the same string, so repointing one of them leaves its
 * siblings unchanged. The class only holds static fields and cannot be instantiated.
 */
package com.service.common;

/**
 * Resource identifiers.
 */
public final class ResIdsC {
  /**
   * The private constructor keeps the class from being instantiated; callers only read its static
   * fields.
   */
  private ResIdsC() {
  }
  
  /**
   * Each letter, small A to Z and then big A to Z, gives a base identifier followed by its Set0
   * and Set1 variants. These literal static final ints are compile-time constants that Java
   * inlines into callers, so a changed value reaches them only when they are recompiled.
   */
  public static final int resIdSmallA = 2131624047;
  public static final int resIdSmallASet0 = 2131624140;
  public static final int resIdSmallASet1 = 2131624258;
  public static final int resIdSmallB = 2131624048;
  public static final int resIdSmallBSet0 = 2131624141;
  public static final int resIdSmallBSet1 = 2131624259;
  public static final int resIdSmallC = 2131624049;
  public static final int resIdSmallCSet0 = 2131624143;
  public static final int resIdSmallCSet1 = 2131624266;
  public static final int resIdSmallD = 2131624050;
  public static final int resIdSmallDSet0 = 2131624145;
  public static final int resIdSmallDSet1 = 2131624267;
  public static final int resIdSmallE = 2131624051;
  public static final int resIdSmallESet0 = 2131624146;
  public static final int resIdSmallESet1 = 2131624272;
  public static final int resIdSmallF = 2131624052;
  public static final int resIdSmallFSet0 = 2131624147;
  public static final int resIdSmallFSet1 = 2131624273;
  public static final int resIdSmallG = 2131624053;
  public static final int resIdSmallGSet0 = 2131624164;
  public static final int resIdSmallGSet1 = 2131624281;
  public static final int resIdSmallH = 2131624054;
  public static final int resIdSmallHSet0 = 2131624167;
  public static final int resIdSmallHSet1 = 2131624288;
  public static final int resIdSmallI = 2131624055;
  public static final int resIdSmallISet0 = 2131624168;
  /**
   * The navigation drawer passes resIdSmallISet1 to ActionBarDrawerToggle as the close-drawer
   * content description resource.
   */
  public static final int resIdSmallISet1 = 2131624289;
  public static final int resIdSmallJ = 2131624056;
  public static final int resIdSmallJSet0 = 2131624170;
  /**
   * resIdSmallJSet1 is the open-drawer content description resource given to
   * ActionBarDrawerToggle, just ahead of resIdSmallISet1.
   */
  public static final int resIdSmallJSet1 = 2131624290;
  public static final int resIdSmallK = 2131624057;
  public static final int resIdSmallKSet0 = 2131624177;
  public static final int resIdSmallKSet1 = 2131624291;
  public static final int resIdSmallL = 2131624064;
  public static final int resIdSmallLSet0 = 2131624178;
  public static final int resIdSmallLSet1 = 2131624292;
  public static final int resIdSmallM = 2131624065;
  public static final int resIdSmallMSet0 = 2131624179;
  public static final int resIdSmallMSet1 = 2131624294;
  public static final int resIdSmallN = 2131624066;
  public static final int resIdSmallNSet0 = 2131624180;
  public static final int resIdSmallNSet1 = 2131624296;
  public static final int resIdSmallO = 2131624068;
  public static final int resIdSmallOSet0 = 2131624182;
  public static final int resIdSmallOSet1 = 2131624297;
  public static final int resIdSmallP = 2131624070;
  public static final int resIdSmallPSet0 = 2131624183;
  public static final int resIdSmallPSet1 = 2131624299;
  public static final int resIdSmallQ = 2131624072;
  public static final int resIdSmallQSet0 = 2131624187;
  public static final int resIdSmallQSet1 = 2131624302;
  public static final int resIdSmallR = 2131624085;
  public static final int resIdSmallRSet0 = 2131624190;
  public static final int resIdSmallRSet1 = 2131624307;
  public static final int resIdSmallS = 2131624086;
  public static final int resIdSmallSSet0 = 2131624191;
  public static final int resIdSmallSSet1 = 2131624310;
  public static final int resIdSmallT = 2131624089;
  public static final int resIdSmallTSet0 = 2131624193;
  public static final int resIdSmallTSet1 = 2131624312;
  public static final int resIdSmallU = 2131624090;
  public static final int resIdSmallUSet0 = 2131624194;
  public static final int resIdSmallUSet1 = 2131624313;
  public static final int resIdSmallV = 2131624091;
  public static final int resIdSmallVSet0 = 2131624197;
  public static final int resIdSmallVSet1 = 2131624317;
  public static final int resIdSmallW = 2131624092;
  public static final int resIdSmallWSet0 = 2131624199;
  public static final int resIdSmallWSet1 = 2131624320;
  public static final int resIdSmallX = 2131624093;
  public static final int resIdSmallXSet0 = 2131624201;
  public static final int resIdSmallXSet1 = 2131624323;
  public static final int resIdSmallY = 2131624096;
  public static final int resIdSmallYSet0 = 2131624202;
  public static final int resIdSmallYSet1 = 2131624325;
  public static final int resIdSmallZ = 2131624100;
  public static final int resIdSmallZSet0 = 2131624206;
  public static final int resIdSmallZSet1 = 2131624326;
  public static final int resIdBigA = 2131624102;
  public static final int resIdBigASet0 = 2131624207;
  public static final int resIdBigASet1 = 2131624328;
  public static final int resIdBigB = 2131624107;
  public static final int resIdBigBSet0 = 2131624208;
  public static final int resIdBigBSet1 = 2131624329;
  public static final int resIdBigC = 2131624108;
  public static final int resIdBigCSet0 = 2131624209;
  public static final int resIdBigCSet1 = 2131624330;
  public static final int resIdBigD = 2131624109;
  public static final int resIdBigDSet0 = 2131624213;
  public static final int resIdBigDSet1 = 2131624335;
  public static final int resIdBigE = 2131624111;
  public static final int resIdBigESet0 = 2131624223;
  public static final int resIdBigESet1 = 2131624336;
  public static final int resIdBigF = 2131624112;
  public static final int resIdBigFSet0 = 2131624225;
  public static final int resIdBigFSet1 = 2131624337;
  public static final int resIdBigG = 2131624113;
  public static final int resIdBigGSet0 = 2131624226;
  public static final int resIdBigGSet1 = 2131624338;
  public static final int resIdBigH = 2131624115;
  public static final int resIdBigHSet0 = 2131624227;
  public static final int resIdBigHSet1 = 2131624339;
  public static final int resIdBigI = 2131624118;
  public static final int resIdBigISet0 = 2131624230;
  public static final int resIdBigISet1 = 2131624340;
  public static final int resIdBigJ = 2131624119;
  public static final int resIdBigJSet0 = 2131624234;
  public static final int resIdBigJSet1 = 2131624342;
  public static final int resIdBigK = 2131624120;
  public static final int resIdBigKSet0 = 2131624235;
  public static final int resIdBigKSet1 = 2131624348;
  public static final int resIdBigL = 2131624121;
  public static final int resIdBigLSet0 = 2131624237;
  public static final int resIdBigLSet1 = 2131624351;
  public static final int resIdBigM = 2131624122;
  public static final int resIdBigMSet0 = 2131624239;
  public static final int resIdBigMSet1 = 2131624352;
  public static final int resIdBigN = 2131624124;
  public static final int resIdBigNSet0 = 2131624240;
  public static final int resIdBigNSet1 = 2131624353;
  public static final int resIdBigO = 2131624125;
  public static final int resIdBigOSet0 = 2131624243;
  public static final int resIdBigOSet1 = 2131624354;
  public static final int resIdBigP = 2131624126;
  public static final int resIdBigPSet0 = 2131624244;
  public static final int resIdBigPSet1 = 2131624355;
  public static final int resIdBigQ = 2131624128;
  public static final int resIdBigQSet0 = 2131624245;
  public static final int resIdBigQSet1 = 2131624356;
  public static final int resIdBigR = 2131624131;
  public static final int resIdBigRSet0 = 2131624246;
  public static final int resIdBigRSet1 = 2131624357;
  public static final int resIdBigS = 2131624132;
  public static final int resIdBigSSet0 = 2131624247;
  public static final int resIdBigSSet1 = 2131624358;
  public static final int resIdBigT = 2131624133;
  public static final int resIdBigTSet0 = 2131624248;
  public static final int resIdBigTSet1 = 2131624360;
  public static final int resIdBigU = 2131624134;
  public static final int resIdBigUSet0 = 2131624249;
  public static final int resIdBigUSet1 = 2131624381;
  public static final int resIdBigV = 2131624135;
  public static final int resIdBigVSet0 = 2131624250;
  /**
   * This is the last Set1 entry; big W through Z define only a base value and a Set0 value.
   */
  public static final int resIdBigVSet1 = 2131624830;
  public static final int resIdBigW = 2131624136;
  public static final int resIdBigWSet0 = 2131624251;
  public static final int resIdBigX = 2131624137;
  public static final int resIdBigXSet0 = 2131624252;
  public static final int resIdBigY = 2131624138;
  public static final int resIdBigYSet0 = 2131624253;
  public static final int resIdBigZ = 2131624139;
  public static final int resIdBigZSet0 = 2131624256;

  // Named entries that callers read, pointing at the strings through the generated R.
  public static final int allGroups = R.string.com_all;
  public static final int autoBackupDisabled = R.string.com_PrefDBLocalBackupAutoDisabled;
  public static final int backupEmailSubject = R.string.com_PrefDBSendEmailTitle;
  public static final int backupNotFound = R.string.com_BackupNotFound_2;
  /**
   * backupSaved and drive_database_backup_success resolve to the same com_BackupSaved_2 string.
   */
  public static final int backupSaved = R.string.com_BackupSaved_2;
  /**
   * backupUnavailable and drive_no_backups_to_delete share com_NoBackupFound_2, while
   * backupNotFound points at a separate string.
   */
  public static final int backupUnavailable = R.string.com_NoBackupFound_2;
  public static final int check_network = R.string.com_NoInternet;
  public static final int contactMenuPick = R.string.com_contactConnect;
  public static final int contactMenuRefresh = R.string.com_contactRefresh;
  public static final int contactMenuRemove = R.string.com_contactDisconect;
  public static final int contactMenuTitle = R.string.com_contact;
  /**
   * MyBackupAgent reads this string as the database file name and uses "datas" when it is empty,
   * then backs up that file from the database directory.
   */
  public static final int databaseFileName = R.string.database_name;
  public static final int documentChannel = R.string.com_export_PrefDBTitle;
  /**
   * drive_all_delete_fail, drive_database_restore_failed and drive_files_delete_fail_Set0 all
   * point at the same com_failed string.
   */
  public static final int drive_all_delete_fail = R.string.com_failed;
  public static final int drive_backup_required_Set1 = R.string.com_PrefDBBackupWarning_2;
  /**
   * drive_backup_restored_Set1, drive_backup_restored_id_Set1 and restoreCompleted all resolve to
   * com_BackupRestored_2.
   */
  public static final int drive_backup_restored_Set1 = R.string.com_BackupRestored_2;
  public static final int drive_backup_restored_id_Set1 = R.string.com_BackupRestored_2;
  public static final int drive_backup_space_msg = R.string.com_BackupFailed_storageQuotaExceeded1;
  public static final int drive_confirm_restore_Set1 = R.string.com_PrefDBRestoreSummary1_2;
  public static final int drive_database_backup_success = R.string.com_BackupSaved_2;
  public static final int drive_database_restore_failed = R.string.com_failed;
  public static final int drive_delete_all_started_Set0 = R.string.com_prefDBOnlineBackupClearSummary;
  public static final int drive_failed_reason_Set1 = R.string.com_drive_Error;
  public static final int drive_files_delete_fail_Set0 = R.string.com_failed;
  public static final int drive_google_message = R.string.com_drive_NotConnected;
  public static final int drive_no_backups_to_delete = R.string.com_NoBackupFound_2;
  public static final int drive_progress_message_1 = R.string.com_UploadingFile;
  public static final int drive_success_delete_all_Set0 = R.string.com_Success;
  public static final int editGroups = R.string.com_disabled;
  /**
   * exportFileMissing, fileMissing and fileNotFound share com_FileNotFound_2, so these three
   * messages read the same.
   */
  public static final int exportFileMissing = R.string.com_FileNotFound_2;
  public static final int exporting = R.string.com_menu_export;
  public static final int fileMissing = R.string.com_FileNotFound_2;
  public static final int fileNotFound = R.string.com_FileNotFound_2;
  public static final int fileNotReadable = R.string.com_CantRead_2;
  public static final int fileNotWritable = R.string.com_CantWrite_2;
  public static final int invalidBackup = R.string.com_Invalid;
  public static final int newerDatabaseVersion = R.string.com_app_update;
  public static final int noGroup = R.string.com_WithoutGroup;
  public static final int noReadPermission = R.string.com_PermissionExternalStorage;
  public static final int otherGroup = R.string.com_group_NotDefined;
  /**
   * outOfMemory and smallOutOfMemory alias the same com_OutOfMemory string.
   */
  public static final int outOfMemory = R.string.com_OutOfMemory;
  public static final int please_activate_backup_error_1 = R.string.com_BackupFailed;
  public static final int restoreCompleted = R.string.com_BackupRestored_2;
  public static final int restoreConfirm = R.string.com_BackupRestoring1_2;
  public static final int restoreTitle = R.string.com_PrefDBRestoreTitle_2;
  public static final int restoreWarning = R.string.com_BackupRestoring2_2;
  public static final int share = R.string.com_menu_share;
  public static final int smallOutOfMemory = R.string.com_OutOfMemory;
  public static final int storagePermissionDenied = R.string.com_PermissionDenied_2;
}
