/*
 * Implements LevelPlayProvider with no ad behaviour. isSupported, isVideoAdCapped and
 * isVideoAdAvailable all return false, and every other method, configure included, has an empty
 * body and keeps no state.
 */
package net.galderex.wot.blitz.advertising;

import net.galderex.wot.blitz.common.LevelPlayProvider;

public class LevelPlayProviderImpl implements LevelPlayProvider {

    @Override
    public boolean isSupported() {
        // This is a fixed false; no field or call in this class can change it.
        return false;
    }

    @Override
    public void configure(String androidAppKey, String testUserId, String logLevel, boolean logEnabled, boolean duplicateConfigureCall) {
    }

    @Override
    public void setConsent(boolean isUserConsent) {
    }

    @Override
    public void loadAdVideo() {
    }

    @Override
    public void playAdVideo(String placement, String testUserId) {
    }

    @Override
    public boolean isVideoAdCapped(String placementName) {
        return false;
    }

    @Override
    public boolean isVideoAdAvailable() {
        return false;
    }

    @Override
    public void logDebugInfo() {
    }

    @Override
    public void enableCaching(boolean enable) {
    }
}
