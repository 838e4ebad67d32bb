/*
 * Posts system notifications from queued work items of two kinds: remote pushes, whose extras
 * carry an "aps" JSON text and a numeric "type", and local alarms, whose extras carry a "payload"
 * JSON built by the scheduler. onHandleWork chooses the path by the intent's action. The push path
 * sets the launcher badge and picks a notification id, while the alarm path always uses id 1. Both
 * paths build a click PendingIntent that opens MainActivity with the original bundle, then hand
 * off to showNotification. That method registers the channel on Android O and later and posts the
 * notification.
 */
package com.pelsavio.homenetworksecurity.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.pelsavio.homenetworksecurity.MainActivity;
import com.pelsavio.homenetworksecurity.R;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class JobNotificationService extends JobIntentService {

    static final String TAG = "JobNotificationService";

    /**
     * Every work item for this service is enqueued under this one job id; JobIntentService expects
     * the same id for each enqueue of a given service class.
     */
    static final int JOB_ID = 1000;
    /**
     * Channel id used for every notification on Android O and later; showNotification registers
     * the channel under this id.
     */
    static final String OLD_CHANNEL_ID = "Normal";

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, JobNotificationService.class, JOB_ID, work);
    }
    @Override
    protected void onHandleWork(Intent intent) {
        String action = intent.getAction();
        Bundle bundle = intent.getExtras();
        Log.d(TAG, "onHandleWork, action:" + action);
        Log.d(TAG, "onHandleWork, intent:" + intent + ", bundle:" + bundle);

        // Both branches read their input from the extras, so work without an action or extras is
        // dropped.
        if (action == null || bundle == null) {
            return;
        }

        switch (action) {
            case "ACTION_NOTIFICATION_RECEIVED":
                createNotification(bundle);
                break;
            // Alarm work carries the scheduler's bundle, whose "payload" string holds the stored
            // JSON for one scheduled type and must provide "type" and "message".
            case "ACTION_NOTIFICATION_ALARM_RECEIVED":
                String payload = bundle.getString("payload");
                if (payload == null) {
                    Log.e(TAG, "onStartCommand invalid payload");
                    break;
                }
                try {
                    JSONObject JsonNotification = new JSONObject(bundle.getString("payload"));
                    String type = JsonNotification.getString("type");
                    if (type == null) {
                        Log.e(TAG, "onStartCommand invalid notification type");
                        break;
                    }
                    String message = JsonNotification.getString("message");
                    if(message == null) {
                        Log.e(TAG, "onStartCommand invalid message");
                        break;
                    }
                    showLocalNotification(bundle, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Work complete!");
    }

    /**
     * Sets the launcher icon badge count through ShortcutBadger, using the "badge" value from a
     * push payload.
     */
    private void setNotificationBadge(int numBadges) {
        Context context = getApplicationContext();
        ShortcutBadger.applyCount(context, numBadges);
    }

    private void showLocalNotification(Bundle bundle, String message) {
        Log.d(TAG, "showLocalNotification");

        Intent intent = new Intent()
                .setAction("com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED")
                .setClass(getApplicationContext(), MainActivity.class)
                .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", bundle);
        // The notification id is the request code, so each shown notification keeps its own click
        // extras. FLAG_IMMUTABLE gives the explicit mutability that newer Android versions demand.
        PendingIntent contentIntent = PendingIntent.getActivity(
                getApplicationContext(),
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String appName = getString(R.string.app_name);
        // Local notifications use id 1 and number 0, so each one replaces whatever is shown under
        // id 1, including pushes whose type is not 302.
        showNotification(1, appName, message, contentIntent, 0);
    }

    private void showNotification(int notificationId, String subject, String message, PendingIntent contentIntent, int notificationNumber) {
        Log.d(TAG, "[showNotification] start showNotification()! subject:" + subject + ", message: " + message);
        if(message.length() == 0) {
            Log.d(TAG, "nothing need to send push notification");
            return;
        }

        // With no click action supplied, tapping falls back to a plain launch of MainActivity with
        // request code 0.
        if(contentIntent == null) {
            contentIntent = PendingIntent.getActivity(
                    this,
                    0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
        }

        try {
            NotificationManager systemService =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Log.d(TAG, "[showNotification] building notification...");
            NotificationCompat.Builder builder;
            // Channels exist from Android O (API 26); older versions build without a channel id.
            Boolean channelSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
            if (channelSupported) {
                builder = new NotificationCompat.Builder(this, OLD_CHANNEL_ID);
            }
            else {
                builder = new NotificationCompat.Builder(this);
            }
            builder.setTicker(message)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ico_notifi_diamond)
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setNumber(notificationNumber)
                    .setColor(ContextCompat.getColor(this, R.color.scarlet));

            if(subject != null) {
                builder.setContentTitle(subject);
            }

            // The channel is registered before each notify; re-creating an existing channel id
            // does not override the importance or other settings the user has changed.
            if (channelSupported) {
                String channelName = getString(R.string.channel_name);
                NotificationChannel channel = new NotificationChannel(OLD_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription("");
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(true);
                channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                systemService.createNotificationChannel(channel);
            }

            systemService.notify(notificationId, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Push path: the extras must hold "aps" as JSON text and "type" as integer text. Example: aps
     * {"badge":3,"alert":{"title":"Hi","body":"Door"}} with type "302" sets the badge to 3 and
     * posts id 302, titled Hi, body Door, number 3.
     */
    private void createNotification(Bundle bundle) {

        if(bundle == null) {
            Log.e(TAG, "bundle is null");
            return;
        }

        String body = bundle.getString("aps");
        if(body == null) {
            Log.e(TAG, "createNotification, aps is null");
            return;
        }

        String type = bundle.getString("type");
        if(type == null) {
            Log.e(TAG, "createNotification, type is null");
            return;
        }

        // if type is not 302, use 1 as notification id
        int notificationId = (Integer.valueOf(type) != 302) ? 1 : Integer.valueOf(type);
        try {
            JSONObject aps = new JSONObject(body);
            int badge = aps.getInt("badge");
            JSONObject alert = aps.getJSONObject("alert");
            String title = null;
            // The title is optional; if it stays null, showNotification posts without a content
            // title.
            if(!alert.isNull("title")) {
                title = alert.getString("title");
            }
            // From here on, body holds the alert text rather than the raw aps JSON.
            body = alert.getString("body");

            if(body == null) {
                Log.e(TAG, "createNotification invalid title or body");
                return;
            }
            Intent intent = new Intent()
                    .setAction("com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED")
                    .setClass(getApplicationContext(), MainActivity.class)
                    .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", bundle);
            // Using the notification id as the request code keeps separate click intents for 302
            // and for all other types; FLAG_UPDATE_CURRENT loads the newest extras into a reused
            // code.
            PendingIntent contentIntent = PendingIntent.getActivity(
                    getApplicationContext(),
                    notificationId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // set the badge
            setNotificationBadge(badge);
            showNotification(notificationId, title, body, contentIntent, badge);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
