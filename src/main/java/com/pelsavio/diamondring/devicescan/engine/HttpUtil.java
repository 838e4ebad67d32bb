/*
 * Sends one JSON document per call to the recognition server and reports the outcome
 * asynchronously. queryDrServer starts a new thread for each request and posts the body as UTF-8,
 * with each non-null identity value added as a header through setHeader. It reads the body only
 * for a 2xx status, and always calls the callback on that same thread after the connection is
 * released. Callers get the callback on a thread other than their own, and concurrent requests may
 * finish in any order.
 */
package com.pelsavio.diamondring.devicescan.engine;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts scan findings to the device recognition server.
 */
class HttpUtil {
    private static final String TAG = "HttpUtil";
    private static final int TIMEOUT_MS = 10000;

    /**
     * POSTs jsonObj to url on a background thread, with the scan's identity as headers, then hands
     * the status and body to callback ("" when the request failed or the status is not 2xx).
     */
    static void queryDrServer(final String url, final String deviceId, final String scanUuid,
                              final String productName, final String appVersion, final String sdkVersion,
                              final String appKey, final String gatewayMac, final String vendorId,
                              final JSONObject jsonObj, final JsonPostCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before a status arrives. If reading the body
                // fails, the status is kept but res stays empty, because res is set only after the
                // full read.
                int code = -1;
                String res = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    // The connect and each read give up after 10 s, so a silent server does not
                    // block this thread forever.
                    conn.setConnectTimeout(TIMEOUT_MS);
                    conn.setReadTimeout(TIMEOUT_MS);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    setHeader(conn, "X-Device-Id", deviceId);
                    setHeader(conn, "X-Scan-Uuid", scanUuid);
                    setHeader(conn, "X-Product-Name", productName);
                    setHeader(conn, "X-App-Version", appVersion);
                    setHeader(conn, "X-Sdk-Version", sdkVersion);
                    setHeader(conn, "X-App-Key", appKey);
                    setHeader(conn, "X-Gateway-Mac", gatewayMac);
                    setHeader(conn, "X-Vendor-Id", vendorId);
                    OutputStream out = conn.getOutputStream();
                    out.write(jsonObj.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    code = conn.getResponseCode();
                    if (code >= 200 && code < 300) {
                        InputStream in = conn.getInputStream();
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        byte[] buf = new byte[4096];
                        // read returns -1 at the end of the stream, which ends the loop.
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                        in.close();
                        res = body.toString("UTF-8");
                    }
                } catch (Exception e) {
                    // Catches every Exception, including runtime ones such as a malformed URL, so
                    // the callback below is still reached.
                    Logger.e(TAG, "[queryDrServer] " + url + " failed:" + e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                // Runs for success and failure alike, outside the try, so an exception thrown by
                // the callback is not caught by the handler above.
                callback.execute(code, res);
            }
        }).start();
    }

    private static void setHeader(HttpURLConnection conn, String key, String value) {
        // A null value leaves the header out entirely instead of sending it empty.
        if (value != null) {
            conn.setRequestProperty(key, value);
        }
    }
}
