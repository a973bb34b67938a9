/*
 * Provides a static install-referrer entry point that takes a context and an intent and does
 * nothing with them.
 */
package net.galderex.wot.blitz.googleplayservices;

import android.content.Context;
import android.content.Intent;

public class GoogleAnalyticsInstallReferrerReceiver
{
    public static void onReceive(Context context, Intent intent)
    {

    }
}
