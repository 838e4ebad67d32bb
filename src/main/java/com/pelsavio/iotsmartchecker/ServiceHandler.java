package com.pelsavio.iotsmartchecker;

import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

/**
 * A scanner for one protocol, registered in VulnerabilityScannerImpl by its handler key. Between
 * init and deinit it can post feedback to the server.
 */
abstract class ServiceHandler {
    private HttpClientEx client;

    void init() {
        client = new HttpClientEx();
    }

    /**
     * Runs one scan; bundle holds SCAN_TYPE and the ScanParameter under KEY_SCANPARA.
     */
    abstract void process(Bundle bundle, String protocol, String message);

    void deinit() {
        client = null;
    }

    /**
     * A new map holding the request headers of the scan parameter.
     */
    HashMap<String, String> genHeaders(ScanParameter sp) {
        return new HashMap<>(sp.getHeaders());
    }

    HttpClient.ResponseData feedback(String method, HashMap<String, String> headers, String path, String body)
            throws HttpException {
        if (client == null) {
            throw new HttpException("handler not initialized");
        }
        return client.send(method, headers, path, body);
    }

    /**
     * The SHA-256 of the MAC address in lower case, as hex, so the address itself is never sent.
     */
    String hashMacAddr(String mac) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest(mac.trim().toLowerCase(Locale.US).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
