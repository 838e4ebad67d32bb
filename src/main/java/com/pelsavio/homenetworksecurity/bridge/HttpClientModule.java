/*
 * Performs HTTP requests on behalf of JavaScript under the module name "HttpClient". httpRequest
 * reads the method, headers, optional body and timeout from the request map, then hands them to
 * the app's HttpClient on a pooled AsyncTask thread. It answers through exactly one of two
 * callbacks: success with status and data, or error with a type, code and message. Any exception
 * while reading the request or sending it is reported as an "internal" error.
 */
package com.pelsavio.homenetworksecurity.bridge;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.pelsavio.homenetworksecurity.data.CommandsConstants;
import com.pelsavio.homenetworksecurity.util.HttpClient;

import java.util.HashMap;

public class HttpClientModule extends ReactContextBaseJavaModule {
    private static final String TAG = "HttpClient";
    private static final String KEY_TIMEOUT = "timeout";
    private static final String KEY_HEADERS = "headers";
    private static final String KEY_METHOD = "method";
    private static final String KEY_BODY = "body";
    private static final String KEY_MAP = "map";

    private ReactApplicationContext mContext;

    public HttpClientModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @ReactMethod
    public void httpRequest(final String url, final ReadableMap request, final Callback success, final Callback error) {
        // The task runs on THREAD_POOL_EXECUTOR rather than the default serial executor, so
        // several requests can be in flight at once.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    String method = request.getString(KEY_METHOD);
                    ReadableMap headers = request.getMap(KEY_HEADERS);
                    String body = null;
                    if (request.hasKey(KEY_BODY)) {
                        body = request.getString(KEY_BODY);
                    }
                    // Headers are expected nested under request.headers.map. timeout is read with
                    // getInt and is required. A missing method, headers or timeout throws here and
                    // reaches the catch as an internal error.
                    HttpClient.ResponseData data = HttpClient.sendRequest(url, method, convertHeaders(headers.getMap(KEY_MAP)), body, request.getInt(KEY_TIMEOUT));
                    // data.ok alone chooses the callback. A response that is not ok still reaches
                    // error, carrying its status code.
                    if (data.ok) {
                        success.invoke(packResponse(data));
                    } else {
                        error.invoke(packError(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    error.invoke(packInternalError(e.getMessage()));
                }
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private HashMap<String, String> convertHeaders(ReadableMap headers) {
        ReadableMapKeySetIterator it = headers.keySetIterator();
        HashMap<String, String> hashMap = new HashMap<>();
        while (it.hasNextKey()) {
            String key = it.nextKey();
            // Only the first element of each header's array is kept, so {"Accept": ["a", "b"]}
            // sends Accept: a.
            String value = headers.getArray(key).getString(0);
            // The match is case-sensitive, so a header spelled with other capitalisation is passed
            // through unchanged.
            if (key.equals("User-Agent")) {
                hashMap.put(key, composeUserAgent(value));
            } else {
                hashMap.put(key, value);
            }
        }
        return hashMap;
    }

    /**
     * Appends a space and the http.agent system property, so "App/1.0" becomes "App/1.0 " followed
     * by that value. If the property is unset, the text "null" is appended.
     */
    private String composeUserAgent(String ua) {
        // Add Android specific system.http.agent into UA header
        return ua.concat(" ") + System.getProperty("http.agent");
    }

    private WritableMap packResponse(HttpClient.ResponseData data) {
        WritableMap map = new WritableNativeMap();
        map.putInt("status", data.statusCode);
        map.putString("data", data.message);
        return map;
    }

    private WritableMap packError(HttpClient.ResponseData data) {
        WritableMap map = new WritableNativeMap();
        // errorType and message come straight from the response data and may be null.
        map.putString("type", data.errorType);
        map.putInt("code", data.statusCode);
        map.putString("message", data.message);

        Log.d(TAG, "packError map:" + map.toString());
        return map;
    }

    private WritableMap packInternalError(String message) {
        WritableMap map = new WritableNativeMap();
        map.putString("type", "internal");
        // Internal failures always carry the bad-params code, whatever the exception was, and the
        // message may be null.
        map.putInt("code", CommandsConstants.ERROR_CODE_INT_BAD_PARAMS);
        map.putString("message", message);
        Log.d(TAG, "packInternalError map:" + map.toString());
        return map;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
