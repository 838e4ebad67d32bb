package com.pelsavio.iotsmartchecker;

import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The body posted to the feedback endpoint: {"feedbacks": [...]}.
 */
class NDataFeedbacks {
    ArrayList<NDataFeedback> feedbacks = new ArrayList<>();

    JSONObject toJson() throws JSONException {
        return new JSONObject(new Gson().toJson(this));
    }
}
