/*
 * Wires the touch and click handlers of a floating web view window's navigation bar: close,
 * maximize and restore, back, forward, refresh, and a drag handle that moves the window. Maximize
 * and restore form a pair. Maximize saves the window's current size and position into the restore
 * fields and raises isReadyToRestore. Restore writes them back and lowers the flag. The drag
 * handler and the restore handler both work on the shared mUniWvRootViewLayoutParams object, so it
 * must hold the root view's window params before any drag starts. Back, forward and refresh also
 * honour right-to-left layout and an optional PDF overlay inside uniWv.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetWorkUtil;

/**
 * Holds the floating window's screen metrics, web view, root view and its window layout params,
 * plus the saved geometry used to undo a maximize.
 */
public class NgWebviewProxy2 {

    /**
     * Log tag shared by most debug lines here; the drag handler logs raw touch events under its
     * own tag instead.
     */
    private static String TAG = "UniSDK NgWebviewProxy2";

    private Activity mGameContext;
    /**
     * Screen width in pixels; the drag release logic halves it to choose a snapping side and
     * subtracts the window width from it to find the right-hand resting position.
     */
    private int mScreenWidth;
    /**
     * Screen height in pixels; only the non-snapping drag release uses it, to pull the window back
     * on screen vertically.
     */
    private int mScreenHeight;
    /**
     * Supplies the feature switches read here: cutout presence, edge snapping, right-to-left
     * layout and whether a PDF view exists.
     */
    private WebviewParams wvParams;

    private UniWebView uniWv;

    private FrameLayout mUniWvRootView;
    /**
     * Window params of mUniWvRootView, shared by the restore and drag handlers; the drag and snap
     * code mutates this object in place and then passes it to updateViewLayout.
     */
    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;

    private ImageView tMaxSize; // 最大化按钮
    private ImageView rRestore; // 还原按钮
    private ImageView tDrag; // 拖动图标

    private int restoreWidth = 0; // 最大化前的宽, 用于还原
    private int restoreHeight = 0; // 最大化前的高, 用于还原
    private int restoreX = 0; // 最大化前的距离左侧的间距, 用于还原
    private int restoreY = 0; // 最大化前的距离顶部的间距, 用于还原
    /**
     * Only true between a maximize tap and the next restore tap; restore taps made while it is
     * false do nothing.
     */
    private boolean isReadyToRestore = false; // 最大化后可还原

    private boolean isDraggableFullScreen = false; // 用于标识悬浮窗是否处于最大化全屏状态

    /**
     * Compared with Surface.ROTATION_90 and ROTATION_270 to decide which side gets the wider
     * cutout margin when a dragged window is released.
     */
    private int rotation; // 屏幕旋转朝向

    /**
     * Doubles as a busy flag: while non-null, refresh taps return early and the spin keeps
     * restarting itself.
     */
    private RotateAnimation mRefreshRotateAnimation; // 刷新按钮的旋转动画

