package com.qm.live.attribution.events;

import org.json.JSONObject;

/**
 * Argument rules shared by the SDK entry, the adapters and the event models. Every rule throws
 * IllegalArgumentException naming the argument, so callers can catch one type.
 */
public final class EventValidator {

    private EventValidator() {
    }

    public static <T> T requireNonNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
        return value;
    }

    /**
     * Returns the value trimmed; null, empty and whitespace-only values throw.
     */
    public static String requireNotBlank(String value, String name) {
        String trimmed = trimToNull(value);
        if (trimmed == null) {
            throw new IllegalArgumentException(name + " must not be blank");
        }
        return trimmed;
    }

    /**
     * Returns the value trimmed, or null when it is null, empty or whitespace only.
     */
    public static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    public static String requireEventName(String eventName) {
        return requireNotBlank(eventName, "eventName");
    }

    /**
     * Missing params become an empty object, so callers never handle null.
     */
    public static JSONObject optionalParams(JSONObject params) {
        return params == null ? new JSONObject() : params;
    }
}
