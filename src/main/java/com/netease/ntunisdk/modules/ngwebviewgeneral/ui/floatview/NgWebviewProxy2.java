/*
 * Holds the shared state for a floating webview overlay: action-name constants, references to the
 * webview, its container and two button bars (a top toolbar and a narrower right-side bar), their
 * layout params, and the sizes, positions and flags used when resizing, dragging or restoring the
 * window. A keyboard listener is the only behaviour here. Its up() and down() callbacks hide or
 * show the right-bar close button, but only while isSensorChanged is false. down() also re-applies
 * the immersive layout. mUniWvRootView must already be inflated before either callback runs,
 * because rClose is looked up from it when still null.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import com.netease.glide.RequestManager;
import com.netease.glide.request.target.CustomTarget;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.RequestPermissionCallBack;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.OutJumpDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.SaveImageConfirmDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import org.json.JSONObject;

public class NgWebviewProxy2 {
    /**
     * Tag passed to every NgWebviewLog call in the listener below, so its log lines can be
     * filtered together.
     */
    private static String TAG = "UniSDK NgWebviewProxy2";


    /**
     * Fixed action-name strings exposed publicly; anything matching an incoming action against
     * them must use exactly these spellings, including "copyToPasteboard" behind
     * ACTION_COPE2PASTEBOARD.
     */
    public final static String ACTION_NOTIFY_NATIVE = "ngwebview_notify_native";
    public final static String ACTION_SHAREMODULE = "shareModule";
    public final static String ACTION_SAVEWEBIMAGE = "saveWebImage";
    public final static String ACTION_COPE2PASTEBOARD = "copyToPasteboard";
    public final static String ACTION_DEBUG_JS_LOG = "debug_js_log";
    public final static String ACTION_OPENBROWSER = "openBrowser";
    public final static String ACTION_SURVEYSTATE = "surveyState";
    public final static String ACTION_CLOSEWEBVIEW = "closeWebView";
    public final static String ACTION_SURVEYUSERACTION = "surveyUserAction";
    public final static String ACTION_EXECUTE_EXTEND_FUNC = "execute_extend_func";
    public RequestPermissionCallBack RPCallBack;


    /**
     * Static slot for a single shared instance, null until something assigns it.
     */
    private static NgWebviewProxy2 mProxy = null;
    private WebviewParams wvParams;
    private ProgressBar nativeProgressBar;
    private Activity mGameContext;
    private Handler mainHandler;
    private SdkBase sdkBase;
    private ModulesManager modulesManager;
    private SensorManager mSensorManager;

    private RelativeLayout qstLoadingView;

    private FrameLayout gifLoadingLayout;

    private RequestManager mGameActivityRequestManager;
    private CustomTarget<Drawable> mCustomTarget;
    private String callbackData;
    private String mIdentifier;
    private String mImageURL;

    private ImageView mNgwebviewClose;

    private int mScreenWidth;
    private int mScreenHeight;
    private int rotation;

    private RelativeLayout mContentView;

    private FrameLayout mUniWvRootView;
    private UniWebView uniWv;

    // 工具栏相关视图
    private RelativeLayout mTopNavigationBar;
    private ImageView tBack;
    private ImageView tForward;
    private ImageView tRefresh;
    private ImageView tClose;
    private ImageView tMaxSize;
    private ImageView tDrag;
    // 简易窗口(右侧)
    private RelativeLayout mRightNavigationBar;
    private ImageView rBack;
    private ImageView rForward;
    private ImageView rRefresh;
    private ImageView rClose;
    private ImageView rRestore;

    private RotateAnimation mRefreshRotateAnimation;

    private FrameLayout mUniWvContainer;

    private LinearLayout mBlackBorderTop;
    private LinearLayout mBlackBorderRight;

    private String webviewBackgroundColor;
    private String webviewBackgroundAlpha;

    private Runnable loadOutJumpDialogRunnable;
    // 保存本次打开网页弹窗要跳转的链接与请求参数
    private String outJumpDialogRedirectUrl;
    private JSONObject outJumpDialogReqShareData;
    private String outJumpDialogJsonStr;
    OutJumpDialog outJumpDialog;
    SaveImageConfirmDialog saveImageConfirmDialog;

    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
    RelativeLayout.LayoutParams rBackLayoutParams = null;
    RelativeLayout.LayoutParams rForwardLayoutParams = null;
    RelativeLayout.LayoutParams rRefreshLayoutParams = null;
    RelativeLayout.LayoutParams rCloseLayoutParams = null;
    RelativeLayout.LayoutParams rRestoreLayoutParams = null;
    RelativeLayout.LayoutParams tBackLayoutParams = null;
    RelativeLayout.LayoutParams tForwardLayoutParams = null;
    RelativeLayout.LayoutParams tRefreshLayoutParams = null;
    RelativeLayout.LayoutParams tCloseLayoutParams = null;
    RelativeLayout.LayoutParams tMaxSizeLayoutParams = null;
    RelativeLayout.LayoutParams tDragLayoutParams = null;
    RelativeLayout.LayoutParams mTopNavigationBarParams = null;
    RelativeLayout.LayoutParams mRightNavigationBarParams = null;

    private boolean isLandscapeDefaultSize = true;
    private boolean isPortraitDefaultSize = true;
    private String brand = Build.BRAND;
    private boolean isHasUnisdk = true;
    private boolean isFirstOpen = true;
    private boolean isReadyToRestore = false;
    public boolean isShowNavigationBar = true;
    /**
     * Starts at -1, which is not one of the window cutout-mode values (those start at 0), so it
     * can be told apart from a mode that was actually recorded.
     */
    private int originalLayoutInDisplayCutoutMode = -1;
    private String imagePath = "";
    /**
     * The four restore values stay 0 until a size and position are stored, so a restore using them
     * before that would place a zero-sized window at the origin.
     */
    private int restoreWidth = 0;
    private int restoreHeight = 0;
    private int restoreX = 0;
    private int restoreY = 0;
    private int mTargetSdkVersion = 0;
    private boolean isShowBlackBorder = false;
    private boolean isCloseBlackBorderOfMultiWindow = false;
    /**
     * Starts as NO_UPDATE, so no pending location or size update is assumed until the state is
     * changed.
     */
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    private boolean isRealFullScreen = false;
    private int updateLocationX = 0;
    private int updateLocationY = 0;
    private int updateSizeWidth = 0;
    private int updateSizeHeight = 0;
    private boolean isDraggableFullScreen = false;
    private boolean isSetFirstLandscapeDragSize = true;
    private boolean isSetFirstPortraitDragSize = true;
    /**
     * Both ratios default to 1.0, so scaling a bar dimension by them leaves it unchanged until
     * they are set, e.g. 120 × 1.0 = 120.
     */
    double navigationWidthRatio = 1.0;
    double navigationHeightRatio = 1.0;

    private boolean isSensorChanged; // 首次屏幕实际方向变化返回为true,之后屏幕实际方向变化保持false

    /**
     * Listener instance handed out for keyboard up/down notifications; both callbacks read and
     * write fields of the enclosing proxy.
     */
    KeyboardListener mKeyboardListener = new KeyboardListener() {

        @Override
        public void up() {

            // Only acts while no first real orientation change has been flagged; once
            // isSensorChanged is true the close button is left as it is.
            if (!isSensorChanged)  {
                isSensorChanged = false;

                NgWebviewLog.d(TAG, "up()...");

                // Lazy lookup so the callback works even if the right bar's views were never
                // cached; this dereferences mUniWvRootView, so calling it before the root view
                // exists throws NullPointerException.
                if (rClose == null) {
                    rClose = mUniWvRootView.findViewById(R.id.r_close);
                }
                // GONE also removes the button from layout, so neighbours positioned relative to
                // it in the RelativeLayout may shift, unlike with INVISIBLE.
                rClose.setVisibility(View.GONE);

            }


        }

        @Override
        public void down() {

            if (!isSensorChanged) {
                isSensorChanged = false;

                NgWebviewLog.d(TAG, "down()...");

                // Same lazy lookup as in up(), with the same requirement that mUniWvRootView is
                // already set.
                if(rClose == null) {
                    rClose = mUniWvRootView.findViewById(R.id.r_close);
                }


                // Restores the close button that up() hid, under the same isSensorChanged guard.
                rClose.setVisibility(View.VISIBLE);
            }

            // 隐藏vivo\oppo nav bar
            setImmersiveLayout();
        }




    };

    /**
     * Two-method callback contract: up() and down() carry no arguments, so implementations rely
     * entirely on state held outside the call.
     */
    public interface KeyboardListener
    {
        public void up();
        public void down();
    }


}
