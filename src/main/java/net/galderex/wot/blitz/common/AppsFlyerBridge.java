/*
 * Declares the attribution and event-tracking bridge. Because it extends
 * FacebookBridge.PushNotificationTokenListener, every implementation also receives push token
 * updates. It also lets callers register TargetLinkListener objects, which are handed deep-link
 * Uris.
 */
package net.galderex.wot.blitz.common;

import android.net.Uri;

import androidx.annotation.Keep;

/**
 * Keep stops code shrinking from removing or renaming this interface, so code that looks it up by
 * name still finds it.
 */
@Keep
public interface AppsFlyerBridge extends FacebookBridge.PushNotificationTokenListener {

    public interface TargetLinkListener {
        void onTargetLinkReceived(Uri deepLink);
    }

    void addTargetLinkListener(TargetLinkListener value);

    String getAppsFlyerId();

    void removeTargetLinkListener(TargetLinkListener value);

    void setTestMode(boolean value);

    void setUserId(String userId);

    void startTracking();

    void trackEvent(String eventName);

    void trackLevelAchieved(int level);

    void trackNonValidatedTransaction(String productId, String productName, String currencyCode, String signature);

    void trackRegistration(String method);

    void trackTransaction(String productId, String productName, String currencyCode, float value, String receipt);

    void trackTutorialCompleted();

    void trackTutorialSkipped();
}
