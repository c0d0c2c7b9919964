/*
 * Checks whether Google Play services are available and turns error codes into resolution intents,
 * pending intents and alert dialogs, through one shared instance. getErrorDialog and
 * getPendingIntent both go through getErrorResolutionIntent. That method maps codes 1 and 2 to a
 * Play Store details page, or to the wear store on a wearable without the Play Store, code 3 to
 * the app details settings, and any other code to null. The status checks delegate to
 * PlayServicesStandIn and GooglePlayServicesUtilLight and report 18 when services may be updating.
 */
package gms.errors;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;
import com.google.android.gms.standin.PlayServicesStandIn;

public class GoogleApiAvailability {
  public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  GoogleApiAvailability() {}

  public static GoogleApiAvailability getInstance() {
    return instance;
  }
  /**
   * Joins "gcore_", the version code, str, the package name and the app's versionCode with "-";
   * missing parts stay empty. For example, a null context with str "d" gives "gcore_<code>-d--".
   */
  private static String buildTrackingId(Context context, String str) {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("gcore_");
    stringBuilder.append(GOOGLE_PLAY_SERVICES_VERSION_CODE);
    stringBuilder.append("-");
    if (!TextUtils.isEmpty(str)) {
      stringBuilder.append(str);
    }

    stringBuilder.append("-");
    if (context != null) {
      stringBuilder.append(context.getPackageName());
    }

    stringBuilder.append("-");
    if (context != null) {
      try {
        // If the package info cannot be found, the last part stays empty.
        stringBuilder.append(Wrappers.packageManager(context).getPackageInfo(context.getPackageName(), 0).versionCode);
      }
      catch (PackageManager.NameNotFoundException ignored) {}
    }
    return stringBuilder.toString();
  }

  public void initialize(Context context) {
    GooglePlayServicesUtilLight.cancelAvailabilityErrorNotifications(context);
  }

  @Deprecated
  public Intent getErrorResolutionIntent(int errorCode) {
    // With a null context, the tracking id has no package parts, and the Play Store branch below is
    // always taken.
    return getErrorResolutionIntent(null, errorCode, null);
  }

  /**
   * @param context     used to get the package name
   */
  public Intent
  getErrorResolutionIntent(Context context,
                           int errorCode, String packageName)
  {
    // Only codes 1, 2 and 3 have an intent, so for any other code getPendingIntent returns null
    // and getErrorDialog has no button.
    if (errorCode != 1 && errorCode != 2) {
      if (errorCode != 3) {
        return null;
      }
      return ResolutionIntents.appDetailsSettings("com.google.android.gms");
    }

    // The Play Store page carries the tracking id, while wearStore takes none.
    if ((context == null) || (!DeviceProperties.isWearableWithoutPlayStore(context))) {
      return ResolutionIntents.playStoreDetails("com.google.android.gms",
              buildTrackingId(context, packageName));
    }

    return ResolutionIntents.wearStore();
  }

  public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
    return getPendingIntent(context, errorCode, requestCode, null);
  }

  /**
   * Returns null when the code has no resolution intent; otherwise it returns an immutable
   * activity PendingIntent keyed by requestCode.
   */
  public PendingIntent getPendingIntent(Context context, int errorCode, int requestCode, String str) {
    Intent intent = getErrorResolutionIntent(context, errorCode, str);
    if (intent == null) {
      return null;
    }
    return PendingIntent.getActivity(context, requestCode, intent, 134217728 | PendingIntent.FLAG_IMMUTABLE);
  }

  public String getErrorString(int errorCode) {
    return GooglePlayServicesUtilLight.getErrorString(errorCode);
  }

  public int getGooglePlayServicesStatus(Context context) {
    return getServicesAvailability(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
  }

  public int getServicesAvailability(Context context, int versionCode) {
    // The real check, unless a stand-in for Play services is installed on a host without them.
    int status = PlayServicesStandIn.isGooglePlayServicesAvailable(context, versionCode);
    // If services may be updating for this status, 18 replaces the status.
    return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, status) ? 18 : status;
  }

  /**
   * Gives its answer through isPlayServicesPossiblyUpdating; the library's isUserRecoverableError
   * backs isErrorRecoverable instead.
   */
  public boolean isUserRecoverableError(Context context, int errorCode) {
    return GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, errorCode);
  }

  public boolean isPackageDisabled(Context context, String packageName) {
    return GoogleApiAvailabilityLight.getInstance().isUninstalledAppPossiblyUpdating(context, packageName);
  }

  public boolean isErrorRecoverable(int errorCode) {
    return GooglePlayServicesUtilLight.isUserRecoverableError(errorCode);
  }

  /**
   * An alert telling of the error code, whose button starts the code's resolution for requestCode;
   * null for SUCCESS. ErrorDialogFragment and SupportErrorDialogFragment can host it.
   */
  public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
    if (errorCode == 0) {
      return null;
    }
    // "d" becomes the caller part of the tracking id in the Play Store intent.
    final Intent intent = getErrorResolutionIntent(activity, errorCode, "d");
    // text starts as StringResourceIds.STRING_RES_ID, the message for codes without their own
    // strings; a title or button left at 0 is omitted.
    int title = 0, text = StringResourceIds.STRING_RES_ID, button = 0;
    if (errorCode == 1) {
      title = com.google.android.gms.base.R.string.common_google_play_services_install_title;
      text = com.google.android.gms.base.R.string.common_google_play_services_install_text;
      button = com.google.android.gms.base.R.string.common_google_play_services_install_button;
    } else if (errorCode == 2) {
      title = com.google.android.gms.base.R.string.common_google_play_services_update_title;
      text = com.google.android.gms.base.R.string.common_google_play_services_update_text;
      button = com.google.android.gms.base.R.string.common_google_play_services_update_button;
    } else if (errorCode == 3) {
      title = com.google.android.gms.base.R.string.common_google_play_services_enable_title;
      text = com.google.android.gms.base.R.string.common_google_play_services_enable_text;
      button = com.google.android.gms.base.R.string.common_google_play_services_enable_button;
    } else if (errorCode == 18) {
      // Code 18 gets only a message: its title and button stay 0, so the dialog has neither.
      text = com.google.android.gms.base.R.string.common_google_play_services_updating_text;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(text);
    if (title != 0) {
      builder.setTitle(title);
    }
    // The button is added only when both an intent and a label exist; its click starts the intent
    // with requestCode, so the result returns to the activity's onActivityResult.
    if (intent != null && button != 0) {
      builder.setPositiveButton(button, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          activity.startActivityForResult(intent, requestCode);
        }
      });
    }
    return builder.create();
  }
}
