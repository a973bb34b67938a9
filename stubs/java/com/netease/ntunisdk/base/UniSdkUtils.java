// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here):
// log helpers and the two device queries the project calls.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;

public final class UniSdkUtils {
    private UniSdkUtils() { }

    public static void d(String tag, String msg) { Log.d(tag, msg); }

    public static void i(String tag, String msg) { Log.i(tag, msg); }

    public static void w(String tag, String msg) { Log.w(tag, msg); }

    public static void e(String tag, String msg) { Log.e(tag, msg); }

    /** The SIM's subscriber id, or "" when it can't be read (no SIM or no permission). */
    public static String getMobileIMSI(Context context) {
        try {
            String imsi = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDeviceRooted() {
        for (String path : new String[] {"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
