/*
 * Provides an abstract SQLite data layer for an Android app: a nested SQLiteOpenHelper subclass
 * opens the file and hands creation and upgrades to the subclass, while the instance methods wrap
 * queries, inserts, updates and deletes and build SQL fragments for date windows, name searches,
 * group lists and ORDER BY clauses. The instance write wrappers (insertRow, updateRowsWith,
 * deleteRows, execSql) call notifyChanged. It either restarts a delayed backup on a main-thread
 * Handler or sets a deferred flag that close or closeHelpers consume. Static helpers copy the
 * database file to or from a backup file and reload security state through the CommonApplication
 * object. withVersion must run before the instance query methods, which return null while the
 * database is unset or closed.
 */
package com.service.common.db;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import lib.common.util.StringUtils;
import lib.common.util.ErrorHandler;
import com.service.common.AttrRes;
import com.service.common.BackupHelper;
import com.service.common.BoolRes;
import com.service.common.CommonApplication;
import com.service.common.CommonHelper;
import com.service.common.CommonHelper.DatabaseCallback;
import com.service.common.CommonDialogs;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DateUtils.DisplayRequest;
import com.service.common.ResIdsC;
import com.service.common.drive.DriveBackup;
import com.service.common.file.FileExportUtils;
import com.service.common.file.FileExportUtils.IncomingFileLoader;
import com.service.common.preferences.LocalBDPreference;
import com.service.common.widgets.ButtonContact;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The DatabaseCallback hooks onOpenDatabase, migrate and onCreateSchema are called by the nested
 * OpenHelper during creation and upgrade. The five abstract methods below are left to the concrete
 * subclass.
 */
public abstract class DatabaseHelper implements DatabaseCallback {
    /**
     * getDbFileName falls back to this name when the databaseFileName string resource is empty.
     */
    private final static String FILE_NAME_DEFAULT = "datas";
    /**
     * Both table names are used by createSecurityTables, and each table gets Password and Salt
     * text columns. setSecurity and setDataReset clear their table before inserting, so each holds
     * at most the one row written last through those methods.
     */
    private final static String S_SECURITY_TABLE = "security";
    private final static String S_DATARESET_TABLE = "datareset";

    /**
     * Milliseconds between the last change and the automatic backup. notifyChanged removes the
     * pending runnable before posting, so the countdown restarts on each change: three inserts 500
     * ms apart give one backup 2000 ms after the third.
     */
    private static final long DF_BACKUP_DELAY = 2000L;
    protected final Context context;
    /**
     * Chooses getReadableDatabase or getWritableDatabase in openDatabase, and when true the
     * constructor skips all backup setup, so a read-only helper never schedules backups.
     */
    private boolean readOnly;
    /**
     * A new OpenHelper is created on each openDatabase call; close and closeHelpers close it and
     * set it back to null.
     */
    private OpenHelper openHelper = null;
    /**
     * Stays null until withVersion opens the file and after close; the query wrappers check for
     * null and for isOpen and return null instead of throwing.
     */
    protected SQLiteDatabase database;
    private boolean localBackupAuto = false;
    private boolean onlineBackupAuto = false;
    private BackupHelper backupHelper = null;
    private DriveBackup driveBackup;
    /**
     * Set by notifyChanged when no Handler exists, that is when the helper was built off the main
     * thread. close and closeHelpers then run the backup synchronously on the calling thread and
     * clear the flag.
     */
    private boolean deferredUpload = false;
    /**
     * Created only when the constructor runs on the main thread and a backup mode is enabled;
     * otherwise it stays null and changes go through deferredUpload.
     */
    private Handler handler = null;
    /**
     * Non-null only when hasBackupEnabled held during construction. notifyChanged uses it and sets
     * deferredUpload only in that same case, so close never runs a null runnable.
     */
    private Runnable backupRunnable;

