/*
 * Loads Firebase Remote Config at construction and gives it to JS as one JSON string. Defaults
 * come from an XML resource, and fetches are throttled to once per 600 seconds with a 10 second
 * timeout. After a successful fetch-and-activate, the active values are pushed as a
 * RemoteConfigSend event. getRemoteConfig returns the currently active values on demand through a
 * callback.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigValue;
import com.pelsavio.homenetworksecurity.R;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigModule extends ReactContextBaseJavaModule {
    private static String TAG = "RemoteConfigModule";

    private FirebaseRemoteConfig mRemoteConfig;
    private ReactContext mReactContext;

    public RemoteConfigModule(ReactApplicationContext context){
        super(context);
        mReactContext = context;
        initRemoteConfig();
    }

    private void sendEvent(ReactContext context, String eventName, WritableMap params) {
        if (context.hasActiveCatalystInstance()) {
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }else {
            Log.e(TAG, "Catalyst is not active, drop event:" + eventName);
        }
    }

    @ReactMethod
    public void getRemoteConfig(Callback callback) {
        // The null first argument fills the callback's error slot; the second is the JSON string
        // built from the active values.
        callback.invoke(null, getAllConfig());
    }

    private void initRemoteConfig(){
        mRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(600)
                .setFetchTimeoutInSeconds(10)
                .build();
        mRemoteConfig.setConfigSettingsAsync(configSettings);
        mRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        mRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        // Success includes a false result, meaning nothing new was activated, so
                        // the event also fires with unchanged values.
                        if (task.isSuccessful()) {
                            Log.d(TAG, "RemoteConfig fetch successfully");
                            WritableMap params = Arguments.createMap();
                            params.putString("remoteConfig", getAllConfig());
                            // Emitted under the "remoteConfig" key; sendEvent drops it if JS is
                            // not yet running.
                            sendEvent(mReactContext, "RemoteConfigSend", params);
                        } else {
                            Log.e(TAG, "RemoteConfig fetch fail");
                        }
                    }
                });
    }

    private String getAllConfig() {
        Map<String, FirebaseRemoteConfigValue> allMap = mRemoteConfig.getAll();
        Set<String> keySet = allMap.keySet();

        JSONObject json = new JSONObject();
        for (String key : keySet) {
            try {
                // Each value must itself be a JSON object. A value such as "true" or "42" throws,
                // is logged, and is left out, while the other keys are still returned.
                JSONObject obj = new JSONObject(allMap.get(key).asString());
                json.put(key, obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json.toString();
    }

    @Override
    public String getName() {
        return "RemoteConfigManager";
    }
}
