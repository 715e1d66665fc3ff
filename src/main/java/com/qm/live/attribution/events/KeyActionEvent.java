/*
 * Carries a key-action event name, optional JSON params and an optional trace ID, filled through
 * chained setters. The name passes through requireEventName when set and again in validate().
 * Params go through optionalParams both when stored and when read, so getParams() applies the same
 * handling even when setParams was never called.
 */
package com.qm.live.attribution.events;

import org.json.JSONObject;

/**
 * 关键行为事件参数。
 *
 * <p>客户 APP 直接告诉 SDK 真实事件名和 params，SDK 不做业务值转换。</p>
 */
public class KeyActionEvent {

    private String eventName;
    private JSONObject params;
    private String traceId;

    public static KeyActionEvent create(String eventName, JSONObject params) {
        return new KeyActionEvent().setEventName(eventName).setParams(params);
    }

    public String getEventName() {
        return eventName;
    }

    public KeyActionEvent setEventName(String eventName) {
        // Stores what requireEventName returns; validate() repeats the check to cover an object
        // made with new whose name was never set.
        this.eventName = EventValidator.requireEventName(eventName);
        return this;
    }

    public JSONObject getParams() {
        return EventValidator.optionalParams(params);
    }

    public KeyActionEvent setParams(JSONObject params) {
        this.params = EventValidator.optionalParams(params);
        return this;
    }

    public String getTraceId() {
        return traceId;
    }

    public KeyActionEvent setTraceId(String traceId) {
        this.traceId = EventValidator.trimToNull(traceId);
        return this;
    }

    public void validate() {
        EventValidator.requireEventName(eventName);
    }
}