    /**
     * Both backup flags are fixed here and never change afterwards. A writable helper reads them
     * from the default shared preferences and may switch local backup off when storage permission
     * is missing.
     */
    public DatabaseHelper(Context context, boolean readOnly) {
        this.context = context;
        this.readOnly = readOnly;

        if (!readOnly) {
            if (CommonHelper.isFroyoOrLater()) {
                // The backup helper may not be available on every device
                boolean loaded = false;
                // Any Throwable, linkage errors included, leaves loaded false and backupHelper
                // null, and notifyChanged then skips the dataChanged call.
                try {
                    BackupHelper.initialize();
                    loaded = true;
                } catch (Throwable ignored) {
                }
                if (loaded) {
                    backupHelper = new BackupHelper(this.context);
                }
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // When the preference was never stored, the boolean resource defaultLocalBackupAuto
            // decides.
            localBackupAuto = prefs.getBoolean("prefDBLocalBackupAuto", context.getResources().getBoolean(BoolRes.defaultLocalBackupAuto));
            // Online backup needs both the account preference and the auto-backup preference set
            // to true; either one missing or false turns it off.
            onlineBackupAuto = prefs.getBoolean("prefDBOnlineAccountDefault", false) && prefs.getBoolean("prefDBOnlineBackupAuto", false);
            // Without write-storage permission, local auto backup is off for this instance in any
            // case. The preference is stored as false, with a synchronous commit, only when
            // showMessage returns true.
            if (localBackupAuto && !CommonHelper.hasPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                localBackupAuto = false;
                if (ErrorHandler.showMessage(context, StringUtils.joinResources(context, ResIdsC.autoBackupDisabled, ResIdsC.storagePermissionDenied))) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("prefDBLocalBackupAuto", false);
                    editor.commit();
                }
            }

            // DriveBackup is built only when online backup is on, which is the only case in which
            // the runnable calls uploadBackup on it.
            if (onlineBackupAuto) {
                driveBackup = new DriveBackup(this.context);
            }

            if (hasBackupEnabled()) {
                // new Handler() binds to the current thread's Looper. Creating it only on the main
                // thread means posted backups run there, and any other thread gets the deferred
                // path instead.
                if (ErrorHandler.isMainThread()) handler = new Handler();
                backupRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The local backup runs with showLogging true, so backupToFile shows no
                        // "unavailable" message and hands copyFile false as its last argument.
                        Log.w("Backup!", "Backup auto");
                        if (localBackupAuto)
                            runBackup(DatabaseHelper.this.context, true, false);
                        if (onlineBackupAuto)
                            driveBackup.uploadBackup(true);
                    }
                };
            }
        }
    }

    /**
     * Opening through getReadableDatabase or getWritableDatabase triggers OpenHelper's onCreate,
     * onUpgrade or onDowngrade as the stored version requires. The helper returns this even on
     * failure, leaving database as it was, null on a first call.
     */
    private DatabaseHelper openDatabase(int version) {
        openHelper = new OpenHelper(this, getDbFileName(context), version);
        try {
            if (readOnly) {
                database = openHelper.getReadableDatabase();
            } else {
                database = openHelper.getWritableDatabase();
                // SQLite enables foreign-key enforcement per connection, so it is switched on
                // after every writable open. Read-only connections skip it.
                database.execSQL("PRAGMA foreign_keys = ON");
            }
        } catch (DowngradeException e) {
            ErrorHandler.showMessage(context, ResIdsC.newerDatabaseVersion);
            CommonHelper.openOwnStoreListing(context);
            if (context instanceof Activity)
                ((Activity) context).finish();
        } catch (SQLiteException e1) {
            ErrorHandler.logException(e1, context);
        }

        return this;
    }

    public abstract boolean needsContactsPermission();

    /**
     * Subclass hook for refreshing state.
     */
    public abstract void updateState();

    /**
     * Consulted by needsRestore: a database reporting no data while a backup file exists asks for
     * a restore.
     */
    public abstract boolean hasData();

    /**
     * Called by addShortcut and removeShortcut when the dynamic plus manifest shortcut count sits
     * at the per-activity maximum.
     */
    public abstract void updateCache();

    /**
     * Called by closeDatabaseQuietly on a freshly opened writable helper, just before it is
     * closed.
     */
    public abstract boolean importContacts();

    /**
     * A database without data while a local backup file exists asks for a restore.
     */
    public boolean needsRestore() {
        // hasData is checked first, so the backup file is only looked up when the database is
        // empty. The lookup tries the primary name and then the "bkp" name.
        return !hasData() && getBackupFileOrFallback(context).exists();
    }

    /**
     * The id is turned into its decimal string, the same key format removeShortcut uses for
     * removeDynamicShortcuts.
     */
    public static void reportShortcutUsed(Context context, long key) {
        reportShortcutUsed(context, String.valueOf(key));
    }

    /**
     * Does nothing below API 25. Any exception from the shortcut service is logged, not thrown.
     */
    public static void reportShortcutUsed(Context context, String key) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.reportShortcutUsed(key);
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
    }

    /**
     * Returns an SQL expression joining the name parts with single spaces, in the user's name
     * order. With alias "p" and last name first it gives rTrim(IfNull(p.LastName,'') || IfNull(' '
     * || p.MiddleName, '') || IfNull(' ' || p.FirstName, '')). For LastName "Doe", MiddleName NULL
     * and FirstName "Ann", ' ' || NULL is NULL, IfNull turns it into '', and the result is "Doe
     * Ann" with no double space. rTrim trims only the right side.
     */
    protected static String fullNameSql(Context context, String alias) {
        boolean lastNameFirst = isLastNameFirst(context);
        String firstField = "LastName";
        String secondField = "FirstName";
        if (!lastNameFirst) {
            secondField = "LastName";
            firstField = "FirstName";
        }
        return "rTrim(IfNull(".concat(alias).concat(".").concat(firstField).concat(",'') ")
                .concat("||  IfNull(' ' || ").concat(alias).concat(".").concat("MiddleName").concat(", '') ")
                .concat("||  IfNull(' ' || ").concat(alias).concat(".").concat(secondField).concat(", ''))");
    }

    /**
     * Like fullNameSql but leaves out MiddleName. The space is always inserted, so LastName "Doe"
     * with a NULL FirstName gives "Doe " before rTrim and "Doe" after it.
     */
    protected static String nameSqlWithoutMiddle(Context context, String alias) {
        boolean lastNameFirst = isLastNameFirst(context);
        String firstField = "LastName";
        String secondField = "FirstName";
        if (!lastNameFirst) {
            secondField = "LastName";
            firstField = "FirstName";
        }
        return "rTrim(IfNull(".concat(alias).concat(".").concat(firstField).concat(",'') || ' ' || ").concat("IfNull(")
                .concat(alias).concat(".").concat(secondField).concat(",''))");
    }

    /**
     * Shared by both SQL name builders, NameParts and QueryBuilder's name ordering. It falls back
     * to the defaultLastNameFirst resource when the preference is unset.
     */
    public static boolean isLastNameFirst(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("prefConfLastNameFirst", context.getResources().getBoolean(BoolRes.defaultLastNameFirst));
    }

    /**
     * The application's database is closed first, so the file is not replaced under an open
     * connection. The stream bytes are then written over the database path, and on success the
     * restore message is shown and the security state reloaded. Any exception goes to handleError
     * and the method returns false.
     */
    public static boolean restoreFromStream(Activity activity, ActionListener callback, ByteArrayOutputStream stream) {
        try {
            closeAppDatabase(activity);
            if (FileExportUtils.writeBytesToFile(stream, getDatabasePath(activity), activity, true)) {
                restoreSecurity(activity, callback);
                return true;
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, activity);
        }
        return false;
    }

    /**
     * Called from OpenHelper.onCreate before the subclass schema is created, so both credential
     * tables exist in every newly created file.
     */
    public static void createSecurityTables(SQLiteDatabase db) {
        db.execSQL("create table " + S_SECURITY_TABLE + "(Password text not null, Salt text not null)");
        db.execSQL("create table " + S_DATARESET_TABLE + "(Password text not null, Salt text not null)");
    }

    /**
     * Uses the primary backup name only, without the "bkp" fallback.
     */
    public static File getDefaultBackupFile(Context context) {
        return getBackupFile(context, false);
    }

    /**
     * showLogging true is the quiet, automatic mode: no "backup unavailable" message is shown, and
     * copyFile gets false as its last argument. The method returns true only when the application
     * reports the database valid and the copy succeeds; exceptions are logged and give false.
     */
    @SuppressWarnings("SameParameterValue")
    public static boolean backupToFile(Context context, boolean showLogging, boolean showMessage, File file) {
        try {
            if (!isDatabaseValid(context)) {
                if (!showLogging)
                    ErrorHandler.showMessage(context, ResIdsC.backupUnavailable);
            } else if (FileExportUtils.copyFile(getDatabasePath(context), file, context, !showLogging)) {
                Log.w("Backup!", "Backup succeed");
                if (showMessage) {
                    ErrorHandler.showMessage(context, StringUtils.joinLines(context.getString(ResIdsC.backupSaved), file.getAbsolutePath()));
                }
                return true;
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
        return false;
    }

    /**
     * Writes to the primary backup name, never to the fallback name.
     */
    private static boolean runBackup(Context context, boolean showLogging, boolean showMessage) {
        return backupToFile(context, showLogging, showMessage, getDefaultBackupFile(context));
    }

    /**
     * The backup runs in this call only when checkPermissions reports the write permission;
     * otherwise the method returns false and requestCode has been handed to checkPermissions.
     */
    public static boolean backupWithPermission(Activity activity, int requestCode, boolean showMessage) {
        if (CommonHelper.checkPermissions(activity, requestCode, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            return runBackup(activity, false, showMessage);
        }
        return false;
    }

    /**
     * Reads column 0 of the first row, and returns defaultValue for a null or empty cursor. The
     * cursor is closed on every path, so callers must not use it afterwards.
     */
    private static long firstLong(Cursor cursor, long defaultValue) {
        try {
            if ((cursor == null) || !cursor.moveToFirst()) {
                return defaultValue;
            } else {
                return cursor.getLong(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * The name is the application's password key, a dot, then the database name, inside the backup
     * directory. With getFallback, when that file is missing the key plus ".bkp" is returned
     * instead, whether or not that file exists. For key "k" and database "app.db": "k.app.db",
     * falling back to "k.bkp".
     */
    protected static File getBackupFile(Context context, boolean getFallback) {
        CommonApplication commonApplication = ((CommonApplication) context.getApplicationContext());
        String prefix = commonApplication.getPasswordKey().concat(".");

        File backupDir = FileExportUtils.getDbBackupDir(context);

        File backupFile1 = new File(backupDir, prefix.concat(commonApplication.getDatabaseName()));
        if (getFallback && !backupFile1.exists())
            return new File(backupDir, prefix.concat("bkp"));
        else
            return backupFile1;
    }

    private static void closeAppDatabase(Activity activity) {
        ((CommonApplication) activity.getApplicationContext()).closeDatabase();
    }

    public static boolean isDatabaseValid(Context context) {
        return ((CommonApplication) context.getApplicationContext()).checkDatabase(context);
    }

    /**
     * Same as updateByColumn on the "_id" column.
     */
    protected static boolean updateById(SQLiteDatabase database, String table, ContentValues values, long id) {
        return updateByColumn(database, table, values, "_id", id);
    }

    /**
     * The id is passed as a bound argument, not concatenated into the SQL.
     */
    protected static boolean updateByColumn(SQLiteDatabase database, String table, ContentValues values, String columnName, long id) {
        return updateRows(database, table, values, columnName + "=?", CommonHelper.longToString(id));
    }

    /**
     * Returns true when at least one row changed. These static variants do not call notifyChanged,
     * so the migration helpers that use them schedule no backup; updateRowsWith is the instance
     * variant that does.
     */
    protected static boolean updateRows(SQLiteDatabase database, String table, ContentValues values, String whereClause, String... whereArgs) {
        return database.update(table, values, whereClause, whereArgs) > 0;
    }

    /**
     * Resolves the file name inside the app's private database directory.
     */
    public static File getDatabasePath(Context context) {
        return context.getDatabasePath(getDbFileName(context));
    }

    private boolean hasBackupEnabled() {
        return localBackupAuto || onlineBackupAuto;
    }

    /**
     * A null alias returns the column unchanged; ("t", "Name") gives "t.Name".
     */
    protected static String qualify(String alias, String columnOrExpression) {
        return alias == null ? columnOrExpression : alias.concat(".").concat(columnOrExpression);
    }

    /**
     * The completion message is shown before the application reloads the security state, and
     * callback goes on to loadSecurityState.
     */
    private static void restoreSecurity(Activity activity, ActionListener callback) {
        ErrorHandler.showMessage(activity, ResIdsC.restoreCompleted);
        ((CommonApplication) activity.getApplicationContext()).loadSecurityState(activity, callback);
    }

    /**
     * Returns null rather than throwing when the database is null or closed, so every caller of
     * queryRaw must check for null.
     */
    public static Cursor safeRawQuery(SQLiteDatabase database, String sql, String[] selectionArgs) {
        if ((database != null) && database.isOpen()) {
            return database.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }
    }

    /**
     * Builds the arguments in the order buildMonthRangeClause's placeholders expect. In one year
     * there are three: year, start month and end month, for Year=?, Month>=? and Month<=?. Across
     * years there are six, for Year=?, Month>=?, Year>?, Year=?, Month<=? and Year<?. Start
     * 2023/11 and end 2024/1 give ["2023","11","2023","2024","1","2024"].
     */
    private String[] dateRangeArgs(CalendarDate start, CalendarDate end) {
        String[] args;
        if (start.year == end.year) {
            args = new String[]{
                    CommonHelper.integerToString(start.year),
                    CommonHelper.integerToString(start.month),
                    CommonHelper.integerToString(end.month)};
        } else {
            args = new String[]{
                    CommonHelper.integerToString(start.year),
                    CommonHelper.integerToString(start.month),
                    CommonHelper.integerToString(start.year),
                    CommonHelper.integerToString(end.year),
                    CommonHelper.integerToString(end.month),
                    CommonHelper.integerToString(end.year)};
        }
        return args;
    }

    /**
     * Restores at once from the primary or fallback file, with no confirmation dialog or
     * permission check, unlike confirmRestoreDefault.
     */
    public static void restoreDefaultBackup(Activity activity, ActionListener callback) {
        File savePath = getBackupFileOrFallback(activity);
        restoreFromFile(activity, callback, savePath);
    }

    public static File getBackupFileOrFallback(Context context) {
        return getBackupFile(context, true);
    }

    /**
     * Opens through the application, runs importContacts and always closes with close, which
     * also runs any deferred backup. Only SQLException is caught.
     */
    public static void closeDatabaseQuietly(Context context) {
        DatabaseHelper helper = null;
        try {
            // openDatabase on the application may throw an SQLException here; helper then stays
            // null and the finally block has nothing to close.
            helper =
                    ((CommonApplication) context.getApplicationContext()).openDatabase(context, false);
            helper.importContacts();
        } catch (SQLException e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (helper != null) helper.close();
        }
    }

    /**
     * A missing file only shows a message with its absolute path and returns false. Otherwise the
     * application's database is closed before the backup is copied over the database path, and the
     * security state is reloaded on success.
     */
    public static boolean restoreFromFile(Activity activity, ActionListener callback, File savePath) {
        try {
            if (savePath.exists()) {
                closeAppDatabase(activity);
                if (FileExportUtils.copyFile(savePath, getDatabasePath(activity), activity, true)) {
                    restoreSecurity(activity, callback);
                    return true;
                }
            } else {
                ErrorHandler.showMessage(activity, StringUtils.joinLines
                        (activity.getString(ResIdsC.backupNotFound),
                                savePath.getAbsolutePath()));
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, activity);
        }
        return false;
    }

    /**
     * An empty databaseFileName resource selects FILE_NAME_DEFAULT.
     */
    private static String getDbFileName(Context context) {
        String way = context.getString(ResIdsC.databaseFileName);
        return StringUtils.isEmpty(way) ? FILE_NAME_DEFAULT : way;
    }

    /**
     * Confirms a restore of the primary backup file, or of the fallback name when the primary is
     * missing.
     */
    public static void confirmRestoreDefault(final Activity activity, final ActionListener callback,
                                             final int requestCode) {
        File savePath = getBackupFileOrFallback(activity);
        confirmRestore(activity, callback, requestCode, savePath);
    }

    /**
     * The read permission is checked when OK is pressed, not when the dialog opens. If
     * checkPermissions returns false, that click restores nothing. Cancel just dismisses the
     * dialog.
     */
    public static void confirmRestore(final Activity activity, final ActionListener callback,
                                      final int requestCode, final File savePath) {
        new AlertDialog.Builder(activity)
                .setIcon(CommonHelper.resolveAttributeResourceId(activity, AttrRes.dialogIcon))
                .setTitle(ResIdsC.restoreTitle)
                .setMessage(buildRestoreMessage(activity, savePath))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (CommonHelper.checkPermissions(activity, requestCode, "android.permission.READ_EXTERNAL_STORAGE"))
                            restoreFromFile(activity, callback, savePath);
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The path is shown as its parent folder and file name, as formatted by
     * getParentFolderAndName.
     */
    public static String buildRestoreMessage(Context context, File savePath) {
        return buildRestoreMessageText(context, FileExportUtils.getParentFolderAndName(savePath));
    }

    /**
     * Lines joined: the confirm text, then "> " with the name and an extra line break, then the
     * warning text.
     */
    public static String buildRestoreMessageText(Context context, String name) {
        return StringUtils.joinLines(context.getString(ResIdsC.restoreConfirm), "> ".concat(name).concat("\n"), context.getString(ResIdsC.restoreWarning));
    }

    /**
     * The backup file is chosen with the fallback rule and must pass checkReadable before
     * sendEmail receives the subject resource, the app's label text, an empty string, the file's
     * Uri and the stored default address. Permission refusal returns silently; exceptions go to
     * handleError.
     */
    public static void emailBackup(Activity activity, int requestCode) {
        try {
            if (CommonHelper.checkPermissions(activity, requestCode, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                File backupFile = getBackupFileOrFallback(activity);

                if (FileExportUtils.checkReadable(backupFile, activity, true)) {
                    String defaultMail = LocalBDPreference.GetDefaultEmailSending(activity);
                    ErrorHandler.sendEmail(activity, ResIdsC.backupEmailSubject,
                            activity.getText(activity.getApplicationInfo().labelRes).toString(),
                            "", FileExportUtils.getFileUri(activity, backupFile), defaultMail);
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError(e, activity);
        }
    }

    /**
     * Reads the first row's first column as a long, or 0 when there is none.
     */
    private static long firstLongOrZero(Cursor cursor) {
        return firstLong(cursor, 0L);
    }

    // Wraps the pattern in wildcards depending on the length and the trailing space of the filter
    private String wrapWildcards(String filter, String pattern, String wildcard) {
        StringBuilder builder;
        // The filter decides the shape and the pattern supplies the text. Under 3 characters it is
        // a prefix match: "ab" gives "ab*". A trailing space has each space become " *" with a
        // leading wildcard only: "jo " gives "*jo *". Otherwise both ends get wildcards: "jo an"
        // gives "*jo *an*".
        if (filter.length() < 3) {
            builder = new StringBuilder(pattern);
            builder.append(wildcard);
        } else if (filter.endsWith(" ")) {
            builder = new StringBuilder(wildcard);
            builder.append(pattern.replace(" ", " ".concat(wildcard)));
        } else {
            builder = new StringBuilder(wildcard);
            builder.append(pattern.replace(" ", " ".concat(wildcard)));
            builder.append(wildcard);
        }
        return builder.toString();
    }

    // Builds a GLOB pattern that matches accented variants of each letter
    private String buildGlobPattern(String filter) {
        // After lowercasing, each listed letter, plain or in one of its listed accented forms,
        // becomes a bracket set of all those forms, so a GLOB over lower(column) matches any of
        // them. No set contains a letter handled by a later replacement, so later steps leave
        // earlier sets intact. Literal "*" and "?" become "[*]" and "[?]" before wrapWildcards
        // adds the real wildcards.
        return wrapWildcards(filter,
                filter.toLowerCase()
                        .replaceAll("[a\u00e1\u00e0\u00e4\u00e2\u00e3]", "\\[a\u00e1\u00e0\u00e4\u00e2\u00e3\\]")
                        .replaceAll("[e\u00e9\u00e8\u00eb\u00ea\u011b]", "\\[e\u00e9\u00e8\u00eb\u00ea\u011b\\]")
                        .replaceAll("[i\u00ed\u00ec\u00ef\u00ee]", "\\[i\u00ed\u00ec\u00ef\u00ee\\]")
                        .replaceAll("[o\u00f3\u00f2\u00f6\u00f4\u00f5]", "\\[o\u00f3\u00f2\u00f6\u00f4\u00f5\\]")
                        .replaceAll("[u\u00fa\u00f9\u00fc\u00fb\u016f]", "\\[u\u00fa\u00f9\u00fc\u00fb\u016f\\]")
                        .replaceAll("[s\u0161]", "\\[s\u0161\\]").replaceAll("[z\u017e]", "\\[z\u017e\\]")
                        .replaceAll("[c\u010d]", "\\[c\u010d\\]").replaceAll("[y\u00fd]", "\\[y\u00fd\\]")
                        .replaceAll("[r\u0159]", "\\[r\u0159\\]").replaceAll("[n\u0148]", "\\[n\u0148\\]")
                        .replaceAll("[d\u010f]", "\\[d\u010f\\]").replaceAll("[t\u0165]", "\\[t\u0165\\]").replace("*", "[*]")
                        .replace("?", "[?]"), "*");
    }

    private ContentValues nameValues(String name) {
        ContentValues values = new ContentValues();
        values.put("Name", name);
        return values;
    }

    /**
     * The compared value is bound as an argument, and the cursor comes back positioned on its
     * first row through queryCursor.
     */
    private Cursor queryEqualWithTable(String table, String[] columns, String column, String value, String orderBy, String limit) {
        return queryCursor(table, columns, column + "=?", new String[]{value}, orderBy, limit);
    }

    /**
     * The six values fill buildDateClause's placeholders in order: year for Year op ?, then year
     * and month for the month branch, then year, month and day for the day branch.
     */
    protected static String[] dateArgs6(CalendarDate date) {
        return new String[]{String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month),
                String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day)};
    }

    /**
     * Fills the Year=?, Month=?, Day=? placeholders of dayClauseWith.
     */
    protected static String[] dateArgs3(CalendarDate date) {
        return new String[]{String.valueOf(date.year), String.valueOf(date.month), String.valueOf(date.day)};
    }

    /**
     * Fills buildMonthClause's three placeholders: Year op ?, then Year=? and Month op ?.
     */
    protected static String[] yearMonthArgs(CalendarDate date) {
        return new String[]{String.valueOf(date.year), String.valueOf(date.year), String.valueOf(date.month)};
    }

    /**
     * The end date is 6 days after date, which gives a seven-day inclusive window. Twelve
     * arguments result: six for the after-or-equal bound on date, then six for the before-or-equal
     * bound on end, matching buildDateRangeClause.
     */
    protected static String[] rangeArgs(CalendarDate date) {
        CalendarDate end = date.copy();
        end.addDays(6);
        return mergeArrays(dateArgs6(date), dateArgs6(end));
    }

    /**
     * Varargs form of mergeArrays for appending loose arguments to an existing array.
     */
    public static String[] mergeArgs(String[] first, String... second) {
        return mergeArrays(first, second);
    }

    /**
     * If either side is null the other array object itself is returned, and both null gives null.
     * Otherwise a new array holds first's items then second's: ["1","2"] and ["3"] give
     * ["1","2","3"].
     */
    public static String[] mergeArrays(String[] first, String[] second) {
        if (second == null) {
            return first;
        }
        if (first == null) {
            return second;
        }
        String[] result = new String[first.length + second.length];
        int length = first.length;
        for (int i = 0; i < length; i++) {
            result[i] = first[i];
        }
        for (int i = 0; i < second.length; i++) {
            result[length + i] = second[i];
        }
        return result;
    }

    // Schedules a delayed automatic backup, or defers it until the database is closed
    private void notifyChanged() {
        if (backupHelper != null) {
            backupHelper.dataChanged();
        }
        if (hasBackupEnabled()) {
            if (handler != null) {
                // Removing before posting debounces the backup: a burst of changes yields one run
                // DF_BACKUP_DELAY after the last of them.
                handler.removeCallbacks(backupRunnable);
                handler.postDelayed(backupRunnable, DF_BACKUP_DELAY);
            } else {
                // Without a Handler nothing runs now; close or closeHelpers run the backup later.
                deferredUpload = true;
            }
        }
    }

    private int intOrZero(Cursor cursor) {
        return firstInt(cursor, 0);
    }

    /**
     * Same as firstLong but reads an int; the cursor is closed on every path.
     */
    private int firstInt(Cursor cursor, int defaultValue) {
        try {
            if ((cursor == null) || !cursor.moveToFirst()) {
                return defaultValue;
            } else {
                return cursor.getInt(0);
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Inclusive lower bound AND inclusive upper bound over the Year, Month and Day columns, with
     * twelve placeholders in the order rangeArgs produces. It has no leading " AND ".
     */
    protected static String buildDateRangeClause(String alias, String suffix) {
        return dateAfterOrEqualWith(alias, suffix).append(" AND ").append(dateBeforeOrEqualWith(alias, suffix)).toString();
    }

    /**
     * The fragment starts with " AND " so it can follow existing conditions. Across years it
     * accepts (start year with Month >= start month, or any later year) and (end year with Month
     * <= end month, or any earlier year). For 2023/11 to 2024/1, month 12 of 2023 passes both
     * halves and month 2 of 2024 fails the second.
     */
    private String buildMonthRangeClause(String alias, String suffix, CalendarDate start, CalendarDate end) {
        StringBuilder where = new StringBuilder();
        if (start.year == end.year) {
            where.append(" AND ");
            where.append(alias).append(".").append("Year").append(suffix).append("=?");
            where.append(" AND ");
            where.append(alias).append(".").append("Month").append(suffix).append(">=?");
            where.append(" AND ");
            where.append(alias).append(".").append("Month").append(suffix).append("<=?");
        } else {
            where.append(" AND ((");
            where.append(alias).append(".").append("Year").append(suffix).append("=?");
            where.append(" AND ");
            where.append(alias).append(".").append("Month").append(suffix).append(">=?");
            where.append(") OR ");
            where.append(alias).append(".").append("Year").append(suffix).append(">?");
            where.append(")");
            where.append(" AND ((");
            where.append(alias).append(".").append("Year").append(suffix).append("=?");
            where.append(" AND ");
            where.append(alias).append(".").append("Month").append(suffix).append("<=?");
            where.append(") OR ");
            where.append(alias).append(".").append("Year").append(suffix).append("<?");
            where.append(")");
        }
        return where.toString();
    }

    /**
     * Appends to the caller's builder, which is changed in place.
     */
    protected Cursor queryById(String table, StringBuilder where, long rowId) {
        return queryByIdString(table, where, String.valueOf(rowId));
    }

    protected String fullNameSqlFor(String alias) {
        return fullNameSql(context, alias);
    }

    /**
     * The empty strings add no WHERE, ORDER BY or LIMIT, so every row is returned, positioned on
     * the first.
     */
    public Cursor querySecondaryCredentials() {
        return queryCursor(S_DATARESET_TABLE, new String[]{"Password", "Salt"}, "", new String[0], "", "");
    }

    /**
     * The builder must already hold a full SELECT without a WHERE, because " WHERE table._id=?" is
     * appended and the result is run as raw SQL.
     */
    protected Cursor queryByIdString(String table, StringBuilder where, String valueStr) {
        where.append(" WHERE ").append(table).append(".").append("_id").append("=?");
        return queryFirst(where.toString(), new String[]{valueStr});
    }

    /**
     * Goes through deleteRows, so a backup is scheduled when a row was removed.
     */
    public void clearSecurity() {
        clearTable(S_SECURITY_TABLE);
    }

    /**
     * Returns column categoryCol of the first row matching the selection in nameValue, or fallback
     * when there is none.
     */
    protected long selectLong(String table, String categoryCol, String nameValue, List<String> extraArgs, long fallback) {
        return selectLongWith(table, categoryCol, nameValue, toStringArray(extraArgs), fallback);
    }

    protected Cursor queryWithArgs(String sql, List<String> args) {
        return queryFirst(sql, toStringArray(args));
    }

    /**
     * Same lookup with 0 as the fallback.
     */
    protected long selectLongArgs(String table, String categoryCol, String nameValue, String[] args) {
        return selectLongWith(table, categoryCol, nameValue, args, 0L);
    }

    protected String fullNameSqlSpaced(String alias) {
        return nameSqlWithoutMiddle(context, alias);
    }

    /**
     * The "" is passed as orderBy, not as a default value, so a missing row gives null from
     * selectStringFirst.
     */
    protected String selectString(String table, String fieldName, String where, String[] args) {
        return selectStringFirst(table, fieldName, where, args, "");
    }

    /**
     * Returns the cursor positioned on its first row, or null when the database is unavailable;
     * the caller must close it.
     */
    protected Cursor queryFirst(String where, String[] extraArgs) {
        Cursor cursor = queryRaw(where, extraArgs);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    /**
     * Limits the query to one row and closes the cursor through firstLong.
     */
    protected long selectLongWith(String table, String categoryCol, String nameValue, String[] args, long fallback) {
        return firstLong(queryFull(false, table, new String[]{categoryCol}, nameValue, args, null, null, null, "1"), fallback);
    }

    protected Cursor queryByIdArgs(String table, String[] projection, long rowId) {
        return queryEqual(table, projection, "_id", rowId);
    }

    protected Cursor queryEqual(String table, String[] columns, String column, long value) {
        return queryEqualWithTable(table, columns, column, String.valueOf(value), null, null);
    }

    /**
     * Returns null when there is no row or the database is unavailable, and closes the cursor in
     * either case.
     */
    protected String selectStringFirst(String table, String column, String where, String[] args, String orderBy) {
        Cursor cursor = queryFull(false, table, new String[]{column}, where, args, null, null, orderBy, "1");
        try {
            return (cursor != null) && cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, so only a successful insert schedules a backup.
     * Callers get the new row id or -1.
     */
    protected long insertRow(SQLiteDatabase db, String table, ContentValues cv) {

        long ret = db.insert(table, null, cv);
        if (ret != -1L) {
            notifyChanged();
        }
        return ret;
    }

    /**
     * Inserts into the helper's own database and so needs withVersion to have opened it.
     */
    protected long insert(String table, ContentValues cv) {
        return insertRow(database, table, cv);
    }

    protected Cursor queryWithList(String table, String[] columns, String selection, List<String> selectionArgs, String orderBy, String limit) {
        return queryCursor(table, columns, selection, toStringArray(selectionArgs), orderBy, limit);
    }

    /**
     * moveToFirst's result is ignored, so an empty cursor is still returned; callers must check
     * its position and close it.
     */
    protected Cursor queryCursor(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, String limit) {
        Cursor cursor = queryFull(false, table, columns, selection, selectionArgs, null, null, orderBy, limit);
        if (cursor != null) cursor.moveToFirst();
        return cursor;
    }

    public String[] getDisplayArgs(CalendarDate date, int dispMode) {
        return getDateArgs(new DisplayRequest(date, dispMode));
    }

    /**
     * With the database unset or closed, countRows yields 0 and the table is reported empty. The
     * table name is concatenated into the SQL.
     */
    public boolean isTableEmpty(String tableName) {
        return countRows("SELECT Count(*) FROM " + tableName, null) == 0;
    }

    /**
     * Returns the arguments for the placeholders buildRequestFilter writes for the same type, so
     * both switches must stay in step. Types not listed here, such as 7, give null, and
     * buildRequestFilter adds nothing for them.
     */
    public String[] getDateArgs(DisplayRequest request) {
        switch (request.type) {
            case 0:
                return dateArgs3(request.date);
            case 1:
                return new String[]{
                        CommonHelper.integerToString(request.date.year),
                        CommonHelper.integerToString(request.date.month)};
            case 2:
                // Offsets of -2, -5 and -1 months give inclusive windows of three, six and two
                // months ending at the request date's month.
                return getMonthArgs(-2, request.date);
            case 3:
                return getMonthArgs(-5, request.date);
            case 4: {
                return new String[]{
                        CommonHelper.integerToString(request.date.year)};
            }
            case 5: {
                // The two years fill the Year=? with Month>=8 branch and the Year=? with Month<8
                // branch of buildRequestFilter's case 5.
                int baseYear = request.date.getAcademicYear();
                return new String[]{
                        CommonHelper.integerToString(baseYear),
                        CommonHelper.integerToString(baseYear + 1)};
            }
            case 6:
                return rangeArgs(request.date);
            case 8:
                return getMonthArgs(-1, request.date);
            case 9: {
                // The order matches case 9's three Year=? placeholders: baseYear-1 with Month>=8,
                // baseYear+1 with Month<8, then any month of baseYear.
                int baseYear = request.date.getAcademicYear();
                return new String[]{
                        CommonHelper.integerToString(baseYear - 1),
                        CommonHelper.integerToString(baseYear + 1),
                        CommonHelper.integerToString(baseYear)};
            }
            case 10:
            case 11: {
                return yearMonthArgs(request.date);
            }
            case 101:
            case 102: {
                // Each bound adds its six arguments only when set, just as buildRequestFilter adds
                // each clause only when set; an unset start with a set end gives six arguments,
                // all for the end.
                ArrayList<String> args = new ArrayList<>();
                if (!request.date.isUnset())
                    addAll(args, dateArgs6(request.date));
                if (!request.end.isUnset())
                    addAll(args, dateArgs6(request.end));
                return toStringArray(args);
            }
            default:
                return null;
        }
    }

    /**
     * Values null or shorter than 5 characters come back unchanged; otherwise the first four
     * characters are dropped, so "20240315" gives "0315".
     */
    protected String stripYearPrefix(String value) {
        if (value == null || value.length() < 5) return value;
        return value.substring(4);
    }

    /**
     * The start is the reference date moved by months, negative going back: -2 from 2024/1 gives
     * 2023/11 and a three-month window through 2024/1.
     */
    public String[] getMonthArgs(int months, CalendarDate referenceDate) {
        CalendarDate offsetDate = referenceDate.copy();
        offsetDate.addMonths(months);
        return dateRangeArgs(offsetDate, referenceDate);
    }

    /**
     * Deleting four characters turns a fragment starting with " AND " into one starting with a
     * space, " AND x=?" becoming " x=?", so it can stand first in a WHERE clause. Shorter builders
     * are left as they are.
     */
    protected StringBuilder stripLeadingAnd(StringBuilder builder) {
        if (builder != null && builder.length() >= 5)
            builder.delete(0, 4);
        return builder;
    }

    /**
     * lastNameFirst true matches on the full name with middle name; false uses the two-part
     * expression.
     */
    protected String buildUserFilter(String table, String filter, boolean lastNameFirst) {
        String fullName = lastNameFirst ? fullNameSqlFor(table) : fullNameSqlSpaced(table);
        return buildNameFilter(filter, fullName);
    }

    /**
     * Gives " AND ( lower(f1) GLOB '...' Or lower(f2) GLOB '...')" or an empty string when the
     * filter is empty or no fields are given. The pattern's single quotes are doubled so it can
     * sit inside the SQL literal, and delete(0, 3) drops the first " Or". For filter "ab" the
     * pattern is the a-variants set, then b and a trailing "*".
     */
    public String buildNameFilter(String filter, String... fields) {
        StringBuilder predicate = new StringBuilder();
        if (!StringUtils.isEmpty(filter)) {
            String globFilter = buildGlobPattern(filter).replace("'", "''");
            for (String field : fields) {
                predicate.append(" Or lower(").append(field).append(") GLOB '").append(globFilter).append("'");
            }
            if (predicate.length() > 0) {
                predicate.delete(0, 3);
                predicate.insert(0, " AND (").append(")");
            }
        }
        return predicate.toString();

    }

    /**
     * Must be called before the instance query and write methods; it returns this for chaining.
     */
    public DatabaseHelper withVersion(int version) {
        return openDatabase(version);
    }

    protected StringBuilder dayClause(String alias) {
        return dayClauseWith(alias, "");
    }

    /**
     * Returns null when the database is unavailable. Unlike queryCursor, the cursor is not moved
     * to its first row.
     */
    public Cursor queryTable(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        if ((database == null) || !database.isOpen()) return null;

        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    /**
     * A parenthesized Year=?, Month=?, Day=? test with no leading " AND ", filled by dateArgs3.
     */
    protected StringBuilder dayClauseWith(String alias, String suffix) {
        return new StringBuilder()
                .append(" (")
                .append(alias).append(".").append("Year").append(suffix).append("=?")
                .append(" AND ")
                .append(alias).append(".").append("Month").append(suffix).append("=?")
                .append(" AND ")
                .append(alias).append(".").append("Day").append(suffix).append("=?")
                .append(")");
    }

    /**
     * The central query wrapper behind the select, count and cursor helpers; it returns null
     * instead of throwing when the database is unset or closed.
     */
    public Cursor queryFull(boolean distinct, String table, String[] columns, String selection,
                            String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        if ((database == null) || !database.isOpen()) return null;

        return database.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    protected boolean updateIdRow(String table, ContentValues cv, long id) {
        return updateByColumnId(table, cv, "_id", id);
    }

    public Cursor queryList(String sql, List<String> extraArgs) {
        return queryRaw(sql, toStringArray(extraArgs));
    }

    protected boolean updateByColumnId(String table, ContentValues cv, String columnName, long id) {
        return updateRowsWith(table, cv, columnName + "=?", CommonHelper.longToString(id));
    }

    public Cursor queryRaw(String sql, String[] args) {
        return safeRawQuery(database, sql, args);
    }

    protected boolean updateWithList(String table, ContentValues cv, String whereClause, List<String> whereArgs) {
        return updateRowsWith(table, cv, whereClause, toStringArray(whereArgs));
    }

    /**
     * Removes the dynamic shortcut whose id is the decimal string of id, the format
     * reportShortcutUsed(long) uses; it does nothing below API 25.
     */
    protected void removeShortcut(long id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                shortcutManager.removeDynamicShortcuts(Arrays.asList(String.valueOf(id)));
                // If dynamic plus manifest shortcuts still equal the per-activity maximum after
                // the removal, updateCache is called.
                if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() == shortcutManager.getMaxShortcutCountPerActivity()) {
                    updateCache();
                }
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
    }

    /**
     * Schedules a backup only when at least one row changed.
     */
    protected boolean updateRowsWith(String table, ContentValues cv, String whereClause, String... whereArgs) {
        boolean result = updateRows(database, table, cv, whereClause, whereArgs);
        if (result) notifyChanged();
        return result;
    }

    /**
     * Rebuilds a table: leftover "tmp" is dropped, "tmp" is created from newTable (the text after
     * CREATE TABLE tmp, so its column list), rows are copied with INSERT INTO tmp (fields) SELECT
     * oldTableSelect FROM oldTable, then the old table is dropped and tmp renamed. fields and
     * oldTableSelect must list the same number of items in matching order.
     */
    protected void recreateTable(SQLiteDatabase db, String oldTable, String oldTableSelect, String fields, String newTable) {
        dropTable(db, "tmp");
        db.execSQL(" Create table tmp " + newTable);
        db.execSQL(
                "INSERT INTO tmp (" + fields + ")  "
                        + "SELECT " + oldTableSelect
                        + " FROM " + oldTable);
        db.execSQL("  DROP TABLE " + oldTable);
        db.execSQL(" ALTER TABLE tmp RENAME TO " + oldTable);
    }

    /**
     * Clears and then inserts, so the table ends with only this row; each step schedules a backup
     * when it changes data.
     */
    public void setDataReset(String dataResetPswHash, String dataResetPswKey) {

        clearDataReset();

        ContentValues values = new ContentValues();
        values.put("Password", dataResetPswHash);
        values.put("Salt", dataResetPswKey);

        insert(S_DATARESET_TABLE, values);
    }

    /**
     * Same clear-then-insert pattern on the security table.
     */
    public void setSecurity(String password, String salt) {

        clearSecurity();

        ContentValues values = new ContentValues();
        values.put("Password", password);
        values.put("Salt", salt);

        insert(S_SECURITY_TABLE, values);
    }

    /**
     * The type is appended verbatim, so it may carry constraints, as "integer null".
     */
    protected void addColumn(SQLiteDatabase db, String table, String column, String type) {
        db.execSQL("ALTER TABLE " + table + " ADD " + column + " " + type);
    }

    /**
     * Returns true only when READ_CONTACTS is not granted and at least one row has a non-null
     * IdContact. With the permission granted it returns false without querying, and query errors
     * are logged and give false.
     */
    protected boolean hasContactId(Context context, SQLiteDatabase db, String table) {
        if (!CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS")) {
            Cursor cursor = null;
            try {
                String selection = " Not " + "IdContact" + " Is null ";
                cursor = db.query(table, new String[]{"_id"}, selection, null, null, null, null, "1");
                return cursor != null && cursor.moveToFirst();
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
                return false;
            } finally {
                if (cursor != null) cursor.close();
            }
        } else {
            return false;
        }

    }

    protected void addIntegerColumn(SQLiteDatabase db, String table, String column) {
        addIntegerColumnNull(db, table, column, true);
    }

    /**
     * Appends the values twice in sequence, for SQL that repeats the same placeholder group: "a",
     * "b" add a, b, a, b. A null array adds nothing.
     */
    public void addDoubled(List<String> args, String... values) {
        if (values != null) {
            for (String value : values)
                args.add(value);
            for (String value : values)
                args.add(value);
        }
    }

    protected void addIntegerColumnNull(SQLiteDatabase db, String table, String column, boolean canBeNull) {
        addColumn(db, table, column, "integer " + (canBeNull ? "null" : "not null"));
    }

    /**
     * A null varargs array is ignored instead of throwing.
     */
    public void addAll(List<String> args, String... values) {
        if (values != null) {
            for (String value : values)
                args.add(value);
        }
    }

    public String buildFilter(String alias, CalendarDate date, int dispMode) {
        return buildFilterWith(alias, "", date, dispMode);
    }

    protected boolean migrateContactIds(Context context, SQLiteDatabase db, String table) {
        Cursor cursor = null;
        try {
            boolean hasEmail = false;
            boolean hasPhone = false;
            cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        String columnName = cursor.getString(1);
                        if ("Email".equals(columnName)) {
                            hasEmail = true;
                        } else if ("PhoneMobile".equals(columnName)) {
                            hasPhone = true;
                        }
                    } while (cursor.moveToNext());
                }
                // Closing and nulling here lets the variable hold the second cursor and keeps the
                // finally block from closing this one twice.
                cursor.close();
                cursor = null;
            }

            if (hasEmail || hasPhone) {
                String selection = "IdContact" + " Is null ";
                ProjectionBuilder builder = new ProjectionBuilder(table);
                builder.addColumn("_id");
                if (hasEmail) builder.addColumn("Email");
                if (hasPhone) builder.addColumn("PhoneMobile");
                cursor = db.query(table, builder.toArray(), selection, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("_id");
                    // -1 marks a column the table lacks, and the loop passes null for it.
                    int emailIndex = hasEmail ? cursor.getColumnIndex("Email") : -1;
                    int phoneIndex = hasPhone ? cursor.getColumnIndex("PhoneMobile") : -1;

                    do {
                        String email = emailIndex == -1 ? null : cursor.getString(emailIndex);
                        String phone = phoneIndex == -1 ? null : cursor.getString(phoneIndex);

                        String contactId = CommonDialogs.findContactLookupUri(context, email, phone);
                        ContentValues values = new ContentValues();
                        if (contactId == null) {
                            values.putNull("IdContact");
                        } else {
                            values.put("IdContact", contactId);
                        }
                        // The static updateById is used, so these updates schedule no backup. A
                        // contact that is not found is written as NULL, which leaves the row
                        // selectable on the next run.
                        updateById(db, table, values, cursor.getLong(idIndex));
                    } while (cursor.moveToNext());
                    return true;
                }
            }
        } catch (final Exception e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    public String buildFilterWith(String alias, String suffix, CalendarDate date, int dispMode) {
        return buildRequestFilter(alias, suffix, new DisplayRequest(date, dispMode));
    }

    /**
     * Updates the Name column of the row with this _id and returns whether a row changed.
     */
    protected boolean insertValue(String table, long id, String name) {
        return updateIdRow(table, nameValues(name), id);
    }

    /**
     * Each fragment starts with " AND ", or is empty, so it goes after existing conditions. Its
     * placeholders match getDateArgs for the same type. For 101 and 102 the suffix is not applied
     * to the column names.
     */
    public String buildRequestFilter(String alias, String suffix, DisplayRequest request) {
        StringBuilder where = new StringBuilder();
        switch (request.type) {
            case 101:
            case 102:
                if (!request.date.isUnset())
                    where.append(" AND ").append(dateAfterOrEqual(alias));
                if (!request.end.isUnset())
                    where.append(" AND ").append(dateBeforeOrEqual(alias));
                break;
            case 0:
                where.append(" AND ").append(dayClauseWith(alias, suffix));
                break;
            case 1:
                where.append(" AND ");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append(" AND ");
                where.append(alias).append(".").append("Month").append(suffix).append("=?");
                break;
            case 2:
                where.append(buildBoundedFilter(alias, suffix, -2, request.date));
                break;
            case 3:
                where.append(buildBoundedFilter(alias, suffix, -5, request.date));
                break;
            case 4:
                where.append(" AND ");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                break;
            case 5:
                where.append(" AND ((");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append(" AND ");
                where.append(alias).append(".").append("Month").append(suffix).append(">=8");
                where.append("  ) OR (");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append(" AND ");
                where.append(alias).append(".").append("Month").append(suffix).append("<8");
                where.append("       ))");
                break;
            case 6:
                where.append(" AND ");
                where.append(buildDateRangeClause(alias, suffix));
                break;
            case 8:
                where.append(buildBoundedFilter(alias, suffix, -1, request.date));
                break;
            case 9:
                where.append(" AND ((");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append(" AND ");
                where.append(alias).append(".").append("Month").append(suffix).append(">=8");
                where.append("  ) OR (");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append(" AND ");
                where.append(alias).append(".").append("Month").append(suffix).append("<8");
                where.append("  ) OR (");
                where.append(alias).append(".").append("Year").append(suffix).append("=?");
                where.append("       ))");
                break;
            case 10:
            case 11:
                where.append(" AND ");
                where.append(monthAfterOrEqualWith(alias, suffix));
                break;
            default:
                break;
        }
        return where.toString();
    }

    protected void migrateNames(Context context, SQLiteDatabase db, String table, Boolean hasMiddleName) {
        Cursor cursor = null;
        try {
            ProjectionBuilder builder = new ProjectionBuilder(table);
            builder.addColumn("_id");
            builder.addColumn("FirstName");
            builder.addColumn("LastName");
            if (hasMiddleName) builder.addColumn("MiddleName");
            cursor = db.query(table, builder.toArray(), null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int firstIndex = cursor.getColumnIndex("FirstName");
                int lastIndex = cursor.getColumnIndex("LastName");
                int middleIndex = hasMiddleName ? cursor.getColumnIndex("MiddleName") : -1;
                do {
                    ContentValues values = new ContentValues();
                    values.put("FirstName", trimOrNull(cursor.getString(firstIndex)));
                    values.put("LastName", trimOrNull(cursor.getString(lastIndex)));
                    if (hasMiddleName)
                        values.put("MiddleName", trimOrNull(cursor.getString(middleIndex)));
                    updateById(db, table, values, cursor.getLong(idIndex));
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    protected void addShortcut(ShortcutInfo shortcut) {
        if (shortcut != null) {
            try {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                // Once the limit is reached, updateCache runs instead, and this shortcut is not
                // added in this call. A null shortcut does nothing.
                if (shortcutManager.getDynamicShortcuts().size() + shortcutManager.getManifestShortcuts().size() < shortcutManager.getMaxShortcutCountPerActivity()) {
                    shortcutManager.addDynamicShortcuts(Arrays.asList(shortcut));
                } else {
                    updateCache();
                }
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
            }
        }
    }

    /**
     * nextX moves the start back from date: -5 from 2024/6 gives 2024/1, a six-month window ending
     * in date's month.
     */
    public String buildBoundedFilter(String alias, String suffix, int nextX, CalendarDate date) {
        CalendarDate start = date.copy();
        start.addMonths(nextX);
        return buildMonthRangeClause(alias, suffix, start, date);
    }

    public boolean setGroupIds(String table, String ids, long groupId) {
        return updateGroupColumn(table, ids, groupId, "idGroup");
    }

    /**
     * ids must be a comma-separated list; it and groupId are concatenated into the SQL rather than
     * bound. An empty list returns false without running SQL, and a null one throws a
     * NullPointerException that the SQLException catch does not stop. execSQL is used directly, so
     * no backup is scheduled.
     */
    public boolean updateGroupColumn(String table, String ids, long groupId, String groupColumn) {
        try {
            if (ids.length() > 0) {
                database.execSQL("UPDATE " + table
                        + " Set " + groupColumn + "=" + groupId
                        + " Where _id IN (" + ids + ")");
                return true;
            }
        } catch (final SQLException e) {
            ErrorHandler.logException(e, context);
        }
        return false;
    }

    /**
     * Deletes every row from each entry of type table in sqlite_master, the two credential tables
     * included. Each deletion that removes rows schedules a backup.
     */
    public void clearAllTables() {
        Cursor cursor = null;
        try {
            cursor = queryEqualWithTable("sqlite_master", new String[]{"name"}, "type", "table", "", "");
            // isFirst serves because queryCursor already moved to the first row; an empty result
            // is not first and skips the loop.
            if (cursor != null && cursor.isFirst()) {
                do {
                    clearTable(cursor.getString(0));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * A null where clause deletes every row; the result is true when any row was removed.
     */
    protected boolean clearTable(String tableName) {
        return deleteRows(tableName, null, null);
    }

    public void clearDataReset() {
        clearTable(S_DATARESET_TABLE);
    }

    /**
     * Boxes the long from selectLongFilter, which matches the Name column exactly.
     */
    public Long selectLongByName(String tableName, String nameValue) {
        return selectLongFilter(tableName, "Name", nameValue);
    }

    /**
     * Needs READ_CONTACTS and returns false without it. First fills missing IdContact values, then
     * stores, for each row with an IdContact, the thumbnail Uri string found for it, or NULL. It
     * returns true when at least one such row was processed.
     */
    protected boolean migrateContacts(Context context, SQLiteDatabase db, String table) {
        if (!CommonHelper.hasPermission(context, "android.permission.READ_CONTACTS")) return false;

        migrateContactIds(context, db, table);

        Cursor cursor = null;
        try {
            String where = " Not " + "IdContact" + " Is null ";
            ProjectionBuilder builder = new ProjectionBuilder(table);
            builder.addColumn("_id");
            builder.addColumn("IdContact");
            cursor = db.query(table, builder.toArray(), where, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int idContactIndex = cursor.getColumnIndex("IdContact");

                do {
                    ContentValues values = new ContentValues();
                    Uri uri = ButtonContact.queryThumbnailUri(context, CommonHelper.parseUriOrNull(cursor.getString(idContactIndex)));
                    if (uri == null) {
                        values.put("thumbnailUri", (String) null);
                    } else {
                        values.put("thumbnailUri", uri.toString());
                    }
                    updateById(db, table, values, cursor.getLong(idIndex));
                } while (cursor.moveToNext());
                return true;
            }
        } catch (final Exception e) {
            ErrorHandler.logException(e, context);
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    protected boolean deleteById(String table, long id) {
        return deleteByColumn(table, "_id", id);
    }

    protected long selectLongFilter(String tableName, String nameField, String nameValue) {
        return selectLongByColumn(tableName, nameField, nameValue, null);
    }

    protected boolean deleteByColumn(String table, String column, long id) {
        return deleteRows(table, column + "=?", new String[]{CommonHelper.longToString(id)});
    }

    /**
     * Like close, but keeps the database reference.
     */
    public void closeHelpers() {
        // The deferred backup runs synchronously on the calling thread, before the connection is
        // closed.
        if (deferredUpload) {
            deferredUpload = false;
            backupRunnable.run();
        }
        if (openHelper != null) {
            // SQLiteOpenHelper.close also closes the database it opened, so the kept reference is
            // closed and the query wrappers return null until withVersion runs again.
            openHelper.close();
            openHelper = null;
        }
    }

    /**
     * A null value returns 0 without querying. extraCondition is appended verbatim after " AND "
     * and may not add placeholders, since only value is bound. The result is the first matching
     * row's _id, or 0.
     */
    protected long selectLongByColumn(String table, String column, String value, String extraCondition) {
        if (value != null) {
            String where = column.concat(" = ?");
            String[] args = {value};
            if (extraCondition != null) {
                where = where.concat(" AND ").concat(extraCondition);
            }
            return selectIdCount(table, where, args);
        }
        return 0L;
    }

    /**
     * The group's arguments come first, then each non-null extra; nulls are skipped, so the SQL
     * must not expect a placeholder for them.
     */
    protected String[] buildSelectionArgs(final String filterColumn,
                                          final CommonHelper.GroupFilter group, String... extraArgs) {
        List<String> args = new ArrayList<>();
        if (group != null)
            group.addSelectionArgs(args);
        for (String extra : extraArgs)
            if (extra != null)
                args.add(extra);
        return toStringArray(args);
    }

    protected boolean deleteWhere(String table, String where, List<String> extraArgs) {
        return deleteRows(table, where, toStringArray(extraArgs));
    }

    protected long insertName(String table, String name) {
        return insert(table, nameValues(name));
    }

    /**
     * Returns the first matching row's _id, or 0.
     */
    protected long selectLongWhere(String table, String where, List<String> extraArgs) {
        return selectIdCount(table, where, toStringArray(extraArgs));
    }

    /**
     * No group filter: only the non-null extras are kept.
     */
    protected String[] buildArgs(final String filterColumn, String... extraArgs) {
        return buildSelectionArgs(filterColumn, null, extraArgs);
    }

    /**
     * Schedules a backup only when rows were removed.
     */
    protected boolean deleteRows(String table, String whereClause, String[] extraArgs) {
        boolean result = database.delete(table, whereClause, extraArgs) > 0;
        if (result) notifyChanged();
        return result;
    }

    public void close() {
        // The deferred backup runs before the file is closed. Both references are then nulled, so
        // later queries return null and a new withVersion call is needed.
        if (deferredUpload) {
            deferredUpload = false;
            backupRunnable.run();
        }
        if (openHelper != null) {
            openHelper.close();
            openHelper = null;
        }
        if (database != null) {
            database.close();
            database = null;
        }
    }

    /**
     * IF EXISTS keeps a missing table from failing, and any other error is logged, not thrown.
     */
    protected void dropTable(SQLiteDatabase db, String tableName) {
        try {
            db.execSQL("  DROP TABLE if exists " + tableName);
        } catch (final Exception e) {
            ErrorHandler.logException(e);
        }
    }

    /**
     * Selects _id with no limit and returns the first row's value, or 0 when nothing matches or
     * the database is unavailable.
     */
    protected long selectIdCount(String tableName, String where, String[] args) {
        return firstLongOrZero(queryFull(false, tableName, new String[]{"_id"}, where, args, null, null, null, null));
    }

    /**
     * Real rows get idGroup 2. The optional synthetic rows use 0 (all groups, _id -2), 1
     * (warnLabel, _id 0), 3 (otherLabel, _id -2) and 4 (edit groups, _id -3). queryGroupsQuery
     * orders by idGroup and then Name, so each synthetic row lands before or after the real ones
     * by that number. Every branch of the UNION ALL must yield the same number of columns. Column
     * names come from the first SELECT: _id, Name, Caption, idGroup plus suffix. Labels go in as
     * quoted SQL literals, their quotes doubled.
     */
    protected String buildGroupQuery(String table, boolean showAll, boolean useFirstFilter,
                                     boolean allowSorting, boolean showRemaining, int allLabel, int warnLabel,
                                     int otherLabel, String suffix, String orderBy) {
        StringBuilder query = new StringBuilder("SELECT ");
        query.append("_id").append(",");
        query.append("Name").append(",").append("Name")
                .append(" AS ").append("Caption").append(",");
        // Real rows get the literal 2 in a column named idGroup plus suffix; that first SELECT
        // sets the column names for the whole UNION ALL.
        query.append(" 2 AS ").append("idGroup").append(suffix);
        query.append(" FROM ").append(table);
        if (showAll) {
            query.append(" UNION ALL SELECT ");
            query.append(-2).append(", ");
            // The first label fills the Name column and the second fills Caption, so the
            // all-groups row is named by the allGroups resource and captioned by allLabel.
            appendLabel(query, ResIdsC.allGroups);
            appendLabel(query, allLabel);
            // orderBy is appended verbatim after each synthetic row's group number, so whatever it
            // adds must keep the column count at the first SELECT's four.
            query.append(" 0 ").append(orderBy);
        }

        if (allowSorting) {
            query.append(" UNION ALL SELECT ");
            query.append("0, ");
            appendLabel(query, warnLabel);
            appendLabel(query, warnLabel);
            query.append(" 1 ").append(orderBy);
        }

        if (useFirstFilter) {
            query.append(" UNION ALL SELECT ");
            query.append(-2).append(", ");
            appendLabel(query, otherLabel);
            appendLabel(query, otherLabel);
            query.append(" 3 ").append(orderBy);
        }

        if (showRemaining) {
            query.append(" UNION ALL SELECT ");
            query.append(-3).append(", ");
            appendLabel(query, ResIdsC.editGroups);
            appendLabel(query, ResIdsC.editGroups);
            query.append(" 4 ").append(orderBy);
        }
        return query.toString();
    }

    /** Appends the label as a quoted SQL literal, its quotes doubled, and a comma. */
    private void appendLabel(StringBuilder query, int labelId) {
        DatabaseUtils.appendEscapedSQLString(query.append(" "), context.getString(labelId));
        query.append(",");
    }

    /**
     * Fixes the warn and other labels to the noGroup and otherGroup resources.
     */
    private Cursor queryGroupsOrdered(String table, boolean showAll, boolean useFirstFilter,
                                      boolean allowSorting, boolean showRemaining, int allLabel, String suffix,
                                      String orderBy) {
        return queryGroupsQuery(table, showAll, useFirstFilter, allowSorting, showRemaining, allLabel, ResIdsC.noGroup, ResIdsC.otherGroup, suffix, orderBy);
    }

    protected Cursor queryGroupsQuery(String table, boolean showAll, boolean useFirstFilter,
                                      boolean allowSorting, boolean showRemaining, int allLabel, int warnLabel,
                                      int otherLabel, String suffix, String orderBy) {
        String sql = buildGroupQuery(table, showAll, useFirstFilter, allowSorting, showRemaining,
                allLabel, warnLabel, otherLabel, suffix, orderBy);
        // In a compound SELECT the ORDER BY applies to the whole result, so rows come out by
        // idGroup 0 to 4 and by Name within each.
        sql = sql.concat(" ORDER BY ").concat("idGroup").concat(",").concat("Name");
        return queryRaw(sql, new String[0]);
    }

    /**
     * The size is read once before the loop, so only the original items are copied even as the
     * list grows: ["a","b"] becomes ["a","b","a","b"].
     */
    public void duplicateItems(List<String> list) {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            list.add(list.get(i));
        }
    }

    /**
     * The first row's first column as an int, or 0 when there is no row or the database is
     * unavailable.
     */
    protected int countRows(String sql, String[] args) {
        return intOrZero(queryRaw(sql, args));
    }

    public List<CommonHelper.GroupFilter> loadGroups(String table,
                                                     boolean isIdAllowed, int firstTitleId, CommonHelper.GroupFilter... addGroups) {

        // The list order is the all-groups entry (-2), the optional entry (0) titled by
        // firstTitleId, any extra groups, the table's rows sorted by Name with the first marked
        // true, then the edit-groups entry (-3) marked true.
        List<CommonHelper.GroupFilter> groups = new ArrayList<>();
        groups.add(new CommonHelper.GroupFilter(-2L, context.getString(ResIdsC.allGroups)));
        if (isIdAllowed)
            groups.add(new CommonHelper.GroupFilter(0L, context.getString(firstTitleId)));

        if (addGroups.length > 0) {
            for (CommonHelper.GroupFilter group : addGroups)
                groups.add(group);
        }

        Cursor cursor = null;
        try {
            cursor = queryCursor(table, new String[]{"_id", "Name"}, "", null, "Name", "");
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("_id");
                int captionIndex = cursor.getColumnIndex("Name");
                boolean isFirst = true;
                do {
                    groups.add(new CommonHelper.GroupFilter
                            (cursor.getLong(idIndex), cursor.getString(captionIndex), isFirst));
                    isFirst = false;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        groups.add(new CommonHelper.GroupFilter(-3L,
                context.getString(ResIdsC.editGroups), true));
        return groups;
    }

    /**
     * execSQL reports no row count, so a backup is scheduled after any statement that did not
     * throw. A null bindArgs takes the overload without arguments, and errors are logged and give
     * false.
     */
    protected boolean execSql(String sql, Object[] bindArgs) {
        try {
            if (bindArgs == null) {
                database.execSQL(sql);
            } else {
                database.execSQL(sql, bindArgs);
            }
            notifyChanged();
            return true;
        } catch (Exception e) {
            ErrorHandler.logException(e);
            return false;
        }
    }

    public Cursor queryByDate(String table) {
        // All flags false: only the table's own rows, as the noGroup and otherGroup labels appear
        // only in rows that are switched off.
        return queryGroupsRaw(table, "", "");
    }

    /**
     * columns is a single expression, such as a Count, used as the query's only column; 0 is
     * returned when no row comes back.
     */
    protected int countOf(String table, String columns, String whereClause, String[] args) {
        return countOfWhere(table, columns, whereClause, args, 0);
    }

    protected int countOfWhere(String table, String columns, String whereClause, String[] args, int defaultValue) {
        return countOfMatching(table, columns, whereClause, args, null, null, defaultValue);
    }

    protected int countOfMatching(String table, String columns, String selection, String[] args,
                                  String orderBy, String limit, int defaultValue) {
        // Reads the first row's first column and closes the cursor, returning defaultValue when
        // there is no row.
        return firstInt(queryFull(false, table, new String[]{columns}, selection, args, null, null, orderBy, limit), defaultValue);
    }

    protected int countOfList(String sql, List<String> args) {
        return countRows(sql, toStringArray(args));
    }

    public List<CommonHelper.GroupFilter> loadGroupsAll(String table, CommonHelper.GroupFilter... addGroups) {
        // Passes true, so the no-group entry is added after the all-groups entry.
        return loadGroupsDefault(table, true, addGroups);
    }

    public List<CommonHelper.GroupFilter> loadGroupsDefault(String table, boolean addSecondGroup, CommonHelper.GroupFilter... addGroups) {
        return loadGroups(table, addSecondGroup, ResIdsC.noGroup, addGroups);
    }

    public Cursor queryGroupsRaw(String table, String sufld, String ordField) {
        return queryGroupsOrdered(table, false, false, false, false, ResIdsC.allGroups, sufld, ordField);
    }

    public Cursor queryNamedGroups(String table, boolean newDisplay,
                                   String sufld, String ordField) {
        // useFirstFilter adds the otherGroup row (idGroup 3), and newDisplay adds the noGroup row
        // (idGroup 1).
        return queryGroupsOrdered(table, false, true,
                newDisplay, false, ResIdsC.allGroups, sufld, ordField);
    }

    /**
     * The array form of addDoubled: ["a","b"] gives ["a","b","a","b"].
     */
    protected String[] duplicateArray(String[] array) {
        int size = array.length;
        String[] result = new String[size * 2];
        for (int i = 0; i < size; i++) {
            result[i] = array[i];
            result[i + size] = array[i];
        }
        return result;
    }

    public Cursor queryGroupsDisplay(String table, boolean useFirstFilter) {
        return queryNamedGroups(table, useFirstFilter, "", "");
    }

    public Cursor queryGroupsFull(String table) {
        return queryGroupsDisplay(table, true);
    }

    public Cursor queryCredentials() {
        // Positioned on the first row; setSecurity keeps at most the one row it writes.
        return queryCursor(S_SECURITY_TABLE, new String[]{"Password", "Salt"}, "", new String[0], "", "");
    }

    protected static StringBuilder dateAfter(String alias) {
        return dateAfterWith(alias, "");
    }

    protected static StringBuilder dateAfterWith(String alias, String suffix) {
        return buildDateClause(alias, suffix, ">", false);
    }

    /**
     * Compares (Year, Month, Day) as a tuple through three OR branches, with inclusiveDay turning
     * only the last comparison into "op=". With ">", inclusive, and dateArgs6 of 2024/3/15, it
     * reads Year>2024 Or (Year=2024 And Month>3) Or (Year=2024 And Month=3 And Day>=15), which is
     * every date on or after that day.
     */
    private static StringBuilder buildDateClause(String alias, String suffix, String operator, boolean inclusiveDay) {
        String yearColumn = alias.concat(".").concat("Year").concat(suffix);
        String monthColumn = alias.concat(".").concat("Month").concat(suffix);
        String dayColumn = alias.concat(".").concat("Day").concat(suffix);
        return new StringBuilder()
                .append(" (")
                .append(yearColumn).append(operator).append("?")
                .append(" Or (")
                .append(yearColumn).append("=?")
                .append(" And ").append(monthColumn).append(operator).append("?)")
                .append(" Or (")
                .append(yearColumn).append("=?")
                .append(" And ").append(monthColumn).append("=?")
                .append(" And ").append(dayColumn).append(operator)
                .append(inclusiveDay ? "=" : "")
                .append("?)")
                .append(")");
    }

    protected static StringBuilder dateBefore(String alias) {
        // A strict comparison on the unsuffixed columns.
        return buildDateClause(alias, "", "<", false);
    }

    protected static StringBuilder dateAfterOrEqual(String alias) {
        return dateAfterOrEqualWith(alias, "");
    }

    protected static StringBuilder dateAfterOrEqualWith(String alias, String suffix) {
        return buildDateClause(alias, suffix, ">", true);
    }

    protected static StringBuilder dateBeforeOrEqual(String alias) {
        return dateBeforeOrEqualWith(alias, "");
    }

    protected static StringBuilder dateBeforeOrEqualWith(String alias, String suffix) {
        return buildDateClause(alias, suffix, "<", true);
    }

    /**
     * The same tuple comparison over Year and Month only. With ">", inclusive, and yearMonthArgs
     * of 2024/3, it reads Year>2024 Or (Year=2024 And Month>=3).
     */
    private static StringBuilder buildMonthClause(String alias, String suffix, String operator, boolean inclusiveMonth) {
        String yearColumn = alias.concat(".").concat("Year").concat(suffix);
        String monthColumn = alias.concat(".").concat("Month").concat(suffix);
        return new StringBuilder()
                .append(" (")
                .append(yearColumn).append(operator).append("?")
                .append(" Or (")
                .append(yearColumn).append("=?")
                .append(" And ").append(monthColumn).append(operator)
                .append(inclusiveMonth ? "=" : "")
                .append("?)")
                .append(")");

    }

    protected static StringBuilder monthAfterOrEqual(String alias) {
        return monthAfterOrEqualWith(alias, "");
    }

    protected static StringBuilder monthAfterOrEqualWith(String alias, String suffix) {
        return buildMonthClause(alias, suffix, ">", true);
    }

    protected static StringBuilder monthBefore(String alias) {
        return monthBeforeWith(alias, "");
    }

    protected static StringBuilder monthBeforeWith(String alias, String suffix) {
        return buildMonthClause(alias, suffix, "<", false);
    }

    /**
     * A null list gives null, which the SQLite query methods take as no arguments.
     */
    protected static String[] toStringArray(List<String> list) {
        return list == null ? null : list.toArray(new String[0]);
    }

    /**
     * Empty input becomes null; anything else is trimmed.
     */
    protected String trimOrNull(String value) {
        return StringUtils.isEmpty(value) ? null : value.trim();
    }

    /**
     * Bridges SQLiteOpenHelper's create, upgrade and downgrade callbacks to the owning helper's
     * DatabaseCallback methods.
     */
    private static class OpenHelper extends SQLiteOpenHelper {
        private final Context appContext;
        private final DatabaseHelper owner;

        OpenHelper(DatabaseHelper owner, String file, int version) {
            // No CursorFactory is passed, so the default cursors are used.
            super(owner.context, file, null, version);
            appContext = owner.context;
            this.owner = owner;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The credential tables are created before the subclass schema. An SQLException is
            // printed and not rethrown, so the open still completes.
            try {
                createSecurityTables(db);
                owner.onOpenDatabase(db);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // openDatabase catches this to prompt for an app update instead of opening a newer
            // file.
            throw new DowngradeException("Can't downgrade database from version " + oldVersion + " to " + newVersion);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // When migrate returns false the upgrade ends here. Otherwise onCreateSchema runs once
            // for each version after oldVersion up to newVersion: from 3 to 5 it gets 4, then 5. A
            // failing step is logged and the loop goes on.
            if (!owner.migrate(db, oldVersion, newVersion)) return;

            Log.w("DbAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will ???");

            while (++oldVersion <= newVersion) {
                try {
                    owner.onCreateSchema(db, oldVersion);
                } catch (final Exception e) {
                    ErrorHandler.logException(e, appContext);
                }
            }
        }
    }

    /**
     * Splits a full name on single spaces after trimming, so repeated spaces yield empty words.
     * The part order follows isLastNameFirst, and middleName stays null unless hasMiddle is set
     * and the name has three or more words.
     */
    public static class NameParts {
        public String lastName;
        public String middleName;
        public String firstName;

        public NameParts(Context context, String valueName, Boolean hasMiddle) {

            String[] nested = (valueName.trim()).split(" ");
            if (isLastNameFirst(context)) {
                int width = nested.length;
                if (width == 1) { // a single word is taken as the last name
                    lastName = nested[0];
                    firstName = null;
                } else if (width == 2) {
                    lastName = nested[0];
                    firstName = nested[1];
                } else {
                    // With last name first and three or more words, hasMiddle takes one word per
                    // end: "A B C D" gives last "A", middle "B C", first "D". Without it, the
                    // first length/2 words are the last name: "A B C D E" gives last "A B" and
                    // first "C D E".
                    int wdElements;
                    if (hasMiddle) wdElements = 1;
                    else wdElements = nested.length / 2;

                    StringBuilder snd = new StringBuilder();
                    for (int i = 0; i <= wdElements - 1; i++) {
                        snd.append(nested[i]).append(" ");
                    }
                    lastName = snd.toString().trim();

                    // only if has middle name
                    if (hasMiddle) {
                        snd = new StringBuilder();
                        for (int i = 1; i <= nested.length - 2; i++) {
                            snd.append(nested[i]).append(" ");
                        }
                        middleName = snd.toString().trim();

                        wdElements = nested.length - 1;
                    }

                    snd = new StringBuilder();
                    for (int i = wdElements; i <= nested.length - 1; i++) {
                        snd.append(nested[i]).append(" ");
                    }
                    firstName = snd.toString().trim();
                }

            } else {
                int width = nested.length;
                if (width == 1) { // a single word is taken as the first name
                    firstName = nested[0];
                    lastName = null;
                } else if (width == 2) {
                    firstName = nested[0];
                    lastName = nested[1];
                } else {
                    // The mirror case: "A B C" with hasMiddle gives first "A", middle "B", last
                    // "C"; without it, four words split two and two.
                    int wdElements;
                    if (hasMiddle) wdElements = 1;
                    else wdElements = nested.length / 2;

                    StringBuilder fst = new StringBuilder();
                    for (int i = 0; i <= wdElements - 1; i++) {
                        fst.append(nested[i]).append(" ");
                    }
                    firstName = fst.toString().trim();

                    // only if has middle name
                    if (hasMiddle) {
                        fst = new StringBuilder();
                        for (int i = 1; i <= nested.length - 2; i++) {
                            fst.append(nested[i]).append(" ");
                        }
                        middleName = fst.toString().trim();

                        wdElements = nested.length - 1;
                    }

                    fst = new StringBuilder();
                    for (int i = wdElements; i <= nested.length - 1; i++) {
                        fst.append(nested[i]).append(" ");
                    }
                    lastName = fst.toString().trim();
                }
            }
        }
    }

    /**
     * Callback used by the restore and security-loading paths.
     */
    public interface ActionListener {
        void onDataChanged();

        void onListChanged();

        default void onRestoreNeeded() {
        }

        /**
         * Runs once the security state of a restored or opened database is loaded.
         */
        default void onLoaded() {
            // By default a finished load is handled as a data change, so implementers need only
            // onDataChanged.
            onDataChanged();
        }
    }

    /**
     * Collects "table.expression AS name" items for query projections; a null table leaves the
     * items unqualified.
     */
    public static class ProjectionBuilder {
        private String table;
        private List<Projection> projections;

        public ProjectionBuilder() {
            this(null);
        }

        public ProjectionBuilder(String table) {
            this.table = table;
            this.projections = new ArrayList<>();
        }

        /**
         * Aliases the column to its own name: table "p" and "Name" give "p.Name AS Name".
         */
        public void addColumn(String column) {
            addColumnAs(column, column);
        }

        public void addColumnAs(String column, String newName) {
            addAliased(table, column, newName);
        }

        public void addAliased(String alias, String column, String newName) {
            this.projections.add(new Projection(alias, column, newName));
        }

        /**
         * Gives "IfNull(p.column,p.backup) AS alias", with no table prefix on the outer
         * expression.
         */
        public void addIfNull(String column, String backup, String alias) {
            this.projections.add(new Projection(null, "IfNull(".concat(qualify(table, column)).concat(",").concat(qualify(table, backup)).concat(")"), alias));
        }

        /**
         * Adds "null AS newName", an empty column.
         */
        public void addNullAs(String newName) {
            this.projections.add(new Projection(null, "null", newName));
        }

        public void addAddressColumns() {
            addColumn("Street");
            addColumn("City");
            addColumn("dbl_NE_Latitude");
            addColumn("dbl_NE_Longitude");
            addColumn("dbl_SW_Latitude");
            addColumn("dbl_SW_Longitude");
        }

        public void addExpression(String expression, String alias) {
            this.projections.add(new Projection(null, expression, alias));
        }

        public void addSumColumn(String column) {
            addSumAs(column, column);
        }

        public void addSumAs(String column, String newName) {
            addSumOf(table, column, newName);
        }

        /**
         * Gives "Sum(alias.column) AS newName", or an unqualified column when alias is null.
         */
        public void addSumOf(String alias, String column, String newName) {
            this.projections.add(new Projection(null, "Sum(".concat(qualify(alias, column)).concat(")"), newName));
        }

        public void addDateColumns() {
            addDateColumnsWith("");
        }

        public void addDateColumnsWith(String suffix) {
            addDateParts(table, suffix);
        }

        /**
         * Adds Year, Month and Day with the suffix, each aliased to its own name.
         */
        public void addDateParts(String alias, String suffix) {
            addAliased(alias, "Year".concat(suffix), "Year".concat(suffix));
            addAliased(alias, "Month".concat(suffix), "Month".concat(suffix));
            addAliased(alias, "Day".concat(suffix), "Day".concat(suffix));
        }

        /**
         * Gives one string per item, in the order added, for the columns argument of query.
         */
        public String[] toArray() {
            List<String> listToMap = new ArrayList<>();
            for (Projection projection : this.projections) {
                listToMap.add(projection.toString());
            }
            return toStringArray(listToMap);
        }

        @Override
        public String toString() {
            StringBuilder query = new StringBuilder();
            for (Projection projection : this.projections) {
                query.append(", ").append(projection.toString());
            }
            return query.substring(1);
        }

        /**
         * The field table holds the constructor's alias argument and alias holds newName.
         */
        public class Projection {
            private String table;
            private String expression;
            private String alias;

            public Projection(String alias, String expression, String newName) {
                this.table = alias;
                this.expression = expression;
                this.alias = newName;
            }

            @Override
            public String toString() {
                StringBuilder result = new StringBuilder();
                if (table != null) {
                    result.append(table).append(".");
                }
                return result.append(expression).append(" AS ").append(alias).substring(0);
            }
        }
    }

    /**
     * showRestoreDialog loads the incoming file, then on OK closes the app database, checks that
     * the file opens as SQLite with the named table, copies it over the database and reloads
     * security. A file loaded from content is deleted afterwards.
     */
    public static class RestoreTask extends IncomingFileLoader {
        private ActionListener callback;
        private String table;

        public RestoreTask(Activity activity, ActionListener callback, String table) {
            super(activity);
            this.callback = callback;
            this.table = table;
        }

        /**
         * Opens the app database through the application and closes it with close. Any deferred
         * backup therefore runs, and the connection is released before the file is replaced.
         */
        private void closeAfterRestore() {
            DatabaseHelper helper = null;
            try {
                helper = ((CommonApplication) activity.getApplicationContext()).openDatabase(activity, false);
            } catch (SQLException e) {
                ErrorHandler.handleError(e, activity);
            } finally {
                if (helper != null) helper.close();
            }
        }

        /**
         * An invalid file shows a message and returns false without touching the current database.
         */
        private boolean restoreFile(File savePath) {
            if (isValidBackup(savePath))
                return DatabaseHelper.restoreFromFile(activity, callback, savePath);
            ErrorHandler.showMessage(activity, ResIdsC.invalidBackup);
            return false;
        }

        /**
         * When hasData() is true the message shows the full data Uri; otherwise it shows the
         * parent folder and name of the Uri's path.
         */
        private String getMessage() {
            if (hasData())
                return DatabaseHelper.buildRestoreMessageText(activity, dataUri.toString());
            else
                return DatabaseHelper.buildRestoreMessage(activity, new File(dataUri.getPath()));
        }

        /**
         * Valid means the file opens read-only and a one-row query on the table succeeds, even
         * with no rows. A missing table or a file that is not SQLite throws and gives false. Both
         * cursor and database are closed.
         */
        private boolean isValidBackup(File file) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = SQLiteDatabase.openDatabase(file.toString(),
                        null, SQLiteDatabase.OPEN_READONLY);
                cursor = db.query(table, new String[]{"_id"}, null, null, null, null, null, "1");
                return cursor != null;
            } catch (Exception e) {
                return false;
            } finally {
                if (cursor != null) cursor.close();
                if (db != null) db.close();
            }
        }

        public void showRestoreDialog() {
            try {
                // A null load or a load without a file ends here without a dialog.
                final LoadedFile loaded = loadFile();
                if (loaded == null || loaded.file == null) return;

                new AlertDialog.Builder(activity)
                        .setIcon(CommonHelper.resolveAttributeResourceId(activity, AttrRes.dialogIcon))
                        .setTitle(ResIdsC.restoreTitle)
                        .setMessage(getMessage())
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                closeAfterRestore();
                                try {
                                    restoreFile(loaded.file);
                                } finally {
                                    // Runs after the restore attempt even when it throws, so a
                                    // file made from content is removed in any case.
                                    if (loaded.fromContent) loaded.file.delete();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } catch (Exception e) {
                ErrorHandler.handleError(e, activity);
            }
        }
    }

    /**
     * Builds an ORDER BY list from the terms in the order added; the constructor's direction
     * applies to every term except those added with addOrderDir.
     */
    public static class QueryBuilder {
        private String table;
        private String direction;
        private List<OrderTerm> orderTerms;

        public QueryBuilder(String table, boolean ascending) {
            this.table = table;
            this.direction = orderSuffix(ascending);
            this.orderTerms = new ArrayList<>();
        }

        private static String orderSuffix(boolean ascending) {
            // Ascending adds nothing, relying on SQL's default order.
            return ascending ? "" : " DESC";
        }

        public void addOrder(String column) {
            addOrderRaw(null, column);
        }

        public void addOrderRaw(String alias, String column) {
            orderTerms.add(new OrderTerm(alias, column, direction));
        }

        public void addOrderDir(String alias, String column, boolean ascending) {
            orderTerms.add(new OrderTerm(alias, column, orderSuffix(ascending)));
        }

        public void addOrderDefault(String suffix) {
            addDateOrder(table, suffix);
        }

        public void addDateOrder(String alias, String suffix) {
            orderTerms.add(new DateOrder(alias, suffix, direction));
        }

        /**
         * preferDefault first orders by Ifnull(Year plus suffix, 9999), so rows without a year
         * sort after dated ones in ascending order and before them in descending order.
         */
        public void addDateOrderSpec(String alias, String suffix, boolean preferDefault) {
            if (preferDefault) {
                StringBuilder ifNull = new StringBuilder();
                ifNull.append("Ifnull(");
                if (!StringUtils.isEmpty(alias)) {
                    ifNull.append(alias).append(".");
                }
                addRawOrder(ifNull.append("Year").append(suffix).append(", 9999)").toString());
            }
            addDateOrder(alias, suffix);
        }

        public void addDateOrderDefault(String suffix, boolean preferDefault) {
            addDateOrderSpec(table, suffix, preferDefault);
        }

        public void addHourOrder(String alias) {
            addHourOrderWith(alias, "");
        }

        /**
         * The date parts with the suffix, then Hour without one.
         */
        public void addHourOrderWith(String alias, String suffix) {
            addDateOrder(alias, suffix);
            addOrderRaw(alias, "Hour");
        }

        public void addNameOrder(Context context, Boolean hasMiddle) {
            addNameOrderWith(context, table, hasMiddle);
        }

        public void addNameOrderWith(Context context, String alias, Boolean hasMiddle) {
            // firstNameFirst is the reverse of the last-name-first preference.
            orderTerms.add(new NameOrder(alias, !isLastNameFirst(context), hasMiddle, direction));
        }

        public void addFirstFirst(Boolean hasMiddle) {
            orderTerms.add(new NameOrder(table, true, hasMiddle, direction));
        }

        public void addLastFirst(Boolean hasMiddle) {
            orderTerms.add(new NameOrder(table, false, hasMiddle, direction));
        }

        /**
         * Orders by month, then day, of the dated columns with this suffix, whatever the year.
         */
        public void addDayMonthOrder(String suffix) {
            addOrderRaw(table, "Month".concat(suffix));
            addOrderRaw(table, "Day".concat(suffix));
        }

        public void addRawOrder(String fieldName) {
            orderTerms.add(new RawOrder(fieldName, direction));
        }

        @Override
        public String toString() {
            // Each term is prefixed with a comma and the first is dropped: QueryBuilder("t",
            // false) with addOrder("Name") gives "Name DESC". With no terms substring(1) throws.
            StringBuilder orderClause = new StringBuilder();
            for (OrderTerm term : orderTerms) {
                orderClause.append(",").append(term.toString());
            }
            return orderClause.substring(1);
        }

        /**
         * Uses the enclosing builder's direction whatever direction was passed in.
         */
        private class RawOrder extends OrderTerm {
            private String text;

            public RawOrder(String text, String direction) {
                super(null, null, direction);
                this.text = text;
            }

            @Override
            public String toString() {
                return text.concat(QueryBuilder.this.direction);
            }
        }

        private class DateOrder extends OrderTerm {
            private String suffix;

            public DateOrder(String prefix, String suffix, String direction) {
                super(prefix, null, direction);
                this.suffix = suffix;
            }

            @Override
            public String toString() {
                return prefix + "Year" + suffix + QueryBuilder.this.direction + "," + prefix + "Month" + suffix
                        + QueryBuilder.this.direction + "," + prefix + "Day" + suffix + QueryBuilder.this.direction;
            }
        }

        private class NameOrder extends OrderTerm {
            private boolean firstNameFirst;
            private Boolean withMiddle;

            public NameOrder(String prefix, boolean firstNameFirst, Boolean withMiddle, String direction) {
                super(prefix, null, direction);
                this.firstNameFirst = firstNameFirst;
                this.withMiddle = withMiddle;
            }

            @Override
            public String toString() {
                StringBuilder query = new StringBuilder();
                if (firstNameFirst) {
                    query.append(prefix).append("FirstName").append(" COLLATE LOCALIZED ").append(QueryBuilder.this.direction).append(",");
                    if (withMiddle) {
                        query.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(QueryBuilder.this.direction).append(",");
                    }
                    query.append(prefix).append("LastName");
                } else {
                    query.append(prefix).append("LastName").append(" COLLATE LOCALIZED ").append(QueryBuilder.this.direction).append(",");
                    if (withMiddle) {
                        query.append(prefix).append("MiddleName").append(" COLLATE LOCALIZED ").append(QueryBuilder.this.direction).append(",");
                    }
                    query.append(prefix).append("FirstName");
                }
                return query.append(" COLLATE LOCALIZED ").append(QueryBuilder.this.direction).toString();
            }
        }

        private class OrderTerm {
            private boolean collateLocalized = false;
            protected String prefix;
            private String expression;
            private String direction;

            public OrderTerm(String prefix, String expression, String direction) {
                // An empty or null prefix becomes "" and any other becomes "alias.", so subclasses
                // can put prefix straight before a column.
                this.prefix = StringUtils.isEmpty(prefix) ? "" : prefix.concat(".");
                this.expression = expression;
                this.direction = direction;
            }

            @Override
            public String toString() {
                // Prefix, expression and direction: ("t", "Name", " DESC") gives "t.Name DESC".
                StringBuilder term = new StringBuilder();
                term.append(prefix).append(expression);
                if (collateLocalized) term.append(" COLLATE LOCALIZED ");
                return term.append(direction).toString();
            }
        }
    }

    /**
     * Extends SQLiteException so it escapes the open call; openDatabase catches it before the
     * general SQLiteException.
     */
    private static class DowngradeException extends SQLiteException {
        public DowngradeException(String error) {
            super(error);
        }
    }

}
