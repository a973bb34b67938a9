/*
 * Adapts the YSDK login, payment and anti-addiction services to the SdkBase interface. init
 * registers one shared YSDKCallback as the bugly, anti-addiction and window-close listener, then
 * reports success at once. login runs the YSDK login UI; on success it fills the session fields,
 * pushes them as extra_data auth and properties, and calls loginDone only after the real-name
 * query answers. checkOrder keeps the order in a field that YSDKCallback.OnPayNotify later
 * updates, and in recharge mode caches it in SharedPreferences for queryInventory to replay and
 * consume to delete. Both anti-addiction paths end in executeInstruction, which a static flag
 * keeps to one notice at a time.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnQuerySkuDetailsListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.sdk.demo.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.IYsdkLoginController;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.listener.QueryCertificationCallback;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.antiaddiction.model.CertificationRect;
import com.tencent.ysdk.module.bugly.BuglyListener;
import com.tencent.ysdk.module.pay.PayListener;
import com.tencent.ysdk.module.pay.PayRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel adapter whose session fields are written by the login success callback and read by the
 * pay and query-order maps.
 */
public class SdkMyApp extends SdkBase {
    private static final String SDK_VERSION = "2.2.2";

    private boolean isDebugMode = false;

    private SdkBase base;

    /**
     * Kept from init; init itself calls finishInit directly, so nothing here waits on YSDK.
     */
    private OnFinishInitListener initListener;
    /**
     * Latest order given to checkOrder; OnPayNotify updates and reports this object, so a second
     * checkOrder before the pay callback replaces the one the callback will see.
     */
    private OrderInfo order;

    public SdkMyApp(Context priContext) {
        super(priContext);
    }

    @Override
    public void setDebugMode(boolean boolMode) {
        isDebugMode = boolMode;
    }

    public static final String TAG = "SdkMyApp";
    /**
     * SharedPreferences file of pending recharge orders, keyed by order id with the OrderInfo JSON
     * as the value.
     */
    public static final String FILE_NAME = "unisdk_myapp_order_data";

    /**
     * Set on login success to 7, 8 or 2 from the platform, then sent as login_type in extra_data
     * and in the query-order map.
     */
    public int loginType;

    /**
     * Chosen as a pair by platform in the login success callback and reset to empty just before
     * that choice.
     */
    public String session_id = "";
    public String session_type = "";

    /**
     * uid holds the YSDK open_id, token the access token (forced to "0" when empty) and openkey
     * the pay token.
     */
    public String uid = "";
    public String token = "";
    public String openkey = "";

    /**
     * Copied from the login result; the pay and query-order maps read pf and pfkey from YSDKApi
     * instead.
     */
    public String pf = "";
    public String pf_key = "";

    public static final String MIDAS_APPKEY = "YOUR_MIDAS_APPKEY";

    /**
     * One instance serves every YSDK listener role: registered in init and passed as the pay
     * listener to recharge and buyGoods.
     */
    public YSDKCallback ySDKCallback = new YSDKCallback();

    /**
     * Static, so shared by all instances; true while an anti-addiction dialog or popup is showing,
     * and cleared only by that notice's button.
     */
    public static boolean mAntiAddictExecuteState = false;
    private static void changeExecuteState(boolean executeState) {
        mAntiAddictExecuteState = executeState;
    }

