package com.pelsavio.homenetworksecurity.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * Bridge module exposed to JS as "UBMTracking". It has no methods: the app calls none.
 */
public class UBMTrackingModule extends ReactContextBaseJavaModule {
    private static final String TAG = "UBMTracking";

    public UBMTrackingModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }
}
