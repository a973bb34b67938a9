/*
 * Implements AppsFlyerBridge with empty bodies. Every tracking call, push-token update, user id,
 * test-mode switch and listener registration is accepted and has no effect.
 */
package net.galderex.wot.blitz.appsflyer;

import net.galderex.wot.blitz.common.AppsFlyerBridge;

public class AppsFlyerBridgeImpl implements AppsFlyerBridge {
    @Override
    public void onPushNotificationTokenUpdated(String token) {
    }

    @Override
    public void trackRegistration(String userId) {
    }

    @Override
    public void trackLevelAchieved(int level) {
    }

    @Override
    public void trackTransaction(String productId, String productName, String currencyCode, float value, String signature) {
    }

    @Override
    public void trackNonValidatedTransaction(String productId, String productName, String currencyCode, String signature) {
    }

    @Override
    public void trackTutorialCompleted() {
    }

    @Override
    public void trackTutorialSkipped() {
    }

    @Override
    public void trackEvent(String eventName) {
    }

    @Override
    public String getAppsFlyerId() {
        // Returns an empty string rather than null, so callers get no identifier without a null
        // check.
        return "";
    }

    @Override
    public void setUserId(String userId) {
    }

    @Override
    public void startTracking() {
    }

    /**
     * Listeners are not stored, so a TargetLinkListener added here is never called, and removing
     * one also does nothing.
     */
    @Override
    public void addTargetLinkListener(AppsFlyerBridge.TargetLinkListener listener) {
    }

    @Override
    public void removeTargetLinkListener(AppsFlyerBridge.TargetLinkListener listener) {
    }

    @Override
    public void setTestMode(boolean testMode) {
    }
}
