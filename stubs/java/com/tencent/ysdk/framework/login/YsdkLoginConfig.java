// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.framework.login;

public class YsdkLoginConfig {
    public boolean phoneLoginPlatform;
    public boolean autoLogin;
    public boolean skipAntiAddiction;
    public boolean antiAddictionDialog;

    public static class Builder {
        private final YsdkLoginConfig config = new YsdkLoginConfig();

        public Builder configPhoneLoginPlatform(boolean value) { config.phoneLoginPlatform = value; return this; }

        public Builder configYsdkAutoLogin(boolean value) { config.autoLogin = value; return this; }

        public Builder configSkipYsdkAntiAddiction(boolean value) { config.skipAntiAddiction = value; return this; }

        public Builder configYsdkAntiAddictionDialog(boolean value) { config.antiAddictionDialog = value; return this; }

        public YsdkLoginConfig create() { return config; }
    }
}
