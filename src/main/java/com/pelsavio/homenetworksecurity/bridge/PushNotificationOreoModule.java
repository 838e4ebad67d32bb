/*
 * Exposes notification operations to React Native JS and sends notification taps and FCM tokens
 * back to JS as device events. Taps arrive from MainActivity's listener. The module reads the
 * nested extras bundle and turns it into a JSON string in one of two shapes, chosen by the "local"
 * flag. It emits that string, then relaunches MainActivity if the host is paused. Local
 * notifications are built as JSON payloads by createNotificationJSON and either handed to
 * JobNotificationService at once or stored with LocalNotificationScheduler under their type.
 * Lifecycle callbacks keep mInBackground current and take or release the click listener slot,
 * while a launch bundle passed to the constructor is exposed through getConstants as
 * "initialNotification".
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pelsavio.homenetworksecurity.MainActivity;
import com.pelsavio.homenetworksecurity.service.JobNotificationService;
import com.pelsavio.homenetworksecurity.service.LocalNotificationScheduler;

import java.util.HashMap;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges notifications to JS as the "PushNotification" module. Clicks arrive through
 * MainActivity's single static listener slot, so only the most recently constructed or resumed
 * instance receives them.
 */
public class PushNotificationOreoModule extends ReactContextBaseJavaModule implements LifecycleEventListener, MainActivity.NotificationClickedListener {
    private static final String TAG = "PushNotificationOreo";

    /**
     * JS subscribers must use these exact event names, since sendEvent passes them unchanged to
     * the device event emitter.
     */
    private static final String EVENT_REMOTE_RECEIVED = "remoteNotificationReceived";
    private static final String EVENT_LOCAL_RECEIVED = "localNotificationReceived";
    private static final String EVENT_REMOTE_REGISTER = "remoteNotificationsRegistered";
    private static final String KEY_DEVICE_TOKEN = "deviceToken";

    private ReactApplicationContext mContext;
    /**
     * True between onHostPause and onHostResume; onNotificationClicked reads it to decide whether
     * MainActivity must be brought forward.
     */
    private boolean mInBackground = false;
    private LocalNotificationScheduler mLocalNotificationScheduler;
    /**
     * The bundle MainActivity was launched with, or null; only getConstants reads it.
     */
    private Bundle mInitialNotification;

    public PushNotificationOreoModule(ReactApplicationContext context, Bundle launchBundle) {
        super(context);
        context.addLifecycleEventListener(this);
        mContext = context;
        mLocalNotificationScheduler = new LocalNotificationScheduler(getReactApplicationContext());
        mInitialNotification = launchBundle;
        // Takes MainActivity's click listener slot; onHostDestroy empties it and onHostResume
        // takes it again.
        registerClickListener();
    }

    @Override
    public void onNotificationClicked(Intent intent) {
        Log.d(TAG, "onNotificationClicked onReceive, action:" + intent.getAction());
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        // Intents with no action or no extras are ignored.
        if (action == null || extras == null) {
            return;
        }
        switch (action) {
            // Only this action is handled; any other action falls through the switch with no
            // effect.
            case "com.pelsavio.homenetworksecurity.ACTION_NOTIFICATION_CLICKED":
                // The notification's own data is nested under this key. A "local" payload becomes
                // {userInfo, alertBody}, while remote extras become a flat map of their string
                // values.
                Bundle bundle = extras.getBundle("LAUNCH_KEY_NOTIFICATION_EXTRAS");
                boolean isLocal = bundle.getBoolean("local", false);
                if (isLocal) {
                    sendEvent(EVENT_LOCAL_RECEIVED, localBundleToJSONString(bundle));
                } else {
                    sendEvent(EVENT_REMOTE_RECEIVED, remoteBundleToJSONString(bundle));
                }
                // The event is sent first in either case. When paused, MainActivity is started
                // with NEW_TASK, which is needed when starting from a non-activity context, and
                // CLEAR_TOP, so an existing instance is brought to the top.
                if (mInBackground) {
                    Log.d(TAG, "NotificationActionReceiver activity is paused, wake it up");
                    Intent launch = new Intent(mContext, MainActivity.class)
                            .setAction(Intent.ACTION_MAIN)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mContext.startActivity(launch);
                }
                break;
        }
    }

