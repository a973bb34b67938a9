package com.netease.ntunisdk.modules.personalinfolist;

public final class R {

    private R() {
    }

}
