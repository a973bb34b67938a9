/*
 * Declares the contract for Facebook login, permissions, app events and purchase logging. It nests
 * two callback types: one for push token updates, and one that receives a fetched target Uri
 * together with whether it is an app link.
 */
package net.galderex.wot.blitz.common;

import android.net.Uri;

import androidx.annotation.Keep;

@Keep
public interface FacebookBridge {

    public interface PushNotificationTokenListener {
        void onPushNotificationTokenUpdated(String token);
    }

    public interface TargetUrlCallback {
        void onTargetUrlFetched(Uri url, boolean appLink);
    }

    /**
     * Result codes carry fixed integers: 0 for success, 1 for cancelled and 2 for failed. getValue
     * returns that stored number, so reordering the constants would not change the mapping, as it
     * would if ordinal were used.
     */
    public enum FacebookResultCode {
        FacebookResultCode_SUCCESS(0),
        FacebookResultCode_CANCELLED(1),
        FacebookResultCode_FAILED(2);
        
        private final int value;

        FacebookResultCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    void createSession();

    void fetchTargetUrl(TargetUrlCallback callback);

    String getAccessToken();

    String getAuthenticationToken();

    boolean hasPublishPermissions();

    boolean isAvailable();

    boolean isLoggedIn();

    void logAchievedLevelEvent(int level);

    void logAppActivation();

    void logAppDeactivation();

    void logAppEvent(String eventName);

    void logAppEvent(String eventName, String eventParams);

    void logCompletedTutorialEventEvent();

    void logPurchase(float price, String currencyCode);

    void login();

    void logout();

    void refreshPermissions();

    void requestPublishPermissions();

    void requestUserInfo();

    void setUserId(String userId);
}
