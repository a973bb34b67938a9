package com.tencent.ysdk.shell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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
            this.setOwnerActivity((Activity)context);
        }
        this.url = url;
    }

    private void initWindow() {
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        Window window = this.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = -1;
            layoutParams.height = -1;
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.requestFeature(1);
            window.setLayout(-1, -1);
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
                window.setFlags(1024, 1024);
				window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams params = window.getAttributes();
                Activity activity = getOwnerActivity();
                screenWidth = -1;
                screenHeight = -1;
                if (activity != null) {
                    screenWidth = ScreenUtils.getScreenWidth(activity);
                    screenHeight = ScreenUtils.getScreenHeight((Context) activity);
                }

                params.width = screenWidth;
                params.height = screenHeight;
                if(Build.VERSION.SDK_INT >= 28) {
                    WindowManager.LayoutParams cutoutParams = window.getAttributes();
                    cutoutParams.layoutInDisplayCutoutMode = 1;
                    window.setAttributes(cutoutParams);
                    View decorView = window.getDecorView();
                    int uiOptions = 1280;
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

        FrameLayout webViewContainer = (FrameLayout) this.findViewById(
                ResourceUtils.getId("com_tencent_ysdk_phone_statement_webview_container")
        );
        Context dialogContext = this.getContext();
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
