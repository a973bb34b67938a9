/*
 * Bridges messages from a web page to native Android behaviour: postMsgToNative, exposed to page
 * scripts through @JavascriptInterface, parses a JSON envelope of methodId, reqData and identifier
 * and dispatches on methodId, ignoring case. Its branches cover closing, clipboard copy, opening
 * an external browser, saving an image behind a storage permission request, survey forwarding,
 * extension calls, navigation bar control and a delayed notice dialog. Work that touches views is
 * posted to the UI thread, because WebView calls bridge methods on a background thread. The notice
 * dialog keeps its JSON, redirect URL and share data in fields so that click handlers running
 * later can read them.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.netease.glide.Glide;
import com.netease.glide.request.target.CustomTarget;
import com.netease.glide.request.transition.Transition;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.OutJumpDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;
import com.netease.ntunisdk.modules.personalinfolist.HookManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NgWebviewProxy2 {

    /**
     * Request code passed to LauangeUtil.getPermissionText when the saveWebImage branch has to ask
     * for a storage or media permission.
     */
    private static final int SAVE_WEB_IMG_ACTION = 329;

    /**
     * Delay in milliseconds before refreshNavigationBar runs for the refreshBtnStatus action.
     */
    private static final int HANDLE_DELAY = 100;

    private static String TAG = "UniSDK NgWebviewProxy2";

    private Activity mGameContext;
    private UniWebView uniWv;
    private String mIdentifier;
    private String mImageURL;
    private WebviewParams wvParams;
    /**
     * Starts at 0, which is below Build.VERSION_CODES.M (23). If it is never assigned,
     * saveWebImage always takes the branch that saves without asking for a permission.
     */
    private int mTargetSdkVersion = 0;
    private JSONObject outJumpDialogReqShareData;
    /**
     * Glide target for the notice dialog background. It is replaced on every gmbridge_show_notice
     * message.
     */
    private CustomTarget<Drawable> mCustomTarget;
    private RelativeLayout mContentView;
    /**
     * Compared with Surface.ROTATION_* constants: 90 and 270 count as landscape, and 0 and 180 as
     * portrait. Nothing in this method updates it.
     */
    private int rotation;
    private String callbackData;
    /**
     * Set by the show and hide navigation_bar_func actions on the UI thread.
     */
    public boolean isShowNavigationBar = true;
    /**
     * Screen size in pixels. Together with mScreenHeight it is the input to every SizeUtil call
     * and to the adaptive dialog sizing.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Created on the first notice message and reused afterwards, so sizes and close-button
     * settings are overwritten on each new message.
     */
    OutJumpDialog outJumpDialog;
    private Handler mainHandler;
    private Runnable loadOutJumpDialogRunnable;
    private String outJumpDialogRedirectUrl;
    /**
     * True while the landscape dialog size still comes from the SizeUtil defaults. It chooses
     * which close-button formula applies, and the portrait flag below does the same for portrait.
     */
    private boolean isLandscapeDefaultSize = true;
    private boolean isPortraitDefaultSize = true;

    // 这些参数用于 中间页弹窗 的接收与中转
    private String outJumpDialogJsonStr;

    /**
     * Entry point for page scripts. Every recognised methodId returns right after its branch, and
     * an unknown methodId falls through and does nothing. A malformed envelope, or a failing
     * respObj.put, lands in the outer catch: it is printed and no reply is sent to the page.
     */
    @JavascriptInterface
    public void postMsgToNative(String json) {

        NgWebviewLog.d(TAG, "postMsgToNative, json=" + json);
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(json);
            // optString and optJSONObject give "" and null for missing keys. An absent methodId
            // therefore matches no branch.
            String methodId = jsonObject.optString("methodId");

            JSONObject reqData = jsonObject.optJSONObject("reqData");
            String identifier = jsonObject.optString("identifier");
            JSONObject respObj = new JSONObject();

            if ("closeWebView".equalsIgnoreCase(methodId)) {//关闭
                // closeWebview runs before callbackData is stored. callbackData keeps the request
                // payload as a string and stays unchanged when reqData is missing.
                closeWebview("js");
                if (reqData != null) {
                    callbackData = reqData.toString();
                }
                return;
            }
            if ("copyToPasteboard".equalsIgnoreCase(methodId)) {//复制链接
                String url = reqData.optString("copyText");
                ClipboardManager cmb = (ClipboardManager) mGameContext.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData mClipData = ClipData.newPlainText(TAG, url);
                cmb.setPrimaryClip(mClipData);
                // hasPrimaryClip is true whenever any clip is present, so the page gets
                // {"result":"success"} after a normal copy. The reply is matched to the page's
                // request by identifier.
                respObj.put("result", cmb.hasPrimaryClip() ? "success" : "failed");
                onJsCallback(identifier, respObj.toString());
                return;
            }
            if ("openBrowser".equalsIgnoreCase(methodId)) {//打开浏览器
                String url = reqData.optString("webURL");
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // The VIEW intent is started through HookManager.startActivity, not directly on
                // the activity.
                HookManager.startActivity(mGameContext, intent);
                return;
            }
            if ("saveWebImage".equalsIgnoreCase(methodId)) {
                // The URL and identifier go into fields so they remain available after this method
                // returns. The permission branch returns without saving anything.
                mImageURL = reqData.optString("imageURL");
                mIdentifier = identifier;
                int apiVersion = Build.VERSION.SDK_INT;
                // Runtime permissions only apply when both the device API level and the target SDK
                // are at least 23. For example, a device on 30 with mTargetSdkVersion 22 saves at
                // once.
                if (apiVersion < Build.VERSION_CODES.M || mTargetSdkVersion < Build.VERSION_CODES.M) {
                    NgWebviewLog.d(TAG, "no need to request storage Permission...");
                    saveWebImg(mIdentifier, mImageURL, true);
                } else {//走原生权限申请API
                    // Runs before the request is built. The fields below read LauangeUtil's static
                    // msg, sure, cancel, refuseTip, enablePermissionTip and settingTip after this
                    // call.
                    LauangeUtil.getPermissionText(mGameContext, SAVE_WEB_IMG_ACTION, this.wvParams);
                    JSONObject reqObj = new JSONObject();
                    try {
                        reqObj.put("methodId", "requestPermission");
                        // READ_MEDIA_IMAGES is chosen only when both the device and the target are
                        // at 33 (TIRAMISU) or above. A device on 34 with target 31 still asks for
                        // WRITE_EXTERNAL_STORAGE.
                        if (apiVersion >= Build.VERSION_CODES.TIRAMISU && mTargetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                            reqObj.put("permissionName", "android.permission.READ_MEDIA_IMAGES");
                        } else {
                            reqObj.put("permissionName", "android.permission.WRITE_EXTERNAL_STORAGE");
                        }
                        reqObj.put("firstText", LauangeUtil.msg);
                        reqObj.put("retryText", LauangeUtil.msg);
                        reqObj.put("positiveText", LauangeUtil.sure);
                        reqObj.put("negativeText", LauangeUtil.cancel);
                        reqObj.put("refuseTip", LauangeUtil.refuseTip);
                        // The flags are sent as the strings "true" and "false", not as JSON
                        // booleans. The "extra" value tags the request as coming from the web save
                        // path.
                        reqObj.put("firstTwoBtn", "true");
                        reqObj.put("shouldRetry", "false");
                        reqObj.put("showDialog", LauangeUtil.enablePermissionTip);
                        reqObj.put("gotoSetting", "true");
                        reqObj.put("gotoSettingReason", LauangeUtil.settingTip);
                        reqObj.put("extra","webSave");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The permission request goes out as a JSON string through ModulesManager
                    // under module "ngWebViewGeneral", function "permission". This method does not
                    // wait for a result.
                    ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission", reqObj.toString());
                }
                return;
            }
            // shareModule is accepted and ignored.
            if ("shareModule".equalsIgnoreCase(methodId)) {
                return;
            }
            if ("surveyUserAction".equalsIgnoreCase(methodId)) {
                // Missing action or data keys reach nativeCall as empty strings, because optString
                // is used.
                nativeCall(reqData.optString("action"), reqData.optString("data"));
                return;
            }
            if ("surveyState".equalsIgnoreCase(methodId)) {
                nativeCall(reqData.optString("state"), reqData.optString("data"));
                return;
            }
            if ("ngwebview_notify_native".equalsIgnoreCase(methodId)) {
                // The whole raw envelope is passed on, not just reqData. execute_extend_func below
                // does the same.
                handleExtendFunc(json);
                return;
            }
            if ("debug_js_log".equalsIgnoreCase(methodId)) {
                // Reads a key named "reqData" nested inside reqData itself.
                String jsLogStr = reqData.optString("reqData");
                NgWebviewLog.d(TAG, "jsLogStr: " + jsLogStr);
                return;
            }
            if ("execute_extend_func".equalsIgnoreCase(methodId)) {
                handleExtendFunc(json);
                return;
            }
            if ("navigation_bar_func".equalsIgnoreCase(methodId)) {
                String action = reqData.optString("action");
                // Every action except refreshBtnStatus is posted with runOnUiThread, because this
                // bridge method runs off the UI thread. An unknown action is ignored.
                switch (action) {
                    case "goBack":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The gmbridge_back callback fires before the history check, so
                                // the page is told even when there is nothing to go back to. The
                                // bar is refreshed only after an actual navigation.
                                jsCallbackOfGmbridge("","gmbridge_back");
                                if (uniWv != null) {
                                    if (uniWv.canGoBack()) {
                                        uniWv.goBack();
                                        refreshNavigationBar();
                                    }
                                }
                            }
                        });
                        break;
                    case "goForward":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same order as goBack: the callback always fires, and the
                                // navigation and bar refresh happen only when forward history
                                // exists.
                                jsCallbackOfGmbridge("","gmbridge_forward");
                                if (uniWv != null) {
                                    if (uniWv.canGoForward()) {
                                        uniWv.goForward();
                                        refreshNavigationBar();
                                    }
                                }
                            }
                        });
                        break;
                    case "close":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallbackOfGmbridge("","gmbridge_close");
                                closeWebview("js");
                            }
                        });
                        break;
                    case "show":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowNavigationBar = true;
                                // A rotation of 90 or 270 puts the bar on the right. Any other
                                // value, including 0 and 180, puts it at the bottom.
                                if (rotation != Surface.ROTATION_270 && rotation != Surface.ROTATION_90) {//非横屏
                                    showBottomNavigationBar();
                                } else {//横屏
                                    showRightNavigationBar();
                                }
                                // invalidate asks the content view to redraw after its bar layout
                                // changes. hide below does the same.
                                mContentView.invalidate();
                            }
                        });
                        break;
                    case "hide":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isShowNavigationBar = false;
                                hideNavigationBar();
                                mContentView.invalidate();
                            }
                        });
                        break;
                    case "refresh":
                        mGameContext.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                jsCallbackOfGmbridge("","gmbridge_refresh");
                                if (uniWv != null) {
                                    uniWv.reload();
                                }
                            }
                        });
                        break;
                    case "refreshBtnStatus":
                        // A new Handler on the main looper is created for each message. The
                        // refresh runs HANDLE_DELAY (100 ms) later on the UI thread.
                        Handler handler = new Handler(mGameContext.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshNavigationBar();
                            }
                        }, HANDLE_DELAY);
                        break;
                    default:
                        break;
                }
                return;
            }
            if ("gmbridge_show_notice".equalsIgnoreCase(methodId)) {//中间页弹窗
                // The raw JSON is kept in a field, not a local, because both the runnable and the
                // later confirm click read it. A newer notice message replaces it before either
                // one runs.
                outJumpDialogJsonStr = json;
                mGameContext.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        NgWebviewLog.d(TAG, "outJumpDialogJsonStr: " + outJumpDialogJsonStr);
                        JSONObject object = null;
                        try {
                            // The string parsed successfully at the top of postMsgToNative and is
                            // only assigned there, so this second parse is not expected to throw.
                            // If it did, the RuntimeException would be raised on the UI thread,
                            // outside the outer catch.
                            object = new JSONObject(outJumpDialogJsonStr);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        NgWebviewLog.d(TAG, "outJumpDialogJsonStr Obj: " + object.toString());
                        JSONObject reqData = object.optJSONObject("reqData");
                        String imageURL = reqData.optString("image_url");
                        outJumpDialogRedirectUrl = reqData.optString("redirect_url");
                        outJumpDialogReqShareData = reqData.optJSONObject("req_share_data");
                        // -1 marks a missing delay. It later selects the 5000 ms default.
                        int delay = reqData.optInt("delay", -1);

                        // optDouble returns NaN for a missing key, so the adaptive branch needs
                        // both scales to be present.
                        Double size_scale = reqData.optDouble("size_scale");
                        Double adaptive_scale = reqData.optDouble("adaptive_scale");

                        // optInt returns 0 for missing keys, so 0 means "not given". An explicit
                        // size applies only when both its width and height are non-zero.
                        int landscape_width = reqData.optInt("width_h");
                        int landscape_height = reqData.optInt("height_h");

                        int portrait_width = reqData.optInt("width_v");
                        int portrait_height = reqData.optInt("height_v");

                        NgWebviewLog.d(TAG, "outJumpDialogRedirectUrl: " + outJumpDialogRedirectUrl);
                        NgWebviewLog.d(TAG, "outJumpDialogReqShareData: " + outJumpDialogReqShareData);

                        if (outJumpDialog == null) {
                            outJumpDialog = new OutJumpDialog(mGameContext);
                        }

                        // 初始化默认状态，即默认 size fit
                        isLandscapeDefaultSize = true;
                        NgWebviewLog.d(TAG, "outJumpDialog --- Landscape default size...");
                        // The defaults come from fixed design sizes run through SizeUtil: 768 by
                        // 500 for landscape and 556 by 670 for portrait. They are reset on every
                        // message, so earlier overrides do not carry over.
                        outJumpDialog.dialogLandscapeWidth = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 768.0);
                        outJumpDialog.dialogLandscapeHeight = (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 500.0);

                        isPortraitDefaultSize = true;
                        NgWebviewLog.d(TAG, "outJumpDialog --- Portrait default size...");
                        outJumpDialog.dialogPortraitWidth = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 556.0);
                        outJumpDialog.dialogPortraitHeight = (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 670.0);


                        // Only the landscape dimensions are written here, and both default flags
                        // are cleared. Example: a screen height of 1080 with size_scale 0.5 and
                        // adaptive_scale 1.6 gives 864 by 540.
                        if (!Double.isNaN(size_scale) && !Double.isNaN(adaptive_scale)) {
                            isLandscapeDefaultSize = false;
                            isPortraitDefaultSize = false;
                            NgWebviewLog.d(TAG, "outJumpDialog --- Landscape and Portrait adaptive scale size...");
                            if (mScreenHeight < mScreenWidth) {// 横屏
                                outJumpDialog.dialogLandscapeWidth = (int) (mScreenHeight * size_scale * adaptive_scale);
                                outJumpDialog.dialogLandscapeHeight = (int) (mScreenHeight * size_scale);
                            } else {
                                outJumpDialog.dialogLandscapeWidth = (int) (mScreenHeight * size_scale * adaptive_scale);
                                outJumpDialog.dialogLandscapeHeight = (int) (mScreenHeight * size_scale);
                            }
                        }

                        // Explicit sizes are applied last, so they override both the defaults and
                        // the adaptive scale.
                        if (landscape_width != 0 && landscape_height != 0) {
                            isLandscapeDefaultSize = false;
                            NgWebviewLog.d(TAG, "outJumpDialog --- Landscape Specific size...");
                            outJumpDialog.dialogLandscapeWidth = landscape_width;
                            outJumpDialog.dialogLandscapeHeight = landscape_height;
                        }

                        if (portrait_width != 0 && portrait_height != 0) {
                            isPortraitDefaultSize = false;
                            NgWebviewLog.d(TAG, "outJumpDialog --- Portrait Specific size...");
                            outJumpDialog.dialogPortraitWidth = portrait_width;
                            outJumpDialog.dialogPortraitHeight = portrait_height;
                        }

                        if(isLandscapeDefaultSize) {
                            // In default size the close button is scaled from the dialog's longer
                            // side. A 1200 by 780 dialog gives a 80 px button placed 40 px in.
                            int CloseButtonSize = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 15;
                            int CloseButtonLocation = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 30;

                            // 设置关闭按钮的位置和尺寸
                            outJumpDialog.setDialogCloseButtonLocationAndSizeOfLandscape(CloseButtonSize, CloseButtonSize, CloseButtonLocation, CloseButtonLocation);

                        }else {
                            // Otherwise the button uses fixed design values through SizeUtil: 48
                            // for width and height, 24 for the horizontal offset and 20 for the
                            // vertical offset.
                            int CloseButtonSize = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48.0);
                            int CloseButtonLocation = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 24.0);

                            // 设置关闭按钮的位置和尺寸
                            outJumpDialog.setDialogCloseButtonLocationAndSizeOfLandscape(CloseButtonSize, (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48.0), CloseButtonLocation, (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 20.0));
                        }

                        if(isPortraitDefaultSize){
                            // Same divisors as the landscape case, applied to the landscape width
                            // and height.
                            int CloseButtonSize = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 15;
                            int CloseButtonLocation = Math.max(outJumpDialog.dialogLandscapeWidth, outJumpDialog.dialogLandscapeHeight) / 30;

                            // 设置关闭按钮的位置和尺寸
                            outJumpDialog.setDialogCloseButtonLocationAndSizeOfPortrait(CloseButtonSize, CloseButtonSize, CloseButtonLocation, CloseButtonLocation);

                        }else {
                            int CloseButtonSize = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48.0);
                            int CloseButtonLocation = (int) SizeUtil.getWidthPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 24.0);

                            // 设置关闭按钮的位置和尺寸
                            outJumpDialog.setDialogCloseButtonLocationAndSizeOfPortrait(CloseButtonSize, (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 48.0), CloseButtonLocation, (int) SizeUtil.getHeightPxOfWeiXinDialog(mScreenWidth, mScreenHeight, 20.0));
                        }

                        // CurrentScreenStatus becomes 0 for 90 or 270 and 1 for 0 or 180. Any
                        // other rotation value leaves it unchanged.
                        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {//横屏
                            outJumpDialog.CurrentScreenStatus = 0;
                            NgWebviewLog.d(TAG, "dialogLandscapeWidth: " + outJumpDialog.dialogLandscapeWidth);
                            NgWebviewLog.d(TAG, "dialogLandscapeHeight: " + outJumpDialog.dialogLandscapeHeight);
                        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {//竖屏
                            outJumpDialog.CurrentScreenStatus = 1;
                            NgWebviewLog.d(TAG, "dialogPortraitWidth: " + outJumpDialog.dialogPortraitWidth);
                            NgWebviewLog.d(TAG, "dialogPortraitHeight: " + outJumpDialog.dialogPortraitHeight);
                        }

                        mCustomTarget = new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                                // The dialog is built only once Glide has delivered the background
                                // drawable. The runnable is stored in a field and posted to
                                // mainHandler instead of running at once.
                                loadOutJumpDialogRunnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        outJumpDialog.outJumpDialogBackground = resource;
                                        outJumpDialog.showOfConfirmAndCancelDialog(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                NgWebviewLog.d(TAG, "tempReqShareData: " + outJumpDialogReqShareData);
                                                // The share data is read at click time. When it is
                                                // present, the whole stored envelope goes to
                                                // handleExtendFunc; otherwise the redirect URL is
                                                // loaded. The dialog is dismissed in both cases.
                                                if (outJumpDialogReqShareData != null) {
                                                    NgWebviewLog.d(TAG, "dialog json2: " + outJumpDialogJsonStr);
                                                    handleExtendFunc(outJumpDialogJsonStr);
                                                    outJumpDialog.dismiss();
                                                } else {
                                                    onLoadNewUrl(outJumpDialogRedirectUrl);
                                                    outJumpDialog.dismiss();
                                                }
                                            }
                                        }, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Cancel only dismisses the dialog. No callback or
                                                // navigation follows.
                                                outJumpDialog.dismiss();
                                            }
                                        });
                                    }
                                };
                                // delay is in seconds. A delay of 3 posts after 3000 ms, a missing
                                // delay (-1) after 5000 ms, and 0 posts with no wait.
                                mainHandler.postDelayed(loadOutJumpDialogRunnable, delay != -1 ? delay * 1000 : 5000);
                            }

                            @Override
                            public void onLoadCleared(Drawable placeholder) {

                            }
                        };
                        // Glide loads asynchronously. If the image never loads, onResourceReady is
                        // not called and the dialog is never shown.
                        Glide.with((Activity) mGameContext).load(imageURL).into(mCustomTarget);

                    }
                });
                return;
            }
        } catch (JSONException e) {
            // Only the parse and put failures of the outer block reach this catch. Work posted to
            // the UI thread has already left it.
            e.printStackTrace();
        }
    }

}
