/*
 * Looks up the PackageInfo of the package named in getPackageInfo and caches it, returning null
 * when that package is not installed.
 */
package com.tencent.ysdk.shell;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tencent.ysdk.shell.framework.AppContextHolder;

public class QqDownloaderPackageCache {
    private static PackageInfo packageInfo;

    public static PackageInfo getPackageInfo() {
        // Only a found package is cached, so a missing one is queried again on each call.
        if (packageInfo != null) {
            return packageInfo;
        }

        PackageManager pkgManager = PackageManagerHelper.getPackageManager(AppContextHolder.getInstance().getApplication());
        try {
            packageInfo = pkgManager.getPackageInfo(
                    "com.tencent.android.qqdownloader",
                    0);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }
        return packageInfo;
    }
}
