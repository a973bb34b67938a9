// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.user;

/** A login result; the empty one is nobody signed in. */
public class UserLoginRet {
    public String open_id = "";
    public String nick_name = "";
    public int platform = 0;
    public int flag = 0;
    public int errorCode = 0;
    public String pf = "";
    public String pf_key = "";
    private String accessToken = "";
    private String payToken = "";

    public UserLoginRet() { }

    public UserLoginRet(String openId, String nickName, int platform, String accessToken, String payToken, String pf, String pfKey) {
        this.open_id = openId;
        this.nick_name = nickName;
        this.platform = platform;
        this.accessToken = accessToken;
        this.payToken = payToken;
        this.pf = pf;
        this.pf_key = pfKey;
    }

    public String getAccessToken() { return accessToken; }

    public String getPayToken() { return payToken; }

    @Override
    public String toString() {
        return "UserLoginRet{open_id=" + open_id + ", nick_name=" + nick_name + ", platform=" + platform + ", flag=" + flag + "}";
    }
}
