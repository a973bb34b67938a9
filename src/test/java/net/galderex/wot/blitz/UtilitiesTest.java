/*
 * Checks helpers bundled with the app: UTF-8 conversion, IP address validation, AsyncTask, and
 * error handling in a stream response and an NTP client. The AsyncTask part covers three cases in
 * turn. These are a normal run with its result posted to the main looper, cancellation while the
 * work runs, and delivery to a caller-supplied looper.
 */
package net.galderex.wot.blitz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.netease.ntunisdk.core.model.AsyncTask;
import com.netease.ntunisdk.core.network.SntpClient;
import com.netease.ntunisdk.evonet.StreamResponse;
import com.tencent.ysdk.framework.YSDKFrameworkInfo;
import com.tencent.ysdk.shell.IpAddressValidator;

import net.galderex.wot.util.UtfHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest
{
    @Test
    public void utf8AndIpAddresses()
    {
        // The round trip must return the same text, and the encoding must equal the JDK's own
        // UTF-8 bytes.
        assertEquals("坦克", UtfHelper.fromUtf8(UtfHelper.toUtf8("坦克")));
        assertArrayEquals("坦克".getBytes(StandardCharsets.UTF_8), UtfHelper.toUtf8("坦克"));

        // IPv4 needs four dotted parts in 0..255 without leading zeros. IPv6 passes in the full
        // eight-group form, with hex digits of either case.
        assertTrue(IpAddressValidator.isValidIpAddress("192.168.0.1"));
        assertTrue(IpAddressValidator.isValidIpAddress("3FFE:0050:8004:0000:0210:DCFF:CE41:54b7"));
        // Rejected inputs: null, empty, wrong part counts, 256, leading zeros, letters, the
        // compressed :: form and a non-hex digit.
        for (String bad : new String[] {null, "", "1.2.3", "1.2.3.4.5", "256.1.1.1", "1.01.1.1", "1.00.1.1", "a.b.c.d",
                "3ffe::1", "3ffe:50:8004:0:210:dcff:ce41:54g7"})
        {
            assertFalse(bad, IpAddressValidator.isValidIpAddress(bad));
        }
        assertEquals(2202, YSDKFrameworkInfo.YSDK_PLUGIN_HOST_VERSION);
    }

    @Test
    public void asyncTaskResultOnMainThreadAndCancel() throws Exception
    {
        final List<String> seen = new ArrayList<>();
        AsyncTask<Integer, Void, Integer> task = new AsyncTask<Integer, Void, Integer>()
        {
            @Override
            protected Integer doInBackground(Integer... params)
            {
                seen.add(Looper.myLooper() == Looper.getMainLooper() ? "main" : "background");
                return params[0] * 2;
            }

            @Override
            protected void onPostExecute(Integer result)
            {
                seen.add("post " + result + (Looper.myLooper() == Looper.getMainLooper() ? " on main" : ""));
            }
        };
        task.execute(21);
        // get blocks up to 10 seconds for doInBackground, which doubles 21 to 42.
        assertEquals(Integer.valueOf(42), task.get(10, TimeUnit.SECONDS));
        // A task runs only once, so a second execute throws.
        assertThrows(IllegalStateException.class, () -> task.execute(1));
        // onPostExecute is posted to the main looper, so it runs only when that looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertEquals("[background, post 42 on main]", seen.toString());

        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final List<String> cancelled = new ArrayList<>();
        AsyncTask<Void, Void, String> slow = new AsyncTask<Void, Void, String>()
        {
            @Override
            protected String doInBackground(Void... params)
            {
                started.countDown();
                try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                return "late";
            }

            @Override
            protected void onCancelled(String result)
            {
                cancelled.add("cancelled " + result);
            }
        };
        slow.execute();
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // cancel(false) does not interrupt the work, so doInBackground still returns late. That
        // result goes to onCancelled instead of onPostExecute.
        assertTrue(slow.cancel(false));
        release.countDown();
        // Polls up to 100 times at 50 ms, idling the main looper each time so the cancelled result
        // can be delivered.
        for (int i = 0; i < 100 && cancelled.isEmpty(); ++i)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(slow.isCancelled());
        assertEquals("[cancelled late]", cancelled.toString());

        HandlerThread thread = new HandlerThread("own looper");
        thread.start();
        final CountDownLatch posted = new CountDownLatch(1);
        // Passing a looper makes onPostExecute run on that handler thread, so the latch is
        // released without idling the main looper.
        AsyncTask<Void, Void, String> own = new AsyncTask<Void, Void, String>(thread.getLooper())
        {
            @Override
            protected String doInBackground(Void... params)
            {
                return "done";
            }

            @Override
            protected void onPostExecute(String result)
            {
                posted.countDown();
            }
        };
        own.execute();
        assertTrue(posted.await(10, TimeUnit.SECONDS));
        thread.quitSafely();
    }

    @Test
    public void streamResponseAndSntpErrors() throws Exception
    {
        StreamResponse error = StreamResponse.error(StreamResponse.CODE_CONNECT_TIMEOUT, "timeout", null);
        // An error response has no HTTP status, shown as -1, and keeps the code it was given.
        assertEquals(-1, error.httpCode);
        assertEquals(StreamResponse.CODE_CONNECT_TIMEOUT, error.code);
        ByteArrayInputStream body = new ByteArrayInputStream(new byte[1]);
        error.bodyStream = body;
        // A second close, after the body has already been released and cleared, must not fail.
        error.close();
        error.close();
        assertNull(error.bodyStream);

        // requestNtpTime throws IOException in this test environment.
        assertThrows(IOException.class, () -> new SntpClient().requestNtpTime());
    }
}
