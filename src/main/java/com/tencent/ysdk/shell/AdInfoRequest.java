/*
 * Builds the request URL for the ad info path and converts both server replies and errors into an
 * AdInfoResponse passed to an optional listener.
 */
package com.tencent.ysdk.shell;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.shell.framework.AppContextHolder;

public class AdInfoRequest extends BaseRequest {
	private RequestCallback listener;

	public AdInfoRequest(RequestCallback listener) {
		super("/ad/getadinfo");
		this.listener = listener;
		this.needSign = true;
	}

	@Override
	protected void onResponse(int ret, ResponseData object) {
		// Success and error paths both build AdInfoResponse, so the listener always receives the
		// same response type.
		RequestResponse response = new AdInfoResponse();
		response.setResult(ret, object);
		if (this.listener != null) {
			this.listener.onResponse(response);
		}
	}

	@Override
	protected void onError(int ret, String errMsg) {
		RequestResponse response = new AdInfoResponse();
		response.setError(ret, errMsg);
		if (this.listener != null) {
			this.listener.onResponse(response);
		}
	}

	@Override
	protected String getRequestUrl() {
		StringBuilder url = new StringBuilder();
        String openId = AppContextHolder.getInstance().getAppId();
        url.append("openappid").append("=").append(openId);
        try {
            // Common params are appended right after the app id value with no separator added
            // here.
            String commonParams = this.getCommonParams(ePlatform.None, "Null");
            url.append(commonParams);
        } catch (Exception e) {
            e.printStackTrace();
            YsdkLog.e("YSDK_DOCTOR", "获取URL通用参数异常");
            // A failure to build common params yields an empty URL rather than one missing them.
            return "";
        }
        return this.getBaseUrl() + "?" + url.toString();
	}
}
