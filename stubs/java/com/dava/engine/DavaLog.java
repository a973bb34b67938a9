// Stand-in for the DAVA engine's log (the engine is a host program and is not rebuilt here):
// every call goes to android.util.Log.
package com.dava.engine;

import android.util.Log;

public final class DavaLog
{
    private DavaLog() { }

    public static void d(String tag, String message) { Log.d(tag, message); }

    public static void i(String tag, String message) { Log.i(tag, message); }

    public static void w(String tag, String message) { Log.w(tag, message); }

    public static void e(String tag, String message) { Log.e(tag, message); }

    public static void e(String tag, String message, Throwable t) { Log.e(tag, message, t); }
}
