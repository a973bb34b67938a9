/*
 * Logs in from inside the game with ready-made params, routing QQ to a network request and WX to a
 * locally built login result. The callback is only used for errors here: invalid params and
 * unsupported platforms; success flows to QQLoginManager or WxLoginHandler instead.
 */
package com.tencent.ysdk.shell;

public class GameInnerLoginHandler implements LoginModeHandler {
    
    @Override
    public void login(LoginParams params, ResultCallback callback) {
        if (!LoginParams.isValid(params)) {
            callback.onError(103104, "free login params invalid");
            return;
        }
        
        YsdkLog.i("YSDK_CG_LOGIN", "gameInner login");
        this.dispatchLogin(params, callback);
    }
    
    private void dispatchLogin(LoginParams params, ResultCallback callback) {
        switch (params.getPlatform()) {
            case QQ:
                this.handleQQLogin(params);
                break;
            case WX:
                this.handleWxLogin(params);
                break;
            default:
                // Any platform other than QQ and WX ends here with error 8004 and the platform's
                // pfStr in the message.
                int ret = 8004;
                String errorMsg = "no support this platform:" + params.getPlatform().pfStr();
                callback.onError(ret, errorMsg);
        }
    }
    
    private void handleQQLogin(LoginParams params) {
        YsdkLog.i("YSDK_CG_LOGIN", "handleQQGameInnerLogin");
        
        QQInnerLoginRequest request = new QQInnerLoginRequest(
            params,
            new RequestCallback() {
                public void onResponse(QQInnerLoginResponse response) {
                    QQLoginInfo loginInfo = response.getInfo();
                    QQLoginManager.getInstance().onLoginResult(loginInfo);
                }

                @Override
                public void onResponse(Object response) {
                    // The generic callback casts to QQInnerLoginResponse, so the request must
                    // deliver that type.
                    onResponse((QQInnerLoginResponse) response);
                }
            }
        );
        
        RequestScheduler.getInstance().submit(request);
    }
    
    private void handleWxLogin(LoginParams params) {
        WxUserLoginRet wxRet = new WxUserLoginRet();
        // The WX result is synthesized with zeroed ret and flag, empty pf fields and the current
        // time, carrying only the given code.
        wxRet.ret = 0;
        wxRet.flag = 0;
        wxRet.wxCode = params.getWxCode();
        wxRet.create_timestamp = System.currentTimeMillis();
        wxRet.pf = "";
        wxRet.pf_key = "";
        
        WxLoginHandler wxLoginHandler = WxLoginHandler.getInstance();
        wxLoginHandler.handleLoginRet(wxRet);
    }
}
