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

/**
 * Static facade over the "user" login module: every instance method forwards to that module, and
 * when it is absent it logs a not-initialized error and returns a neutral default.
 */
public class UserApi
{
  /**
   * Holds listeners registered through addInnerListener; the queue allows concurrent reads while
   * add and remove run.
   */
  private static volatile ConcurrentLinkedQueue innerListeners = new ConcurrentLinkedQueue();
  private static volatile UserApi instance;
  private LoginManager userModule;
  /**
   * Starts true, so loadLoginRecord works before any onResume; the only assignment sets it back to
   * true.
   */
  private boolean resumed = true;

  private UserApi()
  {
  }

  public static void removeInnerListener(InnerUserListener paramInnerUserListener)
  {
    // The contains-then-remove pair runs under the class lock, but addInnerListener does not take
    // that lock, so its contains-then-add check is not atomic with this one.
    synchronized (UserApi.class)
    {
      if ((paramInnerUserListener != null) && (innerListeners != null) && (innerListeners.contains(paramInnerUserListener)))
        innerListeners.remove(paramInnerUserListener);
      return;
    }
  }

  /**
   * Sends the role fields as strings under fixed keys; entries in the extra map are applied last
   * and replace a fixed key of the same name.
   */
  public static void reportRoleInfo(String paramString1, String paramString2, String paramString3, String paramString4, long paramLong1, long paramLong2, long paramLong3, HashMap paramHashMap)
  {
    try
    {
      HashMap localMap = new HashMap();
      localMap.put("zoneId", paramString1);
      localMap.put("zoneName", paramString2);
      localMap.put("roleId", paramString3);
      localMap.put("roleName", paramString4);
      localMap.put("roleCTime", String.valueOf(paramLong1));
      localMap.put("roleLevel", String.valueOf(paramLong2));
      localMap.put("roleLevelMTime", String.valueOf(paramLong3));
      if (paramHashMap != null)
        localMap.putAll(paramHashMap);
      // Any exception, including one thrown by the report call, is caught and reported, so callers
      // never see it.
      ReportService.report("YSDK_User_Role_Info", 0, "user role info", localMap, System.currentTimeMillis(), true);
      return;
    }
    catch (Exception localException)
    {
      ReportService.reportException(null, localException);
    }
  }

  public static ConcurrentLinkedQueue getInnerListeners()
  {
    return innerListeners;
  }

  /**
   * Returns true only when the listener was added; a null listener or one already present returns
   * false and is logged.
   */
  public static boolean addInnerListener(InnerUserListener paramInnerUserListener)
  {
    String str;
    if ((paramInnerUserListener != null) && (innerListeners != null))
    {
      if (!innerListeners.contains(paramInnerUserListener))
      {
        YsdkLog.info("YSDK UserAPI", "add innerListener");
        innerListeners.add(paramInnerUserListener);
        return true;
      }
      str = "add innerListener again";
    }
    else
    {
      str = "mInnerListener or innerListener is null";
    }
    YsdkLog.info("YSDK UserAPI", str);
    return false;
  }

  /**
   * Double-checked locking; it is correct only because instance is volatile.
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
    Object localObject = ModuleManager.getInstance();
    if (localObject != null)
    {
      localObject = ((ModuleManager)localObject).getModule("user");
      if ((localObject instanceof LoginManager))
        this.userModule = ((LoginManager)localObject);
    }
    return this.userModule;
  }

  /**
   * Fills the caller's object in place and returns its platform value; on failure it writes ret 1,
   * flag 3100 and the None platform.
   */
  public int loadLoginRecord(UserLoginRet paramUserLoginRet)
  {
    if (this.resumed)
    {
      LoginManager localLoginManager = getUserModule();
      if (localLoginManager != null)
      {
        // Copies into the caller's object, so the caller keeps its own reference to the result.
        paramUserLoginRet.copy(localLoginManager.getLoginRecord());
      }
      else
      {
        YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getLoginRecord"));
        paramUserLoginRet.platform = ePlatform.None.val();
        paramUserLoginRet.ret = 1;
        paramUserLoginRet.flag = 3100;
      }
    }
    else
    {
      YsdkLog.error("YSDK UserAPI", "YSDKApi.onResume hava not beed called");
      paramUserLoginRet.ret = 1;
      paramUserLoginRet.flag = 3100;
      paramUserLoginRet.platform = ePlatform.None.val();
      paramUserLoginRet.msg = "YSDKApi.onResume hava not beed called";
    }
    return paramUserLoginRet.platform;
  }

