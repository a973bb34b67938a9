/*
 * Static getters, kept from code shrinking by @Keep, that supply logging fields. Account values
 * and the UDID come from SdkMgr properties, IMSI and root status come from UniSdkUtils, and
 * emulator detection tests Build fields against known patterns.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.os.Build;

import androidx.annotation.Keep;

import com.dava.engine.DavaActivity;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

@Keep
public class P1P2LogsBridge
{
    public static void DRPF(String info) {
        SdkMgr.getInst().DRPF(info);
    }
    public static String GetOldAccountId() {
        String res = SdkMgr.getInst().getPropStr("ORIGIN_GUEST_UID");
       // A missing ORIGIN_GUEST_UID becomes an empty string; GetUrs applies no such replacement
       // and returns the property as is.
       return res == null ? "" : res;
    }
    public static String GetUrs() {
       return SdkMgr.getInst().getPropStr("URS");
    }
    public static String GetLocation() {
        return ""; 
    }
    public static String GetImsi() {
        // Needs DavaActivity.instance() to be non-null, since its application context is passed to
        // the IMSI lookup.
        return UniSdkUtils.getMobileIMSI(DavaActivity.instance().getApplicationContext()); 
    }
    public static boolean GetIsRoot() {
       return UniSdkUtils.isDeviceRooted();
    }
    public static boolean GetIsImitator() {
        // True when any one pattern matches. The brand test needs both BRAND and DEVICE to start
        // with "generic".
        String buildDetails =  Build.FINGERPRINT;
        return buildDetails.startsWith("generic") 
        || buildDetails.startsWith("unknown")
        || Build.MODEL.contains("google_sdk")
        || Build.MODEL.contains("Emulator")
        || Build.MODEL.contains("Android SDK built for x86")
        || Build.MANUFACTURER.contains("Genymotion")
        || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
        || "google_sdk".equals(Build.PRODUCT);
    }
    public static String GetUdid() {
       return SdkMgr.getInst().getUdid();
    }
};
