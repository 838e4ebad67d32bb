package com.pelsavio.iotsmartchecker;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

/**
 * Requests to the smart checker server set by VulnerabilityScannerImpl.init, and package
 * downloads.
 */
class HttpClientEx extends HttpClient {
    private static final String TAG = HttpClientEx.class.getSimpleName();

    private static volatile String serverUrl;

    static void setServerUrl(String url) {
        serverUrl = url;
    }

    /**
     * Sends body to path on the server, gzip-compressed when the headers say Content-Encoding gzip.
     * Returns null when no server is set.
     */
    ResponseData send(String method, HashMap<String, String> headers, String path, String body)
            throws HttpException {
        String base = serverUrl;
        if (base == null) {
            Logger.LOGW(TAG, "no server url");
            return null;
        }
        byte[] data = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        if (data != null && headers != null && "gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
            data = gzip(data);
        }
        return request(method, headers, base + path, data);
    }

    /**
     * Saves what url answers (GET, or POST when there is a body) to targetPath; the response
     * message is the target path.
     */
    ResponseData download(HashMap<String, String> headers, String url, String body, String targetPath)
            throws HttpException {
        byte[] data = body != null ? body.getBytes(StandardCharsets.UTF_8) : null;
        HttpURLConnection conn = open(data != null ? "POST" : "GET", headers, url, data);
        try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(targetPath)) {
            copy(is, os);
            return new ResponseData(conn.getResponseCode(), targetPath);
        } catch (IOException e) {
            throw new HttpException("failed to save " + url + " to " + targetPath, e);
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] gzip(byte[] data) throws HttpException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(data);
        } catch (IOException e) {
            throw new HttpException("failed to compress the body", e);
        }
        return out.toByteArray();
    }
}