    @Override
    public void onCatalystInstanceDestroy() {
        Log.d(TAG, "onCatalystInstanceDestroy");
        super.onCatalystInstanceDestroy();
    }

    @Override
    public void onHostResume() {
        mInBackground = false;
        // Taking the slot again on resume restores it after onHostDestroy or another instance has
        // claimed it.
        registerClickListener();
    }

    @Override
    public void onHostPause() {
        mInBackground = true;
    }

    @Override
    public void onHostDestroy() {
        // Empties MainActivity's static slot, whichever instance currently holds it.
        unregisterClickListener();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        // Without a launch bundle the map is empty, so JS sees no initialNotification constant.
        if (mInitialNotification != null) {
            boolean isLocal = mInitialNotification.getBoolean("local", false);
            if (isLocal) {
                constants.put("initialNotification", localBundleToJSONString(mInitialNotification));
            } else {
                constants.put("initialNotification",remoteBundleToJSONString(mInitialNotification));
            }
        }
        return constants;
    }

    @ReactMethod
    public void presentLocalNotification(ReadableMap map) {
        String message = map.getString("alertBody");

        try{
            ReadableMap userInfo = map.getMap("userInfo");
            String type = userInfo.getString("type");
            String notificationID = userInfo.getString("notificationID");

            Log.d(TAG, "presentLocalNotification message:"+message+", type:"+type);
            // The fire time is now, in epoch milliseconds.
            JSONObject json = createNotificationJSON(type, notificationID, message, System.currentTimeMillis());
            if(json == null){
                Log.e(TAG, "presentLocalNotification create json failed");
                return;
            }
            // "local" = true and "payload" are the keys that localBundleToJSONString reads back
            // when this notification is tapped.
            Bundle bundle = new Bundle();
            bundle.putBoolean("local", true);
            bundle.putString("payload", json.toString());
            // Handed straight to JobNotificationService rather than LocalNotificationScheduler, so
            // nothing is stored for cancelLocalNotifications to cancel.
            JobNotificationService.enqueueWork(mContext,
                    new Intent("ACTION_NOTIFICATION_ALARM_RECEIVED").putExtras(bundle));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void scheduleLocalNotification(ReadableMap map) {
        try{
            String message = map.getString("alertBody");
            // fireTime arrives as a double and is truncated by the cast below; for example, 1.5e12
            // becomes 1500000000000 in the payload's time field.
            double time = map.getDouble("fireTime");
            ReadableMap userInfo = map.getMap("userInfo");
            String type = userInfo.getString("type");
            String notificationID = userInfo.getString("notificationID");

            Log.d(TAG, "scheduleLocalNotification message:"+message+", time:"+time+", type:"+type);
            JSONObject json = createNotificationJSON(type, notificationID, message, (long) time);
            if(json == null){
                Log.e(TAG, "scheduleLocalNotification create json failed");
                return;
            }
            // The scheduler is given the current context before each set; the type is passed as
            // the key, which is also what cancelLocalNotifications cancels by.
            mLocalNotificationScheduler.init(getReactApplicationContext());
            mLocalNotificationScheduler.set(type, json);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void cancelLocalNotifications(ReadableMap map) {
        try{
            String type = map.getString("type");
            // notificationID is only logged, because cancellation is by type alone.
            String notificationID = map.getString("notificationID");

            Log.d(TAG, "cancelLocalNotifications type:"+type+", notificationID:"+notificationID);
            if(mLocalNotificationScheduler != null){
                mLocalNotificationScheduler.cancel(type);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void setApplicationIconBadgeNumber(int number) {
        try{
            Log.d(TAG, "setApplicationIconBadgeNumber:"+number);
            // Badge failures are logged and swallowed.
            ShortcutBadger.applyCount(mContext, number);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void cancelAllLocalNotifications() {
        try{
            Log.d(TAG, "cancelAllLocalNotifications");
            if(mLocalNotificationScheduler != null){
                mLocalNotificationScheduler.cancelAll();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void requestPermissions() {
        // The token, or null when the fetch failed, reaches JS as remoteNotificationsRegistered
        // with a deviceToken field.
        registerFCM(new RegisterCallback() {
            @Override
            public void onResult(String token) {
                WritableMap params = Arguments.createMap();
                params.putString(KEY_DEVICE_TOKEN, token);
                sendEvent(EVENT_REMOTE_REGISTER, params);
            }
        });
    }

    private void registerClickListener(){
        // MainActivity keeps one static listener, so the last caller wins and any older instance
        // stops receiving taps.
        MainActivity.setOnNotificationClickedListener(this);
    }

    private void unregisterClickListener(){
        MainActivity.setOnNotificationClickedListener(null);
    }

    private void sendEvent(String eventName, Object data) {
        // Events raised while no JS runtime is active are logged and dropped, not queued.
        if (mContext.hasActiveCatalystInstance()) {
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
        } else {
            Log.e(TAG, "Catalyst is not active, drop event:" + eventName);
        }
    }

    private void registerFCM(final RegisterCallback callback){
        Log.d(TAG, "registerFCM, start to registerFCM");
        ((MainActivity)getCurrentActivity()).askNotificationPermission();
        // The listener runs asynchronously; both branches call the callback exactly once, so JS
        // receives a registered event even on failure.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                callback.onResult(null);
                return;
            }
            String token = task.getResult();
            Log.d(TAG, "FCM registration token received");
            callback.onResult(token);
        });
    }

    private String remoteBundleToJSONString(Bundle bundle){
        JSONObject json = new JSONObject();
        try {
            // Values are read with getString, so non-string extras give null. JSONObject.put with
            // a null value removes the key, so such entries are left out of the result.
            for (String key : bundle.keySet()) {
                String value = bundle.getString(key);
                Log.d(TAG, "remoteBundleToJSONString key:" + key + ", value:" + value);
                json.put(key, value);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        Log.d(TAG, "remoteBundleToJSONString json:" + json.toString());
        return json.toString();
    }

    private String localBundleToJSONString(Bundle bundle){
        JSONObject json = new JSONObject();
        try {
            // getString throws on a missing key, and the catch returns whatever was added so far.
            // For example, a payload without notificationID yields "{}".
            JSONObject data = new JSONObject(bundle.getString("payload"));
            String type = data.getString("type");
            String notificationID = data.getString("notificationID");
            if(type != null && notificationID != null){
                JSONObject userInfoJson = new JSONObject();
                userInfoJson.put("type", type);
                userInfoJson.put("notificationID", notificationID);
                json.put("userInfo", userInfoJson);
            }
            // The stored "message" is returned as alertBody, the same field name
            // presentLocalNotification and scheduleLocalNotification accept from JS.
            String alertBody = data.getString("message");
            if(alertBody != null){
                json.put("alertBody", alertBody);
            }

        }catch(JSONException e){
            e.printStackTrace();
        }
        Log.d(TAG, "localBundleToJSONString json:" + json.toString());
        return json.toString();
    }

    /**
     * Builds the payload later read by localBundleToJSONString; callers treat a null return as
     * failure and abort.
     */
    private JSONObject createNotificationJSON(String type, String notificationID, String message, long time){
        try{
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("notificationID", notificationID);
            json.put("message", message);
            json.put("time", time);
            return json;
        }catch(JSONException e){
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String getName() {
        // JS reaches this module under this name in NativeModules.
        return "PushNotification";
    }

    /**
     * Single-method callback that receives the FCM token, or null on failure.
     */
    private interface RegisterCallback {
        void onResult(String token);
    }
}
