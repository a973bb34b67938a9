/*
 * Identifies the app's distribution source. It reads the installer package name from the package
 * manager, or infers a store name from the app's own manifest. Matching activity names (a
 * `com.flexionmobile` prefix plus a Samsung or OneStore marker) are checked first, then a
 * requested Cafe Bazaar payment permission. Both public methods log and swallow any Throwable and
 * return null, so null means either no match or a failed lookup.
 */
package net.galderex.wot.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dava.engine.DavaLog;

public class StoreInfo
{
    public static String getInstallerPackageName(Context appContext)
    {
        String installerStr = null;
        try
        {
            PackageManager packageManager = appContext.getPackageManager();
            // Can be null, for example when no installer was recorded for the package.
            installerStr = packageManager.getInstallerPackageName(appContext.getPackageName());
        }
        catch (Throwable e)
        {
            DavaLog.e("DAVA", "[StoreInfo] Failed to get installer package name", e);
        }
        return installerStr;
    }

    public static String getFlexionStoreName(Context appContext)
    {
        String storeName = null;
        try
        {
            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            // Requests activities and requested permissions in one lookup, since the store name
            // checks both.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
            if (packageInfo != null)
            {
                // Activities take priority; the permissions are consulted only when no activity
                // matches.
                storeName = getFlexionStoreName(packageInfo.activities);
                if (storeName == null)
                {
                    storeName = getFlexionStoreName(packageInfo.requestedPermissions);
                }
            }
        }
        catch (Throwable e)
        {
            DavaLog.e("DAVA", "[StoreInfo] Failed to detect Flexion store", e);
        }
        return storeName;
    }

    /**
     * Chosen over the `ActivityInfo[]` overload by argument type. It needs an exact match of the
     * permission string.
     */
    private static String getFlexionStoreName(String[] permissions)
    {
        if (permissions != null)
        {
            for (String permission : permissions)
            {
                if (permission.equals("com.farsitel.bazaar.permission.PAY_THROUGH_BAZAAR"))
                {
                    return "Cafe Bazaar";
                }
            }
        }
        return null;
    }

    private static String getFlexionStoreName(ActivityInfo[] activities)
    {
        if (activities != null)
        {
            for (ActivityInfo activity : activities)
            {
                String name = activity.name;
                // A name with the prefix but neither marker is skipped and the scan goes on. For
                // example, "com.flexionmobile.x.samsung.Y" returns "Samsung". Since ".samsung" is
                // tested first, a name holding both markers gives "Samsung".
                if (name.startsWith("com.flexionmobile"))
                {
                    if (name.contains(".samsung"))
                    {
                        return "Samsung";
                    }
                    else if (name.contains(".onestore"))
                    {
                        return "OneStore";
                    }
                }
            }
        }
        return null;
    }
}
