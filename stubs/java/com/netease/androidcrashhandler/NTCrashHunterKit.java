// Small working replacement of the NetEase crash kit (there is no crash server here): it keeps the
// params it is given, and a crash caught by its uncaught-exception handler is recorded with them in
// the app's files, so that the next run can tell that the last one crashed.
package com.netease.androidcrashhandler;

import android.content.Context;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

public class NTCrashHunterKit
{
    private static final NTCrashHunterKit kit = new NTCrashHunterKit();

    private final Map<String, String> params = new HashMap<>();
    private File crashFile;
    private boolean lastTimeCrash = false;
    private boolean hunting = false;

    public static NTCrashHunterKit sharedKit()
    {
        return kit;
    }

    /** A crash recorded by an earlier run is taken as the last run's, and moved aside. */
    public synchronized void init(Context context)
    {
        crashFile = new File(context.getFilesDir(), "ntcrashhunter_crash.json");
        lastTimeCrash = crashFile.exists();
        if (lastTimeCrash)
        {
            crashFile.renameTo(new File(context.getFilesDir(), "ntcrashhunter_last_crash.json"));
        }
    }

    public synchronized void setParam(String key, String value)
    {
        params.put(key, value);
    }

    public synchronized String getParam(String key)
    {
        return params.get(key);
    }

    public synchronized boolean isHunting()
    {
        return hunting;
    }

    public synchronized void startHuntingCrash()
    {
        if (hunting)
        {
            return;
        }
        hunting = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                record(thread, e);
                if (previous != null)
                {
                    previous.uncaughtException(thread, e);
                }
            }
        });
    }

    public synchronized boolean isLastTimeCrash()
    {
        return lastTimeCrash;
    }

    private synchronized void record(Thread thread, Throwable e)
    {
        try (FileWriter out = new FileWriter(crashFile))
        {
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            JSONObject crash = new JSONObject(params);
            crash.put("thread", thread.getName());
            crash.put("stacktrace", trace.toString());
            out.write(crash.toString());
        }
        catch (Exception ignored)
        {
        }
    }
}
