/*
 * Builds and runs one web-view overlay window, attached through the game activity's WindowManager
 * above the game's own window. init stores the activity, and openWebView must come after it: its
 * first call records the parameters, registers a permission-result callback, optionally starts an
 * accelerometer listener and parses the background colour and alpha. It then builds the view tree
 * and loading indicator, and adds the root view with a size, position, cutout mode and touch flags
 * taken from the parameters. changeFocus, showFloatView and hideFloatView then act on that same
 * root view, while the permission callback reads fields stored earlier to save images or start the
 * camera.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.netease.glide.Glide;
import com.netease.glide.RequestManager;
import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.callback.RequestPermissionCallBack;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.device.DeviceUtil;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * One shared instance, reached through getInstance, keeps the overlay's views and the state that
 * later calls rely on after openWebView has built them.
 */
public class NgWebviewProxy2 {

    private static String TAG = "UniSDK NgWebviewProxy2";
    /**
     * Created lazily by getInstance and never reset in this class.
     */
    private static NgWebviewProxy2 mProxy = null;
    /**
     * Set only on the first openWebView; changeFocus returns early while it is still null.
     */
    private WebviewParams wvParams;

    private Activity mGameContext;
    /**
     * Replaced with a manager for the current activity on every openWebView call, including
     * repeated calls that skip the rest of setup.
     */
    private RequestManager mGameActivityRequestManager;

    private SensorManager mSensorManager;

    /**
     * Reloaded from the root view's current params in changeFocus, so it always reflects the flags
     * last applied to the window.
     */
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;

    /**
     * Filled from the first part of the "color,alpha" setting; stays null when the setting is
     * empty or malformed.
     */
    private String webviewBackgroundColor;
    /**
     * Second part of the same setting; handleViewDisplay applies it only when it is non-empty.
     */
    private String webviewBackgroundAlpha;

    private String brand = Build.BRAND;

    private UniWebView uniWv;
    private FrameLayout mUniWvRootView;
    private FrameLayout mUniWvContainer;

    /**
     * Double-checked creation: the outer check skips locking once the instance exists, and the
     * inner check stops two threads that both passed the outer check from each building an
     * instance.
     */
    public static NgWebviewProxy2 getInstance() {
        if (NgWebviewProxy2.mProxy == null) {
            synchronized (NgWebviewProxy2.class) {
                if (NgWebviewProxy2.mProxy == null) {
                    NgWebviewProxy2.mProxy = new NgWebviewProxy2();
                }
            }
        }
        return NgWebviewProxy2.mProxy;
    }

    private ProgressBar nativeProgressBar;
    private FrameLayout gifLoadingLayout;
    private RelativeLayout qstLoadingView;
    private RelativeLayout mContentView;
    private RelativeLayout mTopNavigationBar;
    private RelativeLayout mRightNavigationBar;

    public FrameLayout getGifLoadingLayout() {
        return gifLoadingLayout;
    }
    public ProgressBar getnativeProgressBar(){
        return nativeProgressBar;
    }

    private int mScreenWidth;
    private int mScreenHeight;
    private int rotation;
    /**
     * Gates openWebView so the layout and window are built only once per instance.
     */
    private boolean isFirstOpen = true;

    private Handler mainHandler;

    /**
     * Set true when the floating mode parameter is exactly "Full"; it is never set back to false
     * here.
     */
    private boolean isDraggableFullScreen = false; // 记录是否全屏

    private RotateAnimation mRefreshRotateAnimation;
    /**
     * Cancels the running refresh animation and drops the reference, so a second call does
     * nothing.
     */
    public void cancelRotateAnimation(){
        if (mRefreshRotateAnimation!=null){
            mRefreshRotateAnimation.cancel();
            mRefreshRotateAnimation = null;
        }
    }

    /**
     * Read from DeviceUtil during the first open; stays 0 until then.
     */
    private int mTargetSdkVersion = 0;

    /**请求存储卡权限等的回调*/
    public RequestPermissionCallBack RPCallBack;
    public void setRPCallBack(RequestPermissionCallBack RPCallBack) {
        this.RPCallBack = RPCallBack;
    }

