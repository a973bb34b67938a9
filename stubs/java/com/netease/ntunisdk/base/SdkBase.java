// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here).
// The base of a channel: properties, the listeners the game registers, the nt... calls handed to
// the channel's own methods, and the channel's results handed to those listeners. ntCheckOrder
// stands in for the order server. The channel config is the asset ntunisdk.json.
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK";
    private static final String CONFIG_ASSET = "ntunisdk.json";

    protected Context myCtx;
    private final Map<String, String> props = new HashMap<>();
    private int loginStat = 0;

    private OnLoginDoneListener loginListener;
    private OnLogoutDoneListener logoutListener;
    private OnExitListener exitListener;
    private QueryFriendListener queryFriendListener;
    private OnProtocolFinishListener protocolFinishListener;
    private OnExtendFuncListener extendFuncListener;
    private OnOrderCheckListener orderListener;

    public SdkBase(Context context) {
        myCtx = context;
    }

    // The channel's own methods.
    public abstract void setDebugMode(boolean debugMode);
    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract void logout();
    public abstract void upLoadUserInfo();
    public abstract void switchAccount();
    protected abstract void doSepcialConfigVal(JSONObject cfg);
    public abstract Map<String, String> getJfPaylMap(OrderInfo order);
    public abstract Map<String, String> getJfQueryOrderlMap(OrderInfo order);
    protected abstract void queryInventory();
    protected abstract void consume(OrderInfo order);
    public abstract void checkOrder(OrderInfo order);
    public abstract boolean openExitView();
    public abstract void openManager();
    public abstract String getSDKVersion();
    protected abstract String getUniSDKVersion();
    public abstract void extendFunc(String params);
    public abstract void querySkuDetails(String type, List<String> productIds);
    public abstract void share(ShareInfo info);
    public abstract void sdkOnCreate(Bundle savedInstanceState);
    public abstract void sdkOnRestart();
    public abstract void sdkOnStart();
    public abstract void sdkOnStop();
    public abstract void sdkOnPause();
    public abstract void sdkOnResume();
    public abstract void sdkOnActivityResult(int requestCode, int resultCode, Intent data);
    public abstract void sdkOnNewIntent(Intent intent);
    public abstract void sdkOnSaveInstanceState(Bundle outState);
    public abstract void sdkOnConfigurationChanged(Configuration newConfig);
    public abstract void sdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    public abstract String getLoginSession();
    public abstract String getLoginUid();

    // Properties.
    @Override
    public void setPropStr(String key, String value) {
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    @Override
    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String defaultValue) {
        String value = props.get(key);
        return value == null ? defaultValue : value;
    }

    @Override
    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    @Override
    public int getPropInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(props.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public void setUserInfo(String key, String value) {
        setPropStr(key, value);
    }

    @Override
    public boolean hasFeature(String feature) {
        return getPropInt(feature, 0) != 0;
    }

    @Override
    public String getAppChannel() {
        return getPropStr("APP_CHANNEL", getChannel());
    }

    @Override
    public String getAuthTypeName() {
        return getChannel();
    }

    @Override
    public String getUdid() {
        SharedPreferences prefs = myCtx.getSharedPreferences("unisdk_base", Context.MODE_PRIVATE);
        String udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    protected void doConfigVal(JSONObject cfg, String key) {
        if (cfg.has(key)) {
            setPropStr(key, cfg.optString(key));
        }
    }

    /** SAUTH_JSON: the login for the game server, the given key added (to what is there if merge). */
    protected void setJFSauth(String key, String value, boolean merge) {
        try {
            String current = getPropStr("SAUTH_JSON");
            JSONObject sauth = merge && current != null ? new JSONObject(current) : new JSONObject();
            sauth.remove("unisdk_login_json");
            sauth.put("gameid", getPropStr("JF_GAMEID"));
            sauth.put("login_channel", getChannel());
            sauth.put("app_channel", getAppChannel());
            sauth.putOpt("sdkuid", getPropStr("UIN"));
            sauth.putOpt("sessionid", getPropStr("SESSION"));
            sauth.put(key, value);
            sauth.put("unisdk_login_json", sauth.toString());
            setPropStr("SAUTH_JSON", sauth.toString());
        } catch (JSONException e) {
            UniSdkUtils.e(TAG, "setJFSauth: " + e.getMessage());
        }
    }

    protected void setLoginStat(int stat) {
        loginStat = stat;
    }

    @Override
    public boolean hasLogin() {
        return loginStat == 1;
    }

    protected void resetCommonProp() {
        for (String key : new String[] {"UIN", "SESSION", "SAUTH_JSON", "USR_NAME", "CHANNEL_UID"}) {
            props.remove(key);
        }
        loginStat = 0;
    }

    protected void saveClientLog(OrderInfo order, String json) {
        UniSdkUtils.d(TAG, "clientLog " + (order == null ? "" : order.getOrderId() + " ") + json);
    }

    // Listeners.
    @Override
    public void setLoginListener(OnLoginDoneListener listener, int flag) { loginListener = listener; }

    @Override
    public void setLogoutListener(OnLogoutDoneListener listener, int flag) { logoutListener = listener; }

    @Override
    public void setExitListener(OnExitListener listener, int flag) { exitListener = listener; }

    @Override
    public void setQueryFriendListener(QueryFriendListener listener, int flag) { queryFriendListener = listener; }

    @Override
    public void setOnProtocolFinishListener(OnProtocolFinishListener listener, int flag) { protocolFinishListener = listener; }

    @Override
    public void setExtendFuncListener(OnExtendFuncListener listener, int flag) { extendFuncListener = listener; }

    @Override
    public void setContinueListener(OnContinueListener listener, int flag) { }

    @Override
    public void setOrderListener(OnOrderCheckListener listener, int flag) { orderListener = listener; }

    @Override
    public void setShareListener(OnShareListener listener, int flag) { }

    public void setQuerySkuDetailsListener(OnQuerySkuDetailsListener listener, int flag) { }

    // Results of the channel, handed to the game's listeners.
    protected void loginDone(int code) {
        loginListener.loginDone(code);
        if (code == 0) {
            queryInventory();
        }
    }

    protected void logoutDone(int code) {
        logoutListener.logoutDone(code);
    }

    /** An order that checked OK is consumed. */
    public void checkOrderDone(OrderInfo order) {
        orderListener.orderCheckDone(order);
        int status = order.getOrderStatus();
        if (status == 2 || status == 5 || status == 10) {
            consume(order);
            orderListener.orderConsumeDone(order);
        }
    }

    /** What an SDK module answers to the game through ntExtendFunc's listener. */
    public void extendFuncCall(String json) {
        extendFuncListener.onExtendFuncCall(json);
    }

    // Calls of the game.
    @Override
    public void ntInit(OnFinishInitListener listener) {
        try (InputStream in = myCtx.getAssets().open(CONFIG_ASSET)) {
            JSONObject cfg = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            doConfigVal(cfg, "APP_CHANNEL");
            doConfigVal(cfg, "SHARE_PLATFORMS");
            JSONArray products = cfg.optJSONArray("PRODUCTS");
            for (int i = 0; products != null && i < products.length(); ++i) {
                JSONObject p = products.getJSONObject(i);
                OrderInfo.ProductInfo info = new OrderInfo.ProductInfo(p.getString("id"), p.getString("name"), (float) p.getDouble("price"));
                OrderInfo.getProductList().put(info.productId, info);
            }
            doSepcialConfigVal(cfg);
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "channel config " + CONFIG_ASSET + ": " + e);
        }
        init(listener);
    }

    @Override
    public void ntCallbackSuccess(String step) {
        UniSdkUtils.i(TAG, "ntCallbackSuccess " + step);
    }

    @Override
    public void ntLogin() { login(); }

    @Override
    public void ntLogout() { logout(); }

    /** The channel has no guest account to bind. */
    @Override
    public void ntGuestBind() {
        UniSdkUtils.i(TAG, "ntGuestBind: no guest bind on channel " + getChannel());
        loginListener.loginDone(1);
    }

    @Override
    public void ntGameLoginSuccess() {
        UniSdkUtils.i(TAG, "ntGameLoginSuccess uid=" + getPropStr("USERINFO_UID"));
    }

    @Override
    public void ntOpenManager() { openManager(); }

    @Override
    public void ntGetAnnouncementInfo() {
        UniSdkUtils.i(TAG, "ntGetAnnouncementInfo: no announcements");
    }

    /** The channel's exit view, when it has one, ends with the player leaving. */
    @Override
    public void ntOpenExitView() {
        if (openExitView()) {
            exitListener.exitApp();
        } else {
            exitListener.onOpenExitViewFailed();
        }
    }

    @Override
    public void ntIsDarenUpdated() {
        queryFriendListener.onIsDarenUpdated(false);
    }

    @Override
    public void ntShowCompactView(boolean needCheckbox) {
        protocolFinishListener.onProtocolFinish(0);
    }

    @Override
    public void ntUpLoadUserInfo() { upLoadUserInfo(); }

    @Override
    public void ntExtendFunc(String json) { extendFunc(json); }

    @Override
    public void ntShare(ShareInfo info) {
        UniSdkUtils.i(TAG, "ntShare " + info);
        share(info);
    }

    @Override
    public boolean ntHasPlatform(String platform) {
        return Arrays.asList(getPropStr("SHARE_PLATFORMS", "").split(",")).contains(platform);
    }

    /** The order server: an id, the product's price and name, then the channel pays. */
    @Override
    public void ntCheckOrder(OrderInfo order) {
        OrderInfo.ProductInfo product = OrderInfo.getProductList().get(order.getProductId());
        if (product == null) {
            order.setOrderStatus(7);
            order.setOrderErrReason("unknown product " + order.getProductId());
            checkOrderDone(order);
            return;
        }
        order.setOrderId(UUID.randomUUID().toString().replace("-", ""));
        order.setProductCurrentPrice(product.productPrice);
        order.setProductName(product.productName);
        order.getSdkPids().put(getChannel(), product.productId);
        Map<String, String> payMap = new TreeMap<>(getJfPaylMap(order));
        UniSdkUtils.d(TAG, "order server query map " + getJfQueryOrderlMap(order));
        if (!payMap.isEmpty()) {
            StringBuilder params = new StringBuilder("token_id=" + order.getOrderId());
            for (Map.Entry<String, String> e : payMap.entrySet()) {
                params.append('&').append(e.getKey()).append('=').append(e.getValue());
            }
            try {
                order.setOrderEtc(new JSONObject().put("url_params", params.toString()).toString());
            } catch (JSONException e) {
                UniSdkUtils.e(TAG, "order etc: " + e.getMessage());
            }
        }
        checkOrder(order);
    }

    @Override
    public void DRPF(String info) {
        UniSdkUtils.i(TAG, "DRPF " + info);
    }

    // Activity lifecycle, handed to the channel.
    @Override
    public void handleOnStart() { sdkOnStart(); }

    @Override
    public void handleOnRestart() { sdkOnRestart(); }

    @Override
    public void handleOnResume() { sdkOnResume(); }

    @Override
    public void handleOnPause() { sdkOnPause(); }

    @Override
    public void handleOnStop() { sdkOnStop(); }

    @Override
    public void handleOnActivityResult(int requestCode, int resultCode, Intent data) { sdkOnActivityResult(requestCode, resultCode, data); }

    @Override
    public void handleOnWindowFocusChanged(boolean hasFocus) { }

    @Override
    public void handleOnConfigurationChanged(Configuration newConfig) { sdkOnConfigurationChanged(newConfig); }

    @Override
    public void handleOnNewIntent(Intent intent) { sdkOnNewIntent(intent); }

    @Override
    public void handleOnSaveInstanceState(Bundle outState) { sdkOnSaveInstanceState(outState); }

    @Override
    public void handleOnBackPressed() { }

    @Override
    public void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        sdkOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
