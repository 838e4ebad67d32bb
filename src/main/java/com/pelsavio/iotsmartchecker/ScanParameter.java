package com.pelsavio.iotsmartchecker;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What to scan: the key the callback is registered under, the protocol ("bluetooth"), the
 * device's MAC addresses by interface ("bluetooth" → "aa:bb:…"), the device environment reported
 * in the feedback, and extra headers for the requests made for this scan (may be null).
 */
public class ScanParameter implements Serializable {
    private final String callbackKey;
    private final String protocol;
    private final HashMap<String, String> mac;
    private final String deviceEnv;
    private final HashMap<String, String> headers;

    public ScanParameter(String callbackKey, String protocol, HashMap<String, String> mac,
                         String deviceEnv, HashMap<String, String> headers) {
        this.callbackKey = callbackKey;
        this.protocol = protocol;
        this.mac = mac != null ? mac : new HashMap<>();
        this.deviceEnv = deviceEnv;
        this.headers = headers != null ? headers : new HashMap<>();
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public String getProtocol() {
        return protocol;
    }

    public HashMap<String, String> getMac() {
        return mac;
    }

    public String getDeviceEnv() {
        return deviceEnv;
    }

    HashMap<String, String> getHeaders() {
        return headers;
    }
}
