/*
 * Chooses between the canary branch and the default branch of registered features, using per-SDK,
 * per-feature settings fetched from a server together with a product switch supplied by the
 * caller. initialize must run first: it stores the parameters and preferences, loads the last
 * cached server response into both config maps, and starts a fetch. A full fetch rebuilds only
 * serverConfigSync, which the Sync methods read under configLock; serverConfig changes only from
 * the startup cache and from single-feature updates. Each successful response body is cached in
 * SharedPreferences for the next start, and listeners are notified on the main thread. Snapshots
 * of the config are kept as log entries, which uploadLogProxy hands to a caller-supplied proxy.
 */
package com.netease.ntunisdk.modules.canary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.modules.canary.http.ApiRequest;
import com.netease.ntunisdk.modules.canary.http.ApiResponse;
import com.netease.ntunisdk.modules.canary.http.HttpCallback;
import com.netease.ntunisdk.modules.canary.http.HttpClient;
import com.netease.ntunisdk.modules.canary.http.HttpClientProvider;
import com.netease.ntunisdk.modules.canary.http.HttpMethod;
import com.netease.ntunisdk.modules.canary.http.Response;
import com.netease.ntunisdk.modules.canary.model.Feature;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.canary.model.SDKInfo;
import com.netease.ntunisdk.modules.canary.model.ServerFeatureConfig;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;
import com.netease.ntunisdk.modules.canary.utils.SignatureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 灰度控制核心类，单例实现
 * 提供SDK初始化、功能注册、执行分支选择等核心功能
 */
public class CanaryControlImpl implements ICanaryControl {
    
    /**
     * Tag passed to every LogHelper call in this class.
     */
    private static final String TAG = "CanaryControl";
    /**
     * Preference file name and keys: the cached entry holds the raw response body, and the time is
     * written beside it but never read back in this class.
     */
    private static final String PREF_NAME = "canary_control_config";
    private static final String KEY_CACHED_CONFIG = "cached_config";
    private static final String KEY_LAST_UPDATE_TIME = "last_update_time";
    
    // 单例实例
    private static volatile CanaryControlImpl instance;
    
    // 初始化参数
    private String gameId;
    /**
     * Used as the signing key when the built-in HTTP client sends a request.
     */
    private String clientKey;
    private String serverUrl;
    /**
     * Sent as part of every config request built by buildApiRequest.
     */
    private String udid;
    private String appChannel;
    /**
     * Falls back to "Android" when initialize gets no value.
     */
    private String platform; // 平台信息：Android、iOS等
    private String packageName; // 包名信息
    
    // Android特定
    private Context androidContext;
    /**
     * Null until checkAndLoadParams runs, so cacheConfig and loadCachedConfig depend on initialize
     * having run first.
     */
    private SharedPreferences preferences;
    
    // 配置存储（线程安全）
    private final Object configLock = new Object();
    
    // SDK 注册表（并发安全）
    private final Map<String, SDKInfo> sdkRegistry = new ConcurrentHashMap<>();
    
    // 服务器配置（线程安全，SDK 名称 -> 功能 key -> 配置）
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfig = new ConcurrentHashMap<>();
    /**
     * Rebuilt by every full fetch and read by the Sync methods; serverConfig is filled only from
     * the startup cache and by single-feature updates.
     */
    private final Map<String, Map<String, ServerFeatureConfig>> serverConfigSync = new ConcurrentHashMap<>();
    
    // 主线程Handler
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    // 配置更新监听器列表
    private final Set<ConfigUpdateListener> configUpdateListeners = new CopyOnWriteArraySet<>();

    // 日志队列相关
    private volatile JSONObject localLogData; // 只缓存最后一条本地数据
    /**
     * Grows by one entry per server update and is drained by uploadLogProxy, while localLogData
     * keeps at most one entry.
     */
    private final ConcurrentLinkedQueue<JSONObject> remoteLogQueue = new ConcurrentLinkedQueue<>(); // 远端数据队列
    
    // 私有构造函数
    private CanaryControlImpl() {}
    
