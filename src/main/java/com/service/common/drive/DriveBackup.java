/*
 * Backs up, restores and deletes the app's database in Google Drive's app-data space, and lists
 * ordinary Drive folders for browsing. The backup, restore, delete and preference-refresh calls
 * first check Play services, then authorize by rebuilding the shared drive client with the scope
 * they need. Drive requests run as Callables on one single-thread executor, so they execute in
 * submission order off the caller's thread; uploadFileAndDelete and uploadToDrive are the
 * exceptions, since they block the caller. Results come back through Task listeners, which update
 * a progress dialog, show messages or launch a recovery Intent. Without a network, an upload
 * writes the database to a per-account local file and hands the work to WorkManager.
 */
package com.service.common.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import gms.errors.GoogleApiAvailability;
import com.google.android.gms.standin.PlayServicesStandIn;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.CommonApplication;
import com.service.common.CommonHelper;
import com.service.common.DateUtils;
import com.service.common.FileListFragment;
import com.service.common.AttrRes;
import com.service.common.LayoutRes;
import com.service.common.ResIdsB;
import com.service.common.ResIdsC;
import com.service.common.db.DatabaseHelper;
import com.service.common.file.FileExportUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackup {
    /**
     * A restored file whose description equals this label gets no description line in
     * MediaStatusTask's completion message.
     */
    static String BACKUP_LABEL = "Backup";

    /**
     * Set only by the Activity constructors and null for the Context ones. isActivityFinishing
     * treats null as not finishing, while the download listener, saveDownloaded and
     * startResolution reach through this field.
     */
    Activity activity;
    Context context;
    /**
     * Non-null only after showProgressDialog has run. downloadFile checks it to choose between a
     * progress listener with an OK/Cancel confirmation and restoring straight away.
     */
    ProgressDialog progressDialog;
    /**
     * Account email used for every authorization, for the backup label and for the local backup
     * file name. It is empty when no default account is active, and setAccountAndCheck replaces
     * it.
     */
    private String accountName;
    private Drive drive;
    /**
     * One worker thread, so queued Drive calls run one at a time in submission order. For example,
     * the prune queued on upload success runs after every call queued before it.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Written by uploadBackup and read only when the upload Task completes, so the listeners see
     * the value from the latest uploadBackup call.
     */
    private boolean mSilent;

    /**
     * Handed to DatabaseHelper.restoreFromStream when a downloaded backup is saved. It stays null
     * unless the ActionListener constructor is used.
     */
    private com.service.common.db.DatabaseHelper.ActionListener saveTarget;

    /**
     * Both formats are set by restoreFromDrive before backups are listed, and formatDate relies on
     * them for chooser rows and the completion message.
     */
    private DateFormat dateFormat;
    private DateFormat timeFormat;

    /**
     * Built by setMimeFilter. When null or empty, buildQuery adds no mimeType clause, so every
     * untrashed child of the folder is listed.
     */
    private List<String> mimeTypes;

    /**
     * Takes the default account from preferences, which is empty unless the online-account
     * preference is switched on.
     */
    public DriveBackup(Activity activity) {
        this(activity, getDefaultAccountName(activity));

    }

    /**
     * Chains to the Activity constructor first, then keeps the listener that saveDownloaded passes
     * to the restore.
     */
    public DriveBackup(Activity activity, com.service.common.db.DatabaseHelper.ActionListener saveTarget) {
        this(activity);
        this.saveTarget = saveTarget;
    }

    public DriveBackup(Activity activity, String accountName) {
        this.activity = activity;
        this.context = activity;
        this.accountName = accountName;
    }

    public DriveBackup(Context context) {
        this(context, getDefaultAccountName(context));

    }

    public DriveBackup(Context context, String accountName) {
        this.activity = null;
        this.context = context;
        this.accountName = accountName;
    }

    /**
     * Passes the activity as it stands. An instance built from a Context has a null activity, so
     * it never gets the resolution dialog, only the message.
     */
    private boolean checkPlayServices() {
        return DriveBackup.resolvePlayServices(context, activity);
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return DriveBackup.resolvePlayServices(activity, activity);
    }

    /**
     * Returns true only for status 0. A null GoogleApiAvailability, a missing activity or an
     * unrecoverable status all end at the message below and return false.
     */
    private static boolean resolvePlayServices(Context context, Activity activity) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability != null) {
            int result = googleApiAvailability.getGooglePlayServicesStatus(context);
            if (result == 0)
                return true;
            try {
                // With an Activity and a recoverable result, the dialog from getErrorDialog is shown and the caller
                // still gets false. Any exception here falls through to the alert.
                if (activity != null && googleApiAvailability.isErrorRecoverable(result)) {
                    Dialog dialog = googleApiAvailability.getErrorDialog(activity, result, 1010);
                    dialog.show();
                    return false;
                }
            } catch (Exception e) {
            }
        }
        ErrorHandler.showMessage(context, "Latest version of Google Play Service not found!");
        return false;
    }

    /**
     * Deletes the oldest app-data backups on the executor and yields how many were removed. A
     * failed delete throws, which fails the Task and loses the count.
     */
    private Task<Integer> pruneOldBackups() {
        return Tasks.call(executor, new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                // Keep only the 8 newest backups
                int count = 0;
                FileList fileList = listAppDataFiles();
                // listAppDataFiles orders by modifiedTime ascending, so the first size-minus-8
                // entries are the oldest. For example, 11 backups delete indices 0 to 2 and keep
                // 8; with 8 or fewer the loop never runs and the result is 0.
                for (int x = 0; x < fileList.getFiles().size() - 8; x++) {
                    drive.files().delete(fileList.getFiles().get(x).getId()).execute();
                    count++;
                }
                return count;
            }
        });

    }


    /**
     * Builds a Drive client whose credential carries driveScope for the given account. Any
     * exception is reported and gives false, and drive keeps its previous client because it is
     * assigned only after build succeeds.
     */
    private boolean initDriveService(Account account, String driveScope) {
        try {
            Drive.Builder builder = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(),
                    createCredential(account, driveScope));
            // Each call replaces drive, and queued Callables read the field when they run, so the
            // scope of the latest authorize call governs every later request.
            // The Drive server's address is a setting, so that a stand-in server can serve it.
            String rootUrl = getDriveRootUrl(context);
            if (!StringUtils.isEmpty(rootUrl))
                builder.setRootUrl(rootUrl);
            // The application name is the app's label, resolved from its resource id.
            drive = builder.setApplicationName(context.getString(context.getApplicationInfo().labelRes)).build();
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
            return false;
        }
        return true;
    }

    /**
     * The drive.appdata scope covers only the app's hidden app-data folder, where backups live.
     */
    private boolean authorizeAppData(Account account) {
        return initDriveService(account, "https://www.googleapis.com/auth/drive.appdata");

    }

    /**
     * The drive.readonly scope allows reading the user's Drive files, which the folder browsing
     * through listDriveFiles needs.
     */
    private boolean authorizeReadonly(Account account) {
        return initDriveService(account, "https://www.googleapis.com/auth/drive.readonly");

    }

    /**
     * Deletes every listed app-data file one by one, catching per-file errors so one failure does
     * not stop the rest. For example, 5 files with 2 failures give total 5, deleted 3 and failed
     * 2. Only a failure of the listing itself fails the Task.
     */
    private Task<DeleteResult> deleteAllAppDataFiles() {
        return Tasks.call(executor, new Callable<DeleteResult>() {
            @Override
            public DeleteResult call() throws IOException {
                DeleteResult fr = new DeleteResult();
                fr.deletedCount = 0;
                fr.failedCount = 0;
                fr.totalCount = 0;

                FileList fileList = listAppDataFiles();
                // An empty listing leaves all three counts at 0, which clearBackups reports as
                // nothing to delete.
                if (fileList != null && fileList.getFiles().size() > 0) {
                    fr.totalCount = fileList.getFiles().size();
                    for (File _f : fileList.getFiles()) {
                        try {
                            drive.files().delete(_f.getId()).execute();
                            fr.deletedCount++;
                        } catch (Exception e) {
                            ErrorHandler.logException(e);
                            fr.failedCount++;
                        }
                    }
                }
                return fr;
            }
        });

    }

    /**
     * Buffers the whole file in memory on the executor thread. The MediaHttpDownloader set up on
     * the request by downloadFile controls chunking and progress callbacks while this runs.
     */
    private Task<ByteArrayOutputStream> downloadToStream(Drive.Files.Get request) {
        return Tasks.call(executor, new Callable<ByteArrayOutputStream>() {
            @Override
            public ByteArrayOutputStream call() throws IOException {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                request.executeMediaAndDownloadTo(outputStream);
                // Return outputstream
                return outputStream;
            }
        });

    }

    /**
     * Starts an asynchronous download of file. On success it either restores at once or reveals
     * the dialog's OK button so the user confirms or cancels the restore. When isNetworkAvailable
     * returns false, nothing is queued.
     */
    private void downloadFile(final File file) {
        // The listener is created only when a dialog exists, because its callbacks write progress
        // into progressDialog.
        DownloadProgressListener progressListener = progressDialog != null ?
                new com.service.common.drive.DownloadProgressListener(this, file) : null;
        try {
            if (CommonHelper.isNetworkAvailable(context, true)) {
                final Drive.Files.Get request = drive.files().get(file.getId());
                MediaHttpDownloader downloader = request.getMediaHttpDownloader();
                // Chunk size and listener must be set before the Task is queued, because the
                // downloader reads them when the request executes.
                downloader.setChunkSize(chooseChunkSize(file));
                downloader.setProgressListener(progressListener);
                Task<ByteArrayOutputStream> downloadTask = downloadToStream(request);
                downloadTask.addOnSuccessListener(new OnSuccessListener<ByteArrayOutputStream>() {
                    @Override
                    public void onSuccess(final ByteArrayOutputStream stream) {
                        // Without a dialog the restore starts immediately, with no confirmation
                        // step.
                        if (progressDialog == null) {
                            saveDownloaded(stream);
                        } else {
                            Button okButton = progressDialog.getButton(Dialog.BUTTON_POSITIVE);
                            okButton.setVisibility(View.VISIBLE);
                            // The handler is set on the Button itself, so the click no longer
                            // dismisses the dialog on its own before saveDownloaded runs;
                            // dismissProgress closes it afterwards.
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    saveDownloaded(stream);
                                    dismissProgress();
                                }
                            });

                            // Cancel is replaced in the same way: it closes the buffered stream,
                            // dropping the downloaded data, and then dismisses.
                            Button cancelButton = progressDialog.getButton(Dialog.BUTTON_NEGATIVE);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    FileExportUtils.closeQuietly(stream);
                                    dismissProgress();
                                }
                            });
                        }
                    }
                });


                // A failed download closes the dialog and reports the error. It never reaches the
                // OK/Cancel step.
                downloadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Handle error
                        dismissProgress();
                        ErrorHandler.handleError(e, context);
                    }
                });
            }

        } catch (Exception e) {
            dismissProgress();
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Lists at most one app-data file id as a cheap access probe. refreshPreference treats any
     * successful result, even an empty one, as access granted.
     */
    private Task<FileList> fetchLatestAppDataFile() {
        return Tasks.call(executor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {
                return drive.files().list().setSpaces("appDataFolder")
                        .setFields("files(id)")
                        .setPageSize(1)
                        .execute();
            }
        });

    }

    /**
     * Fetches up to 8 app-data backups, newest first, with the fields that the chooser rows and
     * the completion message display.
     */
    private Task<FileList> listAppDataBackups() {
        return Tasks.call(executor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {
                return drive.files().list().setSpaces("appDataFolder")
                        .setFields("files(id, description,size,modifiedTime)")
                        .setPageSize(8)
                        .setOrderBy("modifiedTime desc")
                        .execute();
            }
        });

    }

    // Smaller files are downloaded in several chunks so the progress bar moves
    private int chooseChunkSize(File file) {
        long sz = file.getSize();
        int chunkSize = 33554432;
        // Up to 104857.6 bytes the fixed 33554432 chunk is used, so the file arrives in a single
        // request.
        if (sz <= 104857.6) {
            return chunkSize;
        }
        // Each tier divides by a larger count and adds a small amount so that the pieces cover the
        // file. For example, 400,000 bytes gives 200,001, which is two chunks, and 3,000,000 bytes
        // gives 750,003, which is four.
        if (sz <= 524288.0) {
            return (int) (sz / 2L) + 1;
        }
        if (sz <= 2097152L) {
            return (int) (sz / 3L) + 2;
        }
        if (sz <= 5242880L) {
            return (int) (sz / 4L) + 3;
        }
        if (sz <= 10485760L) {
            return (int) (sz / 5L) + 4;
        }
        if (sz <= 11534336L) {
            return (int) (sz / 6L) + 5;
        }
        // Sizes from 11534336 up to just below 33554432 split into seven pieces. From 33554432 up
        // the fixed chunk applies, so 40,000,000 bytes takes two chunks.
        return sz < 33554432L ? (int) (sz / 7L) + 6 : chunkSize;
    }

    /**
     * Builds an OAuth2 credential limited to the single driveScope and pins it to account, so
     * tokens are requested for that account when Drive requests execute.
     */
    private GoogleAccountCredential createCredential(Account account, String driveScope) {
        // GoogleAccountCredential.usingOAuth2, or the host's stand-in for Play services' tokens.
        GoogleAccountCredential credential = PlayServicesStandIn.usingOAuth2(
                context, Collections.singleton(driveScope));
        credential.setSelectedAccount(account);
        return credential;
    }

    /**
     * Android's Account constructor throws IllegalArgumentException for an empty name, so callers
     * need a non-empty accountName.
     */
    private Account getAccount() {
        return new Account(accountName, "com.google");

    }

    /**
     * Returns the stored account only when prefDBOnlineAccountDefault is true. Otherwise, or when
     * prefAccounDefault is unset, the result is the empty string.
     */
    public static String getDefaultAccountName(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isActive = preferences.getBoolean("prefDBOnlineAccountDefault", false);
        return isActive ? preferences.getString("prefAccounDefault", "") : "";
    }

    /**
     * The Drive server's root URL: the preference "prefDriveRootUrl", else the system property
     * "drive.rootUrl". Empty keeps the library's own (Google's server).
     */
    static String getDriveRootUrl(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The system property serves only as the preference's default, so any stored preference
        // wins, even an empty one.
        return preferences.getString("prefDriveRootUrl", System.getProperty("drive.rootUrl", ""));
    }

    /**
     * Lists the children of a Drive folder, folders first and then by name, and wraps them as
     * FileEntry rows for FileListFragment. A header-based entry and a load-more entry are added
     * where they apply.
     */
    private Task<PageResult> listFiles(
            final FileListFragment.FileEntry header, final String folderId, final String pageToken, final boolean paging) {
        return Tasks.call(executor, new Callable<PageResult>() {
            @Override
            public PageResult call() throws IOException {
                // Retrieve a page of Files.
                Drive.Files.List query = drive.files().list().setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
                        .setQ(buildQuery(folderId))
                        .setOrderBy("folder, name");
                // Without paging, neither a page size nor a token is set, and nextPageToken stays
                // null in the result.
                if (paging) {
                    query.setPageSize(100);
                    if (pageToken != null) {
                        query.setPageToken(pageToken);
                    }
                }
                FileList result = query.execute();
                // Wrap as FileEntry...
                PageResult pageResult = new PageResult();
                pageResult.files = new ArrayList<>();

                // An entry copied from header leads the first page of every folder except root.
                // Later pages, identified by a non-null token, skip it so it appears only once.
                if (!paging || pageToken == null)
                    if (!StringUtils.areEqual(folderId, "root"))
                        pageResult.files.add(new FileListFragment.FileEntry(header));

                if (paging)
                    pageResult.nextPageToken = result.getNextPageToken();
                for (File f : result.getFiles()) {
                    long size = 0;
                    // Entries whose metadata carries no size are listed with size 0.
                    if (f.getSize() != null)
                        size = f.getSize();
                    pageResult.files.add(new FileListFragment.FileEntry(
                            f.getId(), f.getName(), f.getModifiedTime().getValue(),
                            size,
                            StringUtils.areEqual(f.getMimeType(), "application/vnd.google-apps.folder"), header));
                }
                // Handle Next Page
                if (paging && result.getFiles().size() == 100)
                    pageResult.files.add(new FileListFragment.FileEntry(header, true));

                return pageResult;
            }
        });
    }

    /**
     * Synchronous listing of app-data file ids, oldest first, called only from executor Callables.
     * It sets no page size and reads no page token, so it returns only the first page.
     */
    private FileList listAppDataFiles() throws IOException {
        return drive.files().list().setSpaces("appDataFolder")
                .setFields("files(id)")
                .setOrderBy("modifiedTime")
                .execute();
    }

    /**
     * Builds the search string for untrashed children of folderId. With a type filter, folders are
     * still let through so navigation works. For example, folder root with [application/pdf] gives
     * trashed=false and 'root' in parents and (mimeType='application/vnd.google-apps.folder' or
     * mimeType = 'application/pdf').
     */
    private String buildQuery(String folderId) {

        StringBuilder query = new StringBuilder();
        query.append(" trashed=false ");
        query.append(" and '").append(folderId).append("' in parents");

        if (mimeTypes != null && mimeTypes.size() > 0) {
            query.append(" and (mimeType='");
            query.append("application/vnd.google-apps.folder");
            query.append("'");

            for (String mimeType : mimeTypes) {
                query.append(" or mimeType = '");
                query.append(mimeType);
                query.append("'");
            }

            query.append(")");
        }

        return query.toString();
    }

    //******************** Format Helpers Section
    final String formatDate(final DateTime dt, final boolean withSpaces) {
        // Converts the Drive DateTime's epoch milliseconds to a Date, using the formats that
        // restoreFromDrive set up earlier.
        return formatDateTime(new Date(dt.getValue()), withSpaces);
    }

    private String formatDateTime(final Date dt, final boolean withSpaces) {
        // With withSpaces, as in the chooser rows, date and time are joined by a bullet between
        // double spaces. Without it, as in the completion message, they are joined by a comma and
        // two spaces.
        return withSpaces ? dateFormat.format(dt).concat("  •  ").concat(timeFormat.format(dt))
                : dateFormat.format(dt).concat(",  ").concat(timeFormat.format(dt));
    }

    /**
     * Does nothing when there is no dialog or it is already hidden, and skips dismissing while the
     * activity is finishing. The progressDialog field keeps its reference either way.
     */
    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            if (!isActivityFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Counts filled in by deleteAllAppDataFiles. Once its loop ends, deleted plus failed equals
     * total.
     */
    private class DeleteResult {
        int deletedCount;
        int failedCount;
        int totalCount;
    }

    /**
     * One listing step for the UI. nextPageToken is null without paging or on the last page, and
     * files already includes any header and load-more rows.
     */
    public class PageResult {
        public String nextPageToken;
        public List<FileListFragment.FileEntry> files;
    }

    /**
     * Restores the database from the buffered bytes through DatabaseHelper with saveTarget. The
     * stream is closed only after the restore returns, and any error is reported instead.
     */
    private void saveDownloaded(ByteArrayOutputStream stream) {
        try {
            DatabaseHelper.restoreFromStream(activity, saveTarget, stream);
            FileExportUtils.closeQuietly(stream);
        } catch (Exception e) {
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Calls signOut before building the Intent, so the account picker is offered again rather than
     * the last account being reused. Requesting the email lets getAccountEmail read it later.
     */
    private static Intent buildSignInIntent(Context context, String driveScope) {
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        builder.requestScopes(new Scope(driveScope));
        builder.requestEmail();
        GoogleSignInClient client = GoogleSignIn.getClient(context, builder.build());
        client.signOut();
        return client.getSignInIntent();
    }

    /**
     * Requests the app-data scope used by backup, restore, delete and refreshPreference.
     */
    public static Intent getSignInIntentAppData(Context context) {
        return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.appdata");
    }

    /**
     * Requests the read-only scope that checkReadonlyAccess and setAccountAndCheck authorize with.
     */
    public static Intent getSignInIntentReadonly(Context context) {
        return buildSignInIntent(context, "https://www.googleapis.com/auth/drive.readonly");
    }

    /**
     * Launches the Intent from gre.getIntent() for a result; needs a non-null activity.
     */
    private void startResolution(UserRecoverableAuthIOException gre, int REQUEST_CODE_RESOLUTION) {
        activity.startActivityForResult(gre.getIntent(), REQUEST_CODE_RESOLUTION);
    }


    /**
     * Stored as the description of each newly created backup, so the chooser shows which device
     * made it.
     */
    private String deviceName() {
        return Build.BRAND.concat(" - ").concat(Build.MODEL);
    }

    private boolean isActivityFinishing() {
        if (activity == null)
            return false;
        else
            return activity.isFinishing();
    }

    /**
     * Wraps accountName in a fixed prefix and parentheses for the upload-success and
     * restore-failure messages.
     */
    private String getBackupLabel() {
        return "My App Drive (".

                concat(accountName)

                .

                        concat(")");
    }

    /**
     * The Task returned by getSignedInAccountFromIntent has already finished, so isSuccessful can
     * be checked immediately. The failure listener logs and reports the error on its own.
     */
    public static String getAccountEmail(Context context, Intent data) {

        Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
        getAccountTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.e("ContentValues", "Unable to sign in.", e);
                ErrorHandler.handleError(e, context);
            }

        });
        // A failed sign-in or a null account gives a null email.
        if (!getAccountTask.isSuccessful())
            return null;
        GoogleSignInAccount acc = getAccountTask.getResult();
        return acc == null ? null : acc.getEmail();
    }

    /**
     * Replaces any earlier dialog, then shows a non-cancelable bar from 0 to 100 whose OK button
     * stays hidden until downloadFile's success listener reveals it.
     */
    private void showProgressDialog() {
        dismissProgress();

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setIcon(CommonHelper.resolveAttributeResourceId(context, AttrRes.dialogIcon));
        progressDialog.setTitle(ResIdsC.drive_confirm_restore_Set1);
        progressDialog.setMessage(context.getString(ResIdsC.drive_progress_message_1));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        // OK gets no listener here; downloadFile later attaches a click handler directly to the
        // Button.
        progressDialog.setButton(Dialog.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        progressDialog.setButton(Dialog.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                    }
                });

        progressDialog.show();
        // getButton returns the button only once the dialog has been shown, so hiding it has to
        // come after show.
        progressDialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Builds the upload error text in order of preference: a storage-quota message when the first
     * error reason is storageQuotaExceeded, then the server's message field, then the exception
     * message. The check_network text is prefixed to whichever is chosen.
     */
    private void showError(Exception ex) {
        String errorMessage = null;
        if (ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails() != null) {
            GoogleJsonResponseException httpEx = (GoogleJsonResponseException) ex;

            List<GoogleJsonError.ErrorInfo> errors = httpEx.getDetails().getErrors();
            if (errors.size() > 0 && errors.get(0).get("reason").equals("storageQuotaExceeded")) {

                errorMessage = StringUtils.joinResources(context, ResIdsC.drive_google_message,
                        ResIdsC.drive_backup_space_msg);
            } else {
                // When the reason is anything else, the top-level message of the error details is
                // used, but only if it is a String.
                Object err = httpEx.getDetails().get("message");
                if (err instanceof String) {
                    errorMessage = (String) err;
                }
            }
        }
        // Falls back to the exception's own message when no detail gave text, which includes every
        // error that is not a GoogleJsonResponseException.
        if (StringUtils.isEmpty(errorMessage)) {
            errorMessage = ex.getMessage();
        }
        ErrorHandler.showMessage(context, StringUtils.join(StringUtils.getString(context, ResIdsC.check_network), errorMessage));
    }

    /**
     * Writes the database to the per-account local file now, then queues an UploadWorker that runs
     * once a network is connected.
     */
    private void scheduleDeferredUpload() {
        DatabaseHelper.backupToFile(context, true, false, getLocalBackupFile());
        enqueueUploadWork();
    }

    /**
     * Leaves the checked state untouched; only setPreferenceOn checks the box. Both re-enable the
     * preference and set the same summary for the unchecked state.
     */
    private void setPreferenceOff(final CheckBoxPreference preference) {
        preference.setEnabled(true);
        preference.setSummaryOff(ResIdsC.drive_backup_required_Set1);
    }

    private void setPreferenceOn(final CheckBoxPreference preference) {
        preference.setEnabled(true);
        preference.setChecked(true);
        preference.setSummaryOff(ResIdsC.drive_backup_required_Set1);
    }

    /**
     * Each call enqueues a new, independent request, so several offline uploads queue several
     * workers.
     */
    private void enqueueUploadWork() {
        Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = constraintsBuilder.build();

        OneTimeWorkRequest.Builder uploadWorkRequestBuilder = new OneTimeWorkRequest.Builder(com.service.common.drive.UploadWorker.class);
        uploadWorkRequestBuilder.setConstraints(constraints);
        OneTimeWorkRequest request = uploadWorkRequestBuilder.build();
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Shows the given backups with their description on the first line and date and size on the
     * second. Picking one starts downloadFile, while cancel only closes the progress dialog.
     */
    private void showBackupChooser(final List<File> files) {
        ArrayAdapter<File> adapter = new ArrayAdapter<File>(
                context, LayoutRes.backup_list_item, android.R.id.text1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or recycles backup_list_item and fills text1 with the
                // File's toString, which the next lines overwrite.
                View itemView = super.getView(position, convertView, parent);

                TextView text1 = (TextView) itemView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) itemView.findViewById(android.R.id.text2);

                File file = files.get(position);
                text1.setText(file.getDescription());

                final StringBuilder fileInfo = new StringBuilder(formatDate(file.getModifiedTime(), true))
                        .append("   (")
                        .append(FileExportUtils.formatFileSize(file.getSize(), true))
                        .append(")");

                text2.setText(fileInfo);
                return itemView;
            }
        };

        new AlertDialog.Builder(context)
                .setIcon(CommonHelper.resolveAttributeResourceId(context, AttrRes.dialogIcon))
                .setTitle(ResIdsC.drive_confirm_restore_Set1)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Selecting an item closes the chooser, as list dialogs do, while the
                        // progress dialog stays open for the download.
                        downloadFile(files.get(which));
                    }
                })
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissProgress();
                    }
                })
                .show();
    }

    /**
     * Runs only when Play services, the network and app-data authorization all pass, then deletes
     * every listed backup. The outcome is reported as none found, all deleted, all failed, or a
     * partial message carrying the failed count.
     */
    public void clearBackups() {
        try {
            if (checkPlayServices() && CommonHelper.isNetworkAvailable(context, true) && authorizeAppData(getAccount())) {
                ErrorHandler.showMessage(context, ResIdsC.drive_delete_all_started_Set0);
                Task<DeleteResult> task = deleteAllAppDataFiles();
                task.addOnSuccessListener(new OnSuccessListener<DeleteResult>() {
                    @Override
                    public void onSuccess(DeleteResult result) {
                        if (result.totalCount == 0) {
                            ErrorHandler.showMessage(context, ResIdsC.drive_no_backups_to_delete);
                        } else {
                            if (result.deletedCount == result.totalCount) {
                                ErrorHandler.showMessage(context, ResIdsC.drive_success_delete_all_Set0);
                            } else if (result.failedCount == result.totalCount) {
                                ErrorHandler.showMessage(context, ResIdsC.drive_all_delete_fail);
                            } else {
                                String attachementSizeError = context.getString(ResIdsC.drive_files_delete_fail_Set0);
                                // getQuantityString picks the plural form from failedCount and
                                // also formats the number in; for example, 2 failures out of 5
                                // leads to the partial message showing 2.
                                String res = context.getResources().getQuantityString(ResIdsB.file_attachement_count_failed, result.failedCount, result.failedCount);
                                ErrorHandler.showLongMessage(context, StringUtils.join(attachementSizeError, res));
                            }
                        }
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        ErrorHandler.handleError(e, context);
                    }
                });

            }
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        }
    }

    /**
     * Only builds the client and makes no request, so true means the client was created, not that
     * access was granted.
     */
    public boolean checkReadonlyAccess() {
        return authorizeReadonly(getAccount());
    }

    /**
     * Changes accountName before rebuilding, so the readonly client and every later call use the
     * new account. The field stays changed even when the check returns false.
     */
    public boolean setAccountAndCheck(final String email) {
        accountName = email;
        //New Account, check again!
        return checkReadonlyAccess();
    }

    /**
     * Probes app-data access asynchronously: success checks the box, while failure applies
     * setPreferenceOff and either starts recovery or reports. When a precondition fails or an
     * exception is thrown, setPreferenceOff is applied at once below.
     */
    public void refreshPreference(final CheckBoxPreference checkBoxPreference) {
        try {
            if (checkPlayServices() && CommonHelper.isNetworkAvailable(context, true) && authorizeAppData(getAccount())) {
                Task<FileList> task = fetchLatestAppDataFile();
                task.addOnSuccessListener(new OnSuccessListener<FileList>() {
                    @Override
                    public void onSuccess(FileList fileList) {
                        setPreferenceOn(checkBoxPreference);
                    }
                });

                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        setPreferenceOff(checkBoxPreference);
                        handleUserRecovery(e, 1009);
                    }
                });
                // Returning here leaves the preference to the listeners. The call below covers
                // only the paths that never queued the probe.
                return;
            }
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        }

        setPreferenceOff(checkBoxPreference);
    }

    public java.io.File getLocalBackupFile() {
        // The name comes from the part of accountName before the first @: x@y gives backup@x in
        // the app's files dir, and an empty name gives backup@.
        String name = "backup@".concat(accountName.split("@")[0]);
        return new java.io.File(context.getFilesDir(), name);
    }

    /**
     * Uses whatever client the last authorize call built, on the shared executor. The Task fails
     * if drive was never set, so checkReadonlyAccess or setAccountAndCheck comes first.
     */
    public Task<PageResult> listDriveFiles(FileListFragment.FileEntry header,
                                            String folderId, String pageToken, boolean paging) {
        return listFiles(header, folderId, pageToken, paging);
    }

    /**
     * Exceptions of type UserRecoverableAuthIOException start their recovery Intent; anything else is reported.
     */
    public void handleUserRecovery(Exception e, int requestCode) {
        if (e instanceof UserRecoverableAuthIOException) {
            UserRecoverableAuthIOException gre = (UserRecoverableAuthIOException) e;
            startResolution(gre, requestCode);
        } else {
            ErrorHandler.handleError(e, context);
        }
    }

    /**
     * Shows the progress dialog before listing backups.
     */
    public void restoreFromDrive() {
        restoreFromDrive(true);
    }

    /**
     * Rebuilds the list from scratch on each call, one flag bit per type group. For example,
     * extType 10 (bits 2 and 8) allows the six image types plus PDF. Zero, or bit 1 alone, leaves
     * the list empty, so buildQuery applies no type filter.
     */
    public void setMimeFilter(int extType) {
        mimeTypes = new ArrayList<String>();
        //1.Image
        if ((extType & 2) == 2) {
            mimeTypes.add("image/jpeg");
            mimeTypes.add("image/png");
            mimeTypes.add("image/gif");
            mimeTypes.add("image/bmp");
            mimeTypes.add("image/jpg");
            mimeTypes.add("image/webp");
        }
        //2. XLS
        if ((extType & 64) == 64) {
            mimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        //3. Exel
        if ((extType & 4) == 4) {
            mimeTypes.add("application/vnd.ms-excel");
        }
        //4. PDF
        if ((extType & 8) == 8) {
            mimeTypes.add("application/pdf");
        }
        //5. KML
        if ((extType & 16) == 16) {
            mimeTypes.add("application/vnd.google-earth.kml+xml");
        }
        //6. DAT
        if ((extType & 32) == 32) {
            mimeTypes.add("text/dat");
            mimeTypes.add("application/octet-stream");
        }
    }

    /**
     * With a network, optionally shows the progress dialog, authorizes for app data, and lists
     * recent backups. No backups reports a failure, several open the chooser, and exactly one is
     * downloaded directly.
     */
    public void restoreFromDrive(boolean showConfirmDialog) {
        try {
            boolean isNetworkOk = checkPlayServices() && CommonHelper.isNetworkAvailable(context, true);
            if (isNetworkOk) {
                if (showConfirmDialog) {
                    showProgressDialog();
                }
                if (authorizeAppData(getAccount())) {
                    // The formats are set before the listing is queued, because both the chooser
                    // rows and the completion message format dates through them.
                    dateFormat = DateUtils.getDateFormat(context);
                    timeFormat = android.text.format.DateFormat.getTimeFormat(context);
                    Task<FileList> task = listAppDataBackups();
                    task.addOnSuccessListener(new OnSuccessListener<FileList>() {
                        @Override
                        public void onSuccess(FileList fileList) {

                            if (fileList == null || fileList.getFiles().size() == 0) {
                                String errorMessage = StringUtils.joinLines(context.getString(ResIdsC.drive_database_restore_failed),
                                        getBackupLabel(), context.getString(ResIdsC.drive_failed_reason_Set1));
                                ErrorHandler.showMessage(context, errorMessage);
                                dismissProgress();
                            } else if (fileList.getFiles().size() > 1) {
                                showBackupChooser(fileList.getFiles());
                            } else {
                                downloadFile(fileList.getFiles().get(0));
                            }
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            dismissProgress();
                            handleUserRecovery(e, 1007);
                        }
                    });
                }

            }
        } catch (Exception ex) {
            ErrorHandler.handleError(ex, context);
        }
    }

    /**
     * Does nothing without Play services. Without a network, the backup is written locally and
     * passed to WorkManager; otherwise it is created and uploaded on the executor. On success the
     * per-account local file is deleted, a message is shown unless silent, and a prune is queued.
     */
    public void uploadBackup(boolean silent) {
        if (checkPlayServices()) {
            mSilent = silent;
            if (CommonHelper.isNetworkAvailable(context, false)) {
                if (authorizeAppData(getAccount())) {
                    Task<File> task = uploadLocalBackup();
                    task.addOnSuccessListener(new OnSuccessListener<File>() {
                        @Override
                        public void onSuccess(File data) {
                            Log.i("ContentValues", "Backup drive Success!");
                            // getLocalBackupFile is the per-account file written by
                            // scheduleDeferredUpload. The file uploaded here came from
                            // DatabaseHelper.getDefaultBackupFile.
                            FileExportUtils.deleteFile(context, getLocalBackupFile());
                            if (!mSilent)
                                ErrorHandler.showLongMessage(context, StringUtils.join(context.getString(ResIdsC.drive_database_backup_success), getBackupLabel()));

                            // The prune is queued after this upload on the same executor, and its
                            // result and errors are not observed.
                            pruneOldBackups();
                        }
                    });

                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            // Authorization problems prompt for consent when not silent. When
                            // silent, they show the error and store false in
                            // prefDBOnlineBackupAuto, using a synchronous commit.
                            if (!(e instanceof UserRecoverableAuthIOException)) {
                                ErrorHandler.logException(e);
                                showError(e);
                            } else {
                                if (!mSilent) {
                                    startResolution((UserRecoverableAuthIOException) e, 1006);
                                } else {
                                    ErrorHandler.showLongMessage(context, StringUtils.join(context.getString(ResIdsC.please_activate_backup_error_1), e.getMessage()));
                                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                    edit.putBoolean("prefDBOnlineBackupAuto", false);
                                    edit.commit();
                                }
                            }
                        }
                    });
                }
            } else {
                scheduleDeferredUpload();
            }
        }
    }

    /**
     * Uploads synchronously on the calling thread, so Android forbids calling it on the main
     * thread. The file is deleted only after uploadToDrive returns. Returns false when Play
     * services or authorization fail or an IOException occurs; other exceptions propagate.
     */
    public boolean uploadFileAndDelete(java.io.File file) {
        try {
            Log.w("ContentValues", "uploadBackup: ***************************************");
            if (checkPlayServices() && authorizeAppData(getAccount())) {
                uploadToDrive(file);
                Log.w("ContentValues", "deleteFile : ***************************************");
                FileExportUtils.deleteFile(context, file);
                return true;
            }
        } catch (IOException ioe) {
            Log.w("ContentValues", "uploadBackup: " + ioe.getMessage());
            ErrorHandler.logException(ioe);
        }
        return false;
    }

    /**
     * Writes the database to the default backup file and uploads it, both steps on the executor
     * thread.
     */
    private Task<File> uploadLocalBackup() {
        return Tasks.call(executor, new Callable<File>() {
            @Override
            public File call() throws IOException {
                java.io.File backupFile = DatabaseHelper.getDefaultBackupFile(context);
                DatabaseHelper.backupToFile(context, true, false, backupFile);
                return uploadToDrive(backupFile);
            }
        });

    }

    /**
     * Looks for the newest app-data file modified since the current 3-hour block began. If one
     * exists, its content and modified time are overwritten in place; otherwise a new file is
     * created in appDataFolder, named after the local file and described with the device. This
     * blocks the calling thread.
     */
    public File uploadToDrive(java.io.File backupFile) throws IOException {
        // A backup made within the same 3-hour window replaces the existing one
        final long intervals = AlarmManager.INTERVAL_HOUR * 3;
        // Integer division floors the time to a multiple of 10,800,000 ms since the epoch, so
        // blocks start at 00:00, 03:00, 06:00 and so on, UTC. An upload at 10:40 UTC therefore
        // matches backups modified from 09:00 on.
        final DateTime bestTime = new DateTime((System.currentTimeMillis() / intervals) * intervals);
        FileList backups = drive.files().list().setSpaces("appDataFolder")
                .setFields("files(id, description,size,modifiedTime)")
                .setPageSize(1)
                .setQ("modifiedTime >= '".concat(bestTime.toStringRfc3339()).concat("'"))
                .setOrderBy("modifiedTime desc")
                .execute();

        // File's content.
        CommonApplication app = (CommonApplication) context.getApplicationContext();
        String dbName = app.getDatabaseName();
        // The MIME type is built from the database name, so a database named x is uploaded as
        // application/x.
        String fileType = "application/".concat(dbName);
        FileContent mediaContent = new FileContent(fileType, backupFile);
        File fileMetadata = null;
        AbstractGoogleClientRequest<File> action = null;

        if (backups.getFiles().size() == 0) {
            fileMetadata = new File();
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));
            fileMetadata.setName(backupFile.getName());
            fileMetadata.setDescription(deviceName());
            action = drive.files().create(fileMetadata, mediaContent);
        } else {
            File existedFile = backups.getFiles().get(0);
            fileMetadata = new File();
            // The update metadata carries only a new modified time, so the replaced backup keeps
            // its name, parents and description.
            fileMetadata.setModifiedTime(new DateTime(System.currentTimeMillis()));
            action = drive.files().update(existedFile.getId(), fileMetadata, mediaContent);
        }

        // Blocking call. An IOException propagates to the caller, and in uploadLocalBackup it
        // fails the Task.
        return (File) action.execute();
    }

}
