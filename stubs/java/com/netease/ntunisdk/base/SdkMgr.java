// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here):
// it loads this build's channel, com.netease.ntunisdk.SdkMyApp, as the instance.
package com.netease.ntunisdk.base;

import android.content.Context;

import com.netease.ntunisdk.SdkMyApp;

public final class SdkMgr {
    private static SdkBase inst;

    private SdkMgr() { }

    public static void init(Context context) {
        inst = new SdkMyApp(context);
    }

    public static GamerInterface getInst() {
        return inst;
    }

    public static void destroyInst() {
        inst = null;
    }

    public static String getBaseVersion() {
        return "stand-in";
    }
}
