package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

/**
 * Kept so its method names survive shrinking; the answer to requestAgeRange reaches native code.
 */
@Keep
public interface AgeRangeBridge {
    boolean isAvailable();

    void requestAgeRange();
}
