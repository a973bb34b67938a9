/*
 * Handles push-client callbacks. A new device token is only logged. Each incoming notification is
 * logged, force-show-on-front is enabled, and the notification is then handed to the base
 * receiver.
 */
package net.galderex.wot.blitz.ntunisdk;

import android.content.Context;

import com.dava.engine.DavaLog;
import com.netease.push.utils.NotifyMessage;
import com.netease.pushclient.PushClientReceiver;

public class NGPushClientReceiverImpl extends PushClientReceiver {
	/**
	 * Built from the simple class name, giving NGPush_NGPushClientReceiverImpl.
	 */
	public static final String TAG = "NGPush_" + NGPushClientReceiverImpl.class.getSimpleName();

	/**
	 * 推送客户端获得新 Token 的回调
	 * 
	 * @param context
	 *            注册成功时的上下文
	 * @param token
	 *            本设备的 Token
	 * */
	@Override
	public void onGetNewToken(Context context, String token) {
		DavaLog.i(TAG, "onGetNewToken");
	}

	/**
	 * 推送客户端收到消息时的回调
	 * 
	 * @param notifyMessage
	 *            推送的消息参数，内含标题和内容
	 * */
	@Override
	public void onReceiveNotifyMessage(Context context, NotifyMessage notifyMessage) {
		DavaLog.i(TAG, "onReceiveNotifyMessage");
		DavaLog.d(TAG, "notifyMessage=" + notifyMessage);
		// 开启"应用程序进入前台时是否显示推送消息"
		setForceShowMsgOnFront(true);
		// Called after the flag is set, so the base handling runs with it already enabled.
		super.onReceiveNotifyMessage(context, notifyMessage);
	}
}
