package net.galderex.wot.blitz;

import android.os.Bundle;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.crashreport.CrashReportService;

/**
 * The game's activity: crash reporting starts first, then the engine host takes over.
 */
public class WotBlitz extends DavaActivity
{
    private static CrashReportService crashReportService;

    public static CrashReportService getCrashReportService()
    {
        return crashReportService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        crashReportService = new CrashReportService(this);
        CrashReportStoreInfo.fillFromContext(this);
        super.onCreate(savedInstanceState);
    }
}
