package com.pelsavio.iotsmartchecker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of the script update chain run by UpdateHandler.
 */
abstract class State {
    public abstract State getNextState();

    public abstract void onHandle(UpdateHandler handler);

    /**
     * A state skips its work once an earlier state has set an error code.
     */
    boolean isSkip(int error) {
        return error != 0;
    }

    /**
     * The fields every update request carries: the platform and the installed script version.
     */
    JSONObject getBasicRequestJson(UpdateHandler handler) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("platform", "android");
        res.put("script_version", handler.getContext().scriptVersion);
        return res;
    }
}
