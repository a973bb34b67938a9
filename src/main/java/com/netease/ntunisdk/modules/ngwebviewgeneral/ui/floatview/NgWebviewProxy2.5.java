/*
 * Sizes and positions the webview's top and right navigation bars and the two cutout border strips
 * inside the game activity. updateNavigationSizeAndLocation reads the current layout params of
 * every bar and button into fields and picks scale ratios from draggable mode or a game-supplied
 * size. It then sizes the top bar either in dp scaled by those ratios or from screen size through
 * SizeUtil, sets right-bar margins by layout option, and applies only the bar that matches the
 * current rotation. initBlackBorder sizes the two border views from the cutout dimensions. Both
 * read fields that must already hold the views, params, context, screen size and rotation.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.SizeUtil;

public class NgWebviewProxy2 {
    private static String TAG = "UniSDK NgWebviewProxy2";

    /**
     * Supplies the draggable flag, requested width and height, bar layout option, bar visibility,
     * cutout sizes and border color that drive every sizing decision here.
     */
    private WebviewParams wvParams;
    private Activity mGameContext;

    private RelativeLayout mTopNavigationBar;
    private RelativeLayout mRightNavigationBar;
    private LinearLayout mBlackBorderRight;
    private LinearLayout mBlackBorderTop;

    /**
     * The r-prefixed views get their margins from the layout option and are applied together with
     * mRightNavigationBar, only in rotation 0 or 180.
     */
    private ImageView rBack;
    private ImageView rForward;
    private ImageView rRefresh;
    private ImageView rClose;
    private ImageView rRestore;

    /**
     * The t-prefixed views are applied together with mTopNavigationBar, only in rotation 90 or
     * 270; tDrag also gets an enlarged touch area.
     */
    private ImageView tBack;
    private ImageView tForward;
    private ImageView tRefresh;
    private ImageView tClose;
    private ImageView tMaxSize;
    private ImageView tDrag;

    /**
     * Refetched from the views on each update call, so these hold the views' own params objects;
     * edits take effect when setLayoutParams is called at the end of the update.
     */
    RelativeLayout.LayoutParams rBackLayoutParams = null;
    RelativeLayout.LayoutParams rForwardLayoutParams = null;
    RelativeLayout.LayoutParams rRefreshLayoutParams = null;
    RelativeLayout.LayoutParams rCloseLayoutParams = null;
    RelativeLayout.LayoutParams rRestoreLayoutParams = null;

    RelativeLayout.LayoutParams tBackLayoutParams = null;
    RelativeLayout.LayoutParams tForwardLayoutParams = null;
    RelativeLayout.LayoutParams tRefreshLayoutParams = null;
    RelativeLayout.LayoutParams tCloseLayoutParams = null;
    RelativeLayout.LayoutParams tMaxSizeLayoutParams = null;
    RelativeLayout.LayoutParams tDragLayoutParams = null;
    RelativeLayout.LayoutParams mTopNavigationBarParams = null;
    RelativeLayout.LayoutParams mRightNavigationBarParams = null;

    /**
     * Screen size in pixels; it is the denominator of the game-size ratios and the base for the
     * SizeUtil screen-fraction sizes, so it must be set before any update.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private FrameLayout mUniWvRootView;
    private boolean isShowBlackBorder = false;
    /**
     * When true, the top bar is sized in scaled dp even if wvParams has no width or height.
     */
    private boolean isDraggableFullScreen = false;
    /**
     * Picks which bar is applied: 0 or 180 applies the right bar, 90 or 270 the top bar.
     */
    private int rotation; // 屏幕旋转方向

    /**
     * 导航栏横向和竖向缩放比例,默认为1
     * 游戏传入宽高时,按传入宽高与屏幕宽高之比缩放导航栏
     **/
    double navigationWidthRatio = 1;
    /**
     * Both ratios keep their last values between calls, so a non-draggable call with a 0,0 size
     * reuses whatever an earlier call set.
     */
    double navigationHeightRatio = 1;


    /**
     * A 0,0 size means no game size. Example: on a 1920x1080 screen, a 960x540 game size gives
     * ratios 0.5 and 0.5, so the right bar width becomes dpToPx(22), because (int)(45*0.5)
     * truncates 22.5.
     */
    private void updateNavigationSizeAndLocation(int game_input_width, int game_input_height) {

        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation width: " + game_input_width);
        NgWebviewLog.d(TAG, "updateNavigationSizeAndLocation height: " + game_input_height);
        rBackLayoutParams = (RelativeLayout.LayoutParams) rBack.getLayoutParams();
        rForwardLayoutParams = (RelativeLayout.LayoutParams) rForward.getLayoutParams();
        rRefreshLayoutParams = (RelativeLayout.LayoutParams) rRefresh.getLayoutParams();
        rCloseLayoutParams = (RelativeLayout.LayoutParams) rClose.getLayoutParams();
        rRestoreLayoutParams = (RelativeLayout.LayoutParams) rRestore.getLayoutParams();

        tBackLayoutParams = (RelativeLayout.LayoutParams) tBack.getLayoutParams();
        tForwardLayoutParams = (RelativeLayout.LayoutParams) tForward.getLayoutParams();
        tRefreshLayoutParams = (RelativeLayout.LayoutParams) tRefresh.getLayoutParams();
        tCloseLayoutParams = (RelativeLayout.LayoutParams) tClose.getLayoutParams();
        tMaxSizeLayoutParams = (RelativeLayout.LayoutParams) tMaxSize.getLayoutParams();
        tDragLayoutParams = (RelativeLayout.LayoutParams) tDrag.getLayoutParams();
        mTopNavigationBarParams = (RelativeLayout.LayoutParams) mTopNavigationBar.getLayoutParams();
        mRightNavigationBarParams = (RelativeLayout.LayoutParams) mRightNavigationBar.getLayoutParams();
        // In draggable mode the width ratio is set to 0.33, so repeated calls keep the same size
        // unless the game-size branch below overwrites it. The height ratio is reset to 1 here.
        if (wvParams.isDraggable()) {
            navigationWidthRatio = 0.33;
            navigationHeightRatio = 1;
        }
        // Either dimension alone triggers this branch; a size of 960x0 makes the height ratio 0,
        // so every height-scaled value below becomes dpToPx(0).
        if (game_input_width != 0 || game_input_height != 0) {
            navigationWidthRatio = ((double) game_input_width) / ((double) mScreenWidth);
            navigationHeightRatio = ((double) game_input_height) / ((double) mScreenHeight);
            // The right bar width is only written here; in other calls it keeps its current width.
            mRightNavigationBarParams.width = SizeUtil.dpToPx(mGameContext, (int) (45.0 * navigationWidthRatio));
        }
        NgWebviewLog.d(TAG, "navigationWidthRatio: " + navigationWidthRatio);
        NgWebviewLog.d(TAG, "navigationHeightRatio: " + navigationHeightRatio);
        //游戏规定了宽高或可拖动全屏时,按比例缩放导航栏
        if (isDraggableFullScreen || wvParams.getWidth() != 0 || wvParams.getHeight() != 0) {
            // This branch tests wvParams' size rather than the arguments, so a call with a game
            // size but a zero wvParams size, and not full-screen draggable, still uses the
            // screen-fraction branch for the top bar. Here the bar is 45dp scaled, e.g. 22dp at
            // ratio 0.5.
            mTopNavigationBarParams.height = SizeUtil.dpToPx(mGameContext, (int) (45 * navigationHeightRatio));

            // Buttons fill the bar's height and take their width from their image.
            tBackLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tBackLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            tForwardLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tForwardLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            tRefreshLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tRefreshLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            tCloseLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tCloseLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            tMaxSizeLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            tMaxSizeLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            tDragLayoutParams.height = SizeUtil.dpToPx(mGameContext, (int) (4 * navigationHeightRatio));
            tDragLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;

            // Back sits 20dp from its left neighbour and forward and refresh 40dp; close and
            // max-size use a 40dp right margin. All are scaled by the width ratio.
            tBackLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (20 * navigationWidthRatio)), 0, 0, 0);
            tForwardLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0, 0, 0);
            tRefreshLayoutParams.setMargins(SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0, 0, 0);
            tCloseLayoutParams.setMargins(0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0);
            tMaxSizeLayoutParams.setMargins(0, 0, SizeUtil.dpToPx(mGameContext, (int) (40 * navigationWidthRatio)), 0);

            tDragLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (7 * navigationHeightRatio)), 0, 0);

            if (tDrag != null) {
                ((View) tDrag.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        tDrag.getHitRect(rect);
                        // Each edge is offset in the same direction: the area starts 7dp lower and
                        // ends 17dp lower (10dp taller), and shifts 10dp right with unchanged
                        // width. Horizontal offsets also scale by the height ratio.
                        rect.top += SizeUtil.dpToPx(mGameContext, (int) (7 * navigationHeightRatio));
                        rect.bottom += SizeUtil.dpToPx(mGameContext, (int) (17 * navigationHeightRatio));
                        rect.left += SizeUtil.dpToPx(mGameContext, (int) (10 * navigationHeightRatio));
                        rect.right += SizeUtil.dpToPx(mGameContext, (int) (10 * navigationHeightRatio));
                        TouchDelegate touchDelegate = new TouchDelegate(rect, tDrag);
                        // The delegate routes touches inside rect to tDrag. It is set on the
                        // parent only when that parent is a View, and it replaces any delegate set
                        // there by an earlier call.
                        if (View.class.isInstance(tDrag.getParent())) {
                            ((View) tDrag.getParent()).setTouchDelegate(touchDelegate);
                        }
                    }
                });
            }

        } else {
            //游戏没规定尺寸,按屏幕宽高计算导航栏各元素的尺寸和间距
            mTopNavigationBarParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 89.0);

            // Every button uses the same 44 design value through SizeUtil's G10 helpers, with
            // height from screen height and width from screen width.
            tBackLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 44.0);
            tBackLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 44.0);

            tForwardLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 44.0);
            tForwardLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 44.0);

            tRefreshLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 44.0);
            tRefreshLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 44.0);

            tCloseLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 44.0);
            tCloseLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 44.0);

            tMaxSizeLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 44.0);
            tMaxSizeLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 44.0);

            // The drag handle is 80 by 8 in the same design units, set 14 units from the bar's
            // top.
            tDragLayoutParams.height = (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 8.0);
            tDragLayoutParams.width = (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 80.0);

            // Back and close get 15-unit margins; forward, refresh and max-size get 30-unit
            // margins.
            tBackLayoutParams.setMargins((int) SizeUtil.getWidthPxOfG10(mScreenWidth, 15.0), 0, 0, 0);
            tForwardLayoutParams.setMargins((int) SizeUtil.getWidthPxOfG10(mScreenWidth, 30.0), 0, 0, 0);
            tRefreshLayoutParams.setMargins((int) SizeUtil.getWidthPxOfG10(mScreenWidth, 30.0), 0, 0, 0);
            tCloseLayoutParams.setMargins(0, 0, (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 15.0), 0);
            tMaxSizeLayoutParams.setMargins(0, 0, (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 30.0), 0);

            tDragLayoutParams.setMargins(0, (int) SizeUtil.getHeightPxOfG10(mScreenHeight, 14.0), 0, 0);

            if (tDrag != null) {
                ((View) tDrag.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        tDrag.getHitRect(rect);
                        // All four offsets here, including the vertical ones, derive from screen
                        // width. Top and bottom grow by different amounts, so the area gets taller
                        // and moves down; the equal left and right offsets shift it right.
                        rect.top += (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 14.0);
                        rect.bottom += (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 67.0);
                        rect.left += (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 20.0);
                        rect.right += (int) SizeUtil.getWidthPxOfG10(mScreenWidth, 20.0);
                        TouchDelegate touchDelegate = new TouchDelegate(rect, tDrag);
                        if (View.class.isInstance(tDrag.getParent())) {
                            ((View) tDrag.getParent()).setTouchDelegate(touchDelegate);
                        }
                    }
                });
            }
        }
        // These logs recompute the dp formulas instead of reading the params, so in the
        // screen-fraction branch they differ from the heights actually applied.
        NgWebviewLog.d(TAG, "mTopNavigationBarParams.height " + SizeUtil.dpToPx(mGameContext, (int) (45 * navigationHeightRatio)));
        NgWebviewLog.d(TAG, "mRightNavigationBarParams.width " + SizeUtil.dpToPx(mGameContext, (int) (45 * navigationWidthRatio)));
        NgWebviewLog.d(TAG, "tDragLayoutParams.width " + tDragLayoutParams.width);
        NgWebviewLog.d(TAG, "tDragLayoutParams.height " + tDragLayoutParams.height);


        // 布局参数
        if ("1".equals(wvParams.getNavigationBarLayoutOption())) {
            rBackLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rForwardLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rRefreshLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rCloseLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)), 0, 0);
            rRestoreLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)), 0, 0);
        } else {
            rBackLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)), 0, 0);
            rForwardLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)), 0, 0);
            rRefreshLayoutParams.setMargins(0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)), 0, 0);
            rCloseLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
            rRestoreLayoutParams.setMargins(0, 0, 0, SizeUtil.dpToPx(mGameContext, (int) (20 * navigationHeightRatio)));
        }
        // The two rotation checks exclude each other, so at most one bar is applied per call, and
        // neither is applied when the bar is hidden. The right-bar width set earlier reaches the
        // view only through this call.
        if (wvParams.isNavigationBarVisible() && (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_0)) {
            // 右侧导航栏
            mRightNavigationBar.setLayoutParams(mRightNavigationBarParams);
            rBack.setLayoutParams(rBackLayoutParams);
            rForward.setLayoutParams(rForwardLayoutParams);
            rRefresh.setLayoutParams(rRefreshLayoutParams);
            rClose.setLayoutParams(rCloseLayoutParams);
            rRestore.setLayoutParams(rRestoreLayoutParams);
        }
        if (wvParams.isNavigationBarVisible() && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            // 顶部导航栏
            mTopNavigationBar.setLayoutParams(mTopNavigationBarParams);
            tClose.setLayoutParams(tCloseLayoutParams);
            tBack.setLayoutParams(tBackLayoutParams);
            tForward.setLayoutParams(tForwardLayoutParams);
            tRefresh.setLayoutParams(tRefreshLayoutParams);
            tMaxSize.setLayoutParams(tMaxSizeLayoutParams);
            tDrag.setLayoutParams(tDragLayoutParams);
        }
    }

    /**
     * The border views are looked up by resource name under mUniWvRootView, so the root view must
     * already be inflated.
     */
    private void initBlackBorder() {
        mBlackBorderRight = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "black_border_right"));
        mBlackBorderTop = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "black_border_top"));

        NgWebviewLog.d(TAG, "wvParams.getCutoutWidth(): " + wvParams.getCutoutWidth());
        NgWebviewLog.d(TAG, "wvParams.getCutoutHeight(): " + wvParams.getCutoutHeight());
        // Takes the smaller cutout dimension; for a 80x120 cutout the strips are 80 pixels thick.
        int blackBorderWidth = wvParams.getCutoutWidth() < wvParams.getCutoutHeight() ? wvParams.getCutoutWidth() : wvParams.getCutoutHeight();
        // A fixed strip is shown only when the device reports a cutout but the smaller dimension
        // is 0, e.g. a 0x100 cutout with isHasCutout true.
        isShowBlackBorder = blackBorderWidth == 0 && wvParams.isHasCutout();
        if (!TextUtils.isEmpty(wvParams.getBlackBorderColor())) {
            try {
                // Color.parseColor throws IllegalArgumentException on an unrecognized string; that
                // is caught and logged, and the strips keep their existing background.
                mBlackBorderRight.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
                mBlackBorderTop.setBackgroundColor(Color.parseColor(wvParams.getBlackBorderColor()));
            } catch (Exception e) {
                e.printStackTrace();
                NgWebviewLog.e(TAG, "Failed to set color for BlackBorder, params: " + wvParams.getBlackBorderColor());
            }
        }
        // The right strip spans full height and the top strip full width, with thickness 90 when
        // isShowBlackBorder is true, otherwise the smaller cutout dimension. These are raw pixels
        // with no dp conversion. Fresh LayoutParams objects replace the strips' existing params
        // and any rules they held.
        mBlackBorderRight.setLayoutParams(new RelativeLayout.LayoutParams(isShowBlackBorder ? 90 : blackBorderWidth, RelativeLayout.LayoutParams.MATCH_PARENT));
        mBlackBorderTop.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, isShowBlackBorder ? 90 : blackBorderWidth));
    }
}
