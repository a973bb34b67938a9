/*
 * Holds one API request's fields and renders them two ways. toJsonString builds the request body
 * with sdk_set as a nested object. toSignParams builds a flat map for signing, in which sdk_set is
 * that same object serialized to a string. Both skip null fields and a null or empty sdk_set, so
 * the body and the signing input carry the same keys. Each SdkConfig supplies its own JSON through
 * toJson, which both renderers call once per map entry.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API请求数据结构
 */
public class ApiRequest {
    // 基础字段
    private String udid;
    private String platform;
    private String app_channel;
    private String packagename;
    
    // 模块专属的API字段
    private Map<String, SdkConfig> sdk_set;

    // 构造函数
    public ApiRequest() {}

    // extra 参数不会被保存
    public ApiRequest(String udid, String platform, String app_channel, String packagename, String extra, Map<String, SdkConfig> sdk_set) {
        this.udid = udid;
        this.platform = platform;
        this.app_channel = app_channel;
        this.packagename = packagename;
        // The map is kept by reference, so later changes the caller makes to it show up in both
        // renderers.
        this.sdk_set = sdk_set;
    }

    /**
     * 将对象转换为JSON字符串（用于发送请求）
     * @return JSON字符串格式
     */
    public String toJsonString() {
        try {
            JSONObject json = new JSONObject();
            
            if (udid != null) {
                json.put("udid", udid);
            }
            if (platform != null) {
                json.put("platform", platform);
            }
            if (app_channel != null) {
                json.put("app_channel", app_channel);
            }
            if (packagename != null) {
                json.put("packagename", packagename);
            }
            
            // An empty map is treated like null: no sdk_set key is written at all, rather than an
            // empty object.
            if (sdk_set != null && !sdk_set.isEmpty()) {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    // For example, key "a" with version "1.0" and a null function list becomes
                    // "a":{"sdk_version":"1.0"}. A null map value throws here, and the catch below
                    // handles it.
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                json.put("sdk_set", sdkSetJson);
            }
            
            return json.toString();
        } catch (Exception e) {
            // Any exception discards every field and returns the empty object "{}". A failed
            // conversion then looks like an empty request except for this log line.
            LogHelper.e("Failed to convert ApiRequest to JSON: " + e.getMessage());
            return "{}";
        }
    }

    /**
     * 将对象转换为Map（用于签名计算）
     * @return Map<String, Object> 格式
     */
    public Map<String, Object> toSignParams() {
        // The values are plain strings, so the signer sees sdk_set as one JSON text rather than as
        // a nested structure.
        Map<String, Object> params = new HashMap<>();
        
        if (udid != null) {
            params.put("udid", udid);
        }
        if (platform != null) {
            params.put("platform", platform);
        }
        if (app_channel != null) {
            params.put("app_channel", app_channel);
        }
        if (packagename != null) {
            params.put("packagename", packagename);
        }
        
        if (sdk_set != null && !sdk_set.isEmpty()) {
            try {
                JSONObject sdkSetJson = new JSONObject();
                for (Map.Entry<String, SdkConfig> entry : sdk_set.entrySet()) {
                    sdkSetJson.put(entry.getKey(), entry.getValue().toJson());
                }
                // This is the serialized form of the same object the body nests, so the signature
                // covers the same SDK entries the body sends.
                params.put("sdk_set", sdkSetJson.toString());
            } catch (Exception e) {
                // On failure only sdk_set is left out. The other fields stay, and the map is still
                // returned without that key.
                LogHelper.e("Failed to convert sdk_set for signing: " + e.getMessage());
            }
        }
        
        return params;
    }

    // Getter and Setter methods
    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getApp_channel() {
        return app_channel;
    }

    public void setApp_channel(String app_channel) {
        this.app_channel = app_channel;
    }

    public String getPackageName() {
        return packagename;
    }

    public void setPackageName(String packagename) {
        this.packagename = packagename;
    }

    public Map<String, SdkConfig> getSdk_set() {
        return sdk_set;
    }

    public void setSdk_set(Map<String, SdkConfig> sdk_set) {
        this.sdk_set = sdk_set;
    }

    /**
     * SDK配置结构
     */
    public static class SdkConfig {
        private String sdk_version;
        private List<String> function;

        // 构造函数
        public SdkConfig() {}

        public SdkConfig(String sdk_version, List<String> function) {
            this.sdk_version = sdk_version;
            this.function = function;
        }

        /**
         * 将SdkConfig转换为JSONObject
         * @return JSONObject
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            // Null fields are omitted rather than written as JSON null, so a config with neither
            // field becomes {}.
            if (sdk_version != null) {
                json.put("sdk_version", sdk_version);
            }
            if (function != null) {
                // toJson declares JSONException, and each renderer that calls it catches the
                // exception.
                json.put("function", JsonUtils.listToJsonArray(function));
            }
            return json;
        }

        /**
         * 获取SDK版本
         * @return SDK版本
         */
        public String getSdk_version() {
            return sdk_version;
        }

        /**
         * 设置SDK版本
         * @param sdk_version SDK版本
         */
        public void setSdk_version(String sdk_version) {
            this.sdk_version = sdk_version;
        }

        /**
         * 获取连接的功能列表
         * @return 连接的功能列表
         */
        public List<String> getFunction() {
            return function;
        }

        /**
         * 设置连接的功能列表
         * @param function 连接的功能列表
         */
        public void setFunction(List<String> function) {
            this.function = function;
        }
    }
}
