/*
 * Answers advertising-id queries with fixed values: limit-ad-tracking reads as off and the
 * advertising id is an empty string.
 */
package net.galderex.wot.blitz.googleplayservices;

import net.galderex.wot.blitz.common.GoogleAdvertisingIdProvider;

public class GoogleAdvertisingIdProviderImpl implements GoogleAdvertisingIdProvider
{
    public boolean isLimitAdTrackingEnabled()
    {
        return false;
    }

    public String getAdvertisingId()
    {
        return "";
    }

}
