/*
 * Sends an HTTP request whose response body is returned as an open stream, and on failure walks a
 * failover sequence and may retry. The public connectStream enters the private recursive
 * connectStream, which rewrites the URL and connection through DomainManager, writes headers and
 * body, reads the status metadata and wraps the still-open connection in a StreamResponse. Any
 * exception goes to handleStreamException, which disconnects and, if DomainManager asks for
 * failover, runs handleFailoverStrategyStream. That method switches the shared DomainInfo between
 * IP direct, fallback domains and local DNS, then either re-enters connectStream with retryCount +
 * 1 or returns null so an error response is built.
 */
package com.netease.ntunisdk.evonet.core;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.Code;
import com.netease.ntunisdk.evonet.NetMethod;
import com.netease.ntunisdk.evonet.StreamResponse;
import com.netease.ntunisdk.evonet.base.Logger;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * HTTP 流式请求实现
 *
 * 响应体以 InputStream 形式返回，成功时不在此处读取响应体或断开连接。
 * 连接通过 HttpImpl.openConnection() 创建，并使用 DomainManager 的 wrapperUrl、wrapperConnection、lookupIps 等能力处理容灾。
 */
public class HttpStreamImpl {

    /**
     * Used only to open connections; retries go through the same instance.
     */
    private final HttpImpl httpImpl;

    public HttpStreamImpl(HttpImpl httpImpl) {
        this.httpImpl = httpImpl;
    }

    /**
     * Passes a null DomainInfo and retryCount 0, so the first attempt looks up domain state itself
     * and the failover rules treat it as the initial try.
     */
    public StreamResponse connectStream(NetMethod method, String urlValue,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect) {
        return connectStream(method, urlValue, null, headers, content, connectTimeout, readTimeout, followRedirect, 0);
    }

