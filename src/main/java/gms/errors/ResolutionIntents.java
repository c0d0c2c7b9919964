/*
 * Static factories only, since the private constructor prevents instances. Each method returns a
 * new Intent and does not start it.
 */
package gms.errors;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * The intents GoogleApiAvailability hands out to resolve an error: the package's Play Store page,
 * its app-details settings, or the Wear companion's update screen.
 */
final class ResolutionIntents {
  private ResolutionIntents() {}

  static Intent playStoreDetails(String packageName, String trackingId) {
    Uri.Builder uri = Uri.parse("market://details").buildUpon().appendQueryParameter("id", packageName);
    if (trackingId != null && trackingId.length() > 0) {
      uri.appendQueryParameter("pcampaignid", trackingId);
    }
    Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
    // Restricts the view intent to the Play Store app, so no other handler of market: links is
    // offered.
    intent.setPackage("com.android.vending");
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    return intent;
  }

  static Intent appDetailsSettings(String packageName) {
    // Builds a package: URI with the name as its scheme-specific part and no fragment.
    return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
  }

  static Intent wearStore() {
    return new Intent("com.google.android.clockwork.home.UPDATE_ANDROID_WEAR_ACTION")
            .setPackage("com.google.android.wearable.app");
  }
}
