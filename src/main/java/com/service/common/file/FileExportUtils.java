package com.service.common.file;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import app.export2.CellVisitor;
import app.export2.CursorRow;
import app.export2.Workbook;
import app.export2.Workbook.CellFormat;
import app.export2.Workbook.Color;
import app.export2.Workbook.Font;
import app.export2.Workbook.Sheet;

import lib.common.util.ErrorHandler;
import lib.common.util.StringUtils;

import com.service.common.CommonApplication;
import com.service.common.CommonHelper;
import com.service.common.CursorColumnTypes;
import com.service.common.DateUtils.CalendarDate;
import com.service.common.DrawableRes;
import com.service.common.ResIdsC;
import com.service.common.db.IdCursorAdapter;
import com.service.common.notification.NotificationHelper;
import com.service.common.notification.NotificationHelper.NotificationActionWrapper;
import com.service.common.notification.NotificationHelper.NotificationBuilderWrapper;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * File utilities: naming, copying, sharing and exporting files and tables to Excel spreadsheets.
 */
public class FileExportUtils {

    /**
     * Return a File containing the given basename and file extension, within the given folder.
     */
    public static File buildFileIn (File folder, String basename, String ext) {
        // The base name is sanitized before the extension is appended, so the extension keeps its
        // dot.
        String s = sanitizeFileName (basename).concat (ext);
        return new File (folder, s);
    }

    /**
     * Return a File containing the given basename and file extension, within the given folder.
     */
    public static File buildFileAt (String folderName, String basename, String ext) {
        String s = sanitizeFileName (basename).concat (ext);
        return new File (folderName, s);
    }

    /**
     * Return a sanitized version of the given string, sanitized for use in a filename.
     */
    public static String sanitizeFileName (String s) {
        // The dot is among the removed characters, so "report.v2" becomes "reportv2". Callers add
        // the extension after sanitizing, so its own dot survives. Underscores are not removed, so
        // names built by buildSuffixedName keep them. A null string throws NullPointerException.
        final String[] BAD_CHARS = new String[] {"|", "\\", "?", "*", "<", "\"", "/", ":", ">", ";", ",", ".", "=", "+"};
        for (String bad : BAD_CHARS) {
            s = s.replace (bad, "");
        }
        return s;
    }

    /**
     * Return a File containing the given basename, in folder referenced by the given file.
     * The returned file is for a PDF document, and is sanitized.
     */
    public static File pdfFileIn (File folder, String basename) {
        return buildFileIn (folder, basename, ".pdf");
    }

    /**
     * Return a File containing the given path and basename, within the given folder.
     */
    public static File pdfFileAt (String folder, String basename) {
        return buildFileAt (folder, basename, ".pdf");
    }

    /**
     * Open the given spreadsheet file with an application chosen by the user.  Provide a 'title'
     * to be used in the chooser dialog.
     */
    public static void openFile (File file, Activity activity, String title) {
        try {
            if ((file != null) && file.exists()) {
                Intent intent = new Intent (Intent.ACTION_VIEW);
                String mimeType;
                // The MIME type always comes from the "xls" extension, whatever the actual file's
                // name.
                mimeType = "xls";
                String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension (mimeType);
                Uri type_uri = getFileUri (activity, file);
                intent.setDataAndType (type_uri, type);
                int flags = 0;
                flags |= Intent.FLAG_GRANT_READ_URI_PERMISSION;
                intent.setFlags (flags);
                Intent destIntent = Intent.createChooser (intent, title);
                activity.startActivity (destIntent);
            } else {
                ErrorHandler.showMessage (activity, ResIdsC.fileMissing);
            }
        } catch (Exception e) {
            ErrorHandler.handleError (e, activity);
        }
    }

    private static void scanMediaFile (Activity activity, File file, String mediaType) {
        if (file != null) {
            try {
                final String[] files = { file.toString() };
                final String[] types = { mediaType };
                // With a null callback there is no notice when scanning finishes.
                MediaScannerConnection.scanFile (activity, files, types, null);
            } catch (Exception e) {
                ErrorHandler.handleError (e, activity);
            }
        }
    }

    /**
     * Let the media scanner add the given file as a PDF document.
     */
    public static void scanPdfFile (Activity activity, File file) {
        scanMediaFile (activity, file, "application/pdf");
    }

