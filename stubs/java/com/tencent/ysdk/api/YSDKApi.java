// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here). Nobody signs in
// unless a caller (a test or a try) sets the user who signs in next; billing answers unpaid (the
// user cancelled) unless a test's own call makes it answer paid. Answers come on the main thread,
// as from the SDK's own screens. A caller can also kick the user out and deliver anti-addiction
// instructions, as the YSDK service would.
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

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

public final class YSDKApi {
    private static final String TAG = "YSDK";

    private static UserLoginRet nextUser;
    private static UserLoginRet user;
    private static boolean payAnswersPaid = false;
    private static IYsdkLoginCallback loginCallback;
    private static AntiAddictListener antiAddictListener;

    private YSDKApi() { }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** For a test or a try: who signs in at the next login (null: nobody, the login UI closes). */
    public static void setNextUser(UserLoginRet next) {
        nextUser = next;
    }

    /** For a test's own call only: whether billing answers paid. */
    public static void setPayAnswersPaid(boolean paid) {
        payAnswersPaid = paid;
    }

    /** The service signs the current user out (another device signed in). */
    public static void kickOut() {
        final UserLoginRet old = user;
        user = null;
        post(() -> loginCallback.onYsdkLoginKickOut(old));
    }

    /** The service's anti-addiction instruction, during login or while playing. */
    public static void deliverAntiAddiction(final AntiAddictRet ret, boolean duringLogin) {
        if (duringLogin) {
            post(() -> loginCallback.onAntiAddictionTimeLimit(ret));
        } else {
            post(() -> antiAddictListener.onTimeLimitNotify(ret));
        }
    }

    public static void init() {
        Log.i(TAG, "init");
    }

    public static void setBuglyListener(BuglyListener listener) { }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) { }

    public static void loginWithUi(YsdkLoginConfig config, Activity activity, final IYsdkLoginCallback callback) {
        loginCallback = callback;
        final UserLoginRet signingIn = nextUser;
        nextUser = null;
        post(() -> {
            if (signingIn == null) {
                callback.onYsdkLoginUiClose(new UserLoginRet());
            } else {
                user = signingIn;
                callback.onYsdkLoginSuccess(signingIn, new IYsdkLoginController() {
                    @Override
                    public void onGameLoginSuccess() {
                        Log.i(TAG, "game accepted login of " + signingIn.open_id);
                    }
                });
            }
        });
    }

    /** The signed-in user has no real-name record here. */
    public static void queryCertification(final QueryCertificationCallback callback) {
        final CertificationRect rect = user == null
                ? new CertificationRect(1, "not logged in", 0, 0)
                : new CertificationRect(0, "", 0, 0);
        post(() -> callback.onQueryCertification(rect));
    }

    public static void logout() {
        user = null;
    }

    public static void setAntiAddictGameEnd() {
        Log.i(TAG, "setAntiAddictGameEnd");
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long timestamp) {
        Log.i(TAG, "reportAntiAddictExecute " + ret);
    }

    public static String getPf() {
        return user == null ? "" : user.pf;
    }

    public static String getPfKey() {
        return user == null ? "" : user.pf_key;
    }

    public static void recharge(String zoneId, String saveValue, boolean isCanChange, byte[] appResData, String ysdkExtInfo,
                                PayListener listener) {
        Log.i(TAG, "recharge zoneId=" + zoneId + " saveValue=" + saveValue + " ext=" + ysdkExtInfo + " logo=" + appResData.length + "B");
        answerPay(Integer.parseInt(saveValue), ysdkExtInfo, listener);
    }

    public static void buyGoods(String zoneId, String goodsTokenUrl, byte[] appResData, String ysdkExtInfo, PayListener listener) {
        Log.i(TAG, "buyGoods zoneId=" + zoneId + " goodsTokenUrl=" + goodsTokenUrl + " ext=" + ysdkExtInfo);
        answerPay(0, ysdkExtInfo, listener);
    }

    private static void answerPay(int saveNum, String ysdkExtInfo, final PayListener listener) {
        final PayRet ret = new PayRet();
        ret.ret = 0;
        ret.payState = payAnswersPaid ? 0 : 1;
        ret.realSaveNum = payAnswersPaid ? saveNum : 0;
        ret.extendInfo = ysdkExtInfo;
        post(() -> listener.OnPayNotify(ret));
    }

    public static void onRestart(Activity activity) { }

    public static void onResume(Activity activity) { }

    public static void onPause(Activity activity) { }

    public static void onStop(Activity activity) { }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) { }

    public static void handleIntent(Intent intent) { }
}
