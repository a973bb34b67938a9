/*
 * Holds the outcome of one network request (result and HTTP codes, headers, content type, and a
 * body kept as text, as raw bytes or as a file path) and converts it to and from JSON so it can be
 * stored and restored. toJSON and fromJSON form a pair: fromJSON reads back the keys toJSON
 * writes. httpBodyBytes and throwable are never written, so they come back null. getHeaderProperty
 * looks headers up regardless of case. size gives a whole-kilobyte weight, which Cache in this
 * document uses to limit its in-memory LRU map.
 */
package com.netease.ntunisdk.evonet;

import android.text.TextUtils;

import com.netease.ntunisdk.evonet.base.Logger;
import com.netease.ntunisdk.evonet.base.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络响应结果
 */
public class Response {
    /**
     * Result code kept apart from httpCode; fromJSON falls back to 0 when the key is absent.
     */
    public int code;                            // 响应码
    public String url;                          // 请求URL
    public String message;                      // 错误信息
    public int httpCode;                        // HTTP 状态码
    public String httpBody;                     // 文本格式响应内容
    public byte[] httpBodyBytes;                // 二进制格式响应内容
    /**
     * Serialized under the JSON key "downloadFile" rather than its field name, in toJSON, fromJSON
     * and toString.
     */
    public String httpBodyFile;                 // 任意格式内容保存文件
    /**
     * May hold an entry with a null key; toString and toJSON skip such entries, while size counts
     * only their values.
     */
    public Map<String, List<String>> headers;   // Http头部
    public String contentType;                  // 内容类型
    /**
     * Left out of toString, toJSON and size, so it never survives a round trip through the disk
     * cache.
     */
    public Throwable throwable;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("url:\n").append(url).append("\n");
        builder.append("Response{\n");
        builder.append("  code=").append(code).append(",\n");
        builder.append("  message='").append(message == null ? "null" : message).append("',\n");
        builder.append("  httpCode=").append(httpCode).append(",\n");
        builder.append("  contentType='").append(contentType == null ? "null" : contentType).append("',\n");
        // An empty map prints the same "headers=null" text as a null one.
        if (headers != null && !headers.isEmpty()) {
            builder.append("  headers={").append("\n");
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                if (key == null) {
                    continue;
                }

                builder.append("    ").append(key).append(": ");
                // One value prints as a quoted scalar and several as a bracketed list, e.g. values
                // a and b give ['a', 'b'].
                if (values.size() == 1) {
                    builder.append("'").append(values.get(0)).append("',\n");
                } else if (values.size() > 1) {
                    builder.append("[");
                    boolean first = true;
                    for (String value : values) {
                        if (!first) {
                            builder.append(", ");
                        }
                        builder.append("'").append(value).append("'");
                        first = false;
                    }
                    builder.append("]");
                    builder.append(",\n");
                }
            }
            builder.append("  }").append(",\n");
        } else {
            builder.append("  headers=null,\n");
        }

        // The content type decides which body form is shown: text types show httpBody, others only
        // the byte count and file path.
        if (Utils.isTextContent(contentType)) {
            builder.append("  httpBody='").append(httpBody == null ? "null" : httpBody).append("',\n");
        } else {
            builder.append("  httpBodyBytes=[").append(httpBodyBytes == null ? "null" : (httpBodyBytes.length + " bytes")).append("],\n");
            builder.append("  downloadFile='").append(httpBodyFile == null ? "null" : httpBodyFile).append("',\n");
        }
        builder.append("}");
        return builder.toString();
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (Utils.isTextContent(contentType)) {
                // TextUtils.isEmpty treats null and "" alike, so both become JSON null.
                if (TextUtils.isEmpty(httpBody)) {
                    jsonObject.put("httpBody", JSONObject.NULL);
                } else {
                    try {
                        // A body that parses as a JSON object is nested as an object, not as
                        // escaped text; a JSON array or plain text fails this parse and is stored
                        // as a string instead.
                        JSONObject httpBodyJson = new JSONObject(httpBody);
                        jsonObject.put("httpBody", httpBodyJson);
                    } catch (JSONException e) {
                        jsonObject.put("httpBody", httpBody);
                    }
                }
            }
            else {
                // Non-text bodies are kept only by file path; the in-memory bytes are not
                // serialized.
                jsonObject.put("downloadFile", httpBodyFile == null ? JSONObject.NULL : httpBodyFile);
            }

            if (headers == null || headers.isEmpty()) {
                jsonObject.put("headers", JSONObject.NULL);
            } else {
                JSONObject headersJson = new JSONObject();
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    List<String> values = entry.getValue();

                    if (key == null) {
                        continue;
                    }

                    // One value becomes a string and several a JSON array; an empty list drops the
                    // key, and fromJSON reverses this mapping.
                    if (values.size() == 1) {
                        headersJson.put(key, values.get(0));
                    } else if (values.size() > 1) {
                        headersJson.put(key, new JSONArray(values));
                    }
                }
                jsonObject.put("headers", headersJson);
            }
            // url is written as "" when null, unlike the other strings, which become JSON null.
            jsonObject.put("url", url == null ? "" : url);
            jsonObject.put("code", code);
            jsonObject.put("message", message == null ? JSONObject.NULL : message);
            jsonObject.put("httpCode", httpCode);
            jsonObject.put("contentType", contentType == null ? JSONObject.NULL : contentType);
        } catch (JSONException e) {
            Logger.logStackTrace(e);
        }
        return jsonObject;
    }

    public static Response fromJSON(String jsonText) {
        // Null or empty input returns null without logging anything.
        if (jsonText == null || jsonText.isEmpty()) {
            return null;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonText);
            Response response = new Response();
            response.code = jsonObject.optInt("code", 0);
            response.url = jsonObject.optString("url", "");
            // isNull is true both for a missing key and for JSON null, so either case yields null
            // rather than "".
            response.message = jsonObject.isNull("message") ? null : jsonObject.optString("message");
            // A body nested as a JSON object by toJSON comes back from optString as its JSON text,
            // so httpBody is always a string here.
            response.httpBody = jsonObject.isNull("httpBody") ? null : jsonObject.optString("httpBody");
            response.httpBodyFile = jsonObject.isNull("downloadFile") ? null : jsonObject.optString("downloadFile");
            response.httpCode = jsonObject.optInt("httpCode", 0);
            response.contentType = jsonObject.isNull("contentType") ? null : jsonObject.optString("contentType");
            // A non-object value, such as JSON null, leaves headers null.
            JSONObject headersJson = jsonObject.optJSONObject("headers");
            if (headersJson != null) {
                response.headers = new HashMap<>();
                Iterator<String> keys = headersJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = headersJson.get(key);
                    List<String> values = new ArrayList<>();
                    // Arrays give one string per element, strings a single value, and other
                    // non-null values their toString; a null value leaves the list empty, so the
                    // key is dropped.
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        for (int i = 0; i < array.length(); i++) {
                            values.add(array.optString(i));
                        }
                    } else if (value instanceof String) {
                        values.add((String) value);
                    } else if (!headersJson.isNull(key)) {
                        values.add(value.toString());
                    }

                    if (!values.isEmpty()) {
                        response.headers.put(key, values);
                    }
                }
            }
            return response;
        } catch (Exception e) {
            Logger.logStackTrace(e);
            return null;
        }
    }


    /**
     * Returns the first header whose key matches, ignoring case, with its values joined by spaces
     * and trimmed: values a and b give "a b". A matched key with a null list gives "". With no
     * match, no headers or a null key, the result is null.
     */
    public String getHeaderProperty(String key) {
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry == null) {
                    continue;
                }
                String mKey = entry.getKey();
                // Null or empty keys are skipped, so they can never match.
                if (TextUtils.isEmpty(mKey)) {
                    continue;
                }

                if (mKey.equalsIgnoreCase(key)) {
                    List<String> values = entry.getValue();
                    StringBuilder stringBuilder = new StringBuilder();
                    if (values != null) {
                        for (String v : values) {
                            if (stringBuilder.length() > 0) {
                                stringBuilder.append(" ");
                            }
                            stringBuilder.append(v);
                        }
                    }
                    return stringBuilder.toString().trim();
                }
            }
        }
        return null;
    }


    /**
     * Approximates the size in KB by summing the byte lengths of every string field (default
     * charset), the raw body bytes and all header keys and values.
     */
    public int size() {
        int sum = 0;
        sum += url == null ? 0 : (url.getBytes().length);
        sum += message == null ? 0 : (message.getBytes().length);
        sum += httpBody == null ? 0 : (httpBody.getBytes().length);
        sum += httpBodyBytes == null ? 0 : (httpBodyBytes.length);
        sum += contentType == null ? 0 : (contentType.getBytes().length);
        sum += httpBodyFile == null ? 0 : (httpBodyFile.getBytes().length);

        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String key = entry.getKey();
                List<String> values = entry.getValue();
                sum += (key == null ? 0 : key.getBytes().length);
                if (values != null) {
                    for (String v : values) {
                        sum += (v == null ? 0 : v.getBytes().length);
                    }
                }
            }
        }

        // 1031 is added before the integer division, so every response weighs at least 1. For
        // example, 0 bytes gives 1031 / 1024 = 1 and 2000 bytes gives 3031 / 1024 = 2.
        sum += 1031;
        return sum / 1024;
    }
}
