/*
 * Reports an outcome either as one result object or as an error code with message.
 */
package com.tencent.ysdk.shell;

public interface ResultCallback {
	void onSuccess(ResultData result);
	void onError(int errorCode, String errorMsg);
}
