/*
 * Builds the in-app purchases bridge, returning a new GoogleInAppPurchasesBridgeImpl on each call
 * whatever activity is passed in.
 */
package net.galderex.wot.blitz.googleinapppurchases;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.GoogleInAppPurchasesBridge;

public class GoogleInAppPurchasesBridgeFactory
{
    public static GoogleInAppPurchasesBridge createGoogleInAppPurchasesBridge(DavaActivity davaActivity)
    {
        return new GoogleInAppPurchasesBridgeImpl();
    }
}