  public void autoLogin()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.autoLogin();
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("autoLogin"));
  }

  public void onActivityResult(int paramInt1, int paramInt2, Intent paramIntent)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.onActivityResult(paramInt1, paramInt2, paramIntent);
      return;
    }
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("onActivityResult"));
  }

  public void onPause(Activity paramActivity)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.onPause(paramActivity);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("onPause"));
  }

  public void handleIntent(Intent paramIntent)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.handleIntent(paramIntent);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("handleIntent"));
  }

  public void login(ePlatform paramePlatform)
  {
    YsdkLog.debug("YSDK_DOCTOR", "login");
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.login(paramePlatform);
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("login"));
  }

  public void queryUserInfo(ePlatform paramePlatform, UserRelationListener paramUserRelationListener)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.queryUserInfo(paramePlatform, paramUserRelationListener);
      return;
    }
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("queryUserInfo"));
  }

  /**
   * Unlike the other forwards, this one does nothing and logs nothing when the module is missing,
   * so the callback is never called.
   */
  public void loginWithConfig(YsdkLoginConfig paramYsdkLoginConfig, Activity paramActivity, IYsdkLoginCallback paramIYsdkLoginCallback)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      localLoginManager.loginWithConfig(paramYsdkLoginConfig, paramActivity, paramIYsdkLoginCallback);
  }

  public void setUserListener(UserListener paramUserListener)
  {
    YsdkLog.debug("YSDK_DOCTOR", "setUserListener");
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.setUserListener(paramUserListener);
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("setUserListener"));
  }

  public boolean switchUser(boolean paramBoolean)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      return localLoginManager.switchUser(paramBoolean);
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("switchUser"));
    return false;
  }

  /**
   * resumed becomes true only once the module has handled onResume.
   */
  public void onResume(Activity paramActivity)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.onResume(paramActivity);
      this.resumed = true;
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("onResume"));
  }

  public void notifyLoginAsync(UserLoginRet paramUserLoginRet)
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.notifyLoginAsync(paramUserLoginRet);
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("notifyLoginAsync"));
  }

  public ePlatform getLoginPlatform()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      return localLoginManager.getLoginPlatform();
    YsdkLog.debug(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("getLoginPlatform"));
    return ePlatform.None;
  }

  /**
   * When the module is missing, returns a new record with only ret set to 1; every other field
   * keeps its default.
   */
  public UserLoginRet getLoginRecord()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      return localLoginManager.getLoginRecord();
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getLoginRecord"));
    UserLoginRet localUserLoginRet = new UserLoginRet();
    localUserLoginRet.ret = 1;
    return localUserLoginRet;
  }

  public String getRegisterChannelId()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      return localLoginManager.getRegisterChannelId();
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("getRegisterChannelId"));
    // Returns an empty string rather than null when the module is missing.
    return "";
  }

  public ePlatform getStartPlatform()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
      return localLoginManager.getStartPlatform();
    YsdkLog.error(" YSDK_LOGIN_QQ", ErrorMessages.notInitialized("getStartPlatform"));
    return ePlatform.None;
  }

  public void localLogin()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.localLogin();
      return;
    }
    YsdkLog.error("YSDK UserAPI", ErrorMessages.notInitialized("localLogin"));
  }

  public void logout()
  {
    LoginManager localLoginManager = getUserModule();
    if (localLoginManager != null)
    {
      localLoginManager.logout();
      return;
    }
    YsdkLog.error("YSDK_LOGIN_CORE", ErrorMessages.notInitialized("logout"));
  }
}
