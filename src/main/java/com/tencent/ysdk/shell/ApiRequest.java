/*
 * Concrete API request that wraps each result in an ApiResponse and reports type 2 to its base
 * class; createResponse gives an empty ApiResponse.
 */
package com.tencent.ysdk.shell;

public class ApiRequest extends BaseApiRequest {
	public ApiRequest(String url, String method, RequestCallback listener) {
		super(url, method, listener);
	}

	@Override
	protected ApiResponse parseResponse(int ret, ResponseData object) {
		ApiResponse response = new ApiResponse();
		response.setResult(ret, object);
		return response;
	}
	
	@Override
	protected int getType() {
		return 2;
	}

	@Override
	protected ApiResponse createResponse() {
		return new ApiResponse();
	}
}
