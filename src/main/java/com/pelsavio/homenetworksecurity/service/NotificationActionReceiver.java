/*
 * Handles three broadcast actions. After boot it re-arms the stored local alarms. When a scheduled
 * alarm fires, it looks up that type's stored args, queues them as work for
 * JobNotificationService, and drops the stored entry. When a notification is clicked, it forwards
 * the intent to a static listener, or starts MainActivity when that call fails.
 */
package com.pelsavio.homenetworksecurity.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.homenetworksecurity.MainActivity;

public class NotificationActionReceiver extends BroadcastReceiver {

    final String TAG = "NotifyActionReceiver";

    /**
     * Static and null until a listener is registered; with none set, the click branch's call
     * throws and the catch launches MainActivity instead.
     */
    private static NotificationClickedListener notificationClickedListener;
    public interface NotificationClickedListener {
        void onNotificationClicked(Context mContext, Intent intent);
    }

    public static void setOnNotificationClickedListener(
            NotificationClickedListener listener) {
        notificationClickedListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "NotificationActionReceiver onReceive, action=" + action);

        switch (action) {
            case "android.intent.action.BOOT_COMPLETED":
                // Constructing the scheduler loads the stored notifications first, so reschedule
                // can re-arm them after a reboot has cleared all alarms.
                LocalNotificationScheduler scheduler = new LocalNotificationScheduler(context);
                scheduler.reschedule();
                break;
            case "com.pelsavio.homenetworksecurity.NOTIFICATION_ALARM_RECEIVED":
                //start work
                String type = intent.getStringExtra("type");
                if(type == null) {
                    Log.e(TAG, "[onReceive] Invalid type");
                    break;
                }
                Log.d(TAG, "[onReceive] notification type:" + type);

                LocalNotificationScheduler localScheduler = new LocalNotificationScheduler(context);
                Bundle bundle = localScheduler.getBundleFromType(type);
                if(bundle == null) {
                    Log.e(TAG, "[onReceive] create bundle failed");
                    break;
                }

                Log.d(TAG, "[onReceive] show notification by JobNotificationService");
                Intent work = new Intent();
                work.setAction("ACTION_NOTIFICATION_ALARM_RECEIVED");
                work.putExtras(bundle);
                // The bundle already carries a copy of the stored args, so clearing the entry
                // afterwards leaves the queued work intact; the alarm has already fired, so clear
                // is told not to cancel it.
                JobNotificationService.enqueueWork(context, work);
                localScheduler.clear(type, false);
                break;
            case "com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED":
                try {
                    notificationClickedListener.onNotificationClicked(context, intent);
                    Log.d(TAG, "Notification clicked callback sent");
                } catch (Exception e) {
                    //send notification clicked callback failed
                    Log.d(TAG, "send Notification clicked callback failed");

                    //start application directly
                    Log.d(TAG, "App was killed, start MainActivity directly");

                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver's
                    // context; the extras travel under the same launch key that MainActivity gets
                    // from notification taps.
                    context.startActivity(new Intent(context, MainActivity.class)
                            .setAction("android.intent.action.MAIN")
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", intent.getExtras()));
                }
                break;
        }
    }
}
