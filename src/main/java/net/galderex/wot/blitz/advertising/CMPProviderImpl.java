/*
 * Implements CMPProvider with fixed answers. Every setter and presenter has an empty body,
 * getStringValueForKey returns null, and each int query returns 0 whatever its argument.
 */
package net.galderex.wot.blitz.advertising;

import net.galderex.wot.blitz.common.CMPProvider;

public class CMPProviderImpl implements CMPProvider {

    @Override
    public String getStringValueForKey(String key) {
        // Null is returned for every key, including a null key, so callers get no value from this
        // lookup.
        return null;
    }

    @Override
    public void setupFirebaseAnalytics(boolean analyticsCollectionEnabled) {
    }

    @Override
    public void presentPrivacyOptionsIfRequired(int mode, long parentControlId) {
    }

    @Override
    public void presentPrivacyOptions(long parentControlId) {
    }

    @Override
    public int getOTConsentStatusForSDK(String sdk) {
        return 0;
    }

    @Override
    public int getOTConsentStatusForVendor(String vendor) {
        return 0;
    }

    @Override
    public int getCMPConsentStatus() {
        return 0;
    }

    @Override
    public int getCMPProvider() {
        return 0;
    }

    @Override
    public void setCMPProvider(int provider) {
    }
}
