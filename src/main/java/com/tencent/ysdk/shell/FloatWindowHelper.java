/*
 * Declares the contract for a floating window: layout params, touch handling, plain or animated
 * moves, a drag toggle and its visible bounds. The nested listener reports show, cancel, click,
 * moves and size changes in pixels.
 */
package com.tencent.ysdk.shell;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public interface FloatWindowHelper {
	public static interface FloatWindowListener {
	    void onCancel();
		void onShow();
	    void onSizeChanged(int widthPixel, int heightPixel, int iconType);
	    void onMove(int xPixel, int yPixel);
	    void onClick(View view);
	}
	
    void setLayoutParams(WindowManager.LayoutParams params);
    void onTouchEvent(View view, MotionEvent event);
    
    void updatePosition(View view, Point point);
    void updatePositionAnimated(View view, Point point);

    void setDragEnabled(boolean enabled);

    Rect getVisibleRect();
}
