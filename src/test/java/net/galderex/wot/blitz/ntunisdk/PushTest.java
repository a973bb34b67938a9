/*
 * Robolectric tests of push messages. One checks that login registers for a token and that the
 * receiver gets it. The other checks that messages received while the app is in front are shown as
 * notifications and that a click on one is reported. Setup logs out, queues a user for the next
 * login and keeps the activity controller, so a test can feed a new intent to the activity.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dava.engine.DavaActivity;
import com.netease.pushclient.PushManager;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest
{
    /**
     * Its newIntent lets a test replay a notification's content intent as if the user had tapped
     * it.
     */
    private ActivityController<WotBlitz> controller;

    @Before
    public void start()
    {
        YSDKApi.logout();
        YSDKApi.setNextUser(new UserLoginRet("open-1", "Tanker", 1, "access-1", "pay-1", "pf-1", "pfkey-1"));
        controller = Robolectric.buildActivity(WotBlitz.class).setup();
        ShadowLog.clear();
    }

    @Test
    public void loginRegistersPushAndReceiverGetsToken()
    {
        // After login, the receiver logs onGetNewToken exactly once, PushManager holds a token,
        // and the DAVA log shows that token with a null account id.
        WotBlitz.getBridge().getAccount().startLogin(false);
        assertEquals(Collections.singletonList("onGetNewToken"), EngineLog.of(NGPushClientReceiverImpl.TAG));
        assertNotNull(PushManager.getToken());
        assertTrue(EngineLog.of("DAVA").contains("success and token= " + PushManager.getToken() + " accountId=null"));
    }

    @Test
    public void messageShownInFrontAndClickReported()
    {
        Context context = DavaActivity.instance();
        // Marks this app's process as foreground, so incoming messages are shown as notifications
        // while the game is in front.
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(front));

        for (String id : new String[] { "evt-A", "evt-B" })
        {
            // Two messages with different ids give two separate notifications rather than one
            // replacing the other.
            context.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(context.getPackageName())
                    .putExtra(PushManager.EXTRA_ID, id).putExtra(PushManager.EXTRA_TITLE, "Event " + id).putExtra(PushManager.EXTRA_MSG, "Join now"));
        }
        assertEquals("onReceiveNotifyMessage", EngineLog.of(NGPushClientReceiverImpl.TAG).get(0));
        List<Notification> shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(2, shown.size());
        // The test does not rely on notification order; it finds the first message's notification
        // by its title.
        Notification first = shown.stream().filter(n -> "Event evt-A".equals(shadowOf(n).getContentTitle())).findFirst().get();

        // Sending that notification's content intent to the activity reports a click for that
        // message id only.
        controller.newIntent(shadowOf(first.contentIntent).getSavedIntent());
        assertEquals(Collections.singletonList("click report evt-A"), EngineLog.of("NGPush"));
    }
}
