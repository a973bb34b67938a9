/*
 * createAgeRangeBridge ignores the activity and returns a new AgeRangeBridgeImpl on each call.
 */
package net.galderex.wot.blitz.agesignals;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.AgeRangeBridge;

public class AgeRangeBridgeFactory {
    public static AgeRangeBridge createAgeRangeBridge(DavaActivity activity) {
        return new AgeRangeBridgeImpl();
    }
}
