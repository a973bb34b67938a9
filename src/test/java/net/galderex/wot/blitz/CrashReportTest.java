/*
 * Exercises crash reporting around a launched WotBlitz. It covers store and channel details
 * written to the crash kit's parameters, the saved user id and detection of a crash on the
 * previous run. It also covers the crash-kit context, the error built for an unresponsive UI and
 * throttled network and CDN stats. Each test starts from a fresh launch with the log cleared.
 */
package net.galderex.wot.blitz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dava.engine.DavaActivity;
import com.netease.androidcrashhandler.NTCrashHunterKit;

import net.galderex.wot.blitz.ntunisdk.CrashlyticsContextFactoryImpl;
import net.galderex.wot.util.NetworkAndCdnStatsReporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest
{
    /**
     * The kit is a shared singleton, so parameters set by the launch or by earlier steps stay
     * visible here.
     */
    private final NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();

    @Before
    public void start()
    {
        Robolectric.buildActivity(WotBlitz.class).setup();
        ShadowLog.clear();
    }

    @Test
    public void storeInfoRecordsInstallerAndChannel()
    {
        DavaActivity.instance().getPackageManager().setInstallerPackageName(
                DavaActivity.instance().getPackageName(), "com.tencent.android.qqdownloader");
        // Clearing the channel first makes the null check below depend on this test's call rather
        // than on the launch, which sets it.
        kit.setParam("NetEase Channel", null);

        CrashReportStoreInfo.fillFromContext(DavaActivity.instance());
        // A null channel is not stored; it only produces a log message.
        CrashReportStoreInfo.fillNetEaseChannel(null);
        assertEquals("com.tencent.android.qqdownloader", kit.getParam("Installer package"));
        assertNull(kit.getParam("NetEase Channel"));
        List<String> log = EngineLog.of("DAVA");
        assertTrue(log.contains("[CrashReportStoreInfo] No Flexion store found"));
        assertTrue(log.contains("[CrashReportStoreInfo] NetEase Channel name is null"));

        // The second store-info class writes the same parameters under its own log prefix.
        CrashlyticsStoreInfo.fillFromContext(DavaActivity.instance());
        CrashlyticsStoreInfo.fillNetEaseChannel("myapp");
        assertEquals("myapp", kit.getParam("NetEase Channel"));
        assertTrue(EngineLog.of("DAVA").contains("[CrashlyticsStoreInfo] Installer package name: com.tencent.android.qqdownloader"));
    }

    @Test
    public void userIdIsSavedAndApplied()
    {
        // With no saved id, the uid parameter becomes notset.
        CrashlyticsUserIdStorage.applyUserID();
        assertEquals("notset", kit.getParam("uid"));

        CrashlyticsUserIdStorage.setUserId("user-1");
        // UNKNOWN does not replace the saved id, so user-1 is still the id applied.
        CrashlyticsUserIdStorage.setUserId("UNKNOWN");
        CrashlyticsUserIdStorage.applyUserID();
        assertEquals("user-1", kit.getParam("uid"));
    }

    @Test
    public void crashIsSeenByTheNextRunOnly()
    {
        assertFalse(WotBlitz.getCrashReportService().DidCrashOnPreviousExecution());

        // Invoking the default uncaught-exception handler directly records a crash while the test
        // keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        Robolectric.buildActivity(WotBlitz.class).setup();
        assertTrue(WotBlitz.getCrashReportService().DidCrashOnPreviousExecution());

        // A third launch no longer sees the crash, so the flag covers only the run right after it.
        Robolectric.buildActivity(WotBlitz.class).setup();
        assertFalse(WotBlitz.getCrashReportService().DidCrashOnPreviousExecution());
    }

    @Test
    public void crashlyticsContextReportsTheReportPackage()
    {
        assertEquals("net.galderex.wot.blitz.china",
                new CrashlyticsContextFactoryImpl().CreateContextForCrashlytics(DavaActivity.instance()).getPackageName());
    }

    @Test
    public void anrErrorChainsCustomThenMainThreadStack()
    {
        StackTraceElement[] custom = {new StackTraceElement("Render", "draw", "Render.cpp", 12)};
        // The returned error wraps a cause holding the custom stack, and that cause in turn wraps
        // the main thread's stack.
        Error error = ANRExtendedError.CollectUICallstackAndAddCustom("render thread", custom);

        assertEquals("Application Not Responding", error.getMessage());
        assertEquals("render thread", error.getCause().getMessage());
        assertArrayEquals(custom, error.getCause().getStackTrace());
        Throwable main = error.getCause().getCause();
        assertEquals(15, main.getMessage().length());
        assertTrue(main.getMessage().startsWith(Looper.getMainLooper().getThread().getName().substring(0, 4)));
        assertTrue(main.getStackTrace().length > 0);
    }

    @Test
    public void networkAndCdnStatsReportOncePerFiveMinutes() throws Exception
    {
        // The second call comes within five minutes of the first, so it is skipped and logs 0
        // seconds.
        NetworkAndCdnStatsReporter.Report();
        NetworkAndCdnStatsReporter.Report();
        // The loop polls up to 300 times at 100 ms, about 30 seconds, until the CDN end line
        // appears.
        for (int i = 0; i < 300 && !EngineLog.of("DAVA").contains("NetworkAndCdnStatsReported CDN END"); ++i)
        {
            Thread.sleep(100);
        }
        List<String> log = EngineLog.of("DAVA");
        assertTrue(log.contains("NetworkAndCdnStatsReporter skip Report because previous was 0 seconds ago"));
        assertTrue(log.contains("NetworkAndCdnStatsReported NETWORK END"));
        // These lines come from CrashlyticsReporterImpl, which logs each handled exception's
        // message.
        assertTrue(log.contains("[CrashlyticsReporter] handled exception: CollectAndSendNetworkStats done"));
        assertTrue(log.contains("[CrashlyticsReporter] handled exception: CollectAndSendCdnStats done"));
        assertTrue(log.contains("NetworkAndCdnStatsReported CDN END"));
    }
}
