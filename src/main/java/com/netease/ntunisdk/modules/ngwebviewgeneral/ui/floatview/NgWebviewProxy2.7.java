/*
 * Hosts a web view in a floating window added to the game activity's WindowManager, and reports
 * its lifecycle as JSON strings passed to handleExtendFunc. Page script calls nativeCall, which
 * may close the view. closeWebview classifies the window's placement from its size and rotation,
 * sends the close notifications, then on the UI thread runs onDestroy and removes the root view.
 * The navigation-bar and black-border helpers switch visibility and RelativeLayout rules on shared
 * views, according to the draggable, cutout and multi-window settings in wvParams. Activity
 * callbacks are forwarded to the lifecycle methods, and onDestroy resets per-open state so the
 * next open starts from defaults.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.netease.glide.RequestManager;
import com.netease.glide.request.target.CustomTarget;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.OutJumpDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.SaveImageConfirmDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the views, window parameters and flags for one open web view; onDestroy resets several of
 * these fields.
 */
public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";

    private Activity mGameContext;

    private WebviewParams wvParams;

    private RelativeLayout mTopNavigationBar;
    private RelativeLayout mRightNavigationBar;
    private LinearLayout mBlackBorderTop;
    private LinearLayout mBlackBorderRight;
    private FrameLayout mUniWvContainer;
    private UniWebView uniWv;
    private ImageView tMaxSize, rRestore;
    private ImageView tDrag;
    /**
     * Read from the root view at the start of closeWebview, so the close report can compare the
     * window's width and x position against mScreenWidth.
     */
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
    private FrameLayout mUniWvRootView;

    /**
     * Display rotation as a Surface.ROTATION_* value: 0 and 180 make closeWebview report Full and
     * select the top black border, while 90 and 270 select the right border.
     */
    private int rotation;
    private SensorManager mSensorManager;
    private int mScreenWidth;
    private int mScreenHeight;

    private Handler mainHandler;
    private Runnable loadOutJumpDialogRunnable;
    OutJumpDialog outJumpDialog;
    SaveImageConfirmDialog saveImageConfirmDialog;

    /**
     * Set back to true by closeWebview; while it is true, onResume does not reapply the immersive
     * system UI flags.
     */
    private boolean isFirstOpen = true;
    /**
     * Second switch for the navigation bars: a bar is shown only when both this flag and
     * wvParams.isNavigationBarVisible() are true.
     */
    public boolean isShowNavigationBar = true;

    private RelativeLayout qstLoadingView;

    private RequestManager mGameActivityRequestManager;
    private CustomTarget<Drawable> mCustomTarget;

    private String webviewBackgroundColor;
    private String webviewBackgroundAlpha;

    /**
     * Saved window geometry for leaving full screen. onConfigurationChanged fills these on problem
     * devices and sets isReadyToRestore, and onDestroy clears the flag.
     */
    private boolean isReadyToRestore = false;
    private int restoreWidth = 0;
    private int restoreHeight = 0;
    private int restoreX = 0;
    private int restoreY = 0;

    /**
     * True while in multi-window mode, as last reported to handleOnBlackBorderOfMultiWindow; it is
     * updated even on devices without a cutout.
     */
    private boolean isCloseBlackBorderOfMultiWindow = false;
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    /**
     * Optional payload; when it is non-empty, it is added as callbackData to the channel callback
     * sent on close.
     */
    private String callbackData;

    /**
     * isRealFullScreen gates the cutout black borders when leaving multi-window mode;
     * isDraggableFullScreen moves the bar to the bottom in showBottomNavigationBar.
     */
    private boolean isRealFullScreen = false;
    private boolean isDraggableFullScreen = false;
    private boolean isSetFirstLandscapeDragSize = true;

    /**
     * Cutout mode of the game window before it was changed, or -1 when nothing was saved;
     * onDestroy writes it back on Android P and later.
     */
    private int originalLayoutInDisplayCutoutMode = -1;

    /**
     * Called from page script. WebView runs such methods off the UI thread, so the loading view is
     * hidden through runOnUiThread. Every action is then forwarded as an OnWebViewNativeCall
     * message carrying the raw action and data strings.
     */
    @JavascriptInterface
    public void nativeCall(final String action, String data) {
        NgWebviewLog.d(TAG, "$NGRemoteService.callback.call2, action:" 
                           + action + ", data:" + data);
        // The close path runs first, so for a close action the OnWebViewNativeCall message goes
        // out after closeWebview has sent its synchronous close notifications.
        if (action.equals("close")) {
            closeWebview("js");
        }
        // The loading view is optional; when none exists, the loaded action only produces the
        // forwarded message.
        if (action.equals("loaded") && qstLoadingView != null) {
            mGameContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    qstLoadingView.setVisibility(View.GONE);
                }
            });
        }
        JSONObject object = new JSONObject();
        try {
            object.put("methodId", "OnWebViewNativeCall");
            object.put("action", action);
            object.put("data", data);
            handleExtendFunc(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Sends the close notifications in a fixed order, then tears down the view. On the UI thread,
     * runOnUiThread runs each block at once. From another thread, both blocks are queued, so
     * NGWebViewClose follows the synchronous messages but still runs before the teardown block,
     * which is why uniWv's URL can be read there.
     */
    public void closeWebview(final String closeSource) {
        NgWebviewLog.d(TAG, "closeWebview...——closeSource :" + closeSource);
        // Marks the next open as a first open, so onResume skips setImmersiveLayout until the flag
        // is cleared.
        isFirstOpen = true;

        // Captured before the blocks are queued. The cast assumes the root view sits in a window
        // added through WindowManager, as the removal at the end of this method also does.
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
        NgWebviewLog.d(TAG, "closeWebview...——mUniWvRootViewLayoutParams.width :" + mUniWvRootViewLayoutParams.width);
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("methodId", "NGWebViewClose");
                    obj.put("func", "webview_close");
                    if (uniWv != null) {
                        obj.put("URL", uniWv.getUrl());
                    }
                    obj.put("closeSource", closeSource);
                    obj.put("webviewCtx", wvParams.getWebviewCtx());

                    // Placement is reported only for draggable views. Rotation 0 or 180 always
                    // gives Full. Otherwise, with mScreenWidth 2000: width -1 (MATCH_PARENT) or
                    // 2000 gives Full; width 600 at x 1500 gives 2100 >= 1000, so Right; width 600
                    // at x 100 gives 700 < 1000, so Left.
                    if (wvParams.isDraggable()) {
                        if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                            obj.put("floating", "Full");
                        } else {
                            if (mUniWvRootViewLayoutParams.width >= mScreenWidth || mUniWvRootViewLayoutParams.width == -1) {
                                obj.put("floating", "Full");
                            } else {
                                if (mUniWvRootViewLayoutParams.x + mUniWvRootViewLayoutParams.width >= mScreenWidth / 2) {
                                    obj.put("floating", "Right");
                                } else {
                                    obj.put("floating", "Left");
                                }
                            }
                        }
                    }
                    handleExtendFunc(obj.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        // An extra onWebClose message is sent only when the gmbridge option is on.
        if (wvParams.isGmbridge()) {//gmbridge 使用
            JSONObject object = new JSONObject();
            try {
                object.put("methodId", "onWebClose");
                handleExtendFunc(object.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sent on every close, with result fixed to "0".
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "NtCloseWebView");
            obj.put("result", "0");
            handleExtendFunc(obj.toString());
        } catch (JSONException e) {
            NgWebviewLog.i(TAG, "jsonException=" + e.toString());
            e.printStackTrace();
        }

        // Returns the close source, the extra data and any callbackData to the channel named in
        // wvParams; skipped when no channel is set.
        if (!TextUtils.isEmpty(wvParams.getCallbackChannel())) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("methodId", "ngwebviewCallbackToChannel");
                obj.put("channel", wvParams.getCallbackChannel());
                obj.put("closeSource", closeSource);
                obj.put("extraData", wvParams.getExtraData());
                if (!TextUtils.isEmpty(callbackData)) {
                    obj.put("callbackData", callbackData);
                }
                handleExtendFunc(obj.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Nests a closeWebView request inside reqData, so the receiver gets the close source and
        // webview context under one outer methodId.
        try {
            JSONObject obj = new JSONObject();
            obj.put("methodId", "ngwebview_notify_native");
            JSONObject reqData = new JSONObject();
            reqData.put("methodId", "closeWebView");
            reqData.put("closeSource", closeSource);
            reqData.put("webviewCtx", wvParams.getWebviewCtx());
            obj.put("reqData", reqData);
            handleExtendFunc(obj.toString());
        } catch (JSONException e) {
            NgWebviewLog.i(TAG, "jsonException=" + e.toString());
            e.printStackTrace();
        }

        NgWebviewLog.d(TAG, "curThreadID: " + Thread.currentThread().getId()); // id
        NgWebviewLog.d(TAG, "curThreadName: " + Thread.currentThread().getName());  //name

        // Runs after the report block in UI-thread order. onDestroy destroys uniWv and nulls
        // wvParams, so nothing after it in this block touches them.
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                onDestroy();

                // isAttachedToWindow skips removal of a root view that is not attached;
                // WindowManager.removeView rejects such a view.
                if (mGameContext != null && mUniWvRootView != null && mUniWvRootView.isAttachedToWindow()) {
                    NgWebviewLog.i(TAG, "floatView remove()");
                    mGameContext.getWindowManager().removeView(mUniWvRootView);
                }

                // Cancels any image load still bound to mCustomTarget and drops both references,
                // so the target is not reused by a later open.
                if (mGameActivityRequestManager != null && mCustomTarget != null) {
                    // 释放资源
                    mGameActivityRequestManager.clear(mCustomTarget);
                    mGameActivityRequestManager = null;
                    mCustomTarget = null;
                }

                // Cancels a still-scheduled out-jump dialog load, so it cannot run after the
                // window is gone.
                if (mainHandler != null && loadOutJumpDialogRunnable != null) {
                    mainHandler.removeCallbacks(loadOutJumpDialogRunnable);
                    mainHandler = null;
                    loadOutJumpDialogRunnable = null;
                }
            }
        });
    }

    /**
     * Top layout: pins the bar to the parent top and places the web view container below it. It
     * shows the max-size button (when the full-screen option allows) and the drag button, and
     * hides the right-side bar.
     */
    private void showTopNavigationBar() {
        NgWebviewLog.d(TAG, "showTopNavigationBar...");
        //最大化按钮
        if (tMaxSize != null && wvParams.isShowFullScreenBtn()) {
            tMaxSize.setVisibility(View.VISIBLE);
        }
        if (tDrag != null) {
            tDrag.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams topNavigationBarParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
        topNavigationBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        // Passing 0 removes the rule, undoing the bottom alignment that showBottomNavigationBar
        // sets.
        topNavigationBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);

        mTopNavigationBar.setLayoutParams(topNavigationBarParams);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, R.id.top_navigation_bar);
        // Clears the ABOVE rule left by the bottom layout, so the container is bounded only by the
        // bar above it.
        layoutParams.addRule(RelativeLayout.ABOVE, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // In multi-window mode, the container also stretches down to the parent bottom.
            if (mGameContext.isInMultiWindowMode()) {
                //多窗口模式下贴紧底部
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
        }
        mUniWvContainer.setLayoutParams(layoutParams);

        if (wvParams.isNavigationBarVisible()) {
            if (isShowNavigationBar) {
                mTopNavigationBar.setVisibility(View.VISIBLE);
            } else {
                mTopNavigationBar.setVisibility(View.GONE);
            }
        } else {
            mTopNavigationBar.setVisibility(View.GONE);
        }
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * Hides the drag and max-size buttons. Only in draggable full screen does it move the top bar
     * to the parent bottom and place the container between the top black border and the bar.
     * Visibility then follows the same two flags as the top layout.
     */
    private void showBottomNavigationBar() {
        NgWebviewLog.d(TAG, "showBottomNavigationBar...");

        if (wvParams.isDraggable()) {
            if (tDrag != null && tDrag.getVisibility() == View.VISIBLE) {
                tDrag.setVisibility(View.GONE);
            }
        }

        //可拖动全屏时导航栏移到底部
        if (wvParams.isDraggable() && isDraggableFullScreen) {
            RelativeLayout.LayoutParams topNavigationBarParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
            topNavigationBarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            topNavigationBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            mTopNavigationBar.setLayoutParams(topNavigationBarParams);

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.black_border_top);
            layoutParams.addRule(RelativeLayout.ABOVE, R.id.top_navigation_bar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (mGameContext.isInMultiWindowMode()) {
                    //多窗口模式下贴紧底部
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }
            mUniWvContainer.setLayoutParams(layoutParams);
        }

        if (tMaxSize != null) {
            tMaxSize.setVisibility(View.GONE);
        }
        if (tDrag != null) {
            tDrag.setVisibility(View.GONE);
        }

        if (wvParams.isNavigationBarVisible()) {
            if (isShowNavigationBar) {
                mTopNavigationBar.setVisibility(View.VISIBLE);
            } else {
                mTopNavigationBar.setVisibility(View.GONE);
            }
        } else {
            mTopNavigationBar.setVisibility(View.GONE);
        }
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * Side layout: hides the drag button, shows the restore button when the view is draggable and
     * the full-screen option is on, and hides the top bar.
     */
    private void showRightNavigationBar() {
        NgWebviewLog.d(TAG, "showRightNavigationBar...");

        if (wvParams.isDraggable()) {
            if (tDrag != null && tDrag.getVisibility() == View.VISIBLE) {
                tDrag.setVisibility(View.GONE);
            }
        }

        if (wvParams.isDraggable() && rRestore != null && wvParams.isShowFullScreenBtn()) {
            rRestore.setVisibility(View.VISIBLE);
        }

        if (wvParams.isNavigationBarVisible()) {
            if (isShowNavigationBar) {
                mRightNavigationBar.setVisibility(View.VISIBLE);
            } else {
                mRightNavigationBar.setVisibility(View.GONE);
            }
        } else {
            mRightNavigationBar.setVisibility(View.GONE);
        }
        mTopNavigationBar.setVisibility(View.GONE);

    }

    /**
     * Hides both bars but leaves their layout rules as they were.
     */
    private void hideNavigationBar() {
        mTopNavigationBar.setVisibility(View.GONE);
        mRightNavigationBar.setVisibility(View.GONE);
    }

    /**
     * At most one black border is visible at a time; each show method hides the other border.
     */
    private void showRightBlackBorder() {
        NgWebviewLog.d(TAG, "showRightBlackBorder...");
        mBlackBorderRight.setVisibility(View.VISIBLE);
        mBlackBorderTop.setVisibility(View.GONE);
    }

    private void showTopBlackBorder() {
        NgWebviewLog.d(TAG, "showTopBlackBorder...");
        mBlackBorderTop.setVisibility(View.VISIBLE);
        mBlackBorderRight.setVisibility(View.GONE);
    }

    private void hideAllBlackBorder() {
        NgWebviewLog.d(TAG, "hideAllBlackBorder...");
        mBlackBorderTop.setVisibility(View.GONE);
        mBlackBorderRight.setVisibility(View.GONE);
    }

    //handle black border of multi window
    public void  handleOnBlackBorderOfMultiWindow(boolean isInMultiDisplay){
        NgWebviewLog.d(TAG, "handleOnBlackBorderOfMultiWindow...");
        if (!isInMultiDisplay) {
            NgWebviewLog.d(TAG, "out MultiWindow...");
            if (wvParams.isHasCutout()) {
                if (isRealFullScreen && !wvParams.isSurvey()) {
                    if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                        showRightBlackBorder();
                    }
                }

                if (isRealFullScreen && !wvParams.isSurvey()) {
                    if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
                        showTopBlackBorder();
                    }
                }
            }
            isCloseBlackBorderOfMultiWindow = false;
        } else {
            NgWebviewLog.d(TAG, "enter MultiWindow...");
            if (wvParams.isHasCutout()) {
                hideAllBlackBorder();
            }
            isCloseBlackBorderOfMultiWindow = true;
        }
    }

    /**
     * Applies full-screen system UI flags to the root view. Between Honeycomb and KitKat
     * (exclusive) it uses a raw flag value. On KitKat and later it combines the layout-stable,
     * hide-navigation, full-screen and sticky immersive flags.
     */
    public void setImmersiveLayout() {
        NgWebviewLog.d(TAG, "setImmersiveLayout...");
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mUniWvRootView.setSystemUiVisibility(8);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mUniWvRootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Returns at once when wvParams is null, as it is after onDestroy. Otherwise it refreshes
     * screen and dialog sizes, and on problem devices or emulators it computes default restore
     * geometry before calling handleProblemDeviceOrMulator.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        NgWebviewLog.d(TAG, "onConfigurationChanged...");
        if (wvParams == null) {
            return;
        }
        updateScreenSize();
        updateDialogSize();
        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            if (wvParams.isDraggable() && wvParams.isNavigationBarVisible()) {
                NgWebviewLog.d(TAG, "set Drag mode default restore size...");
                //添加记录拖动还原的宽高
                if (wvParams.isDraggable()) {
                    // A zero size or origin means a default is used. Example with a 2340 x 1080
                    // screen and all zeros: width 2340 * 0.33 = 772.2, truncated to 772; height
                    // 1080 - 20 = 1060; x 50; y 20.
                    if (wvParams.getWidth() == 0) {
                        NgWebviewLog.d(TAG, "mScreenWidth: " + mScreenWidth);
                        restoreWidth = (int) (mScreenWidth * 0.33); // 默认宽高
                    } else {
                        restoreWidth = wvParams.getWidth();
                    }

                    if (wvParams.getHeight() == 0) {
                        NgWebviewLog.d(TAG, "mScreenHeight: " + mScreenHeight);
                        restoreHeight = mScreenHeight - 2 * 10; // 默认宽高
                    } else {
                        restoreHeight = wvParams.getHeight();
                    }

                    if (wvParams.getOriginX() == 0) {
                        restoreX = 50;
                    } else {
                        restoreX = wvParams.getOriginX();
                    }

                    if (wvParams.getOriginY() == 0) {
                        restoreY = 20;
                    } else {
                        restoreY = wvParams.getOriginY();
                    }
                    NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                    NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                    NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                    NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);
                    // Marks the computed geometry as usable for a later restore; onDestroy clears
                    // this flag.
                    isReadyToRestore = true;
                }
            }
            handleProblemDeviceOrMulator();
        }

    }

    /**
     * Reapplies the immersive flags after the first open, re-registers the accelerometer listener
     * at game rate unless sensors are turned off, and forwards the resume to the web view.
     */
    public void onResume() {
        NgWebviewLog.d(TAG, "onResume...");
        NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
        NgWebviewLog.d(TAG, "rotation: " + rotation);
        //恢复隐藏状态
        if (!isFirstOpen) {
            setImmersiveLayout();
        }

        // Runs only when mSensorManager is non-null, which no longer holds after onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null
                && !wvParams.isTurnOffSensor()) {
            mSensorManager = (SensorManager) mGameContext.getSystemService(Context.SENSOR_SERVICE);
            HookManager.registerSensorListener(mSensorManager, mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        }
        if (uniWv != null) uniWv.onResume();
    }

    /**
     * Unregisters the accelerometer listener that onResume registers, then forwards the stop to
     * the web view.
     */
    public void onStop() {
        NgWebviewLog.d(TAG, "onStop...");
        NgWebviewLog.d(TAG, "mSensorManager: " + mSensorManager);
        NgWebviewLog.d(TAG, "rotation: " + rotation);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null
                && !wvParams.isTurnOffSensor()) {
            mSensorManager.unregisterListener(mSensorEventListener);

        }
        if (uniWv != null) uniWv.onStop();
    }

    /**
     * Ignores the key for surveys, when back is not supported, or during secure verification.
     * Otherwise it goes back in the page history, or closes the view with source onBackPressed
     * when there is no history.
     */
    public void onBackPressed() {
        NgWebviewLog.d(TAG, "onBackPressed...");
        if (uniWv == null ||
                wvParams == null
                || wvParams.isSurvey()) {
            return;
        }

        if (!wvParams.isSupportBackKey()) {
            return;
        }

        if (wvParams.isSecureVerify()){
            return;
        }

        NgWebviewLog.d(TAG, "uniWv.canGoBack(): " + uniWv.canGoBack());
        NgWebviewLog.d(TAG, "wvParams.isSurvey(): " + wvParams.isSurvey());
        NgWebviewLog.d(TAG, "wvParams.isSupportBackKey(): " + wvParams.isSupportBackKey());
        if (uniWv.canGoBack()) {
            // While a PDF view is visible, back skips page navigation; the PDF view is then hidden
            // and the web view shown instead.
            if (uniWv != null && uniWv.canGoBack() && (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE)) {
                uniWv.goBack();
            }
            if (wvParams.isHasPdfView() && uniWv != null) {
                uniWv.showWebview();
                uniWv.mPdfViewRoot.setVisibility(View.GONE);
            }
        } else {
            closeWebview("onBackPressed");
            return ;
        }
    }

    /**
     * Releases everything tied to one open: the sensor listener, cutout mode, web view, dialogs
     * and modules. It then resets the drag and restore flags and nulls wvParams, which
     * onConfigurationChanged and onBackPressed check.
     */
    public void onDestroy() {
        NgWebviewLog.d(TAG, "onDestroy...");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager != null
                && !wvParams.isTurnOffSensor()) {
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorManager = null;
        }
        //恢复原刘海屏布局模式
        if (originalLayoutInDisplayCutoutMode != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = mGameContext.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = originalLayoutInDisplayCutoutMode;
            mGameContext.getWindow().setAttributes(lp);
        }

        if (uniWv != null) {
            // Replaces the page with an empty document and clears history before the view is
            // detached and destroyed.
            uniWv.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            uniWv.clearHistory();

            ((ViewGroup) uniWv.getParent()).removeView(uniWv);
            uniWv.onDestroy();
            uniWv.destroy();
            uniWv = null;
        }

        // Reset so a later open starts with no pending update.
        mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;

        if (outJumpDialog != null) {
            outJumpDialog.destroy();
            outJumpDialog = null;
        }
        if (saveImageConfirmDialog != null) {
            saveImageConfirmDialog.destroy();
            saveImageConfirmDialog = null;
        }

        ModulesManager.getInst().onDestroy();

        webviewBackgroundColor = null;
        webviewBackgroundAlpha = null;

        // Returns the drag flags to their field defaults, so the next open starts as a fresh one.
        isSetFirstLandscapeDragSize = true;
        isDraggableFullScreen = false;
        isReadyToRestore = false;
        wvParams = null;
    }

    /**
     * Forwards activity results to the web view; after close they are dropped, because uniWv is
     * null.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NgWebviewLog.d(TAG, "onActivityResult...");
        if (uniWv != null) uniWv.onActivityResult(requestCode, resultCode, data);
    }

}
