/*
 * Static helpers that check the app's own manifest entries for activities. Problems are reported
 * by an error log and, by default, a long Toast on the application context. isActivityDeclared
 * resolves an intent within this package. The check methods compare an ActivityInfo's theme and
 * configChanges with the required values, reporting each mismatch and returning false.
 */
package com.tencent.ysdk.shell;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.widget.Toast;

import com.tencent.ysdk.shell.framework.AppContextHolder;

import java.util.List;

public abstract class ManifestChecker {

    public static void reportError(String msg) {
        reportError(msg, true);
    }

    public static void reportError(String msg, boolean toast) {
        YsdkLog.error("YSDK_CHECK", "YSDK Error: " + msg);
        if (toast) {
            Toast.makeText(AppContextHolder.getInstance().getApplication(), "YSDK配置自检发现配置错误,请结合日志进一步分析 \nYSDK Error: " + msg, Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isActivityDeclared(Intent intent, String activityName) {
        PackageManager packageManager = AppContextHolder.getInstance().getApplication().getPackageManager();
        if (packageManager == null) {
            YsdkLog.error("YSDK_CHECK", "PackageManager is null, check fail.");
            return false;
        }
        // Limits resolution to this app's package; the caller's intent is changed in place.
        intent.setPackage(AppContextHolder.getInstance().getApplication().getPackageName());
        // With MATCH_DEFAULT_ONLY, only intent-filters that include the DEFAULT category match.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String packageName = AppContextHolder.getInstance().getApplication().getPackageName();
        boolean declared = false;
        for (ResolveInfo resolveInfo : resolveInfos) {
            // A match needs both this package and the exact class name the caller passed.
            if (packageName.equals(resolveInfo.activityInfo.packageName)
                    && activityName.equals(resolveInfo.activityInfo.name)) {
                declared = true;
                break;
            }
        }
        if (!declared) {
            YsdkLog.error("YSDK_CHECK", "the intent-filter of " + activityName + " has not be configured correctly");
        }
        return declared;
    }

    protected static boolean checkTheme(ActivityInfo activityInfo, String activityName) {
        // Compares resource ids, so only the exact platform theme passes, not a theme derived from
        // it.
        if (activityInfo.theme != android.R.style.Theme_Translucent_NoTitleBar) {
            reportError("AndroidMainfest: the theme of " + activityName + " must be Theme.Translucent.NoTitleBar");
            return false;
        }
        return true;
    }

    protected static boolean checkConfigChanges(ActivityInfo activityInfo, String activityName) {
        // Below API 13 (HONEYCOMB_MR2), screenSize is not required. All required bits must be set:
        // on a newer device, orientation|keyboardHidden alone lacks screenSize and fails.
        final int config = Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ?
                ActivityInfo.CONFIG_ORIENTATION |
                        ActivityInfo.CONFIG_KEYBOARD_HIDDEN :
                ActivityInfo.CONFIG_ORIENTATION |
                        ActivityInfo.CONFIG_KEYBOARD_HIDDEN |
                        ActivityInfo.CONFIG_SCREEN_SIZE;
        if ((activityInfo.configChanges & config)
                != config) {
            reportError("AndroidMainfest: the configChanges of " + activityName
                    + (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2 ? " must be orientation|keyboardHidden" : " must be orientation|screenSize|keyboardHidden"));
            return false;
        }
        return true;
    }

    protected static boolean checkLaunchMode(ActivityInfo activityInfo, String activityName) {
        // Accepts every launch mode.
        return true;
    }
}
