/*
 * Builds org.json parameter objects for three outgoing events: a register result, a payment and a
 * dry-run key action. Every builder wraps JSONException in IllegalArgumentException, so callers
 * see one unchecked failure type. Payment mapping validates the ServerPayResult first, then writes
 * order ID, amount and currency, and adds product and pay fields only when they are not blank.
 */
package com.qm.live.attribution.events;

import com.qm.live.attribution.payment.ServerPayResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 业务事件参数映射器。
 */
public final class EventMapper {

    public static final String MEDIA_BYTEDANCE = "bytedance";

    private EventMapper() {
    }

    /**
     * Puts both values as given, with no null or blank check on method.
     */
    public static JSONObject mapRegisterForGravity(String method, boolean success) {
        try {
            JSONObject params = new JSONObject();
            params.put("method", method);
            params.put("success", success);
            return params;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to map register params", e);
        }
    }

    /**
     * Uses the result's own amount in fen; the two-argument overload lets a caller pass a
     * different amount.
     */
    public static JSONObject mapPaymentForByteDance(ServerPayResult result) {
        EventValidator.requireNonNull(result, "result");
        result.validate();
        return mapPaymentForByteDance(result, result.getAmountFen());
    }

    /**
     * Each product field is written twice, under a short key (type, name, id, num) and a
     * product_-prefixed key. channel prefers payChannel and falls back to payMethod, e.g. a blank
     * payChannel with payMethod "card" gives channel "card".
     */
    public static JSONObject mapPaymentForByteDance(ServerPayResult result, long amountFen) {
        EventValidator.requireNonNull(result, "result");
        result.validate();
        try {
            JSONObject params = new JSONObject();
            params.put("order_id", result.getOrderId());
            params.put("amount_fen", amountFen);
            params.put("currency", result.getCurrency());
            putIfNotBlank(params, "type", result.getProductType());
            putIfNotBlank(params, "name", result.getProductName());
            putIfNotBlank(params, "id", result.getProductId());
            // Any non-null count is written, with no range check.
            if (result.getProductNum() != null) {
                params.put("num", result.getProductNum());
            }
            putIfNotBlank(params, "channel", firstNotBlank(result.getPayChannel(), result.getPayMethod()));
            putIfNotBlank(params, "product_id", result.getProductId());
            putIfNotBlank(params, "product_name", result.getProductName());
            putIfNotBlank(params, "product_type", result.getProductType());
            if (result.getProductNum() != null) {
                params.put("product_num", result.getProductNum());
            }
            putIfNotBlank(params, "pay_method", result.getPayMethod());
            putIfNotBlank(params, "pay_channel", result.getPayChannel());
            return params;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to map payment params", e);
        }
    }

    /**
     * Works on a copy so adding origin_event never changes the caller's params; an origin_event
     * key already in params is replaced by the checked event name.
     */
    public static JSONObject mapKeyActionForDryRun(String eventName, JSONObject params) {
        String validEventName = EventValidator.requireEventName(eventName);
        JSONObject payload = copyParams(EventValidator.optionalParams(params));
        try {
            payload.put("origin_event", validEventName);
            return payload;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to map key action dryRun params", e);
        }
    }

    /**
     * trimToNull only decides whether to write; the original value is stored, so surrounding
     * whitespace is kept.
     */
    private static void putIfNotBlank(JSONObject params, String key, String value) throws JSONException {
        if (EventValidator.trimToNull(value) != null) {
            params.put(key, value);
        }
    }

    private static String firstNotBlank(String first, String second) {
        String normalizedFirst = EventValidator.trimToNull(first);
        if (normalizedFirst != null) {
            return normalizedFirst;
        }
        String normalizedSecond = EventValidator.trimToNull(second);
        // Yields the trimmed first value if present, else the trimmed second, else null.
        return normalizedSecond != null ? normalizedSecond : null;
    }

    private static JSONObject copyParams(JSONObject params) {
        try {
            // Serializing and re-parsing builds new objects for nested values too, so later edits
            // to the copy do not reach the source.
            return new JSONObject(params.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to copy event params", e);
        }
    }
}
