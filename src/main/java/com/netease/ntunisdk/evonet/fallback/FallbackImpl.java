/*
 * Fetches a per-app fallback list once per FallbackImpl instance and loads it into the domain
 * registry held by SDKContext. getFallbackList downloads a JSON object whose keys are domain names
 * and whose values carry IP addresses, acceleration domains, fallback domains and speed-test
 * settings. Each value is handed to parseFallbackItem, which adds those entries to the DomainInfo
 * from SDKContext.getOrCreateDomain. A JSON parse error stops the loop, and entries already
 * applied stay in place.
 */
package com.netease.ntunisdk.evonet.fallback;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.CommonNet;
import com.netease.ntunisdk.evonet.NetConfig;
import com.netease.ntunisdk.evonet.Response;
import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.core.DomainInfo;
import com.netease.ntunisdk.evonet.core.SDKContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FallbackImpl {
    /**
     * Once set, it stays true for the life of the instance; nothing here resets it.
     */
    private AtomicBoolean hasFallback;

    public FallbackImpl() {
        hasFallback = new AtomicBoolean(false);
    }


    /**
     * synchronized so concurrent callers run one at a time; the second one sees the flag and
     * returns without a request.
     */
    public synchronized void getFallbackList(String appKey) {
        if (hasFallback.get()) {
            Logger.d("has fetch server list");
            return;
        }
        // Set before the request, so a failed fetch or an empty body is never retried by this
        // instance.
        hasFallback.set(true);

        String fallbackDomain = SDKContext.getInstance().getFallbackUrl();
        if (TextUtils.isEmpty(fallbackDomain)) {
            // Built from appKey by string concatenation, so a null appKey puts "null" into the
            // path.
            fallbackDomain = "https://fallback-list.example/" + appKey + ".list";
            Logger.d("fallback url is empty, use default fallback url:" + fallbackDomain);
        }
        Logger.d("fetch server list from:" + fallbackDomain);

        NetConfig netConfig = new NetConfig(0, 0).setCacheMode(1);
        Response response = CommonNet.getInstance().get(fallbackDomain, new HashMap<>(), netConfig);
        Logger.i("result:" + response.httpBody);
        // A null body ends the call silently, with the flag still set.
        if (response.httpBody == null)
            return;
        try {
            // The top level must be a JSON object; any other shape throws JSONException, which the
            // catch below handles.
            JSONObject allObj = new JSONObject(response.httpBody);

            String key;
            Iterator<String> it = allObj.keys();
            while (it.hasNext()) {
                key = it.next();
                if (TextUtils.isEmpty(key))
                    continue;

                JSONObject jsonObject = allObj.optJSONObject(key);
                // Keys whose value is not an object are skipped; for example, "a": [1] is ignored.
                if (jsonObject == null)
                    continue;
                
                // 创建或获取域名信息对象
                DomainInfo domainInfo = SDKContext.getInstance().getOrCreateDomain(key);
                
                // 解析 fallback_item，填充域名信息
                parseFallbackItem(domainInfo, jsonObject);
                
                Logger.d("ip:" + domainInfo.toString());
            }
        } catch (JSONException e) {
            // An exception ends the whole loop, so entries after the failing one are not
            // processed.
            Logger.logStackTrace(e);
        }
    }
    
    /**
     * 解析 fallback_item 数据，填充 DomainInfo 对象
     * 
     * @param domainInfo 目标域名信息对象
     * @param fallbackItem fallback_item JSON 节点
     */
    public void parseFallbackItem(DomainInfo domainInfo, JSONObject fallbackItem) {
        // 解析 ip_addresses 数组
        JSONArray ipAddressesArray = fallbackItem.optJSONArray("ip_addresses");
        // Each array is optional; a missing field or one that is not an array is skipped.
        if (ipAddressesArray != null) {
            for (int i = 0; i < ipAddressesArray.length(); i++) {
                // optString turns non-string elements into strings and passes them on without
                // filtering.
                String ipAddress = ipAddressesArray.optString(i);
                // Every address from this list gets the same type tag, "anycast_ip".
                domainInfo.addIpAddress(ipAddress, "anycast_ip");
            }
        }
        
        // 解析 domain_addr 数组
        JSONArray domainAddrArray = fallbackItem.optJSONArray("domain_addr");
        if (domainAddrArray != null) {
            for (int i = 0; i < domainAddrArray.length(); i++) {
                String domainAddr = domainAddrArray.optString(i);
                domainInfo.addFallbackAccDomain(domainAddr);
            }
        }
        
        // 解析 fallback_domain 数组
        JSONArray fallbackDomainArray = fallbackItem.optJSONArray("fallback_domain");
        if (fallbackDomainArray != null) {
            for (int i = 0; i < fallbackDomainArray.length(); i++) {
                String fallbackDomain = fallbackDomainArray.optString(i);
                domainInfo.addFallbackDomain(fallbackDomain);
            }
        }
        
        // 解析 url 字段（用于测速）
        String url = fallbackItem.optString("url", null);
        if (!TextUtils.isEmpty(url)) {
            domainInfo.setTestUrl(url);
        }

        // 解析 response 字段
        String response = fallbackItem.optString("response", null);
        if (!TextUtils.isEmpty(response)) {
            domainInfo.setTestResponse(response);
        }

        // 校验测速配置有效性
        if (domainInfo.supportSpeedTest()) {
            Logger.i(String.format("[%s] 支持测速: url=%s, response=%s", 
                domainInfo.getDomain(), url, response));
        } else {
            Logger.d(String.format("[%s] 不支持测速（缺少 url 或 response）", 
                domainInfo.getDomain()));
        }
    }
}