    /**
     * Close the given Closeable object.  Any exception will be suppressed.
     */
    public static void closeQuietly (Closeable closeable) {
        // A null Closeable is accepted. Any Throwable from close, including an Error, is
        // swallowed.
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable t) {
            // Ignore.
        }
    }

    /**
     * Return the characters after the final '.' in the given File name in lower case, or ""
     * if there is no '.' in the file.
     */
    public static String getFileExtension (String filename) {
        // Only the last dot counts: "archive.tar.GZ" gives "gz" and ".hidden" gives "hidden". A
        // null name throws NullPointerException.
        int index = filename.lastIndexOf ((int) '.');
        if (index >= 0) {
            return filename.substring (index + 1).toLowerCase();
        } else {
            return "";
        }
    }

    /**
     * Return the root of the files storage folder for an application.
     */
    public static File getExternalFilesRoot (Context context) {
        File root;
        final int min_version = 8; // Android 2.2
        // Version 8 is Android 2.2, where app-specific external file folders first became
        // available.
        if (CommonHelper.getSdkVersion() >= min_version) {
            root = StorageDirs.getAppFilesDir (context);
        } else {
            root = ExternalStorageDirs.getServiceFolder (context);
        }
        return root;
    }

    /**
     * Return the String path to filename minus the file extension.
     */
    public static String stripFileExtension (String filename) {
        String stripped;
        // Only the last extension is removed, so "a.b.c" gives "a.b".
        final int index = filename.lastIndexOf ((int) '.');
        if (index >= 0) {
            stripped = filename.substring (0, index);
        } else {
            stripped = filename;
        }
        return stripped;
    }

    /**
     * Return the parent folder for the given path.  The given path can be to a file or a folder.
     *
     * @param path  String path to a file or a folder.
     * @return  String folder containing the path, or null if the path is blank.
     */
    public static String getParentPath (String path) {
        String folder = null;
        if (!StringUtils.isBlank (path)) {
            File file = new File (path);
            // Anything that is not an existing regular file counts as a folder, including a path
            // that does not exist, and its own absolute path is returned.
            if (file.isFile()) {
                folder = file.getParent();
            } else {
                folder = file.getAbsolutePath();
            }
        }
        return folder;
    }

    /**
     * Return the name of the parent (folder) and given file, separated by a "/".
     * The return value is suitable for use by an end user as a file name in a message.
     *
     * @param file  File to return names for.
     * @return  String parent folder and filename.
     */
    public static String getParentFolderAndName (File file) {
        return file.getParentFile().getName ().concat ("/").concat (file.getName ());
    }

    /**
     * Return the Document's Notification Channel.
     */
    public static NotificationChannel createDocumentChannel (Context context) {
        return NotificationHelper.createLowChannel (context, "Document", ResIdsC.documentChannel);
    }

    /**
     * Return a location to write an Excel file with the given base name.
     */
    public static File buildXlsxFile (Context context, String basename) {
        String s = sanitizeFileName (basename);
        File folder = getXlsExportDir (context);
        return new File (folder, s.concat (".xlsx"));
    }

    /**
     * Return an Excel file name for a format constructed of the given base name, join1 and join2.
     */
    public static File buildXlsxFileFor (Context context, String base, String join1, String join2) {
        String name = buildSuffixedName (base, join1, join2);
        return buildXlsxFile (context, name);
    }

    /**
     * Return the content Uri for the given file, using the application's FileProvider
     * (authority: package name + ".provider").
     *
     * @param context  Context for the file's Uri.
     * @param file  File to return Uri for.
     * @return  Uri for the given file, or null if the file is null.
     */
    public static Uri getFileUri (Context context, File file) {
        Uri uri = null;
        if (file != null) {
            ApplicationInfo info = context.getApplicationInfo();
            // The authority must match the FileProvider declared in the manifest as the package
            // name plus ".provider". Otherwise getUriForFile throws.
            String authority = info.packageName + ".provider";
            uri = FileProvider.getUriForFile (context, authority, file);
        }
        return uri;
    }

    /**
     * Format the given file size in bytes into a human-readable String, using powers of 1000
     * when 'si' is true, or powers of 1024 with binary prefixes (KiB, MiB, ...) when false.
     *
     * @param size  Long value for the size of a file, in bytes.
     * @param si  True for units of 1000, false for units of 1024.
     * @return  String formatted version of the file size.
     */
    public static String formatFileSize (long size, boolean si) {
        int unit = si ? 1000 : 1024;
        // Sizes below one unit, including zero and negative values, return the raw byte count,
        // such as "512 B" or "-5 B", and never reach the logarithm.
        if (size < unit) {
            return size + " B";
        }
        int exp = (int) (Math.log (size) / Math.log (unit));
        // The prefix index is exp - 1, so exp 1 maps to k or Ki. A positive long never exceeds exp
        // 6, because 1000^6 and 1024^6 are both near 1e18 and below Long.MAX_VALUE, so charAt
        // stays within the six prefixes. For example, 1536 with si false gives exp 1 and "Ki", and
        // the result is "1.5 KiB". The same size with si true gives "1.5 kB".
        String pre = ((si ? "kMGTPE" : "KMGTPE").charAt (exp - 1)) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator follows the device
        // settings.
        return String.format ("%.1f %sB", (size / Math.pow (unit, exp)), pre);
    }

    /**
     * Return true if the given file path points to a PDF file (which can
     * have an arbitrary name), false if not.
     *
     * @param filepath  Path to the file to check if it is a PDF.
     * @return  True if the file is a PDF file, by extension; false if not.
     */
    public static boolean isPdfPath (String filepath) {
        boolean isPdf = false;
        if (filepath != null) {
            // The match is case-sensitive, so ".PDF" is not recognised.
            isPdf = filepath.endsWith (".pdf");
        }
        return isPdf;
    }

    /**
     * Posts a notification for the given file, using the provided extension as the file type,
     * and fills the given view and send intents.
     */
    private static boolean postShareNotification (Intent intent1, Intent intent2, final File file, final Activity activity,
            final String title, String text, int requestCode, int smallIconRes, Bitmap largeIcon, String fileExt, String groupKey,
            String... emailAddresses) {

        // If no file was provided, no further action is possible.
        if (file == null) {
            return false;
        }
        try {
            if (!file.exists()) {
                ErrorHandler.showMessage(activity, activity.getString (ResIdsC.exportFileMissing));
                return false;
            }

            // Create Uri for the exported file.
            Uri file_uri = getFileUri (activity, file);
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension (fileExt);

            // Create PendingIntent for notification to view document.
            intent1.setAction (Intent.ACTION_VIEW);
            intent1.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent1.setDataAndType (file_uri, mimeType);
            // The view intent uses the negated request code and the share chooser uses the code
            // itself, so the two PendingIntents stay distinct and FLAG_UPDATE_CURRENT on one does
            // not overwrite the other. With a request code of 0 both codes are 0.
            int viewExportRequestCode = -requestCode;
            PendingIntent viewIntent = PendingIntent.getActivity (activity, viewExportRequestCode, intent1,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Create PendingIntent for notification to share document.
            intent2.setAction (Intent.ACTION_SEND);
            intent2.setType (mimeType);
            intent2.putExtra (Intent.EXTRA_STREAM, file_uri);
            intent2.putExtra (Intent.EXTRA_SUBJECT, title);
            intent2.putExtra (Intent.EXTRA_TITLE, title);
            // EXTRA_EMAIL is set only when the first address is non-blank. The whole array is then
            // passed, including any blank entries after the first.
            if (emailAddresses.length > 0) {
                String firstAddress = emailAddresses[0];
                if (!StringUtils.isBlank (firstAddress)) {
                    intent2.putExtra (Intent.EXTRA_EMAIL, emailAddresses);
                }
            }
            int shareChooserRequestCode = requestCode;
            Intent shareIntent = Intent.createChooser (intent2, title);
            PendingIntent chooserIntent = PendingIntent.getActivity (activity, shareChooserRequestCode, shareIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Create and display notification.
            NotificationActionWrapper shareAction = new NotificationActionWrapper (DrawableRes.shareIcon,
                    activity.getString (ResIdsC.share), chooserIntent);
            NotificationBuilderWrapper builder = new NotificationBuilderWrapper (activity, createDocumentChannel (activity));
            builder.setContentTitle (title);
            builder.setContentText (text);
            builder.setTicker (text);
            builder.setSmallIcon (smallIconRes);
            builder.setColor (CommonHelper.getBackgroundColor (activity));
            builder.setContentIntent (viewIntent);                          // Action when notification is selected.
            builder.addAction (shareAction);
            builder.setCategory (NotificationCompat.CATEGORY_SERVICE);
            builder.setGroup (groupKey);
            long timestamp = System.currentTimeMillis();
            builder.setWhen (timestamp);
            if (largeIcon != null) {
                builder.setLargeIcon (largeIcon);
            }
            Notification note = builder.build();

            NotificationManager manager = (NotificationManager) activity.getSystemService (Context.NOTIFICATION_SERVICE);
            // The notification id equals the request code, so posting again with the same code
            // replaces the earlier notification instead of adding a second one.
            int noteId = requestCode;
            manager.notify (noteId, note);

        } catch (Exception e) {
            ErrorHandler.handleError (e, activity);
            return false;
        }
        return true;
    }


    /**
     * Provide a file sharing notification for the given file.
     */
    public static boolean shareFile (File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon, String fileExt, String groupKey, String... emailAddresses) {
        Intent intent1 = new Intent();
        Intent intent2 = new Intent();
        return postShareNotification (intent1, intent2, file, activity, title, text, requestCode, smallIconRes, largeIcon,
                fileExt, groupKey, emailAddresses);
    }


    /**
     * Provide a document sharing notification for the given file and file extension.
     */
    public static void exportDocument (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon, String fileExt, String groupKey, String... emailAddresses) {
        exportOrShare (action, file, activity, title, text, "", requestCode, smallIconRes, largeIcon,
                fileExt, groupKey, emailAddresses);
    }


    /**
     * Export or Share the given file via a new Activity.
     */
    public static void exportOrShare (ShareAction action, File file, Activity activity, String title, String text, String shareText, int requestCode,
            int smallIconRes, Bitmap largeIcon, String fileExt, String groupKey, String... emailAddresses) {
        try {
            Intent intent1 = new Intent();
            Intent intent2 = new Intent();
            if (postShareNotification (intent1, intent2, file, activity, title, text, requestCode, smallIconRes, largeIcon,
                    fileExt, groupKey, emailAddresses)) {
                // Export opens the view intent directly. Share and Send both open the raw send
                // intent rather than the chooser built for the notification.
                if (action == ShareAction.Export) {
                    activity.startActivity (intent1);
                } else {
                    // The share text goes only on the intent started here. It is added after the
                    // notification's share PendingIntent was created.
                    if (!StringUtils.isBlank (shareText)) {
                        intent2.putExtra (Intent.EXTRA_TEXT, shareText);
                    }
                    activity.startActivity (intent2);
                }
            }
        } catch (Exception e) {
            ErrorHandler.handleError (e, activity);
        }
    }


    /**
     * Provide a KML sharing notification for the given file.
     */
    public static void exportKml (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes) {
        exportKml (action, file, activity, title, text, requestCode, smallIconRes, null);
    }


    /**
     * Provide a KML sharing notification for the given file.
     */
    public static void exportKml (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon) {
        exportKml (action, file, activity, title, text, requestCode, smallIconRes, largeIcon, "");
    }


    /**
     * Provide a KML sharing notification for the given file and notification group key.
     */
    public static void exportKml (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon, String groupKey) {
        exportDocument (action, file, activity, title, text, requestCode, smallIconRes, largeIcon, "kml", groupKey);
    }

    /**
     * Return true if the given file can be read; otherwise return false, showing a message
     * if the 'showError' parameter is true.
     */
    public static boolean checkReadable (File file, Context context, boolean showError) {
        boolean ok = false;
        if (file != null) {
            if (file.exists()) {
                // Three cases give separate messages: the file is missing, the file is unreadable
                // even though read permission is granted, or read permission is not granted.
                if (file.canRead()) {
                    ok = true;
                } else if (CommonHelper.hasPermission (context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (showError) {
                        String msg = context.getString (ResIdsC.fileNotReadable);
                        msg = StringUtils.format (msg, file.getAbsolutePath());
                        ErrorHandler.showMessage(context, msg);
                    }
                } else {
                    if (showError) {
                        ErrorHandler.showMessage(context, ResIdsC.noReadPermission);
                    }
                }
            } else {
                if (showError) {
                    String msg = context.getString (ResIdsC.fileNotFound);
                    msg = StringUtils.format (msg, file.getAbsolutePath());
                    ErrorHandler.showMessage(context, msg);
                }
            }
        } else {
            if (showError) {
                ErrorHandler.showMessage(context, ResIdsC.fileNotFound);
            }
        }
        return ok;
    }

    /**
     * Return true if the given file can be written; otherwise show a message and return false.
     */
    public static boolean checkWritable (File file, Context context, boolean showError) {
        boolean ok = false;
        if (file != null) {
            // A missing file passes this first check, because only its parent folder needs to be
            // writable for the file to be created.
            if (!file.exists() || file.canWrite()) {
                file = file.getParentFile();
                if (file.canWrite()) {
                    ok = true;
                } else {
                    String msg = context.getString (ResIdsC.fileNotWritable);
                    msg = StringUtils.format (msg, file.getAbsolutePath());
                    ErrorHandler.showMessage(context, msg);
                }
            } else {
                String msg = context.getString (ResIdsC.fileNotWritable);
                msg = StringUtils.format (msg, file.getAbsolutePath());
                ErrorHandler.showMessage(context, msg);
            }
        }
        return ok;
    }


    /**
     * Provide a PDF sharing notification for the given file.
     */
    public static void exportPdf (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes) {
        exportPdf (action, file, activity, title, text, requestCode, smallIconRes, null);
    }


    /**
     * Return true if storage write permission is granted; if not, the permission is requested.
     *
     * @param activity  Activity to handle permissions check result.
     * @param action  ShareAction to get the unique request code.
     * @return  Boolean true if permission is already granted; if false, perm dialog will be shown.
     */
    public static boolean hasStoragePermission (Activity activity, ShareAction action) {
        int requestCode = getShareRequestCode (action);
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        return CommonHelper.checkPermissions (activity, requestCode, permission);
    }

    /**
     * Provide a PDF sharing notification for the given file.
     */
    public static void exportPdf (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon) {
        exportPdf (action, file, activity, title, text, requestCode, smallIconRes, largeIcon, "");
    }


    /**
     * Copy data from the given input stream to the given output stream.
     */
    public static void copyStream (InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here. The caller owns both.
        byte[] buf = new byte [4096];
        int numRead;
        while ((numRead = in.read (buf)) != -1) {
            out.write (buf, 0, numRead);
        }
    }


    /**
     * Provide a PDF sharing notification for the given file.
     */
    public static void exportPdf (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon, String groupKey, String... emailAddresses) {
        exportPdf (action, file, activity, title, text, "", requestCode, smallIconRes, largeIcon, groupKey, emailAddresses);
    }


    /**
     * Write the given bytes to the given File, and return true if no exceptions, false if
     * the file is not writable or there was an exception.
     */
    public static boolean writeBytesToFile (ByteArrayOutputStream bytes, File file, Context context, boolean showError) throws IOException {
        boolean ok = false;
        if (checkWritable (file, context, showError)) {
            OutputStream ostream = null;
            // Exceptions from opening or writing are logged and turn into a false result. Only an
            // exception from close reaches the caller as an IOException.
            try {
                ostream = new FileOutputStream (file);
                bytes.writeTo (ostream);
                ok = true;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
            } finally {
                if (ostream != null) {
                    ostream.close();
                }
            }
        }
        return ok;
    }


    /**
     * Provide a PDF sharing notification for the given file.
     */
    public static void exportPdf (ShareAction action, File file, Activity activity, String title, String text, String shareText, int requestCode,
            int smallIconRes, Bitmap largeIcon, String groupKey, String... emailAddresses) {
        exportOrShare (action, file, activity, title, text, shareText, requestCode, smallIconRes, largeIcon, "pdf", groupKey, emailAddresses);
    }


    /**
     * Copy the contents of the given source File to the given destination File, and return true
     * if no exceptions, false if there was an exception.
     */
    public static boolean copyFile (File source, File dest, Context context, boolean showError) throws IOException {
        boolean ok = false;
        if (checkReadable (source, context, showError)) {
            FileInputStream fis = new FileInputStream (source);
            ok = copyChannel (fis, dest, context, showError);
        }
        return ok;
    }


    /**
     * Provide a document sharing notification for the given file.
     */
    public static void exportXlsx (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes) {
        exportXlsx (action, file, activity, title, text, requestCode, smallIconRes, null);
    }


    /**
     * Copy the contents of the given input stream to the given file, and return true
     * if no exceptions, false if there was an exception.
     */
    public static boolean copyChannel (FileInputStream fis, File dest, Context context, boolean showError) throws IOException {
        boolean ok = false;
        if (checkWritable (dest, context, showError)) {
            FileChannel src = null;
            FileChannel dst = null;
            try {
                src = fis.getChannel();
                // The destination is opened with FileOutputStream, which truncates any existing
                // content before the transfer.
                dst = new FileOutputStream (dest).getChannel();
                dst.transferFrom (src, 0, src.size());
                ok = true;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
            } finally {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            }
        }
        return ok;
    }


    /**
     * Provide a document sharing (not prompted immediately) notification for the given file.
     */
    public static void exportXlsx (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon) {
        exportXlsx (action, file, activity, title, text, requestCode, smallIconRes, largeIcon, "");
    }


    /**
     * Write the given stream to the given File, and return true if no exceptions, false if
     * there was an exception.
     */
    public static boolean writeStreamToFile (InputStream in, File file, Context context, boolean showError) throws IOException {
        boolean ok = false;
        if (checkWritable (file, context, showError)) {
            OutputStream ostream = null;
            try {
                ostream = new FileOutputStream (file);
                copyStream (in, ostream);
                ok = true;
            } catch (Exception e) {
                ErrorHandler.logException(e, context);
            } finally {
                if (ostream != null) {
                    // The stream is flushed before closing, so buffered bytes reach the file
                    // before close.
                    ostream.flush();
                    ostream.close();
                }
            }
        }
        return ok;
    }


    /**
     * Provide a document sharing (not prompted immediately) notification for the given file.
     */
    public static void exportXlsx (ShareAction action, File file, Activity activity, String title, String text, int requestCode,
            int smallIconRes, Bitmap largeIcon, String groupKey, String... emailAddresses) {
        exportDocument (action, file, activity, title, text, requestCode, smallIconRes, largeIcon, "xlsx", groupKey, emailAddresses);
    }

    /**
     * Creates a directory represented by the given File, including missing parents.  Return true
     * if the directory exists afterwards, false if it could not be created.
     */
    public static boolean ensureDirExists (File directory) {
        boolean exists = false;
        if (directory == null) {
            return false;
        }
        if (!directory.exists()) {
            // Parents are created first through recursion, and mkdir is then called for this level
            // only. A missing folder with no parent path returns false.
            if (ensureDirExists (directory.getParentFile())) {
                exists = directory.mkdir();
            }
        } else {
            exists = true;
        }
        return exists;
    }

    /**
     * Format the given cursor data into the given Sheet: optional column titles, one row per
     * Cursor row (group header rows are merged and shaded), and an optional visitor row at the end.
     *
     * @param context  Context for formatting dates.
     * @param sheet  Excel sheet to be completed.
     * @param cursor  Database table backing the data.
     * @param ctr  CursorRow describing the columns to write.
     * @param visitor  Optional callback for custom cells, or null.
     */
    public static void fillReportSheet (final Context context, Sheet sheet, Cursor cursor, CursorRow ctr, CellVisitor visitor) {

        // Optionally show column titles.  (Is there header text?)
        boolean hasHeaders = false;
        Sheet.Row titleRow = null;
        CellFormat titleFormat = null;
        for (CursorRow.Cell cell : ctr.cells) {
            if (!StringUtils.isBlank (cell.text)) {
                hasHeaders = true;
                break;
            }
        }
        if (hasHeaders) {
            titleRow = sheet.insertRow (sheet.rowCursor + 2);
            titleRow.setHeight (5.0F);
            titleFormat = sheet.newCellFormat();
        }
        // On an empty cursor moveToFirst fails and isFirst stays false. Titles and columns are
        // still written, but visitCell, data rows and the visitor's final row are all skipped.
        cursor.moveToFirst();

        // Create column objects and format them.
        int columnIndex = 0;
        for (CursorRow.Cell cell : ctr.cells) {

            // Show the column title with its desired width.
            Sheet.Column col = sheet.addColumn (columnIndex, cell.width * 8.0F);
            if (cell.width == 0) {
                col.hidden = true;
            }
            Sheet.Cell titleCell = null;
            if (titleRow != null) {
                titleCell = titleRow.addSharedString (columnIndex, cell.text);
                titleCell.setStyle (titleFormat);
            }

            // Let the visitor callback populate the current cell if desired.
            if ((visitor != null) && cursor.isFirst()) {
                visitor.visitCell (sheet, cursor, cell.columnIndex, titleCell, titleRow);
            }
            columnIndex++;
        }

        // Create data Row objects and populate them per header (row) information.
        int rowIndex;
        // Data starts two rows below the sheet's current row index when there is no title row, or
        // one row below it when there is one.
        if (titleRow == null) {
            rowIndex = sheet.rowCursor + 2;
        } else {
            rowIndex = sheet.rowCursor + 1;
        }
        if (cursor.isFirst()) {
            int idIndex = cursor.getColumnIndex (BaseColumns._ID);
            int groupIndex = cursor.getColumnIndex ("GroupDesc");
            // Group header rows need both an _ID column and a "GroupDesc" column. GroupDesc must
            // sit at an index above 0, so a GroupDesc in the first column turns grouping off.
            boolean useHeaders = (idIndex >= 0) && (groupIndex > 0);
            CellFormat groupFormat = null;
            if (useHeaders) {
                groupFormat = sheet.newCellFormat();
                Font font = sheet.workbook.addFont();
                groupFormat.font = font;
                font.bold = true;
                font.italic = true;
                Workbook.Fill fill = sheet.newFill();
                groupFormat.fill = fill;
                fill.foreground = new Color ("#d9e5fa");
            }
            int[] columnTypes = CommonHelper.getColumnTypes (cursor);

            // Add a Row object for every Cursor row, formatting all columns.
            do {
                Sheet.Row row = sheet.insertRow (rowIndex);

                // If the id column contains a header id marker value, insert a header row with
                // the appropriate header text.
                if (useHeaders && !cursor.isNull (idIndex) && IdCursorAdapter.isHeaderId (cursor.getLong (idIndex)) && !cursor.isNull (groupIndex)) {
                    columnIndex = 0;
                    for (CursorRow.Cell cell : ctr.cells) {
                        if (columnIndex == 0) {
                            // Only the first cell gets the group text, indented by two spaces. The
                            // remaining cells get only the shading, so the merge below covers the
                            // full width in one style.
                            String text = "  " + cursor.getString (groupIndex);
                            Sheet.Cell cellr = row.addSharedString (columnIndex, text);
                            cellr.setStyle (groupFormat);
                            row.setHeight (3.0F);
                        } else {
                            Sheet.Cell cellr = row.addCell (columnIndex);
                            cellr.setStyle (groupFormat);
                        }
                        columnIndex++;
                    }
                    // The merge spans column 0 through the last CursorRow cell, so the header runs
                    // across every exported column.
                    sheet.addMerge (0, rowIndex, ctr.cells.size() - 1, rowIndex);
                    rowIndex++;
                } else {
                    columnIndex = 0;
                    for (CursorRow.Cell cell : ctr.cells) {
                        boolean matched = false;
                        if (visitor != null) {
                            // When the visitor's matches returns true, the visitor is taken to
                            // have filled the cell, and the default type-based formatting is
                            // skipped.
                            matched = visitor.matches (sheet, cursor, cell.columnIndex, columnIndex, row);
                        }
                        if (!matched) {

                            // Resolve the type of columns the Cursor reports as NULL.
                            if ((columnTypes [cell.columnIndex] == Cursor.FIELD_TYPE_NULL) && (CommonHelper.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)) {
                                columnTypes [cell.columnIndex] = CursorColumnTypes.getColumnType (cursor, cursor.getColumnName (cell.columnIndex), cell.columnIndex);
                            }
                            switch (columnTypes [cell.columnIndex]) {

                                case Cursor.FIELD_TYPE_INTEGER:
                                    // Integer columns whose name starts with "Year" are written as
                                    // formatted date text, not numbers. The name without its first
                                    // four characters is passed to CalendarDate, so "YearStart" is
                                    // read as "Start".
                                    if (!cursor.getColumnName (cell.columnIndex).startsWith ("Year")) {
                                        int intValue = cursor.getInt (cell.columnIndex);
                                        row.addInteger (columnIndex, intValue);
                                    } else {
                                        String name = cursor.getColumnName (cell.columnIndex).substring (4);
                                        CalendarDate date = new CalendarDate (cursor, name);
                                        String dateString = date.formatDate (context);
                                        row.addSharedString (columnIndex, dateString);
                                    }
                                    break;

                                case Cursor.FIELD_TYPE_FLOAT:
                                    double floatValue = cursor.getDouble (cell.columnIndex);
                                    row.addNumber (columnIndex, floatValue);
                                    break;

                                case Cursor.FIELD_TYPE_STRING:
                                    String strValue = cursor.getString (cell.columnIndex);
                                    row.addSharedString (columnIndex, strValue);
                                    break;

                                // Type code 8 is the long column type produced by
                                // CursorColumnTypes rather than a Cursor constant. Columns whose
                                // lower-cased name starts with "data" are passed to CalendarDate
                                // and written as date text. Other long columns are written as
                                // numbers.
                                case 8:

                                    // Long column type from CursorColumnTypes; "data" columns hold dates.
                                    String name = cursor.getColumnName (cell.columnIndex).toLowerCase();
                                    if (name.startsWith ("data")) {
                                        long longDate = cursor.getLong (cell.columnIndex);
                                        CalendarDate date = new CalendarDate (Long.valueOf (longDate));
                                        String dateString = date.formatDate (context);
                                        row.addSharedString (columnIndex, dateString);
                                    } else {
                                        long longValue = cursor.getLong (cell.columnIndex);
                                        row.addNumber (columnIndex, longValue);
                                    }
                                    break;

                                // Blob columns, and NULL columns that could not be resolved, leave
                                // the cell empty.
                                default:
                                    break;
                            }
                        }
                        columnIndex++;
                        rowIndex = sheet.rowCursor + 1;
                    }
                }
            } while (cursor.moveToNext());

            // Let the visitor fill a final row.
            if (visitor != null) {
                Sheet.Row row = sheet.insertRow (rowIndex);
                columnIndex = 0;
                for (CursorRow.Cell cell : ctr.cells) {
                    visitor.visitRow (sheet, cursor, cell.columnIndex, columnIndex, row);
                    columnIndex++;
                }
                rowIndex = sheet.rowCursor;
            }
            sheet.insertRow (rowIndex + 3);
        }
    }

    /**
     * Delete the given file, and return true if it was deleted, false if not or if there was
     * an exception.
     */
    public static boolean deleteFile (Context context, File file) {
        boolean ok = false;
        try {
            if ((file != null) && file.exists()) {
                ok = file.delete();
            }
        } catch (Exception e) {
            ErrorHandler.logException(e, context);
        }
        return ok;
    }

    /**
     * Export the given cursor to a spreadsheet if storage permission is granted, or return null
     * after requesting the permission.
     */
    public static File exportCursorIfPermitted (final Activity activity, final int requestCode, final String sheetName, final String title, final String text, Cursor c, CursorRow cr, final CellVisitor visitor) {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        boolean hasPermission = CommonHelper.checkPermissions (activity, requestCode, permission);
        File file = null;
        if (hasPermission) {
            ErrorHandler.showMessage(activity, activity.getString (ResIdsC.exporting));
            file = exportCursorToDefaultFile (activity, sheetName, title, text, c, cr, visitor);
        }
        return file;
    }

    /**
     * Export the given cursor to the default Excel file for the given title and text.
     */
    public static File exportCursorToDefaultFile (Activity activity, final String sheetName, final String title, final String text, Cursor c, CursorRow cr, final CellVisitor visitor) {
        File file = FileExportUtils.buildXlsxFileFor (activity, title, text, cr.text);
        return exportCursorTo (activity, sheetName, title, text, file, c, cr, visitor);
    }

    /**
     * Return the exported file for the given cursor, title and file's path/name, or an empty
     * File if nothing was saved.  The cursor is closed.
     */
    public static File exportCursorTo (Activity activity, final String sheetName, final String title, final String text, File file, Cursor c, CursorRow cr, final CellVisitor visitor) {
        // The cursor is always closed here when it is non-null, whether saving succeeds or fails.
        // Callers must not use it afterwards.
        if (c != null) {
            try {
                Workbook book = new Workbook();
                Sheet sheet = book.addNamedSheet (sheetName);
                sheet.addHeaderRow (title);
                if (cr.hasText()) {
                    sheet.addTitledRow (text, cr.text, cr.lastIndex());
                } else {
                    sheet.addTitleRow (text);
                }
                FileExportUtils.fillReportSheet (activity, sheet, c, cr, visitor);
                if (book.save (file)) {
                    return file;
                }
            } catch (Exception e) {
                ErrorHandler.handleError (e, activity);
            } finally {
                c.close();
            }
        }
        // Failure returns a File with an empty path rather than null.
        return new File ("");
    }

    /**
     * Export or share the given cursor for the given title (notification and spreadsheet sheet name).
     */
    public static void shareCursor (final ShareAction action, final Cursor c, CursorRow cr, final Activity activity, final String title, final String text, int requestCode, int smallIconRes, Bitmap largeIcon) {
        String emptyGroupKey = "";
        shareCursor (action, c, cr, activity, title, text, requestCode, smallIconRes, largeIcon, emptyGroupKey);
    }

    /**
     * Export or share the given cursor for the given title (notification and spreadsheet sheet name).
     */
    public static void shareCursor (final ShareAction action, final Cursor c, CursorRow cr,
            final Activity activity, final String title, final String text, int requestCode, int smallIconRes, Bitmap largeIcon, String groupKey) {
        final String sheetName = null;
        final CellVisitor visitor = null;
        shareCursorAsXlsx (action, c, cr, sheetName, visitor, activity, title, text, requestCode, smallIconRes, largeIcon, groupKey);
    }

    /**
     * Export or share the given cursor for the given title (notification and spreadsheet sheet name).
     */
    public static void shareCursorWithCallback (final ShareAction action, final Cursor c, CursorRow cr, final String sheetName, final CellVisitor visitor,
            final Activity activity, final String title, final String text, int requestCode, int smallIconRes, Bitmap largeIcon) {
        shareCursorAsXlsx (action, c, cr, sheetName, visitor, activity, title, text, requestCode, smallIconRes, largeIcon, "");
    }

    /**
     * Export or share the given cursor for the given title (notification and spreadsheet sheet name).
     */
    public static void shareCursorAsXlsx (final ShareAction action, final Cursor c, CursorRow cr, final String sheetName, final CellVisitor visitor, final Activity activity,
            final String title, final String text, int requestCode, int smallIconRes, Bitmap largeIcon, String groupKey, String... emailAddresses) {
        // When the permission request is still pending, the returned file is null and exportXlsx
        // then returns without a notification. The action has to be repeated once the permission
        // result arrives under the share request code.
        File file = FileExportUtils.exportCursorIfPermitted (activity, getShareRequestCode (action), sheetName, title, text, c, cr, visitor);
        exportXlsx (action, file, activity, title, StringUtils.orDefault (text, cr.text), requestCode, smallIconRes, largeIcon, groupKey, emailAddresses);
    }

    /**
     * Return the database backup folder from the 'prefDBLocalFolder' preference, or a "backups"
     * folder in external storage if the preference is blank.  The folder is created if missing.
     */
    public static File getDbBackupDir (Context context) {
        File file;
        String filePath = PreferenceManager.getDefaultSharedPreferences (context).getString ("prefDBLocalFolder", "");
        if (filePath.length() == 0) {
            file = new File (Environment.getExternalStorageDirectory(), "backups");
        } else {
            file = new File (filePath);
        }
        // The result of ensureDirExists is not checked, so the folder is returned even when it
        // could not be created.
        ensureDirExists (file);
        return file;
    }

    /**
     * Return the given folder path if non-blank, or the application's folder in the default
     * documents folder otherwise.  The folder is created if missing.
     */
    public static File resolveExportFolder (Context context, String prefsExportFolderName) {
        File parent = null;
        if (StringUtils.isBlank (prefsExportFolderName)) {
            // KITKAT is API 19. Older versions fall back to the external-storage documents folder.
            if (CommonHelper.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
                parent = PublicDocumentsDir.getDocumentsDir (context);
            } else {
                parent = ExternalStorageDirs.getDocumentsFolder (context);
            }
            // The leaf folder name comes from app.getPasswordKey(), which requires the application
            // object to be a CommonApplication. Otherwise the cast throws ClassCastException.
            CommonApplication app = (CommonApplication) context.getApplicationContext();
            String leaf = app.getPasswordKey();
            parent = new File (parent, leaf);
        } else {
            parent = new File (prefsExportFolderName);
        }
        ensureDirExists (parent);
        return parent;
    }

    /**
     * Return the given folder path if non-blank, or the application's folder in the default
     * files folder otherwise.  The folder is created if missing.
     */
    public static File resolveXlsFolder (Context context, String prefsExportFolderName) {
        File parent = null;
        if (StringUtils.isBlank (prefsExportFolderName)) {
            parent = getDefaultFilesDir (context);
            CommonApplication app = (CommonApplication) context.getApplicationContext();
            String leaf = app.getPasswordKey();
            parent = new File (parent, leaf);
        } else {
            parent = new File (prefsExportFolderName);
        }
        ensureDirExists (parent);
        return parent;
    }

    /**
     * Return the default downloads folder for exported files.
     */
    public static File getDefaultFilesDir (Context context) {
        final int min_version = 8; // Android 2.2
        File root;
        if (CommonHelper.getSdkVersion() >= min_version) {
            root = StorageDirs.getDownloadsDir (context);
        } else {
            root = ExternalStorageDirs.getDownloadFolder (context);
        }
        return root;
    }

    /**
     * Return the preferred Excel file export folder.
     */
    public static File getXlsExportDir (Context context) {
        String folderName = PreferenceManager.getDefaultSharedPreferences (context).getString ("prefExportXlsFolder", "");
        File exportFolder = resolveXlsFolder (context, folderName);
        return exportFolder;
    }

    /**
     * Return the SHARE, EXPORT or SEND request code.
     */
    public static int getShareRequestCode (ShareAction action) {
        // Each action gets its own permission request code, so the permission result can tell
        // which action to resume. A null action yields 0.
        int requestCode = 0;
        if (action == ShareAction.Share) {
            requestCode = 8461;
        } else if (action == ShareAction.Export) {
            requestCode = 8460;
        } else if (action == ShareAction.Send) {
            requestCode = 8462;
        }
        return requestCode;
    }

    /**
     * Copy the given internal asset to external storage if the file does not exist yet.
     *
     * @param activity  Activity copying the file for its context.
     * @param externalFile  File to copy the asset to.
     * @param assetName  Name of the asset to copy.
     * @param requestCode  Unique ID of this file's permissions request.
     * @return  External File, or null if none was copied.
     */
    public static File copyAssetIfMissing (Activity activity, File externalFile, String assetName, int requestCode) {
        InputStream in = null;
        boolean readFailed = false;
        try {
            // An existing file is returned unchanged, without any permission check or copy.
            if (!externalFile.exists()) {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                boolean hasPermission = CommonHelper.checkPermissions (activity, requestCode, permission);
                if (hasPermission) {
                    in = activity.getAssets().open (assetName);
                    boolean copied = writeStreamToFile (in, externalFile, activity, true);
                    if (!copied) {
                        externalFile = null;
                    }
                } else {
                    // A null result here means the permission dialog was shown and the copy should
                    // be retried after it is granted.
                    externalFile = null;
                }
            }
        } catch (IOException e) {
            ErrorHandler.handleError (e, activity);
            readFailed = true;
            externalFile = null;
        } finally {
            if (in != null) {
                try {
                    // A failure to close the asset stream is reported but does not change the
                    // returned file.
                    in.close();
                } catch (IOException e) {
                    ErrorHandler.handleError (e, activity);
                }
            }
        }
        if (readFailed) {
            ErrorHandler.showMessage (activity, ResIdsC.fileNotFound);
        }
        return externalFile;
    }

    /**
     * Return the given basename and join1 joined with "_".
     */
    public static String buildUnderscoredName (String basename, String join1) {
        return StringUtils.join (basename, "_", join1);
    }

    /**
     * Return the given basename, join1 and join2 joined with "_".
     */
    public static String buildSuffixedName (String basename, String join1, String join2) {
        // join1 and join2 are joined first, then appended to basename, so all three parts end up
        // separated by underscores.
        String suffix = StringUtils.join (join1, "_", join2);
        return buildUnderscoredName (basename, suffix);
    }

    public enum ShareAction {
        Export,
        Share,
        Send
    }


    /**
     * Class handles loading incoming action_view data, either file data or content:// data.
     */
    public static class IncomingFileLoader {

        protected Activity activity;
        protected Uri dataUri = null;

        /**
         * Create this object for the given Activity.
         */
        public IncomingFileLoader (Activity activity) {
            try {
                this.activity = activity;
                // The incoming Uri is read once, when the loader is created. Later changes to the
                // Intent do not affect dataUri.
                dataUri = activity.getIntent().getData();
            } catch (Exception e) {
                ErrorHandler.handleError (e, activity);
            }
        }

        /**
         * Return the temporary file for the given Uri, or null if there was an error or if the
         * permission request needs to finish and reinvoke loadFile().
         */
        private File copyContentToTemp () {
            File file = null;
            InputStream in = null;
            try {
                in = activity.getContentResolver().openInputStream (dataUri);
                if (in != null) {
                    File filesDir = FileExportUtils.getExternalFilesRoot (activity);
                    // Every content load writes to the same "temp.app" file in the files root, so
                    // each load overwrites the previous copy.
                    file = new File (filesDir, "temp.app");
                    // canWrite is false when the file does not exist yet, so the first copy always
                    // goes through the permission check.
                    boolean canWrite = file.canWrite();
                    if (canWrite ||
                            CommonHelper.checkPermissions (
                                    activity, 46288, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        boolean ok = writeStreamToFile (in, file, activity, true);
                        if (!ok) {
                            file = null;
                        }
                    } else {
                        file = null;
                    }
                }
            } catch (Exception e) {
                ErrorHandler.handleError (e, activity);
                file = null;
            } finally {
                closeQuietly (in);
            }
            return file;
        }

        /**
         * Capture information about the incoming file, return that, or null if there was
         * an error or if the permission request needs to finish and reinvoke loadFile().
         */
        public LoadedFile loadFile() {
            LoadedFile out = null;
            try {
                if (hasData()) {
                    out = new LoadedFile();
                    if (isContentUri()) {
                        // Content Uris are copied into a local temporary file first. File Uris are
                        // used directly through their path.
                        out.file = copyContentToTemp();
                        out.fromContent = true;
                    } else {
                        out.file = new File (dataUri.getPath());
                        out.fromContent = false;
                    }

                    // Continue processing the data now that it is known locally.
                    if (out.file != null) {
                        // The read-permission check and the clearing of the intent data happen
                        // only when the file is already readable. Otherwise out is returned with
                        // the file set and the intent data left in place.
                        if (out.file.canRead()) {
                            String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                            // 46288 is the same request code used for the write-permission request
                            // in copyContentToTemp, so one permission result handler can call
                            // loadFile again for either request.
                            boolean hasPermission = CommonHelper.checkPermissions (activity, 46288, permission);
                            if (hasPermission) {
                                // Clear the URI data so it is not used again.
                                activity.getIntent().setData (null);
                            } else {
                                // A null result means the permission dialog is showing, and
                                // loadFile has to be called again after the result arrives.
                                out = null;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ErrorHandler.handleError (e, activity);
            }
            return out;
        }

        /**
         * Return true if the given Activity has incoming Uri data.
         */
        public boolean hasData() {
            return dataUri != null;
        }

        /**
         * Return true if the incoming URI's scheme is "content", false if not.
         */
        protected boolean isContentUri() {
            return "content".equals (dataUri.getScheme());
        }


        /**
         * Class contains a loaded file, and a flag indicating if the file was copied from a
         * content Uri.
         */
        public class LoadedFile {

            public File file;
            public boolean fromContent;
        }
    }
}
