package com.pelsavio.homenetworksecurity.ui;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * The camera view of the "QRCodeScanner" view manager: every decoded code goes to JS as the view's
 * change event, {"data": text}, and the preview goes on for the next one.
 */
public class QRCodeScannerView extends ZXingScannerView implements ZXingScannerView.ResultHandler {
    private static final String TAG = "QRCodeScannerView";

    public QRCodeScannerView(ThemedReactContext context) {
        super(context);
        setResultHandler(this);
    }

    @Override
    public void handleResult(Result result) {
        Log.d(TAG, "handleResult format:" + result.getBarcodeFormat());
        WritableMap event = Arguments.createMap();
        event.putString("data", result.getText());
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class)
                .receiveEvent(getId(), "topChange", event);
        // The library drops its handler after each result; taking it again keeps scanning.
        resumeCameraPreview(this);
    }
}
