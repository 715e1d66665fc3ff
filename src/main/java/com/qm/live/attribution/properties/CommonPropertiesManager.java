package com.qm.live.attribution.properties;

import com.qm.live.attribution.events.EventValidator;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonPropertiesManager {

    private JSONObject commonProperties = new JSONObject();

    /**
     * A copy is stored by re-parsing toString(), so later changes to params do not reach it. The
     * getter hands out a copy too.
     */
    public void setCommonProperties(JSONObject params) {
        EventValidator.requireNonNull(params, "params");
        commonProperties = copy(params);
    }

    public JSONObject getCommonProperties() {
        return copy(commonProperties);
    }

    /**
     * A JSONException from re-parsing is rethrown as an unchecked IllegalArgumentException.
     */
    private JSONObject copy(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to copy common properties", e);
        }
    }
}
