/*
 * Sends log output either through UniSdkUtils or through android.util.Log, depending on whether
 * SDKContext reports that UniSDK is in use; "CommonNet" is the default tag. It also packs
 * diagnostic data into JSON records marked with step "server-api". saveClientLog hands these
 * records to the client-log proxy held by SDKContext.
 */
package com.netease.ntunisdk.evonet.base;

import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.evonet.core.NetworkSliceData;
import com.netease.ntunisdk.evonet.core.SDKContext;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

public class Logger {
    public static void setDebug(boolean debug) {
        // Sets the static flag on UniSdkUtils; this class keeps no debug state of its own.
        UniSdkUtils.isDebug = debug;
    }

    public static void i(String message) {
        i("CommonNet", message);
    }

    public static void i(String tag, String message) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.i(tag, message);
        } else {
            Log.i(tag, message);
        }
    }

    public static void d(String message) {
        d("CommonNet", message);
    }

    public static void d(String tag, String message) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.d(tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public static void w(String message) {
        w("CommonNet", message);
    }

    public static void w(String tag, String message) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.w(tag, message);
        } else {
            Log.w(tag, message);
        }
    }

    public static void e(String message) {
        e("CommonNet", message);
    }

    public static void e(String tag, String message) {
        if (SDKContext.getInstance().hasUseUniSDK()) {
            UniSdkUtils.e(tag, message);
        } else {
            Log.e(tag, message);
        }
    }

    /**
     * Logs the whole stack trace as a single warning message; a null throwable is ignored.
     */
    public static void logStackTrace(Throwable e) {
        if (e == null) {
            return;
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        printWriter.flush();
        w(stringWriter.toString());
    }

    /**
     * Wraps the string as {"step":"server-api","rawInfo":...} and passes it to saveClientLog. Any
     * failure is logged as a warning or ignored, never thrown to the caller.
     */
    public static void traceDiagnose(String rawInfo) {
        if (rawInfo == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("step", "server-api");
            try {
                json.put("rawInfo", rawInfo);
                saveClientLog(json.toString());
            } catch (Throwable x) {
                UniSdkUtils.w("CommonNet", x.getMessage());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public static void traceServerApi(NetworkSliceData serverApiDiag) {
        if (serverApiDiag == null) {
            return;
        }
        // Requests flagged as log uploads are skipped, so an upload does not add a record of
        // itself to the client log.
        if (serverApiDiag.isLogUploadReq()) {
            i("current request is log upload request, skip traceServerApi");
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("step", "server-api");
            try {
                json.put("rawInfo", serverApiDiag.toJson());
                // Unlike traceDiagnose, also prints the record at debug level.
                d(json.toString());
                saveClientLog(json.toString());
            } catch (Throwable x) {
                UniSdkUtils.w("CommonNet", x.getMessage());
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * A single argument is sent as-is. An even count of two or more forms key/value pairs, e.g.
     * "a","1","b","2" gives {"a":"1","b":"2"}, and putOpt drops pairs with a null key or value.
     * Null, empty or odd-length input sends "{}". Nothing is sent when no proxy is set.
     */
    public static void saveClientLog(String... args) {
        Proxy<Void, String> proxy = SDKContext.getInstance().getClientLogProxy();
        if (proxy != null) {
            if (args != null && args.length == 1) {
                // args只有一个元素的时候，直接将该元素当做记录内容
                proxy.exec(args[0]);
            } else {
                JSONObject json = new JSONObject();
                try {
                    if (args != null && args.length > 1 && args.length % 2 == 0) {
                        // args第奇数个元素为key，偶数个元素为value
                        for (int i = 0; i < args.length; i += 2) {
                            json.putOpt(args[i], args[i + 1]);
                        }
                    }
                    proxy.exec(json.toString());
                } catch (Throwable e) {
                    UniSdkUtils.w("CommonNet", e.getMessage());
                }
            }
        }
    }

}
