// Stand-in for Firebase Cloud Messaging (the real one registers with Google's backend): getToken gives a token
// made once per install and kept in the app's SharedPreferences. Needs FirebaseApp.initializeApp(Context).
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static FirebaseMessaging sInstance;

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        }
        return sInstance;
    }

    public synchronized Task<String> getToken() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            // Unlike real Firebase Messaging, which passes each new token to
            // FirebaseMessagingService.onNewToken, this stub passes the token it makes here to no
            // service.
            token = UUID.randomUUID().toString().replace("-", "");
            if (!prefs.edit().putString(KEY_TOKEN, token).commit()) {
                return Tasks.forException(new IllegalStateException("Could not store the token"));
            }
        }
        return Tasks.forResult(token);
    }
}
