/*
 * Hands out one HttpClient. A client set through setCustomHttpClient wins whenever it is present;
 * otherwise a lazily created default is built once and cached. Clearing the custom client falls
 * back to the cached default. cleanup also drops the default, so the next call builds a new one.
 */
package com.netease.ntunisdk.modules.canary.http;

import java.util.concurrent.atomic.AtomicReference;

/**
 * HTTP客户端提供者
 * 负责管理HTTP客户端的创建和配置
 */
public class HttpClientProvider {
    
    /**
     * volatile, so the double-checked creation below publishes a fully built client to other
     * threads.
     */
    private static volatile HttpClient defaultHttpClient;
    private static final AtomicReference<HttpClient> customHttpClient = new AtomicReference<>(null);
    
    private HttpClientProvider() {
        // 私有构造函数，防止实例化
        throw new UnsupportedOperationException("Utility class");
    }
    
    /**
     * 设置自定义HTTP客户端
     */
    public static void setCustomHttpClient(HttpClient client) {
        customHttpClient.set(client);
    }
    
    /**
     * 获取HTTP客户端实例
     * @return HttpClient实例，优先返回自定义实现，否则返回默认实现
     */
    public static HttpClient getHttpClient() {
        // 优先返回自定义实现
        HttpClient custom = customHttpClient.get();
        if (custom != null) {
            return custom;
        }
        // 懒加载默认实现（双重检查锁定）
        HttpClient result = defaultHttpClient;
        if (result == null) {
            synchronized (HttpClientProvider.class) {
                // Re-read under the lock so that two threads racing past the first check create
                // only one default.
                result = defaultHttpClient;
                if (result == null) {
                    defaultHttpClient = result = new AndroidHttpClient();
                }
            }
        }
        return result;
    }
    
    /**
     * 重置为默认HTTP客户端
     */
    public static void resetToDefault() {
        customHttpClient.set(null);
    }
    
    /**
     * 检查是否使用自定义HTTP客户端
     * @return 如果使用自定义客户端返回true，否则返回false
     */
    public static boolean isUsingCustomHttpClient() {
        return customHttpClient.get() != null;
    }
    
    /**
     * 清理资源
     */
    public static synchronized void cleanup() {
        customHttpClient.set(null);
        if (defaultHttpClient != null) {
            defaultHttpClient = null;
        }
    }
}
