/*
 * Wraps a context for crash reporting so that it reports a package name read from the
 * crashlytics_report_package string resource instead of the app's own. Every other call passes
 * through to the wrapped context, and each factory call makes a new wrapper.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.content.Context;
import android.content.ContextWrapper;

public class CrashlyticsContextFactoryImpl implements CrashlyticsContextFactory {
    @Override
    public Context CreateContextForCrashlytics(Context context) {
        return new CrashlyticsContext(context);
    }

    /**
     * As a non-static inner class, each wrapper also holds a reference to the factory that created
     * it.
     */
    private class CrashlyticsContext extends ContextWrapper {
        public CrashlyticsContext(Context base) {
            super(base);
        }

        @Override
        public String getPackageName() {
            // The name is looked up again on each call through getResources, which ContextWrapper
            // delegates to the base context.
            return getResources().getString(net.galderex.wot.blitz.R.string.crashlytics_report_package);
        }
    }
}
