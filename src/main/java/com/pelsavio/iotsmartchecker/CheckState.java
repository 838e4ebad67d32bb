/*
 * Asks the update server whether a newer package exists, the step before PreProcessState. It POSTs
 * the basic request JSON to the update check API. On a normal reply it copies the download url,
 * fp, zip and plain sizes and the manifest version into the shared context, where later states
 * read them. A 204 sets error 10001, a null response or HttpException sets 20000, and an
 * unparsable reply sets 20001.
 */
package com.pelsavio.iotsmartchecker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class CheckState extends State {
    private final String TAG = CheckState.class.getSimpleName();

    private static CheckState instance = new CheckState();

    public static State getInstance() {
        return instance;
    }

    @Override
    public State getNextState() {
        return PreProcessState.getInstance();
    }

    @Override
    public void onHandle(UpdateHandler handler) {
        try {
            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json; charset=UTF-8");
            header.put("Content-Encoding", "gzip");
            String body = getRequestBody(handler);
            Logger.LOGD(TAG, "request body: " + body);
            HttpClient.ResponseData response = new HttpClientEx().send("POST", header, "/api/v1/update/check", body);
            if (response != null) {
                if (response.statusCode == 204) {
                    Logger.LOGI(TAG, "already latest version");
                    handler.getContext().setError(10001);
                } else {
                    Logger.LOGD(TAG, "server response: " + response.message);
                    // Expected shape:
                    // {"app":{"source":{"url","fp","size","plainSize"}},"manifest":{"version"}}.
                    // Any missing key throws JSONException and sets 20001. Context fields assigned
                    // before the failing key keep their new values.
                    JSONObject res = new JSONObject(response.message);
                    JSONObject app = res.getJSONObject("app");
                    JSONObject source = app.getJSONObject("source");
                    handler.getContext().url = source.getString("url");
                    handler.getContext().fp = source.getString("fp");
                    handler.getContext().zipSize = source.getLong("size");
                    handler.getContext().plainSize = source.getLong("plainSize");
                    handler.getContext().manifestVersion = res.getJSONObject("manifest").getString("version");
                }
            } else {
                handler.getContext().setError(20000);
            }
        } catch (HttpException e) {
                Logger.LOGE(TAG, "failed to request api", e);
                handler.getContext().setError(20000);
        } catch (JSONException e) {
            Logger.LOGE(TAG, "failed to parse request api", e);
            handler.getContext().setError(20001);
        }
    }

    @Override
    public String toString() {
        return "Check State";
    }

    /**
     * If the basic JSON can't be built, the body is "" and the check request is still sent with
     * it.
     */
    private String getRequestBody(UpdateHandler handler) {
        String body;

        try {
            body = getBasicRequestJson(handler).toString();
        } catch (JSONException e) {
            Logger.LOGE(TAG, "failed to generate request", e);
            body = "";
        }

        return body;
    }
}
