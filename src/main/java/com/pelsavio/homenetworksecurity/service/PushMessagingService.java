/*
 * Copies each FCM message's data pairs into a Bundle and queues them for JobNotificationService as
 * extras of an ACTION_NOTIFICATION_RECEIVED intent.
 */
package com.pelsavio.homenetworksecurity.service;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM pushes; each message's data goes to JobNotificationService as string extras.
 */
public class PushMessagingService extends FirebaseMessagingService {
    private static final String TAG = "PushMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        Log.d(TAG, "onMessageReceived data:" + bundle);
        // The work is queued rather than run here, and each value arrives as a string extra under
        // its data key.
        JobNotificationService.enqueueWork(this,
                new Intent("ACTION_NOTIFICATION_RECEIVED").putExtras(bundle));
    }
}
