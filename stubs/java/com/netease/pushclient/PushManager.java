// Small working replacement of the NetEase push client (there is no push server here): it makes
// and keeps this device's token, hands it to the app's receiver, records the account bound to it,
// and reports clicks on the notifications that PushClientReceiver shows.
package com.netease.pushclient;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class PushManager {
    static final String TAG = "NGPush";
    static final String ACTION_NEW_TOKEN = "com.netease.pushclient.NEW_TOKEN";
    public static final String ACTION_MESSAGE = "com.netease.pushclient.MESSAGE";
    static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MSG = "msg";
    static final String EXTRA_CLICKED_ID = "ngpush_clicked_id";

    private static String token;

    private PushManager() { }

    public interface NgPushCallback {
        void onSuccess(String token);

        void onFailed(String reason, int code, String message);
    }

    public static void register(Context context, NgPushCallback callback) {
        SharedPreferences prefs = context.getSharedPreferences("ngpush", Context.MODE_PRIVATE);
        token = prefs.getString(EXTRA_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(EXTRA_TOKEN, token).apply();
        }
        context.sendBroadcast(new Intent(ACTION_NEW_TOKEN).setPackage(context.getPackageName()).putExtra(EXTRA_TOKEN, token));
        callback.onSuccess(token);
    }

    public static String getToken() {
        return token;
    }

    public static void bindAccount(String accountId, boolean isGlobal, boolean replace) {
        Log.i(TAG, "bindAccount " + accountId + " to token " + token);
    }

    public static void autoClickReport(Context context, Intent intent) {
        String clicked = intent.getStringExtra(EXTRA_CLICKED_ID);
        if (clicked != null) {
            Log.i(TAG, "click report " + clicked);
        }
    }
}
