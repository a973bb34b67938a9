package com.netease.ntunisdk.modules.personalinfolist.net;

/**
 * Receives the outcome of a client log HTTP request.
 */
public interface ClientLogHttpCallback {

    /**
     * @param errorMessage error message if failed
     * @param response response content
     * @return 是否处理了回调
     */
    boolean processResult(String errorMessage, String response);
}
