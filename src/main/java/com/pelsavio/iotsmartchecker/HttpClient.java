package com.pelsavio.iotsmartchecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP requests over HttpURLConnection. A status of 400 or more and any I/O failure throw
 * HttpException.
 */
class HttpClient {
    private static final String TAG = HttpClient.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    static class ResponseData {
        int statusCode;
        String message;

        ResponseData(int statusCode, String message) {
            this.statusCode = statusCode;
            this.message = message;
        }
    }

    ResponseData request(String method, Map<String, String> headers, String url, byte[] body)
            throws HttpException {
        HttpURLConnection conn = open(method, headers, url, body);
        try (InputStream is = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(is, out);
            return new ResponseData(conn.getResponseCode(), out.toString("UTF-8"));
        } catch (IOException e) {
            throw new HttpException("failed to read " + url, e);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends the request and returns the connection once the status says success; the caller
     * reads the body and disconnects.
     */
    HttpURLConnection open(String method, Map<String, String> headers, String url, byte[] body)
            throws HttpException {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body);
                }
            }
            int code = conn.getResponseCode();
            Logger.LOGD(TAG, method + " " + url + ": " + code);
            if (code >= 400) {
                conn.disconnect();
                throw new HttpException("HTTP " + code + " from " + url);
            }
            return conn;
        } catch (IOException | RuntimeException e) {
            if (conn != null) {
                conn.disconnect();
            }
            throw new HttpException("failed to request " + url, e);
        }
    }

    static void copy(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = is.read(buffer)) != -1) {
            os.write(buffer, 0, n);
        }
    }
}
