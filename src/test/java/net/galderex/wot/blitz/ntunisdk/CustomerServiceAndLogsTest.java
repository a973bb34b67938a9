/*
 * Robolectric tests of two bridges. The first is the customer-service bridge, whose calls become
 * extendFunc calls on the SDK and whose SDK callbacks come back as engine calls. The second is
 * P1P2LogsBridge, whose static getters read values from the SDK instance. Setup only builds a
 * fresh WotBlitz activity and clears the log.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dava.engine.DavaActivity;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;
import net.galderex.wot.blitz.common.CustomerServiceSDKBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CustomerServiceAndLogsTest
{
    @Before
    public void start()
    {
        Robolectric.buildActivity(WotBlitz.class).setup();
        ShadowLog.clear();
    }

    @Test
    public void customerServiceCallsAndCallbacks()
    {
        CustomerServiceSDKBridge customerService = WotBlitz.getBridge().getCustomerService();
        // Each of these four calls shows up, in this order, as one extendFunc line in the SdkMyApp
        // log.
        customerService.Init("role-1");
        customerService.showHomePage();
        customerService.setToken("token-1");
        customerService.Terminate();
        ((SdkBase) SdkMgr.getInst()).extendFuncCall("{\"methodId\":\"genToken\"}");
        ((SdkBase) SdkMgr.getInst()).extendFuncCall("{\"methodId\":\"onWebClose\"}");

        // The two extendFuncCall JSON strings with methodId genToken and onWebClose play the SDK's
        // callbacks, and they reach the engine as onInvalidToken and onWindowClose.
        assertEquals(Arrays.asList("extendFunc:ntSetRoleId", "extendFunc:ntOpenGMPage", "extendFunc:ntSetGenTokenResponse",
                "extendFunc:ntDestroy"), EngineLog.of("SdkMyApp"));
        assertEquals(Arrays.asList("CustomerServiceSDKBridgeImpl.onInvalidToken()", "CustomerServiceSDKBridgeImpl.onWindowClose()"),
                EngineLog.engine());
        // The factory builds a new bridge on each call rather than handing back the one the
        // activity holds.
        assertNotSame(customerService, CustomerServiceSDKBridgeFactory.createCustomerServiceSDKBridge(DavaActivity.instance()));

        // After the SDK instance is destroyed, a further Init is not logged, so the SdkMyApp log
        // still has four lines.
        SdkMgr.destroyInst();
        customerService.Init("role-2");
        assertEquals(4, EngineLog.of("SdkMyApp").size());
    }

    @Test
    public void p1p2LogsReadTheSdk()
    {
        // Before ORIGIN_GUEST_UID is set, the old account id comes back as an empty string,
        // whereas GetUrs below gives null.
        assertEquals("", P1P2LogsBridge.GetOldAccountId());
        SdkMgr.getInst().setPropStr("ORIGIN_GUEST_UID", "guest-1");
        assertEquals("guest-1", P1P2LogsBridge.GetOldAccountId());
        assertNull(P1P2LogsBridge.GetUrs());
        // Two reads return the same UDID, and it is not empty.
        assertEquals(P1P2LogsBridge.GetUdid(), P1P2LogsBridge.GetUdid());
        assertFalse(P1P2LogsBridge.GetUdid().isEmpty());
        assertEquals("", P1P2LogsBridge.GetImsi());
        assertFalse(P1P2LogsBridge.GetIsRoot());
        P1P2LogsBridge.DRPF("{\"k\":1}");
        assertTrue(EngineLog.of("UniSDK").contains("DRPF {\"k\":1}"));
    }
}
