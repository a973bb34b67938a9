/*
 * Builds the Context given to the crash kit from another context.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.content.Context;

public interface CrashlyticsContextFactory {
    Context CreateContextForCrashlytics(Context context);
}
