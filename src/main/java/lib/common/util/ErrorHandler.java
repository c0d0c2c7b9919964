/*
 * Static, stateless helpers that tell the user about failures and hand content to other apps.
 * Toasts and activity launches both go through runOnMain, so any thread may call them. The mail
 * and share methods build an intent and choose single or multiple send by file count. They place
 * the body with putText or putHtml and pass a chooser to start. A launch that fails comes back to
 * the user through handleError as a long toast.
 */
package lib.common.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.Toast;

import com.service.common.StringRes;

import java.util.ArrayList;

/**
 * Reports errors and messages to the user (toasts) and to the log, and hands texts, e-mails and
 * files to other apps. Callers may be on worker threads: everything shown is posted to the main
 * thread.
 */
public final class ErrorHandler {

    private static final String TAG = "ErrorHandler";

    private ErrorHandler() {
    }

    /**
     * Compares the calling thread's looper with the main one. A thread without a looper gets null
     * here, so the result is false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * On the main thread the task runs synchronously, before the caller continues. Otherwise a new
     * Handler on the main looper queues it.
     */
    private static void runOnMain(Runnable task) {
        if (isMainThread()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }

    /** Logs the throwable and shows its message. */
    public static void handleError(Throwable e, Context context) {
        // Logging comes before the null check, so the error is still recorded when no context is
        // given. The throwable itself must not be null.
        logException(e, context);
        if (context == null) return;
        String message = e.getLocalizedMessage();
        // A throwable with a message shows as simple name plus message, for example "IOException:
        // disk full". Without a message, toString() gives the fully qualified class name, such as
        // "java.lang.NullPointerException".
        showLongMessage(context, message == null ? e.toString() : e.getClass().getSimpleName() + ": " + message);
    }

    public static void logException(Throwable e) {
        // String.valueOf turns a null message into "null". The throwable is passed as well, so the
        // stack trace is logged.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }

    public static void logException(Throwable e, Context context) {
        logException(e);
    }

    /**
     * Needs a non-null context, because the resource is read before show's null check.
     */
    public static boolean showMessage(Context context, int resId) {
        return showMessage(context, context.getText(resId));
    }

    public static boolean showMessage(Context context, CharSequence text) {
        return show(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Like the resource overload of showMessage, this reads the text before any null check, so the
     * context must not be null.
     */
    public static boolean showLongMessage(Context context, int resId) {
        return showLongMessage(context, context.getText(resId));
    }

    public static boolean showLongMessage(Context context, CharSequence text) {
        return show(context, text, Toast.LENGTH_LONG);
    }

    /**
     * Returns false and shows nothing for a null context or text. True only means the toast was
     * shown or queued. The toast is made with the application context, not the caller's.
     */
    private static boolean show(final Context context, final CharSequence text, final int length) {
        if (context == null || text == null) return false;
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), text, length).show();
            }
        });
        return true;
    }

    /** The record could not be saved (invalid or missing input). */
    public static void showSaveError(Context context) {
        // The message is two lines: notSaved, a newline, then notSavedHint. joinLines drops a line
        // whose resource is empty.
        showLongMessage(context, StringUtils.joinResources(context, StringRes.notSaved, StringRes.notSavedHint));
    }

    /**
     * The copied text also serves as the clip's label. A short toast using StringRes.copied
     * confirms the copy.
     */
    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        showMessage(context, StringRes.copied);
    }

    /**
     * Any failure in the package lookup is logged and yields "". A null versionName is returned as
     * it is.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            logException(e);
            return "";
        }
    }

    /**
     * Always launches on the main thread. A context that is not an Activity gets
     * FLAG_ACTIVITY_NEW_TASK, which Android requires for starting an activity from outside one.
     * Any launch failure, for example when no app handles the intent, becomes a toast through
     * handleError instead of being thrown.
     */
    private static void start(final Context context, final Intent intent) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!(context instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } catch (Exception e) {
                    handleError(e, context);
                }
            }
        });
    }

    /**
     * Splits every entry on ';' and ',', trims each piece and drops blank ones. For example, ("a;
     * b,", null, " c") gives [a, b, c]. A null array gives an empty one.
     */
    private static String[] addresses(String... to) {
        ArrayList<String> list = new ArrayList<>();
        if (to != null) {
            for (String item : to) {
                if (StringUtils.isEmpty(item)) continue;
                for (String address : item.split("[;,]")) {
                    if (!StringUtils.isBlank(address)) list.add(address.trim());
                }
            }
        }
        return list.toArray(new String[0]);
    }

    /** Opens the SMS app for the numbers (separated by ';' or ','), with the body filled in. */
    public static void sendSms(Context context, String numbers, String body) {
        // Commas are turned into ';', so "111,222" gives smsto:111;222. A null list gives a bare
        // smsto: URI.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + (numbers == null ? "" : numbers.replace(',', ';'))));
        intent.putExtra("sms_body", body);
        start(context, intent);
    }

    /** E-mail to the addresses (separated by ';' or ','), with subject and plain text body. */
    public static void sendEmail(Context context, String to, String subject, String body) {
        // ACTION_SENDTO with a bare mailto: URI limits the choice to e-mail apps. The recipients
        // travel in EXTRA_EMAIL, not in the URI, and there is no attachment.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses(to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, body);
        start(context, Intent.createChooser(intent, subject));
    }

    /** E-mail with one attachment (or none when null). */
    public static void sendEmail(Context context, String subject, String body, Uri attachment, String... to) {
        ArrayList<Uri> files = new ArrayList<>();
        if (attachment != null) files.add(attachment);
        // The subject doubles as the chooser title.
        sendEmail(context, subject, subject, body, files, to);
    }

    /** E-mail with an attachment, the chooser titled by titleRes. */
    public static void sendEmail(Context context, int titleRes, String subject, String body, Uri attachment, String... to) {
        ArrayList<Uri> files = new ArrayList<>();
        if (attachment != null) files.add(attachment);
        // Only the chooser title comes from titleRes; the subject is passed separately.
        sendEmail(context, context.getString(titleRes), subject, body, files, to);
    }

    /** E-mail with several attachments. */
    public static void sendEmail(Context context, String subject, String body, ArrayList<Uri> files, String... to) {
        sendEmail(context, subject, subject, body, files, to);
    }

    private static void sendEmail(Context context, String title, String subject, String body, ArrayList<Uri> files, String... to) {
        // An empty or one-file list uses ACTION_SEND, with a single Uri in EXTRA_STREAM or none.
        // Two or more files use ACTION_SEND_MULTIPLE with the whole list as a parcelable
        // ArrayList.
        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        // message/rfc822 narrows the targets to apps that handle e-mail messages.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, addresses(to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null) putText(intent, body);
        if (files.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        else if (files.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        // Lets the chosen app read the content URIs. The flag is set even when no file is
        // attached.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, title));
    }

    /**
     * E-mail whose body is HTML. With direct, only e-mail apps are offered (mailto); otherwise
     * any app that takes the text.
     */
    public static void sendMail(Context context, boolean direct, String subject, String htmlBody, Uri attachment, String... to) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(direct ? "message/rfc822" : "text/html");
        // Three outcomes. Direct with no attachment gives SENDTO mailto:, which drops the type set
        // above. Direct with an attachment gives SEND as message/rfc822. Not direct gives SEND as
        // text/html, with or without an attachment.
        if (direct && attachment == null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        }
        intent.putExtra(Intent.EXTRA_EMAIL, addresses(to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (htmlBody != null) putHtml(intent, htmlBody);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The receiving app needs read access to open the attachment URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        start(context, Intent.createChooser(intent, subject));
    }

    public static void shareText(Context context, String subject, String text) {
        shareText(context, subject, subject, text);
    }

    public static void shareText(Context context, int titleRes, String subject, String text) {
        shareText(context, context.getString(titleRes), subject, text);
    }

    /**
     * text must not be null, because putText calls startsWith on it.
     */
    private static void shareText(Context context, String title, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        putText(intent, text);
        start(context, Intent.createChooser(intent, title));
    }

    /** An HtmlReportBuilder page goes as sendMail sends its body; other text as it is. */
    private static void putText(Intent intent, String text) {
        // The test is an exact, case-sensitive prefix. Leading white space or a lowercase doctype
        // sends the page as plain text.
        if (text.startsWith("<!DOCTYPE html>")) putHtml(intent, text);
        else intent.putExtra(Intent.EXTRA_TEXT, text);
    }

    /** HTML goes rendered in EXTRA_TEXT and as it is in EXTRA_HTML_TEXT. */
    private static void putHtml(Intent intent, String html) {
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html));
        // The receiver gets both a rendered Spanned in EXTRA_TEXT and the raw markup, so it can
        // use either one.
        intent.putExtra(Intent.EXTRA_HTML_TEXT, html);
    }

    /** Shares files of one kind (extension, e.g. "pdf") with any app that takes them. */
    public static void shareFiles(Context context, String title, String subject, String text, String extension, ArrayList<Uri> files) {
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        // The same single-or-multiple rule as the e-mail path applies. An empty list still sends
        // ACTION_SEND, just without EXTRA_STREAM.
        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(mime == null ? "*/*" : mime);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) intent.putExtra(Intent.EXTRA_TEXT, text);
        if (files.size() > 1) intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        else if (files.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, Intent.createChooser(intent, title));
    }
}
