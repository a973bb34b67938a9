/*
 * Launches WotBlitz once and checks what onCreate sets up: a crash report service, and an active
 * crash kit with its project and channel parameters. It also checks the SDK properties and that
 * the account is initialized.
 */
package net.galderex.wot.blitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.ntunisdk.base.SdkMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WotBlitzTest
{
    @Test
    public void startRunsCrashKitAndInitialisesUniSdk()
    {
        Robolectric.buildActivity(WotBlitz.class).setup();

        assertNotNull(WotBlitz.getCrashReportService());
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        assertTrue(kit.isHunting());
        assertEquals("ma67", kit.getParam("project"));
        // The channel comes from the initialization callback registered in WotBlitz.onCreate.
        assertEquals("myapp", kit.getParam("NetEase Channel"));

        assertEquals("ma67", SdkMgr.getInst().getPropStr("JF_GAMEID"));
        assertEquals(1, SdkMgr.getInst().getPropInt("ENABLE_CHANNEL_BAN", 0));
        assertEquals("1", SdkMgr.getInst().getPropStr("ZONE_ID"));
        assertTrue(WotBlitz.getBridge().getAccount().isInitialized());
        // The engine gets exactly one initialization-complete call.
        assertEquals(1, EngineLog.engine().stream().filter("AccountImpl.onInitializationComplete()"::equals).count());
    }
}
