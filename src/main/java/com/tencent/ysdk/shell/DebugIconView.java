/*
 * Floating debug icon shown as an application panel window through the window manager supplied by
 * DebugPanelManager. show adds the window or re-lays it out, and dismiss removes it. Touch
 * handling spins the icon while pressed and drags the window once the finger passes a threshold,
 * then snaps it to the left edge on release. A release without a drag becomes a click that calls
 * back into DebugPanelManager.
 */
package com.tencent.ysdk.shell;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DebugIconView extends LinearLayout implements View.OnClickListener {

    private ImageView iconImage;
    private WindowManager.LayoutParams layoutParams;
    private WindowManager windowManager;

    private Animation rotateAnimation;

    private float downX;
    private float downY;
    private float downRawX;
    private float downRawY;
    private float rawX;
    private float rawY;

    private boolean dragging;

    /**
     * Shared by all instances; 0 means not yet looked up, so a missing resource is looked up again
     * on every touch.
     */
    private static int statusBarHeight;

    public DebugIconView(Context context) {
        super(context);

        String debugIconViewLayoutName = "com_tencent_ysdk_debug_icon_view";
        LayoutInflater.from(context).inflate(ResourceUtils.getLayoutId(debugIconViewLayoutName), this);

        iconImage = this.findViewById(ResourceUtils.getId("com_tencent_ysdk_debug_icon_image"));

        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        // Not focusable and not touch-modal, so key input stays with the app and touches outside
        // the icon reach the window underneath.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        setOnClickListener(this);

        initAnimation();
    }

    //获取状态栏高度
    private int getStatusBarHeight() {
        if (statusBarHeight == 0) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }

        return statusBarHeight;
    }

    private void initAnimation() {
        if (rotateAnimation == null) {
            // Rotates from 359 degrees down to 0 around the view's centre, one turn every 800 ms
            // at constant speed, repeating until cleared on ACTION_UP.
            rotateAnimation = new RotateAnimation(359, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(800);
            rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        }
    }

    /**
     * Needs the window manager set by show; only x is reset, so the vertical drop position is
     * kept.
     */
    private void snapToLeftEdge() {
        layoutParams.x = 0;
        windowManager.updateViewLayout(this, layoutParams);
        this.setAlpha(1f);
    }

    private boolean isDragged() {
        // A move counts as a drag once the finger travels more than 12 px on either axis from the
        // down point, so smaller jitter still ends as a click.
        return (Math.abs(rawX - downRawX) > 12f)
                || (Math.abs(rawY - downRawY) > 12f);
    }

    private void updatePosition() {
        // Subtracting the in-view down offset keeps the grabbed point under the finger. Example:
        // raw (300, 500) after the status bar shift, with the finger down at (20, 30), gives x =
        // 280 and y = 500 - 30 - 60 = 410.
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawY - downY) - 60;
        windowManager.updateViewLayout(this, layoutParams);
    }

    /**
     * 移除悬浮框
     */
    public void dismiss() {
        setVisibility(GONE);
        if (windowManager!=null)
        {
            windowManager.removeView(this);
        }
        windowManager = null;
    }

    public void show() {
        try{
            // An attached view is only re-laid out, because adding a view that already has a
            // parent throws. Any failure is swallowed and the icon simply does not appear.
            windowManager = DebugPanelManager.getInstance().getWindowManager();

            // 使用addView 可能抛出异常
            if (this.getParent() == null) {
                windowManager.addView(this, layoutParams);
            } else {
                windowManager.updateViewLayout(this, layoutParams);
            }
        }catch(Throwable e){

        }
    }

    @Override
    public void onClick(View v) {
        DebugPanelManager.getInstance().onIconClick();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        rawX = event.getRawX();
        rawY = event.getRawY() - getStatusBarHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                iconImage.startAnimation(rotateAnimation);
                downX = event.getX();
                downY = event.getY();
                downRawX = event.getRawX();
                downRawY = event.getRawY() - getStatusBarHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                if (isDragged()) {
                    updatePosition();
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                iconImage.clearAnimation();
                if (dragging) {
                    snapToLeftEdge();
                    dragging = false;
                } else {
                    // Only an undragged release becomes a click, which reaches onClick through the
                    // listener set in the constructor.
                    performClick();
                }
                break;
            default:
                // Other actions, such as cancel, drop the drag state without snapping or stopping
                // the spin.
                dragging = false;
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

}