    @Override
    public void init(OnFinishInitListener listener) {
        this.initListener = listener;
        // Tells the framework that this channel supports logout.
        setPropInt("FEATURE_HAS_LOGOUT", 1); // YSDK支持登出
        UniSdkUtils.d(TAG, "zoneid:" + getPropStr("ZONE_ID"));

        saveClientLog(null, "step", "init_start", "func", "YSDKApi.init");

        // A local that only feeds the log line below; the loginType field is left untouched.
        int loginType = getPropInt("LOGIN_TYPE", 0);
        if (7 == loginType || 8 == loginType) {
            UniSdkUtils.d(TAG, "登录框由渠道实现，不需要游戏");
        }

        // Listeners are registered right after YSDK init and before finishInit, so callbacks route
        // to ySDKCallback from then on.
        YSDKApi.init(); // SDK初始化
        // bugly 回调
        YSDKApi.setBuglyListener(ySDKCallback);
        // 初始化防沉迷回调
        YSDKApi.setAntiAddictListener(ySDKCallback);
        // 注册游戏下线回调
        YSDKApi.setAntiRegisterWindowCloseListener(ySDKCallback);

        UniSdkUtils.d(TAG, "init finish");
        saveClientLog(null, "func", "YSDKApi.init", "step", "onInitDone", "unisdk_code", "0");
        // Reports success synchronously with code 0; no YSDK result is awaited.
        listener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.d(TAG, "login begin");
        saveClientLog(null, "step", "login_start", "func", "login");

        // Auto-login is on and the YSDK anti-addiction dialog stays enabled, so limits can arrive
        // through the two onAntiAddiction callbacks below.
        final YsdkLoginConfig loginConfig = new YsdkLoginConfig.Builder()
                .configPhoneLoginPlatform(false)
                .configYsdkAutoLogin(true)
                .configSkipYsdkAntiAddiction(false)
                .configYsdkAntiAddictionDialog(true)
                .create();

        // Casts myCtx to Activity, so the context given to the constructor must be an Activity or
        // this throws ClassCastException.
        YSDKApi.loginWithUi(loginConfig, (Activity) myCtx, new IYsdkLoginCallback() {
            @Override
            public void onYsdkLoginSuccess(UserLoginRet ret, IYsdkLoginController controller) {
                // Acknowledges the game-side login to YSDK before any fields are copied.
                controller.onGameLoginSuccess();
                uid = ret.open_id;
                token = ret.getAccessToken();
                openkey = ret.getPayToken();
                String nickName = ret.nick_name;

                UniSdkUtils.d(TAG, "called");
                UniSdkUtils.d(TAG, "uid=" + uid);
                UniSdkUtils.d(TAG, "token=" + (TextUtils.isEmpty(token) ? "" : "***"));
                UniSdkUtils.d(TAG, "username=" + nickName);
                UniSdkUtils.d(TAG, "ret.flag" + ret.flag);
                UniSdkUtils.d(TAG, ret.toString());

                // Keeps SESSION from being empty: an empty access token becomes "0".
                if (TextUtils.isEmpty(token)) {
                    token = "0";
                }
                UniSdkUtils.d(TAG, "token=" + (TextUtils.isEmpty(token) ? "" : "***"));
                // Login state is set here, before the certification query returns and loginDone is
                // called.
                setLoginStat(1);

                session_id = "";
                session_type = "";
                // 根据登录平台区分会话类型：1 为 QQ，2 为微信，其他为游客
                if (1 == ret.platform) {
                    session_id = "openid";
                    session_type = "kp_actoken";
                    loginType = 7;
                } else if (2 == ret.platform) {
                    session_id = "hy_gameid";
                    session_type = "wc_actoken";
                    loginType = 8;
                } else {
                    session_id = "hy_gameid";
                    session_type = "st_dummy";
                    loginType = 2;
                }
                pf = ret.pf;
                pf_key = ret.pf_key;

                JSONObject authJson = new JSONObject();
                // A JSONException is swallowed, so whatever keys were already put are still sent.
                try {
                    authJson.put("login_type", loginType);
                    authJson.put("session_id", session_id);
                    authJson.put("session_type", session_type);
                    authJson.put("openid", uid);
                    authJson.put("openkey", openkey);
                    authJson.put("pf", pf);
                    authJson.put("pfkey", pf_key);
                    authJson.put("zoneid", getPropStr("ZONE_ID"));
                } catch (JSONException e) {
                }
                UniSdkUtils.d(TAG, "setJFSauth=" + authJson.toString());
                // Sends the session pairs as the extra_data auth item; the realname item is added
                // later with true as the last argument.
                setJFSauth("extra_data", authJson.toString(), false);

                // getLoginUid and getLoginSession read UIN and SESSION back from these properties.
                setPropStr("UIN", uid);
                setPropStr("SESSION", token);
                setPropStr("USR_NAME", nickName);
                setPropStr("CHANNEL_UID", uid);

                // loginDone is deferred to this callback; both branches report 0, and only a zero
                // error code adds the realname item.
                YSDKApi.queryCertification(new QueryCertificationCallback() {
                    @Override
                    public void onQueryCertification(CertificationRect rect) {
                        UniSdkUtils.w(TAG, "certificationRect:" + rect.toString());
                        if (rect.getErrorCode() != 0) {
                            loginDone(0);
                            saveClientLog(null, "func", "OnLoginNotify", "step", "loginDone",
                                    "unisdk_code", "0", "raw_code", "" + rect.getErrorCode(),
                                    "raw_msg", "" + rect.getMsg());
                        } else {
                            // 未实名为 2，已实名成年为 0，已实名未成年为 1
                            int realnameType = rect.isRealName() == 1 ? (rect.getAdultType() == 2 ? 0 : 1) : 2;
                            try {
                                JSONObject realnameJson = new JSONObject();
                                realnameJson.putOpt("realname_type", realnameType);
                                setJFSauth("realname", realnameJson.toString(), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            loginDone(0);
                            saveClientLog(null, "func", "OnLoginNotify", "step", "loginDone",
                                    "unisdk_code", "0", "raw_code", "0");
                        }
                    }
                });
            }

            @Override
            public boolean onYsdkLoginFail(UserLoginRet ret) {
                // Records a client log with unisdk_code 10 and the raw flag and error code, then
                // returns false to YSDK; loginDone is not called on this path.
                saveClientLog(null, "func", "OnLoginNotify", "step", "loginDone", "unisdk_code", "10",
                        "raw_code", "" + ret.flag, "raw_msg", "" + ret.errorCode);
                return false;
            }

            @Override
            public void onYsdkLoginKickOut(UserLoginRet ret) {
                // Reports code 12, then restarts the login UI with the same config and this same
                // callback object.
                loginDone(12);
                YSDKApi.loginWithUi(loginConfig, (Activity) myCtx, this);
            }

            @Override
            public void onYsdkLoginUiClose(UserLoginRet ret) {
                UniSdkUtils.d(TAG, "onYsdkLoginUiClose");
                // Closing the login UI reports code 1.
                loginDone(1);
            }

            @Override
            public void onAntiAddictionLoginLimit(AntiAddictRet ret) {
                Log.d(TAG, "onAntiAddictionLoginLimit " + ret.toString());
                UniSdkUtils.d(TAG, "登录时间限制提示");
                Log.d(TAG, "登录时间限制提示:" + ret.toString());
                Log.d(TAG, "type:" + ret.type);
                // Same handling as the listener-side onLoginLimitNotify: shows the notice unless
                // one is already showing.
                executeInstruction(ret, ((Activity) myCtx));
            }

            @Override
            public void onAntiAddictionTimeLimit(AntiAddictRet ret) {
                Log.d(TAG, "onAntiAddictionTimeLimit " + ret.toString());
                UniSdkUtils.d(TAG, "防沉迷时间限制提示");
                Log.d(TAG, "防沉迷时间限制提示:" + ret.toString());
                Log.d(TAG, "type:" + ret.type);
                executeInstruction(ret, ((Activity) myCtx));
            }
        });
    }

    @Override
    public void upLoadUserInfo() {

    }

    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount");
    }

    @Override
    protected void doSepcialConfigVal(JSONObject cfg) {
        // Reads the merchant, access and zone ids from the channel config; ZONE_ID is later sent
        // as zoneid in auth, pay and query maps.
        doConfigVal(cfg, "MERCHANT_ID");
        doConfigVal(cfg, "ACCESS_ID");
        doConfigVal(cfg, "ZONE_ID");
    }

    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "调用登出接口");

