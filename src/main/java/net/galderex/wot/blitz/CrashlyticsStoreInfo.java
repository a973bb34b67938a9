/*
 * Records where the app was installed from as custom keys on the crash report service.
 * fillFromContext looks up the installer package name and a store name through StoreInfo. A
 * separate public method records a channel name that the caller passes in. A non-null value is set
 * as a key and logged at debug level. A null value sets no key and logs an error instead.
 */
package net.galderex.wot.blitz;

import android.content.Context;

import com.dava.engine.DavaLog;

import net.galderex.wot.util.StoreInfo;

public class CrashlyticsStoreInfo {

    public static void fillFromContext(Context context)
    {
        // The two lookups are independent, so a missing installer name does not stop the store
        // lookup.
        fillInstallerPackageName(context);
        fillFlexionStoreName(context);
    }

    public static void fillNetEaseChannel(String channelName) {
        if (channelName != null) {
            WotBlitz.getCrashReportService().SetCustomKey("NetEase Channel", channelName);
            DavaLog.d("DAVA", "[CrashlyticsStoreInfo] NetEase Channel name: " + channelName);
        } else {
            DavaLog.e("DAVA", "[CrashlyticsStoreInfo] NetEase Channel name is null");
        }
    }

    private static void fillInstallerPackageName(Context context) {
        String installerPackageName = StoreInfo.getInstallerPackageName(context);
        if (installerPackageName != null) {
            WotBlitz.getCrashReportService().SetCustomKey("Installer package", installerPackageName);
            DavaLog.d("DAVA", "[CrashlyticsStoreInfo] Installer package name: " + installerPackageName);
        } else {
            DavaLog.e("DAVA", "[CrashlyticsStoreInfo] Installer package name is null or empty");
        }
    }

    private static void fillFlexionStoreName(Context context) {
        String flexionStoreName = StoreInfo.getFlexionStoreName(context);
        if (flexionStoreName != null) {
            WotBlitz.getCrashReportService().SetCustomKey("Flexion store", flexionStoreName);
            DavaLog.d("DAVA", "[CrashlyticsStoreInfo] Flexion store: " + flexionStoreName);
        } else {
            DavaLog.e("DAVA", "[CrashlyticsStoreInfo] No Flexion store found");
        }
    }

}