    /**
     * 获取单例实例
     */
    protected static CanaryControlImpl getInstance() {
        // Double-checked locking: the first check skips the lock once an instance exists, and the
        // second check stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (CanaryControlImpl.class) {
                if (instance == null) {
                    instance = new CanaryControlImpl();
                }
            }
        }
        return instance;
    }
    
    /**
     * The order matters: parameters and preferences must be set before loadCachedConfig reads
     * preferences, and the cached values give features a decision while the fetch started last is
     * still pending.
     */
    @Override
    public void initialize(Context context, Map<String, String> params) {
        // 校验并加载参数
        checkAndLoadParams(context, params);
        
        // 加载缓存的配置
        loadCachedConfig();
        
        // 开始异步更新配置
        updateCanaryConfigAsync();
        
        // Logs the values as they stand after defaults for platform and packageName have been
        // applied.
        LogHelper.i(TAG, "CanaryControl initialized with gameId: " + gameId + 
                   ", platform: " + platform + ", packageName: " + packageName);
    }
    
    /**
     * 校验并加载初始化参数
     */
    private void checkAndLoadParams(Context context, Map<String, String> params) {
        // A null map is rejected before any field changes; otherwise fields are assigned before
        // the required-key check, so a call that throws still keeps the values that were present.
        if (params == null) {
            throw new IllegalArgumentException("Initialize params cannot be null");
        }
        
        // 解析参数
        gameId = params.get("gameId");
        clientKey = params.get("clientKey");
        serverUrl = params.get("serverUrl");
        udid = params.get("udid");
        appChannel = params.get("appChannel");
        
        // 校验所有必需的参数是否已传递
        String[] requiredKeys = {"gameId", "clientKey", "serverUrl", "udid", "appChannel"};
        // TextUtils.isEmpty treats an empty string like a missing key, so {"gameId": ""} fails
        // with "gameId is required".
        for (String requiredKey : requiredKeys) {
            String paramValue = params.get(requiredKey);
            if (TextUtils.isEmpty(paramValue)) {
                throw new IllegalArgumentException(requiredKey + " is required");
            }
        }
        
        // 获取其他参数
        androidContext = context.getApplicationContext();
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        
        // 获取平台信息，如果初始化参数中有指定则使用，否则默认为Android
        platform = params.get("platform");
        // For example, no "platform" key or "" gives "Android", while "iOS" is kept as given.
        if (platform == null || platform.isEmpty()) {
            platform = "Android";
        }
        
        // 获取包名信息，如果初始化参数中有指定则使用，否则从context中获取
        packageName = params.get("packageName");
        // Without a "packageName" parameter, the package name reported by the application context
        // is used instead.
        if (packageName == null || packageName.isEmpty()) {
            packageName = androidContext.getPackageName();
        }
    }
    
    /**
     * 注册 SDK
     */
    @Override
    public void registerSDK(SDKInfo sdkInfo) {
        // Keyed by SDK name, so registering the same name again replaces the earlier SDKInfo; a
        // null info or a null name is ignored without a log line.
        if (sdkInfo != null && sdkInfo.getSdkName() != null) {
            sdkRegistry.put(sdkInfo.getSdkName(), sdkInfo);
            LogHelper.i(TAG, "SDK registered: " + sdkInfo.getSdkName() + " v" + sdkInfo.getVersion());   
        }
    }
    
    /**
     * 执行功能（异步配置）
     */
    @Override
    public Object executeFeature(String sdkName, String featureKey, FeatureContext context) {
        // Returns null when the SDK is unknown, the feature is missing, or anything throws, so
        // null is also what a branch returning null looks like to the caller.
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            // 查找功能
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            // 判断执行分支（使用异步配置）
            boolean isCanary = isFeatureEnabled(sdkName, featureKey, context);
            
            // The branch comes from isFeatureEnabled, which reads serverConfig, meaning cached or
            // single-feature values rather than the latest full fetch.
            if (isCanary) {
                LogHelper.d(TAG, "Executing canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            // Any exception from the lookup, the decision or the branch itself is caught and
            // logged here.
            LogHelper.e(TAG, "Error executing feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * 执行功能（同步配置）
     */
    @Override
    public Object executeFeatureSync(String sdkName, String featureKey, FeatureContext context) {
        // Same steps as executeFeature, except the decision reads serverConfigSync through
        // isFeatureEnabledSync.
        SDKInfo sdkInfo = sdkRegistry.get(sdkName);
        if (sdkInfo == null) {
            LogHelper.w(TAG, "SDK not found: " + sdkName);
            return null;
        }
        
        try {
            // 查找功能
            Feature feature = findFeature(sdkInfo, featureKey);
            if (feature == null) {
                LogHelper.w(TAG, "Feature not found: " + sdkName + ":" + featureKey);
                return null;
            }
            
            // 判断执行分支（使用同步配置）
            boolean isCanary = isFeatureEnabledSync(sdkName, featureKey, context);
            
            if (isCanary) {
                LogHelper.d(TAG, "Executing sync canary branch for " + sdkName + ":" + featureKey);
                return feature.getCanaryBranch().execute(context);
            } else {
                LogHelper.d(TAG, "Executing sync default branch for " + sdkName + ":" + featureKey);
                return feature.getDefaultBranch().execute(context);
            }
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error executing sync feature " + sdkName + ":" + featureKey, e);
            return null;
        }
    }
    
    /**
     * 判断功能是否启用（异步配置）
     */
    @Override
    public boolean isFeatureEnabled(String sdkName, String featureKey, FeatureContext context) {
        // Reads serverConfig without taking configLock.
        return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfig);
    }
    
    /**
     * 判断功能是否启用（同步配置）
     */
    @Override
    public boolean isFeatureEnabledSync(String sdkName, String featureKey, FeatureContext context) {
        // Under configLock, so a full fetch that is rebuilding the map is never seen half done.
        synchronized (configLock) {
            return isFeatureEnabledInternal(sdkName, featureKey, context, serverConfigSync);
        }
    }
    
    /**
     * 内部方法：判断功能是否启用的统一逻辑
     */
    private boolean isFeatureEnabledInternal(String sdkName, String featureKey, FeatureContext context, 
                                           Map<String, Map<String, ServerFeatureConfig>> configMap) {
        // 1. 从入参提取产品侧开关配置
        String productSwitchEnabled = context.getProductSwitchEnabled();
        
        // 2. 检查服务器配置是否为空，如果为空，则从产品侧开关来
        if (configMap.isEmpty()) {
            // An empty map means no config at all, so only the product switch counts: "1" gives
            // true, any other non-null value gives false, and null gives false.
            if (productSwitchEnabled != null) {
                boolean enabled = "1".equals(productSwitchEnabled);
                LogHelper.d(TAG, "No server config found for " + sdkName + ":" + featureKey + 
                           ", using product switch -> " + enabled);
                return enabled;
            } else {
                LogHelper.d(TAG, "No server config and no product switch for " + sdkName + ":" + featureKey + 
                           ", using default branch");
                return false; // 默认走 default 分支
            }
        }
        
        // 3. 服务器配置不为空的情况下
        Map<String, ServerFeatureConfig> featureConfigs = configMap.get(sdkName);
        // Looks up the SDK's entry and then the feature's entry, and either may be missing.
        ServerFeatureConfig config = null;
        if (featureConfigs != null) {
            config = featureConfigs.get(featureKey);
        }
        
        // 3.1 如果服务器配置为空，判断产品侧开关是否存在
        if (config == null) {
            // A missing entry for this SDK or feature falls back to the product switch exactly as
            // an empty map does.
            if (productSwitchEnabled != null) {
                boolean enabled = "1".equals(productSwitchEnabled);
                LogHelper.d(TAG, "No server config found for " + sdkName + ":" + featureKey + 
                           ", using product switch -> " + enabled);
                return enabled;
            } else {
                LogHelper.d(TAG, "No server config and no product switch for " + sdkName + ":" + featureKey + 
                           ", using default branch");
                return false; // 默认走 default 分支
            }
        }
        
        // 3.2 如果服务器配置存在，判断该功能是否需要用产品侧配置覆盖
        if (config.shouldOverrideProductSwitch()) {
            // With the override flag set, the server's selection wins even over a product switch
            // of "1"; for example, override=true with selected=false gives false.
            boolean canaryEnabled = config.isSelectedForGrayRelease();
            LogHelper.d(TAG, "Server config overrides product switch for " + sdkName + ":" + featureKey + 
                       " -> " + canaryEnabled);
            return canaryEnabled;
        } else {
            // 不需要覆盖，产品侧配置优先（如果存在）
            if (productSwitchEnabled != null) {
                // Without override, any non-null product switch decides; for example,
                // override=false, switch "0" and selected=true give false.
                boolean productEnabled = "1".equals(productSwitchEnabled);
                LogHelper.d(TAG, "Product switch enabled, server config for " + sdkName + ":" + featureKey + 
                           " -> " + productEnabled);
                return productEnabled;
            } else {
                // 产品侧开关不存在，使用服务器配置
                boolean serverEnabled = config.isSelectedForGrayRelease();
                LogHelper.d(TAG, "No product switch set, using server config for " + sdkName + ":" + featureKey + 
                           " -> " + serverEnabled);
                // Reached only when there is a server entry, no override, and no product switch.
                return serverEnabled;
            }
        }
    }
    
    /**
     * 获取功能扩展信息（异步配置）
     */
    @Override
    public String getFeatureExtra(String sdkName, String featureKey) {
        // Extras come from serverConfig, so a full fetch does not change what this returns; null
        // means there is no entry for the SDK or feature.
        ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfig);
        return config != null ? config.getExtra() : null;
    }
    
    /**
     * 获取功能扩展信息（同步配置）
     */
    @Override
    public String getFeatureExtraSync(String sdkName, String featureKey) {
        // The lock keeps this read from running while a fetch clears and refills serverConfigSync.
        synchronized (configLock) {
            ServerFeatureConfig config = getServerFeatureConfig(sdkName, featureKey, serverConfigSync);
            return config != null ? config.getExtra() : null;
        }
    }
    
    /**
     * 异步更新灰度配置
     */
    @Override
    public void updateCanaryConfigAsync() {
        // A full fetch whose result replaces only serverConfigSync.
        fetchCanaryConfigFromServer();
    }
    
    /**
     * 异步更新指定SDK和功能的灰度配置
     * @param sdkName SDK名称
     * @param featureKey 功能key
     */
    @Override
    public void updateCanaryConfigAsync(String sdkName, String featureKey) {
        // A fetch whose result is applied to just this SDK and feature, in both maps.
        fetchCanaryConfigFromServerAndUpdate(sdkName, featureKey);
    }
    
    @Override
    public void updateParams(Map<String, String> params) {
        // A null map throws; a null or empty value leaves the current field as it is, so this
        // method can never clear a parameter.
        if (params == null) {
            throw new IllegalArgumentException("Reinitialize params cannot be null");
        }
        
        // 更新所有非空参数
        String newGameId = params.get("gameId");
        String newClientKey = params.get("clientKey");
        String newServerUrl = params.get("serverUrl");
        String newUdid = params.get("udid");
        String newAppChannel = params.get("appChannel");
        
        // The new values take effect with the next request; this method does not start a fetch or
        // touch the preferences.
        if (!TextUtils.isEmpty(newGameId)) {
            gameId = newGameId;
        }
        if (!TextUtils.isEmpty(newClientKey)) {
            clientKey = newClientKey;
        }
        if (!TextUtils.isEmpty(newServerUrl)) {
            serverUrl = newServerUrl;
        }
        if (!TextUtils.isEmpty(newUdid)) {
            udid = newUdid;
        }
        if (!TextUtils.isEmpty(newAppChannel)) {
            appChannel = newAppChannel;
        }
        
        // 更新可选参数
        String newPlatform = params.get("platform");
        // platform and packageName follow the same rule: only a non-empty value replaces the
        // current one.
        if (newPlatform != null && !newPlatform.isEmpty()) {
            platform = newPlatform;
        }
        
        String newPackageName = params.get("packageName");
        if (newPackageName != null && !newPackageName.isEmpty()) {
            packageName = newPackageName;
        }
        
        // Logs the merged values after the update.
        LogHelper.i(TAG, "Params updated: gameId=" + gameId + ", udid=" + udid + ", appChannel=" + appChannel);
    }
    
    @Override
    public void addConfigUpdateListener(ConfigUpdateListener listener) {
        // Null is ignored, and because the set ignores duplicates, adding the same listener twice
        // does not call it twice.
        if (listener != null) {
            configUpdateListeners.add(listener);
            LogHelper.d(TAG, "Config update listener added, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeConfigUpdateListener(ConfigUpdateListener listener) {
        if (listener != null) {
            // Removing a listener that was never added changes nothing.
            configUpdateListeners.remove(listener);
            LogHelper.d(TAG, "Config update listener removed, total listeners: " + configUpdateListeners.size());
        }
    }
    
    @Override
    public void removeAllConfigUpdateListeners() {
        // Clears every listener; notifications already posted iterate the set when they run, so
        // they will find it empty.
        configUpdateListeners.clear();
        LogHelper.d(TAG, "All config update listeners removed");
    }
    
    @Override
    public HttpClient getHttpClient() {
        // Whichever client HttpClientProvider currently holds, custom or built-in.
        return HttpClientProvider.getHttpClient();
    }
    
    @Override
    public void setHttpClient(HttpClient httpClient) {
        // Once a custom client is set, both fetch methods stop adding the X-Client-Sign header.
        HttpClientProvider.setCustomHttpClient(httpClient);
        LogHelper.i(TAG, "Custom HttpClient set: " + httpClient.getClass().getSimpleName());
    }
    
    @Override
    public void uploadLogProxy(Proxy<Void, String> proxy) {
            // Without a proxy, nothing is drained, so the queued entries wait for a later call.
            if (proxy == null) {
                LogHelper.w(TAG, "Upload proxy is null, cannot upload logs");
                return;
            }
            
            try {
                LogHelper.d(TAG, "Starting log upload process...");
                
                // 准备上传数据
                List<JSONObject> uploadDataList = new ArrayList<>();
                
                // 添加本地数据
                if (localLogData != null) {
                    // The single local snapshot goes first, followed by remote entries in the
                    // order they were queued.
                    uploadDataList.add(localLogData);
                }
                
                // 添加远端数据队列中的所有数据
                JSONObject remoteData;
                // poll removes each entry as it is read, so entries queued after the drain ends
                // are left for the next call.
                while ((remoteData = remoteLogQueue.poll()) != null) {
                    uploadDataList.add(remoteData);
                }
                
                // An empty list means there is no local snapshot and the queue is empty, so
                // nothing is cleared.
                if (uploadDataList.isEmpty()) {
                    LogHelper.d(TAG, "No pending logs to upload");
                    return;
                }
                
                LogHelper.i(TAG, "Uploading " + uploadDataList.size() + " log entries");
                
                // 逐个上传数据
                for (JSONObject logData : uploadDataList) {
                    // Each entry is sent on its own, so a failure is logged and the loop goes on
                    // to the next one.
                    try {
                        // Entries without a "step" field are logged as "unknown"; entries built
                        // here carry "canary_local" or "canary_remote".
                        String step = logData.optString("step", "unknown");
                        String logDataString = logData.toString();
                        
                        LogHelper.d(TAG, "Uploading log data: " + step + " -> " + logDataString);

                        // The proxy receives the entry serialized as a JSON string.
                        proxy.exec(logDataString);
                        LogHelper.d(TAG, "Successfully uploaded " + step + " log data");
                    } catch (Exception e) {
                        LogHelper.e(TAG, "Failed to upload log data", e);
                    }
                }
                
                // 清理本地数据
                localLogData = null;
                // By this point the local snapshot has been cleared, so it is uploaded at most
                // once per load.
                LogHelper.i(TAG, "Log upload process completed");
                
            } catch (Exception e) {
                // Catches failures outside the per-entry loop, such as building the list.
                LogHelper.e(TAG, "Error during log upload process", e);
            }

    }
    
    /**
     * 从服务器获取灰度配置
     */
    private void fetchCanaryConfigFromServer() {
        try {
            // Sends the whole registry and, on success, rebuilds serverConfigSync, caches the body
            // and notifies listeners.
            LogHelper.d(TAG, "Fetching canary config from server...");
            
            // 构建请求参数
            ApiRequest request = buildApiRequest();
            // buildApiRequest returns null only when building threw; listeners are told, and no
            // request is sent.
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");
                notifyConfigUpdateFailed("Failed to build API request");
                return;
            }
            
            // 构建请求URL
            String apiUrl = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "get_sdk_config_info";
            
            // The URL appends "get_sdk_config_info" with a single slash, so both "a/b" and "a/b/"
            // become "a/b/get_sdk_config_info".
            Map<String, String> headers = new HashMap<>();

            // 生成sign用于header
            String requestBody = request.toJsonString();


            // The signature is computed from clientKey, the method, the URL and the exact
            // requestBody string, so that body must be the one sent; a custom client gets no
            // signature header.
            if (!HttpClientProvider.isUsingCustomHttpClient()) {
                String sign = SignatureUtils.hmacSHA256Signature(clientKey, HttpMethod.POST.toString(), apiUrl, requestBody);
                headers.put("X-Client-Sign", sign);
            }
           
            // 发送请求
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, apiUrl, headers, requestBody,
                new HttpCallback() {
                    @Override
                    public void onFinish(Response response) {
                        // Handles the response the client hands back through the callback.
                        LogHelper.i(TAG, "Response received: " + response);
                        // A null response is treated as a network failure and reported as "Network
                        // error".
                        if (response != null) {
                            ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());
                            // Only a response that parses as success updates serverConfigSync, is
                            // cached and triggers notifyConfigUpdated, so the cache holds only
                            // bodies that parsed as success.
                            if (apiResponse.isSuccess()) {
                                // 只更新serverConfigSync，获取到请求结果后立刻生效
                                updateServerConfigSyncOnly(apiResponse);
                                // 认为配置解析成功后才会缓存到sp
                                cacheConfig(response.getBody());
                                // 通知监听器配置已更新
                                notifyConfigUpdated();
                                LogHelper.i(TAG, "Canary config cached successfully, serverConfigSync updated immediately");
                            } else {
                                // The code, subcode and status are put into the message passed to
                                // listeners.
                                String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                       " subcode=" + apiResponse.getSubcode() + 
                                       " status=" + apiResponse.getStatus();
                                LogHelper.w(TAG, errorMsg);
                                // 通知监听器配置更新失败
                                notifyConfigUpdateFailed(errorMsg);
                            }
                        } else {
                            // No response object came back.
                            LogHelper.w(TAG, "Failed to get response from server");
                            LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                            // 通知监听器配置更新失败
                            notifyConfigUpdateFailed("Network error");
                        }
                    }
                });
            
        } catch (Exception e) {
            // Covers failures while building, signing or sending; failures reported through the
            // callback are handled inside onFinish.
            LogHelper.e(TAG, "Error fetching canary config", e);
            // 通知监听器配置更新失败
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * 构建API请求参数
     */
    private ApiRequest buildApiRequest() {
        // The request describes this device and every SDK currently in the registry.
        try {
            ApiRequest request = new ApiRequest();
            request.setUdid(udid);
            request.setPlatform(platform);
            request.setApp_channel(appChannel);
            request.setPackageName(packageName);

            
            // 构建sdk_set
            Map<String, ApiRequest.SdkConfig> sdkSet = new HashMap<>();
            // Only SDKs registered before this call are listed, so SDKs registered after
            // initialize are left out of its first fetch.
            for (Map.Entry<String, SDKInfo> entry : sdkRegistry.entrySet()) {
                SDKInfo sdkInfo = entry.getValue();
                
                // 获取该SDK下所有注册的功能key
                List<String> functionKeys = new ArrayList<>();
                // Lists the key of each registered feature of the SDK, in order.
                for (Feature feature : sdkInfo.getFeatures()) {
                    functionKeys.add(feature.getFeatureKey());
                }
                
                // 创建SdkConfig对象
                ApiRequest.SdkConfig sdkConfig = new ApiRequest.SdkConfig(
                    sdkInfo.getVersion(),
                    functionKeys
                );
                
                // Keyed by the registry key, which is the SDK name used at registration.
                sdkSet.put(entry.getKey(), sdkConfig);
            }
            request.setSdk_set(sdkSet);
            
            return request;
            
        } catch (Exception e) {
            LogHelper.e(TAG, "Error building API request", e);
            // A null return makes the callers report "Failed to build API request".
            return null;
        }
    }
    
    /**
     * 更新本地配置
     */
    private void updateLocalConfig(ApiResponse response) {
        // A success response without result_set leaves both maps as they were.
        if (response.getResult_set() == null) {
            return;
        }
        
        // Both maps are cleared and refilled inside the lock, so a Sync reader never sees them
        // half rebuilt.
        synchronized (configLock) {
            // 清空旧配置
            serverConfig.clear();
            serverConfigSync.clear();
            
            // 解析新配置：SDK名称 -> 功能名称 -> 配置
            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                String sdkName = sdkEntry.getKey();

                // Each map gets its own inner HashMap, so a later change to one map's inner map
                // does not show in the other.
                Map<String, ServerFeatureConfig> featureConfigs = new HashMap<>();
                Map<String, ServerFeatureConfig> featureConfigsSync = new HashMap<>();

                // 展开二级map，获取功能名称和配置
                for (Map.Entry<String, ApiResponse.FunctionConfig> functionEntry : sdkEntry.getValue().entrySet()) {
                    String functionKey = functionEntry.getKey();
                    ApiResponse.FunctionConfig functionConfig = functionEntry.getValue();
                    
                    ServerFeatureConfig featureConfig = new ServerFeatureConfig(
                        functionConfig.getExtra(),
                        functionConfig.shouldOverrideProductSwitch(),
                        functionConfig.isSelectedForGrayRelease()
                    );

                    // The same ServerFeatureConfig object goes into both inner maps.
                    featureConfigs.put(functionKey, featureConfig);
                    featureConfigsSync.put(functionKey, featureConfig);
                }
                
                // 将功能配置map放入SDK名称map
                serverConfig.put(sdkName, featureConfigs);
                serverConfigSync.put(sdkName, featureConfigsSync);
            }
        }
        
        // Counts the SDKs in serverConfig after the rebuild.
        LogHelper.d(TAG, "Local config updated with " + serverConfig.size() + " SDKs (both serverConfig and serverConfigSync)");
    }
    
    /**
     * 只更新serverConfigSync配置，让服务器配置立刻生效
     */
    private void updateServerConfigSyncOnly(ApiResponse response) {
        // As in updateLocalConfig, a missing result_set keeps the current serverConfigSync.
        if (response.getResult_set() == null) {
            return;
        }
        
        // Only serverConfigSync is replaced; serverConfig keeps its startup or single-feature
        // values.
        synchronized (configLock) {
            // 清空旧的serverConfigSync配置，确保与最新获取数据同步
            serverConfigSync.clear();
            
            // 解析新配置：SDK名称 -> 功能名称 -> 配置
            for (Map.Entry<String, Map<String, ApiResponse.FunctionConfig>> sdkEntry : response.getResult_set().entrySet()) {
                // SDKs missing from the response drop out entirely, since the map was cleared
                // first.
                String sdkName = sdkEntry.getKey();

                // Holds the rebuilt entries for one SDK.
                Map<String, ServerFeatureConfig> featureConfigsSync = new HashMap<>();
                
                // 展开二级map，获取功能名称和配置
                for (Map.Entry<String, ApiResponse.FunctionConfig> functionEntry : sdkEntry.getValue().entrySet()) {
                    String functionKey = functionEntry.getKey();
                    ApiResponse.FunctionConfig functionConfig = functionEntry.getValue();
                    
                    ServerFeatureConfig featureConfig = new ServerFeatureConfig(
                        functionConfig.getExtra(),
                        functionConfig.shouldOverrideProductSwitch(),
                        functionConfig.isSelectedForGrayRelease()
                    );

                    // A repeated key in the response would overwrite the earlier entry, so the
                    // last one wins.
                    featureConfigsSync.put(functionKey, featureConfig);
                }
                
                // 将功能配置map放入SDK名称map
                serverConfigSync.put(sdkName, featureConfigsSync);
            }
            // The snapshot is queued while the lock is still held, so it matches the map just
            // built.
            collectRemoteLogData(serverConfigSync);
        }
        
        // Counts the SDKs after the rebuild.
        LogHelper.d(TAG, "ServerConfigSync updated with " + serverConfigSync.size() + " SDKs");
    }
    
    /**
     * 缓存配置到本地
     */
    private void cacheConfig(String configJson) {
        // apply writes in the background, storing the raw body that loadCachedConfig parses at the
        // next start.
        try {
            preferences.edit()
                      .putString(KEY_CACHED_CONFIG, configJson)
                      .putLong(KEY_LAST_UPDATE_TIME, System.currentTimeMillis())
                      .apply();
            
            LogHelper.d(TAG, "Config cached locally");
            
        } catch (Exception e) {
            // A failure to write is only logged, so the maps already updated stay in effect.
            LogHelper.e(TAG, "Error caching config", e);
        }
    }
    
    /**
     * 加载缓存的配置
     */
    private void loadCachedConfig() {
        try {
            // Returns null until a successful response has been cached.
            String cachedConfig = preferences.getString(KEY_CACHED_CONFIG, null);
            if (cachedConfig != null) {
                ApiResponse response = ApiResponse.fromJsonString(cachedConfig);
                // A cached body that does not parse as success is ignored, leaving both maps
                // empty, so decisions fall back to the product switch.
                if (response.isSuccess()) {
                    // Fills both maps from the cache, then takes the local snapshot of
                    // serverConfig for uploadLogProxy.
                    updateLocalConfig(response);
                    // 在启动逻辑中加载本地数据
                    collectLocalLogData();
                    LogHelper.i(TAG, "Loaded cached config as fallback");
                } else {
                    LogHelper.w(TAG, "Cached config is invalid");
                }
            } else {
                LogHelper.d(TAG, "No cached config found");
            }
        } catch (Exception e) {
            // A parse or read error leaves the maps as they were before this call.
            LogHelper.e(TAG, "Error loading cached config", e);
        }
    }
    
    /**
     * 获取功能配置
     */
    private ServerFeatureConfig getServerFeatureConfig(String sdkName, String featureKey, Map<String, Map<String, ServerFeatureConfig>> configMap) {
        // Returns null when either the SDK or the feature has no entry in the given map.
        Map<String, ServerFeatureConfig> featureConfigs = configMap.get(sdkName);
        if (featureConfigs != null) {
            return featureConfigs.get(featureKey);
        }
        return null;
    }
    
    /**
     * 查找功能
     */
    private Feature findFeature(SDKInfo sdkInfo, String featureKey) {
        // A linear scan where the first feature with an equal key wins, so duplicate keys resolve
        // to the earliest one in the list.
        for (Feature feature : sdkInfo.getFeatures()) {
            if (featureKey.equals(feature.getFeatureKey())) {
                return feature;
            }
        }
        return null;
    }
    
    /**
     * 通知配置已更新
     */
    private void notifyConfigUpdated() {
        // Nothing is posted when there are no listeners; otherwise the set is iterated on the main
        // thread when the runnable runs, not when it is posted.
        if (!configUpdateListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Each listener is called inside its own try, so one that throws does not stop
                    // the others.
                    for (ConfigUpdateListener listener : configUpdateListeners) {
                        try {
                            listener.onConfigUpdated();
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Error notifying config update listener", e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * 通知配置更新失败
     */
    private void notifyConfigUpdateFailed(final String error) {
        // Same posting rule as notifyConfigUpdated, passing the error message to each listener.
        if (!configUpdateListeners.isEmpty()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Iterates a copy-on-write set, so listeners may add or remove themselves
                    // during the callback.
                    for (ConfigUpdateListener listener : configUpdateListeners) {
                        try {
                            listener.onConfigUpdateFailed(error);
                        } catch (Exception e) {
                            LogHelper.e(TAG, "Error notifying config update failure listener", e);
                        }
                    }
                }
            });
        }
    }
    
    /**
     * 从服务器获取指定SDK和功能的灰度配置并立即更新
     * @param sdkName SDK名称
     * @param featureKey 功能key
     */
    private void fetchCanaryConfigFromServerAndUpdate(final String sdkName, final String featureKey) {
        // Sends the same full request as fetchCanaryConfigFromServer but applies only one SDK and
        // feature from the response.
        try {
            LogHelper.d(TAG, "Fetching canary config for " + sdkName + ":" + featureKey + " and updating immediately...");
            
            // 构建请求参数
            ApiRequest request = buildApiRequest();
            // Same failure report as the full fetch when building threw.
            if (request == null) {
                LogHelper.w(TAG, "Failed to build API request");

                // 通知监听器配置更新失败
                notifyConfigUpdateFailed("Failed to build API request");

                return;
            }
            
            // 构建请求URL
            String apiUrl = serverUrl + (serverUrl.endsWith("/") ? "" : "/") + "get_sdk_config_info";
            
            // Headers and signing follow the same rules as the full fetch.
            Map<String, String> headers = new HashMap<>();
            // 生成sign用于header
            String requestBody = request.toJsonString();


            // A custom client gets no signature header.
            if (!HttpClientProvider.isUsingCustomHttpClient()) {
                String sign = SignatureUtils.hmacSHA256Signature(clientKey, HttpMethod.POST.toString(), apiUrl, requestBody);
                headers.put("X-Client-Sign", sign);
            }

            
            // 发送请求
            HttpClientProvider.getHttpClient().requestWithBody(HttpMethod.POST, apiUrl, headers, requestBody,
                new HttpCallback() {
                    @Override
                    public void onFinish(Response response) {
                        // The SDK and feature names are final, so the callback can log them and
                        // pass them on.
                        LogHelper.i(TAG, "Response received for " + sdkName + ":" + featureKey + " -> " + response);
                        if (response != null) {
                            ApiResponse apiResponse = ApiResponse.fromJsonString(response.getBody());
                            // Only the one entry is applied now, but the whole body is cached, so
                            // every entry in it is loaded at the next start.
                            if (apiResponse.isSuccess()) {
                                // 立即更新指定SDK和功能的配置
                                updateSpecificConfig(apiResponse, sdkName, featureKey);
                                // 缓存配置到本地
                                cacheConfig(response.getBody());
                                // 通知监听器配置已更新
                                notifyConfigUpdated();
                                LogHelper.i(TAG, "Canary config for " + sdkName + ":" + featureKey + " updated immediately");
                            } else {
                                // Error reporting matches the full fetch.
                                String errorMsg = "Server returned error: code=" + apiResponse.getCode() + 
                                       " subcode=" + apiResponse.getSubcode() + 
                                       " status=" + apiResponse.getStatus();
                                LogHelper.w(TAG, errorMsg);
                                // 通知监听器配置更新失败
                                notifyConfigUpdateFailed(errorMsg);
                            }
                        } else {
                            // A null response is reported as "Network error".
                            LogHelper.w(TAG, "Failed to get response from server for " + sdkName + ":" + featureKey);
                            LogHelper.e(TAG, "Response is null - possible network timeout or connection failure");
                            // 通知监听器配置更新失败
                            notifyConfigUpdateFailed("Network error");
                        }
                    }
                });
            
        } catch (Exception e) {
            // Covers exceptions before the request is handed to the client.
            LogHelper.e(TAG, "Error fetching canary config for " + sdkName + ":" + featureKey, e);
            // 通知监听器配置更新失败
            notifyConfigUpdateFailed("Exception: " + e.getMessage());
        }
    }
    
    /**
     * 更新指定SDK和功能的配置
     */
    private void updateSpecificConfig(ApiResponse response, final String sdkName, final String featureKey) {
        // Without result_set, neither map changes and no log snapshot is queued.
        if (response.getResult_set() == null) {
            return;
        }
        
        // Both maps are written and snapshotted under the lock, so Sync readers see the entry
        // change in one step.
        synchronized (configLock) {
            // 只更新指定SDK和功能的配置
            Map<String, ApiResponse.FunctionConfig> sdkEntry = response.getResult_set().get(sdkName);
            // When the response has no entry for this SDK or feature, only a warning is logged and
            // both maps keep their old values.
            if (sdkEntry != null) {
                ApiResponse.FunctionConfig functionConfig = sdkEntry.get(featureKey);
                if (functionConfig != null) {
                    // One ServerFeatureConfig object is stored in both maps.
                    ServerFeatureConfig featureConfig = new ServerFeatureConfig(
                        functionConfig.getExtra(),
                        functionConfig.shouldOverrideProductSwitch(),
                        functionConfig.isSelectedForGrayRelease()
                    );
                    
                    // 获取或创建SDK层级的Map（异步配置）
                    Map<String, ServerFeatureConfig> featureConfigs = serverConfig.get(sdkName);
                    // Creates the SDK's inner map when serverConfig has none yet, for example
                    // after an empty cache.
                    if (featureConfigs == null) {
                        featureConfigs = new HashMap<>();
                        serverConfig.put(sdkName, featureConfigs);
                    }
                    featureConfigs.put(featureKey, featureConfig);
                    
                    // 获取或创建SDK层级的Map（同步配置）
                    Map<String, ServerFeatureConfig> featureConfigsSync = serverConfigSync.get(sdkName);
                    // Does the same for serverConfigSync, whose inner maps are separate objects.
                    if (featureConfigsSync == null) {
                        featureConfigsSync = new HashMap<>();
                        serverConfigSync.put(sdkName, featureConfigsSync);
                    }
                    featureConfigsSync.put(featureKey, featureConfig);
                    
                    LogHelper.i(TAG, "Updated config for " + sdkName + ":" + featureKey + 
                               " - enabled: " + functionConfig.isSelectedForGrayRelease() + 
                               ", override: " + functionConfig.shouldOverrideProductSwitch());
                } else {
                    // The SDK is in the response, but this feature key is not.
                    LogHelper.w(TAG, "No config found for feature " + featureKey + " in response");
                }
            } else {
                // The response has no entry for this SDK.
                LogHelper.w(TAG, "No config found for SDK " + sdkName + " in response");
            }
            // A remote snapshot is queued even when no entry changed.
            collectRemoteLogData(serverConfigSync);
        }
    }
    
    /**
     * 在启动逻辑中读取本地数据
     */
    private void collectLocalLogData() {
        // Builds the "canary_local" entry from serverConfig and keeps only the newest one.
        try {
            // 构建本地日志数据
            JSONObject logData = new JSONObject();
            // uploadLogProxy reads this "step" field to label the upload.
            logData.put("step", "canary_local");
            
            // 构建config JSON - serverConfig就是SDK名称 -> 功能名称 -> 配置
            JSONObject configJson = new JSONObject();
            
            // Reads serverConfig under the lock, so a concurrent single-feature update cannot
            // change it partway through.
            synchronized (configLock) {
                for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : serverConfig.entrySet()) {
                    String sdkName = sdkEntry.getKey();
                    Map<String, ServerFeatureConfig> featureConfigs = sdkEntry.getValue();
                    
                    if (featureConfigs != null) {
                        JSONObject sdkConfig = new JSONObject();
                        
                        for (Map.Entry<String, ServerFeatureConfig> functionEntry : featureConfigs.entrySet()) {
                            String functionKey = functionEntry.getKey();
                            ServerFeatureConfig config = functionEntry.getValue();
                            
                            if (config != null) {
                                JSONObject functionConfig = new JSONObject();
                                // "enabled" holds the gray-release selection and "overlay" holds
                                // the override flag.
                                functionConfig.put("enabled", config.isSelectedForGrayRelease());
                                functionConfig.put("overlay", config.shouldOverrideProductSwitch());
                                sdkConfig.put(functionKey, functionConfig);
                            }
                        }
                        
                        // SDKs whose entries are all null are left out of "config".
                        if (sdkConfig.length() > 0) {
                            configJson.put(sdkName, sdkConfig);
                        }
                    }
                }
            }
            
            logData.put("config", configJson);
            
            // 保存本地数据（只保存最后一条）
            localLogData = logData;
            // Replaces any earlier local snapshot.
            LogHelper.d(TAG, "Local log data collected for canary_local: " + logData.toString());
            
        } catch (Exception e) {
            // A JSON or iteration error leaves the previous localLogData in place.
            LogHelper.e(TAG, "Error collecting local log data", e);
        }
    }
    
    /**
     * 在更新远端数据时写入远端数据
     */
    private void collectRemoteLogData(Map<String, Map<String, ServerFeatureConfig>> configMap) {
        // Builds a "canary_remote" entry from the given map; both callers hold configLock while
        // calling it.
        try {
            // 构建远端日志数据
            JSONObject logData = new JSONObject();
            logData.put("step", "canary_remote");
            
            // 构建config JSON - configMap就是SDK名称 -> 功能名称 -> 配置
            JSONObject configJson = new JSONObject();
            
            // The same shape as collectLocalLogData: SDK name, then feature key, then enabled and
            // overlay.
            for (Map.Entry<String, Map<String, ServerFeatureConfig>> sdkEntry : configMap.entrySet()) {
                String sdkName = sdkEntry.getKey();
                Map<String, ServerFeatureConfig> featureConfigs = sdkEntry.getValue();
                
                if (featureConfigs != null) {
                    JSONObject sdkConfig = new JSONObject();
                    
                    for (Map.Entry<String, ServerFeatureConfig> functionEntry : featureConfigs.entrySet()) {
                        String functionKey = functionEntry.getKey();
                        ServerFeatureConfig config = functionEntry.getValue();
                        
                        if (config != null) {
                            JSONObject functionConfig = new JSONObject();
                            functionConfig.put("enabled", config.isSelectedForGrayRelease());
                            functionConfig.put("overlay", config.shouldOverrideProductSwitch());
                            sdkConfig.put(functionKey, functionConfig);
                        }
                    }
                    
                    if (sdkConfig.length() > 0) {
                        configJson.put(sdkName, sdkConfig);
                    }
                }
            }
            
            // An empty map still yields an entry, with an empty "config" object.
            logData.put("config", configJson);
            
            // 保存远端数据到队列（需要累积）
            remoteLogQueue.offer(logData);
            // The entry has been appended to the queue and waits for the next uploadLogProxy call.
            LogHelper.d(TAG, "Remote log data collected for canary_remote: " + logData.toString());
            
        } catch (Exception e) {
            // If building fails, nothing is queued for this update.
            LogHelper.e(TAG, "Error collecting remote log data", e);
        }
    }

}
