/*
 * Entry point of the HTTP DNS component: a process-wide singleton that is set up once with an
 * Android context. It turns caller JSON requests into Task objects, hands them to Filter, and
 * answers synchronous cache lookups from Filter's result map. init registers a connectivity
 * receiver, starts the Dispatcher and loads the project code and token from the config file;
 * httpdns and the cache lookup rely on these values, so init must run first. Cached entries are
 * keyed by project, domain and source, the same key format Task and Result use when storing and
 * expiring results. wrapperHttpsConnection adapts an HttpsURLConnection aimed at a resolved IP so
 * that certificate checks use the original domain.
 */
package com.netease.ntunisdk.httpdns;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.httpdns.anycast.AnyCastProxy;
import com.netease.ntunisdk.httpdns.dispatcher.Dispatcher;
import com.netease.ntunisdk.httpdns.net.ConnectionChangeReceiver;
import com.netease.ntunisdk.httpdns.net.TlsSniSocketFactory;
import com.netease.ntunisdk.httpdns.utils.LogUtil;
import com.netease.ntunisdk.httpdns.utils.Utils;

import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class HttpDNSProxy {
    private static final String TAG = "HttpDNSProxy";

    /**
     * Created by getInstance on its first call; no other code path assigns it.
     */
    private static HttpDNSProxy sHttpDNSProxy;

    private Context mContext = null;
    private String mProjectCode = null;
    private String mToken = null;
    /**
     * Holds the string "null" until init reads JF_GAMEID from SdkMgr, and keeps it when that
     * lookup throws.
     */
    private String mJFGameId = "null";

    private String mEB = "0";

    /**
     * mHasInit guards the one-time setup in init and gates httpdns; mInitFinish is set at the end
     * of every init call that received a non-null context.
     */
    private boolean mHasInit = false;
    private boolean mInitFinish = false;
    private boolean mHasReceiver = false;
    /**
     * Set by parseConfigParams; httpdns checks it only for requests without a source, which use
     * the configured credentials.
     */
    private boolean mParseParamsSucceeded = false;
    /**
     * Static, while mHasReceiver is per instance; registerReceiver needs both to show no
     * registration, and unregisterReceiver resets both.
     */
    private static ConnectionChangeReceiver mReceiver;

    private HttpDNSProxy() {

    }

    public static HttpDNSProxy getInstance() {
        if (null == sHttpDNSProxy) {
            sHttpDNSProxy = new HttpDNSProxy();
        }
        return sHttpDNSProxy;
    }

    public Context getmContext() {
        return mContext;
    }

    /**
     * Keeps the first context it is given; later calls, including those from repeated init, leave
     * it unchanged.
     */
    public void setmContext(Context mContext) {
        if (null == this.mContext) {
            this.mContext = mContext;
        }
    }
    public String getmJFGameId() {
        return mJFGameId;
    }

    /**
     * Reads the value from the config file on every call instead of returning mEB, so it depends
     * on mContext having been set by init.
     */
    public  String getmEB() {
        return Utils.getEBFromNtunisdkConfig(mContext);
    }

    /**
     * 初始化，调用其他api前必须先调用本api初始化
     * @param context android 应用的上下文
     */
    public synchronized void init(Context context) {
        Log.i("HttpDNS", "HttpDNSProxy [init]");

        if (null == context) {
            LogUtil.i("HttpDNSProxy [init] 初始化失败，context is null");
            return;
        }

        // mHasInit is set before the setup steps run, so every later init call takes the else
        // branch; init is synchronized so two threads cannot both pass this check.
        if (!mHasInit) {
            LogUtil.initDebug();
            LogUtil.i("HttpDNSProxy [init] 初始化");

            mHasInit = true;
            registerReceiver(context);
            getInstance().setmContext(context);

            Dispatcher.getInstance().start();
            parseConfigParams(context);

            try {
                // Class.forName throws ClassNotFoundException when SdkMgr is absent; the catch
                // below absorbs it and mJFGameId keeps its default.
                if (Class.forName("com.netease.ntunisdk.base.SdkMgr") != null ) {
                    mJFGameId = SdkMgr.getInst().getPropStr("JF_GAMEID");
                }
            }catch (Exception e) {
                LogUtil.w("HttpDNSProxy [init] 已初始化，无需重复初始化");
            }
        }
        else {
            LogUtil.i("HttpDNSProxy [init] 已初始化，无需重复初始化");
        }

        // Reached on both branches, so a repeated call also marks initialisation finished; only a
        // null context returns before this line.
        mInitFinish = true;
    }

    /**
     * 根据要查询的域名，返回域名对应的IP集合
     *
     * @param params 请求参数
     * @param cb     回调函数指针
     */
    public void httpdns(JSONObject params, HttpDnsCallBack cb) {
        Task task;

        Log.i("HttpDNS", "HttpDNSProxy [httpdns]");
        // Without init no callback is made at all; the caller gets nothing back, as also happens
        // when the callback is null.
        if (!mHasInit) {
            Log.w("HttpDNS", "HttpDNSProxy 未初始化");
            return;
        }

        if (null == cb) {
            Log.w("HttpDNS", "HttpDNSProxy [httpdns] callback is null");
            return;
        }

        if (Utils.isAssetFileExists(mContext, "ntunisdk_config") == false) {
            LogUtil.w("HttpDNSProxy [httpdns] do not find ntunisdk_config file");
        }

        // From here on failures go through cb: code 5 accompanies parameter errors and code 4 the
        // configuration and init checks below.
        if (null == params) {
            Log.w("HttpDNS", "HttpDNSProxy [httpdns] param error");
            cb.onResult(5, new JSONObject());
            return;
        }

        // Only the exact string "1" turns debug logging on; nothing here turns it back off.
        if (params.has("open_log")) {
            if ("1".equals(params.optString("open_log","0"))) {
                LogUtil.setDebug(true);
            }
        }

        // Requests without a source use the project and token from the config file, so they need
        // parseConfigParams to have succeeded and init to have completed.
        if (!params.has("source")) {
            if (!mParseParamsSucceeded) {
                LogUtil.w("HttpDNSProxy [httpdns] parse config file error");
                cb.onResult(4, new JSONObject());
            }

            if (false == mInitFinish) {
                LogUtil.w("HttpDNSProxy [httpdns] mInitFinish is false");
                cb.onResult(4, new JSONObject());
                return;
            }
        }

        LogUtil.saveClientLog("func","httpdns",
                "step","httpdns_start",
                "httpdns_version", "1.4.4",
                "raw_info", params.toString());

        // The task starts with the configured credentials; a request with a non-empty source
        // overrides them below.
        task = new Task();

        task.setmProjectCode(mProjectCode);
        task.setmToken(mToken);
        if (params.has("appid")) {
            task.setmAppid(params.optString("appid", null));
        }

        // A non-empty source must come with both project and token keys, or the request fails with
        // code 5; keys that are present but empty keep the configured credentials. An empty source
        // skips these checks and is stored as given.
        if (params.has("source")) {
            String source = params.optString("source","app");
            task.setmSource(source);
            if (!TextUtils.isEmpty(source)) {
                if (!params.has("project")) {
                    Log.w("HttpDNS", "HttpDNSProxy [httpdns] param error, source project is null");
                    cb.onResult(5, new JSONObject());
                    return;
                } else {
                    String project = params.optString("project");
                    if (!TextUtils.isEmpty(project)) {
                        LogUtil.i("HttpDNSProxy [httpdns] project=" + project);
                        task.setmProjectCode(project);
                    } else {
                        LogUtil.w("HttpDNSProxy [httpdns] project null");
                    }
                }

                if (!params.has("token")) {
                    Log.w("HttpDNS", "HttpDNSProxy [httpdns] param error, source token is null");
                    cb.onResult(5, new JSONObject());
                    return;
                } else {
                    String token = params.optString("token");
                    if (!TextUtils.isEmpty(token)) {
                        LogUtil.i("HttpDNSProxy [httpdns] token=***");
                        task.setmToken(token);
                    } else {
                        LogUtil.w("HttpDNSProxy [httpdns] token null");
                    }
                }
            }
        }

        // Passed to the task as a string: an absent key leaves "false", while a present key is
        // copied as given, even when empty.
        String sHttpdnsonly = "false";
        if (params.has("httpdnsonly")) {
            sHttpdnsonly = params.optString("httpdnsonly");
            if (TextUtils.isEmpty(sHttpdnsonly)) {
                LogUtil.w("HttpDNSProxy [httpdns] httpdnsonly null");
            }
        } else {
            LogUtil.w("HttpDNSProxy [httpdns] httpdnsonly error");
        }
        LogUtil.i("HttpDNSProxy [httpdns] httpdnsonly=" + sHttpdnsonly);
        task.setmHttpDnsOnly(sHttpdnsonly);

        // A non-numeric value such as "abc" makes parseInt throw; the exception is logged and the
        // task keeps its default timeout of 10.
        if (params.has("timeout")) {
            String timeout = params.optString("timeout");
            if (!TextUtils.isEmpty(timeout)) {
                LogUtil.i("HttpDNSProxy [httpdns] timeout=" + timeout);
                try {
                    task.setmTimeout(Integer.parseInt(timeout));
                } catch (Exception e) {
                    LogUtil.i("HttpDNSProxy [httpdns] Exception=" + e.toString());
                    e.printStackTrace();
                }
            } else {
                LogUtil.w("HttpDNSProxy [httpdns] timeout null");
            }
        } else {
            LogUtil.w("HttpDNSProxy [httpdns] timeout error");
        }

        if (params.has("domain")) {
            String domain = params.optString("domain");
            if (!TextUtils.isEmpty(domain)) {
                LogUtil.i("HttpDNSProxy [httpdns] domain=" + domain);
                if (domain.contains("://")) {
                    String[] strs = domain.split("\\/\\/|\\/");
                    if ((null != strs) && (strs.length > 1 )) {
                        LogUtil.i("HttpDNSProxy [httpdns] domain http形式，最终域名=" + domain);
                        task.setmDomain(strs[1]);
                        task.addDomain(strs[1]);
                    }
                }
                else{
                    task.setmDomain(domain);
                    task.addDomain(domain);
                }
            } else {
                cb.onResult(5, new JSONObject());
                LogUtil.w("HttpDNSProxy [httpdns] domain null");
            }
        } else {
            cb.onResult(5, new JSONObject());
            LogUtil.w("HttpDNSProxy [httpdns] domain error");
        }

        // Diagnose settings are optional and reach the task only when the value is a JSON object.
        JSONObject diagnoseObj = params.optJSONObject("diagnose");
        if(diagnoseObj != null){
            task.setDiagnoseParams(diagnoseObj);
        }
        // The overseas flag is read from the config file at request time through getmEB.
        task.setmOversea(getmEB());
        task.setmCallBack(cb);

        AnyCastProxy.getInstance().start();

        // Filter receives the task last, after every field and the callback have been set.
        Filter.getInstance().add(task);
    }

    /**
     * 注册广播监听器
     *
     * @param context android 应用的上下文
     */
    public void registerReceiver(Context context) {
        LogUtil.i("HttpDNSProxy [registerReceiver]");

        LogUtil.i("HttpDNSProxy [registerReceiver] 注册网络广播监听器");
        // Registers at most once: both the static receiver and the flag must show that nothing is
        // registered yet.
        if ((null == mReceiver) && (!mHasReceiver) && (null != context)) {
            try {
                mReceiver = new ConnectionChangeReceiver();
                IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(mReceiver, filter);
                mHasReceiver = true;
            }
            catch (Exception e) {
                LogUtil.i("HttpDNSProxy [registerReceiver] Exception=" + e);
            }
        }
        else {
            LogUtil.i("HttpDNSProxy [registerReceiver] 已注册网络广播监听器，无法重复注册");
        }
    }

    /**
     * 取消注册广播监听器
     */
    public void unregisterReceiver() {
        LogUtil.i("HttpDNSProxy [unregisterReceiver]");

        LogUtil.i("HttpDNSProxy [unregisterReceiver] 注销网络广播监听器");
        // Uses the context stored by init rather than a parameter; clearing both fields afterwards
        // lets registerReceiver register again.
        if ((null != mContext) && (null != mReceiver)) {
            try {
                mContext.unregisterReceiver(mReceiver);
                mReceiver = null;
                mHasReceiver = false;
            }
            catch (Exception e) {
                LogUtil.i("HttpDNSProxy [unregisterReceiver] Exception=" + e);
            }
        }
    }

    /**
     * 解析配置文件
     *
     * @param context android 应用的上下文
     */
    public void parseConfigParams(Context context) {
        LogUtil.i("HttpDNSProxy [parseConfigParams] start");

        if (null == context) {
            return;
        }

        // getString throws when a key is missing; the exception is caught, whatever was assigned
        // before it stays, and the fallback below fills any gap.
        JSONObject object = Utils.getCfgFileContent(context);
        if ((null != object) && (object.length() > 0)) {
            try {
                mProjectCode = object.getString("project");
                mToken = object.getString("token");
                mParseParamsSucceeded = true;
                LogUtil.i("HttpDNSProxy [parseConfigParams] mParseParamsSucceeded=" + mParseParamsSucceeded);
            }
            catch (Exception e) {
                LogUtil.i("HttpDNSProxy [parseConfigParams] Exception=" + e.toString());
                e.printStackTrace();
            }
        }

        // 配置缺失时使用默认项目和令牌
        if (TextUtils.isEmpty(mProjectCode) || (TextUtils.isEmpty(mToken))) {
            // Both values are replaced together when either one is empty, and the flag is set here
            // too, so after any call with a non-null context mParseParamsSucceeded is true.
            mProjectCode = "mpay";
            mToken = "PLACEHOLDER_TOKEN";
            mParseParamsSucceeded = true;
        }

        LogUtil.i("HttpDNSProxy [parseConfigParams] mProjectCode=" + mProjectCode);
        LogUtil.i("HttpDNSProxy [parseConfigParams] mToken=***");

    }

    /**
     * 用域名查询缓存的DNS结果
     *
     * @param domain  域名
     * @return 查询的结果类
     */
    public JSONObject queryCachedDNSResultForDomain(String domain) {

        // Uses source "app" and the credentials loaded by parseConfigParams, so it finds the
        // entries stored for requests sent without a source, since a Task defaults to source
        // "app".
        return queryCachedDNSResultForDomain(domain, "app", mProjectCode, mToken);
    }

    /**
     * 用域名查询缓存的DNS结果
     *
     * @param domain  域名
     * @param source  来源
     * @param project 项目名
     * @param token  令牌
     * @return 查询的结果类
     */
    public JSONObject queryCachedDNSResultForDomain(String domain, String source, String project, String token) {
        boolean valid = false;

        // Any empty argument gives is_cache_valid false; the token is only checked here and is not
        // part of the cache key.
        if (TextUtils.isEmpty(domain) || TextUtils.isEmpty(project) || TextUtils.isEmpty(token) || TextUtils.isEmpty(source)) {
            LogUtil.w("HttpDNSProxy [isCacheValid] param error");
            return createCallbackJson(project, domain, valid, null, null);
        }

        LogUtil.saveClientLog("func","httpdns",
                "step","httpdns_cache_start",
                "httpdns_version", "1.4.4");

        JSONObject result;

        // Task caches under this same format and Result expires entries with it. For example,
        // project "p1", domain "a.com" and source "app" give "pj__p1__dm__a.com__src__app"; a
        // change here must be mirrored in both.
        String key = "pj__" + project + "__dm__" + domain + "__src__" + source;

        Map<String, Result> map = Filter.getInstance().getmResultMap();

        LogUtil.i("HttpDNSProxy [isCacheValid] " + "map:" + map.toString() + ", key:" + key);

        // An entry stays in the map until the TTL timer in Result removes it, so its presence
        // alone counts as valid; either IP object may be missing from the cached result and is
        // then left out of the reply.
        if (map.containsKey(key)) {
            valid = true;
            LogUtil.i("HttpDNSProxy [isCacheValid] " + "The domain name cache is valid");
            result = map.get(key).getResult();
            JSONObject dnsState = result.optJSONObject("dnsips");
            JSONObject httpdnsState = result.optJSONObject("httpdnsips");
            return createCallbackJson(project, domain, valid, dnsState, httpdnsState);
        } else {
            LogUtil.w("HttpDNSProxy [isCacheValid] " + "The domain name cache is not valid");
            return createCallbackJson(project, domain, valid, null, null);
        }
    }

    /**
     * Builds the reply for both hits and misses; null IP objects are left out rather than written
     * as null, and the reply is also logged as the cache-done step.
     */
    private JSONObject createCallbackJson(String project, String domain, boolean valid, JSONObject dnsState, JSONObject httpdnsState) {
        JSONObject result = new JSONObject();
        try {
            result.put("methodId", "QueryCachedDNSResultForDomain");
            result.put("domain", domain);
            result.put("is_cache_valid", valid);
            result.put("project", project);
            if (null != dnsState) {
                result.put("dnsips", dnsState);
            }
            if (null != httpdnsState) {
                result.put("httpdnsips", httpdnsState);
            }
        } catch (Exception e) {
            LogUtil.i("HttpDNSProxy [createCallbackJson] Exception: " + e.toString());
        }

        try {
            LogUtil.saveClientLog(
                    "func", "httpdns",
                    "step", "httpdns_cache_done",
                    "httpdns_version", "1.4.4",
                    "raw_info", result.toString());
        }
        catch (Exception e) {
            LogUtil.i("HttpDNSProxy [saveClientLog] Exception: " + e.toString());
        }

        return result;
    }


    /**
     * sni兼容
     * @param domain 原始域名
     * @param ip 通过HttpDns产生的一组IP地址中的任一IP地址
     * @param httpsCon HttpsUrlConnection
     */
    public void wrapperHttpsConnection(final String domain, final String ip, HttpsURLConnection httpsCon) {
        //这两个接口是SNI适配API，必须同时设置，通过HttpDns解析出来的IP必须通过这两个API透传给Socket。
        httpsCon.setSSLSocketFactory(new TlsSniSocketFactory(httpsCon));
        // When the connection targets the resolved IP, the hostname passed in equals the ip
        // argument after Utils.stripIpWithPort, so the default verifier checks the certificate
        // against the original domain instead; any other hostname is checked as it is.
        httpsCon.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                System.out.println("hostname:"+hostname+",ip:"+ip+",domain:"+domain);
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                if(TextUtils.equals(hostname, Utils.stripIpWithPort(ip))){
                    return hostnameVerifier.verify(domain, session);
                }
                return hostnameVerifier.verify(hostname, session);
            }
        });
    }

    /**
     * 获取版本号
     */
    public int getVersionCode(){
        // Returns a fixed code; the client log entries in this class carry the version string
        // 1.4.4 separately, so both need updating together.
        return 144;
    }
}