        // Reports game end to anti-addiction before the YSDK logout, then clears the common
        // properties and LOGIN_TYPE before reporting logout code 0.
        YSDKApi.setAntiAddictGameEnd();
        YSDKApi.logout();

        resetCommonProp();
        setPropInt("LOGIN_TYPE", 0); // 清空登录类型信息
        logoutDone(0);
    }

    @Override
    public Map<String, String> getJfPaylMap(OrderInfo orderInfo) {
        Map<String, String> maps = new HashMap<String, String>();
        // The map is filled only in buy_goods mode; in recharge mode an empty map is returned.
        if ("1".equals(SdkMgr.getInst().getPropStr("UNISDK_MYAPP_PAY_MODE_BUY_GOODS"))) {//buy_goods
            UniSdkUtils.i(TAG, "getJfPaylMap pay_mode is 1");
            maps.put("pay_mode", "1");
            maps.put("session_id", session_id);
            maps.put("session_type", session_type);
            maps.put("openid", uid);
            maps.put("openkey", openkey);
            maps.put("pf", YSDKApi.getPf());
            maps.put("pfkey", YSDKApi.getPfKey());
            maps.put("zoneid", getPropStr("ZONE_ID"));

        }
        UniSdkUtils.d(TAG, "getJfPaylMap:" + maps.toString());
        return maps;
    }

    @Override
    public Map<String, String> getJfQueryOrderlMap(OrderInfo orderInfo) {
        Map<String, String> maps = new HashMap<String, String>();

        // pay_mode is added only in buy_goods mode, but the session fields below are sent in both
        // modes.
        if ("1".equals(SdkMgr.getInst().getPropStr("UNISDK_MYAPP_PAY_MODE_BUY_GOODS"))) {//buy_goods
            UniSdkUtils.i(TAG, "getJfQueryOrderlMap pay_mode is 1");
            maps.put("pay_mode", "1");
        }
        maps.put("login_type", String.valueOf(loginType));
        maps.put("session_id", session_id);
        maps.put("session_type", session_type);
        maps.put("openid", uid);
        maps.put("openkey", openkey);
        maps.put("pf", YSDKApi.getPf());
        maps.put("pfkey", YSDKApi.getPfKey());
        maps.put("zoneid", getPropStr("ZONE_ID"));
        // goodsurl falls back to "demo.png" when the property is unset.
        maps.put("goodsurl", getPropStr("goodsurl", "demo.png"));
        UniSdkUtils.d(TAG, "maps:" + maps.toString());
        return maps;
    }

    /**
     * 从SharedPreferences取出缓存的充值订单，标记状态后回调给游戏
     */

    @Override
    protected void queryInventory() {
        UniSdkUtils.d(TAG, "queryInventory");

        try {
            // Replays every cached recharge order with status 10 through checkOrderDone; entries
            // stay in the file until consume removes them by order id.
            SharedPreferences sharedPreferences = myCtx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
            Map<String, ?> spMap = sharedPreferences.getAll();

            // No cached orders means nothing is reported.
            if (spMap.isEmpty()) {
                return;
            }

            Collection<?> spValues = spMap.values();

            Iterator<?> iterator = spValues.iterator();
            while (iterator.hasNext()) {
                // Each value is cast to String; a non-string value throws, the outer catch logs it
                // and the remaining orders are skipped.
                String orderString = (String) iterator.next();
                if (!TextUtils.isEmpty(orderString)) {
                    OrderInfo orderInfo = OrderInfo.jsonStr2Obj(orderString);
                    orderInfo.setOrderStatus(10);
                    checkOrderDone(orderInfo);

                    UniSdkUtils.d(TAG, "queryInventory: " + orderInfo.getOrderId());

                    JSONObject extraJson = new JSONObject();
                    try {
                        extraJson.putOpt("func", "queryInventory");
                        extraJson.putOpt("step", "checkOrderDone");
                        extraJson.putOpt("unisdk_code", "" + orderInfo.getOrderStatus());
                    } catch (JSONException e) {
                        UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                    }
                    saveClientLog(orderInfo, extraJson.toString());
                }
            }
        } catch (Exception e) {
            UniSdkUtils.d(TAG, "queryInventory Exception: " + e.getMessage());
        }
    }

    /**
     * 从SharedPreferences中删除缓存的订单信息
     */
    @Override
    protected void consume(OrderInfo order) {
        //在buy_goods模式下不需要queryInventory/consume
        if (!"1".equals(SdkMgr.getInst().getPropStr("UNISDK_MYAPP_PAY_MODE_BUY_GOODS"))) {
            UniSdkUtils.d(TAG, "consume");

            try {
                SharedPreferences sharedPreferences = myCtx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Uses the order id as the key, matching the key written in checkOrder.
                editor.remove(order.getOrderId());
                editor.apply();
            } catch (Exception e) {
                UniSdkUtils.d(TAG, "consume Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
        this.order = orderInfo;

        UniSdkUtils.d(TAG, "order:" + orderInfo.toString());
        // Client log pairs are flattened into a JSON object by the private saveClientLog below.
        saveClientLog(orderInfo, "step", "check_start", "func", "checkOrder");

        Map<String, String> pidlist = orderInfo.getSdkPids();
        UniSdkUtils.d(TAG, "计费商品id列表:" + pidlist.toString());
        // The per-channel product id is looked up under "myapp", the value getChannel returns.
        UniSdkUtils.d(TAG, "商品id:" + pidlist.get(this.getChannel()));
        String orderEtc = orderInfo.getOrderEtc();
        UniSdkUtils.d(TAG, "orderEtc:" + orderEtc);
        UniSdkUtils.d(TAG, "sign:" + orderInfo.getSignature());

        int num = orderInfo.getCount(); // 商品数量
        // Example: count 2 at current price 6.0 gives round(12.0) = 12; count 1 at 4.99 rounds to
        // 5.
        int price = Math.round(orderInfo.getProductCurrentPrice() * num); // 本地化价格
        String uid = getLoginUid();

        UniSdkUtils.d(TAG, "uid:" + uid);
        UniSdkUtils.d(TAG, "game_money:" + price);

        // Decodes the drawable and re-encodes it as PNG bytes, which both payment calls take as
        // the reminder logo.
        Bitmap bitmap = BitmapFactory.decodeResource(((Activity) myCtx).getResources(), R.drawable.sample_yuanbao);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] appRemindlogo = baos.toByteArray();

        // 充值数量 = 价格 * myapp_rate
        String zoneid = getPropStr("ZONE_ID");

        // Example: price 12 with the default rate 10 gives saveValue "120"; price 5 gives "50".
        int myapp_rate = getPropInt("myapp_rate", 10);
        String saveValue = String.valueOf(price * myapp_rate);

        UniSdkUtils.d(TAG, "zoneId:" + zoneid);
        UniSdkUtils.d(TAG, "myapp_rate:" + myapp_rate);
        UniSdkUtils.d(TAG, "saveValue:" + saveValue);

        String orderid = orderInfo.getOrderId();

        String goodsTokenUrl = "";
        // Only buy_goods mode uses url_params; malformed orderEtc JSON throws a RuntimeException
        // out of checkOrder before either payment call, after order has been stored.
        if (!TextUtils.isEmpty(orderEtc)) {
            try {
                JSONObject jsonObj = new JSONObject(orderEtc);
                goodsTokenUrl = jsonObj.optString("url_params");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Recharge mode is used unless the buy-goods property is exactly "1"; the game order id is
        // passed as the YSDK order id.
        if (!"1".equals(SdkMgr.getInst().getPropStr("UNISDK_MYAPP_PAY_MODE_BUY_GOODS"))) {//recharge
            UniSdkUtils.d(TAG, "YSDKApi.recharge"); //为确保游戏订单号和YSDK订单号一致，这里用orderid来接
            YSDKApi.recharge(zoneid, saveValue, false, appRemindlogo, orderid, ySDKCallback);

            // 以订单号为key缓存订单，供queryInventory补单
            try {
                SharedPreferences sharedPreferences = myCtx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                String orderString = OrderInfo.obj2Json(orderInfo).toString();
                UniSdkUtils.d(TAG, "orderString: " + orderString);
                editor.putString(orderInfo.getOrderId(), orderString);
                editor.apply();
            } catch (Exception e) {
                UniSdkUtils.d(TAG, "SharedPreferences Exception: " + e.getMessage());
            }
        } else {//buy_goods
            UniSdkUtils.d(TAG, "YSDKApi.buyGoods"); //为确保游戏订单号和YSDK订单号一致，这里用orderid来接
            UniSdkUtils.d(TAG, "YSDKApi.buyGoods goodsTokenUrl is " + goodsTokenUrl);
            YSDKApi.buyGoods(zoneid, goodsTokenUrl, appRemindlogo, orderid, ySDKCallback);
        }
        UniSdkUtils.d(TAG, "pfkey:" + YSDKApi.getPfKey());

    }

    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "调用退出接口");
    }

    @Override
    public boolean openExitView() {
        // Always reports that the channel provides its own exit view.
        return true;
    }

    @Override
    public void openManager() {

    }

    @Override
    public String getChannel() {
        // Also the key used in checkOrder to pick this channel's product id.
        return "myapp";
    }

    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    protected String getUniSDKVersion() {
        return "2.2.2(5)";
    }

    @Override
    public void extendFunc(String params) {
        // A missing methodId or invalid JSON lands in the catch and is only printed; only
        // showRealnameDialog, matched case-insensitively, is dispatched.
        try {
            JSONObject jsonObj = new JSONObject(params);
            String methodId = jsonObj.getString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            if ("showRealnameDialog".equalsIgnoreCase(methodId)) {
                showRealnameDialog(jsonObj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * YSDK的支付回调类， 字面意思是支付回调类，但是也可用作其他回调
     *
     */
    public class YSDKCallback implements
            BuglyListener, PayListener, AntiAddictListener, AntiRegisterWindowCloseListener {


        @Override
        public byte[] OnCrashExtDataNotify() {
            // Attaches no extra crash data: an empty array and null message.
            return new byte[0];
        }

        @Override
        public String OnCrashExtMessageNotify() {
            return null;
        }

        @Override
        public void OnPayNotify(PayRet ret) {
            UniSdkUtils.d(TAG, "支付回调");
            UniSdkUtils.d(TAG, ret.toString());

            if (ret.ret == 0) {
                switch (ret.payState) {
                    case 0:
                        // 用户支付成功
                        UniSdkUtils.d(TAG, "用户支付成功，支付金额" + ret.realSaveNum
                                + ";使用渠道：" + ret.payChannel + ";发货状态："
                                + ret.provideState + ";业务类型：" + ret.extendInfo
                                + ";建议查询余额：" + ret.toString());
                        // Each branch sets the status, logs it as unisdk_code, then hands the
                        // order to checkOrderDone.
                        order.setOrderStatus(2);
                        JSONObject extraJson = new JSONObject();
                        try {
                            extraJson.putOpt("func", "YSDKCallback.OnPayNotify");
                            extraJson.putOpt("step", "checkOrderDone");
                            extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson.toString());
                        checkOrderDone(order);
                        break;
                    case 1:
                        // 用户取消支付
                        UniSdkUtils.d(TAG, "用户取消支付：" + ret.toString());
                        order.setOrderStatus(11);
                        JSONObject extraJson2 = new JSONObject();
                        try {
                            extraJson2.putOpt("func", "YSDKCallback.OnPayNotify");
                            extraJson2.putOpt("step", "checkOrderDone");
                            extraJson2.putOpt("unisdk_code", "" + order.getOrderStatus());
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson2.toString());
                        checkOrderDone(order);
                        break;
                    case 2:
                        UniSdkUtils.d(TAG, "支付异常" + ret.toString());
                        order.setOrderStatus(3);
                        JSONObject extraJson3 = new JSONObject();
                        try {
                            extraJson3.putOpt("func", "YSDKCallback.OnPayNotify");
                            extraJson3.putOpt("step", "checkOrderDone");
                            extraJson3.putOpt("unisdk_code", "" + order.getOrderStatus());
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson3.toString());
                        checkOrderDone(order);
                        break;
                    case -1:
                        // 支付结果未知
                        UniSdkUtils.d(TAG, "用户支付结果未知，建议查询余额：" + ret.toString());
                        order.setOrderStatus(3);
                        JSONObject extraJson4 = new JSONObject();
                        try {
                            extraJson4.putOpt("func", "YSDKCallback.OnPayNotify");
                            extraJson4.putOpt("step", "checkOrderDone");
                            extraJson4.putOpt("unisdk_code", "" + order.getOrderStatus());
                        } catch (JSONException e) {
                            UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                        }
                        saveClientLog(order, extraJson4.toString());
                        checkOrderDone(order);
                        break;
                }
            } else {
                // A nonzero ret always reports status 3 first; the flag switch below only picks a
                // log message.
                order.setOrderStatus(3);
                JSONObject extraJson = new JSONObject();
                try {
                    extraJson.putOpt("func", "YSDKCallback.OnPayNotify");
                    extraJson.putOpt("step", "checkOrderDone");
                    extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                } catch (JSONException e) {
                    UniSdkUtils.d(TAG, "extraJson:" + e.getMessage());
                }
                saveClientLog(order, extraJson.toString());
                checkOrderDone(order);

                switch (ret.flag) {
                    case 4001:
                        // 取消支付
                        UniSdkUtils.d(TAG, "用户取消支付：" + ret.toString());
                        break;
                    case 3100:
                        // 登录态过期，请重新登录
                        UniSdkUtils.d(TAG, "登录态过期，请重新登录：" + ret.toString());
                        break;
                    case 4002:
                        // 参数错误
                        UniSdkUtils.d(TAG, "支付失败，参数错误" + ret.toString());
                        break;
                    default:
                        UniSdkUtils.d(TAG, "支付异常" + ret.toString());
                        break;
                }
            }
        }

        @Override
        public void onWindowClose() {
            // Only logs; no logout or state change happens here.
            UniSdkUtils.d(TAG, "请重新登录游戏");
        }

        @Override
        public void onLoginLimitNotify(AntiAddictRet ret) {
            UniSdkUtils.d(TAG, "登录时间限制提示");
            Log.d(TAG, "登录时间限制提示:" + ret.toString());
            Log.d(TAG, "type:" + ret.type);
            executeInstruction(ret, ((Activity) myCtx));
        }

        @Override
        public void onTimeLimitNotify(AntiAddictRet ret) {
            UniSdkUtils.d(TAG, "防沉迷时间限制提示");
            Log.d(TAG, "防沉迷时间限制提示:" + ret.toString());
            Log.d(TAG, "type:" + ret.type);
            executeInstruction(ret, ((Activity) myCtx));
        }
    }

    /**
     * 按防沉迷指令类型弹出提示框（1、2）或网页弹窗（3），modal 为 1 时关闭后登出
     *
     * @param ret 防沉迷指令
     * @param activity 弹窗所在的Activity
     */

    public static void executeInstruction(final AntiAddictRet ret, final Activity activity) {
        // Captured as final so the button handlers can read it; modal 1 makes closing the notice
        // log the user out.
        final int modal = ret.modal;

        // Types 1 and 2 show a dialog, type 3 a web popup; any other type is ignored and the flag
        // is left as is.
        switch (ret.type) {
            case 1:
            case 2:
                // Skipped while another notice is showing, so overlapping notices drop the later
                // one instead of stacking.
                if (!mAntiAddictExecuteState) {
                    changeExecuteState(true);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(ret.title);
                    builder.setMessage(ret.content);
                    builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (modal == 1) {
                                // Logs out first, then clears the flag so the next notice can be
                                // shown.
                                SdkMgr.getInst().ntLogout();
                            }
                            mAntiAddictExecuteState = false;
                        }
                    });
                    // Not cancelable, so the button is the only way to dismiss it and reset the
                    // flag.
                    builder.setCancelable(false);
                    builder.show();
                    // Reports execution with the current time in milliseconds right after showing,
                    // not when the user dismisses.
                    YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis()); //上报警告弹窗执行成功
                }

                break;
            case 3:
                if (!mAntiAddictExecuteState) {
                    changeExecuteState(true);
                    View contentView = View.inflate(activity, R.layout.pop_window_web_layout, null);
                    WebView webView = contentView.findViewById(R.id.pop_window_webview);
                    Button closeButton = contentView.findViewById(R.id.pop_window_close);
                    // JavaScript is enabled and a plain WebViewClient keeps page navigation inside
                    // this WebView.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.setWebViewClient(new WebViewClient());
                    webView.loadUrl(ret.url);
                    // Fixed 1000 by 1000 pixel popup; outside touches do not close it, so the
                    // close button is what resets the flag.
                    final PopupWindow popupWindow = new PopupWindow(contentView, 1000, 1000);
                    popupWindow.setTouchable(true);
                    popupWindow.setOutsideTouchable(false);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                    closeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (modal == 1) {
                                SdkMgr.getInst().ntLogout();
                            }
                            popupWindow.dismiss();
                            mAntiAddictExecuteState = false;
                        }
                    });
                    // 显示PopupWindow
                    popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
                    YSDKApi.reportAntiAddictExecute(ret,System.currentTimeMillis()); //上报警告弹窗执行成功
                }
                break;
        }
    }

    @Override
    public void querySkuDetails(String type, List<String> productIds) {
        // Joins the ids with commas and strips the trailing one; for example, ["a","b"] gives
        // "a,b", and an empty list gives "".
        Map<String, String> maps = new HashMap<String, String>();

        String productIdString = "";

        for (String productId : productIds) {
            productIdString = productIdString + productId + ",";
        }

        if (productIdString.length() > 0) {
            productIdString = productIdString.substring(0, productIdString.length() - 1);
        }
        UniSdkUtils.d(TAG, "productIdString:" + productIdString);
        maps.put("productIds", productIdString);
    }

    @Override
    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int flag) {
        // Only delegates to SdkBase.
        super.setQuerySkuDetailsListener(listener, flag);
    }

    @Override
    public void share(ShareInfo info) {
        UniSdkUtils.d(TAG, "share...");
    }

    @Override
    public void sdkOnCreate(Bundle savedInstanceState) {

    }

    @Override
    public void sdkOnRestart() {
        // Forwards the Activity lifecycle to YSDK; create, start, save-state and configuration
        // changes need no forwarding here.
        YSDKApi.onRestart((Activity) myCtx);
    }

    @Override
    public void sdkOnStart() {

    }

    @Override
    public void sdkOnStop() {
        YSDKApi.onStop((Activity) myCtx);
    }

    @Override
    public void sdkOnPause() {
        YSDKApi.onPause((Activity) myCtx);
    }

    @Override
    public void sdkOnResume() {
        YSDKApi.onResume((Activity) myCtx);
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes activity results to YSDK so its login and pay screens can finish.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        // New intents go to YSDK for handling.
        YSDKApi.handleIntent(intent);
    }

    @Override
    public void sdkOnSaveInstanceState(Bundle outState) {

    }

    @Override
    public void sdkOnConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public String getLoginSession() {
        // Returns the stored access token only when logged in, otherwise the literal "not_login".
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    @Override
    public String getLoginUid() {
        // Returns an empty string before login; checkOrder reads the uid through this.
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public void sdkOnRequestPermissionsResult(int requestCode,
                                              String[] permissions, int[] grantResults) {

    }

    private void showRealnameDialog(JSONObject jsonObj) {


    }

    /**
     * Turns alternating key, value arguments into one JSON object; for example,
     * ("step","a","func") keeps only step:a, since an odd trailing key has no value.
     */
    private void saveClientLog(OrderInfo order, String... extra) {
        JSONObject jsonObj = new JSONObject();
        try {
            if (null != extra && 1 < extra.length) {
                for (int i = 0; i < (extra.length - 1); i += 2) {
                    jsonObj.putOpt(extra[i], extra[i + 1]);
                }
            }
            super.saveClientLog(order, jsonObj.toString());
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
    }
}
