/*
 * A React Native bridge that registers under the name "LocalStorageService" and passes key/value
 * reads and writes to `LocalStorageService`, which is built on the application context. Each
 * result goes unchanged to the JS callback. A `SCHEDULED_NOTIFICATIONS` constant, whose value is
 * its own name, lets JS use a shared key string.
 */
package com.pelsavio.homenetworksecurity.bridge;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.pelsavio.homenetworksecurity.service.LocalStorageService;

import java.util.HashMap;
import java.util.Map;

public class LocalStorageModule extends ReactContextBaseJavaModule {

    private LocalStorageService mLocalStorageService;

    private final int BASE64_BUFFER_SIZE = 1024 * 6;

    public LocalStorageModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mLocalStorageService = new LocalStorageService(reactContext.getApplicationContext());
    }

    @Override
    public String getName() {
        return LocalStorageService.class.getSimpleName();
    }

    @Override
    public Map<String, Object> getConstants() {
        final Map<String, Object> constants = new HashMap<>();
        constants.put("SCHEDULED_NOTIFICATIONS", "SCHEDULED_NOTIFICATIONS");
        return constants;
    }

    @ReactMethod
    public void saveToSharedPreference(String key, String value, Callback cb) {
        // The service's return value goes to the callback as-is, so JS sees whatever type the
        // service produces.
        cb.invoke(mLocalStorageService.saveToSharedPreference(key, value));
    }

    @ReactMethod
    public void getFromSharedPreference(String key, Callback cb) {
        cb.invoke(mLocalStorageService.getFromSharedPreference(key));
    }
}
