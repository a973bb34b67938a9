/*
 * Turns a text button into a 30-second countdown that starts on click and then restores the
 * original text and colour. A click during the countdown goes to the listener's onCountdownClick.
 * Any other click starts the countdown and then calls onClick. A Timer fires a task each second on
 * its own thread, and the task posts the text update to the current activity's UI thread. The
 * running flag, timer and start time are shared by the click handler, start, stop and that task.
 */
package com.tencent.ysdk.shell.libware.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.tencent.ysdk.shell.framework.AppContextHolder;
import com.tencent.ysdk.shell.YsdkLog;

import java.util.Timer;
import java.util.TimerTask;

public class CountdownButton extends TextView {

	// 有效文字的色值：蓝色
	private static final int enabledTextColor = Color
			.parseColor("#ff0080ff");

	// 无效文字的色值：浅蓝 opacity 45%
	private static final int disabledTextColor = Color
			.parseColor("#730080ff");
	private String originalText;// 按钮初始文字 
	private Timer timer;
	private CountdownTask task;
	private long startTime;
	private boolean running;
	private OnCountdownListener listener;

	public interface OnCountdownListener {
		void onCountdownClick(View v);// 在倒计时期间点击

		void onClick(View v);// 不在倒计时期间点击，随后开始倒计时
	}

	public void setOnCountdownListener(OnCountdownListener listener) {
		this.listener = listener;
	}

	public CountdownButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The text set at inflation is kept so each tick can append the remaining seconds to it.
		originalText = this.getText().toString();
		setTextColor(enabledTextColor);
		this.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (running) {
					if (listener != null) {
						listener.onCountdownClick(v);
					}
					return;
				}
				start();

				if (listener != null) {
					listener.onClick(v);
				}

			}

		});

	}
	
	public synchronized void reset() {
		
		stop();
		
		setEnabled(false);
		setTextColor(disabledTextColor);
		setText(originalText);
	}

	public synchronized void start() {
		running = true;
		// Cancelling the old timer and task first leaves only one countdown ticking when start is
		// called again.
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		timer = new Timer();
		startTime = System.currentTimeMillis();
		task = new CountdownTask();
		timer.schedule(task, 0, 1000);
		setTextColor(disabledTextColor);
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
		}
		if (task != null) {
			task.cancel();
		}
		running = false;
	}
	
	private class CountdownTask extends TimerTask {
		@Override
		public void run() {
			Activity activity = AppContextHolder.getInstance().getActivity();
			// With no live activity the tick is skipped, but the timer keeps firing.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					double interval = 30000d - (System.currentTimeMillis() - startTime);
					// Seconds are rounded up. 1200 ms after start, 30000 - 1200 = 28800 ms gives
					// 29, so an original text of "Send" reads "Send(29s)".
					int leftSecond = (int) Math.ceil(interval / 1000d);
					YsdkLog.debug("YSDK.Phone", "leaveSecond= " + leftSecond);
					setText(originalText + "(" + leftSecond + "s)");
					if (leftSecond > 0) {
						return;
					}
					if (timer != null) {
						timer.cancel();
						setText(originalText);
						setTextColor(enabledTextColor);
						running = false;
					}
				}
			});
		}
	}
}
