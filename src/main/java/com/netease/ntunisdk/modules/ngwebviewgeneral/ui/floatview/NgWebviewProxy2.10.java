/*
 * Resizes and repositions a floating webview root view that the game activity's WindowManager
 * holds, switching it between a full-screen layout and a caller-given rectangle.
 * updateSizeAndLocation parses "x,y" and "w,h" strings into fields. It then either stretches the
 * view to match the parent, with navigation bar, black border, cutout and immersive setup, or
 * applies the exact size and hides the borders. updateDialogSize refreshes a showing jump-out
 * dialog for the current rotation, and setDefaultDraggableRestoreSize computes the rectangle a
 * draggable view returns to. The screen size, rotation and wvParams fields are read by all three
 * methods, so they must be set before these calls.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.OutJumpDialog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.KeyboardUtil2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ModelAdapterUtil;
import java.lang.reflect.Field;

public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";

    private Activity mGameContext;
    OutJumpDialog outJumpDialog;
    private FrameLayout mUniWvRootView;
    private UniWebView uniWv;

    private int mScreenWidth;
    private int mScreenHeight;

    // location and size requested through updateSizeAndLocation
    private int updateLocationX = 0;
    private int updateLocationY = 0;
    private int updateSizeWidth = 0;
    private int updateSizeHeight = 0 ;

    /**
     * In the shown code this is set by both branches of updateSizeAndLocation, and it is true only
     * after a full-screen update.
     */
    private boolean isRealFullScreen = false;
    private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
    private int rotation;
    private WebviewParams wvParams;

    WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;

    public interface KeyboardListener {
        void up();
        void down();
    }

    /**
     * Turned on by setDefaultDraggableRestoreSize once the four restore fields below hold a
     * computed rectangle.
     */
    private boolean isReadyToRestore = false;
    private int restoreWidth = 0;
    private int restoreHeight = 0;
    private int restoreX = 0;
    private int restoreY = 0;

    /**
     * When true, the full-screen branch skips showing the right and top black borders.
     */
    private boolean isCloseBlackBorderOfMultiWindow = false;

    /**
     * Expects two comma-separated integers per string, such as "120,40" for x=120, y=40. A string
     * that does not split into exactly two parts leaves the previous values in place. A
     * non-numeric part throws NumberFormatException out of this method. A null location throws
     * before size is split, so the size is kept as well.
     */
    public void updateSizeAndLocation(String location, String size) {
        NgWebviewLog.d(TAG, "updateSizeAndLocation, location: " + location);
        NgWebviewLog.d(TAG, "updateSizeAndLocation, size: " + size);
        String[] locatinXY = null;
        String[] Wh = null;
        try{
            locatinXY = location.split(",");
            Wh = size.split(",");
        }catch (Exception e){
            e.printStackTrace();
            NgWebviewLog.d(TAG, "location or size setting formatting exception");
        }

        if (locatinXY != null && locatinXY.length == 2) {
            updateLocationX = Integer.parseInt(locatinXY[0]);
            updateLocationY = Integer.parseInt(locatinXY[1]);
        }
        if (Wh != null && Wh.length == 2) {
            updateSizeWidth = Integer.parseInt(Wh[0]);
            updateSizeHeight = Integer.parseInt(Wh[1]);
        }

        // The layout params object is changed in place and then handed back through
        // updateViewLayout. START|TOP gravity makes x and y offsets from the top-left corner.
        mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();

        mUniWvRootViewLayoutParams.x = updateLocationX;
        mUniWvRootViewLayoutParams.y = updateLocationY;
        mUniWvRootViewLayoutParams.gravity = Gravity.START | Gravity.TOP;

        // Full screen is chosen only for location 0,0 with a size at least the screen in both
        // dimensions. For a 1080x2340 screen, "0,0" with "1080,2340" takes this branch, while
        // "0,0" with "1000,2340" uses the exact-size branch.
        if ((updateLocationX == 0 && updateLocationY == 0)
                && (mScreenWidth <= updateSizeWidth && mScreenHeight <= updateSizeHeight)) {

            updateNavigationSizeAndLocation(mScreenWidth, mScreenHeight);
            KeyboardUtil2.assistActivity(mUniWvRootView, uniWv, true, mScreenHeight, mKeyboardListener);

            if (wvParams.isNavigationBarVisible() == true) {
                // The navigation bar goes on the right for 90 or 270 degree rotations, or on a
                // device flagged by ModelAdapterUtil whose width exceeds its height. Every other
                // case, including a hidden navigation bar, uses the bottom.
                if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90 || (ModelAdapterUtil.isProblemDeviceOrMulator() && mScreenWidth > mScreenHeight)) {
                    showRightNavigationBar();
                } else {
                    showBottomNavigationBar();
                }
            } else {
                showBottomNavigationBar();
            }

            mUniWvRootViewLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            mUniWvRootViewLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            // Cutout handling applies only when the params report a cutout. Adaptive full screen
            // adds black borders by orientation unless this is a survey or borders are turned off.
            if (wvParams.isHasCutout()) {
                if (!wvParams.isFullScreenNoAdaptive()) {
                    if (!wvParams.isSurvey() && (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) && !isCloseBlackBorderOfMultiWindow) {
                        showRightBlackBorder();
                    }
                    if (!wvParams.isSurvey() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) && !isCloseBlackBorderOfMultiWindow) {
                        showTopBlackBorder();
                    }
                    // API 30 and above use ALWAYS, API 28 and 29 use SHORT_EDGES, and below API 28
                    // the mode is not touched in this branch.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                        } else {
                            mUniWvRootViewLayoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                        }
                    }
                } else { // set through reflection so it also works where the field is not available at compile time
                    // Writes SHORT_EDGES into layoutInDisplayCutoutMode by name; any failure, such
                    // as the field being absent on older API levels, is ignored and the mode stays
                    // unchanged.
                    try {
                        Class<?> cls = mUniWvRootViewLayoutParams.getClass();
                        Field cutoutModeField = cls.getField("layoutInDisplayCutoutMode");
                        cutoutModeField.setInt(mUniWvRootViewLayoutParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                    } catch (Exception e) {
                    }
                }
            }

            mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_FULLSCREEN;
            // With the state just set to UPDATE_OF_FULLSCREEN, this reduces to: true unless full
            // screen is off with zero width and height, or full-screen-no-adaptive is set. For
            // example, isFullScreen false with width 600 still gives true.
            isRealFullScreen = WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) ? wvParams.isFullScreen() : (!wvParams.isFullScreen() && wvParams.getWidth() == 0 && wvParams.getHeight() == 0) || !WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) || wvParams.isFullScreenNoAdaptive() ? false : true;
            // The window is updated before setImmersiveLayout runs, so the immersive setup applies
            // to the resized view.
            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
            setImmersiveLayout();

        } else {
            // The keyboard helper gets false here, and the requested width and height are used
            // as-is in pixels for both the navigation and the window params.
            KeyboardUtil2.assistActivity(mUniWvRootView, uniWv, false, mScreenHeight, mKeyboardListener);
            updateNavigationSizeAndLocation(updateSizeWidth,updateSizeHeight);
            mUniWvRootViewLayoutParams.width = updateSizeWidth;
            mUniWvRootViewLayoutParams.height = updateSizeHeight;
            mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.x: " + mUniWvRootViewLayoutParams.x);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.y: " + mUniWvRootViewLayoutParams.y);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.width: " + mUniWvRootViewLayoutParams.width);
            NgWebviewLog.d(TAG, "mUniWvRootViewLayoutParams.height: " + mUniWvRootViewLayoutParams.height);
            mWebviewUpdateState = WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN;
            // The state is not UPDATE_OF_FULLSCREEN at this point, so this expression always
            // yields false.
            isRealFullScreen = WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState) ? wvParams.isFullScreen() : (!wvParams.isFullScreen() && wvParams.getWidth() == 0 && wvParams.getHeight() == 0) || !WebviewUpdateState.UPDATE_OF_FULLSCREEN.equals(mWebviewUpdateState) || wvParams.isFullScreenNoAdaptive() ? false : true;
            hideAllBlackBorder();
        }
    }

    /**
     * Does nothing when no dialog exists or it is not showing. A landscape rotation sets
     * CurrentScreenStatus 0 and a portrait rotation sets 1, before the close button and window
     * attributes are refreshed. Any other rotation value leaves the dialog unchanged.
     */
    private void updateDialogSize() {
        NgWebviewLog.d(TAG, "updateDialogSize...");
        if (outJumpDialog == null) {
            return;
        }
        if (!outJumpDialog.isShowing()) {
            return;
        }

        if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
            outJumpDialog.CurrentScreenStatus = 0;
            outJumpDialog.updateDialogCloseButton();
            outJumpDialog.updateDialogWindowAttributes();
            NgWebviewLog.d(TAG, "dialogLandscapeWidth: " + outJumpDialog.dialogLandscapeWidth);
            NgWebviewLog.d(TAG, "dialogLandscapeHeight: " + outJumpDialog.dialogLandscapeHeight);
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0) {
            outJumpDialog.CurrentScreenStatus = 1;
            outJumpDialog.updateDialogCloseButton();
            outJumpDialog.updateDialogWindowAttributes();
            NgWebviewLog.d(TAG, "dialogPortraitWidth: " + outJumpDialog.dialogPortraitWidth);
            NgWebviewLog.d(TAG, "dialogPortraitHeight: " + outJumpDialog.dialogPortraitHeight);
        }
    }

    /**
     * Returns early unless the view is draggable. Zero values in wvParams fall back to defaults.
     * For example, rotation 90 with a cutout and stored screen 1080x2340 swaps the screen to
     * 2340x1080. It then gives width (int)(2340*0.33)=772, height 1080-20=1060, x=100 and y=20.
     */
    private void setDefaultDraggableRestoreSize() {
        NgWebviewLog.d(TAG, "set Drag mode default restore size...");
        if (wvParams.isDraggable() == false) {
            return;
        }
        int restoreMarginLeft = 50;
        if (rotation == Surface.ROTATION_90 && wvParams.isHasCutout()) {
            restoreMarginLeft = 100;
        }
        // A 270 degree rotation with a cutout keeps the default 50-pixel left margin. Only 90
        // degrees with a cutout gets 100.
        if (rotation == Surface.ROTATION_270 && wvParams.isHasCutout()) {
            restoreMarginLeft = 50;
        }

        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            // The swap writes to the shared screen fields, so later full-screen checks in
            // updateSizeAndLocation compare against the landscape width and height.
            if (mScreenWidth < mScreenHeight) {
                int tempUniWvRootViewWidth = mScreenWidth;
                mScreenWidth = mScreenHeight;
                mScreenHeight = tempUniWvRootViewWidth;
            }
        }
        if (wvParams.getWidth() == 0) {
            NgWebviewLog.d(TAG, "mScreenWidth: " + mScreenWidth);
            restoreWidth = (int)(mScreenWidth*0.33);
        } else {
            restoreWidth = wvParams.getWidth();
        }
        if (wvParams.getHeight() == 0) {
            NgWebviewLog.d(TAG, "mScreenHeight: " + mScreenHeight);
            restoreHeight = mScreenHeight-20;
        } else {
            restoreHeight = wvParams.getHeight();
        }
        // An origin of 0 is treated as unset and replaced by the margin, so an explicit origin at
        // x=0 or y=0 cannot be kept.
        restoreX = (wvParams.getOriginX() == 0 ) ? restoreMarginLeft : wvParams.getOriginX();
        restoreY = (wvParams.getOriginY() == 0 ) ? 20 : wvParams.getOriginY();
        NgWebviewLog.d(TAG, "restoreX: " + restoreX);
        NgWebviewLog.d(TAG, "restoreY: " + restoreY);
        NgWebviewLog.d(TAG, "restoreWidth: " + restoreWidth);
        NgWebviewLog.d(TAG, "restoreHeight: " + restoreHeight);
        isReadyToRestore = true;
    }
}
