/*
 * Adapts the game's Account interface to the NetEase UniSdk singleton returned by
 * SdkMgr.getInst(). Queries read SDK string or int properties, requests call the SDK's nt*
 * methods, and SDK listener callbacks are passed on to the engine through static native
 * notifications. currentNtLoginMode records whether a login or a guest bind is waiting for
 * loginDone, so the result goes to the right native callback. hasPendingLogout decides whether
 * logoutDone reports to onLogoutDone, and userCenterContext defers session open or close reports
 * while the account manager is shown. handleOnResume must run when the game activity resumes: it
 * ends any request still waiting, resolves the account manager state and closes announcements.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.os.Handler;

import com.dava.engine.DavaLog;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnExitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.OnLogoutDoneListener;
import com.netease.ntunisdk.base.OnProtocolFinishListener;
import com.netease.ntunisdk.base.QueryFriendListener;
import com.netease.ntunisdk.base.SdkMgr;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final public class AccountImpl implements Account, OnLoginDoneListener, OnLogoutDoneListener, OnExitListener,
        QueryFriendListener, OnProtocolFinishListener
{
    /**
     * Used in loginDone: when the previous and the new SDK uid are both this value, the uids
     * cannot tell users apart, so the session ids are compared instead.
     */
    static final String UID_UNKNOWN_VALUE = "0";
    /**
     * Codes start at 0x100 (256), so they differ from the SDK codes this class handles (0, 3, 10,
     * 12). Values repeat across groups: EXIT_OK, LOGOUT_NOT_SUPPORTED and BIND_NOT_SUPPORTED are
     * all 257. A code is only meaningful together with the native callback it is sent to.
     */
    final class ResultCodes
    {
        final static int BLITZ_CODE_BASE = 0x100;
        final static int EXIT_OK = BLITZ_CODE_BASE + 1;
        final static int EXIT_CANCELLED = BLITZ_CODE_BASE + 2;
        final static int EXIT_FAILED = BLITZ_CODE_BASE + 3;
        final static int LOGOUT_NOT_SUPPORTED = BLITZ_CODE_BASE + 1;
        final static int BIND_NOT_SUPPORTED = BLITZ_CODE_BASE + 1;
        final static int ALREADY_BOUND = BLITZ_CODE_BASE + 2;
        final static int EXIT_NOT_SUPPORTED = BLITZ_CODE_BASE + 4;
    }

    /**
     * Records which request is waiting for loginDone. IDLE means a loginDone that arrives was not
     * started by startLogin or startGuestBind, for example a login made inside the account
     * manager.
     */
    enum NtLoginMode
    {
        LOGIN,
        GUEST_BIND,
        IDLE
    }

    /**
     * Created by showAccountManager and cleared by handleBackToGameActivity. While it exists,
     * loginDone and logoutDone record their outcome here instead of sending session open or close
     * notifications.
     */
    static class UserCenterContext
    {
        enum LastAccountAction
        {
            NONE,
            LOGIN,
            LOGOUT
        }

        /**
         * Whether the user had a login with a session at the moment the manager opened. On resume
         * this is compared with the current state to decide between onSessionClosed and
         * onSessionOpened.
         */
        public boolean isOpenedDuringSession = false;
        public LastAccountAction lastAccountAction = LastAccountAction.NONE;
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this object, so
     * that thread needs a Looper. The delayed timeout runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Posted by handleBackToGameActivity when a wait timeout is set. It only acts if no loginDone
     * has reset the mode to IDLE in the meantime, and it then reports failure code 1. loginDone
     * also removes it from the handler.
     */
    private Runnable onCallbackTimeout = new Runnable()
    {
        @Override
        public void run()
        {
            if (currentNtLoginMode != NtLoginMode.IDLE)
            {
                loginDone(1);
            }
        }
    };

    private NtLoginMode currentNtLoginMode = NtLoginMode.IDLE;
    private boolean isInitComplete = false;
    private boolean hasPendingLogout = false;
    private boolean isExitViewOpened = false;
    private boolean isAnnouncementsOpened = false;
    private UserCenterContext userCenterContext = null;
    /**
     * Null until the first successful loginDone. Cleared only when a logout started by startLogout
     * completes.
     */
    private String sdkUid = null; // SDK UID of currently logged in user
    /**
     * Session string saved with sdkUid on each successful login. loginDone uses it to detect a new
     * session when the uid alone cannot.
     */
    private String sessionId = null;
    /**
     * Copy of the values pushed to the SDK through setUserInfoProperty and setUserInfoStage.
     * uploadUserInfo only logs it, because the SDK already holds the values.
     */
    private Map<String, String> userInfoProperties = new HashMap<String, String>();
    /**
     * Zero by default, so a resumed activity with a pending request reports failure at once
     * instead of waiting.
     */
    private long callbackWaitTimeoutMs = 0;

    @Override
    public boolean isAvailable()
    {
        // Every other method calls SdkMgr.getInst() without a null check, so they assume this
        // returns true.
        return SdkMgr.getInst() != null;
    }

    @Override
    public boolean isInitialized()
    {
        return isInitComplete;
    }

    @Override
    public String getChannelName()
    {
        return SdkMgr.getInst().getAppChannel();
    }

    @Override
    public String getLoginChannelName()
    {
        return SdkMgr.getInst().getChannel();
    }

    @Override
    public boolean isLoggedIn()
    {
        DavaLog.i("DAVA", "[NetEase] hasLogin() = " + Boolean.toString(SdkMgr.getInst().hasLogin()));
        return SdkMgr.getInst().hasLogin();
    }

    @Override
    public boolean isSessionCreated()
    {
        // resetLogin sets SESSION to null. After that this returns false, and startLogin no longer
        // takes its already-logged-in shortcut.
        String session = SdkMgr.getInst().getPropStr("SESSION");
        DavaLog.i("DAVA", "[NetEase] session = '" + (session == null ? "<null>" : session) + "'");
        return session != null && !"".equals(session);
    }

    @Override
    public boolean isGuestAccount()
    {
        // Guest status comes from the auth type name, compared case-sensitively with "guest". A
        // null name counts as not guest.
        String channel = SdkMgr.getInst().getAuthTypeName();
        return channel != null && channel.equals("guest");
    }

    @Override
    public String getLoginType()
    {
        return SdkMgr.getInst().getPropStr("LOGIN_TYPE");
    }

    @Override
    public String getSessionId()
    {
        return SdkMgr.getInst().getPropStr("SESSION");
    }

    @Override
    public String getAccountId()
    {
        return SdkMgr.getInst().getPropStr("USERINFO_AID");
    }

    @Override
    public String getSdkUid()
    {
        return SdkMgr.getInst().getPropStr("UIN");
    }

    @Override
    public String getFullSdkUid()
    {
        return SdkMgr.getInst().getPropStr("FULL_UIN");
    }

    @Override
    public String getOldAccountId()
    {
        String origGuestUid = SdkMgr.getInst().getPropStr("ORIGIN_GUEST_UID");
        // Uses the original guest uid while it is non-empty. For example, an empty or null
        // ORIGIN_GUEST_UID falls back to FULL_UIN.
        return (origGuestUid != null && !origGuestUid.isEmpty()) ? origGuestUid : getFullSdkUid();
    }

    private static String completeSauthJson(String authJson)
    {
        try
        {
            JSONObject json = new JSONObject(authJson);
            json.put("ip", "127.0.0.1");
            json.put("hostid", 0);
            return json.toString();
        }
        catch (JSONException e)
        {
            DavaLog.e("DAVA", "[NetEase] Error parsing sauth json " + e.getMessage());
            return authJson;
        }
    }

    @Override
    public String getSauthJson()
    {
        // Returns an empty string instead of null when the SDK has no auth JSON. Callers therefore
        // get a string in every case.
        String sauthJson = SdkMgr.getInst().getPropStr("SAUTH_JSON");
        if (sauthJson == null)
        {
            DavaLog.e("DAVA", "[NetEase] sauth json is null!");
            return "";
        }
        return completeSauthJson(sauthJson);
    }

    public String getLoginJson()
    {
        String sauthJson = getSauthJson();
        if (sauthJson == null)
        {
            DavaLog.e("DAVA", "[NetEase] sauth json is null!");
            return "";
        }

        // An empty string from getSauthJson makes the JSONObject constructor throw. A missing
        // "unisdk_login_json" key makes getString throw. Both paths return an empty string.
        try
        {
            JSONObject json = new JSONObject(sauthJson);
            return json.getString("unisdk_login_json");
        }
        catch (JSONException e)
        {
            DavaLog.e("DAVA", "[NetEase] Error parsing sauth json " + e.getMessage());
            return "";
        }
    }

    /**
     * Maps each Features id to the SDK feature flag name it is checked against. The result depends
     * on the channel the SDK was set up for.
     */
    @Override
    public boolean isFeatureSupported(int feature)
    {
        // Any id outside Features reports the feature as unsupported.
        switch (feature)
        {
            case Features.NO_LOGIN:
                return SdkMgr.getInst().hasFeature("FEATURE_NO_LOGIN");
            case Features.LOGOUT:
                return SdkMgr.getInst().hasFeature("FEATURE_HAS_LOGOUT");
            case Features.GUEST:
                return SdkMgr.getInst().hasFeature("FEATURE_HAS_GUEST");
            case Features.GUEST_BIND:
                return SdkMgr.getInst().hasFeature("FEATURE_HAS_GUEST_BIND");
            case Features.MANAGER:
                return SdkMgr.getInst().hasFeature("FEATURE_HAS_MANAGER");
            case Features.EXIT_VIEW:
                return SdkMgr.getInst().hasFeature("FEATURE_EXIT_VIEW");
            case Features.ANNOUNCEMENTS:
                return SdkMgr.getInst().hasFeature("FEATURE_HAS_ANNOUNCEMENT");
            case Features.PERSONAL_INFO:
                return SdkMgr.getInst().hasFeature("MODE_HAS_PERSONALINFOLIST");
            default:
                DavaLog.e("DAVA", "[NetEase] featureId is out of range");
                return false;
        }
    }

    @Override
    public void setSdkProperties(String data)
    {
        // Each top-level key becomes an SDK string property. If a value fails getString partway
        // through, the loop stops and keys already applied stay set.
        try
        {
            JSONObject properties = new JSONObject(data);
            Iterator<String> iter = properties.keys();
            while (iter.hasNext())
            {
                String propertyName = iter.next();
                String propertyValue = properties.getString(propertyName);
                SdkMgr.getInst().setPropStr(propertyName, propertyValue);

                DavaLog.i("DAVA", "[NetEase] Set SDK property '" + propertyName + "' to '" + propertyValue + "'");
            }
        }
        catch (JSONException e)
        {
            DavaLog.e("DAVA", "[NetEase] Error while parsing SDK Properties JSON ", e);
        }
    }

    /**
     * Wait timeout for login callbacks after returning to game activity. <= 0 means no waiting.
     */
    @Override
    public void setCallbackWaitTimeout(long callbackWaitTimeoutMs)
    {
        DavaLog.i("DAVA", "[NetEase] Callback wait timeout set to: " + Long.toString(callbackWaitTimeoutMs) + "ms");
        // Only read in handleBackToGameActivity, so a new value takes effect at the next activity
        // resume.
        this.callbackWaitTimeoutMs = callbackWaitTimeoutMs;
    }

    @Override
    public void startGuestBind()
    {
        // Only a supported guest account reaches the SDK, and its result arrives later through
        // loginDone. The other two cases report right away: 258 (ALREADY_BOUND) for a non-guest
        // account, 257 (BIND_NOT_SUPPORTED) when the channel lacks the feature.
        if (isFeatureSupported(Features.GUEST_BIND))
        {
            if (isGuestAccount())
            {
                // Start guest account binding.
                currentNtLoginMode = NtLoginMode.GUEST_BIND;
                SdkMgr.getInst().ntGuestBind();
                DavaLog.i("DAVA", "[NetEase] ntGuestBind()");
            }
            else
            {
                DavaLog.i("DAVA", "[NetEase] account already bound");
                onGuestBindDone(ResultCodes.ALREADY_BOUND);
            }
        }
        else
        {
            DavaLog.i("DAVA", "[NetEase] bind is not supported by the channel");
            onGuestBindDone(ResultCodes.BIND_NOT_SUPPORTED);
        }
    }

    @Override
    public void startLogin(boolean isManual)
    {
        // The shortcut needs both a login and a non-empty session. It reports success 0 without
        // changing currentNtLoginMode, so no timeout or resume handling follows.
        if (isLoggedIn() && isSessionCreated())
        {
            // Already logged in.
            DavaLog.i("DAVA", "[NetEase] already logged in");
            onLoginDone(0);
            return;
        }

        // Disable NetEase internal timeout alert.
        SdkMgr.getInst().setPropInt("DISABLE_AUTO_TIMEOUT_ALERT", 1);

        // The mode is set before ntLogin, so a loginDone delivered during or after that call is
        // routed to onLoginDone.
        currentNtLoginMode = NtLoginMode.LOGIN;
        SdkMgr.getInst().ntLogin();
        // For manual logins the engine is told the login UI is open. loginDone, or a
        // callbackLeaveSdk extend call, sends the matching onLoginProcess(false).
        if (isManual)
        {
            onLoginProcess(true);
        }
        DavaLog.i("DAVA", "[NetEase] ntLogin()");
    }

    @Override
    public void finishLogin()
    {
        // The account id read from USERINFO_AID is stored as the SDK's USERINFO_UID before the
        // success notice is sent.
        String uid = getAccountId();
        SdkMgr.getInst().setUserInfo("USERINFO_UID", uid);

        // This call should only be sent if login succeeded.

        SdkMgr.getInst().ntGameLoginSuccess();

        DavaLog.i("DAVA", "[NetEase] ntGameLoginSuccess()");
    }

    @Override
    public void resetLogin()
    {
        DavaLog.i("DAVA", "[NetEase] resetLogin()");
        // Signalize game logout through setting session id to null
        SdkMgr.getInst().setPropStr("SESSION", null);
    }

    @Override
    public void startLogout()
    {
        // hasPendingLogout is set before ntLogout, so the later logoutDone forwards its code and
        // clears the stored uid and session. Without the feature, 257 (LOGOUT_NOT_SUPPORTED) is
        // reported right away.
        if (isLogoutSupported())
        {
            hasPendingLogout = true;
            SdkMgr.getInst().ntLogout();
            // Logout callback is signaled in logoutDone
            DavaLog.i("DAVA", "[NetEase] ntLogout()");
        }
        else
        {
            DavaLog.i("DAVA", "[NetEase] logout feature is not supported");
            onLogoutDone(ResultCodes.LOGOUT_NOT_SUPPORTED);
        }
    }

    @Override
    public void showAccountManager()
    {
        // Without a manager, nothing is opened and no callback is sent. Otherwise a new context
        // captures the current session state, replacing any earlier one, before the SDK UI opens.
        if (hasAccountManager())
        {
            DavaLog.i("DAVA", "[NetEase] ntOpenManager()");
            userCenterContext = new UserCenterContext();
            userCenterContext.isOpenedDuringSession = (isLoggedIn() && isSessionCreated());
            SdkMgr.getInst().ntOpenManager();
            onLoginProcess(true);
        }
    }

    @Override
    public void showAnnouncements()
    {
        // The flag is set before the SDK call, so handleBackToGameActivity sends
        // onAnnouncementsClosed when the game resumes.
        if (isFeatureSupported(Features.ANNOUNCEMENTS))
        {
            DavaLog.i("DAVA", "[NetEase] ntGetAnnouncementInfo()");
            isAnnouncementsOpened = true;
            SdkMgr.getInst().ntGetAnnouncementInfo();

            String channel = SdkMgr.getInst().getChannel();
            // On the "baidu" channel the close is reported right away and the flag is cleared. The
            // resume handler therefore does not report it a second time.
            if (channel.equals("baidu"))
            {
                DavaLog.i("DAVA", "[NetEase] trying to skip waiting for baidu");
                onAnnouncementsClosed();
                isAnnouncementsOpened = false;
            }
        }
        else
        {
            // When the feature is missing, closure is still reported, so a caller waiting for
            // onAnnouncementsClosed always gets it.
            onAnnouncementsClosed();
            DavaLog.e("DAVA", "[NetEase] Announcements aren't supported, but showAnnouncements() was called");
        }
    }


    /**
     * Thin wrappers over isFeatureSupported for single features.
     */
    public boolean isLogoutSupported()
    {
        return isFeatureSupported(Features.LOGOUT);
    }

    public boolean isGuestBindSupported()
    {
        return isFeatureSupported(Features.GUEST_BIND);
    }

    public boolean hasAccountManager()
    {
        return isFeatureSupported(Features.MANAGER);
    }

    public boolean hasExitView()
    {
        return isFeatureSupported(Features.EXIT_VIEW);
    }

    public void handleNtSdkInitComplete()
    {
        // The flag is set before the native notice, so isInitialized already returns true inside
        // that callback.
        isInitComplete = true;
        onInitializationComplete();
    }

    public void handleOnResume()
    {
        DavaLog.i("DAVA", "[NetEase] handleOnResume ");
        handleBackToGameActivity();
    }

    /** Handle activity switch due to call of one of following Account API functions:
     *  - startLogin;
     *  - startGuestBind;
     *  - showAccountManager;
     *  - showAnnouncements. */
    private void handleBackToGameActivity()
    {
        // The mode is still LOGIN or GUEST_BIND only when no loginDone has arrived since the
        // request. For example, with callbackWaitTimeoutMs = 3000 the runnable reports failure 1
        // unless loginDone comes within 3000 ms. With 0 the failure is reported at once, and
        // loginDone resets the mode.
        if (currentNtLoginMode != NtLoginMode.IDLE)
        {
            if (callbackWaitTimeoutMs > 0)
            {
                DavaLog.i("DAVA",
                        "[NetEase] Game activity resumed, no callback called, waiting for " + Long.toString(callbackWaitTimeoutMs) + "ms");
                handler.postDelayed(onCallbackTimeout, callbackWaitTimeoutMs);
            }
            else
            {
                DavaLog.i("DAVA", "[NetEase] Game activity resumed, no callback called");
                loginDone(1);
            }
        }

        // Resolves the session change made inside the account manager, because loginDone and
        // logoutDone do not report session open or close while the context exists. A session that
        // vanished gives onSessionClosed. A session that appeared with a known uid gives
        // onSessionOpened. The context is then cleared so this runs once per opening.
        if (userCenterContext != null)
        {
            if (userCenterContext.isOpenedDuringSession)
            {
                if (!(isLoggedIn() && isSessionCreated()))
                {
                    // Session ended while we were in account management UI.
                    DavaLog.i("DAVA", "[NetEase] Session close detected");
                    onSessionClosed();
                }
            }
            else
            {
                if ((isLoggedIn() && isSessionCreated()) && sdkUid != null)
                {
                    // Successful login was completed within account management UI.
                    DavaLog.i("DAVA", "[NetEase] Session open detected");
                    onSessionOpened(sdkUid);
                }
            }

            userCenterContext = null;
        }

        // Reports closure after returning from the announcements screen, then clears the flag so
        // the next resume does not repeat it.
        if (isAnnouncementsOpened)
        {
            DavaLog.i("DAVA", "[NetEase] Got back from Announcements dialog");
            onAnnouncementsClosed();
            isAnnouncementsOpened = false;
        }
    }

    @Override
    public void startExit()
    {
        // The flag lets onOpenExitViewFailed report only for a view opened here, and it stops
        // uploadUserInfo while the view is shown. Without the feature, 260 (EXIT_NOT_SUPPORTED) is
        // reported right away.
        if (hasExitView())
        {
            DavaLog.i("DAVA", "[NetEase] ntOpenExitView()");
            isExitViewOpened = true;
            SdkMgr.getInst().ntOpenExitView();
        }
        else
        {
            onExitViewDone(ResultCodes.EXIT_NOT_SUPPORTED);
        }
    }

    @Override
    public void startNewMessagesUpdate()
    {
        DavaLog.i("DAVA", "[NetEase] ntIsDarenUpdated()");
        // The answer comes back through onIsDarenUpdated, which passes it to onNewMessagesUpdated.
        SdkMgr.getInst().ntIsDarenUpdated();
    }

    @Override
    public void finishExit()
    {
        DavaLog.i("DAVA", "[NetEase] exit()");
        SdkMgr.getInst().exit();
    }

    @Override
    public void onIsDarenUpdated(boolean result)
    {
        DavaLog.i("DAVA", "[NetEase] onIsDarenUpdated(); result == " + Boolean.toString(result));
        onNewMessagesUpdated(result);
    }

    @Override
    public boolean IsRealNameVerified()
    {
        DavaLog.i("DAVA", "[NetEase] IsRealNameVerified()");
        // A missing property reads as 0, meaning not verified. Any non-zero value counts as
        // verified.
        return SdkMgr.getInst().getPropInt("REAL_NAME_VERIFIED", 0) != 0;
    }

    @Override
    public void DoRealNameVerification()
    {
        DavaLog.i("DAVA", "[NetEase] DoRealNameVerification()");
        // When onExtendFuncCall later receives methodId showRealnameDialog, the verification state
        // is read again and passed to onAuthenticationComplete.
        SdkMgr.getInst().ntExtendFunc("{ \"methodId\":\"showRealnameDialog\"}");
    }

    @Override
    public void showAasTimeoutAlert()
    {
        DavaLog.i("DAVA", "[NetEase] showAasTimeoutAlert()");
        SdkMgr.getInst().ntExtendFunc("{ \"methodId\":\"showAasTimeoutAlert\"}");
    }

    @Override
    public void setUserInfoProperty(int id, String value)
    {
        // An unknown id maps to an empty property name. The value is still set and stored under
        // that empty key.
        String propertyName = getConstPropFromUserInfoProp(id);
        SdkMgr.getInst().setPropStr(propertyName, value);
        userInfoProperties.put(propertyName, value);
    }

    @Override
    public void setUserInfoStage(int stage)
    {
        // A stage matching no case leaves null, which is pushed to the SDK and stored. HashMap
        // accepts the null value.
        String userInfoStage = null;
        switch (stage)
        {
            case UserInfoStage.STAGE_ENTER_SERVER:
                userInfoStage = "USERINFO_STAGE_ENTER_SERVER";
                break;
            case UserInfoStage.CREATE_ACCOUNT:
                userInfoStage = "USERINFO_STAGE_CREATE_ROLE";
                break;
            case UserInfoStage.LEAVE_SERVER:
                userInfoStage = "USERINFO_STAGE_LEAVE_SERVER";
                break;
        }

        SdkMgr.getInst().setPropStr("USERINFO_STAGE", userInfoStage);
        userInfoProperties.put("USERINFO_STAGE", userInfoStage);
    }

    @Override
    public void uploadUserInfo()
    {
        // Do not upload info while exit view is opened
        if (!isExitViewOpened)
        {
            Set<Map.Entry<String, String>> properties = userInfoProperties.entrySet();
            for (Map.Entry<String, String> p: properties)
            {
                DavaLog.i("DAVA", "[NetEase] UserInfo " + p.getKey() + " = " + p.getValue());
            }

            DavaLog.i("DAVA", "[NetEase] UserInfo SdkMgr.getInst().ntUpLoadUserInfo()");

            SdkMgr.getInst().ntUpLoadUserInfo();
        }
    }

    /**
     * Most ids map to a USERINFO_ name of the same spelling. The region id and region name map to
     * lowercase region_id and region_name instead.
     */
    private static String getConstPropFromUserInfoProp(int id)
    {
        String property = null;
        switch (id)
        {
            case UserInfoProp.USERINFO_UID:
                property = "USERINFO_UID";
                break;
            case UserInfoProp.USERINFO_NAME:
                property = "USERINFO_NAME";
                break;
            case UserInfoProp.USERINFO_AID:
                property = "USERINFO_AID";
                break;
            case UserInfoProp.USERINFO_GRADE:
                property = "USERINFO_GRADE";
                break;
            case UserInfoProp.USERINFO_HOSTID:
                property = "USERINFO_HOSTID";
                break;
            case UserInfoProp.USERINFO_HOSTNAME:
                property = "USERINFO_HOSTNAME";
                break;
            case UserInfoProp.USERINFO_BALANCE:
                property = "USERINFO_BALANCE";
                break;
            case UserInfoProp.USERINFO_VIP:
                property = "USERINFO_VIP";
                break;
            case UserInfoProp.USERINFO_EXP:
                property = "USERINFO_EXP";
                break;
            case UserInfoProp.USERINFO_ROLE_TYPE_ID:
                property = "USERINFO_ROLE_TYPE_ID";
                break;
            case UserInfoProp.USERINFO_ROLE_TYPE_NAME:
                property = "USERINFO_ROLE_TYPE_NAME";
                break;
            case UserInfoProp.USERINFO_MENPAI_ID:
                property = "USERINFO_MENPAI_ID";
                break;
            case UserInfoProp.USERINFO_MENPAI_NAME:
                property = "USERINFO_MENPAI_NAME";
                break;
            case UserInfoProp.USERINFO_MENPAI_ROLE_ID:
                property = "USERINFO_MENPAI_ROLE_ID";
                break;
            case UserInfoProp.USERINFO_MENPAI_ROLE_NAME:
                property = "USERINFO_MENPAI_ROLE_NAME";
                break;
            case UserInfoProp.USERINFO_CAPABILITY:
                property = "USERINFO_CAPABILITY";
                break;
            case UserInfoProp.USERINFO_GANG_ID:
                property = "USERINFO_GANG_ID";
                break;
            case UserInfoProp.USERINFO_GANG_NAME:
                property = "USERINFO_GANG_NAME";
                break;
            case UserInfoProp.USERINFO_GANG_ROLE_ID:
                property = "USERINFO_GANG_ROLE_ID";
                break;
            case UserInfoProp.USERINFO_GANG_ROLE_NAME:
                property = "USERINFO_GANG_ROLE_NAME";
                break;
            case UserInfoProp.USERINFO_RANKING:
                property = "USERINFO_RANKING";
                break;
            case UserInfoProp.USERINFO_ORG:
                property = "USERINFO_ORG";
                break;
            case UserInfoProp.USERINFO_REGION_ID:
                property = "region_id";
                break;
            case UserInfoProp.USERINFO_REGION_NAME:
                property = "region_name";
                break;
            case UserInfoProp.USERINFO_ROLE_CTIME:
                property = "USERINFO_ROLE_CTIME";
                break;
            case UserInfoProp.USERINFO_STAGE:
                property = "USERINFO_STAGE";
                break;
            case UserInfoProp.USERINFO_ROLE_LEVELMTIME:
                property = "USERINFO_ROLE_LEVELMTIME";
                break;
            case UserInfoProp.USERINFO_DATATYPE:
                property = "USERINFO_DATATYPE";
                break;
            default:
                DavaLog.e("DAVA", "[NetEase] unknown user info property id " + id);
                property = "";
                break;
        }
        return property;
    }

    @Override
    public void showUserAgreement(boolean needCheckbox)
    {
        DavaLog.i("DAVA", "[NetEase] showLicenseAgreement()");
        SdkMgr.getInst().ntShowCompactView(needCheckbox);
    }

    public void onExtendFuncCall(String input)
    {
        try
        {
            JSONObject data = new JSONObject(input);
            // getString throws when methodId is missing, and that error is only logged. Method ids
            // other than the two below are ignored.
            String methodId = data.getString("methodId");
            if (methodId.equals("callbackLeaveSdk"))
            {
                // Handle case when user closes floating window without choosing any option.
                onLoginProcess(false);
            }
            else if (methodId.equals("showRealnameDialog"))
            {
                // Reads the verification state again instead of using anything from the input
                // JSON.
                onAuthenticationComplete(IsRealNameVerified());

            }
        }
        catch (JSONException e)
        {
            DavaLog.e("DAVA", "[NetEase] Error while parsing onExtendFuncCall JSON ", e);
        }
    }

    /**
     * resultJson is not read. Only the event itself is forwarded.
     */
    public void onReachAasTimeout(String resultJson)
    {
        DavaLog.i("DAVA", "[NetEase] onReachAasTimeout()");
        onAasTimeoutReachedCallback();
    }

    @Override
    public void startAasTimer()
    {
        DavaLog.i("DAVA", "[NetEase] StartAasTimer() ");
        SdkMgr.getInst().ntExtendFunc("{ \"methodId\":\"roleEnter\"}");
    }

    public void onAasLeftTime(String resultJson)
    {
        DavaLog.i("DAVA", "[NetEase] onAasLeftTime()");

        // Both values start at 0 and are assigned in order. For example, {"needAAS":1} with no
        // leftTimeSeconds sets the flag, then throws, and the callback still fires as (true, 0).
        // Only a needAAS of exactly 1 counts as true.
        int needAasFlag = 0;
        int leftTimeSeconds = 0;

        try
        {
            JSONObject resultData = new JSONObject(resultJson);
            needAasFlag = resultData.getInt("needAAS");
            leftTimeSeconds = resultData.getInt("leftTimeSeconds");

            DavaLog.i("DAVA", "[NetEase] onAasLeftTime needAAS = " + needAasFlag + " leftTimeSeconds = " + leftTimeSeconds);
        }
        catch (JSONException e)
        {
            DavaLog.e("DAVA", "[NetEase] Error while parsing onAasLeftTime JSON ", e);
        }
        onAasTimeleftCallback(needAasFlag == 1, leftTimeSeconds);
    }

    @Override
    public void pullUpTaptapUpdate()
    {
        DavaLog.i("DAVA", "[NetEase] pullUpTaptapUpdate() ");
        SdkMgr.getInst().ntExtendFunc("{ \"methodId\":\"toTapTapUpdate\",\"appId\": \"YOUR_TAPTAP_APP_ID\"}");
    }

    @Override
    public void showPersonalInfo()
    {
        DavaLog.i("DAVA", "[NetEase] ShowPersonalInfo() ");
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"personal_info_list\",\"methodId\":\"showPersonalInfoList\"}");
    }

    @Override
    public void uploadPersonalInfo(int eventId)
    {
        // Only the clipboard event is sent to the SDK. Any other id is logged and dropped.
        if (eventId == PersonalInfoUploadEvent.CLIPBOARD)
        {
            DavaLog.i("DAVA", "[NetEase] UploadPersonalInfo() ");
            SdkMgr.getInst().ntExtendFunc("{ \"channel\":\"personal_info_list\",\"methodId\":\"uploadPersonalInfoEvent\",\"event\": {\"name\": \"clipboard\"},\"upload_type\":\"game\"}");
        }
        else
        {
            DavaLog.e("DAVA", "[NetEase] personal_info_list upload works only with clipboard event");
        }

    }

    @Override
    public String getGas3Url()
    {
        return SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
    }

    @Override
    public void setGas3Url(String url)
    {
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", url);
    }

    @Override
    public int getHostId()
    {
        // Returns 0 when the SDK has no host id property.
        return SdkMgr.getInst().getPropInt("USERINFO_HOSTID", 0);
    }

    @Override
    public void setHostId(int hostId)
    {
        SdkMgr.getInst().setPropInt("USERINFO_HOSTID", hostId);
    }

    @Override
    public void loginDone(int retCode)
    {
        String uin;

        DavaLog.i("DAVA", "[NetEase] loginDone(" + Integer.toString(retCode) + ")" );

        // On success, the SDK uid found in SAUTH_JSON is copied into UIN first, so the UIN read
        // below reflects this login. If SAUTH_JSON has no "sdkuid" key, UIN keeps its old value.
        if (retCode == 0)
        {
            // Result code '0' indicates successful login
            String sauthJson = SdkMgr.getInst().getPropStr("SAUTH_JSON");
            try {
                JSONObject authJson = new JSONObject(sauthJson);
                if (authJson.has("sdkuid"))
                {
                    uin = authJson.getString("sdkuid");
                    SdkMgr.getInst().setPropStr("UIN", uin);

                    DavaLog.i("DAVA", "[NetEase] Set SDK property 'UIN' to '" + uin + "'");
                }
            }
            catch (JSONException e)
            {
                DavaLog.e("DAVA", "[NetEase] Error while parsing sauth JSON ", e);
            }

            uin = SdkMgr.getInst().getPropStr("UIN");
            String ses = SdkMgr.getInst().getPropStr("SESSION");

            // Only logins not started here, after an earlier successful login, are classified. For
            // example, an old uid "A" that equals ORIGIN_GUEST_UID means a guest bind. Old "A" and
            // new "B" means onAccountSwitched("A", "B"). Equal uids of "0" with different session
            // ids are also treated as a switch.
            if (currentNtLoginMode == NtLoginMode.IDLE && sdkUid != null)
            {
                String originSdkUidInGuest = SdkMgr.getInst().getPropStr("ORIGIN_GUEST_UID");
                if ((originSdkUidInGuest != null) && sdkUid.equals(originSdkUidInGuest))
                {
                    // Guest account was bound through in-game user center.
                    DavaLog.i("DAVA", "[NetEase] Guest account bound through UserCenter");
                    onGuestBindDone(retCode);
                }
                else if (!sdkUid.equals(uin))
                {
                    // User current account was logged out and another one was logged in through in-game user center.
                    DavaLog.i("DAVA", "[NetEase] User account switched: " + sdkUid + " -> " + uin);
                    onAccountSwitched(sdkUid, uin);
                }
                else if (sdkUid.equals(UID_UNKNOWN_VALUE))
                {
                    // User logged off and logged in again through in-game user center.
                    // Another session for the same user is detected.

                    if (sessionId != null)
                    {
                        if (!sessionId.equals(ses))
                        {
                            DavaLog.i("DAVA", "[NetEase] User session changed: "  + sessionId + " -> " + ses);
                            onAccountSwitched(sdkUid, uin);
                        }
                    }
                }
            }

            // Stored only after the comparison above, so that comparison saw the previous login's
            // values.
            sdkUid = uin;
            sessionId = ses;

            // While the account manager is open, onSessionOpened is deferred to
            // handleBackToGameActivity. Otherwise the new session is reported at once.
            if (userCenterContext != null)
            {
                userCenterContext.lastAccountAction = UserCenterContext.LastAccountAction.LOGIN;
            }
            else
            {
                onSessionOpened(uin);
            }
        }
        else if (retCode == 12)
        {
            // Result code '12' indicates that current session has expired and user should log in again.
            DavaLog.i("DAVA", "[NetEase] Session has expired");
            onSessionExpired();
        }
        else if (retCode == 10)
        {
            DavaLog.i("DAVA", "[NetEase] Unknown error on login");
            // Code 10 closes the session only for a callback not started here while a login was
            // known. A failed startLogin just gets onLoginDone(10) below.
            if (currentNtLoginMode == NtLoginMode.IDLE && sdkUid != null)
            {
                // Unknown error on session extension, close session.
                DavaLog.i("DAVA", "[NetEase] Session close");
                onSessionClosed();
            }
        }

        // Sent for every code and every mode, matching the onLoginProcess(true) from startLogin or
        // showAccountManager.
        onLoginProcess(false);

        // Use onLoginDone() or onGuestBindDone() depending on query, that was sent to SDK.
        if (currentNtLoginMode == NtLoginMode.LOGIN)
        {
            onLoginDone(retCode);
        }
        else if (currentNtLoginMode == NtLoginMode.GUEST_BIND)
        {
            onGuestBindDone(retCode);
        }

        // Resetting to IDLE and removing the delayed runnable keeps a pending timeout from
        // reporting a second result for the same request.
        currentNtLoginMode = NtLoginMode.IDLE;
        handler.removeCallbacks(onCallbackTimeout);
    }

    @Override
    public void logoutDone(int retCode)
    {
        DavaLog.i("DAVA", "[NetEase] logoutDone(" + Integer.toString(retCode) + ")" );

        // A successful logout inside the account manager is only recorded.
        // handleBackToGameActivity then decides about onSessionClosed. Outside the manager the
        // session is closed at once.
        if (retCode == 0)
        {
            // Result code '0' indicates successful logout.
            if (userCenterContext != null)
            {
                userCenterContext.lastAccountAction = UserCenterContext.LastAccountAction.LOGOUT;
            }
            else
            {
                // Close session due to manual logout.
                DavaLog.i("DAVA", "[NetEase] Session closed by logoutDone() call");
                onSessionClosed();
            }
        }
        else if (retCode == 3)
        {
            // Result code '3' indicates that current account is already logged out.
            DavaLog.i("DAVA", "[NetEase] Session has expired");
            onSessionExpired();
        }

        // Only logouts started by startLogout reach onLogoutDone and clear the stored uid and
        // session. Logouts from the SDK UI keep sdkUid, so a later login can still be compared
        // against it.
        if (hasPendingLogout)
        {
            onLogoutDone(retCode);
            sdkUid = null;
            sessionId = null;
        }
        hasPendingLogout = false;
    }

    @Override
    public void exitApp()
    {
        DavaLog.i("DAVA", "[NetEase] exitApp()");
        // Reports EXIT_OK (257) and clears the exit view flag, whatever the flag was before.
        onExitViewDone(ResultCodes.EXIT_OK);
        isExitViewOpened = false;
    }

    @Override
    public void onProtocolFinish(int state)
    {
        DavaLog.i("DAVA", "[NetEase] onProtocolFinish(); state == " + state);
        onProtocolFinishCallback(state);
    }

    @Override
    public void onOpenExitViewFailed()
    {
        DavaLog.i("DAVA", "[NetEase] onOpenExitViewFailed()");
        // Failure, 259 (EXIT_FAILED), is reported only for an exit view that startExit marked
        // open. The flag is cleared either way.
        if (isExitViewOpened)
        {
            onExitViewDone(ResultCodes.EXIT_FAILED);
        }
        isExitViewOpened = false;
    }

    /**
     * Static native entry points into the engine, so they do not depend on which instance is
     * calling. Engine-side state decides how each code and session event is handled.
     */
    private static native void onInitializationComplete();
    private static native void onLoginProcess(boolean isOpen);
    private static native void onNewMessagesUpdated(boolean result);
    private static native void onExitViewDone(int retCode);
    private static native void onLoginDone(int retCode);
    private static native void onLogoutDone(int retCode);
    private static native void onGuestBindDone(int retCode);
    private static native void onAnnouncementsClosed();
    private static native void onAccountSwitched(String oldSdkUid, String newSdkUid);
    private static native void onSessionOpened(String sdkUid); // Created session found while going in or out game activity.
    private static native void onSessionClosed(); // No created session found while going in or out game activity.
    private static native void onSessionExpired(); // Result of login or logout callbacks indicating SDK's expired session.
    private static native void onAuthenticationComplete(boolean verified);
    private static native void onProtocolFinishCallback(int state);
    private static native void onAasTimeoutReachedCallback();
    private static native void onAasTimeleftCallback(boolean needAas, int timeleftSeconds);

    /**
     * The friend query callbacks have empty bodies, so any results the SDK delivers through them
     * are dropped.
     */
    @Override
    public void onQueryAvailablesInviteesFinished(List<AccountInfo> invitees) { }

    @Override
    public void onQueryMyAccountFinished(AccountInfo playerInfo) { }

    @Override
    public void onInviterListFinished(List<AccountInfo> inviters) { }

    @Override
    public void onInviteFriendListFinished(List<String> inviteIds) { }

    @Override
    public void onQueryFriendListFinished(List<AccountInfo> friends) { }

    @Override
    public void onQueryFriendListInGameFinished(List<AccountInfo> friends) { }

    @Override
    public void onApplyFriendFinished(boolean result) { }
}
