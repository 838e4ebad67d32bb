// Stand-in for React Native's DeviceEventManagerModule: only its JS module RCTDeviceEventEmitter,
// reached through ReactContext.getJSModule.
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {

    private DeviceEventManagerModule() {}

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
