package net.galderex.wot.blitz.advertising;

import net.galderex.wot.blitz.common.IronSourceProvider;

/**
 * Ad provider that reports itself unsupported, so callers should check isSupported before other
 * calls.
 */
public class IronSourceProviderImpl implements IronSourceProvider {
    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public void setConsent(boolean consent) {
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public void logDebugInfo() {
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public boolean isSupported() {
        // False for every call, which keeps ad flows from starting.
        return false;
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public boolean isVideoAdAvailable() {
        return false;
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public boolean isVideoAdCapped(String placement) {
        // Never capped, but isVideoAdAvailable is false, so no ad is played either way.
        return false;
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public void playVideoAd(String placement, String message) {
    }

    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public void enableCaching(boolean enable) {
    }

    /**
     * Arguments are ignored; configuring has no effect on later calls.
     */
    @Override // net.galderex.wot.blitz.common.IronSourceProvider
    public void configure(String name, String ssoToken, boolean sandboxMode) {
    }
}
