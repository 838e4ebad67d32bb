// Stand-in for React Native's RCTNativeAppEventEmitter: a JS module for app events, reached
// through ReactContext.getJSModule.
package com.facebook.react.modules.core;

public interface RCTNativeAppEventEmitter {
    void emit(String eventName, Object data);
}
