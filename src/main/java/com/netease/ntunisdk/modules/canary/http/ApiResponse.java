/*
 * Parses a server reply into code, subcode, status and a two-level result_set map from SDK name to
 * function name to FunctionConfig. fromJsonString is the entry point: it reads the top-level
 * fields and hands result_set to parseResultSet, which calls FunctionConfig.fromJson for every
 * function entry. A JSON parse failure anywhere yields a response with code 501 instead of an
 * exception, and isSuccess then reports false. FunctionConfig keeps its two flags as nullable
 * Booleans, so an absent flag stays distinct from false; helper methods fold null into false.
 */
package com.netease.ntunisdk.modules.canary.http;

import com.netease.ntunisdk.modules.canary.utils.JsonUtils;
import com.netease.ntunisdk.modules.canary.utils.LogHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API响应数据结构
 */
public class ApiResponse {
    private int code;
    private int subcode;
    private String status;
    /**
     * The outer key is the SDK name and the inner key is the function name. It stays null when the
     * reply has no result_set object.
     */
    private Map<String, Map<String, FunctionConfig>> result_set;

    // 构造函数
    public ApiResponse() {}

    public ApiResponse(int code, int subcode, String status, Map<String, Map<String, FunctionConfig>> result_set) {
        this.code = code;
        this.subcode = subcode;
        this.status = status;
        this.result_set = result_set;
    }

    /**
     * 从JSON字符串解析ApiResponse对象
     * @param jsonString JSON字符串
     * @return ApiResponse对象
     */
    public static ApiResponse fromJsonString(String jsonString) {
        try {
            JSONObject json = new JSONObject(jsonString);
            ApiResponse response = new ApiResponse();
            
            // 0 is passed as the fallback for code and subcode, and any response whose code is 0
            // fails isSuccess.
            response.code = JsonUtils.optInt(json, "code", 0);
            response.subcode = JsonUtils.optInt(json, "subcode", 0);
            response.status = JsonUtils.optString(json, "status");
            
            JSONObject resultSetJson = JsonUtils.optJSONObject(json, "result_set");
            if (resultSetJson != null) {
                // A JSONException thrown inside parseResultSet lands in the catch below. One
                // malformed entry therefore discards the whole response, not just that SDK.
                response.result_set = parseResultSet(resultSetJson);
            }
            
            return response;
        } catch (JSONException e) {
            // Only JSONException is caught here; other runtime exceptions reach the caller.
            LogHelper.e("Failed to parse ApiResponse from JSON: " + e.getMessage());
            // The 501 is chosen locally, not read from the reply. Status carries the parser
            // message and result_set is null, so callers check isSuccess instead of catching
            // exceptions.
            return new ApiResponse(501, 0, "Parse error: " + e.getMessage(), null);
        }
    }
    
    /**
     * 解析result_set字段
     */
    private static Map<String, Map<String, FunctionConfig>> parseResultSet(JSONObject resultSetJson) throws JSONException {
        Map<String, Map<String, FunctionConfig>> result = new HashMap<>();
        
        Iterator<String> sdkKeys = resultSetJson.keys();
        while (sdkKeys.hasNext()) {
            String sdkName = sdkKeys.next();
            // getJSONObject is strict: any SDK or function value that is not a JSON object throws.
            // An SDK whose object has no keys maps to an empty inner map.
            JSONObject sdkJson = resultSetJson.getJSONObject(sdkName);
            
            Map<String, FunctionConfig> functions = new HashMap<>();
            Iterator<String> functionKeys = sdkJson.keys();
            while (functionKeys.hasNext()) {
                String functionName = functionKeys.next();
                JSONObject functionJson = sdkJson.getJSONObject(functionName);
                FunctionConfig functionConfig = FunctionConfig.fromJson(functionJson);
                functions.put(functionName, functionConfig);
            }
            
            result.put(sdkName, functions);
        }
        
        return result;
    }

    /**
     * 是否请求成功
     * @return 请求是否成功
     */
    public boolean isSuccess() {
        // Both parts must match. Code 200 with subcode 0 is not a success, and a parse-error
        // response with code 501 never is.
        return this.code ==200 && this.subcode == 1;
    }

    // Getter and Setter methods
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getSubcode() {
        return subcode;
    }

    public void setSubcode(int subcode) {
        this.subcode = subcode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Map<String, Map<String, FunctionConfig>> getResult_set() {
        return result_set;
    }

    public void setResult_set(Map<String, Map<String, FunctionConfig>> result_set) {
        this.result_set = result_set;
    }

    /**
     * 功能配置结构
     */
    public static class FunctionConfig {
        private String extra;
        /**
         * Nullable on purpose: null means the key was absent from the reply.
         */
        private Boolean overlay;
        private Boolean is_selected_for_gray_release;

        // 构造函数
        public FunctionConfig() {}

        public FunctionConfig(String extra, Boolean overlay, Boolean is_selected_for_gray_release) {
            this.extra = extra;
            this.overlay = overlay;
            this.is_selected_for_gray_release = is_selected_for_gray_release;
        }
        
        /**
         * 从JSON对象解析FunctionConfig
         */
        public static FunctionConfig fromJson(JSONObject json) {
            FunctionConfig config = new FunctionConfig();
            config.extra = JsonUtils.optString(json, "extra");
            // has() is checked first so that an absent key stays null. When the key is present,
            // optBoolean decides, and it gives false for values it cannot read as a boolean.
            config.overlay = json.has("overlay") ? json.optBoolean("overlay") : null;
            config.is_selected_for_gray_release = json.has("is_selected_for_gray_release") ? json.optBoolean("is_selected_for_gray_release") : null;
            return config;
        }

        // Getter and Setter methods
        /**
         * 获取功能特有数据
         * @return 功能特有数据
         */
        public String getExtra() {
            return extra;
        }

        /**
         * 设置功能特有数据
         * @param extra 功能特有数据
         */
        public void setExtra(String extra) {
            this.extra = extra;
        }

        /**
         * 获取是否指定产品开关为true
         * @return 是否指定产品开关为true
         */
        public Boolean getOverlay() {
            return overlay;
        }

        /**
         * 设置是否指定产品开关为true
         * @param overlay 是否指定产品开关为true
         */
        public void setOverlay(Boolean overlay) {
            this.overlay = overlay;
        }

        /**
         * 获取是否被选中进行灰度发布
         * @return 是否被选中进行灰度发布
         */
        public Boolean getIs_selected_for_gray_release() {
            return is_selected_for_gray_release;
        }

        /**
         * 设置是否被选中进行灰度发布
         * @param is_selected_for_gray_release 是否被选中进行灰度发布
         */
        public void setIs_selected_for_gray_release(Boolean is_selected_for_gray_release) {
            this.is_selected_for_gray_release = is_selected_for_gray_release;
        }
        
        /**
         * 便捷方法：判断是否被选中进行灰度发布（处理 null 值）
         * @return 是否被选中进行灰度发布，null 视为 false
         */
        public boolean isSelectedForGrayRelease() {
            // Boolean.TRUE.equals makes both null and false yield false, without unboxing a null.
            return Boolean.TRUE.equals(is_selected_for_gray_release);
        }
        
        /**
         * 便捷方法：判断是否指定产品开关为true（处理 null 值）
         * @return 是否指定产品开关为true，null 视为 false
         */
        public boolean shouldOverrideProductSwitch() {
            // This uses the same null folding as isSelectedForGrayRelease, applied to overlay.
            return Boolean.TRUE.equals(overlay);
        }
    }
}
