/*
 * Sends share requests to the SDK's ntShare. A share type index is mapped to a channel id and
 * wrapped in a ShareInfo carrying either text or a bitmap, and shareInProgress is set after
 * sending. The SDK reports completion through onShareFinished, which passes the result to native
 * code via onSharingDone and clears the flag. If the app resumes while the flag is still set,
 * handleOnResume reports the share as failed. isShareTypeAvailable asks the SDK about the Weibo,
 * Weixin, Yixin and QQ platforms and answers false for every other type.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.graphics.Bitmap;

import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;

import java.nio.ByteBuffer;

public class SocialNetworkSharingImpl implements SocialNetworkSharing, OnShareListener
{
    /** Share target types */
    final class ShareType
    {
        /**
         * Indices 0 to 18. getShareChannel maps each one to 100 plus its index.
         */
        static final public int WEIBO = 0;
        static final public int WEIXIN_FRIEND = 1;
        static final public int WEIXIN_TIMELINE = 2;
        static final public int YIXIN_FRIEND = 3;
        static final public int YIXIN_TIMELINE = 4;
        static final public int QQ = 5;
        static final public int QZONE = 6;
        static final public int PLUS = 7;
        static final public int FACEBOOK = 8;
        static final public int GARENA = 9;
        static final public int KAKAO = 10;
        static final public int TWITTER = 11;
        static final public int ZALO = 12;
        static final public int VK = 13;
        static final public int LINE = 14;
        static final public int FACEBOOK_MESSENGER = 15;
        static final public int FACEBOOK_LIKE = 16;
        static final public int WEIBO_ATTENTION = 17;
        static final public int WEIXIN_ATTENTION = 18;
    }

    /**
     * Implemented in native code through JNI; onSharingDone carries the share result.
     */
    private native void onSharingDone(boolean success);
    private native void onResume();
    
    /**
     * Set after each ntShare call and cleared by onShareFinished. handleOnResume reads it to tell
     * whether a share is still pending.
     */
    private boolean shareInProgress = false;
    
    public SocialNetworkSharingImpl() {
    }
    
    void handleOnResume() {
        if (shareInProgress) {
            // A resume with a share still flagged counts as a failure: false goes to native code
            // and the flag is cleared.
            onShareFinished(false);
        }
    }        
    
    
    @Override
    public void onShareFinished(boolean success) {
        onSharingDone(success);
        shareInProgress = false;
    }

    @Override
    public void shareNewTank(int type, String message) {
        ShareInfo shareInfo = new ShareInfo();
        shareInfo.setTitle(message);
        // The message serves as both title and link.
        shareInfo.setLink(message);
        shareInfo.setShareChannel(getShareChannel(type));
        SdkMgr.getInst().ntShare(shareInfo);
        shareInProgress = true;
    }

     @Override
    public void shareImage(int type, byte[] pixelBuffer, int width, int height) {
        ShareInfo shareInfo = new ShareInfo();
	// ARGB_8888 uses four bytes per pixel, so pixelBuffer needs at least width*height*4 bytes. For
	// example, a 2x2 image needs 16 bytes; a shorter buffer makes copyPixelsFromBuffer throw.
	Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	bitmap.copyPixelsFromBuffer( ByteBuffer.wrap(pixelBuffer) );
        shareInfo.setTitle(" ");
        shareInfo.setText(" ");
        shareInfo.setDesc(" ");
        shareInfo.setShareBitmap(bitmap);
        shareInfo.setShareChannel(getShareChannel(type));
        SdkMgr.getInst().ntShare(shareInfo);
        shareInProgress = true;
     }

     @Override
    public boolean isShareTypeAvailable(int type) {
        switch (type) {
        // Each attention type shares its platform's check, so WEIBO_ATTENTION is available exactly
        // when WEIBO is.
        case ShareType.WEIBO_ATTENTION:
        case ShareType.WEIBO:
            return SdkMgr.getInst().ntHasPlatform("Weibo");
        case ShareType.WEIXIN_FRIEND:
        case ShareType.WEIXIN_TIMELINE:
        case ShareType.WEIXIN_ATTENTION:
            return SdkMgr.getInst().ntHasPlatform("Weixin");
        case ShareType.YIXIN_FRIEND:
        case ShareType.YIXIN_TIMELINE:
            return SdkMgr.getInst().ntHasPlatform("Yixin");
        case ShareType.QQ:
            return SdkMgr.getInst().ntHasPlatform("QQ");
        // QZONE through FACEBOOK_LIKE, and any value outside 0 to 18, always report unavailable.
        case ShareType.QZONE:
        case ShareType.PLUS:
        case ShareType.FACEBOOK:
        case ShareType.GARENA:
        case ShareType.KAKAO:
        case ShareType.TWITTER:
        case ShareType.ZALO:
        case ShareType.VK:
        case ShareType.LINE:
        case ShareType.FACEBOOK_MESSENGER:
        case ShareType.FACEBOOK_LIKE:
        default:
            return false;
        }
     }
    
    // Maps a share type to the NetEase share channel id
    private int getShareChannel( int type )
    {
        // Unknown types fall back to 100, the WEIBO channel. For example, type 5 (QQ) gives 105,
        // while type 42 gives 100.
        switch( type ) {
		case ShareType.WEIBO : return 100;
		case ShareType.WEIXIN_FRIEND : return 101;
		case ShareType.WEIXIN_TIMELINE : return 102;
		case ShareType.YIXIN_FRIEND : return 103;
		case ShareType.YIXIN_TIMELINE : return 104;
		case ShareType.QQ : return 105;
		case ShareType.QZONE : return 106;
		case ShareType.PLUS : return 107;
		case ShareType.FACEBOOK : return 108;
		case ShareType.GARENA : return 109;
		case ShareType.KAKAO : return 110;
		case ShareType.TWITTER : return 111;
		case ShareType.ZALO : return 112;
		case ShareType.VK : return 113;
		case ShareType.LINE : return 114;
		case ShareType.FACEBOOK_MESSENGER : return 115;
		case ShareType.FACEBOOK_LIKE : return 116;
		case ShareType.WEIBO_ATTENTION : return 117;
		case ShareType.WEIXIN_ATTENTION : return 118;
        default: return 100;
		}
    }
};
