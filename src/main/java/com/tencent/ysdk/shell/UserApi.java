/*
 * Process-wide facade over the user/login module. A lazily created singleton looks up the "user"
 * module from ModuleManager on first use, caches it, and forwards login, lifecycle and query calls
 * to it. When the module is not available, most methods log a not-initialized error and return a
 * fallback value instead of throwing. Static helpers keep a shared queue of inner listeners and
 * send role information to the reporting service, independently of the singleton.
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

import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UserApi
{
  /**
   * Shared by all callers; getInnerListeners hands out this same queue.
   */
  private static volatile ConcurrentLinkedQueue innerListeners = new ConcurrentLinkedQueue();
  private static volatile UserApi instance;
  private LoginManager userModule;
  /**
   * Starts true and is set to true again by onResume when a module is present. While it is false,
   * loadLoginRecord does not copy the record.
   */
  private boolean resumed = true;

  private UserApi()
  {
  }

  /**
   * Null listeners and listeners not in the queue are ignored. The removal runs under the class
   * lock.
   */
  public static void removeInnerListener(InnerUserListener listener)
  {
    synchronized (UserApi.class)
    {
      if ((listener != null) && (innerListeners != null) && (innerListeners.contains(listener)))
        innerListeners.remove(listener);
      return;
    }
  }

  /**
   * Numeric fields are sent as decimal strings. Extras are added last, so an extras entry with a
   * key such as "roleLevel" replaces the computed value.
   */
  public static void reportRoleInfo(String zoneId, String zoneName, String roleId, String roleName, long roleCTime, long roleLevel, long roleLevelMTime, HashMap extras)
  {
    try
    {
      HashMap params = new HashMap();
      params.put("zoneId", zoneId);
      params.put("zoneName", zoneName);
      params.put("roleId", roleId);
      params.put("roleName", roleName);
      params.put("roleCTime", String.valueOf(roleCTime));
      params.put("roleLevel", String.valueOf(roleLevel));
      params.put("roleLevelMTime", String.valueOf(roleLevelMTime));
      if (extras != null)
        params.putAll(extras);
      ReportService.report("YSDK_User_Role_Info", 0, "user role info", params, System.currentTimeMillis(), true);
      return;
    }
    catch (Exception e)
    {
      // Failures are reported through ReportService rather than thrown to the caller.
      ReportService.reportException(null, e);
    }
  }

  public static ConcurrentLinkedQueue getInnerListeners()
  {
    return innerListeners;
  }

  /**
   * Returns true only when the listener was newly added. A null listener, or one already present
   * by equals, returns false and is logged.
   */
  public static boolean addInnerListener(InnerUserListener listener)
  {
    String message;
    if ((listener != null) && (innerListeners != null))
    {
      if (!innerListeners.contains(listener))
      {
        YsdkLog.info("YSDK UserAPI", "add innerListener");
        innerListeners.add(listener);
        return true;
      }
      message = "add innerListener again";
    }
    else
    {
      message = "mInnerListener or innerListener is null";
    }
    YsdkLog.info("YSDK UserAPI", message);
    return false;
  }

  /**
   * Double-checked locking: the volatile field makes other threads see a fully constructed
   * instance.
   */
  public static UserApi getInstance()
  {
    if (instance == null)
    {
      synchronized (UserApi.class)
      {
        if (instance == null)
          instance = new UserApi();
      }
    }
    return instance;
  }

  // The user module is looked up lazily from the module manager and cached
  private LoginManager getUserModule()
  {
    if (this.userModule != null)
      return this.userModule;
    ModuleManager moduleManager = ModuleManager.getInstance();
    if (moduleManager != null)
    {
      Object module = moduleManager.getModule("user");
      // The instanceof test also rejects null, leaving the field unset so the next call tries the
      // lookup again.
      if (module instanceof LoginManager)
        this.userModule = (LoginManager) module;
    }
    return this.userModule;
  }

  /**
   * Fills the caller's loginRet and returns its platform value. Without a module, or while resumed
   * is false, it writes ret 1, flag 3100 and ePlatform.None's value, so the return is None's value
   * in those cases.
   */
  public int loadLoginRecord(UserLoginRet loginRet)
  {
    if (this.resumed)
    {
      LoginManager loginManager = getUserModule();
      if (loginManager != null)
      {
        loginRet.copy(loginManager.getLoginRecord());
      }
      else
      {
        YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getLoginRecord"));
        loginRet.platform = ePlatform.None.val();
        loginRet.ret = 1;
        loginRet.flag = 3100;
      }
    }
    else
    {
      YsdkLog.error("YSDK UserAPI", "YSDKApi.onResume hava not beed called");
      loginRet.ret = 1;
      loginRet.flag = 3100;
      loginRet.platform = ePlatform.None.val();
      loginRet.msg = "YSDKApi.onResume hava not beed called";
    }
    return loginRet.platform;
  }

  /**
   * This and the delegating methods after it share one shape: fetch the cached module, forward the
   * call, or log a not-initialized error.
   */
  public void autoLogin()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.autoLogin();
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("autoLogin"));
  }

  public void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.onActivityResult(requestCode, resultCode, intent);
      return;
    }
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("onActivityResult"));
  }

  public void onPause(Activity activity)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.onPause(activity);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("onPause"));
  }

  public void handleIntent(Intent intent)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.handleIntent(intent);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("handleIntent"));
  }

  public void login(ePlatform platform)
  {
    YsdkLog.debug("YSDK_DOCTOR", "login");
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.login(platform);
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("login"));
  }

  public void queryUserInfo(ePlatform platform, UserRelationListener listener)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.queryUserInfo(platform, listener);
      return;
    }
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("queryUserInfo"));
  }

  public void loginWithConfig(YsdkLoginConfig config, Activity activity, IYsdkLoginCallback callback)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      loginManager.loginWithConfig(config, activity, callback);
  }

  public void setUserListener(UserListener listener)
  {
    YsdkLog.debug("YSDK_DOCTOR", "setUserListener");
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.setUserListener(listener);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("setUserListener"));
  }

  /**
   * Returns false when the module is missing.
   */
  public boolean switchUser(boolean paramBoolean)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      return loginManager.switchUser(paramBoolean);
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("switchUser"));
    return false;
  }

  public void onResume(Activity activity)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.onResume(activity);
      // resumed is set only after the module has handled the resume; without a module it keeps its
      // previous value.
      this.resumed = true;
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("onResume"));
  }

  public void notifyLoginAsync(UserLoginRet loginRet)
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.notifyLoginAsync(loginRet);
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("notifyLoginAsync"));
  }

  /**
   * Falls back to ePlatform.None and logs at debug level rather than error level.
   */
  public ePlatform getLoginPlatform()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      return loginManager.getLoginPlatform();
    YsdkLog.debug(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("getLoginPlatform"));
    return ePlatform.None;
  }

  public UserLoginRet getLoginRecord()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      return loginManager.getLoginRecord();
    // The fallback record is a new UserLoginRet with only ret set to 1 here.
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getLoginRecord"));
    UserLoginRet loginRet = new UserLoginRet();
    loginRet.ret = 1;
    return loginRet;
  }

  public String getRegisterChannelId()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      return loginManager.getRegisterChannelId();
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getRegisterChannelId"));
    // Returned when the module is missing.
    return "";
  }

  public ePlatform getStartPlatform()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
      return loginManager.getStartPlatform();
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("getStartPlatform"));
    return ePlatform.None;
  }

  public void localLogin()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.localLogin();
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("localLogin"));
  }

  public void logout()
  {
    LoginManager loginManager = getUserModule();
    if (loginManager != null)
    {
      loginManager.logout();
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("logout"));
  }
}
