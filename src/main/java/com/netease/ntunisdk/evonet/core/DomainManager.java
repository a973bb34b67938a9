/*
 * Routes requests for a domain either to HTTPDNS-resolved IPs or to a fallback domain, based on
 * the DomainInfo entries kept in SDKContext. lookupIps resolves a host through HttpDNSProxy,
 * blocks until the answer arrives or the timeout passes, and stores the IPs in the shared
 * DomainInfo. wrapperUrl then rewrites a URL's host to the chosen IP or fallback target, and
 * setSNI puts the original host back into the Host header and the HTTPS connection.
 * getWebResourceResponse applies the same rewrite to WebView requests in IP mode, and
 * onIpAccessSuccess and onIpAccessFailure feed the outcome of each IP back into its entry.
 */
package com.netease.ntunisdk.evonet.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.netease.ntunisdk.evonet.Callback;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.ntunisdk.evonet.fallback.FallbackImpl;
import com.netease.ntunisdk.httpdns.HttpDNSProxy;
import com.netease.ntunisdk.httpdns.HttpDnsCallBack;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DomainManager - HTTPDNS 加速管理器
 */
public class DomainManager {
    
    /**
     * Created once in the private constructor; fetchServerList is its only user here.
     */
    private FallbackImpl mFallbackImpl;
    
    private static final String PRODUCT_NAME = "mpay";
    private static final String TOKEN = "YOUR_HTTPDNS_TOKEN";
    /**
     * Used twice: as the timeout string sent in each HTTPDNS request and as the number of seconds
     * lookupIps waits on its latch.
     */
    private static final int TIMEOUT = 6; // seconds
    
    private SpeedTestCallback speedTestCallback;
    
    /**
     * TCP 连通性测试回调接口
     */
    public interface SpeedTestCallback {
        boolean testIpConnectivity(String domain, String ip);
    }

    private static DomainManager sInstance;

    private DomainManager() {
        mFallbackImpl = new FallbackImpl();
    }

