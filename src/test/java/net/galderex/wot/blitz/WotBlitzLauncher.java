package net.galderex.wot.blitz;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program: WotBlitz under Robolectric through create, start and resume, with the log
 * (the engine stand-in's lines included) printed to the console. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class WotBlitzLauncher
{
    @Test
    public void start()
    {
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(WotBlitz.class).create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
