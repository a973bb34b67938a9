/*
 * Runs a floating web view layered over the game activity's window. Navigation icons follow the
 * page history, JavaScript and new URLs are sent into the page on the UI thread, and images are
 * downloaded and saved on a worker thread, with the outcome reported back through a JavaScript
 * callback. When the screen shape changes, the overlay's WindowManager layout is rebuilt. All of
 * this reads the shared wvParams configuration and writes the cached root-view layout params.
 * One-shot flags make the first drag sizing in each orientation different from later passes.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.entity.WebviewUpdateState;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.ResIdReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NgWebviewProxy2 {

	private static String TAG = "UniSDK NgWebviewProxy2";

	private Activity mGameContext;
	private UniWebView uniWv;
	private FrameLayout mUniWvRootView;
	private ImageView rBack;
	private ImageView rForward;
	private ImageView tBack;
	private ImageView tForward;
	private WebviewParams wvParams;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Cache of the overlay's window params; each handler re-reads it from mUniWvRootView, edits
	 * it, then pushes it back with updateViewLayout.
	 */
	WindowManager.LayoutParams mUniWvRootViewLayoutParams = null;
	private ImageView mNgwebviewClose;
	private boolean isCloseBlackBorderOfMultiWindow = false;
	/**
	 * Picks the size and origin the rotate handlers use: NO_UPDATE means the original wvParams
	 * values, UPDATE_OF_NO_FULLSCREEN means the updateSize and updateLocation fields.
	 */
	private WebviewUpdateState mWebviewUpdateState = WebviewUpdateState.NO_UPDATE;
	/**
	 * When true, both rotate handlers stop right after clearing padding, so a full-screen window
	 * is never resized or moved.
	 */
	private boolean isRealFullScreen = false;
	private int updateLocationX = 0;
	private int updateLocationY = 0;
	private int updateSizeWidth = 0;
	private int updateSizeHeight = 0;
	/**
	 * Set in the portrait branch for draggable windows; once true, the landscape branch shows the
	 * right bar and skips the drag sizing.
	 */
	private boolean isDraggableFullScreen = false;
	private boolean isSetFirstLandscapeDragSize = true;
	private boolean isSetFirstPortraitDragSize = true;

	/**
	 * The icons are found lazily in the activity's view tree by resource name, and both the right
	 * (r_) and top (t_) bars are always set together. For each bar, one drawable is used when
	 * navigation is possible and the other when it is not. In RTL mode the roles swap, so
	 * canGoBack lights the icons in the forward slot and canGoForward those in the back slot.
	 */
	public void refreshNavigationBar() {
		NgWebviewLog.d(TAG, "refresh navigationBar status...");
		if (rForward == null) {
			rForward = mGameContext.findViewById(ResIdReader.getId(mGameContext, "r_forward"));
		}
		if (rBack == null) {
			rBack = mGameContext.findViewById(ResIdReader.getId(mGameContext, "r_back"));
		}
		if (tForward == null) {
			tForward = mGameContext.findViewById(ResIdReader.getId(mGameContext, "t_forward"));
		}
		if (tBack == null) {
			tBack = mGameContext.findViewById(ResIdReader.getId(mGameContext, "t_back"));
		}
		// The icon lookup above still runs when there is no web view; only the state update is
		// skipped.
		if (uniWv == null) {
			return;
		}
		NgWebviewLog.d(TAG, "isCanGoBack : " + uniWv.canGoBack());
		NgWebviewLog.d(TAG, "isCanGoForward : " + uniWv.canGoForward());

		if (uniWv.canGoBack()) {
			if (wvParams.isEnableRtl()) {
				tForward.setImageResource(R.drawable.ng_wv_p_q_s);
				rForward.setImageResource(R.drawable.ng_wv_p_q_s);
			} else {
				tBack.setImageResource(R.drawable.ng_wv_p_b_s);
				rBack.setImageResource(R.drawable.ng_wv_p_b_s);
			}
		} else {
			if (wvParams.isEnableRtl()) {
				tForward.setImageResource(R.drawable.ng_wv_p_q_d);
				rForward.setImageResource(R.drawable.ng_wv_p_q_d);
			} else {
				tBack.setImageResource(R.drawable.ng_wv_p_b_d);
				rBack.setImageResource(R.drawable.ng_wv_p_b_d);
			}
		}
		if (uniWv.canGoForward()) {
			if (wvParams.isEnableRtl()) {
				tBack.setImageResource(R.drawable.ng_wv_p_b_s);
				rBack.setImageResource(R.drawable.ng_wv_p_b_s);
			} else {
				tForward.setImageResource(R.drawable.ng_wv_p_q_s);
				rForward.setImageResource(R.drawable.ng_wv_p_q_s);
			}
		} else {
			if (wvParams.isEnableRtl()) {
				tBack.setImageResource(R.drawable.ng_wv_p_b_d);
				rBack.setImageResource(R.drawable.ng_wv_p_b_d);
			} else {
				tForward.setImageResource(R.drawable.ng_wv_p_q_d);
				rForward.setImageResource(R.drawable.ng_wv_p_q_d);
			}
		}
	}

	/**
	 * Only acts when gmbridge is enabled. JSONObject.quote turns data into a quoted JS string
	 * literal, so callbackName onPay with data {"x":1} becomes javascript:typeof onPay !==
	 * 'undefined' && onPay("{\"x\":1}"). The typeof guard keeps a page without that function from
	 * throwing.
	 */
	public void jsCallbackOfGmbridge(String data, String callbackName) {
		if (uniWv != null && wvParams.isGmbridge()) {
			String jsCallback = String.format("javascript:typeof %s !== 'undefined' && %s(%s)", callbackName, callbackName, JSONObject.quote(data));
			NgWebviewLog.d(TAG, "call js  :  %s", jsCallback);
			// KITKAT (API 19) is the first level with evaluateJavascript; below it the javascript:
			// URL goes through loadUrl. Inside evaluateJavascript the prefix parses as a JS
			// statement label, so one string serves both paths.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				uniWv.evaluateJavascript(jsCallback, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String value) {

					}
				});
			} else {
				uniWv.loadUrl(jsCallback);
			}
		}
	}

	/**
	 * Posted to the UI thread because it is called from saveWebImg's worker thread. Both arguments
	 * are quoted as JS string literals before being joined with ", " and handed to the
	 * two-argument evaluateJavascript overload.
	 */
	public void onJsCallback(final String identifier, final String respJSONString) {
		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uniWv.evaluateJavascript("window.UniSDKNativeCallback", JSONObject.quote(identifier) + ", " + JSONObject.quote(respJSONString));
			}
		});
	}

	/**
	 * Here API 19 itself goes through loadUrl (<= KITKAT), unlike jsCallbackOfGmbridge, which uses
	 * evaluateJavascript from API 19 up; the returned value is only logged.
	 */
	public void onExecuteJsText(final String jsText) {
		NgWebviewLog.i(TAG, "onLoadNewUrl jsText: " + jsText);
		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
					uniWv.loadUrl("javascript:" + jsText);
				} else {
					uniWv.evaluateJavascript(jsText, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							NgWebviewLog.i(TAG, "onExecuteJsText onReceiveValue: " + value);
						}
					});
				}
			}
		});
	}

	public void onLoadNewUrl(final String url) {
		NgWebviewLog.i(TAG, "onLoadNewUrl url: " + url);
		mGameContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (uniWv != null) {
					uniWv.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Network and disk work run on a new thread, never the UI thread. When isShare is false
	 * nothing is downloaded and the page receives {"result":"failed"}. Otherwise the reply is
	 * success only if saveImageToPhotos returned a non-empty path.
	 */
	private void saveWebImg(final String identifier, final String url, final boolean isShare) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = "failed";
				if (isShare) {
					Bitmap remoteBitmap = getRemoteBitmap(url);
					String imgPath = saveImageToPhotos(mGameContext, remoteBitmap);
					if (!TextUtils.isEmpty(imgPath)) {
						result = "success";
					}
				}
				JSONObject respObj = new JSONObject();
				try {
					respObj.put("result", result);
					onJsCallback(identifier, respObj.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Returns the saved file's path, or null when the bitmap is null or the write throws. The
	 * folder is made with mkdir, which creates one level, under the public DCIM directory. The
	 * file is named from the millisecond clock plus .jpg and compressed as JPEG at quality 100.
	 */
	private String saveImageToPhotos(Context context, Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		File appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview");
		if (!appDir.exists()) {
			boolean success = appDir.mkdir();
			NgWebviewLog.d(TAG, "appDir.mkdir(): " + success);
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		File imageFile = new File(appDir, fileName);

		try {
			FileOutputStream fos = new FileOutputStream(imageFile);
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// The media-scanner broadcast makes the new JPEG appear in the gallery. A write that threw
		// returns null above, so a path means the image was written.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(imageFile);
		intent.setData(uri);
		context.sendBroadcast(intent);
		return imageFile.getPath();

	}

	/**
	 * Returns null on a malformed URL or an I/O error, and also whenever BitmapFactory cannot
	 * decode the response body; callers treat null as failure.
	 */
	private Bitmap getRemoteBitmap(String src) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(src);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream ins = con.getInputStream();
			bitmap = BitmapFactory.decodeStream(ins);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * The cast requires the button's parent to be a FrameLayout. Size and top/left margins come
	 * from wvParams, so the margins act as the button's origin inside the overlay. The click
	 * listener is attached even when the button is GONE.
	 */
	private void initNgwebviewCloseBtn() {
		mNgwebviewClose = mUniWvRootView.findViewById(ResIdReader.getId(mGameContext, "ngwebview_close"));
		if (wvParams.isCloseButtonVisible()) {
			FrameLayout.LayoutParams ngwebviewParams = (FrameLayout.LayoutParams) mNgwebviewClose.getLayoutParams();
			ngwebviewParams.width = wvParams.getCloseBtnWidth();
			ngwebviewParams.height = wvParams.getCloseBtnHeight();
			ngwebviewParams.setMargins(wvParams.getCloseBtnOriginX(), wvParams.getCloseBtnOriginY(), 0, 0);
			mNgwebviewClose.setLayoutParams(ngwebviewParams);
			mNgwebviewClose.setVisibility(View.VISIBLE);
		} else {
			mNgwebviewClose.setVisibility(View.GONE);
		}
		mNgwebviewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeWebview("button");
			}
		});
	}

	/**
	 * Resets padding, then keeps a fixed-size window's proportions when the screen turns
	 * landscape. The default layout (survey without explicit XY, or origin at one tenth of the
	 * screen) is centered. Otherwise a portrait-shaped size has its origin and dimensions swapped:
	 * a 600x1000 window at (50,200) becomes 1000x600 at (200,50). TOP|START gravity makes x and y
	 * offsets from the top-left corner. If no swap condition holds, the current x, y and size are
	 * kept.
	 */
	private void handleNoFullScreenRotateOfLandscape() {
		NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfLandscape...");
		mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
		mUniWvRootView.setPadding(0, 0, 0, 0);
		if (isRealFullScreen) {
			return;
		}
		if ((wvParams.isSurvey() && !wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)) {
			NgWebviewLog.d(TAG, "Centered by default");
			mUniWvRootViewLayoutParams.gravity = Gravity.CENTER;
		} else {
			NgWebviewLog.d(TAG, "Centered by game");
			if ((WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) && (wvParams.getWidth() < wvParams.getHeight())) {
				mUniWvRootViewLayoutParams.x = wvParams.getOriginY();
				mUniWvRootViewLayoutParams.y = wvParams.getOriginX();
			}
			if ((WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) && (updateSizeWidth < updateSizeHeight)) {
				mUniWvRootViewLayoutParams.x = updateLocationY;
				mUniWvRootViewLayoutParams.y = updateLocationX;
			}
			mUniWvRootViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
		}

		if ((WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) && (wvParams.getWidth() < wvParams.getHeight())) {
			mUniWvRootViewLayoutParams.width = wvParams.getHeight();
			mUniWvRootViewLayoutParams.height = wvParams.getWidth();
		}
		if ((WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) && (updateSizeWidth < updateSizeHeight)) {
			mUniWvRootViewLayoutParams.width = updateSizeHeight;
			mUniWvRootViewLayoutParams.height = updateSizeWidth;
		}
		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
	}

	/**
	 * Mirror of the landscape handler: the swap happens only when the stored size is
	 * landscape-shaped (width > height), so the window keeps its proportions after turning
	 * portrait.
	 */
	private void handleNoFullScreenRotateOfPortrait() {
		NgWebviewLog.d(TAG, "handleNoFullScreenRotateOfPortrait...");
		mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
		mUniWvRootView.setPadding(0, 0, 0, 0);
		if (isRealFullScreen) {
			return;
		}
		if ((wvParams.isSurvey() && !wvParams.isSetSurveyXY()) || (wvParams.getOriginY() == mScreenHeight / 10 && wvParams.getOriginX() == mScreenWidth / 10)) {
			NgWebviewLog.d(TAG, "Centered by default");
			mUniWvRootViewLayoutParams.gravity = Gravity.CENTER;
		} else {
			NgWebviewLog.d(TAG, "Centered by game");
			if ((WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) && (wvParams.getWidth() > wvParams.getHeight())) {
				mUniWvRootViewLayoutParams.x = wvParams.getOriginY();
				mUniWvRootViewLayoutParams.y = wvParams.getOriginX();
			}
			if ((WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) && (updateSizeWidth > updateSizeHeight)) {
				mUniWvRootViewLayoutParams.x = updateLocationY;
				mUniWvRootViewLayoutParams.y = updateLocationX;
			}
			mUniWvRootViewLayoutParams.gravity = Gravity.TOP | Gravity.START;
		}

		if ((WebviewUpdateState.NO_UPDATE.equals(mWebviewUpdateState)) && (wvParams.getWidth() > wvParams.getHeight())) {
			mUniWvRootViewLayoutParams.width = wvParams.getHeight();
			mUniWvRootViewLayoutParams.height = wvParams.getWidth();
		}
		if ((WebviewUpdateState.UPDATE_OF_NO_FULLSCREEN.equals(mWebviewUpdateState)) && (updateSizeWidth > updateSizeHeight)) {
			mUniWvRootViewLayoutParams.width = updateSizeHeight;
			mUniWvRootViewLayoutParams.height = updateSizeWidth;
		}
		mGameContext.getWindowManager().updateViewLayout(mUniWvRootView, mUniWvRootViewLayoutParams);
	}

	/**
	 * Dispatches layout work by the current screen shape, with landscape meaning mScreenWidth >
	 * mScreenHeight. Only fixed-size, non-draggable windows without isCloseHorAndVerAdaptable get
	 * the rotate handlers.
	 */
	private void handleProblemDeviceOrMulator() {
		UniSdkUtils.d(TAG, "handleProblemDeviceOrMulator...");
		if (mScreenWidth > mScreenHeight) {
			//LANDSCAPE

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

			// Runs once per instance in landscape. With no configured size, a draggable window
			// defaults to 33% of the width by height minus 20: a 2400x1080 screen gives 792x1060.
			// For x, Left or empty floating gives 50 and Right gives 2400-792-50=1558, each only
			// when originX is 0; otherwise originX is used. If only one of width or height is
			// zero, neither sizing branch runs.
			if (isSetFirstLandscapeDragSize) {
				if (wvParams.isDraggable() && !isDraggableFullScreen) {
					mUniWvRootViewLayoutParams = (WindowManager.LayoutParams) mUniWvRootView.getLayoutParams();
					if (wvParams.getWidth() == 0 && wvParams.getHeight() == 0) {
						NgWebviewLog.d(TAG, "Drag mode default size");
						updateNavigationSizeAndLocation((int) (mScreenWidth * 0.33), mScreenHeight - 20);

						mUniWvRootViewLayoutParams.width = (int) (mScreenWidth * 0.33);
						mUniWvRootViewLayoutParams.height = mScreenHeight - 20;
						mUniWvRootViewLayoutParams.gravity = (Gravity.TOP | Gravity.START);
						NgWebviewLog.d(TAG, "width: " + mUniWvRootViewLayoutParams.width);
						NgWebviewLog.d(TAG, "height: " + mUniWvRootViewLayoutParams.height);

						if (("Left".equals(wvParams.getFloating()) || TextUtils.isEmpty(wvParams.getFloating())) && wvParams.getOriginX() == 0) {
							mUniWvRootViewLayoutParams.x = 50;
						} else if ("Right".equals(wvParams.getFloating()) && wvParams.getOriginX() == 0) {
							mUniWvRootViewLayoutParams.x = mScreenWidth - mUniWvRootViewLayoutParams.width - 50;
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
				// Cleared even when no draggable branch ran, so later landscape rotations never
				// redo the first sizing.
				isSetFirstLandscapeDragSize = false;
			}
		} else {
			//PORTRAIT

			if (isRealFullScreen && !wvParams.isSurvey() && !isCloseBlackBorderOfMultiWindow) {
				showTopBlackBorder();
			}

			if ((wvParams.getWidth() != 0 || wvParams.getHeight() != 0) && !wvParams.isCloseHorAndVerAdaptable() && !wvParams.isDraggable()) {
				handleNoFullScreenRotateOfPortrait();
			}

			if (wvParams.isNavigationBarVisible()) {
				showBottomNavigationBar();
			}

			// A draggable window entering portrait becomes full screen. The first time, only the
			// navigation is sized to the whole screen; later passes call updateSizeAndLocation
			// with the strings shown.
			if (wvParams.isDraggable() && !isDraggableFullScreen) {
				isDraggableFullScreen = true;
				if (!isSetFirstPortraitDragSize) {
					updateSizeAndLocation("0,0", "9999,9999");
				} else {
					updateNavigationSizeAndLocation(mScreenWidth, mScreenHeight);
				}
			}
		}
	}
}
