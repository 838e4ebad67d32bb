// Stand-in for React Native's RCTEventEmitter: the JS module that gets a native view's events,
// reached through ReactContext.getJSModule.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter {
    void receiveEvent(int targetTag, String eventName, WritableMap event);
}