    /**
     * Image source for the long-press save path; the storage permission callback downloads from it
     * on a background thread.
     */
    private String imagePath = "";
    /**
     * The identifier and URL are kept here so the "webSave" permission result can pass them to
     * saveWebImg.
     */
    private String mIdentifier;
    private String mImageURL;

    // ngwebview是否在前台显示
    public boolean isDisplayedScreen() {
        NgWebviewLog.d(TAG, "isDisplayedScreen...");
        // Attachment to a parent, not visibility, decides the result, so a view hidden by
        // hideFloatView still counts as displayed.
        return mUniWvRootView.getParent() != null;
    }

    /**
     * 改变ngwebview的焦点
     * @param flag true 焦点给ngwebview窗口，false 焦点给游戏窗口
     */
    public void changeFocus(boolean flag) {
        NgWebviewLog.d(TAG, "changeFocus...");
        if (mUniWvRootView == null) {
            NgWebviewLog.e(TAG, "mUniWvRootView is null , changeFocus failed...");
            return;
        }
        if (wvParams == null) {
            NgWebviewLog.e(TAG, "wvParams is null , changeFocus failed...");
            return;
        }

        // Reads the live params rather than a cached copy, so the equality checks below compare
        // against the flags actually applied.
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

        if (flag) {
            NgWebviewLog.d(TAG, " Focus on the ngwebview window");
            // Without FLAG_NOT_FOCUSABLE the overlay can take key focus, for example keyboard
            // input for the page; no-limits is added only when the window is draggable.
            int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | (wvParams.isDraggable() ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0);
            // Leaves early when nothing changed, which avoids a needless updateViewLayout call on
            // every touch.
            if (mUniWvRootViewLayoutParams.flags == flags) {
                NgWebviewLog.d(TAG, "ngwebview window dont need to set Flags");
                return;
            }
            // 获取焦点，所有事件只接收自身消费
            mUniWvRootViewLayoutParams.flags = flags;
        } else {
            NgWebviewLog.d(TAG, "Focus on the game window");
            // Same set as the focused case plus FLAG_NOT_FOCUSABLE, which hands key focus back to
            // the game window.
            int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | (wvParams.isDraggable() ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0);
            if (mUniWvRootViewLayoutParams.flags == flags) {
                return;
            }
            // 取消焦点，touch事件可向底层窗口传递
            mUniWvRootViewLayoutParams.flags = flags;
        }
        // Reached only when the flags differ; it pushes the modified params to the window manager.
        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
    }

    /**展示webview浮窗 */
    public void showFloatView() {
        NgWebviewLog.d(TAG, "showFloatView...");
        if (mUniWvRootView != null) {
            // Only visibility changes; the view stays attached, so its window params and focus
            // state are kept.
            mUniWvRootView.setVisibility(View.VISIBLE);
        }
    }

    /**隐藏webview浮窗 */
    public void hideFloatView() {
        NgWebviewLog.d(TAG, "hideFloatView...");
        if (mUniWvRootView != null) {
            mUniWvRootView.setVisibility(View.GONE);
        }
    }

    public void init(Context context) {
        // The context must be an Activity, or this cast throws ClassCastException; openWebView and
        // updateScreenSize depend on this field.
        mGameContext = (Activity) context;
    }

