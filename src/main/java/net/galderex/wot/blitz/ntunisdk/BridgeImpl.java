/*
 * Connects the game activity to SdkMgr and its push client. init only stores the listener and
 * registers this object for activity callbacks. The real setup happens in onCreate, which builds
 * the account, purchase and sharing helpers, configures SdkMgr, routes its listeners to those
 * helpers and starts ntInit. When ntInit finishes, the account is notified, push is bound and the
 * stored listener fires once. Later lifecycle callbacks are forwarded to SdkMgr, and
 * extend-function messages are dispatched by methodId.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.dava.engine.DavaActivity;
import com.dava.engine.DavaLog;
import com.netease.ntunisdk.base.OnContinueListener;
import com.netease.ntunisdk.base.OnExtendFuncListener;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnLoginDoneListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.pushclient.PushManager;

import net.galderex.wot.blitz.common.CustomerServiceSDKBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeImpl
    extends
        DavaActivity.ActivityListenerImpl
    implements
        Bridge,
        OnContinueListener,
        OnExtendFuncListener
{
    /**
     * The account, purchase and sharing helpers are created in onCreate, not at construction, so
     * their getters return null until onCreate has run.
     */
    AccountImpl account;
    InAppPurchasesImpl inAppPurchases;
    SocialNetworkSharingImpl socialNetworkSharing;
    /**
     * Unlike the other helpers, this one is created at construction, so getCustomerService returns
     * it even before onCreate.
     */
    CustomerServiceSDKBridgeImpl customerService = new CustomerServiceSDKBridgeImpl();
    /**
     * This is held only until init finishes; finishInit clears it after calling it, so each stored
     * listener fires at most once.
     */
    InitializationListener initializationListener;

    @Override
    public void init(DavaActivity activity, InitializationListener initializationListener) {
        DavaLog.d("DAVA", "NetEase REAL");
        this.initializationListener = initializationListener;

        // init does no SDK setup itself; SdkMgr is configured in onCreate, which is one of the
        // listener callbacks registered here.
        activity.registerActivityListener(this);
    }

    @Override
    public InAppPurchases getInAppPurchases() {
        return this.inAppPurchases;
    }

    @Override
    public Account getAccount() {
        return this.account;
    }

	@Override
	public SocialNetworkSharing getSocialNetworkSharing()
    {
		return this.socialNetworkSharing;
	}

    public CustomerServiceSDKBridge getCustomerService()
    {
        return this.customerService;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The helpers are created first because the listener registrations below pass them to
        // SdkMgr.
        inAppPurchases = new InAppPurchasesImpl();
        account = new AccountImpl();
        socialNetworkSharing = new SocialNetworkSharingImpl();

        // Every getInst call below comes after this init.
        SdkMgr.init(DavaActivity.instance());
        SdkMgr.getInst().setPropInt("GAME_ENGINE", 0);

        SdkMgr.getInst().setPropStr("JF_GAMEID", "ma67");
        SdkMgr.getInst().setPropStr("JF_LOG_KEY", "YOUR_JF_LOG_KEY");
        SdkMgr.getInst().setPropStr("JF_OPEN_LOG_URL", "https://applog.matrix.netease.com/client/sdk/open_log");
        SdkMgr.getInst().setPropStr("JF_PAY_LOG_URL", "https://applog.matrix.netease.com/client/sdk/pay_log");

        SdkMgr.getInst().setPropInt("ENABLE_UNISDK_PERMISSION_TIPS",1);
        SdkMgr.getInst().setPropInt("DISABLE_AUTO_TIMEOUT_ALERT",1);

        SdkMgr.getInst().setPropInt("UNISDK_JF_GAS3",1);

        // Login completion updates the account before push registration, because RegisterNGPush
        // reads the account id. This happens for any resultCode.
        SdkMgr.getInst().setLoginListener(new OnLoginDoneListener() {
            @Override
            public void loginDone(int resultCode) {
                BridgeImpl.this.account.loginDone(resultCode);
                BridgeImpl.this.RegisterNGPush();
            }
        }, 1);
        // The account object handles the logout, exit, friend-query and protocol-finish callbacks.
        SdkMgr.getInst().setLogoutListener(account, 1);
        SdkMgr.getInst().setExitListener(account, 1);
        SdkMgr.getInst().setQueryFriendListener( account, 1);
        SdkMgr.getInst().setOnProtocolFinishListener(account, 1);

        // This object handles the extend-function and continue callbacks itself.
        SdkMgr.getInst().setExtendFuncListener(this, 1);
        SdkMgr.getInst().setContinueListener(this, 1);

        SdkMgr.getInst().setOrderListener(inAppPurchases, 1);
        SdkMgr.getInst().setShareListener(socialNetworkSharing, 1);

        DavaLog.i("DAVA", "NetEase SDK Version " + SdkMgr.getBaseVersion());
        DavaLog.i("DAVA", "NetEase APP_CHANNEL " + SdkMgr.getInst().getPropStr("APP_CHANNEL"));
        DavaLog.i("DAVA", "NetEase DEBUG_MODE " + SdkMgr.getInst().getPropStr("DEBUG_MODE"));
        DavaLog.i("DAVA", "NetEase DEBUG_LOG " + SdkMgr.getInst().getPropStr("DEBUG_LOG"));

        SdkMgr.getInst().setPropInt("ENABLE_CHANNEL_BAN", 1);

        // Init starts last, after every property and listener is set.
        SdkMgr.getInst().ntInit(new OnFinishInitListener() {
            @Override
            public void finishInit(int resultCode) {
                // 0 and 2 are both treated as a successful init
                if (resultCode == 0 || resultCode == 2) {
                    DavaLog.i("DAVA", "NetEase init success");
                    SdkMgr.getInst().ntCallbackSuccess("finishInit");
                } else {
                    DavaLog.e("DAVA", "NetEase init fail");
                }

                // The account is notified whatever the result code, on success or failure.
                BridgeImpl.this.account.handleNtSdkInitComplete();

                String token = PushManager.getToken();
                DavaLog.i("DAVA", "UniSDK finishInit push token= " + token + " accountId=" + account.getAccountId());

                // Without a token the bind is skipped here; RegisterNGPush also binds in its
                // onSuccess after login.
                if (token != null) {
                    PushManager.bindAccount(BridgeImpl.this.account.getAccountId(), false, true);
                }

                // The listener is copied to a local, called, then cleared, so a later finishInit
                // does not call it again.
                InitializationListener initializationListener = BridgeImpl.this.initializationListener;
                if (initializationListener != null) {
                    initializationListener.onInitializationComplete();
                    BridgeImpl.this.initializationListener = null;
                }
            }
        });

        //以下为上报autoClick代码
        try {
            // Any exception from the intent lookup or the report is logged and swallowed, so
            // onCreate still completes.
            Intent intent = DavaActivity.instance().getIntent();
            if (intent != null) {
                PushManager.autoClickReport(DavaActivity.instance(), intent);
            }
        } catch (Exception e) {
            DavaLog.e("DAVA", "autoclickerror.");
        }
    }

    /**
     * Registers with the push client after each login. On success it binds the current account id,
     * but only if that id is not null.
     */
    private void RegisterNGPush(){

        DavaLog.i("DAVA", "NetEase LoginDone success " + account.getAccountId());

        PushManager.register(DavaActivity.instance(), new PushManager.NgPushCallback() {
            @Override
            public void onSuccess(String token) {

                String accountId = BridgeImpl.this.account.getAccountId();
                DavaLog.i("DAVA", "registerWithParam success"+token);
                DavaLog.i("DAVA","success and token= "+ PushManager.getToken() + " accountId=" +accountId );
                if( accountId != null ){
                    PushManager.bindAccount(accountId,false,true);
                }
            }

            @Override
            public void onFailed(String reason, int code, String message) {
                DavaLog.i("DAVA", "registerWithParam false"+reason);
                DavaLog.i("DAVA", "registerWithParam false int= "+code);
                DavaLog.i("DAVA", "registerWithParam false s1= "+message);
            }
        });
    }

    /**
     * Parses data as JSON and routes it by methodId. A missing methodId yields an empty string
     * that matches nothing, and unknown ids are ignored. Invalid JSON is logged, not thrown.
     * Example: {"methodId":"aasLeftTime"} goes to account.onAasLeftTime with the full string.
     */
    @Override
    public void onExtendFuncCall(String data) {
        DavaLog.d("DAVA", "[Netease] onExtendFuncCall:" + data);

        try {
            JSONObject jObj = new JSONObject(data);
            String methodId = jObj.optString("methodId");

            if ("genToken".equals(methodId)) {
                CustomerServiceSDKBridgeImpl.onInvalidToken();
            }
            else if ("onWebClose".equals(methodId)) {
                CustomerServiceSDKBridgeImpl.onWindowClose();
            }
            else if ("showRealnameDialog".equals(methodId) || "callbackLeaveSdk".equals(methodId)) {
                // The account handlers receive the whole raw string, not the parsed object.
                account.onExtendFuncCall(data);
            }
            else if ("didReachAasTimeout".equals(methodId)) {
                account.onReachAasTimeout(data);
            }
            else if ("aasLeftTime".equals(methodId)) {
                account.onAasLeftTime(data);
            }
        } catch (JSONException e) {
            Log.e("DAVA", "Error on Extend Func Call.", e);
        }


    }

    @Override
    public void onDestroy() {
        // isFinishing is false when the activity is destroyed only to be recreated, for example on
        // a configuration change, so the SdkMgr instance survives that case.
        if (DavaActivity.instance().isFinishing()) {
            SdkMgr.destroyInst();
        }
    }

    @Override
    public void onPause() {
        SdkMgr.getInst().handleOnPause();
    }

    @Override
    public void onStart() {
        SdkMgr.getInst().handleOnStart();
    }

    @Override
    public void onStop() {
        SdkMgr.getInst().handleOnStop();
    }

    @Override
    public void onResume() {
        // Besides SdkMgr, the account and sharing helpers are notified. Both are created in
        // onCreate, so this relies on onCreate having run first.
        SdkMgr.getInst().handleOnResume();
        this.account.handleOnResume();
        this.socialNetworkSharing.handleOnResume();
    }

    @Override
    public void onRestart() {
        SdkMgr.getInst().handleOnRestart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SdkMgr.getInst().handleOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DavaLog.i("DAVA", "[NetEase] onWindowFocusChanged: " + hasFocus);
        SdkMgr.getInst().handleOnWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        DavaLog.i("DAVA", "[NetEase] onConfigurationChanged");
        SdkMgr.getInst().handleOnConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        SdkMgr.getInst().handleOnNewIntent(intent);

        try {
            // Every new intent is also passed to the push click report, and failures are logged.
            PushManager.autoClickReport(DavaActivity.instance(), intent);
        } catch (Exception e) {
            DavaLog.e("DAVA", "autoclickerror");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        SdkMgr.getInst().handleOnSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        DavaLog.i("DAVA", "[NetEase] onBackPressed");
        SdkMgr.getInst().handleOnBackPressed();
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        SdkMgr.getInst().handleOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void continueGame() {
        // This only logs; no further action is taken.
        DavaLog.d("DAVA", "NetEase continueGame");
    }

    @Override
    public boolean isNetease()
    {
        return true;
    }
}
