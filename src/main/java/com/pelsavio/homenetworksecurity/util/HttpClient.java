package com.pelsavio.homenetworksecurity.util;

import android.util.Log;

import com.pelsavio.homenetworksecurity.data.CommandsConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * The requests HttpClientModule makes for JS, over HttpURLConnection.
 */
public class HttpClient {
    private static final String TAG = "HttpClient";

    /**
     * A 2xx answer is ok, with its status and body. Any other status is a "server" error with the
     * status and the body, or the status text when the body is empty. A request that got no answer
     * is a "network" error whose statusCode is one of the ERROR_CODE_NETWORK codes.
     */
    public static class ResponseData {
        public boolean ok;
        public int statusCode;
        public String message;
        public String errorType;
    }

    /**
     * timeoutMs bounds both the connect and each read. A bad URL or method throws, before any
     * traffic.
     */
    public static ResponseData sendRequest(String url, String method, HashMap<String, String> headers,
                                           String body, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            conn.setRequestProperty(header.getKey(), header.getValue());
        }

        ResponseData data = new ResponseData();
        try {
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
            }
            data.statusCode = conn.getResponseCode();
            data.ok = data.statusCode >= 200 && data.statusCode < 300;
            data.message = read(data.ok ? conn.getInputStream() : conn.getErrorStream());
            if (!data.ok) {
                data.errorType = CommandsConstants.ERROR_TYPE_SERVER;
                if (data.message.isEmpty()) {
                    data.message = conn.getResponseMessage();
                }
            }
        } catch (SocketTimeoutException e) {
            networkError(data, CommandsConstants.ERROR_CODE_NETWORK_TIMEOUT, e);
        } catch (SSLException e) {
            networkError(data, CommandsConstants.ERROR_CODE_SSL_HANDSHAKE, e);
        } catch (IOException e) {
            networkError(data, CommandsConstants.ERROR_CODE_NETWORK, e);
        } finally {
            conn.disconnect();
        }
        return data;
    }

    private static void networkError(ResponseData data, int code, IOException e) {
        Log.w(TAG, "request failed: " + e);
        data.ok = false;
        data.errorType = CommandsConstants.ERROR_TYPE_NETWORK;
        data.statusCode = code;
        data.message = e.getMessage();
    }

    /** The whole stream as UTF-8 text; "" for no stream. */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = is.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
