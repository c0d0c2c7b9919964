package gms.errors;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import gms.errors.j;

import com.google.android.gms.common.internal.m0;
import com.google.android.gms.common.util.e;

public class GoogleApiAvailability {
  public static final int GOOGLE_PLAY_SERVICES_VERSION_CODE = j.a;
  private static final GoogleApiAvailability instance = new GoogleApiAvailability();

  /**
   * Package-private so that getInstance hands out the single shared instance.
   */
  GoogleApiAvailability() {}

  public static GoogleApiAvailability getInstance() {
    return instance;
  }
  private static String buildTrackingId(Context context, String str) {
    // Gives "gcore_<code>-<str>-<package>-<versionCode>". Missing parts still keep their dashes,
    // so a null context and an empty str end in "---".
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
        stringBuilder.append(b.b.a.a.b.q.b_2.a(context).c(context.getPackageName(), 0).versionCode);
      }
      catch (PackageManager.NameNotFoundException ignored) {}
    }
    return stringBuilder.toString();
  }

  public void initialize(Context context) {
    j.a(context);
  }

  @Deprecated
  public Intent getErrorResolutionIntent(int errorCode) {
    // With a null context, the tracking id has no package parts, and the m0.a branch below is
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
    // Codes 1 and 2 share one branch and code 3 has its own. Any other code yields null.
    if (errorCode != 1 && errorCode != 2) {
      if (errorCode != 3) {
        return null;
      }
      return m0.b("com.google.android.gms");
    }

    if ((context == null) || (!e.d(context))) {
      return m0.a("com.google.android.gms",
              buildTrackingId(context, packageName));
    }

    return m0.c();
  }

  public PendingIntent getErrorResolutionPendingIntent(Context context, int errorCode, int requestCode) {
    return getPendingIntent(context, errorCode, requestCode, null);
  }

  public PendingIntent getPendingIntent(Context context, int errorCode, int requestCode, String str) {
    Intent intent = getErrorResolutionIntent(context, errorCode, str);
    // No resolution intent means no PendingIntent; callers get null.
    if (intent == null) {
      return null;
    }
    return PendingIntent.getActivity(context, requestCode, intent, 134217728);
  }

  public String getErrorString(int errorCode) {
    return j.c(errorCode);
  }

  public int getGooglePlayServicesStatus(Context context) {
    return getServicesAvailability(context, GOOGLE_PLAY_SERVICES_VERSION_CODE);
  }

  public int getServicesAvailability(Context context, int versionCode) {
    int status = j.f(context, versionCode);
    // Any status that isUserRecoverableError accepts is reported as 18 instead.
    return j.h(context, status) ? 18 : status;
  }

  public boolean isUserRecoverableError(Context context, int errorCode) {
    return j.h(context, errorCode);
  }

  public boolean isPackageDisabled(Context context, String packageName) {
    return j.j(context, packageName);
  }

  public boolean isErrorRecoverable(int errorCode) {
    return j.k(errorCode);
  }
}
