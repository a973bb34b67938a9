// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.framework.login;

public interface IYsdkLoginController {
    void onGameLoginSuccess();
}
