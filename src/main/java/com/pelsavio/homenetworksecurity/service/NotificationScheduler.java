/*
 * Schedules one-shot local notifications with AlarmManager, one per numeric type string, and
 * passes each to JobNotificationService when its alarm fires. Entries live in a JSON object keyed
 * by type and persisted to shared preferences, so a receiver instance the system creates later can
 * reload them in initialize. set arms an alarm and stores its entry, an alarm broadcast in
 * onReceive enqueues the entry and then drops it, and a boot broadcast re-arms every stored entry.
 * The receiver component is enabled when an entry is stored and disabled once none remain.
 */
package com.pelsavio.homenetworksecurity.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationScheduler extends BroadcastReceiver {

    private final String TAG = "NotificationScheduler";

    private Context mContext = null;
    private AlarmManager mAlarmMgr = null;
    /**
     * Static, so every instance in the process shares these; the map holds only alarms armed in
     * this process, while the JSON is reloaded from preferences.
     */
    private static HashMap<String, PendingIntent> mScheduledIntents = null;
    private static JSONObject mNotifications = null;
    private LocalStorageService mLocalStorageService;

    /**
     * Used when the system delivers a broadcast; fields stay unset until onReceive calls
     * initialize.
     */
    public NotificationScheduler() {
    }

    public NotificationScheduler(Context context) {
        super();
        Log.d(TAG, "NotificationScheduler construct");
        initialize(context);
    }

    /**
     * Can run repeatedly: the alarm manager, map and storage are created once, but the stored JSON
     * is re-read each time and replaces the in-memory entries; on a parse error the previous
     * entries stay, with an empty object as the last fallback.
     */
    private void initialize(Context context) {
        mContext = context;

        if (mAlarmMgr == null) {
            mAlarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if (mScheduledIntents == null) {
            mScheduledIntents = new HashMap<String, PendingIntent>();
        }

        if (mLocalStorageService == null) {
            mLocalStorageService = new LocalStorageService(context);
        }

        String scheduledNotifications = mLocalStorageService.getFromSharedPreference("SCHEDULED_NOTIFICATIONS");
        if (scheduledNotifications != null) {
            Log.d(TAG, "initialize load scheduled notifications:" + scheduledNotifications);
            try {
                mNotifications = new JSONObject(scheduledNotifications);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (mNotifications == null) {
            mNotifications = new JSONObject();
        }
    }

    /**
     * The entry is stored, persisted and the receiver enabled only when setAlarm accepted it; the
     * same type again replaces the earlier entry.
     */
    public void set(String type, JSONObject json) {

        // ScheduledIntents will be initialized when initialize
        if (mScheduledIntents == null) {
            return;
        }

        if (setAlarm(type, json)) {

            try {
                mNotifications.put(type, json);
                mLocalStorageService.saveToSharedPreference("SCHEDULED_NOTIFICATIONS", mNotifications.toString());
                updateComponentEnable(true);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public void cancel(String type) {
        Log.d(TAG, "cancel type:" + type);
        clear(type, true);
    }

    public void cancelAll() {
        Log.d(TAG, "cancelAll");
        if (mScheduledIntents != null && mAlarmMgr != null) {
            for (String key : mScheduledIntents.keySet()) {
                PendingIntent i = mScheduledIntents.get(key);
                mAlarmMgr.cancel(i);
            }

            mScheduledIntents.clear();
        }

        mNotifications = new JSONObject();
        mLocalStorageService.removeSharedPreference("SCHEDULED_NOTIFICATIONS");
        updateComponentEnable(false);
    }

    /**
     * Returns false without arming when "time" is missing or negative; RTC_WAKEUP reads it as
     * wall-clock epoch milliseconds. The type becomes the request code and must be numeric: "302"
     * gives code 302, and setting it again reuses that PendingIntent, replacing the pending alarm.
     */
    private boolean setAlarm(String type, JSONObject json) {
        Log.d(TAG, "setAlarm type:" + type + ", json:" + json.toString());

        long time = json.optLong("time", -1);
        if (time < 0) {
            Log.e(TAG, "setAlarm invalid time");
            return false;
        }

        // Explicit, since Android 8 delivers no implicit broadcast to a receiver of the manifest.
        Intent intent = new Intent().setAction("com.pelsavio.homenetworksecurity.NOTIFICATION_ALARM_RECEIVED").putExtra("type", type)
                .setClass(mContext, NotificationScheduler.class);

        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getBroadcast(mContext, Integer.valueOf(type), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }
        else {
            pendingIntent = PendingIntent.getBroadcast(mContext, Integer.valueOf(type), intent, 0);
        }

        mScheduledIntents.put(type, pendingIntent);
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        Log.d(TAG, "[onReceive] action:" + action);

        switch (action) {
            case "com.pelsavio.homenetworksecurity.NOTIFICATION_ALARM_RECEIVED":
                String type = intent.getStringExtra("type");
                if (type == null) {
                    Log.e(TAG, "[onReceive] Invalid type");
                    return;
                }
                Log.d(TAG, "[onReceive] notification type:" + type);

                // A system-created receiver has no state yet, so the stored entries are loaded
                // before the lookup.
                initialize(context);

                if (mNotifications != null) {
                    JSONObject json = mNotifications.optJSONObject(type);
                    if (json == null) {
                        Log.d(TAG, "[onReceive] can not find json, the notification might be canceled");
                        return;
                    }

                    Bundle bundle = createNotificationBundle(json);
                    if (bundle == null) {
                        Log.e(TAG, "[onReceive] create bundle failed");
                        return;
                    }

                    // Enqueued as work, since Android 8 refuses to start a service from the background.
                    Intent serviceIntent = new Intent()
                            .setAction("ACTION_NOTIFICATION_ALARM_RECEIVED")
                            .putExtras(bundle);
                    JobNotificationService.enqueueWork(context, serviceIntent);
                }

                // The alarm has already fired, so only the map entry and stored JSON are dropped,
                // without cancelling.
                clear(type, false);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                initialize(context);
                reschedule();
                break;
        }
    }

    /**
     * Re-arms each stored entry that is a JSON object; AlarmManager delivers a time already past
     * at once.
     */
    private void reschedule() {
        if (mNotifications != null) {
            Iterator<String> iter = mNotifications.keys();
            while (iter.hasNext()) {
                String type = iter.next();
                Log.d(TAG, "reschedule key:" + type);
                JSONObject json = mNotifications.optJSONObject(type);
                if (json != null) {
                    setAlarm(type, json);
                }
            }
        }
    }

    /**
     * putting null removes the key from the JSONObject; the remaining entries are persisted, and
     * removing the last one disables the receiver.
     */
    private void clear(String type, boolean cancelAlarm) {
        Log.d(TAG, "clear type:" + type);
        if (mScheduledIntents != null && mScheduledIntents.containsKey(type)) {
            PendingIntent i = mScheduledIntents.remove(type);
            if (mAlarmMgr != null && cancelAlarm) {
                mAlarmMgr.cancel(i);
            }
        }

        try {
            mNotifications.put(type, null);
            mLocalStorageService.saveToSharedPreference("SCHEDULED_NOTIFICATIONS", mNotifications.toString());

            if (!mNotifications.keys().hasNext()) {
                updateComponentEnable(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * payload carries the whole stored entry, which NotificationService parses under the same
     * action name.
     */
    private Bundle createNotificationBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("local", true);
        bundle.putString("payload", json.toString());

        return bundle;
    }

    /**
     * DONT_KILL_APP keeps the running app alive through the change; a disabled receiver gets
     * neither boot nor alarm broadcasts. Nothing happens on an instance with no context.
     */
    private void updateComponentEnable(boolean enable) {
        if (mContext != null) {
            Log.d(TAG, "updateComponentEnable enable:" + enable);
            ComponentName receiver = new ComponentName(mContext, NotificationScheduler.class);
            PackageManager pm = mContext.getPackageManager();
            int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
        }
    }
}
