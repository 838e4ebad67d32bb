/*
 * Final step of the update state chain: getNextState returns null, which ends the sequence.
 * onHandle POSTs an event to the update event API reporting the shared context's error code and
 * the version it moved from and to. It sends nothing when the error is 10001, which CheckState
 * sets on a 204 reply. HTTP and JSON failures are only logged, so this state never changes the
 * context's error.
 */
package com.pelsavio.iotsmartchecker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class AckState extends State {
    private final String TAG = AckState.class.getSimpleName();

    private static AckState instance = new AckState();

    public static State getInstance() {
        return instance;
    }

    @Override
    public State getNextState() {
        return null;
    }

    @Override
    public void onHandle(UpdateHandler handler) {
        try {
            if(handler.getContext().getError() == 10001){
                Logger.LOGD(TAG, "skip to ack due to latest");
                return;
            }

            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json; charset=UTF-8");
            header.put("Content-Encoding", "gzip");
            String body = getRequestBody(handler);
            Logger.LOGD(TAG, "request body: " + body);
            new HttpClientEx().send("POST", header, "/api/v1/update/event", body);
        } catch (HttpException e) {
            Logger.LOGE(TAG, "failed to request api", e);
        } catch (JSONException e) {
            Logger.LOGE(TAG, "failed to gen request body", e);
        }
    }

    @Override
    public String toString() {
        return "Ack State";
    }

    /**
     * Builds the basic request fields from getBasicRequestJson and adds an "event" object.
     * Example: {..., "event": {"type": 20002, "from_version": scriptVersion, "to_version":
     * manifestVersion}}.
     */
    private String getRequestBody(UpdateHandler handler) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("type", handler.getContext().getError());
        event.put("from_version", handler.getContext().scriptVersion);
        event.put("to_version", handler.getContext().manifestVersion);

        JSONObject res = getBasicRequestJson(handler);
        res.put("event", event);

        return res.toString();
    }
}
