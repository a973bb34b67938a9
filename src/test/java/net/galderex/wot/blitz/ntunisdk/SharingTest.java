/*
 * Robolectric tests of the sharing bridge. They check which share requests it sends to UniSDK,
 * which share types the channel offers, and how a share that never reports back is failed. The
 * controller kept in setup lets a test pause and resume the activity.
 */
package net.galderex.wot.blitz.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.galderex.wot.blitz.EngineLog;
import net.galderex.wot.blitz.WotBlitz;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
    private ActivityController<WotBlitz> controller;
    private SocialNetworkSharing sharing;

    @Before
    public void start()
    {
        controller = Robolectric.buildActivity(WotBlitz.class).setup();
        sharing = WotBlitz.getBridge().getSocialNetworkSharing();
        ShadowLog.clear();
    }

    @Test
    public void shareWithoutResultFailsOnceOnResume()
    {
        // The QQ share goes out as channel 105, with the text as its title.
        sharing.shareNewTank(SocialNetworkSharingImpl.ShareType.QQ, "New tank!");
        assertTrue(EngineLog.of("UniSDK").get(0).startsWith("ntShare ShareInfo{channel=105, title=New tank!"));
        assertEquals(Arrays.asList("share..."), EngineLog.of("SdkMyApp"));

        // No share result arrives, so resuming after the share reports failure. The second pause
        // and resume add nothing, as the single engine call shows.
        controller.pause().resume();
        controller.pause().resume();
        assertEquals(Collections.singletonList("SocialNetworkSharingImpl.onSharingDone(false)"), EngineLog.engine());
    }

    @Test
    public void shareImagePutsPixelsIntoBitmap()
    {
        // 2 by 3 pixels at four bytes each, all 0xff, which the logged bitmap shows as 2x3
        // #ffffffff on channel 101.
        byte[] pixels = new byte[2 * 3 * 4];
        Arrays.fill(pixels, (byte) 0xff);
        sharing.shareImage(SocialNetworkSharingImpl.ShareType.WEIXIN_FRIEND, pixels, 2, 3);
        assertTrue(EngineLog.of("UniSDK").get(0), EngineLog.of("UniSDK").get(0).endsWith("channel=101, title= , text= , desc= , link=null, bitmap=2x3 #ffffffff}"));
    }

    @Test
    public void shareTypesAvailableOnTheChannel()
    {
        // On this channel QQ and WEIXIN_TIMELINE are offered, while WEIBO and FACEBOOK are not.
        assertTrue(sharing.isShareTypeAvailable(SocialNetworkSharingImpl.ShareType.QQ));
        assertTrue(sharing.isShareTypeAvailable(SocialNetworkSharingImpl.ShareType.WEIXIN_TIMELINE));
        assertFalse(sharing.isShareTypeAvailable(SocialNetworkSharingImpl.ShareType.WEIBO));
        assertFalse(sharing.isShareTypeAvailable(SocialNetworkSharingImpl.ShareType.FACEBOOK));
    }
}
