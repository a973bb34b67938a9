// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here):
// what the game calls on SdkMgr.getInst().
package com.netease.ntunisdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface GamerInterface {
    void setPropStr(String key, String value);

    String getPropStr(String key);

    void setPropInt(String key, int value);

    int getPropInt(String key, int defaultValue);

    void setUserInfo(String key, String value);

    boolean hasFeature(String feature);

    boolean hasLogin();

    String getChannel();

    String getAppChannel();

    String getAuthTypeName();

    String getUdid();

    void setLoginListener(OnLoginDoneListener listener, int flag);

    void setLogoutListener(OnLogoutDoneListener listener, int flag);

    void setExitListener(OnExitListener listener, int flag);

    void setQueryFriendListener(QueryFriendListener listener, int flag);

    void setOnProtocolFinishListener(OnProtocolFinishListener listener, int flag);

    void setExtendFuncListener(OnExtendFuncListener listener, int flag);

    void setContinueListener(OnContinueListener listener, int flag);

    void setOrderListener(OnOrderCheckListener listener, int flag);

    void setShareListener(OnShareListener listener, int flag);

    void ntInit(OnFinishInitListener listener);

    void ntCallbackSuccess(String step);

    void ntLogin();

    void ntLogout();

    void ntGuestBind();

    void ntGameLoginSuccess();

    void ntOpenManager();

    void ntGetAnnouncementInfo();

    void ntOpenExitView();

    void ntIsDarenUpdated();

    void ntShowCompactView(boolean needCheckbox);

    void ntUpLoadUserInfo();

    void ntExtendFunc(String json);

    void ntCheckOrder(OrderInfo order);

    void ntShare(ShareInfo info);

    boolean ntHasPlatform(String platform);

    void exit();

    void DRPF(String info);

    void handleOnStart();

    void handleOnRestart();

    void handleOnResume();

    void handleOnPause();

    void handleOnStop();

    void handleOnActivityResult(int requestCode, int resultCode, Intent data);

    void handleOnWindowFocusChanged(boolean hasFocus);

    void handleOnConfigurationChanged(Configuration newConfig);

    void handleOnNewIntent(Intent intent);

    void handleOnSaveInstanceState(Bundle outState);

    void handleOnBackPressed();

    void handleOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
