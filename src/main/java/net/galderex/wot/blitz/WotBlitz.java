package net.galderex.wot.blitz;

import android.os.Bundle;

import com.dava.engine.DavaActivity;
import com.dava.engine.DavaLog;

import net.galderex.wot.blitz.crashreport.CrashReportService;
import net.galderex.wot.blitz.ntunisdk.Bridge;
import net.galderex.wot.blitz.ntunisdk.BridgeImpl;
import net.galderex.wot.blitz.ntunisdk.InitializationListener;

/**
 * The game's activity: crash reporting starts first, then the NetEase bridge is registered so that
 * it is created with the activity, and the engine host takes over.
 */
public class WotBlitz extends DavaActivity
{
    private static CrashReportService crashReportService;
    private static Bridge bridge;

    public static CrashReportService getCrashReportService()
    {
        return crashReportService;
    }

    public static Bridge getBridge()
    {
        return bridge;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        crashReportService = new CrashReportService(this);
        CrashReportStoreInfo.fillFromContext(this);

        bridge = new BridgeImpl();
        bridge.init(this, new InitializationListener()
        {
            @Override
            public void onInitializationComplete()
            {
                DavaLog.i("DAVA", "NetEase initialization complete");
                CrashReportStoreInfo.fillNetEaseChannel(bridge.getAccount().getChannelName());
            }
        });
        super.onCreate(savedInstanceState);
    }
}
