// Stand-in for Tencent YSDK (a sign-in and billing service, not rebuilt here).
package com.tencent.ysdk.module.antiaddiction.model;

public class CertificationRect {
    private final int errorCode;
    private final String msg;
    private final int realName;
    private final int adultType;

    public CertificationRect(int errorCode, String msg, int realName, int adultType) {
        this.errorCode = errorCode;
        this.msg = msg;
        this.realName = realName;
        this.adultType = adultType;
    }

    public int getErrorCode() { return errorCode; }

    public String getMsg() { return msg; }

    public int isRealName() { return realName; }

    public int getAdultType() { return adultType; }

    @Override
    public String toString() {
        return "CertificationRect{errorCode=" + errorCode + ", msg=" + msg + ", realName=" + realName + ", adultType=" + adultType + "}";
    }
}
