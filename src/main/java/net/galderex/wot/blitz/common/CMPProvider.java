/*
 * Declares the consent-management contract. It covers integer status queries for the overall state
 * and per SDK or vendor id, a string lookup by key, and privacy-option prompts that take a long
 * waitId.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface CMPProvider {
    int getCMPConsentStatus();

    int getCMPProvider();

    int getOTConsentStatusForSDK(String sdkId);

    int getOTConsentStatusForVendor(String vendorId);

    String getStringValueForKey(String key);

    void presentPrivacyOptions(long waitId);

    void presentPrivacyOptionsIfRequired(int mode, long waitId);

    void setCMPProvider(int provider);

    void setupFirebaseAnalytics(boolean analyticsCollectionEnabled);
}
