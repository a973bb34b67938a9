// Small working replacement of the NetEase text review SDK (there is no review server here): the
// answer, JSON with "code" and "message", is worked out from the text itself against the small
// word list below.
package com.netease.environment;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class EnvManager {
    private static final String TAG = "EnvManager";
    private static final String[] REFUSED_WORDS = {"外挂", "赌博", "代练", "cheat", "hack"};

    private static boolean initialized = false;
    private static boolean logEnabled = false;

    private EnvManager() { }

    public static void initSDK(Context context, String bizId, String platformId, String policyId) {
        initialized = true;
        log("initSDK bizId=" + bizId + " platformId=" + platformId + " policyId=" + policyId);
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static String reviewNicknameV2(String nickname) {
        return review(nickname);
    }

    public static String reviewWordsV2(String userId, String words, String bizType) {
        log("reviewWordsV2 userId=" + userId + " bizType=" + bizType);
        return review(words);
    }

    private static String review(String text) {
        int code;
        String message;
        if (text == null || text.isEmpty()) {
            code = 100;
            message = "param is null or empty";
        } else if (!initialized) {
            code = 100;
            message = "sdk not initialized";
        } else {
            code = 200;
            message = "ok";
            for (String word : REFUSED_WORDS) {
                if (text.toLowerCase().contains(word)) {
                    code = 201;
                    message = "refused: " + word;
                }
            }
        }
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
