/*
 * Drives the SDK bridge's account through login, logout, kick-out, the account manager, channel
 * views, user info, real-name and AAS callbacks. For each flow it compares the ordered engine
 * calls produced. The login SDK is steered by queuing the next user before a login, and a login
 * without a queued user is closed. SDK answers to extended calls are fed back as JSON through
 * extendFuncCall. Each test starts logged out, with a fresh launch and an empty log.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountTest
{
    private ActivityController<WotBlitz> controller;
    private Account account;

    @Before
    public void start()
    {
        // Logging out and clearing the queued user keep login state from a previous test out of
        // this one.
        YSDKApi.logout();
        YSDKApi.setNextUser(null);
        controller = Robolectric.buildActivity(WotBlitz.class).setup();
        account = WotBlitz.getBridge().getAccount();
        // Clearing after launch removes the initialization lines from the engine list.
        ShadowLog.clear();
    }

    private void signIn()
    {
        YSDKApi.setNextUser(new UserLoginRet("open-1", "Tanker", 2, "access-1", "pay-1", "pf-1", "pfkey-1"));
        account.startLogin(true);
        // Reading the engine log idles the main looper, so pending login callbacks run before the
        // log is cleared.
        EngineLog.engine();
        ShadowLog.clear();
    }

    /**
     * Feeds a JSON answer into the SDK as if it came back from an extended call. The cast reaches
     * extendFuncCall on the SdkBase type.
     */
    private static void sdkAnswers(String json)
    {
        ((SdkBase) SdkMgr.getInst()).extendFuncCall(json);
    }

    @Test
    public void loginOpensSessionAndBindsPush() throws Exception
    {
        // The AID is set before login so that the push binding made at login uses aid-7.
        account.setUserInfoProperty(Account.UserInfoProp.USERINFO_AID, "aid-7");
        YSDKApi.setNextUser(new UserLoginRet("open-1", "Tanker", 2, "access-1", "pay-1", "pf-1", "pfkey-1"));
        account.startLogin(true);

        assertEquals(Arrays.asList("AccountImpl.onLoginProcess(true)", "AccountImpl.onSessionOpened(open-1)",
                "AccountImpl.onLoginProcess(false)", "AccountImpl.onLoginDone(0)"), EngineLog.engine());
        assertTrue(account.isLoggedIn());
        assertEquals("open-1", account.getSdkUid());
        assertEquals("access-1", account.getSessionId());
        // The sauth JSON nests extra_data and realname as JSON strings, so each needs its own
        // parse. realname_type 2 matches the third UserLoginRet argument.
        JSONObject sauth = new JSONObject(account.getSauthJson());
        assertEquals("127.0.0.1", sauth.getString("ip"));
        assertEquals("wc_actoken", new JSONObject(sauth.getString("extra_data")).getString("session_type"));
        assertEquals(2, new JSONObject(sauth.getString("realname")).getInt("realname_type"));
        assertTrue(((AccountImpl) account).getLoginJson().contains("open-1"));
        assertTrue(EngineLog.of("NGPush").get(0).startsWith("bindAccount aid-7 to token "));
    }

    @Test
    public void loginUiClosedFails()
    {
        account.startLogin(false);

        // Without a queued user, the login ends with code 1 and no session.
        assertEquals(Arrays.asList("AccountImpl.onLoginProcess(false)", "AccountImpl.onLoginDone(1)"), EngineLog.engine());
        assertFalse(account.isLoggedIn());
    }

    @Test
    public void loginWhenLoggedInAnswersAtOnce()
    {
        signIn();
        account.startLogin(true);
        // Only onLoginDone(0) is sent, with no new session or onLoginProcess calls.
        assertEquals(Arrays.asList("AccountImpl.onLoginDone(0)"), EngineLog.engine());
    }

    @Test
    public void resumeWithoutCallbackFailsAtOnceOrWaits()
    {
        account.startLogin(false);
        ((BridgeImpl) WotBlitz.getBridge()).onResume();
        // With the default timeout, resuming before any callback ends the login at once with code
        // 1, the second engine line.
        assertEquals("AccountImpl.onLoginDone(1)", EngineLog.engine().get(1));

        ShadowLog.clear();
        // With a 3000 ms timeout, the resume logs that it is waiting, and the login still ends
        // with code 1.
        account.setCallbackWaitTimeout(3000);
        account.startLogin(false);
        ((BridgeImpl) WotBlitz.getBridge()).onResume();
        assertTrue(EngineLog.of("DAVA").contains("[NetEase] Game activity resumed, no callback called, waiting for 3000ms"));
        assertEquals(Arrays.asList("AccountImpl.onLoginProcess(false)", "AccountImpl.onLoginDone(1)"), EngineLog.engine());
    }

    @Test
    public void kickOutExpiresSession()
    {
        signIn();
        YSDKApi.kickOut();
        // An SDK kick-out reaches the engine first as onSessionExpired.
        assertEquals("AccountImpl.onSessionExpired()", EngineLog.engine().get(0));
    }

    @Test
    public void logoutClosesSession()
    {
        signIn();
        account.startLogout();

        // Logout closes the session before reporting done, and it clears the session id.
        assertEquals(Arrays.asList("AccountImpl.onSessionClosed()", "AccountImpl.onLogoutDone(0)"), EngineLog.engine());
        assertFalse(account.isLoggedIn());
        assertNull(account.getSessionId());
    }

    @Test
    public void accountManagerReportsLogoutDoneInside()
    {
        signIn();
        // With the manager feature flag on, a logout inside the account manager reports
        // onSessionClosed after resume, with no onLogoutDone.
        account.setSdkProperties("{\"FEATURE_HAS_MANAGER\": \"1\"}");
        account.showAccountManager();
        SdkMgr.getInst().ntLogout();
        ((BridgeImpl) WotBlitz.getBridge()).onResume();

        assertEquals(Arrays.asList("AccountImpl.onLoginProcess(true)", "AccountImpl.onSessionClosed()"), EngineLog.engine());
    }

    @Test
    public void channelViewsAnswer()
    {
        account.startGuestBind();
        account.showAnnouncements();
        account.startExit();
        account.showUserAgreement(true);
        account.startNewMessagesUpdate();
        account.finishExit();

        // finishExit adds no engine call, only a line in the SdkMyApp log.
        assertEquals(Arrays.asList("AccountImpl.onGuestBindDone(257)", "AccountImpl.onAnnouncementsClosed()",
                "AccountImpl.onExitViewDone(260)", "AccountImpl.onProtocolFinishCallback(0)",
                "AccountImpl.onNewMessagesUpdated(false)"), EngineLog.engine());
        assertTrue(EngineLog.of("SdkMyApp").contains("调用退出接口"));

        ShadowLog.clear();
        // With the guest-bind feature turned on, the same call answers 258 instead of 257.
        account.setSdkProperties("{\"FEATURE_HAS_GUEST_BIND\": \"1\"}");
        account.startGuestBind();
        assertEquals(Arrays.asList("AccountImpl.onGuestBindDone(258)"), EngineLog.engine());
    }

    @Test
    public void userInfoAndProperties()
    {
        account.setUserInfoProperty(Account.UserInfoProp.USERINFO_NAME, "Tanker");
        // The region id is stored under region_id, and the CREATE_ACCOUNT stage as
        // USERINFO_STAGE_CREATE_ROLE.
        account.setUserInfoProperty(Account.UserInfoProp.USERINFO_REGION_ID, "r1");
        account.setUserInfoStage(Account.UserInfoStage.CREATE_ACCOUNT);
        account.uploadUserInfo();
        // This JSON lacks its closing brace, so parsing fails, an error is logged and URS stays
        // unset.
        account.setSdkProperties("{\"URS\": \"urs-1\"");
        account.setHostId(12);
        account.setGas3Url("https://gas3.example");

        assertEquals("Tanker", SdkMgr.getInst().getPropStr("USERINFO_NAME"));
        assertEquals("r1", SdkMgr.getInst().getPropStr("region_id"));
        assertEquals("USERINFO_STAGE_CREATE_ROLE", SdkMgr.getInst().getPropStr("USERINFO_STAGE"));
        List<String> log = EngineLog.of("DAVA");
        assertTrue(log.contains("[NetEase] UserInfo USERINFO_NAME = Tanker"));
        assertTrue(log.contains("[NetEase] UserInfo SdkMgr.getInst().ntUpLoadUserInfo()"));
        assertTrue(log.contains("[NetEase] Error while parsing SDK Properties JSON "));
        assertNull(SdkMgr.getInst().getPropStr("URS"));
        assertEquals(12, account.getHostId());
        assertEquals("https://gas3.example", account.getGas3Url());
        assertEquals("myapp", account.getChannelName());
        assertEquals("myapp", account.getLoginChannelName());
        // Before login, the sauth JSON is empty.
        assertEquals("", account.getSauthJson());
        assertTrue(account.isFeatureSupported(Account.Features.LOGOUT));
        assertFalse(account.isFeatureSupported(Account.Features.GUEST));
        // An unknown feature id such as 99 is reported as unsupported.
        assertFalse(account.isFeatureSupported(99));
    }

    @Test
    public void realNameAasAndExtendCalls()
    {
        // The six SDK answers below give five engine calls, because the one that is not JSON
        // produces none.
        account.DoRealNameVerification();
        sdkAnswers("{\"methodId\":\"showRealnameDialog\"}");
        account.startAasTimer();
        sdkAnswers("{\"methodId\":\"aasLeftTime\",\"needAAS\":1,\"leftTimeSeconds\":600}");
        // An aasLeftTime answer without leftTimeSeconds reports 0 seconds.
        sdkAnswers("{\"methodId\":\"aasLeftTime\",\"needAAS\":1}");
        sdkAnswers("{\"methodId\":\"didReachAasTimeout\"}");
        // callbackLeaveSdk reaches the engine as onLoginProcess(false).
        sdkAnswers("{\"methodId\":\"callbackLeaveSdk\"}");
        sdkAnswers("not json");
        account.pullUpTaptapUpdate();
        account.showPersonalInfo();
        account.uploadPersonalInfo(Account.PersonalInfoUploadEvent.CLIPBOARD);
        // Only the clipboard event is uploaded. The photos event is refused with a log line, so
        // one uploadPersonalInfoEvent call appears.
        account.uploadPersonalInfo(Account.PersonalInfoUploadEvent.PHOTOS);

        assertEquals(Arrays.asList("AccountImpl.onAuthenticationComplete(false)", "AccountImpl.onAasTimeleftCallback(true, 600)",
                "AccountImpl.onAasTimeleftCallback(true, 0)", "AccountImpl.onAasTimeoutReachedCallback()",
                "AccountImpl.onLoginProcess(false)"), EngineLog.engine());
        assertEquals(Arrays.asList("extendFunc:showRealnameDialog", "extendFunc:roleEnter", "extendFunc:toTapTapUpdate",
                "extendFunc:showPersonalInfoList", "extendFunc:uploadPersonalInfoEvent"), EngineLog.of("SdkMyApp"));
        assertTrue(EngineLog.of("DAVA").contains("[NetEase] personal_info_list upload works only with clipboard event"));
    }
}
