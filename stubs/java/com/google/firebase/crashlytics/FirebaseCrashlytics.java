// Stand-in for Firebase Crashlytics (the real one reports to Google's backend): it keeps log lines, the user id,
// custom keys and recorded exceptions in memory and writes each to the Android log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 1000;
    private static FirebaseCrashlytics sInstance;

    private final ArrayDeque<String> mLogLines = new ArrayDeque<>();
    private final Map<String, String> mCustomKeys = new HashMap<>();
    private final List<Throwable> mExceptions = new ArrayList<>();
    private String mUserId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseCrashlytics();
        }
        return sInstance;
    }

    public synchronized void log(String message) {
        if (mLogLines.size() == MAX_LOG_LINES) {
            mLogLines.removeFirst();
        }
        mLogLines.addLast(message);
        Log.i(TAG, "log: " + message);
    }

    public synchronized void setUserId(String userId) {
        mUserId = userId;
        Log.i(TAG, "user id: " + userId);
    }

    public synchronized void setCustomKey(String key, String value) {
        mCustomKeys.put(key, value);
        Log.i(TAG, "custom key: " + key + "=" + value);
    }

    public void setCustomKey(String key, boolean value) {
        setCustomKey(key, Boolean.toString(value));
    }

    public synchronized void recordException(Throwable throwable) {
        mExceptions.add(throwable);
        Log.e(TAG, "recorded exception (user " + mUserId + ", keys " + mCustomKeys + ")", throwable);
    }

    /** The exceptions recorded so far, oldest first. */
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(mExceptions);
    }
}
