/*
 * Answers static callers with the advertising ID and the limit-ad-tracking flag. On every call it
 * asks the Play services factory for a provider bound to the current engine activity.
 */
package net.galderex.wot.blitz;

import com.dava.engine.DavaActivity;

import net.galderex.wot.blitz.common.GoogleAdvertisingIdProvider;
import net.galderex.wot.blitz.googleplayservices.GooglePlayServicesBridgeFactory;

public class AndroidHelpers
{
    private static GoogleAdvertisingIdProvider advertisingIdProvider()
    {
        return GooglePlayServicesBridgeFactory.createGoogleAdvertisingIdProvider(DavaActivity.instance());
    }

    public static boolean isLimitAdTrackingEnabled()
    {
        return advertisingIdProvider().isLimitAdTrackingEnabled();
    }

    public static String getAdvertisingId()
    {
        return advertisingIdProvider().getAdvertisingId();
    }
}
