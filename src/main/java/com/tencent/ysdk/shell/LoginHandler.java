/*
 * Login-mode handler that rejects every request: invalid params get 103104, and valid ones get
 * 8004 with the requested mode in the message.
 */
package com.tencent.ysdk.shell;

/**
 * 不支持的登录模式：参数校验通过后直接回调不支持
 */
public class LoginHandler implements LoginModeHandler {
    @Override
    public void login(LoginParams loginParams, ResultCallback loginCallback) {
        if (!LoginParams.isValid(loginParams)) {
            loginCallback.onResult(103104, "free login params invalid");
            return;
        }

        loginCallback.onResult(8004, "not support this login mode " + loginParams.getLoginMode());
    }
}
