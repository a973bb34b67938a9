/*
 * Runs Call tasks through a bounded queue and a two-thread pool. put() enqueues a call; if the
 * queue rejects it, the call's task callback gets code 1 with a JSON object naming the domain.
 * start() launches one consumer thread that blocks on the queue and submits each call to the pool.
 * The consumer stops when stop() has set status 5, then shuts the pool down. mStatus is 0 when
 * idle, 2 while the consumer runs and 5 after stop.
 */
package com.netease.ntunisdk.httpdns.dispatcher;

import android.util.Log;

import com.netease.ntunisdk.httpdns.Call;
import com.netease.ntunisdk.httpdns.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class Dispatcher {
	private static final String TAG = "Dispatcher";
	private static Dispatcher sDispatcher = null;
	/**
	 * Capacity 50. add() throws IllegalStateException when the queue is full instead of blocking,
	 * which sends put() into its catch branch.
	 */
	private BlockingQueue<Call> mCallQueue = new LinkedBlockingQueue<>(50);
	// 0: 空闲, 2: 运行中, 5: 停止
	private int mStatus = 0;
	private ExecutorService mExs = null;

	private Dispatcher() {
	}

	public static Dispatcher getInstance() {
		if (sDispatcher == null) {
			sDispatcher = new Dispatcher();
		}
		return sDispatcher;
	}
	
	public void put(Call call) {
		LogUtil.i(TAG + " [add]");
		if (null != mCallQueue && null != call) {
			LogUtil.i(TAG + " [add] call");
			try {
				mCallQueue.add(call);
			} catch(Exception e) {
				LogUtil.i(TAG + " [add] Exception1=" + e.toString());
				e.printStackTrace();
				JSONObject resultObj = new JSONObject();
				try {
					resultObj.put("domain", call.getmParentTask().getmDomain());
				} catch (Exception e2) {
					LogUtil.i(TAG + " [add] Exception2=" + e2.toString());
				}
				// Rejection is reported as result code 1; the object holds only the domain, or
				// nothing if reading it threw.
				call.getmParentTask().getmCallBack().onResult(1, resultObj);
			}
		} else {
			LogUtil.i(TAG + " [add] mCallQueue is null");
		}
	}

	public void start() {
		LogUtil.i(TAG + " [start] mStatus=" + mStatus);
		// A second start() while running is ignored. After a shutdown, mExs is null again, so a
		// new pool is created here.
		if (mStatus == 2) {
			LogUtil.i(TAG + " [start] 线程池正在进行中");
			return;
		} else if (mExs == null) {
			mExs = Executors.newFixedThreadPool(2);
		}

		mStatus = 2;

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (null != mCallQueue) {
						// take() blocks while empty, so stop() takes effect only when the next
						// call arrives; that call is not submitted and the loop ends.
						Call call = mCallQueue.take();
						if (call != null && mStatus != 5) {
							mExs.submit(call);
							LogUtil.i(TAG + " [start] set timeout=" + call.getmParentTask().getmTimeout());
						} else {
							break;
						}
					}
				} catch (Exception e) {
					LogUtil.i(TAG + " [start] Exception=" + e.toString());
					e.printStackTrace();
				}
				
				if (mExs != null) {
					if (!mExs.isShutdown()) {
						// shutdown() lets already-submitted calls finish but accepts no new ones.
						// mStatus stays 5 until reset().
						mExs.shutdown();
						mExs = null;
					}
				}
			}
		});
		thread.setName("httpdns dispacher");
		thread.start();
	}

	/**
	 * Only returns the status to idle; start() must still be called to relaunch the consumer.
	 */
	public void reset() {
		Log.i(TAG, "恢复默认状态");
		mStatus = 0;
	};
	
	public void stop() {
		mStatus = 5;
	}
	
	public int getStatus() {
		return mStatus;
	}
}
