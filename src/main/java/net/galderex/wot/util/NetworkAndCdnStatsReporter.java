/*
 * Runs a throttled, one-shot background diagnostic that logs device network details and a CDN info
 * response. `Report` starts a new task only when more than five minutes have passed since the last
 * start. The background step runs two stages in order: network stats, then the CDN fetch. Each
 * stage catches its own exceptions, so a failure in the first never stops the second. After each
 * stage a handled exception is passed to the crash reporter as a completion marker, whether or not
 * the stage succeeded.
 */
package net.galderex.wot.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.annotation.Keep;

import com.dava.engine.DavaActivity;
import com.dava.engine.DavaLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import net.galderex.wot.blitz.CrashlyticsReporterImpl;

@Keep public class NetworkAndCdnStatsReporter extends AsyncTask<Void, Void, Void>
{
    /**
     * Fetched once per report. A 200 response body is logged line by line, and any other status is
     * logged as a failure code.
     */
    private static final String CDN_INFO_URL = "http://iam.gcdn.co/info";
    private static final String LOG_TAG = "DAVA";
    /**
     * Epoch milliseconds of the last started report. It starts at 0, so the first call always
     * passes the interval check. It is static, so every instance shares it until the process
     * restarts.
     */
    private static long lastReportTime = 0L;
    /**
     * Each task instance owns its own reporter, which both stages use to send their completion
     * markers.
     */
    private final CrashlyticsReporterImpl crashlyticsReporter = new CrashlyticsReporterImpl();

    public NetworkAndCdnStatsReporter() {}

    public static void Report()
    {
        long nowMs = System.currentTimeMillis();
        // Integer division truncates toward zero, e.g. 300999 ms elapsed becomes 300 s.
        long elapsedSec = (nowMs - lastReportTime) / 1000L;
        // Strictly greater than 300 s, so with truncation an interval of 300.9 s (300) is skipped
        // and one of 301 s runs.
        if (elapsedSec > 5L * 60L)
        {
            // The timestamp is set before the task runs, so a report that later fails still
            // suppresses new ones for the next five minutes.
            lastReportTime = nowMs;
            // An AsyncTask instance can be executed only once, so every accepted report creates a
            // fresh task.
            new NetworkAndCdnStatsReporter().execute();
        }
        else
        {
            DavaLog.w(LOG_TAG, "NetworkAndCdnStatsReporter skip Report because previous was " + elapsedSec + " seconds ago");
        }
    }

    /**
     * Runs on a worker thread, so the blocking HTTP request in the CDN stage stays off the UI
     * thread.
     */
    protected Void doInBackground(Void... params)
    {
        CollectAndSendNetworkStats();
        CollectAndSendCdnStats();
        return null;
    }

    private void CollectAndSendNetworkStats()
    {
        try
        {
            DavaLog.i(LOG_TAG, "NetworkAndCdnStatsReported NETWORK STATS:");
            // Any exception from here to the end of the try block skips the remaining logging of
            // this stage and goes to the catch below.
            Context context = DavaActivity.instance().getApplicationContext();
            String locale;
            // The locale list API exists from Android N (API 24) onward; its first entry is the
            // primary locale. Older releases only have the single `locale` field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = context.getResources().getConfiguration().getLocales().get(0).toString();
            } else {
                locale = context.getResources().getConfiguration().locale.toString();
            }
            DavaLog.i(LOG_TAG, "locale: " + locale);
            String carrier = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            DavaLog.i(LOG_TAG, "carrier: " + carrier);
            // `getActiveNetworkInfo` returns null when there is no active default network, which
            // the branch below handles.
            NetworkInfo activeNetworkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null)
            {
                DavaLog.i(LOG_TAG, "NetworkInfo toString: " + activeNetworkInfo.toString());
                DavaLog.i(LOG_TAG, "getTypeName: " + activeNetworkInfo.getTypeName());
                DavaLog.i(LOG_TAG, "getSubtypeName: " + activeNetworkInfo.getSubtypeName());
                DavaLog.i(LOG_TAG, "getExtraInfo: " + activeNetworkInfo.getExtraInfo());
                DavaLog.i(LOG_TAG, "describeContents: " + activeNetworkInfo.describeContents());
                DavaLog.i(LOG_TAG, "getDetailedState: " + activeNetworkInfo.getDetailedState());
                DavaLog.i(LOG_TAG, "isRoaming: " + activeNetworkInfo.isRoaming());
            }
            else
            {
                DavaLog.i(LOG_TAG, "cm.getActiveNetworkInfo() is null");
            }
            DavaLog.i(LOG_TAG, "NetworkInterfaces");
            // `Collections.list` copies the enumeration into a list so the for-each loop can
            // iterate it.
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                DavaLog.i(LOG_TAG, "intf: " + intf.toString());
            }
            DavaLog.i(LOG_TAG, "wifi DhcpInfo: " + ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo());
        }
        catch (Exception e)
        {
            // Only the exception text is logged, not its stack trace.
            DavaLog.e(LOG_TAG, e.toString());
        }
        // Placed after the try/catch so it runs on both success and failure. The exception is
        // created but never thrown; it only marks the stage as done.
        crashlyticsReporter.ReportHandledException(new Exception("CollectAndSendNetworkStats done"));
        DavaLog.i(LOG_TAG, "NetworkAndCdnStatsReported NETWORK END");
    }

    private void CollectAndSendCdnStats()
    {
        // Taken before the connection is opened, so the logged duration covers connecting, the
        // response and the body read, or the time until failure.
        long startTime = System.currentTimeMillis();
        try
        {
            URL url = new URL(CDN_INFO_URL);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            // `HttpURLConnection` follows redirects only within the same protocol, so a redirect
            // from http to https is not followed.
            urlConnection.setInstanceFollowRedirects(true);
            try
            {
                DavaLog.i(LOG_TAG, "NetworkAndCdnStatsReported CDN STATS:");
                // Calling `getResponseCode` is what actually sends the request.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    // `InputStreamReader` without a charset decodes with the platform default
                    // charset.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        // `readLine` strips line terminators, so each line gets "\n" appended
                        // again; CRLF responses come out as LF.
                        builder.append(line).append("\n");
                    }
                    DavaLog.i(LOG_TAG, "response:\n" + builder);
                }
                else
                {
                    // Any status other than 200, including other 2xx codes, is treated as a
                    // failure and its body is not read.
                    DavaLog.i(LOG_TAG, "FAIL. response code: " + responseCode);
                }
            }
            finally
            {
                // Runs after success, a non-200 status, or a read exception; any exception then
                // propagates to the outer catch.
                urlConnection.disconnect();
            }
        }
        catch (Exception e)
        {
            DavaLog.e(LOG_TAG, e.toString());
        }
        // Elapsed time in milliseconds since `startTime`.
        DavaLog.i(LOG_TAG, "PrintCdnInfo time: " + (System.currentTimeMillis() - startTime));
        crashlyticsReporter.ReportHandledException(new Exception("CollectAndSendCdnStats done"));
        DavaLog.i(LOG_TAG, "NetworkAndCdnStatsReported CDN END");
    }
}
