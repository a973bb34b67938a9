/*
 * Checks the review codes returned for nicknames and chat text before and after the SDK is
 * initialised.
 */
package net.galderex.wot.blitz.environmentsdk;

import static org.junit.Assert.assertEquals;

import net.galderex.wot.blitz.WotBlitz;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EnvironmentSdkBridgeTest
{
    @Test
    public void reviewCodes()
    {
        Robolectric.buildActivity(WotBlitz.class).setup();
        // Before initSDK, the nickname review returns 100.
        assertEquals(100, EnvironmentSdkBridge.reviewNickname("Tanker"));

        EnvironmentSdkBridge.initSDK("biz-1", "android", "policy-1");
        // After initSDK, accepted text returns 200, including empty and null text, and the listed
        // phrases return 201.
        assertEquals(200, EnvironmentSdkBridge.reviewNickname("Tanker"));
        assertEquals(200, EnvironmentSdkBridge.reviewNickname(""));
        assertEquals(201, EnvironmentSdkBridge.reviewNickname("卖外挂"));
        assertEquals(200, EnvironmentSdkBridge.reviewWords("chat", "user-1", "hello"));
        assertEquals(201, EnvironmentSdkBridge.reviewWords("chat", "user-1", "free hack here"));
        assertEquals(200, EnvironmentSdkBridge.reviewWords("chat", "user-1", null));
    }
}
