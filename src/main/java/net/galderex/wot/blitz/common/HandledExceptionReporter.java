/*
 * Kept contract for reporting caught exceptions; CrashlyticsReporterImpl forwards them to crash
 * reports.
 */
package net.galderex.wot.blitz.common;

import androidx.annotation.Keep;

@Keep
public interface HandledExceptionReporter {
    void ReportHandledException(Throwable e);
}
