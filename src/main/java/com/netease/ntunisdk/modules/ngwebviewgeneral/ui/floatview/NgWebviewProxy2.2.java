/*
 * Reacts to sensor events by re-reading the display rotation and re-laying out a floating web view
 * window for the new orientation. The anonymous SensorEventListener compares the display rotation
 * with the last one stored in rotation. On a change, it recomputes whether the view is truly full
 * screen from wvParams and mWebviewUpdateState, then repositions the black border, navigation bar
 * and container views inside their RelativeLayout. Landscape rotations 90 and 270 mirror each
 * other, while portrait rotations 0 and 180 share one path. Flags such as
 * isSetFirstLandscapeDragSize, isSetFirstPortraitDragSize and isDraggableFullScreen persist across
 * events, so each rotation's result depends on which orientations were handled before it.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.MultiWindowModeAdapterUtil;

public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";

    /**
     * Set to true whenever the listener detects a real rotation change; the listener itself never
     * reads it.
     */
    private boolean isSensorChanged;
    /**
     * Activity used to query the display rotation, the multi-window state and its WindowManager,
     * which moves the floating root view.
     */
    private Activity mGameContext;
    /**
     * Caller-supplied options (full screen, draggable, size, origin, floating side, navigation
     * bar, survey) that decide each layout branch.
     */
    private WebviewParams wvParams;
    /**
     * Last display rotation handled by the listener, compared against the live rotation on every
     * sensor event; when it holds 999 the next change is treated as the first detection.
     */
    private int rotation;
    /**
     * Window layout params of mUniWvRootView, fetched from the view itself before the first
     * draggable landscape sizing and then written back through updateViewLayout.
     */
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
    // 多窗口模式下是否关闭黑边
    private boolean isCloseBlackBorderOfMultiWindow = false;
    // 记录web更新标记
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    /**
     * Screen dimensions in pixels used for default draggable sizes, e.g. width 2400 gives a
     * default drag width of (int)(2400 * 0.33) = 792.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    /**
     * Recomputed on each rotation change; gates whether the black border is shown for the new
     * orientation.
     */
    private boolean isRealFullScreen = false;
    // 是否拖拽全屏
    private boolean isDraggableFullScreen = false;

    // 是否是第一次设置横屏的可拖拽尺寸
    private boolean isSetFirstLandscapeDragSize = true;
    // 是否是第一次设置竖屏的可拖拽尺寸
    private boolean isSetFirstPortraitDragSize = true;

    /**
     * Border view that the portrait path shows through showTopBlackBorder; on the first detection
     * it is resized to 90 pixels high when multi-window black borders are closed.
     */
    private LinearLayout mBlackBorderTop;

    /**
     * Navigation bar whose left or right parent alignment is swapped between the two landscape
     * rotations.
     */
    private RelativeLayout mRightNavigationBar;
    /**
     * Root view of the floating window; its params must be WindowManager.LayoutParams, because
     * they are cast and passed to updateViewLayout.
     */
    private FrameLayout mUniWvRootView;

    /**
     * Container placed by RelativeLayout rules between the black border and the navigation bar in
     * landscape.
     */
    private FrameLayout mUniWvContainer;
    /**
     * Side border whose parent alignment flips between ROTATION_90 and ROTATION_270 so it always
     * sits opposite the navigation bar.
     */
    private LinearLayout mBlackBorderRight;

    /**
     * Uses sensor events only as a trigger: the event values are ignored, and each callback
     * re-reads the display rotation from the WindowManager.
     */
    SensorEventListener mSensorEventListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {

            // Proceeds only when the display rotation differs from the stored one and
            // ModelAdapterUtil.isProblemDeviceOrMulator returns false, so repeated events in the
            // same orientation do no layout work.
            if (rotation != ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation() && !ModelAdapterUtil.isProblemDeviceOrMulator()) {
                isSensorChanged = true;
                int defaultRotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
                if (rotation == 999) {
                    // 首次检测方向，判断多窗口模式下是否关闭黑边
                    if (defaultRotation == Surface.ROTATION_180 || defaultRotation == Surface.ROTATION_270) {
                        // For ROTATION_180 and ROTATION_270 the check is called with true; other
                        // rotations pass false.
                        isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext, true);
                    } else {
                        isCloseBlackBorderOfMultiWindow = MultiWindowModeAdapterUtil.isCloseBlackBorderOfMultiWindow(mGameContext, false);
                    }
                    if (isCloseBlackBorderOfMultiWindow) {
                        // Gives both borders a fixed 90-pixel thickness in place of their previous
                        // size when multi-window black borders are closed.
                        mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(90, ViewGroup.LayoutParams.MATCH_PARENT));
                        mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 90));
                    }
                    // Storing the live rotation here moves rotation off 999, so later events take
                    // the else branch below.
                    rotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                } else {
                    rotation = ((WindowManager) mGameContext.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getRotation();
                    // 可拖拽且导航栏可见时，旋屏后恢复默认尺寸
                    if (wvParams.isDraggable() && wvParams.isNavigationBarVisible()) {
                        // On every later rotation change, a draggable window with a visible
                        // navigation bar is first reset by setDefaultDraggableRestoreSize before
                        // the new orientation's layout is applied.
                        setDefaultDraggableRestoreSize();
                    }
                }

                NgWebviewLog.d(TAG, "onSensorChanged success, rotation: " + rotation);
                NgWebviewLog.d(TAG, "onSensorChanged success, isCloseBlackBorderOfMultiWindow: " + isCloseBlackBorderOfMultiWindow);
                NgWebviewLog.d(TAG, "onSensorChanged success, WebviewUpdateState: " + mWebviewUpdateState);

                // 根据更新状态重新计算是否真正全屏
                if (WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) {
                    // With no pending update, full screen follows the flag alone.
                    isRealFullScreen = wvParams.isFullScreen();
                } else {
                    // After an update, all three must hold: the view is full screen or has a
                    // non-zero width or height, the state is UPDATE_OF_FULLSCREEN, and
                    // isFullScreenNoAdaptive is false; for example a 0x0 non-full-screen view
                    // stays false.
                    isRealFullScreen = (wvParams.isFullScreen() || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) &&
                            WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) &&
                            !wvParams.isFullScreenNoAdaptive();
                }
                NgWebviewLog.d(TAG, "onSensorChanged success, isRealFullScreen: " + isRealFullScreen);

                // 如果是横屏
                if (rotation == Surface.ROTATION_270) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                    // Passing 0 clears a rule; any non-zero anchor, here a view id, turns an
                    // ALIGN_PARENT rule on, so the border moves to the right edge.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.black_border_right);
                    mBlackBorderRight.setLayoutParams(layoutParams);

                    // In ROTATION_270 the navigation bar goes to the left edge, mirroring the
                    // ROTATION_90 branch.
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.right_navigation_bar);
                    mRightNavigationBar.setLayoutParams(relativeLayoutParams);

                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
                    // Anchors the container between the navigation bar on its left and the black
                    // border on its right.
                    layoutParams1.addRule(RelativeLayout.LEFT_OF, R.id.black_border_right);
                    layoutParams1.addRule(RelativeLayout.RIGHT_OF, R.id.right_navigation_bar);
                    // 多分屏模式下，占满底部
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
                        // In multi-window mode on Android N and above, the container is also
                        // pinned to the parent's bottom edge.
                        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mUniWvContainer.setLayoutParams(layoutParams1);

                    // The border is skipped for surveys, for draggable windows not yet in
                    // draggable full screen, and when multi-window borders are closed.
                    if (isRealFullScreen && !wvParams.isSurvey() && !(wvParams.isDraggable() && !isDraggableFullScreen) && !isCloseBlackBorderOfMultiWindow) {
                        // 如果全屏
                        showRightBlackBorder();
                    }
                    // 非全屏适配
                    if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                        handleNoFullScreenRotateOfLandscape();
                    }

                    if (wvParams.isNavigationBarVisible()) {
                        // A windowed draggable view gets its navigation bar on top; otherwise it
                        // goes on the side.
                        if (wvParams.isDraggable() && !isDraggableFullScreen) {
                            showTopNavigationBar();
                        } else {
                            showRightNavigationBar();
                        }
                    }

                    // 仅首次进入横屏时设置可拖拽尺寸
                    if (isSetFirstLandscapeDragSize) {
                        if (wvParams.isDraggable() && !isDraggableFullScreen) {
                            mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                            // With no explicit size, the default is a third of the screen width
                            // and the screen height minus 20, e.g. 2400x1080 gives 792x1060.
                            if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0) {
                                NgWebviewLog.d(TAG, "Drag mode default size");
                                // 默认横屏状态下的拖拽框大小
                                updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 20);
                                mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
                                mUniWvRootViewLayoutParams.height = mScreenHeight - 20;
                                mUniWvRootViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
                                NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
                                NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);
                                // 默认横屏状态下的拖拽框位置
                                if ("Left".equals(wvParams.getFloating()) || TextUtils.isEmpty(wvParams.getFloating())) {
                                    if (wvParams.getOriginX() == 0) {
                                        mUniWvRootViewLayoutParams.x = 50;
                                    } else {
                                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                    }
                                } else if ("Right".equals(wvParams.getFloating())) {
                                    if (wvParams.getOriginX() == 0) {
                                        // Right-floating default x leaves a 100-pixel margin with
                                        // a cutout or 50 without, e.g. 2400 - 792 - 100 = 1508.
                                        mUniWvRootViewLayoutParams.x = mScreenWidth - mUniWvRootViewLayoutParams.width - (wvParams.isHasCutout() ? 100 : 50);
                                    } else {
                                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                    }
                                } else {
                                    // Any floating value other than Left, empty or Right uses the
                                    // origin x as given, including 0.
                                    mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                }
                                if (wvParams.getOriginY() == 0) {
                                    // An origin y of 0 falls back to 10 pixels from the top.
                                    mUniWvRootViewLayoutParams.y = 10;
                                } else {
                                    mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                                }
                            } else if (wvParams.getWidth() != 0 && wvParams.getHeight() != 0) {
                                updateNavigationSizeAndLocation(wvParams.getWidth(), wvParams.getHeight());
                            }
                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                        } else if (wvParams.isDraggable() && "Full".equals(wvParams.getFloating())) {
                            setDefaultDraggableRestoreSize();
                            updateNavigationSizeAndLocation(wvParams.getWidth(), wvParams.getHeight());
                        }
                        isSetFirstLandscapeDragSize = false;
                    }

                }
                // 如果是横屏
                else if (rotation == Surface.ROTATION_90) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mBlackBorderRight.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    // In ROTATION_90 the border moves to the left edge and the navigation bar to
                    // the right, the mirror of ROTATION_270.
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, R.id.black_border_right);
                    mBlackBorderRight.setLayoutParams(layoutParams);

                    RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, R.id.right_navigation_bar);
                    mRightNavigationBar.setLayoutParams(layoutParams1);

                    RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) mUniWvContainer.getLayoutParams();
                    // The container here sits between the border on its left and the navigation
                    // bar on its right.
                    layoutParams2.addRule(RelativeLayout.LEFT_OF, R.id.right_navigation_bar);
                    layoutParams2.addRule(RelativeLayout.RIGHT_OF, R.id.black_border_right);
                    // 多分屏模式下，占满底部
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && mGameContext.isInMultiWindowMode()) {
                        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    mUniWvContainer.setLayoutParams(layoutParams2);

                    // The border conditions match the ROTATION_270 branch.
                    if (isRealFullScreen && !wvParams.isSurvey() && !(wvParams.isDraggable() && !isDraggableFullScreen) && !isCloseBlackBorderOfMultiWindow) {
                        showRightBlackBorder();
                    }
                    // 非全屏适配
                    if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                        handleNoFullScreenRotateOfLandscape();
                    }

                    if (wvParams.isNavigationBarVisible()) {
                        if (wvParams.isDraggable() && !isDraggableFullScreen) {
                            showTopNavigationBar();
                        } else {
                            showRightNavigationBar();
                        }
                    }

                    // 仅首次进入横屏时设置可拖拽尺寸
                    if (isSetFirstLandscapeDragSize) {
                        // Differs from ROTATION_270 only in the default x margins: here the cutout
                        // margin applies to Left floating instead of Right.
                        if (wvParams.isDraggable() && !isDraggableFullScreen) {
                            mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                            if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0) {
                                NgWebviewLog.d(TAG, "Drag mode default size");
                                // 默认横屏状态下的拖拽框大小
                                updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 20);
                                mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
                                mUniWvRootViewLayoutParams.height = mScreenHeight - 20;
                                mUniWvRootViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
                                NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
                                NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);
                                // 默认横屏状态下的拖拽框位置
                                if ("Left".equals(wvParams.getFloating()) || TextUtils.isEmpty(wvParams.getFloating())) {
                                    if (wvParams.getOriginX() == 0) {
                                        // Left-floating default x is 100 with a cutout and 50
                                        // without.
                                        mUniWvRootViewLayoutParams.x = wvParams.isHasCutout() ? 100 : 50;
                                    } else {
                                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                    }
                                } else if ("Right".equals(wvParams.getFloating())) {
                                    if (wvParams.getOriginX() == 0) {
                                        // Right-floating default x here always uses a 50-pixel
                                        // margin, e.g. 2400 - 792 - 50 = 1558.
                                        mUniWvRootViewLayoutParams.x = mScreenWidth - mUniWvRootViewLayoutParams.width - 50;
                                    } else {
                                        mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                    }
                                } else {
                                    mUniWvRootViewLayoutParams.x = wvParams.getOriginX();
                                }
                                if (wvParams.getOriginY() == 0) {
                                    mUniWvRootViewLayoutParams.y = 10;
                                } else {
                                    mUniWvRootViewLayoutParams.y = wvParams.getOriginY();
                                }
                            } else if (wvParams.getWidth() != 0 && wvParams.getHeight() != 0) {
                                updateNavigationSizeAndLocation(wvParams.getWidth(), wvParams.getHeight());
                            }
                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                        } else if (wvParams.isDraggable() && "Full".equals(wvParams.getFloating())) {
                            setDefaultDraggableRestoreSize();
                            updateNavigationSizeAndLocation(wvParams.getWidth(), wvParams.getHeight());
                        }
                        // Shared with the ROTATION_270 branch, so whichever landscape rotation
                        // comes first performs the one-time sizing.
                        isSetFirstLandscapeDragSize = false;
                    }

                } else if (rotation == Surface.ROTATION_0) {
                    // 如果是竖屏
                    if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
                        showTopBlackBorder();
                    }

                    // 非全屏适配
                    if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                        handleNoFullScreenRotateOfPortrait();
                    }

                    if (wvParams.isNavigationBarVisible()) {
                        // Portrait always places a visible navigation bar at the bottom, draggable
                        // or not.
                        showBottomNavigationBar();
                    }
                    // In portrait a windowed draggable view switches to draggable full screen; the
                    // flag then keeps later landscape rotations on the full-screen border and side
                    // navigation bar path.
                    if (wvParams.isDraggable() && !isDraggableFullScreen) {
                        isDraggableFullScreen = true;
                        // isSetFirstPortraitDragSize is cleared after every handled change, so
                        // this sizing by screen dimensions runs only when portrait is the first
                        // change observed; if landscape came first, updateSizeAndLocation is used
                        // instead.
                        if (!isSetFirstPortraitDragSize) {
                            // 放大到全屏
                            updateSizeAndLocation("0,0", "9999,9999");
                        } else {
                            updateNavigationSizeAndLocation(mScreenWidth, mScreenHeight);
                        }
                    }
                } else if (rotation == Surface.ROTATION_180) { // 反向竖屏
                    // Reverse portrait repeats the ROTATION_0 steps exactly.
                    if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
                        showTopBlackBorder();
                    }

                    // 非全屏适配
                    if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
                        handleNoFullScreenRotateOfPortrait();
                    }

                    if (wvParams.isNavigationBarVisible()) {
                        showBottomNavigationBar();
                    }
                    if (wvParams.isDraggable() && !isDraggableFullScreen) {
                        isDraggableFullScreen = true;
                        if (!isSetFirstPortraitDragSize) {
                            // 放大到全屏
                            updateSizeAndLocation( "0,0", "9999,9999");
                        } else {
                            updateNavigationSizeAndLocation(mScreenWidth, mScreenHeight);
                        }
                    }
                }
                // Cleared after any handled rotation change, landscape ones included.
                isSetFirstPortraitDragSize = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
