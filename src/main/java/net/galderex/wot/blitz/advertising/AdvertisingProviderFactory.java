/*
 * Static factory for advertising pieces: setupLduForFbAudience has an empty body, and
 * createLevelPlayProvider ignores both of its arguments and returns a new LevelPlayProviderImpl on
 * each call.
 */
package net.galderex.wot.blitz.advertising;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.HandledExceptionReporter;
import net.galderex.wot.blitz.common.LevelPlayProvider;

public class AdvertisingProviderFactory {
    public static void setupLduForFbAudience() {
    }

    public static LevelPlayProvider createLevelPlayProvider(DavaActivity activity, HandledExceptionReporter exceptionReporter) {
        return new LevelPlayProviderImpl();
    }
}
