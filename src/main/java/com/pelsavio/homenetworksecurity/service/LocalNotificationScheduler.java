/*
 * Keeps local notifications scheduled per type string in two places: a JSON object of each type's
 * args, saved under SCHEDULED_NOTIFICATIONS through LocalStorageService, and an in-memory map of
 * the AlarmManager PendingIntents. set arms the alarm first and only then stores the args. When
 * the alarm fires, NotificationActionReceiver gets the type, reads the args back as a bundle
 * through getBundleFromType, and calls clear. Both collections are static and shared by every
 * instance. Each constructor call reloads the JSON from preferences, and reschedule re-arms every
 * stored entry.
 */
package com.pelsavio.homenetworksecurity.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationScheduler {

    private final String TAG = "LocalNotifyScheduler";
    /**
     * Static, so every instance shares it; init replaces it with the persisted copy whenever that
     * copy parses.
     */
    private  static JSONObject mNotifications;
    //the key of mScheduledIntents is notification type
    private static HashMap<String, PendingIntent> mScheduledIntents;
    private Context mContext = null;
    private AlarmManager mAlarmMgr = null;
    private LocalStorageService mLocalStorageService;


    public LocalNotificationScheduler(Context context) {
        init(context);
    }

    public void init(Context context) {
        mContext = context;
        if (mAlarmMgr == null) {
            mAlarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        }
        if (mScheduledIntents == null) {
            mScheduledIntents = new HashMap<String, PendingIntent>();
        }
        if (mLocalStorageService == null) {
            mLocalStorageService = new LocalStorageService(context);
        }
        // A missing key comes back as an empty string, which fails to parse; the exception is
        // caught and the current object, or a new empty one, is kept.
        String jsonString = mLocalStorageService.getFromSharedPreference("SCHEDULED_NOTIFICATIONS");
        if (jsonString != null) {
            Log.d(TAG, "initialize load scheduled notifications:" + jsonString);
            try {
                mNotifications = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (mNotifications == null) {
            mNotifications = new JSONObject();
        }
    }

    /**
     * Re-setting a type overwrites its stored args and replaces its alarm, because the
     * PendingIntent for that type matches the earlier one.
     */
    public void set(String type, JSONObject args) {
        if(mScheduledIntents == null) {
            return;
        }

        if (setAlarm(type, args)) {
            try {
                mNotifications.put(type, args);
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

    //remove type from Schedule Notifications Dictionary
    public void clear(String type, boolean cancelAlarm) {
        Log.d(TAG, "clear type:" + type);
        if (mScheduledIntents != null && mScheduledIntents.containsKey(type)) {
            PendingIntent cancelIntent = mScheduledIntents.remove(type);
            if (mAlarmMgr != null && cancelAlarm) {
                mAlarmMgr.cancel(cancelIntent);
            }
        }
        try {
            // In org.json, putting null removes the key, so the emptiness check below sees only
            // the types that remain.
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
     * Cancels the alarms held in the in-memory map, then drops every stored entry and the
     * preference key.
     */
    public void cancelAll() {
        Log.d(TAG, "cancelAll");
        if (mScheduledIntents != null && mAlarmMgr != null) {
            for (String key : mScheduledIntents.keySet()) {
                PendingIntent cancelIntent = mScheduledIntents.get(key);
                mAlarmMgr.cancel(cancelIntent);
            }
            mScheduledIntents.clear();
        }
        mNotifications = new JSONObject();
        mLocalStorageService.removeSharedPreference("SCHEDULED_NOTIFICATIONS");
        updateComponentEnable(false);
    }

    public void reschedule() {
        if (mNotifications == null) {
            return;
        }
        Iterator<String> keys = mNotifications.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Log.d(TAG, "reschedule key:" + key);
            // optJSONObject gives null for entries that are not objects, and these are skipped;
            // AlarmManager fires at once for times already past.
            JSONObject args = mNotifications.optJSONObject(key);
            if (args != null) {
                setAlarm(key, args);
            }
        }
    }

    public Bundle getBundleFromType(String type) {
        if(mNotifications == null){
            return null;
        }
        JSONObject json = mNotifications.optJSONObject(type);
        if (json == null) {
            Log.d(TAG, "getBundleFromType: cannot find json, the notification might be canceled");
            return null;
        }
        Bundle bundle = createNotificationBundle(json);
        if (bundle == null) {
            Log.d(TAG, "getBundleFromType: create bundle failed");
        }

        return bundle;
    }


    /**
     * JobNotificationService parses the "payload" string for "type" and "message"; "local" marks
     * the bundle as coming from this scheduler.
     */
    private Bundle createNotificationBundle(JSONObject data) {
        Bundle localOptions = new Bundle();
        localOptions.putBoolean("local", true);
        localOptions.putString("payload", data.toString());
        return localOptions;
    }

    /**
     * args needs a non-negative "time" in wall-clock milliseconds; a missing time defaults to -1
     * and is rejected. The type must be integer text: "7" becomes request code 7, giving each type
     * its own alarm, and non-numeric text throws NumberFormatException.
     */
    private boolean setAlarm(String type, JSONObject args) {
        Log.d(TAG, "setAlarm type:" + type + ", json:" + args.toString());
        long time = args.optLong("time", -1);
        if (time < 0) {
            Log.e(TAG, "setAlarm invalid time");
            return false;
        }

        Intent updateIntent = new Intent()
                .setAction("com.pelsavio.homenetworksecurity.NOTIFICATION_ALARM_RECEIVED")
                .putExtra("type", type)
                .setClass(mContext, NotificationActionReceiver.class);
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(mContext, Integer.valueOf(type), updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mScheduledIntents.put(type, updatePendingIntent);
        mAlarmMgr.set(AlarmManager.RTC_WAKEUP, time, updatePendingIntent);
        return true;
    }

    private void updateComponentEnable(boolean enable) {
        if (mContext != null) {
            // the receiver is always kept enabled, whatever is requested
            Log.d(TAG, "updateComponentEnable enable:" + true);
            ComponentName receiver = new ComponentName(mContext, NotificationActionReceiver.class);
            PackageManager pm = mContext.getPackageManager();
            pm.setComponentEnabledSetting(receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }
}
