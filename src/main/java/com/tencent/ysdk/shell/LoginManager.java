/*
 * Declares the login contract: setup through init and attach, login with a config and callback,
 * and teardown through logout, clearLogin, clearPlatform and release. It also exposes the current
 * login result, open id and platform, relation queries, and hooks for forwarding intents and
 * activity results to the implementation.
 */
package com.tencent.ysdk.shell;

import android.app.Activity;
import android.content.Intent;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.framework.login.IYsdkLoginCallback;
import com.tencent.ysdk.framework.login.YsdkLoginConfig;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationListener;

public interface LoginManager {
	void init();
	void attach(Activity activity);
	void queryRelation(ePlatform platform, UserRelationListener listener);
	void login(YsdkLoginConfig config, Activity activity, IYsdkLoginCallback listener);
	void setUserListener(UserListener listener);
	void setLoginRet(UserLoginRet ret);
	boolean checkLogin(boolean needLogin);
	UserLoginRet getLoginRet();
	void logout(Activity activity);
	void clearPlatform(ePlatform platform);
	void release();
	void handleIntent(Intent intent);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	String getOpenId();
	ePlatform getCurrentPlatform();
	void clearLogin();
	ePlatform getPlatform();
}
