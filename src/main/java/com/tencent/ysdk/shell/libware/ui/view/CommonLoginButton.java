/*
 * Builds a login button view from a layout looked up by name, with an icon image and a text label
 * taken from that layout. Callers set the background, icon and label after construction by
 * resource name or text. Each setter posts its work to the view's message queue, so the change is
 * applied on the UI thread from any calling thread. A failed drawable lookup is caught and logged,
 * not thrown.
 */
package com.tencent.ysdk.shell.libware.ui.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.ysdk.shell.ResourceUtils;
import com.tencent.ysdk.shell.framework.AppContextHolder;
import com.tencent.ysdk.shell.YsdkLog;

public class CommonLoginButton extends LinearLayout {
    
    private static final String LOG_TAG = "YSDK." + CommonLoginButton.class.getSimpleName();

    private ImageView icon;
    private TextView label;

    public CommonLoginButton(Context context) {
        super(context);
        // Inflates with the context held by AppContextHolder, not the constructor's context. The
        // children are attached to this view because it is passed as the root.
        LayoutInflater inflater = LayoutInflater.from(AppContextHolder.getInstance().getContext());
        inflater.inflate(ResourceUtils.getLayoutId("com_tencent_ysdk_login_dialog_common_login_btn"), this);

        // These lookups need the layout above to be inflated first. Ids are resolved from names at
        // run time.
        icon = findViewById(ResourceUtils.getViewId("com_tencent_ysdk_login_dialog_common_login_icon"));
        label = findViewById(ResourceUtils.getViewId("com_tencent_ysdk_login_dialog_common_login_text"));
    }

    public void setBackground(final String background) {
        post(new Runnable() {
            public void run() {
                try {
                    int backgroundId = ResourceUtils.getDrawableId(background);
                    Drawable backgroundDrawable = AppContextHolder.getInstance().getContext().getResources().getDrawable(backgroundId);
                    setBackgroundDrawable(backgroundDrawable);
                }catch (Throwable e){
                    YsdkLog.error(LOG_TAG, "updateLoginBg fail " + e.getMessage());
                }
            }
        });
    }

    public void setIcon(final String iconStr) {
        // An empty or null name hides the icon at once, without posting, and no drawable is looked
        // up.
        if (TextUtils.isEmpty(iconStr)) {
            icon.setVisibility(GONE);
            return;
        }
        post(new Runnable() {
            public void run() {
                try {
                    int iconId = ResourceUtils.getDrawableId(iconStr);
                    icon.setImageResource(iconId);
                }catch (Throwable e){
                    YsdkLog.error(LOG_TAG, "updateLoginIcon fail " + e.getMessage());
                }
            }
        });
    }

    public void setLabel(final String text) {
        post(new Runnable() {
            public void run() {
                label.setText(text);
            }
        });
    }

}
