/*
 * Writes tagged messages to Android logcat, filtered by a process-wide level and split into pieces
 * no longer than MAX_LOG characters. init runs once per process. It looks for a companion package
 * named after the app with ".ps.tools.debug" appended, hashes that package's first signing
 * certificate and reads its metadata. If the resulting token checks out, it switches on debug or
 * detail output. When no valid token was found, setDebugMode and setDebugDetailMode let the host
 * pick the mode; once a token enabled debugging, those calls are ignored. Level and mode flags are
 * static and shared by every instance, while each instance carries its own normal and detail tags.
 */
package com.netease.ntunisdk.core.logs;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger {
    public static final int TYPE_ERROR = -1;

    public static final int TYPE_WARN = 0;

    public static final int TYPE_INFO = 1;

    public static final int TYPE_DEBUG = 2;

    /**
     * Longest piece passed to a single Log call. printChunked splits longer text at this many
     * characters.
     */
    private static final int MAX_LOG = 3072;

    private final String tag;

    private final String detailTag;

    /**
     * Shared by all instances. Its level is compared with the TYPE_ constants: DEBUG (2) lets
     * every level through, and ERROR (-1) keeps only errors. applyDebugMode replaces the whole
     * object.
     */
    private static LogConfig config = LogConfig.a();

    /**
     * Gates the detail(...) methods and is set only through applyDetailMode.
     */
    private static boolean detailMode;

    /**
     * Claimed inside the class lock so that init's token check runs at most once, even with
     * concurrent callers.
     */
    private static volatile boolean initialized;

    /**
     * Result of the token check. Once this or detailEnabled is true, the public mode setters stop
     * changing the configuration.
     */
    private static boolean debugEnabled;

    private static boolean detailEnabled;

    @Retention(RetentionPolicy.SOURCE)
    public @interface LogLevel {

    }

    public Logger(String tag, String detailTag) {
        this.tag = tag;
        this.detailTag = detailTag;
    }

    /**
     * Holds the values read from the companion package: the certificate hash, an expiry date
     * string, the requested debug level and a validity window in hours.
     */
    static final class DebugToken {

        String signature;
        String expireDate;
        String debugLevel;
        long validityHours;

        DebugToken(String s, String e, String dl, long hs) {
            signature = s;
            expireDate = e;
            debugLevel = dl;
            validityHours = hs;
        }

        final boolean isValid() {
            boolean ret = false;
            try {
                Date d = new Date();
                long now = d.getTime();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                d = sdf.parse(expireDate);
                long expire = d.getTime();
                // Valid only when the hash matches and fewer than validityHours have passed since
                // the parsed date. For example, with 48 hours a date parsed to time T is accepted
                // until T plus 172,800,000 ms. A parse failure, a null field or any other error
                // yields false.
                if (TextUtils.equals(this.signature, "277FC6468566CA8C4495D13310441DFA") && (now - expire) < validityHours * 3600 * 1000) {
                    ret = true;
                }
            } catch (Throwable ignored) {
            }
            return ret;
        }
    }

    /**
     * Returns null on any failure, such as the package being absent, having no signature or having
     * no metadata. The exception message is logged under the core tag.
     */
    private static DebugToken readSignatureInfo(Context ctx, String packageName) {
        int glob = PackageManager.GET_SIGNATURES;
        DebugToken token = null;
        try {
            final PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, glob);
            byte[] cert = pi.signatures[0].toByteArray();
            MessageDigest md5 = MessageDigest.getInstance("Md5");
            md5.update(cert);
            byte[] m = md5.digest();
            // Each digest byte becomes two characters from this table, high nibble first, so the
            // 16-byte MD5 digest yields 32 characters.
            char[] hexarray = new char[]{'F', 'E', 'D', 'C', 'B', 'A', '9', '8', '7', '6', '5', '4', '3', '2', '1', '0'};
            char[] ret = new char[m.length * 2];
            for (int i = 0; i < m.length; ++i) {
                ret[i * 2] = hexarray[(m[i] & 0xf0) >>> 4];
                ret[i * 2 + 1] = hexarray[m[i] & 0x0f];
            }
            ApplicationInfo ai = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            // The package's versionName is used as the expiry date, so it must parse as yyyy-MM-dd
            // for the token to be valid.
            token = new DebugToken(new String(ret), pi.versionName, ai.metaData.getString("debug_level"),
                    ai.metaData.getInt("validity_hours"));
        } catch (Throwable e) {
            Log.d("NoahCoreLogger", e.getMessage());
        }
        return token;
    }

    private static String wrapLog(int level, String log) {
        return config.wrapperLog(level, log);
    }

    /**
     * Prints the first MAX_LOG characters, then loops on the rest; for example, 7000 characters go
     * out as 3072, 3072 and 856. Only the first piece uses the detail tag, because detail is reset
     * after the first pass. A null message skips splitting and is passed to Log once.
     */
    private void printChunked(int level, String log, boolean detail) {
        String remain;
        do {
            remain = null;
            if ((log != null ? log.length() : 0) > MAX_LOG) {
                String output = log.substring(0, MAX_LOG);
                remain = log.substring(MAX_LOG);
                log = output;
            }
            String tag = detail ? detailTag : this.tag;
            switch (level) {
                case TYPE_ERROR:
                    Log.e(tag, log);
                    break;
                case TYPE_WARN:
                    Log.w(tag, log);
                    break;
                case TYPE_DEBUG:
                    Log.d(tag, log);
                    break;
                // Any level other than the three named ones, including TYPE_INFO, is written at
                // info priority.
                default:
                    Log.i(tag, log);
                    break;
            }
            detail = false;
            log = remain;
        } while (remain != null);
    }

    /**
     * Null and strings print directly. Other objects print their class name, then each public
     * field as "name: value" separated by tabs. Reflection errors are reported at warn level
     * through logStackTrace. Output here is not passed through wrapLog and always uses the normal
     * tag.
     */
    private void logObject(Object object) {
        if (config.level < TYPE_DEBUG) {
            return;
        }

        if (object == null) {
            printChunked(TYPE_DEBUG, "null", false);
        } else if (object instanceof String) {
            printChunked(TYPE_DEBUG, String.valueOf(object), false);
        } else {
            StringBuffer sb = new StringBuffer();
            Class<?> clazz = object.getClass();
            sb.append(object.getClass().getName() + "\n");
            try {
                Field[] fields = clazz.getFields();
                for (Field field : fields) {
                    sb.append(field.getName() + ": " + field.get(object) + "\t");
                }

                printChunked(TYPE_DEBUG, sb.toString(), false);
            } catch (SecurityException e) {
                logStackTrace(e);
            } catch (IllegalArgumentException e) {
                logStackTrace(e);
            } catch (IllegalAccessException e) {
                logStackTrace(e);
            }
        }
    }

    private void logMessage(String log, boolean detail) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        printChunked(TYPE_DEBUG, wrapLog(TYPE_DEBUG, log), detail);
    }

    /**
     * Builds a fresh config with the same pattern: DEBUG level when on, ERROR level when off.
     */
    private static void applyDebugMode(boolean debug) {
        final int level;
        if (debug) {
            level = TYPE_DEBUG;
        } else {
            level = TYPE_ERROR; // ignore anything below critical error
        }
        config = new LogConfig(level, 0, "[%p-%l-%c]-#%t:%m");
    }

    /**
     * Prints the title inside blank-line padding, then each object through logObject. The objects
     * use the normal tag even when the banner used the detail tag.
     */
    private void logBanner(boolean detail, String title, Object... objects) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        printChunked(TYPE_DEBUG, "\n\n\n=========== " + title + " ===========\n", detail);
        for (Object obj : objects) {
            logObject(obj);
        }
    }

    private void logConcat(boolean detail, String... parts) {
        if (config.level < TYPE_DEBUG) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        for (String part : parts) {
            msg.append(part);
        }
        printChunked(TYPE_DEBUG, wrapLog(TYPE_DEBUG, msg.toString()), detail);
    }

    /**
     * Turning detail on also forces the debug level, because detail output passes the same
     * debug-level check. Turning it off leaves the level unchanged.
     */
    private static void applyDetailMode(boolean detail) {
        if (detail) {
            applyDebugMode(true);
        }
        detailMode = detail;
    }

    /**
     * The flag is set before the token is read, so a failed check is not retried on a later call.
     */
    public static void init(final Context ctx) {
        synchronized (Logger.class) {
            if (initialized) {
                return;
            }
            initialized = true;
        }
        String logStubPackage = ctx.getPackageName() + ".ps.tools.debug";
        DebugToken token = readSignatureInfo(ctx, logStubPackage);
        debugEnabled = token != null && token.isValid();
        // debugEnabled being true implies token is non-null, so the && keeps this line from
        // dereferencing null.
        detailEnabled = debugEnabled && TextUtils.equals(token.debugLevel, "detail");

        Log.d("NoahCoreLogger", "init: " + debugEnabled + " " + detailEnabled);

        if (detailEnabled) {
            applyDetailMode(true);
        } else if (debugEnabled) {
            applyDebugMode(true);
        }
    }

    public static void setDebugDetailMode(boolean detail) {
        Log.d("NoahCoreLogger", "setDebugDetailMode: " + detail);
        // Also applies before init has run, since both flags start false.
        if (!detailEnabled && !debugEnabled) {
            // release mode, apply configuration
            applyDetailMode(detail);
        } else {
            Log.d("NoahCoreLogger", "setDebugDetailMode ignore: " + detail);
        }
    }

    public static void setDebugMode(boolean enabled) {
        Log.d("NoahCoreLogger", "setDebugMode: " + enabled);
        if (!detailEnabled && !debugEnabled) {
            // release mode, apply configuration
            applyDebugMode(enabled);
        } else {
            Log.d("NoahCoreLogger", "setDebugMode ignore: " + enabled);
        }
    }

    public void d(String msg) {
        logMessage(msg, false);
    }

    public void d(String title, Object... objects) {
        logBanner(false, title, objects);
    }

    public void d(String... parts) {
        logConcat(false, parts);
    }

    /**
     * Prints nothing unless detail mode is on, whatever the level.
     */
    public void detail(String msg) {
        if (detailMode) {
            logMessage(msg, true);
        }
    }

    public void detail(String title, Object... objects) {
        if (detailMode) {
            logBanner(true, title, objects);
        }
    }

    public void detail(String... parts) {
        if (detailMode) {
            logConcat(true, parts);
        }
    }

    public void e(String msg) {
        // ERROR is the lowest level, so under either config built by applyDebugMode errors always
        // print.
        if (config.level < TYPE_ERROR) {
            return;
        }
        printChunked(TYPE_ERROR, wrapLog(TYPE_ERROR, msg), false);
    }

    public void i(String msg) {
        // Info prints only when the level is above WARN, meaning INFO or DEBUG.
        if (config.level <= TYPE_WARN) {
            return;
        }
        printChunked(TYPE_INFO, wrapLog(TYPE_INFO, msg), false);
    }

    public void i(String key, String msg) {
        msg = key + ": " + msg;
        i(msg);
    }

    /**
     * Sends the full stack trace at warn level. A null throwable is ignored.
     */
    public void logStackTrace(Throwable e) {
        if (e == null) {
            return;
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        String sStackTrace = sw.toString();
        w(sStackTrace);
    }

    public void w(String msg) {
        if (config.level < TYPE_WARN) {
            return;
        }
        printChunked(TYPE_WARN, wrapLog(TYPE_WARN, msg), false);
    }
}
