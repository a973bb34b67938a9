/*
 * Robolectric tests of how YSDK anti-addiction notices reach the player: as a text dialog, as a
 * web popup, and with a logout when the notice is modal. Before each test, setup does three
 * things: it resets SdkMyApp's execute flag, queues a fixed user for YSDKApi, and logs that user
 * in through the account bridge of a fresh WotBlitz activity. It then reads and drops the engine
 * calls and logs made so far. Each test delivers one notice with YSDKApi.deliverAntiAddiction,
 * finds the dialog or popup that appeared, clicks its button and checks the engine calls that
 * EngineLog recorded.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.netease.ntunisdk.SdkMyApp;
import com.netease.sdk.demo.R;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AntiAddictionTest
{
    @Before
    public void start()
    {
        // The flag is static, so each test resets it here rather than relying on a fresh instance.
        SdkMyApp.mAntiAddictExecuteState = false;
        YSDKApi.logout();
        // Queues the user YSDKApi hands out on the next login, which startLogin below then
        // performs.
        YSDKApi.setNextUser(new UserLoginRet("open-1", "Tanker", 1, "access-1", "pay-1", "pf-1", "pfkey-1"));
        Robolectric.buildActivity(WotBlitz.class).setup();
        WotBlitz.getBridge().getAccount().startLogin(false);
        // The result is dropped so that the engine-call checks in the tests cover only what their
        // own notice causes.
        EngineLog.engine();
        ShadowLog.clear();
    }

    @Test
    public void promptShownOnceAndAcknowledged()
    {
        YSDKApi.deliverAntiAddiction(new AntiAddictRet(1, 0, "Rest", "Time to rest", null), false);
        EngineLog.engine();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rest", shadowOf(dialog).getTitle());
        assertEquals("Time to rest", shadowOf(dialog).getMessage());

        // A second notice while the first dialog is still up opens no new dialog: the latest
        // dialog is the same object, and the YSDK log holds one line.
        YSDKApi.deliverAntiAddiction(new AntiAddictRet(2, 0, "Again", "Again", null), false);
        EngineLog.engine();
        assertSame(dialog, ShadowAlertDialog.getLatestDialog());
        assertEquals(1, EngineLog.of("YSDK").size());

        // The notice had 0 as its second AntiAddictRet value, so clicking OK leads to no engine
        // call and leaves the execute flag false.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Collections.emptyList(), EngineLog.engine());
        assertFalse(SdkMyApp.mAntiAddictExecuteState);
    }

    @Test
    public void modalPromptDuringLoginLogsOut()
    {
        // With 1 as the second value, the button carries the Chinese label checked below, and
        // clicking it closes the account session.
        YSDKApi.deliverAntiAddiction(new AntiAddictRet(2, 1, "Limit", "No more today", null), true);
        EngineLog.engine();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("知道了", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("AccountImpl.onSessionClosed()"), EngineLog.engine());
    }

    @Test
    public void webPopupLoadsUrlAndLogsOutWhenModal()
    {
        // A notice with a URL and no message opens a PopupWindow holding a WebView instead of a
        // dialog.
        YSDKApi.deliverAntiAddiction(new AntiAddictRet(3, 1, "Notice", null, "https://example.com/notice"), false);
        EngineLog.engine();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView webView = popup.getContentView().findViewById(R.id.pop_window_webview);
        assertEquals("https://example.com/notice", shadowOf(webView).getLastLoadedUrl());

        // Clicking the close view has three results: it hides the popup, it closes the session
        // because the second value is 1, and it reports the execution to YSDK, as the first YSDK
        // log line shows.
        popup.getContentView().findViewById(R.id.pop_window_close).performClick();
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList("AccountImpl.onSessionClosed()"), EngineLog.engine());
        assertTrue(EngineLog.of("YSDK").get(0).startsWith("reportAntiAddictExecute"));
    }
}
