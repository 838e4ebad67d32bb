/*
 * Runs `LogHelper.collectDebugLog` off the main thread for React Native under the name
 * "LogHelper". It hands the returned path to the JS callback. `collectDebugLog` builds a new
 * `AsyncTask` on each call. The work, with the token and state passed through, runs in
 * `doInBackground`. The callback is called from `onPostExecute`, on the main thread.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.os.AsyncTask;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.pelsavio.homenetworksecurity.util.LogHelper;

public class LogHelperModule extends ReactContextBaseJavaModule {
    private ReactApplicationContext mContext;

    public LogHelperModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
    }

    @Override
    public String getName() {
        return LogHelper.class.getSimpleName();
    }

    @ReactMethod
    public void collectDebugLog(String token, String state, Callback cb) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return LogHelper.collectDebugLog(mContext, token, state);
            }

            @Override
            protected void onPostExecute(String absolutePath) {
                // Gets whatever `collectDebugLog` returned, which may be null if that method
                // returns null.
                cb.invoke(absolutePath);
            }
        };
        task.execute();
    }
}