    private StreamResponse connectStream(NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount) {
        HttpURLConnection conn = null;
        // Non-positive timeouts become 5000 ms (for example, 0 or -1 gives 5000). These final
        // values are passed on to every retry, so later attempts do not fall back to defaults
        // again.
        int finalConnectTimeout = connectTimeout > 0 ? connectTimeout : 5000;
        int finalReadTimeout = readTimeout > 0 ? readTimeout : 5000;

        DomainInfo finalDomainInfo = domainInfo;
        // Only the first call needs this lookup, because retries pass in the DomainInfo that
        // failover created or changed. The lookup may still give null; the logs below print "null"
        // in that case, and failover then creates the DomainInfo.
        if (finalDomainInfo == null) {
            finalDomainInfo = SDKContext.getInstance().getDomainInfo(urlValue);
        }

        // Starts as the original URL so the IOException diagnostic has a value even if wrapperUrl
        // throws.
        String requestUrl = urlValue;
        try {
            requestUrl = DomainManager.getInstance().wrapperUrl(urlValue, finalDomainInfo);
            // An empty rewrite result falls back to the unmodified URL.
            if (TextUtils.isEmpty(requestUrl)) {
                requestUrl = urlValue;
            }
            String status = finalDomainInfo != null ? finalDomainInfo.getStatusName() : "null";
            Logger.d(String.format("stream request: %s (重试: %d, 状态: %s)",
                    requestUrl, retryCount, status));

            // The connection is opened on the rewritten URL, and wrapperConnection runs after the
            // method is set and before caller headers are added. The logged Host shows what
            // wrapperConnection set for IP-direct or fallback modes.
            conn = httpImpl.openConnection(requestUrl, finalConnectTimeout, finalReadTimeout);
            conn.setInstanceFollowRedirects(followRedirect);
            conn.setRequestMethod(method.value);
            DomainManager.getInstance().wrapperConnection(requestUrl, conn, finalDomainInfo);
            Logger.d("stream diagnostic before headers: url=" + requestUrl
                    + ", method=" + method.value
                    + ", retryCount=" + retryCount
                    + ", followRedirects=" + followRedirect
                    + ", domain=" + (finalDomainInfo != null ? finalDomainInfo.getDomain() : "null")
                    + ", status=" + (finalDomainInfo != null ? finalDomainInfo.getStatusName() : "null")
                    + ", activeIp=" + (finalDomainInfo != null ? finalDomainInfo.getCurrentActiveIp() : "null")
                    + ", fallback=" + (finalDomainInfo != null ? finalDomainInfo.getCurrentFallbackDomain() : "null")
                    + ", Host=" + conn.getRequestProperty("host"));

            // addRequestProperty appends a value rather than replacing it, so a caller header with
            // the same name as one set by wrapperConnection adds a second value.
            if (headers != null && !headers.isEmpty()) {
                for (String key : headers.keySet()) {
                    conn.addRequestProperty(key, headers.get(key));
                }
            }
            Logger.d("stream diagnostic after headers: url=" + requestUrl
                    + ", headerKeys=" + (headers != null ? headers.keySet() : "null")
                    + ", Host=" + conn.getRequestProperty("host")
                    + ", User-Agent=" + conn.getRequestProperty("User-Agent")
                    + ", Referer=" + conn.getRequestProperty("Referer")
                    + ", Accept=" + conn.getRequestProperty("Accept")
                    + ", Range=" + conn.getRequestProperty("Range"));

            // A body is written only when non-empty, and setDoOutput must come before
            // getOutputStream. The output stream is flushed but not closed here.
            if (content != null && content.length > 0) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(content);
                conn.getOutputStream().flush();
            }
            Logger.d("stream diagnostic before response: url=" + requestUrl
                    + ", Host=" + conn.getRequestProperty("host")
                    + ", contentEncoding=" + conn.getRequestProperty("Accept-Encoding")
                    + ", connection=" + conn.getRequestProperty("Connection"));

            // getResponseCode is the point where the request is actually completed and the status
            // line read, so network failures usually surface here.
            StreamResponse response = new StreamResponse(conn);
            response.httpCode = conn.getResponseCode();
            response.contentType = conn.getContentType();
            response.headers = conn.getHeaderFields();
            Logger.d("stream diagnostic response metadata: url=" + requestUrl
                    + ", httpCode=" + response.httpCode
                    + ", contentType=" + response.contentType
                    + ", contentLength=" + conn.getContentLength()
                    + ", responseHeaders=" + response.headers);
            // A code of 0 marks transport success even for 4xx or 5xx statuses; callers tell those
            // apart through httpCode.
            response.code = 0;

            // A missing status message must not discard a response whose code and headers were
            // already read.
            try {
                response.message = conn.getResponseMessage();
            } catch (IOException e) {
                // ignore
            }

            // For status 400 and above, getInputStream would throw, so the error stream is used;
            // it can be null when the server sent no body.
            if (response.httpCode >= 400) {
                response.bodyStream = conn.getErrorStream();
            } else {
                response.bodyStream = conn.getInputStream();
            }

            // On success the connection is not disconnected here; the StreamResponse was built
            // with conn and the body stream is still unread.
            return response;

        } catch (SocketTimeoutException e) {
            // The specific IOException subclasses must be caught before IOException, giving -3 for
            // timeout, -4 for SSL and -1 for refused connection. The original urlValue, not
            // requestUrl, is passed on, so a retry rewrites the URL again from scratch under the
            // new DomainInfo mode.
            return handleStreamException(e, -3, method, urlValue, finalDomainInfo, headers, content, finalConnectTimeout, finalReadTimeout, followRedirect, retryCount, conn);
        } catch (SSLException e) {
            return handleStreamException(e, -4, method, urlValue, finalDomainInfo, headers, content, finalConnectTimeout, finalReadTimeout, followRedirect, retryCount, conn);
        } catch (ConnectException e) {
            return handleStreamException(e, -1, method, urlValue, finalDomainInfo, headers, content, finalConnectTimeout, finalReadTimeout, followRedirect, retryCount, conn);
        } catch (IOException e) {
            Logger.w("stream IOException diagnostic: originalUrl=" + urlValue
                    + ", requestUrl=" + requestUrl
                    + ", method=" + (method != null ? method.value : "null")
                    + ", retryCount=" + retryCount
                    + ", domain=" + (finalDomainInfo != null ? finalDomainInfo.getDomain() : "null")
                    + ", status=" + (finalDomainInfo != null ? finalDomainInfo.getStatusName() : "null")
                    + ", activeIp=" + (finalDomainInfo != null ? finalDomainInfo.getCurrentActiveIp() : "null")
                    + ", fallback=" + (finalDomainInfo != null ? finalDomainInfo.getCurrentFallbackDomain() : "null")
                    + ", Host=" + (conn != null ? String.valueOf(conn.getRequestProperty("host")) : "null")
                    + ", error=" + e);
            // Plain IOException gives -5; only this path logs the full domain state before
            // failover.
            return handleStreamException(e, -5, method, urlValue, finalDomainInfo, headers, content, finalConnectTimeout, finalReadTimeout, followRedirect, retryCount, conn);
        } catch (Exception e) {
            // Everything else, including runtime exceptions, gives -99 but still goes through the
            // same failover check.
            return handleStreamException(e, -99, method, urlValue, finalDomainInfo, headers, content, finalConnectTimeout, finalReadTimeout, followRedirect, retryCount, conn);
        }
    }

    /**
     * streamCode is the code the caller sees in the error response, while failoverCode, derived
     * from the exception by Code, decides whether failover runs at all. The failed connection is
     * disconnected before any retry opens a new one.
     */
    private StreamResponse handleStreamException(Throwable e, int streamCode,
            NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount, HttpURLConnection conn) {
        Logger.logStackTrace(e);

        int failoverCode = Code.convertExceptionCode(e);
        Logger.d("stream connectStream failed, streamCode=" + streamCode + ", failoverCode=" + failoverCode);

        if (conn != null) {
            try {
                conn.disconnect();
            } catch (Exception ignore) {
            }
        }

        // If failover is not needed or returns null, the caller gets an error built from this
        // attempt's exception, e.g. a timeout with no retry gives StreamResponse.error(-3,
        // message, e). When failover changed the DomainInfo mode and returned null, that change
        // stays on the DomainInfo.
        if (DomainManager.getInstance().checkNeedHandleFailover(failoverCode)) {
            Logger.d("stream start handleFailoverStrategy");
            StreamResponse retryResp = handleFailoverStrategyStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
            if (retryResp != null) {
                return retryResp;
            }
        }

        return StreamResponse.error(streamCode, e.getMessage(), e);
    }

    /**
     * Synchronized on this instance so concurrent failing requests do not refresh the server list
     * at the same time. Both branches look up fallback domains; only domains that support it also
     * get a speed test after that lookup.
     */
    private synchronized void fetchFallbackAndSpeedTest(DomainInfo domainInfo) {
        DomainManager.getInstance().fetchServerList();
        if (domainInfo.supportSpeedTest()) {
            DomainManager.getInstance().lookupFallbackAccDomain(domainInfo, null);
            SpeedTestManager.getInstance().performSpeedTest(domainInfo);
        } else {
            DomainManager.getInstance().lookupFallbackAccDomain(domainInfo, null);
        }
    }

    /**
     * The only place retryCount grows, so every failover retry passes through here into
     * connectStream.
     */
    private StreamResponse retryConnectStream(NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount) {
        return connectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount + 1);
    }

    /**
     * A null result means this failure gets no retry; a non-null result is the outcome of a
     * recursive attempt.
     */
    private StreamResponse handleFailoverStrategyStream(NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount) {
        // First failure with no domain state: a DomainInfo is created, and IP direct is tried only
        // if lookupIps succeeds and an IP can be selected, because the && stops before
        // switchToFirstIpDirect otherwise.
        if (domainInfo == null) {
            Logger.i(String.format("[流式容灾-步骤1] 初次失败，创建 DomainInfo (URL: %s)", urlValue));
            domainInfo = SDKContext.getInstance().getOrCreateDomain(urlValue);

            if (DomainManager.getInstance().lookupIps(urlValue) && domainInfo.switchToFirstIpDirect()) {
                Logger.i(String.format("[流式容灾-步骤1] 切换到 IP 直连 (域名: %s, IP: %s)",
                        domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
                return retryConnectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
            }

            // With no IP, the fallback list is refreshed before choosing between a fallback
            // domain, IP direct or local DNS.
            Logger.i(String.format("[流式容灾-步骤1] 无可用 IP，等待 Fallback (域名: %s)", domainInfo.getDomain()));
            fetchFallbackAndSpeedTest(domainInfo);
            return tryFallbackOrBestIpStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
        }

        // retryCount < 1 limits this switch to a failure of the initial attempt that already had a
        // DomainInfo; from retry 1 onward the mode checks below decide.
        if (retryCount < 1 && DomainManager.getInstance().lookupIps(urlValue)
                && domainInfo.switchToFirstIpDirect()) {
            Logger.i(String.format("[流式容灾-步骤1] 切换到最佳IP (域名: %s, IP: %s)",
                    domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
            return retryConnectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
        }

        // An IP-direct failure is reported to DomainManager, and the fallback list is refreshed
        // before the next mode is chosen.
        if (domainInfo.isIpMode()) {
            Logger.i(String.format("[流式容灾-步骤2] IP 直连失败 (域名: %s, IP: %s)",
                    domainInfo.getDomain(), domainInfo.getCurrentActiveIp()));
            DomainManager.getInstance().onIpAccessFailure(domainInfo);
            fetchFallbackAndSpeedTest(domainInfo);
            return tryFallbackOrBestIpStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
        }

        // A failing fallback domain is handled by the sub-stage state kept in its FailoverState.
        if (domainInfo.isFallbackDomain()) {
            Logger.i(String.format("[流式容灾-步骤3] Fallback 失败 (域名: %s, Fallback: %s)",
                    domainInfo.getDomain(), domainInfo.getCurrentFallbackDomain()));
            return handleFallbackFailureStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
        }
        // Any other mode gets no retry, so the caller receives the error response.
        return null;
    }

    /**
     * Only a switch to a fallback domain retries the current request. Switching to IP direct or
     * local DNS returns null, so this request fails and the new mode stays on domainInfo.
     */
    private synchronized StreamResponse tryFallbackOrBestIpStream(NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount) {
        if (domainInfo.hasMoreFallbackDomains() && domainInfo.switchToFallbackDomain()) {
            Logger.i("[流式容灾-步骤2] 切换到 Fallback 成功: " + domainInfo.getCurrentFallbackDomain());
            return retryConnectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
        }
        Logger.i("[流式容灾-步骤3] 无可用 Fallback, 准备切换到 IP 直连");
        if (domainInfo.hasValidIp() && domainInfo.switchToIpDirect()) {
            Logger.i("[流式容灾-步骤4] 切换到 IP，连接结束");
            return null;
        }
        Logger.i("[流式容灾-步骤4] 无可用 IP，切换到 Local DNS");
        domainInfo.switchToLocalDns();
        Logger.i("[流式容灾结束] 降级到 Local DNS");
        return null;
    }

    /**
     * Trace: fallback A fails in SUB_STAGE_FALLBACK and lookupIps succeeds, so the stage becomes
     * SUB_STAGE_FALLBACK_IP and the request is retried. If it fails again, the
     * SUB_STAGE_FALLBACK_IP case moves to fallback B and resets the stage so B gets its own IP
     * attempt.
     */
    private synchronized StreamResponse handleFallbackFailureStream(NetMethod method, String urlValue, DomainInfo domainInfo,
            Map<String, String> headers, byte[] content,
            int connectTimeout, int readTimeout, boolean followRedirect, int retryCount) {
        DomainInfo.FailoverState fs = domainInfo.getFailoverState();
        int subStage = fs.getCurrentSubStage();

        switch (subStage) {
            case DomainInfo.FailoverState.SUB_STAGE_FALLBACK:
                Logger.i(String.format("[流式容灾-步骤3.1] fallback domain 失败，创建 fallback DomainInfo (URL: %s)", urlValue));
                if (DomainManager.getInstance().lookupIps(urlValue)) {
                    // The stage is set before the retry so the next failure of this same fallback
                    // moves on instead of repeating the IP lookup.
                    fs.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP);
                    Logger.i("[流式容灾-步骤3.1] 重试 IP");
                    return retryConnectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
                }
                Logger.i("[流式容灾-步骤3.2] fallback domain 无可用 IP，准备切到下一个 Fallback domain");
                // fall through
            case DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP:
                // When no fallback domains remain, the best IP is chosen, or local DNS if there is
                // none, and both paths end this request without retrying.
                if (domainInfo.hasMoreFallbackDomains()) {
                    domainInfo.switchToFallbackDomain();
                    domainInfo.nextFallbackDomain();
                    fs.setCurrentSubStage(DomainInfo.FailoverState.SUB_STAGE_FALLBACK);
                    Logger.i("[流式容灾-步骤3.2] 下一个 Fallback:" + domainInfo.getCurrentFallbackDomain());
                    return retryConnectStream(method, urlValue, domainInfo, headers, content, connectTimeout, readTimeout, followRedirect, retryCount);
                }
                if (domainInfo.hasValidIp() && domainInfo.switchToBestIpDirect()) {
                    Logger.i("[流式容灾-步骤3.3] 有可用 IP，切换到 Best IP，连接结束");
                    return null;
                }
                Logger.i("[流式容灾-步骤3.4] 无可用 IP，切换到 LOCAL DNS，连接结束");
                domainInfo.switchToLocalDns();
                return null;
        }
        // An unrecognized sub-stage ends failover with no retry.
        return null;
    }
}
