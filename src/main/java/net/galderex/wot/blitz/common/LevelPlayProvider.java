/*
 * Video ad contract covering configuration with an app key and logging options, user consent,
 * loading, playback by placement, capping checks and availability checks.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

/**
 * Kept so its method names survive shrinking.
 */
@Keep
public interface LevelPlayProvider {
    boolean isSupported();

    void configure(String androidAppKey, String testUserId, String logLevel, boolean logEnabled, boolean duplicateConfigureCall);

    void setConsent(boolean isUserConsent);

    void loadAdVideo();

    void playAdVideo(String placement, String testUserId);

    boolean isVideoAdCapped(String placementName);

    boolean isVideoAdAvailable();

    void logDebugInfo();

    void enableCaching(boolean enable);
}
