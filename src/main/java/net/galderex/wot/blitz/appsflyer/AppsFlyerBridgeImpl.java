package net.galderex.wot.blitz.appsflyer;

import net.galderex.wot.blitz.common.AppsFlyerBridge;

/**
 * Attribution bridge whose tracking calls all do nothing; listeners are never stored or invoked.
 */
public class AppsFlyerBridgeImpl implements AppsFlyerBridge {
    /**
     * Inherited through AppsFlyerBridge from FacebookBridge's token listener.
     */
    @Override // net.galderex.wot.blitz.common.FacebookBridge.PushNotificationTokenListener
    public void onPushNotificationTokenUpdated(String token) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackRegistration(String userId) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackLevelAchieved(int level) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackTransaction(String productId, String productName, String currencyCode, float value, String signature) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackNonValidatedTransaction(String productId, String productName, String currencyCode, String signature) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackTutorialCompleted() {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackTutorialSkipped() {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void trackEvent(String eventName) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public String getAppsFlyerId() {
        // Returns an empty string rather than null, so callers can use it without a null check.
        return "";
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void setUserId(String userId) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void startTracking() {
    }

    /**
     * The listener is not kept, so it never receives a link and removal has nothing to undo.
     */
    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void addTargetLinkListener(AppsFlyerBridge.TargetLinkListener listener) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void removeTargetLinkListener(AppsFlyerBridge.TargetLinkListener listener) {
    }

    @Override // net.galderex.wot.blitz.common.AppsFlyerBridge
    public void setTestMode(boolean testMode) {
    }
}
