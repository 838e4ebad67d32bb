// Stand-in for React Native's ReactContext: the context the modules get, with the host's
// lifecycle and activity listeners, the current activity and the JS modules. With no JS engine,
// what is sent to a JS module is printed as a JSON line (see Arguments.printLine).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArraySet;

public class ReactContext extends ContextWrapper {

    private final CopyOnWriteArraySet<LifecycleEventListener> mLifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<ActivityEventListener> mActivityEventListeners =
            new CopyOnWriteArraySet<>();
    private final JSEvents mJSEvents = new JSEvents();
    private WeakReference<Activity> mCurrentActivity = new WeakReference<>(null);
    private volatile boolean mActive;
    private boolean mResumed;

    public ReactContext(Context base) {
        super(base);
    }

    public void addLifecycleEventListener(final LifecycleEventListener listener) {
        mLifecycleEventListeners.add(listener);
        // A listener added while the host is resumed hears of it once the caller is done.
        if (mResumed) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mResumed && mLifecycleEventListeners.contains(listener)) {
                        listener.onHostResume();
                    }
                }
            });
        }
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public boolean hasActiveCatalystInstance() {
        return mActive;
    }

    /** Set by the host once the modules are made and the bundle may run. */
    public void setActive(boolean active) {
        mActive = active;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity.get();
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = new WeakReference<>(activity);
    }

    public <T> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(mJSEvents);
    }

    public void onHostResume(Activity activity) {
        setCurrentActivity(activity);
        mResumed = true;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostResume();
        }
    }

    public void onHostPause() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostPause();
        }
    }

    public void onHostDestroy() {
        mResumed = false;
        for (LifecycleEventListener listener : mLifecycleEventListeners) {
            listener.onHostDestroy();
        }
        setCurrentActivity(null);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onNewIntent(intent);
        }
    }

    /** The JS side of events: every event is printed as one JSON line. */
    private static class JSEvents implements DeviceEventManagerModule.RCTDeviceEventEmitter,
            RCTNativeAppEventEmitter, RCTEventEmitter {
        @Override
        public void emit(String eventName, Object data) {
            Arguments.printLine("event", eventName, "data", data);
        }

        @Override
        public void receiveEvent(int targetTag, String eventName, WritableMap event) {
            Arguments.printLine("event", eventName, "view", targetTag, "data", event);
        }
    }
}