    /**
     * Must run after init, because its first lines use mGameContext.
     */
    public void openWebView(WebviewParams params) {
        // The Glide manager and the handler are refreshed on every call, even repeated ones. The
        // rest of the setup runs only on the first open, guarded by isFirstOpen.
        mGameActivityRequestManager = Glide.with(mGameContext);
        mainHandler = new Handler(mGameContext.getMainLooper());
        if (!isFirstOpen) {
            return;
        }

        // 开启硬件加速
        mGameContext.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Cleared before the remaining setup, so any later call stops at the early return above.
        isFirstOpen = false;
        wvParams = params;
        NgWebviewLog.d(TAG, "wvParams: " + wvParams.toString());

        rotation = 999;

        if (wvParams.isEnablePermissionTip()) {
            // Writes a global string flag in LauangeUtil; it is only ever switched on here, never
            // back off.
            LauangeUtil.enablePermissionTip = "true";
        }
        if ("Full".equals(wvParams.getFloating())) {
            isDraggableFullScreen = true;
        }


        // Registered once, on the first open; every permission result for this module then comes
        // through this callback.
        ModulesManager.getInst().addModuleCallback("ngWebViewGeneral",
                "permission", new ModulesCallback() {
                    @Override
                    public void extendFuncCallback(String source, String target, String data) {
                        NgWebviewLog.d(TAG, "Source: " + source);
                        NgWebviewLog.d(TAG, "Target: " + target);
                        NgWebviewLog.d(TAG, "permission extendFuncCallback: " + data);
                        try {
                            JSONObject permDataJson = new JSONObject(data);
                            // "result" is a comma-separated list of codes, one per requested
                            // permission in order, where "0" means granted; "extra" tells which
                            // feature asked.
                            String result = permDataJson.optString("result");
                            String extra = permDataJson.optString("extra");
                            String permissionName = permDataJson.optString("permissionName");
                            final String[] arrPermission = result.split(",");
                            // Location needs both permission names, and it succeeds only with
                            // exactly two "0" codes: "0,0" passes true, while "0,-1" or a single
                            // "0" passes false.
                            if (permissionName.contains(Manifest.permission.ACCESS_COARSE_LOCATION) && permissionName.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                if (arrPermission.length == 2 && "0".equals(arrPermission[0]) && "0".equals(arrPermission[1])) {// 授权回调
                                    NgWebviewLog.d(TAG, "request location Permission success...");
                                    RPCallBack.result(true);
                                }else{
                                    // 不授权回调
                                    NgWebviewLog.d(TAG, "request location Permission fail...");
                                    RPCallBack.result(false);
                                }
                            }else if (permissionName.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permissionName.contains(Manifest.permission.READ_MEDIA_IMAGES)) {
                                if ("longClick".equals(extra)) {
                                    if (arrPermission.length == 1 && "0".equals(arrPermission[0])) {
                                        NgWebviewLog.d(TAG, "request storage Permission success...");
                                        // 在子线程下载并保存图片
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Bitmap resource = BitmapUtil.returnNetworkImageBitMap(imagePath);
                                                save2Album(resource);
                                            }
                                        }).start();
                                    } else {
                                        NgWebviewLog.d(TAG, "request storage Permission fail...");
                                        showIsSaveImageSuccessTip(false);
                                    }
                                } else if ("webSave".equals(extra)) {
                                    if (arrPermission.length == 1 && "0".equals(arrPermission[0])) {
                                        NgWebviewLog.d(TAG, "request storage Permission success...");
                                        // mIdentifier and mImageURL must have been stored when
                                        // the save request was made. This callback only carries
                                        // the permission outcome.
                                        saveWebImg(mIdentifier, mImageURL, true);
                                    } else {
                                        NgWebviewLog.d(TAG, "request storage Permission fail...");
                                        saveWebImg(mIdentifier, mImageURL, false);
                                    }
                                }
                            } else if (permissionName.contains(Manifest.permission.CAMERA)) {
                                if (arrPermission.length == 1 && "0".equals(arrPermission[0])) {
                                    // H5调用摄像头
                                    NgWebviewLog.d(TAG, "request camera Permission success...");
                                    uniWv.capture();
                                } else {
                                    NgWebviewLog.d(TAG, "request camera Permission fail...");
                                    // Failure is sent back to the page only when the image pick
                                    // was started from HTML; otherwise nothing is reported.
                                    if (UniWebView.mPickImgByHtml) {
                                        uniWv.uploadResultMessage(null, false);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is printed and otherwise ignored, and execution still
                            // continues to the layout call below.
                            e.printStackTrace();
                        }
                        // Runs after every permission result, whatever the branch, and also after
                        // a parse error.
                        setImmersiveLayout();
                    }
                });

        NgWebviewLog.d(TAG, "wvParams.isTurnOffSensor: " + wvParams.isTurnOffSensor());
        // Registers at most once, since the null check prevents double registration, and only on
        // API 14 or later when the sensor has not been turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mSensorManager== null && !wvParams.isTurnOffSensor()) {
            mSensorManager = (SensorManager)mGameContext.getSystemService(Context.SENSOR_SERVICE);
            HookManager.registerSensorListener(mSensorManager, mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }

        String webviewBackgroundSetting = wvParams.getWebviewBackgroundColor();
        if (!TextUtils.isEmpty(webviewBackgroundSetting)) {
            // Expected form is "color,alpha": "#000000,0.5" gives color "#000000" and alpha "0.5",
            // while "#000000" alone only logs an error; any parts after the second are ignored.
            String[] webviewBackgroundSettingSplit = webviewBackgroundSetting.split(",");
            if (webviewBackgroundSettingSplit.length < 2) {
                NgWebviewLog.e(TAG, "webviewBackgroundColorSetting Format error, failed to set webview background color");
            } else {
                webviewBackgroundColor = webviewBackgroundSettingSplit[0];
                webviewBackgroundAlpha = webviewBackgroundSettingSplit[1];

                NgWebviewLog.d(TAG, "webviewBackgroundColor: " + webviewBackgroundColor);
                NgWebviewLog.d(TAG, "webviewBackgroundAlpha: " + webviewBackgroundAlpha);
            }
        }

        mTargetSdkVersion = DeviceUtil.getTargetSdkVersion(mGameContext);

        ModelAdapterUtil.init(wvParams);
        LauangeUtil.init(mGameContext, wvParams);

        // Order matters: initLayout creates the root view and measures the screen that the later
        // init steps and KeyboardUtil2 use, and handleViewDisplay adds the window only after the
        // tree is fully set up.
        initLayout();
        setImmersiveLayout();
        initLoadingView();
        initBlackBorder();
        initWebview();
        initNgwebviewCloseBtn();
        initNavigationView();

        boolean needAddContentView = false;
        // Both dimensions zero means the content fills the screen; width 0 with height 500 gives
        // false.
        if(wvParams.getWidth() == 0 && wvParams.getHeight() == 0) {
            needAddContentView = true;
        }
        // mScreenHeight was measured in initLayout through updateScreenSize.
        KeyboardUtil2.assistActivity(mUniWvRootView, uniWv, needAddContentView, mScreenHeight, mKeyboardListener);

        handleViewDisplay();

        // Device-specific handling runs last, after the window has already been added.
        if (ModelAdapterUtil.isProblemDeviceOrMulator()) {
            handleProblemDeviceOrMulator();
        }
    }

