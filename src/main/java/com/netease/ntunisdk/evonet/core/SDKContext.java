/*
 * Keeps process-wide SDK state in one lazily created instance: the application context, game ID,
 * publish area, debug flag, main-thread handler, fallback URL, client log proxy and diagnose
 * settings. Its cache maps a bare host to one shared DomainInfo, so lookups given a full http or
 * https URL are first reduced to the host. The game ID and publish area stay null and 0 until init
 * runs.
 */
package com.netease.ntunisdk.evonet.core;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.netease.ntunisdk.evonet.Proxy;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;

import java.util.concurrent.ConcurrentHashMap;

/**
 * SDKContext - 全局单例，管理 Context、域名缓存及 SDK 环境状态
 */
public class SDKContext {
    private static SDKContext instance;
    private Context mContext;
    private String jfGameId;
    private int mPublishArea;
    private boolean isDebug;
    /**
     * True until init replaces it with the value from Utils.hasUseUniSDK.
     */
    boolean hasUseUniSDK = true;
    /**
     * Bound to the main looper, so postUIRunnable runs its tasks on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private String fallbackUrl;
    private Proxy<Void, String> mClientLogProxy;
    private DiagnoseConfig diagnoseConfig;

    private final ConcurrentHashMap<String, DomainInfo> domainCache = new ConcurrentHashMap<>();

    private SDKContext() {

    }

    public static SDKContext getInstance() {
        if (instance == null) {
            synchronized (SDKContext.class) {
                if (instance == null) {
                    instance = new SDKContext();
                }
            }
        }

        return instance;
    }

    public void init(Context context, String jfGameId, int publishArea, boolean debug) {
        this.jfGameId = jfGameId;
        this.isDebug = debug;
        this.hasUseUniSDK = Utils.hasUseUniSDK();
        Logger.setDebug(debug);

        // An Activity is replaced by its application context so the singleton does not keep the
        // Activity alive.
        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }

        mPublishArea = publishArea;
    }

    public void setContext(Context context) {
        // Only fills in a missing context; unlike init, it never replaces one already set.
        if (mContext != null) {
            return;
        }

        if (context instanceof Activity) {
            mContext = context.getApplicationContext();
        } else {
            mContext = context;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public int getPublishArea() {
        return mPublishArea;
    }

    public String getJfGameId() {
        return jfGameId;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void postUIRunnable(Runnable runnable) {
        mHandler.post(runnable);
    }

    public boolean hasUseUniSDK() {
        return hasUseUniSDK;
    }

    /**
     * 获取或创建指定域名的 DomainInfo（原子操作）
     */
    public DomainInfo getOrCreateDomain(@NonNull String domain) {
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            domain = Uri.parse(domain).getHost();
        }
        DomainInfo existing = domainCache.get(domain);
        if (existing != null) {
            return existing;
        }
        DomainInfo newInfo = new DomainInfo(domain);
        // putIfAbsent: 原子操作，如果key已存在则返回旧值，否则插入新值并返回null
        DomainInfo old = domainCache.putIfAbsent(domain, newInfo);
        // If another thread inserted first, its entry wins and newInfo is dropped, so all callers
        // share one DomainInfo per host.
        return old != null ? old : newInfo;
    }

    /**
     * 获取指定域名的 DomainInfo（可能为 null）
     */
    public DomainInfo getDomainInfo(String domain) {
        // Null in gives null out; unlike getOrCreateDomain, this never adds an entry.
        if (domain == null) {
            return null;
        }
        if (domain.startsWith("https://") || domain.startsWith("http://")) {
            domain = Uri.parse(domain).getHost();
        }
        return domainCache.get(domain);
    }

    public DomainInfo putDomainIfAbsent(String domain, DomainInfo newInfo) {
        // Uses the key exactly as given, without reducing a URL to its host, and returns the
        // existing entry, or null if newInfo was stored.
        return domainCache.putIfAbsent(domain, newInfo);
    }

    public String getFallbackUrl() {
        return fallbackUrl;
    }

    public void setFallbackUrl(String fallbackUrl) {
        this.fallbackUrl = fallbackUrl;
    }

    public Proxy<Void, String> getClientLogProxy() {
        return mClientLogProxy;
    }

    public void setClientLogProxy(Proxy<Void, String> clientLogProxy) {
        // A null proxy is ignored, so an earlier proxy stays in place.
        if (clientLogProxy == null)
            return;
        mClientLogProxy = clientLogProxy;
    }

    public DiagnoseConfig getDiagnoseConfig() {
        // Returns null whenever diagnose is unsupported, even if a config was set earlier.
        if (!Utils.isSupportDiagnose())
            return null;

        return diagnoseConfig;
    }

    public void setDiagnoseConfig(String config) {
        if (!Utils.isSupportDiagnose())
            return;

        // Empty input keeps the current config; otherwise the parsed config replaces it and is
        // pushed at once with area and project filled in.
        if (TextUtils.isEmpty(config))
            return;

        diagnoseConfig = DiagnoseConfig.fromJson(config);
        updateDiagnoseConfig();
    }

    public void updateDiagnoseConfig() {
        if (!Utils.isSupportDiagnose())
            return;

        // With no config yet, a default one is created; then the area (the publish area as a
        // decimal string, e.g. 2 becomes "2") and the project (the game ID) are set before it goes
        // to PharosDiagnose.
        if (diagnoseConfig == null) {
            diagnoseConfig = new DiagnoseConfig();
        }
        diagnoseConfig.setArea(String.valueOf(mPublishArea));
        diagnoseConfig.setProject(jfGameId);
        PharosDiagnose.updateConfig(diagnoseConfig);
    }
}
