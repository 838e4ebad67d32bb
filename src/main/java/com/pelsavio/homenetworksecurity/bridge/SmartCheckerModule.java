package com.pelsavio.homenetworksecurity.bridge;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.pelsavio.homenetworksecurity.data.ReactConstants;
import com.pelsavio.iotsmartchecker.ScanCallback;
import com.pelsavio.iotsmartchecker.ScanParameter;
import com.pelsavio.iotsmartchecker.VulnerabilityScannerImpl;

import java.util.HashMap;

/**
 * Bridge to the IoT smart checker, exposed to JS as "SmartChecker". A scan reports through the
 * BROADCAST_SC_* device events, each with the scan's "callbackKey".
 */
public class SmartCheckerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "SmartChecker";
    private static final String KEY_CALLBACK_KEY = "callbackKey";
    private static final String KEY_PROTOCOL = "protocol";
    private static final String KEY_SCAN_TYPE = "scanType";
    private static final String KEY_MAC = "mac";
    private static final String KEY_DEVICE_ENV = "deviceEnv";
    private static final String KEY_MESSAGE = "message";

    private ReactApplicationContext mContext;

    public SmartCheckerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return TAG;
    }

    /**
     * Points the checker at its server, e.g. "https://host:port" with no trailing "/".
     */
    @ReactMethod
    public void init(String serverUrl) {
        VulnerabilityScannerImpl.getInstance().init(mContext, serverUrl);
    }

    /**
     * Takes callbackKey, protocol ("bluetooth"), scanType, and optionally mac (interface → MAC)
     * and deviceEnv. The scan runs on the checker's worker thread.
     */
    @ReactMethod
    public void startScan(ReadableMap options) {
        HashMap<String, String> mac = new HashMap<>();
        if (options.hasKey(KEY_MAC)) {
            ReadableMap macMap = options.getMap(KEY_MAC);
            ReadableMapKeySetIterator it = macMap.keySetIterator();
            while (it.hasNextKey()) {
                String key = it.nextKey();
                mac.put(key, macMap.getString(key));
            }
        }
        String deviceEnv = options.hasKey(KEY_DEVICE_ENV) ? options.getString(KEY_DEVICE_ENV) : null;
        ScanParameter parameter = new ScanParameter(options.getString(KEY_CALLBACK_KEY),
                options.getString(KEY_PROTOCOL), mac, deviceEnv, null);

        VulnerabilityScannerImpl.getInstance().scan(parameter, options.getInt(KEY_SCAN_TYPE), new ScanCallback() {
            @Override
            public void onStart(String key) {
                sendEvent(ReactConstants.BROADCAST_SC_SCANNER_STARTED, createEventData(key));
            }

            @Override
            public void onScan(String key) {
                sendEvent(ReactConstants.BROADCAST_SC_SCANNER_ON_SCAN, createEventData(key));
            }

            @Override
            public void onScanError(String key, String message) {
                WritableMap data = createEventData(key);
                data.putString(KEY_MESSAGE, message);
                sendEvent(ReactConstants.BROADCAST_SC_SCANNER_ON_PARSE, data);
            }

            @Override
            public void onFinish(String key, String result) {
                WritableMap data = createEventData(key);
                data.putString(ReactConstants.BROADCAST_EXTRAS_VULNERABILITIY, result);
                sendEvent(ReactConstants.BROADCAST_SC_SCANNER_ON_FINISHED, data);
            }
        });
    }

    /**
     * Runs the script update on a thread of its own, since it downloads, and calls back with its
     * final error code (0 updated, 10001 already latest, 2000x failed).
     */
    @ReactMethod
    public void update(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = VulnerabilityScannerImpl.getInstance().update();
                Log.d(TAG, "update: " + code);
                callback.invoke(code);
            }
        }).start();
    }

    private WritableMap createEventData(String key) {
        WritableMap data = Arguments.createMap();
        data.putString(KEY_CALLBACK_KEY, key);
        return data;
    }

    private void sendEvent(String eventName, Object params) {
        // Events raised while no JS instance is active are dropped, not queued.
        if (mContext.hasActiveCatalystInstance()) {
            mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } else {
            Log.e(TAG, "Catalyst is not active, drop event:" + eventName);
        }
    }
}
