/*
 * Supplies the native QR scanner view to React Native and ties its camera to the host lifecycle.
 * Only the most recently created view is kept in mScannerView. Its camera runs while the host is
 * resumed and the view has not been dropped, and it is stopped on pause, destroy or drop.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.pelsavio.homenetworksecurity.ui.QRCodeScannerView;

public class QRCodeScannerManager extends SimpleViewManager<QRCodeScannerView> implements LifecycleEventListener {
    private static final String TAG = "QRCodeScanner";

    private QRCodeScannerView mScannerView;
    private boolean mScannerViewVisible;

    @Override
    public QRCodeScannerView createViewInstance(ThemedReactContext context) {
        Log.d(TAG, "createViewInstance");
        context.addLifecycleEventListener(this);
        mScannerView = new QRCodeScannerView(context);
        // The camera is started and then stopped at once; it keeps running only once onHostResume
        // sees mScannerViewVisible.
        mScannerView.startCamera();
        mScannerView.stopCamera();
        mScannerViewVisible = true;
        return mScannerView;
    }

    @Override
    public void onDropViewInstance(QRCodeScannerView view) {
        // Clearing the flag keeps a later onHostResume from restarting the camera of a dropped
        // view.
        mScannerViewVisible = false;
        view.stopCamera();
    }


    @Override
    public void onHostResume() {
        Log.d(TAG, "onHostResume");
        if (mScannerViewVisible) {
            mScannerView.startCamera();
        }
    }

    @Override
    public void onHostPause() {
        Log.d(TAG, "onHostPause");
        mScannerView.stopCamera();
    }

    @Override
    public void onHostDestroy() {
        mScannerView.stopCamera();
    }

    @Override
    public String getName() {
        return "QRCodeScanner";
    }
}
