package com.pelsavio.iotsmartchecker;

/**
 * Progress of one scan, called on the scanner's worker thread with the scan's callback key.
 */
public interface ScanCallback {
    void onStart(String key);

    void onScan(String key);

    void onScanError(String key, String message);

    void onFinish(String key, String result);
}