    /**
     * A fresh LayoutParams defaults to MATCH_PARENT in both dimensions, so any case below that
     * sets no size gives a full-screen window.
     */
    private void handleViewDisplay() {
        WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();

        mUniWvRootView.setPadding(0, 0, 0, 0);
        // The explicit-size path needs both dimensions nonzero; if only one is zero, the else
        // branch runs and the window keeps full-screen size.
        if(wvParams.getWidth() != 0 && wvParams.getHeight() != 0) {
            // 设置layoutInDisplayCutoutMode
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && wvParams.isHasCutout()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                } else {
                    wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                }
            }
            
            // Centres when a survey gives no coordinates of its own, or when the origin equals one
            // tenth of the screen on both axes: on 1920x1080, origin (192,108) centres, while
            // (200,108) is placed at that offset.
            if ((wvParams.isSurvey() && !wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == (mScreenHeight / 10) && wvParams.getOriginX() == (mScreenWidth / 10))) {
                // 居中显示
                NgWebviewLog.d(TAG, "Centered by default");
                wmParams.gravity = Gravity.CENTER;
            } else {
                // 自定义位置
                NgWebviewLog.d(TAG, "Centered by game");
                wmParams.x = wvParams.getOriginX();
                wmParams.y = wvParams.getOriginY();
                // START follows layout direction, so x is measured from the leading edge rather
                // than always from the left.
                wmParams.gravity = Gravity.TOP | Gravity.START;
            }

