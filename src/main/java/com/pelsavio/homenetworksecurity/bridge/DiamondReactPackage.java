/*
 * Registers the app's native modules and view managers with React Native. An optional launch
 * Bundle can be supplied. When it is present, its nested "LAUNCH_KEY_NOTIFICATION_EXTRAS" bundle
 * is handed to the push-notification module; otherwise that module receives null. Each call to
 * createNativeModules builds fresh module instances.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.os.Bundle;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiamondReactPackage implements ReactPackage {

    /**
     * Null when the no-argument constructor is used.
     */
    private Bundle mBundle;

    public DiamondReactPackage() {}

    public DiamondReactPackage(Bundle bundle) {
        mBundle = bundle;
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        Bundle bundle = null;

        if (mBundle != null) {
            // getBundle returns null when the key is absent, so the push-notification module can
            // still receive null even with a launch bundle.
            bundle = mBundle.getBundle("LAUNCH_KEY_NOTIFICATION_EXTRAS");
        }

        List<NativeModule> modules = new ArrayList<>();
        // Every module is constructed with the same React context passed in by the framework.
        modules.add(new NativeContextModule(reactContext));
        modules.add(new LocalStorageModule(reactContext));
        modules.add(new LogHelperModule(reactContext));
        modules.add(new PushNotificationOreoModule(reactContext, bundle));
        modules.add(new NetworkManagerModule(reactContext));
        modules.add(new MailManagerModule(reactContext));
        modules.add(new UBMTrackingModule(reactContext));
        modules.add(new HttpClientModule(reactContext));
        modules.add(new ImageHelperModule(reactContext));
        modules.add(new RemoteConfigModule(reactContext));
        modules.add(new CrashlyticsManagerModule(reactContext));
        modules.add(new DiamondRingModule(reactContext));
        modules.add(new SmartCheckerModule(reactContext));
        modules.add(new SSOModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The two view managers made available to JavaScript. Arrays.asList returns a fixed-size
        // list.
        return Arrays.<ViewManager>asList(
                new ImageViewManager(),
                new QRCodeScannerManager()
        );
    }
}
