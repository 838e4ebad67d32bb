// Stand-in for Firebase's FirebaseApp (the real one needs Google's backend and build plugin): it only keeps the
// application Context that the other Firebase stand-ins (Remote Config, Messaging) work with.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp sInstance;

    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    /** Initialises the default app once; later calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (sInstance == null) {
            Context appContext = context.getApplicationContext();
            sInstance = new FirebaseApp(appContext != null ? appContext : context);
        }
        return sInstance;
    }

    public static synchronized FirebaseApp getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
