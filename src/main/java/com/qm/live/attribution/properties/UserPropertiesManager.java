package com.qm.live.attribution.properties;

import com.qm.live.attribution.events.EventValidator;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertiesManager {

    private JSONObject userProperties = new JSONObject();

    /**
     * The params are merged into the kept properties, a key given again taking its new value. Copies
     * are made by re-parsing toString(), so later changes to params do not reach them, and the
     * getter hands out a copy too.
     */
    public void setUserProperties(JSONObject params) {
        EventValidator.requireNonNull(params, "params");
        JSONObject merged = copy(userProperties);
        JSONObject update = copy(params);
        try {
            for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, update.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to merge user properties", e);
        }
        userProperties = merged;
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
