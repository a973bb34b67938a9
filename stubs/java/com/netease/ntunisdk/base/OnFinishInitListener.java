// Stand-in for the NetEase UniSDK core (a sign-in and billing service, not rebuilt here).
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int resultCode);
}
