/*
 * Builds and wires the floating web view inside containers that must already be set in
 * mGameContext, mUniWvRootView, mUniWvContainer, mContentView and wvParams. initWebview creates
 * the UniWebView, attaches key, long-press and touch listeners, applies colors, user agent and
 * settings, exposes this object to page scripts and loads the configured URL. Long-pressing an
 * image opens a confirm dialog that either sends a permission request to the module manager or
 * saves the image on a worker thread through save2Album, onSaveSuccess and a toast. Page callbacks
 * and touch events become JSON messages routed by handleExtendFunc, and initNavigationView finds
 * the r_ and t_ button sets and can restack the r_ buttons.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.WebViewProxy;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.SaveImageConfirmDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.BitmapUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

// Sets up the floating web view: its listeners, background, user agent and
// settings, plus the save-image flow and the routing of extended calls from the page.
public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";
    private RelativeLayout mContentView;
    private Activity mGameContext;
    private FrameLayout mUniWvRootView;
    private FrameLayout mUniWvContainer;
    private UniWebView uniWv;
    private WebviewParams wvParams;
    /**
     * Created lazily on the first image long-press and then reused for later ones.
     */
    SaveImageConfirmDialog saveImageConfirmDialog;
    private ModulesManager modulesManager;
    private SdkBase sdkBase;
    private ImageView rBack;
    private ImageView rClose;
    private ImageView rForward;
    private ImageView rRefresh;
    private ImageView rRestore;
    private ImageView tBack;
    private ImageView tClose;
    private ImageView tDrag;
    private ImageView tForward;
    private ImageView tMaxSize;
    private ImageView tRefresh;
    RelativeLayout.LayoutParams rBackLayoutParams = null;
    RelativeLayout.LayoutParams rForwardLayoutParams = null;
    RelativeLayout.LayoutParams rRefreshLayoutParams = null;
    RelativeLayout.LayoutParams rCloseLayoutParams = null;
    RelativeLayout.LayoutParams rRestoreLayoutParams = null;
    /**
     * Holds the URL taken from the hit test when the user confirms a save; the worker thread reads
     * it to download the image.
     */
    private String imagePath = "";
    /**
     * Compared with M and TIRAMISU in the save flow; at its default of 0 both checks fail, so a
     * confirmed save downloads directly with no permission request.
     */
    private int mTargetSdkVersion = 0;
    /**
     * Parsed with Color.parseColor; when null or empty, initWebview leaves every background
     * untouched.
     */
    private String webviewBackgroundColor;

    private void initWebview() {
        FrameLayout.LayoutParams fullscreenLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Width stays MATCH_PARENT, but the height is fixed at 1500 pixels instead of filling the
        // container.
        fullscreenLayout.height = 1500;
        // From Android P a WebView data directory cannot be shared between processes, so a
        // secondary process gets its own directory, suffixed with its process name; the main
        // process, whose name equals the package name, keeps the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = Application.getProcessName();
            String packageName = mGameContext.getPackageName();
            if (!packageName.equals(processName)) {
                NgWebviewLog.d("GifLoadingDialog", Application.getProcessName());
                UniWebView.setDataDirectorySuffix(Application.getProcessName());
            }
        }
        NgWebviewLog.d(TAG, "mGameContext is activity :  " + (mGameContext instanceof Activity));
        uniWv = new UniWebView(mGameContext, mUniWvRootView, wvParams);
        // Starts the page at a 10 percent scale.
        uniWv.setInitialScale(10);
        // Index 0 puts the web view first among the container's children, so it is drawn beneath
        // any views added after it.
        mUniWvContainer.addView(uniWv, 0, fullscreenLayout);
        uniWv.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv keyCode: " + keyCode);
                NgWebviewLog.d("uniWv OnKeyListener", "uniWv event: " + event);
                // BACK is consumed only in floating mode ("1") and only on key-up; the key-down
                // event and every other key return false and reach the default handling.
                if ("1".equals(wvParams.getIsFloatView()) && KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP) {
                    NgWebviewProxy2.getInstance().onBackPressed();
                    return true;
                }
                return false;
            }
        });
        uniWv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                NgWebviewLog.d("uniWv OnFocusChangeListener", "View: " + v + " hasFocus: " + hasFocus);
            }
        });
        uniWv.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Captured as final so the confirm listener can read the image URL later, after
                // the dialog is answered.
                final WebView.HitTestResult htr = uniWv.getHitTestResult();
                NgWebviewLog.d(TAG, "uniWv long Click, HitTestResult: "+htr);
                NgWebviewLog.d(TAG, "uniWv isfocus " + uniWv.isFocusable());

                // Only plain images and images inside links open the save dialog; any other long
                // press returns false and keeps the web view's default behavior.
                if (htr.getType() == WebView.HitTestResult.IMAGE_TYPE || htr.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    if (saveImageConfirmDialog == null) {
                        if (mGameContext != null) {
                            saveImageConfirmDialog = new SaveImageConfirmDialog(mGameContext);
                        }
                    }

                    saveImageConfirmDialog.showOfConfirmAndCancelDialog(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // For these two hit types, getExtra gives the image source URL.
                            imagePath = htr.getExtra();
                            // The permission path runs only when both the device and the target
                            // SDK are at least Android M; otherwise the image is fetched and saved
                            // at once.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mTargetSdkVersion >= Build.VERSION_CODES.M) {
                                NgWebviewLog.d(TAG,"Long press to save the picture and apply for permission");
                                // Called before the LauangeUtil texts are read below, which the
                                // request puts into its dialog fields.
                                LauangeUtil.getPermissionText(mGameContext, 329, wvParams);
                                JSONObject obj = new JSONObject();

                                try
                                {
                                    obj.put("methodId", "requestPermission");
                                    // Android 13 or later with a target of 33 or more asks for
                                    // READ_MEDIA_IMAGES; every other case asks for
                                    // WRITE_EXTERNAL_STORAGE.
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU)
                                    {
                                        obj.put("permissionName", "android.permission.READ_MEDIA_IMAGES");
                                    }
                                    else
                                    {
                                        obj.put("permissionName", "android.permission.WRITE_EXTERNAL_STORAGE");
                                    }
                                    obj.put("firstText", LauangeUtil.msg);
                                    obj.put("retryText", LauangeUtil.msg);
                                    obj.put("positiveText", LauangeUtil.sure);
                                    obj.put("negativeText", LauangeUtil.cancel);
                                    obj.put("refuseTip", LauangeUtil.refuseTip);
                                    obj.put("firstTwoBtn", "true");
                                    obj.put("shouldRetry", "false");
                                    obj.put("showDialog", LauangeUtil.enablePermissionTip);
                                    obj.put("gotoSetting", "true");
                                    obj.put("gotoSettingReason", LauangeUtil.settingTip);
                                    obj.put("extra", "longClick");
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                // Sent through the module manager as a permission call; this
                                // branch does not call save2Album itself.
                                ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission", obj.toString());
                            } else {//低版本 安卓  //直接保存
                                NgWebviewLog.d(TAG, "Lower versions of Android do not require permissions");
                                // The image is downloaded and written off the main thread, since
                                // network and file work cannot block the UI.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        save2Album(BitmapUtil.returnNetworkImageBitMap(imagePath));
                                    }
                                }).start();
                            }
                            // Dismissed as soon as either path has started, without waiting for
                            // the permission result or the save.
                            saveImageConfirmDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveImageConfirmDialog.dismiss();
                        }
                    });
                    // Returning true consumes the long press, so no other long-click handling runs
                    // for images.
                    return true;
                }
                return false;
            }
        });

        NgWebviewLog.d(TAG, "wvParams.isCallBackWhenClickWebview(): " + wvParams.isCallBackWhenClickWebview());
        uniWv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event){
                NgWebviewLog.d("uniWv onTouch", "v: " + v);
                NgWebviewLog.d("uniWv onTouch", "event: " + event);
                NgWebviewLog.d("uniWv onTouchEvent", "uniWv event: " + event);
                // ACTION_DOWN gives the floating view focus. ACTION_UP sends an ngwebviewClickTips
                // message only when the params ask for a click callback.
                int action = event.getAction();
                if(action == MotionEvent.ACTION_DOWN) {
                    changeFocus(true);
                }else if(action == MotionEvent.ACTION_UP && wvParams.isCallBackWhenClickWebview()){
                    JSONObject data = new JSONObject();
                    try {
                        data.put("methodId","ngwebviewClickTips");
                    } catch (JSONException e) {
                        // Putting a constant key cannot realistically fail, so the checked
                        // exception is rethrown unchecked instead of being handled.
                        throw new RuntimeException(e);
                    }
                    handleExtendFunc(data.toString());
                }
                // Always returns false so the web view still receives every touch for scrolling
                // and clicks.
                return false;
            }
        });
        // The web view becomes transparent and the three containers take the parsed color, for
        // example "#FF000000" paints them opaque black. A bad format makes parseColor throw
        // IllegalArgumentException, which is logged; the web view then stays transparent.
        if(!TextUtils.isEmpty(webviewBackgroundColor)) {
            try {
                uniWv.setBackgroundColor(Color.TRANSPARENT);
                try {
                    mUniWvRootView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                    mContentView.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                    mUniWvContainer.setBackgroundColor(Color.parseColor(webviewBackgroundColor));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                NgWebviewLog.e(TAG, "webviewBackgroundColor Format error");
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps Android 10+ from auto-darkening the page in system dark mode.
            uniWv.setForceDarkAllowed(false);
        }
        String gameId = wvParams.getYYGameID();
        String versionName = wvParams.getAppVersionName();
        String scriptVersion = wvParams.getScriptVersion();
        // The script version is preferred when set; for example, scriptVersion "" and versionName
        // "1.2.0" give gameVersion "1.2.0".
        String gameVersion = TextUtils.isEmpty(scriptVersion) ? versionName : scriptVersion;
        String ch = wvParams.getChannelID();
        String additionalUA = wvParams.getAdditionalUserAgent();
        uniWv.setUserAgent(gameId, versionName, gameVersion, ch, additionalUA);
        uniWv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        uniWv.getSettings().setTextZoom(100);
        // File access is turned off here and in the next two lines, so pages cannot read local
        // files or reach other origins through file URLs.
        uniWv.getSettings().setAllowFileAccess(false);
        uniWv.getSettings().setAllowFileAccessFromFileURLs(false);
        uniWv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        uniWv.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        uniWv.getSettings().setJavaScriptEnabled(true);
        uniWv.getSettings().setSavePassword(false);
        uniWv.getSettings().setDomStorageEnabled(true);
        uniWv.getSettings().setAppCacheEnabled(true);
        uniWv.getSettings().setDatabaseEnabled(true);
        // The same object is exposed to page scripts under two names, so either name reaches its
        // bridge methods.
        uniWv.addJavascriptInterface(this, "AndroidJSBridge");
        uniWv.addJavascriptInterface(this, "$CallbackInterface");

        uniWv.setUniWebViewCallback(new UniWebView.UniWebViewCallback() {
            @Override
            public void callback(String json, String jsMethod) {
                NgWebviewLog.d(TAG, "UniWebview callback, json=" + json + ", jsMethod=" + jsMethod);
                // Read on each callback, so a change to the params takes effect without rebuilding
                // the view.
                String interceptSchemes = wvParams.getIntercept_schemes();
                try {
                    JSONObject data = new JSONObject();
                    data.put("methodId", "NGWebViewOpenURL");
                    JSONObject redirectUrlJson = new JSONObject(json);
                    String func = redirectUrlJson.optString("func");
                    // Any func containing "GameMusic" is forwarded as NGWebViewOpenURL with its
                    // params and the page's JS method as the callback.
                    if (func.contains("GameMusic")){
                        String params = redirectUrlJson.optString("params");
                        data.put("func", func);
                        data.put("params", params);
                        data.put("callback", jsMethod);
                        handleExtendFunc(data.toString());
                    }else if(func.contains("interceptUrl") && !TextUtils.isEmpty(interceptSchemes)){
                        String[] interceptSchemesArray = interceptSchemes.split(",");
                        boolean containsIntercept = false;
                        String params = redirectUrlJson.optString("params");
                        for (String interceptScheme : interceptSchemesArray) {
                            if (params.startsWith(interceptScheme)) {
                                containsIntercept = true;
                                break;
                            }
                        }
                        if(containsIntercept) {
                            // Game-handled URLs are forwarded whole under gameHandleURL.
                            if (params.startsWith("idvurl://")) {
                                data.put("gameHandleURL", params);
                                handleExtendFunc(data.toString());
                            }else if(params.startsWith("unisdk-jsbridge://")){
                                //解析params
                                String action = params.substring(params.indexOf("://msg/") + 7, params.indexOf("?data="));
                                String dataStr = params.substring(params.indexOf("?data=") + 6, params.indexOf("&random="));
                                nativeCall(action, dataStr);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Malformed callback JSON is only logged, and the callback is dropped.
                    e.printStackTrace();
                }
            }
        });

        // On API 11 through 16 the system WebView registers these interfaces by itself; removing
        // them leaves only the two bridges added above exposed to pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            uniWv.removeJavascriptInterface("searchBoxJavaBridge_");
            uniWv.removeJavascriptInterface("accessibility");
            uniWv.removeJavascriptInterface("accessibilityTraversal");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ApplicationInfo appInfo = mGameContext.getApplicationInfo();
            // Remote web-content debugging is enabled only when the app is built debuggable.
            if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                UniWebView.setWebContentsDebuggingEnabled(true);
            }
        }
        // Loading comes last so every setting, interface and callback is in place before the first
        // request.
        uniWv.loadUrl(wvParams.getUrl());
    }

    //保存图片完成  请刷新相册
    private void save2Album(Bitmap bitmap) {
        // Written to the public DCIM folder as ngwebview_ followed by the current milliseconds and
        // .jpg, so each save gets a new name.
        File imageFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // Quality 100 gives the least JPEG compression loss.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Reached only after the stream is flushed and closed; any IOException on the way
            // shows the failure tip instead.
            onSaveSuccess(imageFile);
        } catch (IOException e) {
            showIsSaveImageSuccessTip(false);
            e.printStackTrace();
        }
    }

    private void onSaveSuccess(File file) {
        // The media scanner broadcast makes the new file show up in gallery apps without waiting
        // for a rescan.
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        mGameContext.sendBroadcast(intent);
        showIsSaveImageSuccessTip(true);
    }

    private void showIsSaveImageSuccessTip(boolean flag) {
        // save2Album runs on a worker thread, so the toast is posted to the UI thread.
        mGameContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = flag ? LauangeUtil.saveImageSuccessTip : LauangeUtil.saveImageFailTip;
                // When the localized tip is empty, no toast is shown.
                if (!TextUtils.isEmpty(text)) {
                    Toast.makeText(mGameContext, text, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts true and is set false the first time the SDK base class is missing; the shown code
     * never sets it back to true.
     */
    private boolean isHasUnisdk = true;
    private void handleExtendFunc(String data){
        NgWebviewLog.d(TAG, "handleExtendFunc...");
        NgWebviewLog.d(TAG, "json: "+ data);
        //判断是否存在unisdk
        try {
            // The class check is repeated on every call before the SDK instance is fetched.
            Class.forName("com.netease.ntunisdk.base.SdkBase");
        } catch (ClassNotFoundException e) {
            NgWebviewLog.e(TAG, "Didn't find unisdkClass , check the name again !");
            isHasUnisdk = false;
        }

        try
        {
            this.modulesManager = ModulesManager.getInst();
            if (isHasUnisdk) {
                this.sdkBase = (SdkBase) SdkMgr.getInst();
            }
            // With neither a module manager nor an SDK instance, the message is dropped.
            if(modulesManager == null && sdkBase == null)
            {
                return;
            }
            JSONObject json = new JSONObject(data);
            String methodId = json.optString("methodId");
            String source = json.optString("source");
            // Notify messages copy identifier into callback_id on the outer JSON. With a sub
            // methodId they go to ntExtendFunc when source is empty and an SDK exists, else to the
            // module manager's extendFunc; without one they go to extendFuncCall or the module
            // manager's callback.
            if ("ngwebview_notify_native".equals(methodId))
            {
                JSONObject reqData = json.optJSONObject("reqData");
                String subMethodId = reqData.optString("methodId");
                json.put("callback_id", json.optString("identifier"));
                if (!TextUtils.isEmpty(subMethodId))
                {
                    if (TextUtils.isEmpty(source) && this.sdkBase != null)
                    {
                        this.sdkBase.ntExtendFunc(json.toString());
                    }
                    else
                    {
                        this.modulesManager.extendFunc(source, "ngWebViewGeneral", json.toString());
                    }
                } else {

                    if (TextUtils.isEmpty(source) && this.sdkBase != null) {
                        this.sdkBase.extendFuncCall(json.toString());
                    } else {
                        this.modulesManager.callback(source, "ngWebViewGeneral", json.toString());
                    }
                }
            }
            else if ("execute_extend_func".equals(methodId))
            {
                // Unlike the notify case, only reqData is forwarded, with callback_id added to it;
                // a message with no sub methodId goes nowhere.
                JSONObject reqData = json.optJSONObject("reqData");
                String subMethodId = reqData.optString("methodId");
                String channel = reqData.optString("channel");
                reqData.put("callback_id", json.optString("identifier"));

                if (!TextUtils.isEmpty(subMethodId))
                {
                    if (TextUtils.isEmpty(source) && this.sdkBase != null)
                    {
                        // The ngshare channel also passes the activity to ntExtendFunc.
                        if ("ngshare".equals(channel))
                        {
                            this.sdkBase.ntExtendFunc(reqData.toString(), mGameContext);
                        }
                        else
                        {
                            this.sdkBase.ntExtendFunc(reqData.toString());
                        }
                    }
                    else
                    {
                        this.modulesManager.extendFunc(source, "ngWebViewGeneral", reqData.toString());
                    }
                }
            }
            else if ("gmbridge_show_notice".equals(methodId))
            {
                // Only req_share_data is forwarded, and only to the SDK when source is empty; with
                // a source set, the message is dropped.
                JSONObject reqData = json.optJSONObject("reqData");
                JSONObject reqShareData = reqData.optJSONObject("req_share_data");
                reqShareData.put("callback_id", json.optString("identifier"));

                if (TextUtils.isEmpty(source) && this.sdkBase != null)
                {
                    this.sdkBase.ntExtendFunc(reqShareData.toString());
                }
            } else if("ngwebviewCallbackToChannel".equals(methodId)){
                // The raw message string is passed on unchanged.
                if (isHasUnisdk){
                    this.sdkBase.ntExtendFunc(data);
                }
            }  else if("OnWebViewNativeCall".equals(methodId)){
                String action = json.optString("action");
                String dataInfo = json.optString("data");
                if (isHasUnisdk){
                    // The action and data strings are handed to WebViewProxy's callback interface,
                    // the same nativeCall path the jsbridge URLs use.
                    WebViewProxy.getInstance().getCallbackInterface().nativeCall(action, dataInfo);
                }
            }

            else
            {
                // 处理未知方法
                if (TextUtils.isEmpty(source) && this.sdkBase != null)
                {
                    // Unknown methods pass the raw message on, to the SDK when source is empty and
                    // an SDK exists, otherwise to the module manager for that source.
                    this.sdkBase.extendFuncCall(data);
                }
                else
                {
                    this.modulesManager.callback(source, "ngWebViewGeneral", data);
                }
            }
        }
        catch (JSONException e)
        {
            // Unparseable messages are logged and dropped without a reply.
            e.printStackTrace();
        }

    }

    private void initNavigationView() {
        rClose = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_close"));
        rBack = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_back"));
        rForward = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_forward"));
        rRefresh = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_refresh"));
        rRestore = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "r_restore"));
        // initNavigationItem gets close, back, forward and refresh in that order, for this set and
        // for the t_ set below.
        initNavigationItem(rClose, rBack, rForward, rRefresh);
        tClose = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_close"));
        tBack = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_back"));
        tForward = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
        tRefresh = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_refresh"));
        tMaxSize = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_maxSize"));
        tDrag = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "t_drag"));
        initNavigationItem(tClose, tBack, tForward, tRefresh);
        // The maximize and restore buttons are only ever made visible here; otherwise they keep
        // the visibility given in the layout.
        if(wvParams.isShowFullScreenBtn()){
            tMaxSize.setVisibility(View.VISIBLE);
            rRestore.setVisibility(View.VISIBLE);
        }

        // Option "1" restacks the r_ buttons: close is pinned to the top and restore sits under
        // it, while refresh is pinned to the bottom with forward above it and back above forward.
        // Passing 0 to addRule removes that rule.
        if ("1".equals(wvParams.getNavigationBarLayoutOption())){
            // The params objects are changed in place, so the views take the new rules on their
            // next layout pass.
            rBackLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
            rForwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
            rRefreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
            rCloseLayoutParams = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
            rRestoreLayoutParams = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();

            rBackLayoutParams.addRule(RelativeLayout.BELOW, 0); // 清除BELOW规则
            rBackLayoutParams.addRule(RelativeLayout.ABOVE, rForward.getId()); // 设置在rForward顶部
            rBackLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0); // 确保rBack不被父容器顶部对齐

            rForwardLayoutParams.addRule(RelativeLayout.BELOW, 0); // 清除BELOW规则
            rForwardLayoutParams.addRule(RelativeLayout.ABOVE, rRefresh.getId()); // 设置在rRefresh顶部
            rForwardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0); // 确保rForward不被父容器顶部对齐

            rRefreshLayoutParams.addRule(RelativeLayout.BELOW, 0); // 清除BELOW规则
            rRefreshLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE); // 设置在父容器底部对齐

            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); // 移除父容器底部对齐规则
            rCloseLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE); // 设置在父容器顶部对齐

            rRestoreLayoutParams.addRule(RelativeLayout.ABOVE, 0); // 清除ABOVE规则
            rRestoreLayoutParams.addRule(RelativeLayout.BELOW, rClose.getId()); // 设置在rClose下面
            rRestoreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0); // 清除ALIGN_PARENT_BOTTOM规则
        }
    }

}
