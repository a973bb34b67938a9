/*
 * Maps raw login result codes to user-facing messages and a retry flag. fromCode picks a constant
 * from a raw code and falls back to DEFAULT. formatMessage renders the detail text using the
 * constant's own code and a sub-code supplied by the caller.
 */
package com.tencent.ysdk.shell;

/**
 * 登录错误码定义
 */
public enum LoginErrorCode {
    DEFAULT(-1, "网络错误，请稍后重试", "网络错误，请稍后重试（%1$d,%2$d）", true),
    CANCEL(-2, "取消登录", "取消登录（%1$d,%2$d）", false),
    VERIFY_CODE_ERROR(12005, "验证码输入有误，请重试", "验证码输入有误，请重试", false),
    VERIFY_CODE_BUSY(12002, "接收短信过于频繁，请明日再试", "当前号码接收短信过于频繁，请明天再试", true),
    VERIFY_CODE_INVALID(12003, "验证码已失效，请重新发送后验证", "验证码已失效，请重新发送后验证", false),
    SEND_SMS_FAIL(104007, "验证码发送失败，请稍后重试", "验证码发送失败，请稍后重试（%1$d,%2$d）", true),
    OAUTH_LOGIN_FAIL(104013, "验证失败，请重试", "登录失败，请重试（%1$d）", true),
    /**
     * fromCode returns this constant for 100000, but its stored code is 104013, so
     * formatMessage(7) yields "网络错误（104013,7）". Looking up 104013 itself returns OAUTH_LOGIN_FAIL.
     */
    NETWORK_ERROR(104013, "网络错误", "网络错误（%1$d,%2$d）", true),
    PHONE_NUM_ERROR(104012, "请输入正确的手机号", "请输入正确的手机号（%1$d,%2$d）", true),
    CAPTCHA_H5_LOAD_FAIL(104014, "网络错误", "网络错误（%1$d,%2$d）", true);

    int code;
    String message;
    String detailFormat;
    boolean retryable;

    LoginErrorCode(int code, String msg, String detail, boolean retryable) {
        this.code = code;
        this.message = msg;
        this.detailFormat = detail;
        this.retryable = retryable;
    }

    /**
     * Several raw codes share one constant: 12003 and 12004 both give VERIFY_CODE_INVALID, and
     * 9001, 9004 and 9005 all give CANCEL. Any code not listed, including -1 and -2, falls back to
     * DEFAULT.
     */
    public static LoginErrorCode fromCode(int code) {
        switch (code) {
            case 100000:
                return NETWORK_ERROR;
            case 12002:
                return VERIFY_CODE_BUSY;
            case 12003:
            case 12004:
                return VERIFY_CODE_INVALID;
            case 12005:
                return VERIFY_CODE_ERROR;
            case 9001:
            case 9004:
            case 9005:
                return CANCEL;
            case 104007:
                return SEND_SMS_FAIL;
            case 104012:
                return PHONE_NUM_ERROR;
            case 104013:
                return OAUTH_LOGIN_FAIL;
            case 104014:
                return CAPTCHA_H5_LOAD_FAIL;
        }
        return DEFAULT;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Fills %1$d with the constant's code and %2$d with subCode, so SEND_SMS_FAIL.formatMessage(5)
     * gives "验证码发送失败，请稍后重试（104007,5）". Templates without placeholders, such as VERIFY_CODE_ERROR,
     * come back unchanged because String.format ignores extra arguments.
     */
    public String formatMessage(int subCode) {
        return String.format(detailFormat, code, subCode);
    }

    public boolean isRetryable() {
        return retryable;
    }
}
