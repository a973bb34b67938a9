/*
 * Gives a static onReceive entry for a context and intent; its body is empty, so both are ignored.
 */
package net.galderex.wot.blitz.appsflyer;

import android.content.Context;
import android.content.Intent;

public class AppsFlyerInstallReferrerReceiver {
    public static void onReceive(Context context, Intent intent) {
    }
}
