/*
 * Interface for a video ad service keyed by a game id and per-placement ids, with caching, load,
 * play and availability queries.
 */
package net.galderex.wot.blitz.common;

public interface UnityAdsBridge {

    boolean isSupported();
    void configure(String gameId);
    void setCaching(boolean enabled);

    void loadAdVideo();
    void playAdVideo(String placementId, String message);

    boolean isVideoAdAvailable(String placementId);
    boolean isVideoAdPlaying();
}
