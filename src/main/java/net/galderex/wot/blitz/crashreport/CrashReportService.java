/*
 * Wraps the crash handler kit's shared instance. The constructor initializes the kit, sets the
 * project, key and version parameters, and starts crash capture; after that, SetCustomKey and
 * SetUserId add parameters. Log, RecordException and SetCollectionEnabled have empty bodies.
 */
package net.galderex.wot.blitz.crashreport;

import com.dava.engine.DavaActivity;
import com.netease.androidcrashhandler.NTCrashHunterKit;

public class CrashReportService
{
    private DavaActivity activity;

    /**
     * The context comes from DavaActivity.instance() rather than from the argument. init runs
     * before any parameter is set and before capture starts.
     */
    public CrashReportService(DavaActivity activity)
    {
        this.activity = activity;

        // init
        NTCrashHunterKit.sharedKit().init(DavaActivity.instance().getApplicationContext());
        // set params
        NTCrashHunterKit.sharedKit().setParam("project", "ma67");
        NTCrashHunterKit.sharedKit().setParam("appkey", "YOUR_CRASH_HUNTER_APP_KEY");
        NTCrashHunterKit.sharedKit().setParam("engine_version", "unknown");
        NTCrashHunterKit.sharedKit().setParam("res_version", "unknown");
        // start hunting
        NTCrashHunterKit.sharedKit().startHuntingCrash();
    }

    public void SetCustomKey(String key, String value)
    {
        NTCrashHunterKit.sharedKit().setParam(key, value);
    }

    public void SetUserId(String userId)
    {
        NTCrashHunterKit.sharedKit().setParam("uid", userId);
    }

    public boolean DidCrashOnPreviousExecution()
    {
        return NTCrashHunterKit.sharedKit().isLastTimeCrash();
    }

    public void Log(final String message)
    {
    }
    public void Log(final String TAG, final String message)
    {
    }

    public void RecordException(final Throwable e)
    {
    }

    public void SetCollectionEnabled(boolean enabled)
    {
    }
}
