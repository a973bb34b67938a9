/*
 * Performs one blocking HTTP request through HttpURLConnection and returns its status code, body
 * and headers as a UrlResponse. fetch checks the UrlRequest, passes its fields to fetchRaw, then
 * logs the request, status, body and elapsed milliseconds through LoggingCore. fetchRaw uses the
 * resolved URL from a ResolveDnsResult when one is present, applies timeouts, headers and an
 * optional body, and reads whichever response stream the connection offers. It closes the stream
 * and disconnects in a finally block and hands any exception to UrlException.throwUrlException.
 */
package com.netease.ntunisdk.core.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.netease.ntunisdk.core.logs.LoggingCore;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UrlClient {

    public UrlClient() {}
    
    @NonNull
    private static UrlResponse fetchRaw(UrlMethod method, String url, HashMap<String, String> headers, byte[] postData, int connectTimeout, int readTimeout, ResolveDnsResult resolveDnsResult)
            throws UrlException {
        InputStream is = null;
        HttpURLConnection connection = null;
        // A non-empty resolved URL replaces the caller's URL for the whole connection.
        if(resolveDnsResult != null && !TextUtils.isEmpty(resolveDnsResult.url))
        	url = resolveDnsResult.url;
        LoggingCore.detail("fetchUrlRaw: " + url);
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestProperty("Accept-Charset", "UTF-8");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            // Caching is off, so each call reaches the network.
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setRequestMethod(method.value);
            if(resolveDnsResult != null)
            	resolveDnsResult.wrap(connection);
            if(null != headers && headers.size() > 0) {
                for(String key : headers.keySet()) {
                    // addRequestProperty keeps any value already set under the same name rather
                    // than replacing it.
                    connection.addRequestProperty(key, headers.get(key));
                }
            }
            
			// A null body leaves doOutput off; otherwise the body is written and closed before
			// getResponseCode, which is the call that sends the request.
			if (postData != null) {
				connection.setDoOutput(true);
				DataOutputStream os = new DataOutputStream(connection.getOutputStream());
				os.write(postData);
				os.close();
			}
            
            UrlResponse fetchUrlResponse = new UrlResponse();

            fetchUrlResponse.code = connection.getResponseCode();
            // -1 means no valid HTTP status line was read; the IOException is caught below and
            // converted like any other failure.
            if (fetchUrlResponse.code == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            // For error statuses getInputStream throws, so the error stream is read instead and
            // the body of a 4xx or 5xx reply still reaches the caller.
            try {
                is = connection.getInputStream();
            }
            catch(IOException e) {
                is = connection.getErrorStream();
            }

            if(is != null) {
                fetchUrlResponse.content = Utils.readBytes(is);
            }

            // Retrieve the response headers
            fetchUrlResponse.headers = new HashMap<String, String>();
            Set<Map.Entry<String, List<String>>> headerEntries = connection.getHeaderFields().entrySet();
            for (Map.Entry<String, List<String>> entry : headerEntries) {
                // getHeaderField returns the last value of a repeated header, so only one value
                // per name is kept.
                fetchUrlResponse.headers.put(entry.getKey(), connection.getHeaderField(entry.getKey()));
            }
            
            return fetchUrlResponse;
        }
        catch (Exception e) {
            UrlException.throwUrlException(e);
        }
        finally {
            // close inputStream
            if (is != null) {
                try {
                    is.close();
                }
                catch (Exception ignored) {
                }
            }

            if (connection != null) {
                try {
                    connection.disconnect();
                }
                catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * A missing request, method or URL raises UrlException code 4 before any connection is opened.
     */
    public UrlResponse fetch(UrlRequest req) throws UrlException {
        if(req == null || req.method == null || TextUtils.isEmpty(req.url)) {
            throw new UrlException(4, "the host is null!!!");
        }
        // The cost covers the whole fetchRaw call, including connecting, sending and reading.
        long startTime = System.currentTimeMillis();
        UrlResponse response = fetchRaw(req.method, req.url, req.headers, req.postData, req.connectTimeout, req.readTimeout,req.resolveDnsResult);

        long cost = System.currentTimeMillis() - startTime;
        StringBuilder sb = new StringBuilder();
        sb.append(req.toString()).append(" \n ").append(response.code).append(" : ").append(new String(response.content)).append("\ncost:").append(cost).append("ms");

        LoggingCore.detail(sb.toString());

        return response;
    }
}