            wmParams.width = wvParams.getWidth();
            wmParams.height = wvParams.getHeight();
        } else {
            if (wvParams.isFullScreenNoAdaptive()) {
                // 设置去除刘海的标识
                try {
                    // The cutout field is set by reflection, and any exception, such as the field
                    // missing on older platforms, is swallowed, leaving the default mode.
                    Class cls = Class.forName("android.view.WindowManager$LayoutParams");
                    Field field = cls.getField("layoutInDisplayCutoutMode");
                    field.setInt(wmParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                } catch (Exception e) {}
            } else if (wvParams.isFullScreen()) {
                 NgWebviewLog.d(TAG, "isHasCutout=" + wvParams.isHasCutout());
                // Newer platforms use ALWAYS; API 28 and 29 use SHORT_EDGES so the content can
                // extend into the cutout area.
                if (wvParams.isHasCutout() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    NgWebviewLog.d(TAG, "brand: " + brand);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                    } else {
                        wmParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    }
                }
            }
        }

        /*
         * FLAG_NOT_TOUCH_MODAL：不阻塞事件传递，区域外事件传到区域内处理
         * FLAG_WATCH_OUTSIDE_TOUCH：不拦截区域外事件，自己需要处理
         */
        NgWebviewLog.d(TAG, "wvParams.getIsFloatView(): " + wvParams.getIsFloatView());
        // Only "1" sets these flags; for any other value the flags stay 0, leaving the window
        // focusable and touch-modal.
        if ("1".equals(wvParams.getIsFloatView())) {
            wmParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | (wvParams.isDraggable() ? WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS : 0);
        }

        if (!TextUtils.isEmpty(webviewBackgroundAlpha)) {
            // A translucent surface is needed for the reduced background alpha to show the game
            // through the overlay.
            wmParams.format = PixelFormat.TRANSPARENT;
            try {
                Float alpha = Float.parseFloat(webviewBackgroundAlpha);
                // The fraction is scaled to 0–255 and truncated, so 0.5 gives 127; a non-numeric
                // value or a missing background lands in the RuntimeException catch.
                mUniWvRootView.getBackground().setAlpha((int) (alpha * 255));
                mContentView.getBackground().setAlpha((int) (alpha * 255));
                mUniWvContainer.getBackground().setAlpha((int) (alpha * 255));
            } catch (RuntimeException e) {
                e.printStackTrace();
                NgWebviewLog.e(TAG, "webviewBackgroundAlpha Format error");
            }
        }

        // Attaching here is what makes isDisplayedScreen return true and gives changeFocus real
        // window params to update.
        mGameContext.getWindowManager().addView(mUniWvRootView, wmParams);
    }

    private void initLayout() {
        ApplicationInfo applicationInfo = mGameContext.getApplicationInfo();
        int targetSdkVersion = applicationInfo.targetSdkVersion;

        NgWebviewLog.d(TAG, "sdk_init=" + Build.VERSION.SDK_INT + ", targetSdkVersion=" + targetSdkVersion);

        updateScreenSize();


        // Inflated with no parent, because the root is handed straight to the window manager
        // rather than placed into an existing hierarchy.
        mUniWvRootView = (FrameLayout) (LayoutInflater.from(mGameContext).inflate(R.layout.ng_wv_main_act, null));
        mContentView = mUniWvRootView.findViewById(R.id.content_view);
        mUniWvContainer = mUniWvRootView.findViewById(R.id.webview_Container);
        mTopNavigationBar = mUniWvRootView.findViewById(R.id.top_navigation_bar);
        mRightNavigationBar = mUniWvRootView.findViewById(R.id.right_navigation_bar);

        // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH; returning false leaves every
        // event unconsumed for the child views.
        mUniWvRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {// 点击浮窗外部，焦点转移至底层窗口，下次需要触碰浮窗再次获取焦点
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "v: " + v);
                NgWebviewLog.d("mUniWvRootView setOnTouchListener", "event: " + event);
                if(MotionEvent.ACTION_OUTSIDE == event.getAction()){
                    changeFocus(false);
                }
                return false;
            }
        });
    }

    /**
     * Returns silently when init has not run, leaving both sizes at their previous values, 0 at
     * first.
     */
    private void updateScreenSize() {



        NgWebviewLog.d(TAG, "updateScreenSize...");
        if (mGameContext == null) {
            return;
        }

        // On API 17 and later, real metrics include system bar areas; older versions fall back to
        // Display.getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics metric = new DisplayMetrics();
            mGameContext.getWindowManager().getDefaultDisplay().getRealMetrics(metric);
            mScreenWidth = metric.widthPixels;
            mScreenHeight = metric.heightPixels;
        } else {// 16
            Display display = mGameContext.getWindowManager().getDefaultDisplay();
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }

        NgWebviewLog.d(TAG, "mScreenWidth=" + mScreenWidth + ", mScreenHeight=" + mScreenHeight);
    }

    /**
     * 加载动画
     */
    private void initLoadingView() {
        NgWebviewLog.d(TAG, "initLoadingView...");
        // A survey gets its own loading view with a close icon; otherwise the GIF loader takes
        // precedence over the progress bar, and neither shows when both are off.
        if (wvParams.isSurvey()) {
            qstLoadingView = mUniWvRootView.findViewById(R.id.qst_loading_view);
            if (qstLoadingView != null) {
                NgWebviewLog.d(TAG, "qstLoadingView: VISIBLE");
                qstLoadingView.setVisibility(View.VISIBLE);
                ImageView qstLoadingCloseIcon = mUniWvRootView.findViewById(R.id.qst_loading_close);
                qstLoadingCloseIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tells the game about the manual close through the extend-func channel
                        // before the web view itself is closed.
                        JSONObject methodIdJson = new JSONObject();
                        try {
                            methodIdJson.put("methodId", "OnWebViewNativeCall");
                            methodIdJson.put("action", "close");
                            methodIdJson.put("data", "manual close");
                            handleExtendFunc(methodIdJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        closeWebview("button");
                    }
                });
            }
        } else {
            if (wvParams.isShowGifLoading()) {// 显示gif loading
                NgWebviewLog.d(TAG, "gifLoadingLayout: VISIBLE");
                gifLoadingLayout = mUniWvRootView.findViewById(R.id.loading_content_view);
                // The empty listener consumes clicks, so taps on the loading screen do not reach
                // the page beneath it.
                gifLoadingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
                final ImageView imageView = mUniWvRootView.findViewById(R.id.gif_loading);
                // Posting defers the sizing until after layout, when the container's width and
                // height are known rather than 0.
                imageView.post(new Runnable() {
                    @Override
                    public void run() {
                        int frameLayoutWidth = gifLoadingLayout.getWidth();
                        int frameLayoutHeight = gifLoadingLayout.getHeight();
                        // Defaults to 30% of the container, so 1000x600 gives 300x180; a nonzero
                        // loading scale of 0.5 gives 500x300 instead.
                        int resetWidth = (int) (frameLayoutWidth * 0.3);
                        int resetHeight = (int) (frameLayoutHeight * 0.3);

                        if (wvParams.getLoadingScale() != 0f) {
                            resetWidth = (int) (frameLayoutWidth * wvParams.getLoadingScale());
                            resetHeight = (int) (frameLayoutHeight * wvParams.getLoadingScale());
                        }

                        NgWebviewLog.d("GifLoadingDialog", "frameLayoutWidth: " + frameLayoutWidth);
                        NgWebviewLog.d("GifLoadingDialog", "frameLayoutHeight: " + frameLayoutHeight);
                        NgWebviewLog.d("GifLoadingDialog", "loadingScale(): " + wvParams.getLoadingScale());

                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
                        layoutParams.width = resetWidth;
                        layoutParams.height = resetHeight;
                        imageView.setLayoutParams(layoutParams);
                    }
                });

                int gifResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_gif_loading");
                NgWebviewLog.d("GifLoadingDialog", "gifResourceId: " + gifResourceId);
                // The GIF is loaded and shown only when the lookup returns a positive id.
                if (gifResourceId > 0) {
                    Glide.with(mGameContext).load(gifResourceId).into(imageView);
                    imageView.setVisibility(View.VISIBLE);
                }

                int bgResourceId = ResIdReader.getDrawableId(mGameContext, "ng_wv_loading_bg");
                NgWebviewLog.d("GifLoadingDialog", "bgResourceId: " + bgResourceId);
                if (bgResourceId > 0) {
                    gifLoadingLayout.setBackgroundResource(bgResourceId);
                } else {
                    // Falls back to the platform dark colour when no custom loading background is
                    // found.
                    gifLoadingLayout.setBackgroundResource(android.R.color.background_dark);
                }

                gifLoadingLayout.setVisibility(View.VISIBLE);
            } else if (wvParams.isShowProgressbBar()) {// 显示progressBar
                // Looked up by name at runtime; when it is not found the field stays null and
                // nothing is shown.
                nativeProgressBar = mContentView.findViewById(ResIdReader.getId(mGameContext, "native_progressBar"));
                if (nativeProgressBar != null) {
                    nativeProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }
    }

}
