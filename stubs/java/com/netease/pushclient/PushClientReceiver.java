// Small working replacement of the NetEase push client (there is no push server here): the app's
// receiver. A push message arriving as a broadcast becomes a NotifyMessage, shown as a
// notification unless the app is in front (and setForceShowMsgOnFront(true) was not called).
package com.netease.pushclient;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.netease.push.utils.NotifyMessage;

import java.util.List;

public abstract class PushClientReceiver extends BroadcastReceiver {
    private static final String CHANNEL_ID = "ngpush";
    private boolean forceShowMsgOnFront = false;

    public abstract void onGetNewToken(Context context, String token);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onGetNewToken(context, intent.getStringExtra(PushManager.EXTRA_TOKEN));
        } else if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
            onReceiveNotifyMessage(context, new NotifyMessage(intent.getStringExtra(PushManager.EXTRA_ID),
                    intent.getStringExtra(PushManager.EXTRA_TITLE), intent.getStringExtra(PushManager.EXTRA_MSG)));
        }
    }

    public void setForceShowMsgOnFront(boolean force) {
        forceShowMsgOnFront = force;
    }

    public void onReceiveNotifyMessage(Context context, NotifyMessage message) {
        if (isAppInFront(context) && !forceShowMsgOnFront) {
            Log.i(PushManager.TAG, "app in front, not shown: " + message);
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        open.putExtra(PushManager.EXTRA_CLICKED_ID, message.getId());
        int id = message.getId().hashCode();
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getMsg())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
        manager.notify(id, notification);
    }

    private static boolean isAppInFront(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo p : processes == null ? List.<ActivityManager.RunningAppProcessInfo>of() : processes) {
            if (p.processName.equals(context.getPackageName())) {
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}
