/*
 * Answers age-range requests without any real lookup: isAvailable returns false, and
 * requestAgeRange reports an unavailable result synchronously on the calling thread through a
 * native callback.
 */
package net.galderex.wot.blitz.agesignals;

import com.dava.engine.DavaLog;

import net.galderex.wot.blitz.common.AgeRangeBridge;

/**
 * Age signals bridge - stub implementation.
 *
 * requestAgeRange() immediately calls nativeOnAgeRangeResponse with status
 * "unavailable".
 */
public class AgeRangeBridgeImpl implements AgeRangeBridge {

    private static final String TAG = "DAVA";
    /**
     * Both the lower and upper bound passed to the callback are set to -1 to mark the age as
     * unknown.
     */
    private static final int AGE_UNKNOWN = -1;

    @Override
    public boolean isAvailable() {
        // age signals are not included in this build
        return false;
    }

    @Override
    public void requestAgeRange() {
        // Throwable is caught rather than Exception, so errors such as UnsatisfiedLinkError from
        // an unbound native method are logged instead of reaching the caller.
        try {
            nativeOnAgeRangeResponse(
                    "unavailable",
                    AGE_UNKNOWN,
                    AGE_UNKNOWN,
                    null,
                    false,
                    0,
                    "age signals are not included in this build");
        } catch (Throwable t) {
            DavaLog.e(TAG, "[AgeRange] Java stub: native callback failed: " + t);
        }
    }

    private static native void nativeOnAgeRangeResponse(
            String status,
            int ageLower,
            int ageUpper,
            String userStatus,
            boolean installId,
            int errorCode,
            String errorMessage);
}
