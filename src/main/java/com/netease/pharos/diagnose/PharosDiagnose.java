/*
 * Runs network diagnostics (DNS lookup, traceroute and HTTP fetch) for a URL through the Pharos
 * engine and delivers one JSON result to a caller's callback. A shared, lock-guarded global config
 * gates and shapes each run: triggerDiagnose checks the enable flag and host whitelist, then hands
 * a per-host copy to startDiagnose. startDiagnose validates the copy and moves work onto the
 * caller's executor. There, executeDiagnose builds a JSON request, registers a callback keyed by
 * request id and sends the request. handleResult matches the reply back to its host through a
 * static request-id map.
 */
package com.netease.pharos.diagnose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.pharos.CallbackManager;
import com.netease.pharos.Pharos;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PharosDiagnose {
    private static final String TAG = "PharosDiagnose";
    // Lazily replaced by a default config in getGlobalConfig() if never set
    private static volatile DiagnoseConfig globalConfig;
    /**
     * Guards every write of globalConfig and its lazy creation, so concurrent callers see a single
     * default instance.
     */
    private static final Object configLock = new Object();

    /**
     * Maps each request id to the URL or domain being diagnosed; filled when a run starts and
     * emptied by handleResult when the matching reply arrives.
     */
    private static final ConcurrentHashMap<String, String> mDiagnoseTaskMap = new ConcurrentHashMap<>();
    /**
     * Every result is posted here, so callbacks run on the UI thread whichever thread produced
     * them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String METHOD_ID = "pharosdiagnose";

    private PharosDiagnose() {}

    public static void updateConfig(String configJson) {
        synchronized (configLock) {
            globalConfig = DiagnoseConfig.fromJson(configJson);
        }
    }

    public static void updateConfig(JSONObject jsonConfig) {
        synchronized (configLock) {
            globalConfig = DiagnoseConfig.fromJson(jsonConfig);
        }
    }

    public static void updateConfig(DiagnoseConfig config) {
        synchronized (configLock) {
            globalConfig = config;
        }
    }

    /**
     * Creates and stores an empty default config on first use, so later calls return that same
     * instance until updateConfig replaces it.
     */
    public static DiagnoseConfig getGlobalConfig() {
        synchronized (configLock) {
            if (globalConfig == null) {
                globalConfig = new DiagnoseConfig();
            }
            return globalConfig;
        }
    }

    /**
     * The engine is initialised before its default callbacks are registered.
     */
    public static void init(Context context) {
        Pharos.getInstance().internalInit(context);
        Pharos.getInstance().registerDefaultCallbacks();
    }

    public static boolean isEnabled() {
        DiagnoseConfig config = getGlobalConfig();
        return (config != null && config.isEnable());
    }

    /**
     * Gated entry point: disabled config gives code -2, and a URL outside the whitelist gives -3.
     * Both fail before anything is recorded or run.
     */
    public static void triggerDiagnose(final String url, final String requestId, final Callback<JSONObject> callback, ExecutorProxy executor) {
        final DiagnoseConfig config = getGlobalConfig();
        if (config == null) {
            notifyCallback(callback, createErrorResult(-1, "Config not initialized"));
            return;
        }

        if (!config.isEnable()) {
            notifyCallback(callback, createErrorResult(-2, "Diagnose disabled"));
            return;
        }

        if (!config.isHostInWhitelist(url)) {
            notifyCallback(callback, createErrorResult(-3, "Host not in whitelist"));
            return;
        }

        mDiagnoseTaskMap.put(requestId, url);

        // Work on a host-specific copy so the shared global config is never changed by
        // setRequestId.
        DiagnoseConfig diagnoseConfig = config.copyWithHost(url);
        diagnoseConfig.setRequestId(requestId);
        startDiagnose(diagnoseConfig, callback, executor);
    }


    /**
     * Ungated variant: skips the enable and whitelist checks and starts straight from the global
     * config, or from a DNS-only config when none is returned.
     */
    public static void startDiagnose(String url, String requestId, final Callback<JSONObject> callback, ExecutorProxy executor) {
        DiagnoseConfig config = getGlobalConfig();
        if(config == null) {
            config = new DiagnoseConfig().enable(true).dnsTest(true).traceRoute(false).httpTest(false);
        }
        final DiagnoseConfig diagnoseConfig = config.copyWithHost(url);
        diagnoseConfig.setRequestId(requestId);
        startDiagnose(diagnoseConfig, callback, executor);
    }

    public static void startDiagnose(final DiagnoseConfig config, final Callback<JSONObject> callback, ExecutorProxy executor) {
        if (config == null || TextUtils.isEmpty(config.getUrl())) {
            notifyCallback(callback, createErrorResult(-11, "Host is empty"));
            return;
        }

        // A config with every test switched off would send an empty request, so it is rejected
        // with -12 before anything is queued.
        if (!config.hasAnyTest()) {
            notifyCallback(callback, createErrorResult(-12, "No test enabled"));
            return;
        }

        // The diagnosis itself runs on the supplied executor; this method returns right after
        // queuing it.
        executor.run(new Runnable() {
            @Override
            public void run() {
                executeDiagnose(config, callback);
            }
        });
    }

    private static void executeDiagnose(DiagnoseConfig config, final Callback<JSONObject> callback) {
        String requestId = config.getRequestId();
        // An empty id is replaced with a random UUID and written back, so the request, log and map
        // all share one id.
        if (TextUtils.isEmpty(config.getRequestId())) {
            requestId = UUID.randomUUID().toString();
            config.setRequestId(requestId);
        }
        logDiagnoseStart(config);
        // The entry is stored under the domain, replacing any URL that triggerDiagnose stored
        // under the same id.
        mDiagnoseTaskMap.put(requestId, config.getDomain());

        try {
            JSONObject request = buildRequest(config);
            final String finalRequestId = requestId;
            // The callback must be registered before diagnose is called, so that a reply for this
            // id has a listener to reach handleResult.
            CallbackManager.getInstance().registerCallback(new com.netease.pharos.Callback() {
                @Override
                public void onFinish(String result) {
                    handleResult(finalRequestId, result, callback);
                }
            }, 0, requestId, request);
            Pharos.getInstance().diagnose(request.toString());
        } catch (Exception e) {
            // Any exception while building or sending the request is reported as -13, with its
            // message added.
            notifyCallback(callback, createErrorResult(-13, "Start diagnose failed: " + e.getMessage()));
        }
    }

    /**
     * Failures while building the start log are swallowed so logging can never stop a diagnosis.
     */
    private static void logDiagnoseStart(DiagnoseConfig config) {
        try {
            JSONObject logObj = new JSONObject();
            logObj.put("step", "pharos_diagnose_start");
            logObj.put("url", config.getUrl());
            logObj.put("requestId", config.getRequestId());
            logObj.put("diagnose_host",config.getDomain());
            logObj.put("start_time", System.currentTimeMillis());
            CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose_start", logObj.toString());
        } catch (Exception ignored) {}
    }

    public static String getHostByRequestId(String requestId) {
        return mDiagnoseTaskMap.get(requestId);
    }


    /**
     * Each enabled test adds its own section only when its input is non-empty. For example, with
     * DNS and traceroute on and domain example.com, the request gets "dns":{"host":"example.com"}
     * and "mtr" with "host":["example.com"].
     */
    private static JSONObject buildRequest(DiagnoseConfig config) throws Exception {
        JSONObject request = new JSONObject();
        request.put("methodId", METHOD_ID);

        request.put("requestId", config.getRequestId());
        request.put("project", config.getProject());
        request.put("area", config.getArea());
        // Flags are sent as the strings "true" and "false", not as JSON booleans.
        request.put("logopen", config.isLogOpen() ? "true" : "false");
        request.put("from", "httpdns");
        request.put("intern_use", config.isInternUse() ? "true" : "false");

        // Extras with an empty key or value are skipped. An extra whose key matches a field set
        // above replaces that field, because put overwrites.
        for (Map.Entry<String, String> extra : config.getExtras().entrySet()) {
            String key = extra.getKey();
            String val = extra.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(val)) {
                request.put(key, val);
            }
        }

        String url = config.getUrl();
        String host = config.getDomain();

        if (config.isDnsTest() && !TextUtils.isEmpty(host)) {
            JSONObject dns = new JSONObject();
            dns.put("host", host);
            request.put("dns", dns);
        }

        if (config.isTraceRoute() && !TextUtils.isEmpty(host)) {
            JSONObject mtr = new JSONObject();
            JSONArray hosts = new JSONArray();
            hosts.put(host);
            mtr.put("host", hosts);
            mtr.put("lag_pks", config.getLagPks());
            mtr.put("lag_timeout", config.getLagTimeout());
            request.put("mtr", mtr);
        }

        if (config.isHttpTest() && !TextUtils.isEmpty(url)) {
            JSONObject curl = new JSONObject();
            curl.put("url", url);
            request.put("curl_info", curl);
        }

        return request;
    }

    /**
     * Error codes here run from -14 to -16. A reply with a different methodId produces no callback
     * at all.
     */
    private static void handleResult(String requestId, String result, Callback<JSONObject> finalCallback) {
        if (TextUtils.isEmpty(result)) {
            notifyCallback(finalCallback, createErrorResult(-14, "Empty response"));
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            String methodId = json.optString("methodId");

            if (METHOD_ID.equals(methodId)) {
                String id = json.optString("requestId");
                // Removing the entry makes each id single-use, so a second reply with the same id
                // gets -15.
                String host = mDiagnoseTaskMap.remove(id);
                if (TextUtils.isEmpty(host)) {
                    notifyCallback(finalCallback, createErrorResult(-15, "Invalid requestId"));
                    return;
                }
                // The stored value is re-parsed to a domain, and the stored value itself is
                // returned as "url".
                json.put("diagnose_host",DiagnoseConfig.parseDomain(host));
                json.put("url",host);
                notifyCallback(finalCallback, json);
                return;
            }

            // no other method
        } catch (Exception e) {
            notifyCallback(finalCallback, createErrorResult(-16, "Parse response failed"));
        }
    }

    /**
     * With a null callback nothing is logged either. Otherwise a copy of the result, with "step"
     * forced to "pharos_diagnose", goes to the client log before delivery.
     */
    private static void notifyCallback(final Callback<JSONObject> callback, final JSONObject result) {
        if (callback == null) return;
        try {
            // The copy keeps the "step" change out of the object the caller receives.
            JSONObject logObj = new JSONObject(result.toString());
            if(logObj.has("step")){
                logObj.remove("step");
            }
            logObj.put("step", "pharos_diagnose");
            CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose_start", logObj.toString());
        } catch (Exception ignored) {}
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinish(result);
            }
        });
    }

    /**
     * Every failure path builds its result here, with success false, a negative code and a
     * message.
     */
    private static JSONObject createErrorResult(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", false);
            json.put("code", code);
            json.put("status", 1);
            json.put("message", msg);
        } catch (Exception ignored) {
        }
        return json;
    }
}