    /**
     * Lazily creates the single instance; the second null check inside the lock keeps two racing
     * threads from building two instances.
     */
    public static DomainManager getInstance() {
        if (sInstance == null) {
            synchronized (DomainManager.class) {
                if (sInstance == null) {
                    sInstance = new DomainManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Forwards to SDKContext, which stores the context, game ID, publish area and debug flag that
     * later lookups read.
     */
    public synchronized void init(final Context context, String jfGameId, int publishArea, boolean debug) {
        SDKContext.getInstance().init(context, jfGameId, publishArea, debug);
    }

    /**
     * 判断 URL 对应的域名当前是否处于 IP 直连模式
     */
    public boolean isIpMode(String originalUrl) {
        // Returns false without creating a cache entry when the URL is empty, has no parsable
        // domain, or the domain was never registered in SDKContext.
        if (TextUtils.isEmpty(originalUrl))
            return false;
        String domain = Utils.parseDomain(originalUrl);
        if (TextUtils.isEmpty(domain))
            return false;

        DomainInfo domainInfo = SDKContext.getInstance().getDomainInfo(domain);
        if (domainInfo == null)
            return false;

        return domainInfo.isIpMode();
    }

    /**
     * 包装 HttpURLConnection，设置 Host 头和 SNI
     */
    public HttpURLConnection wrapperConnection(String originalUrl, HttpURLConnection conn, DomainInfo domainInfo) {
        // Any missing argument returns the connection untouched; only an IP-mode domain gets the
        // Host header and SNI setup, and setSNI itself skips plain http.
        if (TextUtils.isEmpty(originalUrl) || conn == null || domainInfo == null) {
            return conn;
        }

        if (domainInfo.isIpMode()) {
            boolean isHttps = originalUrl.startsWith("https://");
            setSNI(isHttps, conn, domainInfo);
        }

        return conn;
    }

    /**
     * 修改URL
     */
    public String wrapperUrl(String originalUrl, DomainInfo domainInfo) {
        // Returns the URL unchanged when there is nothing to rewrite, but returns null when a
        // rewrite is needed and no target can be found: no host, no IP, or no fallback domain.
        if (domainInfo == null || TextUtils.isEmpty(originalUrl)) {
            return originalUrl;
        }

        // For an http or https URL this is the host; any other string is taken whole as the
        // domain, so the replace below then swaps the entire string.
        String domain = extractDomain(originalUrl);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }

        // IP_DIRECT puts selectBestIp's pick in place of the host; a status other than IP_DIRECT
        // or FALLBACK_DOMAIN falls through and returns the URL unchanged.
        if (domainInfo.getStatus() == DomainInfo.IP_DIRECT) {
            // HttpDNS 桶：使用选中的 IP 填充域名
            String ip = domainInfo.selectBestIp();
            if (TextUtils.isEmpty(ip)) {
                return null;
            }

            String newUrl = originalUrl.replace(domain, ip);
            Logger.d("new url (IP):" + newUrl);
            return newUrl;

        } else if (domainInfo.getStatus() == DomainInfo.FALLBACK_DOMAIN) {
            // Fallback 桶：按子状态填充
            int subState = domainInfo.getFailoverState().getCurrentSubStage();
            String fallbackDomain = domainInfo.getCurrentFallbackDomain();

            Logger.d("new url (Fallback):" + fallbackDomain + ", sub_state:" + subState);

            // Sub-stage FALLBACK swaps the host for the fallback domain, sub-stage FALLBACK_IP
            // swaps it for that fallback domain's active IP, and any other sub-stage leaves the
            // URL as it was.
            if (subState == DomainInfo.FailoverState.SUB_STAGE_FALLBACK) {
                // 子状态1：直接使用 Fallback 域名
                if (TextUtils.isEmpty(fallbackDomain)) {
                    return null;
                }
                String newUrl = originalUrl.replace(domain, fallbackDomain);
                Logger.d("new url (Fallback):" + newUrl);
                return newUrl;

            } else if (subState == DomainInfo.FailoverState.SUB_STAGE_FALLBACK_IP) {
                // 子状态2：使用 Fallback 域名当前的 IP
                if (TextUtils.isEmpty(fallbackDomain)) {
                    return null;
                }

                // 从Fallback配置的域名中选择当前ip
                String ip = SDKContext.getInstance().getOrCreateDomain(fallbackDomain).getCurrentActiveIp();
                if (TextUtils.isEmpty(ip)) {
                    return null;
                }
                originalUrl = originalUrl.replace(domain, ip);
                Logger.d("new url (fallback IP):" + originalUrl);
            }
        }

        return originalUrl;
    }

    /**
     * 从URL中提取域名部分
     */
    private String extractDomain(String url) {
        // Uri.getHost gives null for a URL without a host, which wrapperUrl turns into a null
        // result.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return Uri.parse(url).getHost();
        }
        return url;
    }

    public boolean checkNeedHandleFailover(int rawCode) {
        Logger.d("checkNeedHandleFailover:" + rawCode);

        // Exactly seven raw codes (11, 12, 15, 17, 20, 21, 22) count as needing failover; every
        // other code, including 0, returns false.
        if (rawCode == 11 || rawCode == 12 || rawCode == 22 || rawCode == 15 || rawCode == 21 || rawCode == 20
                || rawCode == 17) {
            return true;
        }
        return false;
    }

    public void configureConnection(HttpURLConnection conn, DomainInfo domainInfo) {
        // HTTPS is judged from the connection's own URL; wrapperUrl only swaps the host, so the
        // scheme still matches the original request.
        boolean isHttps = conn.getURL().toString().startsWith("https://");
        setSNI(isHttps, conn, domainInfo);
    }

    /**
     * Does nothing unless all three hold: the request is HTTPS, the connection is an
     * HttpsURLConnection, and the domain is in IP mode.
     */
    private void setSNI(boolean isHttps, HttpURLConnection conn, DomainInfo domainInfo) {
        if (!isHttps) {
            return;
        }

        if (!(conn instanceof HttpsURLConnection)) {
            return;
        }

        if (domainInfo == null) {
            return;
        }

        if (domainInfo.isIpMode()) {
            // The URL now carries an IP, so the original domain is sent as the Host header; the
            // domain and the current active IP are then handed to HttpDNSProxy to set up the HTTPS
            // connection for that domain.
            conn.setRequestProperty("host", domainInfo.getDomain());

            HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

            String ip = domainInfo.getCurrentActiveIp();
            HttpDNSProxy.getInstance().wrapperHttpsConnection(domainInfo.getDomain(), ip, httpsConn);
        }
    }

    /**
     * Returns true only when a fresh lookup finishes within TIMEOUT seconds and yields a best IP;
     * a domain that needs no lookup just reports whether it already has a valid IP.
     */
    public boolean lookupIps(String url) {
        Logger.i("start lookupIps:" + url);
        // Checked first, so an unsupported environment returns false even for an empty URL.
        boolean flag = Utils.isSupportHttpDns();
        if (!flag) {
            Logger.i("httpdns not support");
            return false;
        }

        if (TextUtils.isEmpty(url))
            return false;

        String domain = url;
        if (url.startsWith("http://") || url.startsWith("https://"))
            domain = Uri.parse(url).getHost();

        // Creates the cache entry if it is missing, so even a failed lookup leaves the domain
        // registered.
        DomainInfo domainInfo = SDKContext.getInstance().getOrCreateDomain(domain);
        if (!domainInfo.needLookupDomains()) {
            return domainInfo.hasValidIp();
        }

        // One count: the callback releases it once, turning the asynchronous HTTPDNS call into a
        // blocking wait on this thread.
        final CountDownLatch latch = new CountDownLatch(1);

        JSONObject params = createHttpDnsReqJson(domain, Integer.toString(TIMEOUT), "true", PRODUCT_NAME,
                TOKEN, SDKContext.getInstance().getJfGameId(), "1");
        HttpDNSProxy.getInstance().httpdns(params, new HttpDnsCallBack() {

            @Override
            public void onResult(int errorCode, JSONObject object) {
                // errorCode is not inspected; any addrs array present is stored with each IP
                // tagged http_dns, and the entry is marked as resolved even when nothing was
                // found.
                Logger.d("httpdns:" + object);
                // 处理解析结果
                if (object != null) {
                    JSONObject httpObj = object.optJSONObject("httpdnsips");
                    if (httpObj != null) {
                        JSONArray addrs = httpObj.optJSONArray("addrs");
                        if (addrs != null) {
                            for (int i = 0; i < addrs.length(); i++) {
                                String ip = addrs.optString(i);
                                domainInfo.addIpAddress(ip, "http_dns");
                            }
                        }
                    }
                }

                Logger.d("httpdns:" + domainInfo);
                domainInfo.setHasResolverIp(true);

                latch.countDown();
            }
        });

        boolean completed = false;
        try {
            completed = latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupted wait gives up at once and reports failure.
            return false;
        }

        // After a timeout the callback may still arrive later and add its IPs to the entry, but
        // this call has already decided to return false.
        if (!completed) {
            Logger.i("httpdns timeout");
        }

        // Chosen after the wait, so when the callback completed in time its IPs are already in the
        // entry.
        String bestIp = domainInfo.selectBestIp();
        Logger.d("bestIp:" + bestIp + ",completed:" + completed);

        return (completed && !TextUtils.isEmpty(bestIp));
    }

    public JSONObject createHttpDnsReqJson(String domain, String timeout, String httpOnly, String projectName,
            String token, String source, String openLog) {
        // domain, timeout and httpdnsonly are always set; project, token, source and open_log are
        // set only when non-empty. A JSONException is logged and the partly filled object is still
        // returned.
        JSONObject params = new JSONObject();
        try {
            params.put("domain", domain);
            params.put("timeout", timeout);
            params.put("httpdnsonly", httpOnly);
            if (!TextUtils.isEmpty(projectName)) {
                params.put("project", projectName);
            }
            if (!TextUtils.isEmpty(token)) {
                params.put("token", token);
            }
            if (!TextUtils.isEmpty(source)) {
                params.put("source", source);
            }
            if (!TextUtils.isEmpty(openLog)) {
                params.put("open_log", openLog);
            }

        } catch (JSONException e) {
            Logger.logStackTrace(e);
        }

        return params;
    }

    /**
     * The callback gets false on each early exit. Otherwise one asynchronous request is sent per
     * accelerated domain and the method returns without waiting; addresses are tagged anycast_ip,
     * and the callback gets true once every request has answered.
     */
    public void lookupFallbackAccDomain(DomainInfo domainInfo, Callback<Boolean> callback) {
        Logger.d("开始解析fallback加速域名");

        if (domainInfo == null) {
            Logger.d("domainInfo为空，退出");
            if (callback != null) {
                callback.onFinish(false);
            }
            return;
        }

        boolean flag = Utils.isSupportHttpDns();
        if (!flag) {
            Logger.i("httpdns not support");
            if (callback != null) {
                callback.onFinish(false);
            }
            return;
        }

        // The accelerated domains come from the fallback entry itself, and every IP they resolve
        // to is added to that same entry rather than to an entry of their own.
        CopyOnWriteArrayList<String> accDomains = domainInfo.getFallbackAccDomainAddresses();
        if (accDomains == null || accDomains.size() <= 0) {
            Logger.d("加速域名列表为空，退出");
            if (callback != null) {
                callback.onFinish(false);
            }
            return;
        }

        // Counts outstanding replies; the reply that takes it to zero reports true, e.g. three
        // domains give true on the third reply, whatever the error codes were.
        final AtomicInteger pending = new AtomicInteger(accDomains.size());
        for (final String accDomain : accDomains) {
            JSONObject params = createHttpDnsReqJson(accDomain, Integer.toString(TIMEOUT), "true", PRODUCT_NAME,
                    TOKEN, SDKContext.getInstance().getJfGameId(), "1");
            HttpDNSProxy.getInstance().httpdns(params, new HttpDnsCallBack() {

                @Override
                public void onResult(int errorCode, JSONObject object) {
                    Logger.d("解析加速域名结果[" + accDomain + "]:" + object);
                    // 处理解析结果
                    if (object != null) {
                        JSONObject httpObj = object.optJSONObject("httpdnsips");
                        if (httpObj != null) {
                            JSONArray addrs = httpObj.optJSONArray("addrs");
                            if (addrs != null) {
                                for (int i = 0; i < addrs.length(); i++) {
                                    String ip = addrs.optString(i);
                                    domainInfo.addIpAddress(ip, "anycast_ip");
                                }
                            }
                        }
                    }
                    if (pending.decrementAndGet() == 0 && callback != null) {
                        callback.onFinish(true);
                    }
                }
            });
        }
    }

    public WebResourceResponse getWebResourceResponse(WebResourceRequest request,
            WebResourceResponse defaultWebResourceResponse) {
        // 5000 is in milliseconds, because the value goes straight to setConnectTimeout and
        // setReadTimeout.
        return getWebResourceResponse(request, defaultWebResourceResponse, 5000);
    }

    public WebResourceResponse getWebResourceResponse(WebResourceRequest request,
            WebResourceResponse defaultWebResourceResponse, int timeout) {
        // Returns the caller's default response unless the request is http or https, its domain is
        // in IP mode, and the fetch succeeds; any exception, including a null URL from wrapperUrl,
        // falls back to the default without logging.
        if (request != null) {
            String scheme = request.getUrl().getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                try {
                    // 处理 WebView 请求
                    String url = request.getUrl().toString().trim();

                    if (getInstance().isIpMode(url)) {
                        // The full URL is passed because getDomainInfo strips the scheme and looks
                        // up by host.
                        DomainInfo domainInfo = SDKContext.getInstance().getDomainInfo(url);
                        WebViewResponse webViewRsp = fetchWebViewRsp(request, url, domainInfo, timeout);
                        if (webViewRsp != null) {
                            // The fetched status, headers, content type, encoding and body stream
                            // replace the default response.
                            defaultWebResourceResponse = new WebResourceResponse(webViewRsp.contentType,
                                    webViewRsp.encoding, webViewRsp.code, webViewRsp.reasonPhrase, webViewRsp.headers,
                                    webViewRsp.inputStream);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return defaultWebResourceResponse;
    }

    /**
     * Throws when the domain has no entry; every failure here surfaces as an exception that
     * getWebResourceResponse swallows.
     */
    protected WebViewResponse fetchWebViewRsp(WebResourceRequest request, String url, DomainInfo domainInfo, int timeout)
            throws Exception {
        if (domainInfo == null) {
            throw new Exception("no need httpdns");
        }

        // May be null when no IP or fallback target exists; new URL then throws, and the caller
        // keeps its default response.
        String newUrl = getInstance().wrapperUrl(url, domainInfo);

        URL urlObj = new URL(newUrl);
        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();

        boolean isHttps = url.startsWith("https://");
        // The scheme is taken from the original URL, and setSNI must run before the response code
        // is requested, since that call sends the request.
        getInstance().setSNI(isHttps, conn, domainInfo);

        // 设置通用属性
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        // Only GET and POST are set explicitly; any other method keeps HttpURLConnection's default
        // of GET.
        String httpMethod = request.getMethod();
        if ("GET".equalsIgnoreCase(httpMethod)) {
            conn.setRequestMethod("GET");
        } else if ("POST".equalsIgnoreCase(httpMethod)) {
            conn.setRequestMethod("POST");
        }

        // add headers

        Map<String, String> headers = request.getRequestHeaders();
        // Each WebView header is added one by one; a header the connection rejects is logged and
        // skipped rather than failing the whole request.
        for (String headerKey : headers.keySet()) {
            try {
                conn.addRequestProperty(headerKey, headers.get(headerKey));
            } catch (IllegalArgumentException ex) {
                Logger.logStackTrace(ex);
            }
        }

        WebViewResponse wvr = new WebViewResponse();
        // getResponseCode is where the request is actually sent, so every property above must
        // already be set.
        wvr.code = conn.getResponseCode();
        wvr.reasonPhrase = conn.getResponseMessage();
        String info = String.format(Locale.ROOT, "fetch resp: code = %d, reason = %s", wvr.code, wvr.reasonPhrase);
        Logger.d(info);
        // -1 means the reply held no valid HTTP status; it is turned into an IOException so the
        // default response is used.
        if (wvr.code == -1) {
            throw new IOException("Could not retrieve response code from HttpUrlConnection.");
        }

        wvr.headers = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            // getHeaderField returns a single value per name, so for a repeated header only one of
            // its values reaches the WebView.
            wvr.headers.put(entry.getKey(), conn.getHeaderField(entry.getKey()));
        }

        try {
            // "text/html; charset=utf-8" gives contentType "text/html" and encoding "utf-8", the
            // charset name. A null content type throws, is logged, and leaves both fields null.
            String str = conn.getContentType();
            String[] segments = str.split(";");
            if (segments.length > 0) {
                wvr.contentType = segments[0].trim();
            }
            if (segments.length > 1) {
                wvr.encoding = segments[1].trim().replaceFirst("(?i)^charset=", "");
            }
        } catch (Exception e) {
            Logger.logStackTrace(e);
        }

        try {
            // getInputStream throws for error statuses, so the error stream is used instead and
            // the WebView still receives the error body.
            wvr.inputStream = conn.getInputStream();
        } catch (IOException e) {
            wvr.inputStream = conn.getErrorStream();
        }
        return wvr;
    }

    /**
     * IP 访问成功时的处理
     */
    public void onIpAccessSuccess(String domain, String currentActiveIp) {
        // An unknown domain or an IP not in its list leaves everything unchanged; otherwise the IP
        // becomes active and the status moves to IP_DIRECT.
        DomainInfo dInfo = SDKContext.getInstance().getDomainInfo(domain);
        if (dInfo != null) {
            IpInfo ipInfo = dInfo.getIpInfo(currentActiveIp);
            if (ipInfo != null) {
                ipInfo.markAccessSuccess();
                dInfo.setCurrentActiveIp(ipInfo);
                dInfo.setStatus(DomainInfo.IP_DIRECT);
            }
        }
    }

    /**
     * Synchronized on this manager, so calls into the shared FallbackImpl's getFallbackList do not
     * overlap; the game ID comes from SDKContext.
     */
    public synchronized void fetchServerList() {
        mFallbackImpl.getFallbackList(SDKContext.getInstance().getJfGameId());
    }
    
    /**
     * IP 访问失败时的处理
     */
    public synchronized void onIpAccessFailure(DomainInfo domainInfo) {
        if (domainInfo == null)
            return;
        
        // 标记当前IP访问失败
        String currentIp = domainInfo.getCurrentActiveIp();
        // Only the current active IP is marked; if it is not in the entry's list, nothing is
        // marked.
        IpInfo ipInfo = domainInfo.getIpInfo(currentIp);
        if (ipInfo != null) {
            ipInfo.markAccessFailure();
        }

        triggerSpeedTestForUntestedIps(domainInfo);
    }
    
    private void triggerSpeedTestForUntestedIps(DomainInfo domainInfo) {

    }
    
    /**
     * 设置速度测试回调
     */
    public void setSpeedTestCallback(SpeedTestCallback callback) {
        this.speedTestCallback = callback;
    }
}
