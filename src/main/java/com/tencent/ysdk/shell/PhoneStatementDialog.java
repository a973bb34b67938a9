/*
 * Shows a full-screen, cancelable dialog that loads a given URL in a WebView and closes from a
 * close button. onCreate sizes the window, inflates a layout looked up by name, stretches the
 * window to the screen and, on Android P or later, into display cutouts, then adds the WebView to
 * the layout's container. The owner activity, set only when the constructor gets an Activity,
 * decides whether the window takes the measured screen size.
 */
package com.tencent.ysdk.shell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tencent.smtt.sdk.WebView;
import com.tencent.ysdk.shell.framework.AppContextHolder;

public class PhoneStatementDialog extends Dialog {
    private String url;

    
    public PhoneStatementDialog(Context context, String url) {
        super(context);
        if (context instanceof Activity) {
            // Without an Activity here, getOwnerActivity is null and applyNotchMode falls back to
            // MATCH_PARENT.
            this.setOwnerActivity((Activity)context);
        }
        this.url = url;
    }

    private void initWindow() {
        // Back press and a touch outside both dismiss the dialog.
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            // A transparent background lets only the inflated layout show.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // requestFeature must run before content is set, which is why initWindow is called
            // ahead of setContentView; Android throws if the order is reversed.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setAttributes(layoutParams);
            window.setGravity(Gravity.CENTER);
        }
    }
    
    private void applyNotchMode() {
        try {
            Window window = this.getWindow();
            int screenWidth;
            int screenHeight;
            if (window != null) {
                // Fullscreen flag and zero decor padding let the content cover the whole screen.
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                Activity activity = getOwnerActivity();
                screenWidth = WindowManager.LayoutParams.MATCH_PARENT;
                screenHeight = WindowManager.LayoutParams.MATCH_PARENT;
                if (activity != null) {
                    screenWidth = ScreenUtils.getScreenWidth(activity);
                    screenHeight = ScreenUtils.getScreenHeight(activity);
                }

                params.width = screenWidth;
                params.height = screenHeight;
                // Short-edges cutout mode exists from API 28 and lets the content extend into the
                // notch on the short screen edges.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams cutoutParams = window.getAttributes();
                    cutoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(cutoutParams);
                    View decorView = window.getDecorView();
                    int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    decorView.setSystemUiVisibility(uiOptions);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.initWindow();

        // The layout is inflated with the held activity's context, while the WebView below uses
        // the dialog's own context.
        Context context = AppContextHolder.getInstance().getActivity();
        LayoutInflater inflater = LayoutInflater.from(context);
        String layoutName = "com_tencent_ysdk_phone_statement_dialog";
        View view = inflater.inflate(ResourceUtils.getLayout(layoutName),null);
                
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;
        this.setContentView(view, layoutParams);

        this.applyNotchMode();

        // The layout must contain both this container and the close button, since their lookups
        // are used without null checks.
        FrameLayout webViewContainer = this.findViewById(
                ResourceUtils.getId("com_tencent_ysdk_phone_statement_webview_container")
        );
        Context dialogContext = this.getContext();
        // Uses the com.tencent.smtt WebView rather than android.webkit, with JavaScript on,
        // loading the URL from the constructor.
        WebView webView = new WebView(dialogContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        webViewContainer.addView(webView);
        View closeButton = this.findViewById(
                ResourceUtils.getId("com_tencent_ysdk_phone_login_statement_close")
        );
        closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PhoneStatementDialog.this.dismiss();
                    }
                }
        );
    }
}
