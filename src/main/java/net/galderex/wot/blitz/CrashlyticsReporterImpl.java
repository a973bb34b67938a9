/*
 * Logs each handled exception's message under the DAVA tag, then passes the exception to the crash
 * report service that WotBlitz.onCreate creates.
 */
package net.galderex.wot.blitz;

import com.dava.engine.DavaLog;

import net.galderex.wot.blitz.common.HandledExceptionReporter;

/**
 * Hands handled exceptions to the crash report service.
 */
public class CrashlyticsReporterImpl implements HandledExceptionReporter
{
    @Override
    public void ReportHandledException(Throwable e)
    {
        DavaLog.i("DAVA", "[CrashlyticsReporter] handled exception: " + e.getMessage());
        WotBlitz.getCrashReportService().RecordException(e);
    }
}
