/*
 * Interface, kept whole by @Keep, to share a message or a width-by-height pixel buffer by int
 * type, and to check a type.
 */
package net.galderex.wot.blitz.ntunisdk;

import androidx.annotation.Keep;

@Keep
public interface SocialNetworkSharing {
    void shareNewTank(int type, String message);

    void shareImage(int type, byte[] pixelBuffer, int width, int height);

    boolean isShareTypeAvailable(int type);
}
