package com.qm.live.attribution.properties;

import com.qm.live.attribution.events.EventValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertiesManager {

    private JSONObject userProperties = new JSONObject();

    /**
     * A copy is stored by re-parsing toString(), so later changes to params do not reach it. The
     * getter hands out a copy too.
     */
    public void setUserProperties(JSONObject params) {
        EventValidator.requireNonNull(params, "params");
        userProperties = copy(params);
    }

    public JSONObject getUserProperties() {
        return copy(userProperties);
    }

    /**
     * A JSONException from re-parsing is rethrown as an unchecked IllegalArgumentException.
     */
    private JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to copy user properties", e);
        }
    }
}
