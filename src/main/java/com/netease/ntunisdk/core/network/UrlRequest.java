/*
 * Holds everything UrlClient.fetch needs for one HTTP call: method, final URL, headers, body,
 * timeouts and an optional ResolveDnsResult. The constructors append encoded query params to the
 * URL and keep the body both as a string and as UTF-8 bytes. addPostDataBytes and
 * addPostDataString replace both forms together, so handleXSign and fetchRaw see the same body.
 * Constructors that take no timeout use the NetConst defaults.
 */
package com.netease.ntunisdk.core.network;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UrlRequest {
    UrlMethod method;
    String url;
    HashMap<String, String> headers;
    ArrayList<KeyValuePair> params;
    String postString;
    byte[] postData;
    int connectTimeout;
    int readTimeout;
    protected ResolveDnsResult resolveDnsResult = null;

    /**
     * postParams are encoded as a UTF-8 query string by Utils.encodeQs, and that string becomes
     * the body.
     */
    public UrlRequest(UrlMethod method, String url, HashMap<String, String> headers, ArrayList<KeyValuePair> params, ArrayList<KeyValuePair> postParams) throws UnsupportedEncodingException {
        this(method, url, headers, params, Utils.encodeQs(postParams, "UTF-8"), NetConst.NETWORK_CONNECTION_TIMEOUT, NetConst.NETWORK_SOCKET_TIMEOUT);
    }

    public UrlRequest(UrlMethod method, String url, HashMap<String, String> headers, ArrayList<KeyValuePair> params, String postString, int connectTimeout, int readTimeout) {
        this.method = method;
        this.headers = headers;
        this.params = params;
        // When params are present, the encoded query is appended with "&" if url already has a
        // "?", as in "/p?a=1", and with "?" otherwise; url must be non-null on that branch.
        if(params == null || params.isEmpty()) {
            this.url = url;
        }
        else {
            StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? "&" : "?").append(Utils.encodeQs(this.params));
            this.url = sb.toString();
        }
        this.postString = postString;
        // A null or empty postString gives null postData, so fetchRaw sends no body.
        this.postData = stringToBytes(this.postString);
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    //for json post request
    public UrlRequest(UrlMethod method, String url, HashMap<String, String> headers, ArrayList<KeyValuePair> params, JSONObject jsonObject) {
        // The JSON object's toString() becomes the body; a null object gives no body.
        this(method, url, headers, params, jsonObject != null ? jsonObject.toString() : null, NetConst.NETWORK_CONNECTION_TIMEOUT, NetConst.NETWORK_SOCKET_TIMEOUT);
    }

    /**
     * Decodes bytes as UTF-8, and null input gives null.
     */
    private static String bytesToString(@Nullable byte[] bytes) {
        if(null == bytes) {
            return null;
        }
        try {
            return new String(bytes, "UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            return null;
        }
    }

    private static byte[] stringToBytes(@Nullable String str) {
        try {
            return TextUtils.isEmpty(str) ? null : str.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ignored) {
            return null;
        }
    }

    /**
     * Keeps postString in step with the new bytes so handleXSign sees the same body.
     */
    public UrlRequest addPostDataBytes(@Nullable byte[] postData) {
        this.postData = postData;
        this.postString = bytesToString(postData);
        return this;
    }

    public UrlRequest addPostDataString(@Nullable String postString) {
        this.postString = postString;
        this.postData = stringToBytes(postString);
        return this;
    }

    /**
     * The live headers map is passed in, so any changes the handler makes to it are what fetch
     * sends; a null handler does nothing.
     */
    public void handleXSign(XSignHandler xSignHandler) {
        if (null != xSignHandler) {
            xSignHandler.handleXSign(this.headers, this.url, this.postString);
        }
    }

    /**
     * Returns this for chaining; a non-empty resolved URL overrides url both here in toString and
     * in UrlClient.fetchRaw.
     */
    public UrlRequest setResolveDnsResult(ResolveDnsResult resolveResult)
    {
    	this.resolveDnsResult = resolveResult;
    	return this;
    }
    @Override
    public @NonNull
    String toString() {
        String urlStr = this.url;
        if(resolveDnsResult != null && !TextUtils.isEmpty( resolveDnsResult.url)) {
        	urlStr = resolveDnsResult.url;
        }
        // Body bytes are decoded with the platform default charset, for display only.
        return method.value + " Url:" + urlStr + "\n" + "Data:" + (postData != null ? new String(postData) : null);
    }

    public interface XSignHandler {
        void handleXSign(HashMap<String, String> headers, String url, String postString);
    }
}
