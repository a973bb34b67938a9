/*
 * Kept contract for the advertising ID and the limit-ad-tracking flag, used by AndroidHelpers.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface GoogleAdvertisingIdProvider {
    boolean isLimitAdTrackingEnabled();

    String getAdvertisingId();
}
