package net.galderex.wot.blitz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.netease.androidcrashhandler.NTCrashHunterKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WotBlitzTest
{
    @Test
    public void startHasCrashReportServiceAndHuntingKit()
    {
        Robolectric.buildActivity(WotBlitz.class).setup();

        assertNotNull(WotBlitz.getCrashReportService());
        NTCrashHunterKit kit = NTCrashHunterKit.sharedKit();
        assertTrue(kit.isHunting());
        assertEquals("ma67", kit.getParam("project"));
        assertEquals("unknown", kit.getParam("engine_version"));
    }
}
