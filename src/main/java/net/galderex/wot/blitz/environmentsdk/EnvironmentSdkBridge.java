/*
 * Wraps EnvManager's static calls for SDK setup and for nickname and word review, turning each
 * JSON reply into its integer code. Each method catches any exception and logs its message. The
 * review methods then return 205, so callers always get an int and never an exception. initSDK
 * takes its context from DavaActivity.instance().
 */
package net.galderex.wot.blitz.environmentsdk;

import android.util.Log;

import androidx.annotation.Keep;

import com.dava.engine.DavaActivity;
import com.netease.environment.EnvManager;

import org.json.JSONObject;

@Keep
public class EnvironmentSdkBridge {
    /**
     * Exact message the SDK pairs with code 100 for a blank input; only that pair of code and
     * message is rewritten to 200.
     */
    private static String EMPTY_STRING_MESSAGE = "param is null or empty";
    /**
     * Returned when a call throws or the reply cannot be parsed, for example when the code or
     * message field is missing.
     */
    private static int ERROR_CODE = 205;
    private static int SDK_ERROR_CODE = 100;
    private static int SUCCESS_CODE = 200;

    public static void initSDK(String bizId, String platformId, String policyId) {
        try {
            EnvManager.initSDK(DavaActivity.instance().getApplicationContext(), bizId, platformId, policyId);
            // Logging is switched on only after initSDK returns without throwing.
            EnvManager.enableLog(true);
        } catch (Exception e) {
            Log.e("EnvironmentSdkBridge", String.valueOf(e.getMessage()));
        }
    }

    public static int reviewNickname(String name) {
        try {
            JSONObject json = new JSONObject(EnvManager.reviewNicknameV2(name));
            int code = json.getInt("code");
            // An empty input is reported by the SDK as an error; treat it as accepted
            if (code == SDK_ERROR_CODE && json.getString("message").equals(EMPTY_STRING_MESSAGE)) {
                code = SUCCESS_CODE;
            }
            return code;
        } catch (Exception e) {
            Log.e("EnvironmentSdkBridge", String.valueOf(e.getMessage()));
            return ERROR_CODE;
        }
    }

    public static int reviewWords(String bizType, String userId, String name) {
        try {
            // EnvManager takes userId, name and bizType in that order, which differs from this
            // method's parameter order. For example, code 100 with the empty-param message becomes
            // 200, while code 100 with any other message stays 100.
            JSONObject json = new JSONObject(EnvManager.reviewWordsV2(userId, name, bizType));
            int code = json.getInt("code");
            if (code == SDK_ERROR_CODE && json.getString("message").equals(EMPTY_STRING_MESSAGE)) {
                code = SUCCESS_CODE;
            }
            return code;
        } catch (Exception e) {
            Log.e("EnvironmentSdkBridge", String.valueOf(e.getMessage()));
            return ERROR_CODE;
        }
    }
}
