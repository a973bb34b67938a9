/*
 * Sends plugin config and download events to ReportService, each stamped with the current time in
 * milliseconds and passing true as the final flag. Config request, response and resolve always
 * report code 0; only reportDownload varies it.
 */
package com.tencent.ysdk.shell;

import java.util.Map;

public class PluginReporter {

    public static void reportConfigRequest() {
        long timestamp = System.currentTimeMillis();
        // The request event sends no data map.
        ReportService.report(
                "YSDK_PLUGIN_CONFIG_REQUEST",
                0,
                "config request",
                null,
                timestamp,
                true);
    }

    public static void reportConfigResponse(Map data) {
        long timestamp = System.currentTimeMillis();
        ReportService.report(
                "TSDK_PLUGIN_CONFIG_RESPONSE",
                0,
                "config response",
                data,
                timestamp,
                true);
    }

    public static void reportConfigResolve(Map data) {
        long timestamp = System.currentTimeMillis();
        ReportService.report(
                "YSDK_PLUGIN_CONFIG_RESOLVE",
                0,
                "config resolve",
                data,
                timestamp,
                true);
    }

    public static void reportDownload(boolean success, String message, Map data) {
        long timestamp = System.currentTimeMillis();

        // Success maps to 0 and failure to -1, with the caller's message and data passed along.
        ReportService.report(
                "YSDK_PLUGIN_DOWNLOAD",
                success ? 0 : -1,
                message,
                data,
                timestamp,
                true);
    }
}
