/*
 * Sends a body-less GET to a given URL with optional headers and turns the reply into a handler
 * callback. On HTTP 200 it reads the whole body into a string and reports it with code 10. A null
 * response, a null stream or an exception while reading is reported as code 6 with null info. Any
 * other status code is forwarded unchanged, with null info, to the handler of the request held in
 * the response.
 */
package com.netease.ntunisdk.httpdns.net;

import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class DohRequest extends NetRequest {
	public DohRequest(String url, HashMap<String, Object> headers){
		super(url, "", "GET", headers, null);
	}
	
	@Override
	public void handle(NetResponse response) {
		super.handle(response);
		LogUtil.i("DohRequest [handle] start");
		if (null != response) {
			int code = response.getmStatusCode();
			LogUtil.i("DohRequest [handle] code=" + code);
			NetRequest request = response.getmRequest();
			if (200 == code) {
				try {
					InputStream ips = response.getmInputStream();

					if (null != ips) {
						byte[] data = inputStreamToByteArray(ips);
						// Decodes with the platform default charset, which is UTF-8 on Android.
						String result = new String(data);
						LogUtil.i("DohRequest[response.content]:"+new String(data));
						getmNetResponseHandler().onHandle(10, result);
						return;

					}
				} catch (Exception e) {
					LogUtil.e("DohRequest [response Exception]:"+e.getMessage());
				}
				// Reached when the stream is null or reading threw, because the success path
				// returns early.
				getmNetResponseHandler().onHandle(6, null);
			} else {
				request.getmNetResponseHandler().onHandle(code, null);
			}
		} else {
			LogUtil.i("NetStringRequest [handle] response is null");
			getmNetResponseHandler().onHandle(6, null);
		}
	}

	/**
	 * Copies the stream until read() returns -1, two bytes per read, without closing the stream.
	 */
	static byte[] inputStreamToByteArray(InputStream is) throws IOException {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		int ch;
		byte[] data = new byte[2];
		while ((ch = is.read(data, 0, data.length)) != -1){
			bytestream.write(data, 0, ch);
		}
		bytestream.flush();
		return bytestream.toByteArray();
	}
}
