/*
 * Declares the video-ad contract: setup with app key, gaid and debug flag, consent and caching
 * switches, availability and per-placement cap checks, and playback with metadata.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface IronSourceProvider {
    void configure(String appKey, String gaid, boolean debug);

    void enableCaching(boolean enable);

    boolean isSupported();

    boolean isVideoAdAvailable();

    boolean isVideoAdCapped(String placement);

    void logDebugInfo();

    void playVideoAd(String placement, String metaData);

    void setConsent(boolean consentFlag);
}
