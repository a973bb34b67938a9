/*
 * Menu-item tip whose visibility follows SpeedAccHelper's report of whether speed acceleration is
 * running. setContainer must come before init for the view to be attached. init then sets the
 * visibility and re-checks it whenever any activity of the application resumes. getStatusText
 * derives its label from that visibility alone.
 */
package com.tencent.ysdk.shell;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.ysdk.shell.framework.ActivityLifecycleCallbacksAdapter;
import com.tencent.ysdk.shell.framework.AppContextHolder;

public class AccelerateTipsView extends FrameLayout implements MenuItem {

    private ViewGroup container;

    public AccelerateTipsView(Context context) {
        super(context);
        // Inflates with AppContextHolder's UI context rather than the constructor context,
        // attaching the layout directly to this view.
        LayoutInflater.from(AppContextHolder.getInstance().getUiContext())
                .inflate(ResourceUtils.getLayoutId("com_tencent_ysdk_icon_menu_item_accelete_tips"), this);
        // Stays hidden until refreshVisibility runs from init.
        setVisibility(View.INVISIBLE);
    }

    @Override
    public String getStatusText() {
        if (getVisibility() == View.VISIBLE) {
            return "已开启";
        } else {
            return "";
        }
    }

    @Override
    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    @Override
    public void init() {
        YsdkLog.debug("YSDK", "init tips view");
        // Without a container the view is still tracked, but it is attached nowhere.
        if (container != null) {
            container.addView(this, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        refreshVisibility();
        // A new callback is registered on each init call, so the tip follows changes made while
        // another app was in front.
        AppContextHolder.getInstance().getApplication().registerActivityLifecycleCallbacks(
                new ActivityLifecycleCallbacksAdapter() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        super.onActivityResumed(activity);
                        refreshVisibility();
                    }
                }
        );
    }

    private void refreshVisibility() {
        boolean running = SpeedAccHelper.isSpeedAccRunning(getContext().getApplicationContext());
        YsdkLog.debug("YSDK", "speedAccRunning= " + running);
        setVisibility(running ? View.VISIBLE : View.INVISIBLE);
    }
}
