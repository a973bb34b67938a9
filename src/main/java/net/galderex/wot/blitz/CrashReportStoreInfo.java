/*
 * Adds app-store details to the crash reporting service as custom keys: the installer package
 * name, the Flexion store name and a NetEase channel. Each is logged, and a null value is recorded
 * as an error log instead of a key.
 */
package net.galderex.wot.blitz;

import android.content.Context;

import com.dava.engine.DavaLog;

import net.galderex.wot.util.StoreInfo;

public class CrashReportStoreInfo
{
    /**
     * Sets only the two values that can be read from the context. The NetEase channel is passed in
     * separately through fillNetEaseChannel.
     */
    public static void fillFromContext(final Context context)
    {
        fillInstallerPackageName(context);
        fillFlexionStoreName(context);
    }

    /**
     * A null channel leaves any earlier "NetEase Channel" key unchanged and only writes an error
     * log.
     */
    public static void fillNetEaseChannel(final String channel)
    {
        if (channel != null)
        {
            WotBlitz.getCrashReportService().SetCustomKey("NetEase Channel", channel);
            DavaLog.d("DAVA", "[CrashReportStoreInfo] NetEase Channel name: " + channel);
        }
        else
        {
            DavaLog.e("DAVA", "[CrashReportStoreInfo] NetEase Channel name is null");
        }
    }

    /**
     * Only a null name is skipped. An empty string is still stored, even though the error message
     * mentions empty.
     */
    private static void fillInstallerPackageName(final Context context)
    {
        final String packageName = StoreInfo.getInstallerPackageName(context);
        if (packageName != null)
        {
            WotBlitz.getCrashReportService().SetCustomKey("Installer package", packageName);
            DavaLog.d("DAVA", "[CrashReportStoreInfo] Installer package name: " + packageName);
        }
        else
        {
            DavaLog.e("DAVA", "[CrashReportStoreInfo] Installer package name is null or empty");
        }
    }

    /**
     * A null store name means no Flexion store was found, and no key is set.
     */
    private static void fillFlexionStoreName(final Context context)
    {
        final String storeName = StoreInfo.getFlexionStoreName(context);
        if (storeName != null)
        {
            WotBlitz.getCrashReportService().SetCustomKey("Flexion store", storeName);
            DavaLog.d("DAVA", "[CrashReportStoreInfo] Flexion store: " + storeName);
        }
        else
        {
            DavaLog.e("DAVA", "[CrashReportStoreInfo] No Flexion store found");
        }
    }
}