    private void initNavigationItem(ImageView tClose, ImageView itemNavigationBack,
                                    ImageView itemNavigationForward, ImageView itemNavigationRefresh) {
        // 导航栏关闭item的点击事件
        tClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The JavaScript bridge is told about the close before the window is torn down.
                jsCallbackOfGmbridge("", "gmbridge_close");
                closeWebview("button");
            }
        });

        // 导航栏还原item的点击事件
        if (rRestore != null) {
            rRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReadyToRestore) {
                        isDraggableFullScreen = false;

                        // The live params are stored in the shared field, so later drags move this
                        // same object.
                        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
                        mUniWvRootViewLayoutParams.width = restoreWidth;
                        mUniWvRootViewLayoutParams.height = restoreHeight;

                        mUniWvRootViewLayoutParams.x = restoreX;
                        mUniWvRootViewLayoutParams.y = restoreY;
                        // START|TOP gravity makes x and y offsets from the top-left corner, which
                        // the drag and snap arithmetic assumes.
                        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;
                        mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);

                        // Navigation items are resized to the restored width and height, so the
                        // bar matches the smaller window.
                        updateNavigationSizeAndLocation(restoreWidth, restoreHeight);

                        showTopNavigationBar();
                        hideAllBlackBorder();
                        isReadyToRestore = false;

                        NgWebviewLog.d(TAG, "restoreX: " + restoreX);
                        NgWebviewLog.d(TAG, "restoreY: " + restoreY);
                        NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
                        NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);
                    }
                }
            });
        }

        // 导航栏最大化item的点击事件
        if (tMaxSize != null) {
            tMaxSize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the current geometry before maximizing. The flag is not checked here,
                    // so a second maximize tap saves the maximized geometry over the first one.
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)mUniWvRootView.getLayoutParams();
                    restoreWidth = layoutParams.width;
                    restoreHeight = layoutParams.height;
                    restoreX = layoutParams.x;
                    restoreY = layoutParams.y;
                    isDraggableFullScreen = true;
                    isReadyToRestore = true;
                    // Position and size are passed as "x,y" and "width,height" strings; 9999 is
                    // larger than any likely screen dimension.
                    updateSizeAndLocation("0,0", "9999,9999");
                }
            });
        }

        // drag时的图标点击效果
        if (tDrag != null) {
            //缩小动画
            ScaleAnimation animationOut = new ScaleAnimation(
                    1.0f, 0.8f, 1.0f , 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationOut.setDuration(100);
            animationOut.setFillAfter(true);
            // 放大动画
            ScaleAnimation animationIn = new ScaleAnimation(
                    0.8f, 1.0f, 1.0f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animationIn.setDuration(100);
            animationIn.setFillAfter(true);

            tDrag.setOnTouchListener(new View.OnTouchListener() {
                // Raw screen coordinate of the previous event; each move applies only the change
                // since then.
                private float tempX;
                private float tempY;
                // Raw X where the gesture began; on release it is compared with the release X to
                // tell the drag direction.
                private float startX;
                private float endX;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    NgWebviewLog.d("mTopNavigationBar onTouchEvent", "mTopNavigationBar event: " + event);

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            startX = event.getRawX();
                            tempX = event.getRawX();
                            tempY = event.getRawY();
                            tDrag.startAnimation(animationOut);
                            break;
                        }

                        case MotionEvent.ACTION_MOVE: {
                            // These int locals shadow the float endX field inside this block only.
                            // Raw coordinates are truncated, so offsets are whole pixels.
                            int endX = (int) event.getRawX();
                            int endY = (int) event.getRawY();

                            // 计算偏移量
                            float offsetX = endX - tempX;
                            float offsetY = endY - tempY;
                            tempX = endX;
                            tempY = endY;

                            // 用偏移量修改视图的位置
                            float l = mUniWvRootViewLayoutParams.x + offsetX;
                            float t = mUniWvRootViewLayoutParams.y + offsetY;
                            mUniWvRootViewLayoutParams.x = (int) (l);
                            mUniWvRootViewLayoutParams.y = (int) (t);

                            NgWebviewLog.d(TAG, "move X: " + l);
                            NgWebviewLog.d(TAG, "move Y: " + t);

                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                            break;
                        }

                        // On release the window either snaps to a side edge or, without snapping,
                        // is pulled back inside the screen if any part lies outside.
                        case MotionEvent.ACTION_UP:
                            tDrag.startAnimation(animationIn);

                            // margin: 左侧间距, margin2: 右侧间距, 有刘海时刘海一侧加大
                            int margin;
                            int margin2 = 100;
                            if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
                                margin = 100;
                            } else {
                                margin = 50;
                            }
                            if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
                                margin = 50;
                            } else {
                                margin2 = 50;
                            }

                            if (wvParams.isAdsorbable()) { // 支持吸边
                                // This writes the float field, not the MOVE block's local, because
                                // that local is out of scope here.
                                endX = event.getRawX();
                                float deltaX = endX - startX;
                                NgWebviewLog.d(TAG, "deltaX: " + deltaX);
                                // 向右移动时右边缘过半屏则吸附到右侧, 向左移动时左边缘未过半屏则吸附到左侧; 否则吸附到另一侧
                                if (deltaX > 0) { // 向右移动
                                    if (mUniWvRootViewLayoutParams.x + mUniWvRootViewLayoutParams.width < mScreenWidth / 2) {
                                        //靠左处理
                                        ValueAnimator va = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x, margin);
                                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                                // Every animation frame also pins y to 10 px, so a
                                                // snapped window always ends at the top of the
                                                // screen.
                                                mUniWvRootViewLayoutParams.y = 10;
                                                mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                            }
                                        });
                                        va.setDuration(300);
                                        va.start();
                                    } else {
                                        //靠右处理
                                        ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x, mScreenWidth - mUniWvRootViewLayoutParams.width - margin2);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int x = (Integer) valueAnimator.getAnimatedValue();
                                                mUniWvRootViewLayoutParams.x = x;
                                                mUniWvRootViewLayoutParams.y = 10;
                                                mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                            }
                                        });
                                        animator.setDuration(300);
                                        animator.start();
                                    }
                                } else { // 向左移动 或 未移动
                                    if (mUniWvRootViewLayoutParams.x < mScreenWidth / 2) {
                                        //靠左处理
                                        ValueAnimator va = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x, margin);
                                        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                mUniWvRootViewLayoutParams.x = (int) animation.getAnimatedValue();
                                                mUniWvRootViewLayoutParams.y = 10;
                                                mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                            }
                                        });
                                        va.setDuration(300);
                                        va.start();
                                    } else {
                                        //靠右处理
                                        ValueAnimator animator = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x, mScreenWidth - mUniWvRootViewLayoutParams.width - margin2);
                                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                int x = (Integer) valueAnimator.getAnimatedValue();
                                                mUniWvRootViewLayoutParams.x = x;
                                                mUniWvRootViewLayoutParams.y = 10;
                                                mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                            }
                                        });
                                        animator.setDuration(300);
                                        animator.start();
                                    }
                                }
                            } else { // 不支持吸边
                                // The bounds use the root view's measured size (getWidth and
                                // getHeight) rather than the params' width and height.
                                if (mUniWvRootViewLayoutParams.x < 0 ||
                                        mUniWvRootViewLayoutParams.y < 0 ||
                                        mUniWvRootViewLayoutParams.x > mScreenWidth - mUniWvRootView.getWidth() ||
                                        mUniWvRootViewLayoutParams.y > mScreenHeight - mUniWvRootView.getHeight()) { // 拖到屏幕外时拉回屏幕内
                                    // Clamps x into [margin, screenWidth - viewWidth - margin2].
                                    // Example: screen 2000, view 600, x=-120 gives max(50,
                                    // min(-120, 1350)) = 50.
                                    int finalLeft = Math.max(margin, Math.min(mUniWvRootViewLayoutParams.x, mScreenWidth - mUniWvRootView.getWidth() - margin2));
                                    ValueAnimator animator1 = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.x, finalLeft);
                                    animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            int x = (Integer) valueAnimator.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.x = x;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator1.setDuration(300);
                                    animator1.start();

                                    // Clamps y into [10, screenHeight - viewHeight - 10] with
                                    // fixed 10 px gaps. It runs at the same time as the x
                                    // animation, and both update the same params object.
                                    int finalTop = Math.max(10, Math.min(mUniWvRootViewLayoutParams.y, mScreenHeight - mUniWvRootView.getHeight() - 10));
                                    ValueAnimator animator2 = ValueAnimator.ofInt(mUniWvRootViewLayoutParams.y, finalTop);
                                    animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                        @Override
                                        public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                            int y = (Integer) valueAnimator.getAnimatedValue();
                                            mUniWvRootViewLayoutParams.y = y;
                                            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
                                        }
                                    });
                                    animator2.setDuration(300);
                                    animator2.start();
                                }
                            }
                            break;
                        default:
                            break;
                    }

                    // Returning true for every action keeps the whole gesture on the handle, so
                    // MOVE and UP events keep arriving after DOWN.
                    return true;
                }
            });
        }

        // 导航item：返回、前进
        itemNavigationBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In right-to-left layout the back button sits where forward would be, so it calls
                // goForward and reports gmbridge_forward instead.
                if(wvParams.isEnableRtl()){
                    if (uniWv != null && uniWv.canGoForward()) {
                        // While the PDF overlay is visible, no history step is taken.
                        if (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE) {
                            uniWv.goForward();
                            jsCallbackOfGmbridge("", "gmbridge_forward");
                            refreshNavigationBar();
                        }
                    }
                }
                else{
                    if (uniWv != null && uniWv.canGoBack()) {
                        if (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE) {
                            uniWv.goBack();
                            jsCallbackOfGmbridge("", "gmbridge_back");
                            refreshNavigationBar();
                        }
                    }
                }

                // This runs after the navigation step whether or not it happened. Example: a tap
                // while a PDF is visible skips navigation and only hides the PDF, so the next tap
                // navigates.
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });
        itemNavigationForward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the back button: in right-to-left layout forward steps back in history
                // and reports gmbridge_back.
                if(wvParams.isEnableRtl()){
                    if (uniWv != null && uniWv.canGoBack()) {
                        if (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE) {
                            uniWv.goBack();
                            jsCallbackOfGmbridge("", "gmbridge_back");
                            refreshNavigationBar();
                        }
                    }
                }
                else{
                    if (uniWv != null && uniWv.canGoForward()) {
                        if (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE) {
                            uniWv.goForward();
                            jsCallbackOfGmbridge("", "gmbridge_forward");
                            refreshNavigationBar();
                        }
                    }
                }

                // As with back, a tap made while the PDF is showing only dismisses it.
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });

        itemNavigationRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network type is only logged; the reload runs whatever it is.
                NgWebviewLog.d(TAG, "networkType: " + NetWorkUtil.getNetworkType());
                if (uniWv != null) {
                    if (!wvParams.isHasPdfView() || uniWv.mPdfViewRoot.getVisibility() != View.VISIBLE) {
                        // A non-null animation means a refresh spin is already running, so
                        // repeated taps are dropped.
                        if (mRefreshRotateAnimation != null) {
                            return;
                        }
                        jsCallbackOfGmbridge("", "gmbridge_refresh");
                        mRefreshRotateAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        mRefreshRotateAnimation.setDuration(1000);
                        // The rotation has no repeat count. Instead onAnimationEnd restarts it, so
                        // it turns once every 1000 ms for as long as the field stays non-null.
                        mRefreshRotateAnimation.setAnimationListener(new Animation.AnimationListener(){

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (mRefreshRotateAnimation != null) {
                                    itemNavigationRefresh.startAnimation(mRefreshRotateAnimation);
                                }
                            }
                        });
                        itemNavigationRefresh.setAnimation(mRefreshRotateAnimation);
                        itemNavigationRefresh.startAnimation(mRefreshRotateAnimation);
                        // The reload starts after the spin, so the icon turns while the page
                        // loads.
                        uniWv.reload();
                    }
                }

                // Refresh also dismisses the PDF overlay. A tap made while it is visible skips the
                // reload and spin and only hides it.
                if (wvParams.isHasPdfView() && uniWv != null) {
                    uniWv.showWebview();
                    uniWv.mPdfViewRoot.setVisibility(View.GONE);
                }
            }
        });
    }
}
