// Stand-in for React Native's ReactInstanceManager, the host of the bridge. With no JS engine on
// a JVM, the "JS bundle" is a file of JSON lines named by the system property react.bundle, run
// one line at a time on the main looper:
//   {"module":"NetworkManager","method":"lookupHost","args":["localhost"]}  calls a @ReactMethod
//   {"constants":"NativeContext"}                  prints the module's getConstants()
//   {"view":"NativeImage","props":{"src":"..."}}   makes a native view in the root view
//   {"drop":2}                                     drops the view of that tag
//   {"wait":2000}                                  runs the looper that many ms before the next
// What JS would receive is printed as one JSON line each (callbacks, promises, constants, views,
// events from ReactContext), then {"bundle":"done"}.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";

    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private final boolean mUseDeveloperSupport;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, NativeModule> mModules = new HashMap<>();
    private final Map<String, ViewManager> mViewManagers = new HashMap<>();
    private final Map<Integer, ViewManager> mViewTags = new HashMap<>();
    private Activity mCurrentActivity;
    private boolean mResumed;
    private ReactApplicationContext mReactContext;
    private ReactRootView mRootView;
    private int mNextViewTag = 2;
    private volatile boolean mBundleDone;

    private ReactInstanceManager(Builder builder) {
        mApplication = builder.mApplication;
        mCurrentActivity = builder.mCurrentActivity;
        mPackages = builder.mPackages;
        mUseDeveloperSupport = builder.mUseDeveloperSupport;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private Application mApplication;
        private Activity mCurrentActivity;
        private final List<ReactPackage> mPackages = new ArrayList<>();
        private boolean mUseDeveloperSupport;

        public Builder setApplication(Application application) {
            mApplication = application;
            return this;
        }

        public Builder setCurrentActivity(Activity activity) {
            mCurrentActivity = activity;
            return this;
        }

        public Builder addPackage(ReactPackage reactPackage) {
            mPackages.add(reactPackage);
            return this;
        }

        /** With developer support a failing bundle line is printed and the bundle goes on. */
        public Builder setUseDeveloperSupport(boolean useDeveloperSupport) {
            mUseDeveloperSupport = useDeveloperSupport;
            return this;
        }

        public ReactInstanceManager build() {
            return new ReactInstanceManager(this);
        }
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
        mResumed = true;
        if (mReactContext != null) {
            mReactContext.onHostResume(activity);
        }
    }

    public void onHostPause() {
        mResumed = false;
        if (mReactContext != null) {
            mReactContext.onHostPause();
        }
    }

    public void onHostDestroy() {
        mResumed = false;
        mCurrentActivity = null;
        if (mReactContext != null) {
            mReactContext.onHostDestroy();
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mReactContext != null) {
            mReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        if (mReactContext != null) {
            mReactContext.onNewIntent(intent);
        }
    }

    /** True once the bundle's last line has run. */
    public boolean isBundleDone() {
        return mBundleDone;
    }

    void startApplication(ReactRootView rootView, String moduleName, Bundle initialProps) {
        Log.i(TAG, "startReactApplication " + moduleName + " " + initialProps);
        mRootView = rootView;
        if (mReactContext != null) {
            return;
        }
        ReactApplicationContext context = new ReactApplicationContext(mApplication);
        context.setCurrentActivity(mCurrentActivity);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                mModules.put(module.getName(), module);
            }
            for (ViewManager manager : reactPackage.createViewManagers(context)) {
                mViewManagers.put(manager.getName(), manager);
            }
        }
        context.setActive(true);
        mReactContext = context;
        if (mResumed) {
            context.onHostResume(mCurrentActivity);
        }
        final List<String> lines = new ArrayList<>();
        String bundle = System.getProperty("react.bundle");
        if (bundle != null) {
            try {
                for (String line : Files.readAllLines(Paths.get(bundle))) {
                    if (!line.trim().isEmpty()) {
                        lines.add(line);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the bundle " + bundle, e);
            }
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                runLine(lines, 0);
            }
        });
    }

    private void runLine(final List<String> lines, final int index) {
        if (index == lines.size()) {
            mBundleDone = true;
            Arguments.printLine("bundle", "done");
            return;
        }
        long delay = 0;
        try {
            JSONObject line = new JSONObject(lines.get(index));
            if (line.has("wait")) {
                delay = line.getLong("wait");
            } else if (line.has("constants")) {
                String name = line.getString("constants");
                Arguments.printLine("constants", name,
                        "data", ((ReactContextBaseJavaModule) module(name)).getConstants());
            } else if (line.has("view")) {
                createView(line.getString("view"), line.optJSONObject("props"));
            } else if (line.has("drop")) {
                dropView(line.getInt("drop"));
            } else {
                callMethod(line.getString("module"), line.getString("method"),
                        line.optJSONArray("args"));
            }
        } catch (JSONException | RuntimeException e) {
            if (!mUseDeveloperSupport) {
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            Log.e(TAG, "Bundle line failed: " + lines.get(index), e);
            Arguments.printLine("error", lines.get(index), "message", e.toString());
        }
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runLine(lines, index + 1);
            }
        }, delay);
    }

    private NativeModule module(String name) {
        NativeModule module = mModules.get(name);
        if (module == null) {
            throw new IllegalArgumentException("No native module " + name);
        }
        return module;
    }

    private void callMethod(String moduleName, String methodName, JSONArray args) {
        NativeModule module = module(moduleName);
        Method method = null;
        for (Method candidate : module.getClass().getMethods()) {
            if (candidate.getName().equals(methodName)
                    && candidate.isAnnotationPresent(ReactMethod.class)) {
                method = candidate;
            }
        }
        String name = moduleName + "." + methodName;
        if (method == null) {
            throw new IllegalArgumentException("No @ReactMethod " + name);
        }
        if (args == null) {
            args = new JSONArray();
        }
        Class<?>[] types = method.getParameterTypes();
        int callbacks = 0;
        for (Class<?> type : types) {
            callbacks += type == Callback.class ? 1 : 0;
        }
        Object[] values = new Object[types.length];
        int next = 0;
        int callbackIndex = 0;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == Callback.class) {
                values[i] = callback(name, callbacks > 1 ? callbackIndex++ : -1);
            } else if (types[i] == Promise.class) {
                values[i] = promise(name);
            } else {
                values[i] = Arguments.coerce(Arguments.fromJson(args.opt(next++)), types[i]);
            }
        }
        if (next != args.length()) {
            throw new IllegalArgumentException(name + " takes " + next + " arguments, got "
                    + args.length());
        }
        try {
            method.invoke(module, values);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException
                    ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    private static Callback callback(final String name, final int index) {
        return new Callback() {
            @Override
            public void invoke(Object... args) {
                if (index < 0) {
                    Arguments.printLine("callback", name, "args", args);
                } else {
                    Arguments.printLine("callback", name, "index", index, "args", args);
                }
            }
        };
    }

    private static Promise promise(final String name) {
        return new Promise() {
            @Override
            public void resolve(Object value) {
                Arguments.printLine("promise", name, "resolve", value);
            }

            @Override
            public void reject(String code, String message) {
                Arguments.printLine("promise", name, "reject", code, "message", message);
            }
        };
    }

    private void createView(String name, JSONObject props) {
        ViewManager manager = mViewManagers.get(name);
        if (manager == null) {
            throw new IllegalArgumentException("No view manager " + name);
        }
        int tag = mNextViewTag;
        mNextViewTag += 2;
        View view = manager.createView(tag,
                new ThemedReactContext(mReactContext, mRootView.getContext()),
                props != null ? props : new JSONObject());
        mRootView.addView(view);
        mViewTags.put(tag, manager);
        Arguments.printLine("view", name, "tag", tag);
    }

    @SuppressWarnings("unchecked")
    private void dropView(int tag) {
        ViewManager manager = mViewTags.remove(tag);
        if (manager == null) {
            throw new IllegalArgumentException("No view of tag " + tag);
        }
        View view = mRootView.findViewById(tag);
        mRootView.removeView(view);
        manager.onDropViewInstance(view);
    }
}
