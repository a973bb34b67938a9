/*
 * Requests the list of phone gateway URLs from the "/sms/get_phone_gw_urls" path and hands each
 * outcome to a single callback. buildUrl assembles the query string. BaseRequest then reports the
 * result through onSuccess or onFailure, and each of those wraps it in a DefaultResponse before
 * passing it on.
 */
package com.tencent.ysdk.shell;

import com.tencent.ysdk.framework.common.ePlatform;

/**
 * 获取手机号网关URL列表的请求
 */
public class GetPhoneGwUrlRequest extends BaseRequest {

    /**
     * May be null, in which case both result handlers drop the response.
     */
    private RequestCallback callback;

    public GetPhoneGwUrlRequest(RequestCallback callback) {
        super("/sms/get_phone_gw_urls");
        this.callback = callback;
    }

    @Override
    protected void onSuccess(int retCode, ResponseData data) {

        RequestResponse response = new DefaultResponse();
        response.fromData(retCode, data);

        if (callback != null)
        {
            callback.onResponse(response);
        }
    }

    @Override
    protected void onFailure(int retCode, String response) {
        RequestResponse res = new DefaultResponse();
        res.fromError(retCode,response);
        if (callback != null)
        {
            callback.onResponse(res);
        }
    }

    @Override
    protected String buildUrl() {
        // The query is "?" followed by the common parameters, with the phone-platform body
        // parameters appended directly after them.
        StringBuilder commonParams = new StringBuilder();
        commonParams.append("?");
        CommonParams.appendTo(commonParams);

        String bodyParams = "";
        try {
            bodyParams = getUrlParams(ePlatform.Phone, "");
        } catch (Exception e) {
            e.printStackTrace();
            YsdkLog.error("YSDK_DOCTOR", "获取URL通用参数异常");
            return "";
        }

        // Logs only the common part, because the body parameters are appended afterwards.
        YsdkLog.debug("YSDK.GetPhoneGwUrlRequest", commonParams.toString());
        return getUrl() + commonParams.append(bodyParams).toString();
    }
}
