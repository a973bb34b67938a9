/*
 * Implements IronSourceProvider without any behavior. Every void method returns at once, and the
 * three boolean queries always return false, so callers see video ads as unsupported, unavailable
 * and never capped.
 */
package net.galderex.wot.blitz.advertising;

import net.galderex.wot.blitz.common.IronSourceProvider;

public class IronSourceProviderImpl implements IronSourceProvider {
    @Override
    public void setConsent(boolean consent) {
    }

    @Override
    public void logDebugInfo() {
    }

    @Override
    public boolean isSupported() {
        return false;
    }

    @Override
    public boolean isVideoAdAvailable() {
        return false;
    }

    @Override
    public boolean isVideoAdCapped(String placement) {
        return false;
    }

    @Override
    public void playVideoAd(String placement, String metaData) {
    }

    @Override
    public void enableCaching(boolean enable) {
    }

    @Override
    public void configure(String appKey, String gaid, boolean debug) {
    }
}
