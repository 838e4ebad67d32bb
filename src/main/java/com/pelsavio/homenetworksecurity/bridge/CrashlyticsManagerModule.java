/*
 * Forwards JavaScript calls to the shared Firebase Crashlytics instance, exposed to React Native
 * as the native module "CrashlyticsManager". Each bridge method handles null input before passing
 * values on, either by returning early or by substituting an empty string.
 * recordCustomExceptionName rebuilds a JavaScript stack as Java stack frames, so Crashlytics
 * records it as a non-fatal exception.
 */
package com.pelsavio.homenetworksecurity.bridge;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashlyticsManagerModule extends ReactContextBaseJavaModule {
    /**
     * Obtained once in the constructor and used by every bridge method.
     */
    FirebaseCrashlytics mCrashlytics;

    public CrashlyticsManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mCrashlytics = FirebaseCrashlytics.getInstance();
    }

    @Override
    public String getName() {
        return "CrashlyticsManager";
    }

    @ReactMethod
    public void log(final String message) {
        if (message == null) { return; }
        mCrashlytics.log(message);
    }

    @ReactMethod
    public void setUserIdentifier(final String userIdentifier) {
        // A null identifier is sent as the empty string rather than skipped.
        String identifier = (userIdentifier == null) ? "" : userIdentifier;
        mCrashlytics.setUserId(identifier);
    }

    @ReactMethod
    public void setString(final String key, final String value) {
        if (key == null) { return; }
        String keyValue = (value == null) ? "" : value;
        mCrashlytics.setCustomKey(key, keyValue);
    }

    @ReactMethod
    public void setBool(final String key, final Boolean value) {
        // Both the key and the value must be present. Unlike setString, there is no default, so a
        // null value leaves the key untouched.
        if (key == null || value == null) { return; }
        mCrashlytics.setCustomKey(key, value);
    }

    @ReactMethod
    public void recordCustomExceptionName(final String name, final String reason, final ReadableArray frameArray) {
        if (name == null) { return; }

        // Each frame map becomes one StackTraceElement with an empty class name. A missing
        // functionName becomes "Unknown Function" and a missing lineNumber becomes -1, so
        // {functionName:"render", fileName:"App.js", lineNumber:12} yields render(App.js:12).
        StackTraceElement[] stackElements = new StackTraceElement[frameArray.size()];
        for (int i = 0; i < frameArray.size(); i++) {
            ReadableMap frame = frameArray.getMap(i);
            String functionName = frame.hasKey("functionName") ? frame.getString("functionName") : "Unknown Function";
            StackTraceElement element = new StackTraceElement("", functionName, frame.getString("fileName"), frame.hasKey("lineNumber") ? frame.getInt("lineNumber") : -1);
            stackElements[i] = element;
        }
        // The name and reason are joined on a newline to form the message, e.g. "TypeError\nx is
        // undefined". A null reason appears as the text "null".
        String msg = name + "\n" + reason;
        Exception exception = new Exception(msg);
        exception.setStackTrace(stackElements);
        mCrashlytics.recordException(exception);
    }

    @ReactMethod
    public void crash() {
        // Throws on every call, so invoking it from JavaScript raises an uncaught exception on the
        // native side.
        throw new RuntimeException("Test Crash");
    }
}
