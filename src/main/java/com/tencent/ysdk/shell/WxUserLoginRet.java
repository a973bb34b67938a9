/*
 * Login result for platform 2 that adds code, token, expiry and nickname fields to UserLoginRet.
 * fillFromWxLogin copies a WxLoginResponse into it and turns relative lifetimes into absolute
 * expiry times in epoch seconds.
 */
package com.tencent.ysdk.shell;

import com.tencent.ysdk.module.user.UserLoginRet;

/**
 * 微信登录返回结果
 */
public class WxUserLoginRet extends UserLoginRet {
    public String wxCode = "";
    public String accessToken = "";
    /**
     * Absolute expiry in seconds since the epoch, not a duration.
     */
    public long accessTokenExpire = 0;
    public String refreshToken = "";
    public long refreshTokenExpire = 0;
    public String nickName = "";

    public WxUserLoginRet() {
        this.platform = 2;
    }

    protected void fillFromWxLogin(WxLoginResponse wxLoginResponse) {
        this.ret = wxLoginResponse.ret;
        this.flag = 0;
        this.msg = "wx first login succ, get login info!";
        this.platform = 2;

        this.accessToken = wxLoginResponse.accessToken;
        // Expiry is now plus expiresIn, or now plus 7200 when expiresIn is zero or negative. For
        // example, now 1000 with expiresIn 0 gives 8200.
        long nowTime = System.currentTimeMillis() / 1000;
        this.accessTokenExpire = nowTime + (wxLoginResponse.expiresIn > 0 ? wxLoginResponse.expiresIn : 7200);
        this.open_id = wxLoginResponse.openId;
        this.pf = wxLoginResponse.pf;
        this.pf_key = wxLoginResponse.pfKey;
        this.nickName = wxLoginResponse.nickName;
        this.refreshToken = wxLoginResponse.refreshToken;
        // Filled only while it is still 0, so an expiry set earlier is kept. The default adds
        // 2592000 seconds, which is 30 days.
        if(this.refreshTokenExpire == 0) {
            this.refreshTokenExpire = nowTime + (30*24*60*60);
        }
        setRegChannel(wxLoginResponse.regChannel);
        setUserType(wxLoginResponse.userType);
    }

    @Override
    public String toString() {
        String desc = "";
        desc += "wx_code : " + wxCode + "\n";
        desc += "access_token : " + accessToken + "\n";
        desc += "access_token_expire : " + accessTokenExpire + "\n";
        desc += "nick_name :" + nickName + "\n";
        desc += "refresh_token :" + refreshToken + "\n";
        desc += "refresh_token_expire" + refreshTokenExpire + "\n";

        // The subclass fields are printed after the base class's text.
        return "WXUserLoginRet : " + "\n" + super.toString() + desc;
    }
}
