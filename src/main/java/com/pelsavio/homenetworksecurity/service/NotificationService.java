/*
 * Turns incoming push extras and fired local alarms into system notifications and routes taps on
 * them back to the app. Push extras carry an "aps" JSON with title, body and badge; alarm work
 * carries a "payload" JSON built by createNotificationJSON and stored through
 * NotificationScheduler. Each notification gets a PendingIntent that restarts this service with
 * the click action and the original extras, and onStartCommand then either broadcasts them to
 * receivers registered on this service or opens MainActivity. Bound clients reach the instance
 * through LocalBinder to schedule or cancel local notifications.
 */
package com.pelsavio.homenetworksecurity.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.pelsavio.homenetworksecurity.MainActivity;
import com.pelsavio.homenetworksecurity.R;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationService extends Service {
    private static final String TAG = "NotificationService";

    /**
     * Filled by this service's registerReceiver override; its size decides in onStartCommand
     * whether a click is broadcast or MainActivity is launched.
     */
    private List<BroadcastReceiver> mReceivers = new ArrayList<>();
    /**
     * Created lazily, with the application context, by the scheduling methods.
     */
    private NotificationScheduler mScheduler = null;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        Bundle bundle = intent.getExtras();

        Log.d(TAG, "onStartCommand intent:" + intent + ", bundle:" + bundle);
        Log.d(TAG, "onStartCommand action:" + action);

        if (action != null && bundle != null) {
            switch (action) {
                case "ACTION_NOTIFICATION_RECEIVED":
                    showNotification(bundle);
                    break;

                case "com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED":
                    // The extras are the bundle the notification was built from, so listeners and
                    // MainActivity see the original push or alarm data.
                    if (mReceivers.size() > 0) {
                        Log.d(TAG, "onStartCommand has receiver, send broadcast");
                        Intent broadcast = new Intent("com.pelsavio.homenetworksecurity.NOTIFICATION_CLICKED").putExtras(bundle);
                        sendBroadcast(broadcast);
                    } else {
                        Log.d(TAG, "onStartCommand has no receiver, launch activity");
                        //The activity isn't running, lets start it
                        startActivity(new Intent(this, MainActivity.class)
                                .setAction(Intent.ACTION_MAIN)
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .putExtra("LAUNCH_KEY_NOTIFICATION_EXTRAS", bundle));
                    }
                    break;
                // The payload is the stored scheduler entry; getString throws JSONException when
                // "type" or "message" is missing, and the catch then skips the notification.
                case "ACTION_NOTIFICATION_ALARM_RECEIVED":
                    String payload = bundle.getString("payload");
                    if (payload == null) {
                        Log.e(TAG, "onStartCommand invalid payload");
                        break;
                    }

                    try {
                        JSONObject json = new JSONObject(bundle.getString("payload"));
                        if (json.getString("type") == null) {
                            Log.e(TAG, "onStartCommand invalid notification type");
                            break;
                        }

                        String message = json.getString("message");
                        if (message == null) {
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

        return START_NOT_STICKY;
    }

    /**
     * message must be non-null; an empty one shows nothing, and a null pIntent is replaced by one
     * opening MainActivity. Posting under an ID already shown replaces that notification, so the
     * ID decides which notifications coexist. Below API 11 nothing is posted.
     */
    public void showNotification(int notificationID, String subject, String message, PendingIntent pIntent) {
        Log.d(TAG, "[showNotification] start showNotification()! subject:" + subject + ", message: " + message);
        Notification.Builder builder;
        Intent intent;
        NotificationManager notificationManager;
        Notification notification;

        if (message.length() == 0) {
            Log.d(TAG, "nothing need to send push notification");
            return;
        }

        if (pIntent == null) {
            intent = new Intent(this, MainActivity.class);
            pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new Notification.Builder(this)
                    .setTicker(message)
                    .setContentTitle(subject)
                    .setContentText(message)
                    .setContentIntent(pIntent)
                    .setSmallIcon(R.drawable.ico_notifi_diamond)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setAutoCancel(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Lets a long message expand beyond one line.
                Notification.BigTextStyle style = new Notification.BigTextStyle().bigText(message);
                builder.setStyle(style);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(ContextCompat.getColor(this, R.color.scarlet));
            }

            notification = builder.build();
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notificationID, notification);
        }
    }

    /**
     * Expects "aps" and a numeric "type" in extras; aps must hold alert.title, alert.body and an
     * integer badge, and any parse error or missing key ends in the catch with nothing shown.
     */
    public void showNotification(Bundle extras) {
        if (extras == null) {
            return;
        }

        String aps = extras.getString("aps");
        if (aps == null) {
            Log.e(TAG, "showNotification invalid aps");
            return;
        }

        String type = extras.getString("type");
        if (type == null) {
            Log.e(TAG, "showNotification invalid type");
            return;
        }

        // type must parse as an integer. Type 302 keeps ID 302 and every other type maps to 1, so
        // types "1" and "5" replace each other, and alarm notifications share ID 1 as well.
        int notificationId = (Integer.valueOf(type) != 302 ? 1 : Integer.valueOf(type));
        try {
            JSONObject json = new JSONObject(aps);
            JSONObject alert = null;
            String title;
            String body;
            int badgeCount;
            alert = json.getJSONObject("alert");
            title = alert.getString("title");
            body = alert.getString("body");
            badgeCount = json.getInt("badge");

            Log.d(TAG, "Parse aps:" + alert.toString() + " , badge:" + badgeCount);
            if (title == null || body == null) {
                Log.e(TAG, "showNotification invalid title or body");
                return;
            }

            Intent intent = new Intent("com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED", null, this, NotificationService.class);
            intent.putExtras(extras);

            // The badge is applied before posting, so it changes even if the body turns out empty.
            setNotificationBadge(badgeCount);
            // The notification ID is the request code, so each shown notification keeps its own
            // PendingIntent and extras; FLAG_UPDATE_CURRENT refreshes those of the one it replaces.
            PendingIntent pIntent = PendingIntent.getService(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            showNotification(notificationId, title, body, pIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always uses ID 1 and request code 1, so a newer alarm notification replaces the previous one
     * along with its click extras; the title is the app name.
     */
    public void showLocalNotification(Bundle bundle, String message) {
        Intent intent = new Intent("com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED", null, this, NotificationService.class);
        intent.putExtras(bundle);

        PendingIntent pIntent = PendingIntent.getService(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        showNotification(1, getString(R.string.app_name), message, pIntent);
    }

    /**
     * Posts to the activity's UI thread, where the Toast is created; the catch logs failures such
     * as a null activity.
     */
    public void showToast(final Activity currentActivity, final String message) {
        Log.d(TAG, "send toast to user : " + message);

        try {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(currentActivity.getApplicationContext(),
                            message,
                            Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "can not resolve activity : " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        Log.d(TAG, "registerReceiver");
        mReceivers.add(receiver);
        return super.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        Log.d(TAG, "unregisterReceiver");
        // Removed from the list first; super still throws if the receiver was never registered.
        mReceivers.remove(receiver);
        super.unregisterReceiver(receiver);
    }

    /**
     * type must be numeric because the scheduler uses it as the alarm's request code, and time is
     * epoch milliseconds; a negative time stores nothing. Scheduling a type again replaces its
     * alarm and entry.
     */
    public void scheduleNotification(String type, String from, String message, long time) {
        if (mScheduler == null) {
            mScheduler = new NotificationScheduler(getApplicationContext());
        }

        JSONObject json = createNotificationJSON(type, from, message, time);
        if (json == null) {
            Log.e(TAG, "scheduleNotification create json failed");
            return;
        }

        mScheduler.set(type, json);
    }

    public void cancelScheduleNotification(String type) {
        // Any instance cancels: the scheduler shares its alarms and stored entries process-wide.
        if (mScheduler == null) {
            mScheduler = new NotificationScheduler(getApplicationContext());
        }
        mScheduler.cancel(type);
    }

    /**
     * Drops every stored entry, cancels the alarms held in the scheduler's map and disables its
     * receiver.
     */
    public void cancelAllScheduleNotifications() {
        if (mScheduler == null) {
            mScheduler = new NotificationScheduler(getApplicationContext());
        }
        mScheduler.cancelAll();
    }

    /**
     * Builds the entry the scheduler stores and later hands back as the alarm payload, with from
     * kept under notificationID; null only if a put throws.
     */
    private JSONObject createNotificationJSON(String type, String from, String message, long time) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("notificationID", from);
            json.put("message", message);
            json.put("time", time);

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sets the launcher icon badge to count through ShortcutBadger.
     */
    private void setNotificationBadge(int count) {
        ShortcutBadger.applyCount(getApplicationContext(), count);
    }

    // Generate a fake message
    private Bundle generateFakePush() {
        Log.d(TAG, "generateFakePush");
        // Same layout as real push extras: aps JSON string, from, numeric type, message JSON
        // string and collapse_key; type "1" maps to notification ID 1.
        Bundle bundle = new Bundle();
        bundle.putString("aps", "{\"inviterEmail\":\"\",\"alert\":{\"loc-args\":[\"Apple iphone\"],\"loc-key\":\"PUSH_NOTIFICATION_NEW_DEVICE_JOINED\",\"title\":\"VirusBuster for Home Network\",\"body\":\"Apple iphone joined the home network. Choose an owner to manage the device.\"}}");
        bundle.putString("from", "YOUR_SENDER_ID");
        bundle.putString("type", "1");
        bundle.putString("message", "{\"redirect\":{\"method\":\"page\",\"destination\":\"SETTING\"},\"campaignID\":\"1234\",\"deviceID\":\"34:17:eb:b6:fd:e5\",\"memberID\":\"HouseHold\",\"event\":{\"id\":5566,\"type\":3,\"deviceID\":\"b0:c7:45:d1:4b:7a\",\"deviceName\":\"V2hvIGFtIEk=\",\"actionRequired\":true,\"helpful\":1,\"actionTime\":\"2016-02-23T04:59:33.653Z\",\"securityLog\":[],\"issue\":{\"host_ip\":\"192.168.1.1\",\"username\":\"admin\",\"password\":\"password\"}}}");
        bundle.putString("collapse_key", "do_not_collapse");

        return bundle;
    }

    private Bundle generateFakePush302() {
        Log.d(TAG, "generateFakePush");
        // Same sample with type "302", which showNotification(Bundle) posts under its own ID 302.
        Bundle bundle = new Bundle();
        bundle.putString("aps", "{\"inviterEmail\":\"\",\"alert\":{\"loc-args\":[\"Apple iphone\"],\"loc-key\":\"PUSH_NOTIFICATION_NEW_DEVICE_JOINED\",\"title\":\"VirusBuster for Home Network\",\"body\":\"Renew now.\"}}");
        bundle.putString("from", "YOUR_SENDER_ID");
        bundle.putString("type", "302");
        bundle.putString("message", "{\"redirect\":{\"method\":\"page\",\"destination\":\"SETTING\"},\"campaignID\":\"1234\",\"deviceID\":\"34:17:eb:b6:fd:e5\",\"memberID\":\"HouseHold\",\"event\":{\"id\":5566,\"type\":3,\"deviceID\":\"b0:c7:45:d1:4b:7a\",\"deviceName\":\"V2hvIGFtIEk=\",\"actionRequired\":true,\"helpful\":1,\"actionTime\":\"2016-02-23T04:59:33.653Z\",\"securityLog\":[],\"issue\":{\"host_ip\":\"192.168.1.1\",\"username\":\"admin\",\"password\":\"password\"}}}");
        bundle.putString("collapse_key", "do_not_collapse");

        return bundle;
    }

    /**
     * Clients bound in the same process cast the IBinder from onBind to this class and call
     * getService for direct method calls.
     */
    public class LocalBinder extends Binder {
        public NotificationService getService() {
            return NotificationService.this;
        }
    }
}
