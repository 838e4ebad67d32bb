/*
 * Builds a ReactInstanceManager with the app's bridge package, shows its root view, and forwards
 * lifecycle, activity-result and new-intent events to it. A notification click arriving through
 * onNewIntent also goes to whatever listener was last stored in the static slot. A default-network
 * callback registered in onCreate and removed in onDestroy turns each gained or lost network into
 * a broadcast limited to this package.
 */
package com.pelsavio.homenetworksecurity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactRootView;
import com.google.firebase.FirebaseApp;
import com.pelsavio.homenetworksecurity.bridge.DiamondReactPackage;
import com.pelsavio.homenetworksecurity.data.CommandsConstants;
import com.pelsavio.homenetworksecurity.data.ReactConstants;

/**
 * The app's only activity: hosts the React Native UI, hands notification clicks to the listener
 * in its static slot, and tells NetworkManager of network changes.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    private static final String MAIN_COMPONENT = "HomeNetworkSecurity";
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1;

    /**
     * Static, so the listener outlives activity instances; each set call replaces it, and null
     * clears it.
     */
    private static NotificationClickedListener sNotificationClickedListener;

    private ReactInstanceManager mReactInstanceManager;
    private ReactRootView mReactRootView;
    private ConnectivityManager.NetworkCallback mNetworkCallback;

    public interface NotificationClickedListener {
        void onNotificationClicked(Intent intent);
    }

    public static void setOnNotificationClickedListener(NotificationClickedListener listener) {
        sNotificationClickedListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Firebase modules of the package need the default app before they are made.
        FirebaseApp.initializeApp(this);

        mReactRootView = new ReactRootView(this);
        // The bridge package gets the launch intent's extras, which may be null when the activity
        // was started without any.
        mReactInstanceManager = ReactInstanceManager.builder()
                .setApplication(getApplication())
                .setCurrentActivity(this)
                .addPackage(new DiamondReactPackage(getIntent().getExtras()))
                .setUseDeveloperSupport(CommandsConstants.REACT_USE_DEV_SUPPORT)
                .build();
        // The root view starts the JS component before it becomes the content view.
        mReactRootView.startReactApplication(mReactInstanceManager, MAIN_COMPONENT, null);
        setContentView(mReactRootView);

        // Stores the callback that onDestroy needs in order to unregister it.
        registerNetworkCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are forwarded so the React instance knows whether its host is in front.
        mReactInstanceManager.onHostResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mReactInstanceManager.onHostPause();
    }

    @Override
    protected void onDestroy() {
        // Removes the network callback stored by registerNetworkCallback before the React host is
        // destroyed.
        super.onDestroy();
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .unregisterNetworkCallback(mNetworkCallback);
        mReactInstanceManager.onHostDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so native modules that started an activity for a result receive it.
        mReactInstanceManager.onActivityResult(this, requestCode, resultCode, data);
    }

    /** singleTask: a notification click reaches the running activity here. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the click's intent instead of the launch
        // intent.
        setIntent(intent);
        mReactInstanceManager.onNewIntent(intent);
        // The listener is optional; without one the click reaches only React.
        if (sNotificationClickedListener != null) {
            sNotificationClickedListener.onNotificationClicked(intent);
        }
    }

    /** Asks for POST_NOTIFICATIONS, a runtime permission from Android 13. */
    public void askNotificationPermission() {
        // Below Android 13 nothing is asked; an answer arrives under request code 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    /**
     * Null until onCreate has run.
     */
    ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    private void registerNetworkCallback() {
        mNetworkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Only whether the default network appeared or went is reported; the Network
                // object itself is not passed on.
                sendNetworkChanged("available");
            }

            @Override
            public void onLost(Network network) {
                sendNetworkChanged("lost");
            }
        };
        ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE))
                .registerDefaultNetworkCallback(mNetworkCallback);
    }

    private void sendNetworkChanged(String change) {
        // The change word only goes to the log; the broadcast carries no extras, so receivers
        // learn only that something changed.
        Log.d(TAG, "default network " + change);
        // NetworkManager's receiver is registered on the application context of this package.
        sendBroadcast(new Intent(ReactConstants.BROADCAST_NETWORK_CHANGED).setPackage(getPackageName()));
    }
}
