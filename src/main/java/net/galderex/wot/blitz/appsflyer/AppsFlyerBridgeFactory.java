/*
 * Builds the AppsFlyerBridge; the activity argument is ignored, and each call returns a new
 * AppsFlyerBridgeImpl.
 */
package net.galderex.wot.blitz.appsflyer;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.AppsFlyerBridge;

public class AppsFlyerBridgeFactory {
    public static AppsFlyerBridge createAppsFlyerBridge(DavaActivity activity) {
        return new AppsFlyerBridgeImpl();
    }
}
