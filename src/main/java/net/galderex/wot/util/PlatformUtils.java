/*
 * Static helpers for the engine. They open a link in a native app with a browser fallback and read
 * the advertising id and ad-tracking flag through `AndroidHelpers`. They also format prices in the
 * device locale, check for root, and share replay files. `shareFiles` turns each path into a
 * content URI through a `FileProvider`. The provider's authority is looked up in the app's own
 * manifest, with a fixed authority as the default. `isRootedDevice` combines a build-tag check
 * with a scan of known su binary paths.
 */
package net.galderex.wot.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.core.content.FileProvider;

import com.dava.engine.DavaActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

import net.galderex.wot.blitz.AndroidHelpers;

@SuppressWarnings("unused")
@Keep public class PlatformUtils {
  /**
   * Tries `appUri` first; when no app can handle it, `startActivity` throws and the plain `url` is
   * opened instead. A failure while opening `url` is not caught and reaches the caller.
   */
  public static void openUrlInNativeAppOrBrowser(String appUri, String url) {
    try {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(appUri));
      // Starting an activity from the application context rather than an Activity requires
      // `FLAG_ACTIVITY_NEW_TASK`.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      DavaActivity.instance().getApplicationContext().startActivity(i);
    } catch (Exception e) {
      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      DavaActivity.instance().getApplicationContext().startActivity(i);
    }
  }

  public static boolean isAdvertisingIdAvailable() {
    // Returns true only when the user has not turned on limit ad tracking.
    return !AndroidHelpers.isLimitAdTrackingEnabled();
  }

  public static String getAdvertisingId() {
    return AndroidHelpers.getAdvertisingId();
  }

  /**
   * Returns null when the code is null or not a valid ISO 4217 code, since `Currency.getInstance`
   * then throws. Symbol placement and separators follow the default locale, and decimals follow
   * the currency. For example, 4.99 with "USD" in a US locale gives "$4.99", while "JPY" has 0
   * default fraction digits, so 480.0 prints with no decimal part.
   */
  public static String formatPrice(double priceAmount, String priceCurrencyCode) {
    String formattedPrice = null;
    try {
      if (priceCurrencyCode != null) {
        Currency currency = Currency.getInstance(priceCurrencyCode);
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(currency);
        formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
        formattedPrice = formatter.format(priceAmount);
      }
    } catch (IllegalArgumentException iae) {
      Log.e("formatPrice", "Price format failed: " + iae.getMessage());
    }

    return formattedPrice;
  }

  private static boolean checkRootMethod1() {
      String buildTags = android.os.Build.TAGS;
      // The "test-keys" tag marks a build signed with test keys, as on custom ROMs.
      return buildTags != null && buildTags.contains("test-keys");
  }

  private static boolean checkRootMethod2() {
    String[] paths = {
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    };

    for (String path : paths) {
      // Returns on the first path that exists. `File.exists` is also false for paths the app
      // cannot access.
      if (new File(path).exists()) return true;
    }
    return false;
  }

  private static boolean checkRootMethod3() {
      Process process = null;
      try {
          // Runs `which su`; any output line means a `su` binary was found. Any Throwable, such as
          // a missing `which`, gives false, and the finally block always destroys the process.
          process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
          BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
          return in.readLine() != null;
      } catch (Throwable t) {
          return false;
      } finally {
          if (process != null) process.destroy();
      }
  }

  public static boolean isRootedDevice() {
    // `||` short-circuits, so the file scan runs only when the build-tag check is false.
    return checkRootMethod1() || checkRootMethod2();
  }

  /**
   * Returns the authority of the manifest provider whose class is `ReplayFileProvider`, or the
   * fixed default if none matches or the lookup fails. The provider array is null when the package
   * declares no providers; the resulting exception is caught and the default kept.
   */
  private static String getReplayFileProviderAuthority() {
    String authority = "net.galderex.wot.blitz.china.fileprovider";
    Context ctx = DavaActivity.instance();
    String packageName = ctx.getPackageName();
    try {
      PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);
      ProviderInfo[] providers = packageInfo.providers;
      for (ProviderInfo provider : providers) {
        if (provider.name.equals("net.galderex.wot.util.ReplayFileProvider")) {
          authority = provider.authority;
          break;
        }
      }
    } catch (Exception e) {
      Log.e("shareFiles", e.getMessage());
    }

    return authority;
  }

  /**
   * The caller must pass an array whose runtime type is `String[]`; otherwise the cast throws.
   * Files the provider cannot map throw `IllegalArgumentException` and are skipped with a log
   * entry. If no file maps, no chooser is shown.
   */
  public static void shareFiles(Object[] detailsObjFiles) {
    Intent share = new Intent();
    share.setAction(Intent.ACTION_SEND_MULTIPLE);
    // Lets the receiving app read the content URIs without holding file permissions itself.
    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    share.setType("application/wotbreplay");
    String[] files = (String[]) detailsObjFiles;
    ArrayList<Uri> fileUris = new ArrayList<>();
    for (String filePath : files) {
      try {
          File file = new File(filePath);
          // The authority is looked up again through the package manager for each file.
          Uri fileUri = FileProvider.getUriForFile(DavaActivity.instance().getApplicationContext(), getReplayFileProviderAuthority(), file);
          fileUris.add(fileUri);
      } catch (IllegalArgumentException e){
          Log.e("shareFiles", "The selected file can't be shared: " + filePath + " : " + e.getMessage());
      }
    }
    if (!fileUris.isEmpty()) {
        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        try {
            // Started from the activity instance itself, so no new-task flag is needed.
            DavaActivity.instance().startActivity(Intent.createChooser(share, "Share"));
        } catch (Exception e) {
            Log.e("shareFiles", e.getMessage());
        }
    }
  }
}
