/*
 * Turns SDK activity into flat string maps and hands them to TlsLogReporter.send. The activity
 * covered is payment results, dry-run callbacks, purchase calls to a media SDK and that SDK's send
 * callbacks, plus init, register, quick-game and ad events. Every record starts from baseFields
 * and goes through sendTrace and compactFields. compactFields keeps a fixed public header and
 * packs all other keys into one "extra" JSON string capped at 2048 characters. For purchase calls,
 * rememberByteDanceTrace stores a trace context in a registry guarded by CONTEXT_LOCK, and each
 * later send callback claims at most one matching context. Expired contexts and contexts over the
 * caps are dropped only during calls that take CONTEXT_LOCK. Call init and setClientIdProvider
 * first so records carry the app package and client id.
 */
package com.qm.live.attribution.tls;

import android.app.Application;

import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.payment.ServerPayResult;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: the constructor is private and every member is static, so all callers
 * share the same registry and session values.
 */
public final class PaymentTraceLogger {

    /**
     * Public event names that callers pass in; compactFields maps each one to a fixed action
     * string, and the two record overloads each accept only one of them.
     */
    public static final String PAY_DRYRUN_CALLBACK_ENTER = "pay_dryrun_callback_enter";
    public static final String DRYRUN_CALLBACK_ON_FAILED = "dryrun_callback_on_failed";
    public static final String DRYRUN_CALLBACK_ON_EMPTY = "dryrun_callback_on_empty";
    public static final String DRYRUN_CALLBACK_ON_TRACK_PAY = "dryrun_callback_on_track_pay";
    public static final String DRYRUN_CALLBACK_ON_TRACK_KEY_ACTIVE =
            "dryrun_callback_on_track_key_active";
    public static final String PAY_BYTEDANCE_PURCHASE_CALL = "pay_bytedance_purchase_call";
    public static final String BYTEDANCE_EVENT_SEND_SUCCESS = "bytedance_event_send_success";
    public static final String BYTEDANCE_EVENT_SEND_FAILURE = "bytedance_event_send_failure";

    /**
     * Internal flow value; compactFields writes it out as "pay", and many branches treat a context
     * or record as payment only when the flow equals this string.
     */
    private static final String FLOW_PAYMENT = "payment";
    private static final String FLOW_KEY_ACTION = "key_action";
    private static final String MEDIA_BYTEDANCE = "bytedance";
    /**
     * Lower-case event key of the media purchase event; only send callbacks with this key get a
     * record when no context matches, and it is the default bd_event in compacted records.
     */
    private static final String BYTEDANCE_PURCHASE_EVENT = "purchase";
    /**
     * A context lives 300000 ms; eviction is lazy and happens only inside the methods that take
     * CONTEXT_LOCK.
     */
    private static final long CONTEXT_TTL_MILLIS = 5 * 60 * 1000L;
    /**
     * Caps on pending contexts: 50 per event key and 200 overall; trimming always removes the
     * oldest first.
     */
    private static final int MAX_CONTEXTS_PER_EVENT = 50;
    private static final int MAX_CONTEXTS_GLOBAL = 200;
    /**
     * Values written to context_match_type; they record which matching rule in
     * takeByteDanceContext or the purchase-call record found the context.
     */
    private static final String CONTEXT_MATCH_THREAD_LOCAL = "thread_local";
    private static final String CONTEXT_MATCH_CORRELATION_ID = "correlation_id";
    private static final String CONTEXT_MATCH_TRACE_ID = "trace_id";
    private static final String CONTEXT_MATCH_EVENT_FIFO = "event_fifo";
    private static final String CONTEXT_MATCH_AMBIGUOUS_EVENT_FIFO = "ambiguous_event_fifo";
    private static final String CONTEXT_MATCH_TRACE_HANDLE = "trace_handle";
    private static final String CONTEXT_MATCH_NO_CONTEXT = "no_context";

    /**
     * Guards the three maps and the deque below; every method whose name ends in Locked assumes
     * the caller already holds it.
     */
    private static final Object CONTEXT_LOCK = new Object();
    /**
     * FIFO queue of pending contexts per event key (trimmed, lower-cased event name); a queue is
     * removed from the map as soon as it becomes empty.
     */
    private static final Map<String, ArrayDeque<ByteDanceTraceContext>> BYTE_DANCE_CONTEXTS =
            new LinkedHashMap<>();
    /**
     * Index by trace id and by order id; both keys usually point to the same context, and a newer
     * context with the same key replaces the older entry.
     */
    private static final Map<String, ByteDanceTraceContext> CONTEXT_BY_TRACE_ID = new LinkedHashMap<>();
    /**
     * Index by generated correlation id, the key used for thread-local and correlation-id matches.
     */
    private static final Map<String, ByteDanceTraceContext> CONTEXT_BY_CORRELATION_ID =
            new LinkedHashMap<>();
    /**
     * All pending contexts in creation order, so the TTL scan and the global cap both work from
     * the oldest end.
     */
    private static final ArrayDeque<ByteDanceTraceContext> ALL_CONTEXTS = new ArrayDeque<>();
    /**
     * Per-thread handle set by enterByteDanceTrace; takeByteDanceContext checks it before any
     * other matching rule.
     */
    private static final ThreadLocal<ByteDanceTraceHandle> ACTIVE_BYTE_DANCE_TRACE =
            new ThreadLocal<>();

    /**
     * Written by init and read by every baseFields call; stays empty until init runs with a
     * non-null Application.
     */
    private static volatile String appPackage = "";
    private static volatile ClientIdProvider clientIdProvider;
    /**
     * Trimmed uid of the current quick-game session; compactFields writes it as user_id on every
     * record after passing it through TlsLogReporter.protectSecrets.
     */
    private static volatile String currentQuickGameUid = "";
    /**
     * Throwables whose quick-game init failure was already reported; weak keys let those
     * exceptions be collected, and access is synchronized on the map itself.
     */
    private static final Map<Throwable, Boolean> QUICK_GAME_INIT_FAILURES = new WeakHashMap<>();

    private PaymentTraceLogger() {
    }

    /**
     * Queried on every record through currentClientId; an exception from getClientId yields an
     * empty client id instead of failing the record.
     */
    public interface ClientIdProvider {
        String getClientId();
    }

    /**
     * Any failure, including one from TlsLogReporter.init, is logged and swallowed so app startup
     * never sees an exception from here.
     */
    public static void init(Application application) {
        try {
            appPackage = application == null ? "" : safeValue(application.getPackageName());
            TlsLogReporter.init();
        } catch (Throwable error) {
            QMLog.w("qm_tls_init_failed reason=" + error.getClass().getSimpleName() + ": init_wrapper_failed");
        }
    }

    public static void setClientIdProvider(ClientIdProvider provider) {
        clientIdProvider = provider;
    }

    /**
     * A null uid becomes "", which compactFields then sends as an empty user_id.
     */
    public static void updateQuickGameSession(String uid) {
        currentQuickGameUid = uid == null ? "" : uid.trim();
    }

    /**
     * Only the dry-run enter event is accepted; the order id doubles as trace id, so compactFields
     * later drops trace_id because it equals order_id.
     */
    public static void record(String eventName, ServerPayResult result) {
        if (!PAY_DRYRUN_CALLBACK_ENTER.equals(eventName)) {
            QMLog.w("qm_tls_payment_trace_skipped event=" + safeValue(eventName)
                    + ", reason=unsupported_payment_event");
            return;
        }
        try {
            if (result == null) {
                QMLog.w("qm_tls_payment_trace_skipped event=" + eventName
                        + ", reason=null_payment_result");
                return;
            }
            String orderId = safeValue(result.getOrderId());
            JSONObject input = serverPayToJson(result);
            Map<String, String> fields = baseFields(eventName);
            fields.put("flow", FLOW_PAYMENT);
            fields.put("order_id", orderId);
            fields.put("trace_id", orderId);
            fields.put("amount_fen", valueOf(result.getAmountFen()));
            fields.put("currency", safeValue(result.getCurrency()));
            fields.put("product_id", safeValue(result.getProductId()));
            fields.put("product_name", safeValue(result.getProductName()));
            fields.put("product_type", safeValue(result.getProductType()));
            // A missing product count becomes "", and compactFields drops empty known fields.
            fields.put("product_num", result.getProductNum() == null ? "" : String.valueOf(result.getProductNum()));
            // pay_method falls back to the channel; with no method and channel "card", both become
            // "card" and compactFields then omits pay_channel as a duplicate.
            fields.put("pay_method", firstNotBlank(result.getPayMethod(), result.getPayChannel()));
            fields.put("pay_channel", safeValue(result.getPayChannel()));
            fields.put("input_params", safeJson(input));
            // "{}" is skipped by putPayloadPart, so this record carries no callback part in extra.
            fields.put("method_return_params", "{}");
            fields.put("call_result", "returned");
            sendTrace(eventName, fields);
        } catch (Throwable error) {
            QMLog.w("qm_tls_payment_trace_failed event=" + eventName
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    public static void record(String eventName,
                              JSONObject purchaseParams,
                              int totalFee) {
        record(eventName, purchaseParams, totalFee, null);
    }

    /**
     * Prefers the snapshot stored in the handle; without a valid handle it rebuilds payment fields
     * from the params and looks up a pending context by trace id. Neither path removes the context
     * from the registry, so a later send callback can still claim it.
     */
    public static void record(String eventName,
                              JSONObject purchaseParams,
                              int totalFee,
                              ByteDanceTraceHandle contextHandle) {
        if (!PAY_BYTEDANCE_PURCHASE_CALL.equals(eventName)) {
            QMLog.w("qm_tls_payment_trace_skipped event=" + safeValue(eventName)
                    + ", reason=unsupported_payment_event");
            return;
        }
        try {
            // A null params object is treated as empty, so every id and product field becomes "".
            JSONObject params = purchaseParams == null ? new JSONObject() : purchaseParams;
            String orderId = safeValue(params.optString("order_id", ""));
            // The order id wins as trace key; trace_id from the params is used only when order_id
            // is blank.
            String traceId = firstNotBlank(orderId, params.optString("trace_id", ""));
            // Returns null for a null or invalid handle, which selects the rebuild branch below.
            Map<String, String> fields = fieldsFromHandle(contextHandle, eventName, CONTEXT_MATCH_TRACE_HANDLE);
            if (fields == null) {
                fields = baseFields(eventName);
                fillPaymentFields(fields, params, totalFee);
                fields.put("order_id", orderId);
                fields.put("trace_id", traceId);
                // This lookup does not consume the context; it only fills correlation_id,
                // context_match_type and context_age_ms.
                fillKnownContextFields(fields, traceId, orderId);
            }
            // Overwrites any input_params copied from the handle, so the record shows the params
            // of this call.
            fields.put("input_params", safeJson(params));
            fields.put("method_return_params", "{}");
            fields.put("call_result", "returned");
            sendTrace(eventName, fields);
        } catch (Throwable error) {
            QMLog.w("qm_tls_payment_trace_failed event=" + eventName
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Does not check eventName; the result comes from dryRunCallbackResult, so an unlisted name
     * such as the dry-run enter event gets "unknown", which compactFields turns into "skip".
     */
    public static void recordDryRunCallback(String eventName,
                                            String flow,
                                            String traceId,
                                            String biz,
                                            String media,
                                            Long amountFen,
                                            String callbackDetail,
                                            JSONObject callbackPayload,
                                            JSONObject returnParams) {
        try {
            JSONObject callback = callbackPayload == null ? new JSONObject() : callbackPayload;
            JSONObject returnValues = returnParams == null ? new JSONObject() : returnParams;
            // A blank flow defaults to payment.
            String safeFlow = firstNotBlank(flow, FLOW_PAYMENT);
            String safeTraceId = safeValue(traceId);
            Map<String, String> fields = baseFields(eventName);
            fields.put("flow", safeFlow);
            fields.put("trace_id", safeTraceId);
            // Only payment records mirror the trace id into order_id; other flows keep order_id
            // unset and compactFields omits it.
            if (FLOW_PAYMENT.equals(safeFlow)) {
                fields.put("order_id", safeTraceId);
            }
            // The caller's biz value travels as source_event; putIfNotBlank leaves blank values
            // out.
            putIfNotBlank(fields, "source_event", biz);
            putIfNotBlank(fields, "media", media);
            if (amountFen != null) {
                fields.put("amount_fen", String.valueOf(amountFen));
            }
            putIfNotBlank(fields, "callback_detail", callbackDetail);
            fields.put("input_params", safeJson(callback));
            fields.put("method_return_params", safeJson(returnValues));
            fields.put("result", dryRunCallbackResult(eventName));
            sendTrace(eventName, fields);
        } catch (Throwable error) {
            QMLog.w("qm_tls_dryrun_callback_trace_failed event=" + safeValue(eventName)
                    + ", reason=" + error.getClass().getSimpleName());
        }
    }

    /**
     * Builds a snapshot of the record fields, stores it as a pending context under CONTEXT_LOCK
     * and returns a detached handle copy. Returns null when the event name is blank or anything
     * throws; the purchase-call record and send callbacks then work without a handle.
     */
    public static ByteDanceTraceHandle rememberByteDanceTrace(String eventName,
                                                               String flow,
                                                               String traceId,
                                                               JSONObject params,
                                                               Integer totalFee,
                                                               String action) {
        try {
            // The key is the trimmed, lower-cased event name, the same form takeByteDanceContext
            // derives from a callback's event name.
            String eventKey = contextKey(eventName);
            if (eventKey.length() == 0) {
                return null;
            }
            long createdAt = System.currentTimeMillis();
            String safeFlow = firstNotBlank(flow, FLOW_PAYMENT);
            JSONObject safeParams = params == null ? new JSONObject() : params;
            // A fresh random id per context, so a thread-local or correlation-id match can only
            // ever hit this one context.
            String correlationId = createCorrelationId();
            String orderId = safeValue(safeParams.optString("order_id", ""));
            String safeTraceId = safeValue(traceId);
            // For payment the order id from the params overrides the caller's trace id; the
            // caller's value is used only when order_id is blank.
            if (FLOW_PAYMENT.equals(safeFlow)) {
                safeTraceId = firstNotBlank(orderId, safeTraceId);
            }

            // The event is left blank here; fieldsFromHandle, prepareLifecycleFields and
            // compactFields all set it when the snapshot is reused.
            Map<String, String> fields = baseFields("");
            fields.put("flow", safeFlow);
            fields.put("correlation_id", correlationId);
            fields.put("trace_id", safeTraceId);
            fields.put("order_id", orderId);
            fields.put("media", MEDIA_BYTEDANCE);
            if (FLOW_PAYMENT.equals(safeFlow)) {
                fillPaymentFields(fields, safeParams, totalFee);
                // fillPaymentFields just set correlation_id, trace_id and order_id from the
                // params, where correlation_id is usually blank, so the generated and resolved ids
                // are put back.
                fields.put("correlation_id", correlationId);
                fields.put("trace_id", safeTraceId);
                fields.put("order_id", orderId);
            } else {
                // Non-payment flows keep only the params' origin_event as source_event and no
                // payment details.
                putIfNotBlank(fields, "source_event", safeParams.optString("origin_event", ""));
            }
            fields.put("input_params", safeJson(safeParams));
            fields.put("method_return_params", "{}");

            // The context keeps this exact map; the handle returned below holds its own copy.
            ByteDanceTraceContext context = new ByteDanceTraceContext(
                    correlationId,
                    safeTraceId,
                    orderId,
                    safeValue(eventName),
                    eventKey,
                    safeFlow,
                    createdAt,
                    fields
            );
            // Expired contexts go first so they do not count toward the caps. The new context is
            // appended last, so the oldest-first trims remove older entries before it.
            synchronized (CONTEXT_LOCK) {
                evictExpiredContextsLocked(createdAt);
                addContextLocked(context);
                trimEventQueueLocked(eventKey, createdAt);
                trimGlobalContextsLocked(createdAt);
            }
            // The handle is a copy; removing the context from the registry later does not change
            // or invalidate it.
            return ByteDanceTraceHandle.fromContext(context);
        } catch (Throwable error) {
            QMLog.w("qm_tls_bytedance_trace_context_failed eventName=" + safeValue(eventName)
                    + ", reason=" + error.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Ignores null or invalid handles; a valid one replaces any handle already active on this
     * thread.
     */
    public static void enterByteDanceTrace(ByteDanceTraceHandle contextHandle) {
        if (contextHandle == null || !contextHandle.isValid()) {
            return;
        }
        ACTIVE_BYTE_DANCE_TRACE.set(contextHandle);
    }

    /**
     * Clears the slot only when nothing is active, the same handle is active, or the active handle
     * has the same correlation id. After enter A then enter B, exit A leaves B active.
     */
    public static void exitByteDanceTrace(ByteDanceTraceHandle contextHandle) {
        if (contextHandle == null) {
            return;
        }
        ByteDanceTraceHandle active = ACTIVE_BYTE_DANCE_TRACE.get();
        if (active == null
                || active == contextHandle
                || safeValue(active.correlationId).equals(safeValue(contextHandle.correlationId))) {
            ACTIVE_BYTE_DANCE_TRACE.remove();
        }
    }

    /**
     * Claims at most one pending context and builds the record from it; a null field map means the
     * event is skipped, for example a non-purchase event with no context.
     */
    public static void recordByteDanceEventSendSuccess(String eventName, String callbackInfo) {
        try {
            ContextMatch contextMatch = takeByteDanceContext(eventName, callbackInfo, null);
            Map<String, String> fields = prepareLifecycleFields(contextMatch, eventName, BYTEDANCE_EVENT_SEND_SUCCESS);
            if (fields == null) {
                return;
            }
            fields.put("bytedance_event_name", safeValue(eventName));
            // Stored as callback_message truncated to 512 characters; compactFields also uses it
            // as detail when no other detail is set.
            fields.put("callback_message", safeDiagnosticText(callbackInfo));
            // A null callbackInfo yields an empty object, which safeJson writes as "{}" and
            // putPayloadPart then skips.
            fields.put("method_return_params", safeJson(simpleJson("message", callbackInfo)));
            fields.put("call_result", "success");
            sendTrace(BYTEDANCE_EVENT_SEND_SUCCESS, fields);
        } catch (Throwable error) {
            traceFailure("bytedance_lifecycle", error);
        }
    }

    /**
     * Same matching as the success path, but the throwable's message is also searched for ids, and
     * the error code and throwable details go into the callback part.
     */
    public static void recordByteDanceEventSendFailure(String eventName,
                                                       int errorCode,
                                                       String callbackInfo,
                                                       Throwable throwable) {
        try {
            ContextMatch contextMatch = takeByteDanceContext(eventName, callbackInfo, throwable);
            Map<String, String> fields = prepareLifecycleFields(contextMatch, eventName, BYTEDANCE_EVENT_SEND_FAILURE);
            if (fields == null) {
                return;
            }
            JSONObject returnParams = simpleJson("message", callbackInfo);
            // The numeric code is stored both in the callback JSON and as the flat
            // bytedance_reason field.
            putJson(returnParams, "reason", errorCode);
            if (throwable != null) {
                putJson(returnParams, "throwable_type", throwable.getClass().getName());
                putJson(returnParams, "throwable_message", throwable.getMessage());
            }
            fields.put("bytedance_event_name", safeValue(eventName));
            fields.put("bytedance_reason", String.valueOf(errorCode));
            fields.put("callback_message", safeDiagnosticText(callbackInfo));
            fields.put("method_return_params", safeJson(returnParams));
            fields.put("call_result", "failure");
            sendTrace(BYTEDANCE_EVENT_SEND_FAILURE, fields);
        } catch (Throwable error) {
            traceFailure("bytedance_lifecycle", error);
        }
    }

    /**
     * Rules are tried in order: the thread's active handle, then correlation id, trace id and
     * order id parsed from the callback text, then the event queue when it holds exactly one
     * context. A match is removed from every structure, so each context is reported at most once.
     * Returns null only when nothing matched and no contexts were pending.
     */
    private static ContextMatch takeByteDanceContext(String eventName,
                                                     String callbackInfo,
                                                     Throwable throwable) {
        String eventKey = contextKey(eventName);
        // Parsing happens before the lock is taken, so JSON and text scanning does not hold
        // CONTEXT_LOCK.
        CallbackHints hints = extractCallbackHints(callbackInfo, throwable);
        long now = System.currentTimeMillis();
        ContextMatch matched = null;
        synchronized (CONTEXT_LOCK) {
            evictExpiredContextsLocked(now);
            // Counted after expiry and before any removal, so the count reported in ContextMatch
            // includes the matched context.
            int candidateCount = eventQueueSizeLocked(eventKey);
            ByteDanceTraceHandle active = ACTIVE_BYTE_DANCE_TRACE.get();
            // The active handle is used only for the same event key; a handle entered for another
            // event name falls through to the rules below.
            if (active != null && active.isValid() && eventKey.equals(active.eventKey)) {
                // Looking the handle up in the index means a context that expired or was already
                // claimed is not matched, even if the thread still holds its handle.
                ByteDanceTraceContext context = CONTEXT_BY_CORRELATION_ID.get(active.correlationId);
                if (context != null) {
                    matched = new ContextMatch(context, CONTEXT_MATCH_THREAD_LOCAL, candidateCount);
                }
            }
            String correlationId = safeValue(hints.correlationId);
            if (matched == null && correlationId.length() > 0) {
                ByteDanceTraceContext context = CONTEXT_BY_CORRELATION_ID.get(correlationId);
                if (context != null) {
                    matched = new ContextMatch(context, CONTEXT_MATCH_CORRELATION_ID, candidateCount);
                }
            }
            if (matched == null) {
                // The trace id hint is tried before the order id; both are keys of the same index.
                String traceKey = firstNotBlank(hints.traceId, hints.orderId);
                if (traceKey.length() > 0) {
                    ByteDanceTraceContext context = CONTEXT_BY_TRACE_ID.get(traceKey);
                    if (context != null) {
                        matched = new ContextMatch(context, CONTEXT_MATCH_TRACE_ID, candidateCount);
                    }
                }
            }
            // With exactly one pending context, e.g. one purchase queued and a callback without
            // ids, that context is taken. With two or more the callback cannot be tied to one, so
            // an ambiguous match with no context is returned along with the count.
            if (matched == null && candidateCount == 1) {
                // The poll already took the context off its queue; removeContextLocked below still
                // clears the other structures, and removing an absent element from the queue
                // changes nothing.
                matched = new ContextMatch(pollEventQueueLocked(eventKey), CONTEXT_MATCH_EVENT_FIFO, candidateCount);
            } else if (matched == null && candidateCount > 1) {
                matched = new ContextMatch(null, CONTEXT_MATCH_AMBIGUOUS_EVENT_FIFO, candidateCount);
            }

            if (matched != null && matched.context != null) {
                // A claimed context is not logged as evicted, because claiming is the normal end
                // of its life.
                removeContextLocked(matched.context, "", now, false);
            }
        }
        if (matched == null) {
            QMLog.i("qm_tls_bytedance_lifecycle_unmatched eventName=" + safeValue(eventName)
                    + ", reason=" + CONTEXT_MATCH_NO_CONTEXT);
        }
        return matched;
    }

    /**
     * With no match, or an ambiguous one, only the purchase event gets a placeholder payment
     * record and other events return null. A matched context outside the payment flow also returns
     * null. Otherwise the stored snapshot is copied and refreshed with the current time, client
     * id, ids, match type and age.
     */
    private static Map<String, String> prepareLifecycleFields(ContextMatch contextMatch,
                                                              String eventName,
                                                              String traceEventName) {
        if (contextMatch == null) {
            if (!isPaymentByteDanceEvent(eventName)) {
                return null;
            }
            Map<String, String> fields = noContextPaymentLifecycleFields(
                    eventName,
                    traceEventName,
                    CONTEXT_MATCH_NO_CONTEXT,
                    0
            );
            QMLog.i("qm_tls_bytedance_lifecycle_no_context eventName=" + safeValue(eventName)
                    + ", context_match_type=" + CONTEXT_MATCH_NO_CONTEXT);
            return fields;
        }
        ByteDanceTraceContext context = contextMatch.context;
        if (context == null) {
            if (!isPaymentByteDanceEvent(eventName)) {
                return null;
            }
            Map<String, String> fields = noContextPaymentLifecycleFields(
                    eventName,
                    traceEventName,
                    contextMatch.matchType,
                    contextMatch.pendingContextCount
            );
            QMLog.i("qm_tls_bytedance_lifecycle_no_context eventName=" + safeValue(eventName)
                    + ", context_match_type=" + safeValue(contextMatch.matchType));
            return fields;
        }
        if (!FLOW_PAYMENT.equals(context.flow)) {
            QMLog.i("qm_tls_bytedance_lifecycle_skipped eventName=" + safeValue(eventName)
                    + ", reason=non_payment_context"
                    + ", flow=" + safeValue(context.flow)
                    + ", context_match_type=" + safeValue(contextMatch.matchType));
            return null;
        }
        long now = System.currentTimeMillis();
        // The copy keeps the stored snapshot map unchanged while this record's fields are
        // rewritten.
        Map<String, String> fields = new LinkedHashMap<>(context.fields);
        fields.put("event", traceEventName);
        fields.put("ts", String.valueOf(now));
        fields.put("client_id", safeValue(currentClientId()));
        fields.put("context_match_type", safeValue(contextMatch.matchType));
        // Clamped at zero, so a clock that moved backwards never yields a negative age.
        fields.put("context_age_ms", String.valueOf(Math.max(0L, now - context.createdAtMillis)));
        fields.put("correlation_id", safeValue(context.correlationId));
        fields.put("trace_id", safeValue(context.traceId));
        fields.put("order_id", safeValue(context.orderId));
        return fields;
    }

    /**
     * Gives an unmatched purchase callback the same keys as a matched one, all blank.
     * compactFields drops the blank known fields, so the sent record carries mainly flow, media,
     * match type and event name.
     */
    private static Map<String, String> noContextPaymentLifecycleFields(String eventName,
                                                                       String traceEventName,
                                                                       String contextMatchType,
                                                                       int pendingContextCount) {
        Map<String, String> fields = baseFields(traceEventName);
        fields.put("flow", FLOW_PAYMENT);
        fields.put("media", MEDIA_BYTEDANCE);
        fields.put("context_match_type", firstNotBlank(contextMatchType, CONTEXT_MATCH_NO_CONTEXT));
        fields.put("context_age_ms", "");
        fields.put("bytedance_event_name", safeValue(eventName));
        fields.put("order_id", "");
        fields.put("trace_id", "");
        fields.put("amount_fen", "");
        fields.put("currency", "");
        fields.put("product_id", "");
        fields.put("product_name", "");
        fields.put("product_type", "");
        fields.put("product_num", "");
        fields.put("pay_method", "");
        fields.put("pay_channel", "");
        fields.put("input_params", "{}");
        fields.put("method_return_params", "{}");
        return fields;
    }

    /**
     * Compares the trimmed, lower-cased name, so " Purchase" also counts as the purchase event.
     */
    private static boolean isPaymentByteDanceEvent(String eventName) {
        return BYTEDANCE_PURCHASE_EVENT.equals(contextKey(eventName));
    }

    /**
     * Creates the event queue on first use and adds the context to the queue, the global deque and
     * both indexes. Blank ids are not indexed, and a trace id equal to the order id simply writes
     * the same entry twice.
     */
    private static void addContextLocked(ByteDanceTraceContext context) {
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(context.eventKey);
        if (queue == null) {
            queue = new ArrayDeque<>();
            BYTE_DANCE_CONTEXTS.put(context.eventKey, queue);
        }
        queue.offer(context);
        ALL_CONTEXTS.offer(context);
        if (context.correlationId.length() > 0) {
            CONTEXT_BY_CORRELATION_ID.put(context.correlationId, context);
        }
        putTraceIndexLocked(context.traceId, context);
        putTraceIndexLocked(context.orderId, context);
    }

    /**
     * Returns null for a blank key or an unknown queue; a queue emptied by the poll is removed
     * from the map.
     */
    private static ByteDanceTraceContext pollEventQueueLocked(String eventKey) {
        if (eventKey.length() == 0) {
            return null;
        }
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(eventKey);
        if (queue == null) {
            return null;
        }
        ByteDanceTraceContext context = queue.poll();
        if (queue.isEmpty()) {
            BYTE_DANCE_CONTEXTS.remove(eventKey);
        }
        return context;
    }

    private static int eventQueueSizeLocked(String eventKey) {
        if (eventKey.length() == 0) {
            return 0;
        }
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(eventKey);
        return queue == null ? 0 : queue.size();
    }

    /**
     * Blank keys are skipped, so an empty trace or order id never becomes an index entry.
     */
    private static void putTraceIndexLocked(String traceKey, ByteDanceTraceContext context) {
        String safeKey = safeValue(traceKey);
        if (safeKey.length() > 0) {
            CONTEXT_BY_TRACE_ID.put(safeKey, context);
        }
    }

    /**
     * Removes a context from all four structures and logs only when asked. Index entries are
     * removed only while they still point to this instance, so a newer context with the same id
     * stays reachable.
     */
    private static void removeContextLocked(ByteDanceTraceContext context,
                                            String evictedReason,
                                            long now,
                                            boolean shouldLogEvicted) {
        if (context == null) {
            return;
        }
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(context.eventKey);
        if (queue != null) {
            queue.remove(context);
            if (queue.isEmpty()) {
                BYTE_DANCE_CONTEXTS.remove(context.eventKey);
            }
        }
        // A linear scan of the global deque, which the cap keeps at 200 entries or fewer.
        ALL_CONTEXTS.remove(context);
        removeCorrelationIndexLocked(context);
        removeTraceIndexLocked(context.traceId, context);
        removeTraceIndexLocked(context.orderId, context);
        if (shouldLogEvicted) {
            logContextEvicted(evictedReason, context, now);
        }
    }

    private static void removeCorrelationIndexLocked(ByteDanceTraceContext context) {
        if (context.correlationId.length() == 0) {
            return;
        }
        // Compares by reference: if a newer context took this correlation id, its entry is kept.
        if (CONTEXT_BY_CORRELATION_ID.get(context.correlationId) == context) {
            CONTEXT_BY_CORRELATION_ID.remove(context.correlationId);
        }
    }

    private static void removeTraceIndexLocked(String traceKey, ByteDanceTraceContext context) {
        String safeKey = safeValue(traceKey);
        if (safeKey.length() == 0) {
            return;
        }
        if (CONTEXT_BY_TRACE_ID.get(safeKey) == context) {
            CONTEXT_BY_TRACE_ID.remove(safeKey);
        }
    }

    /**
     * Removal is strictly older than the TTL: created at 1000 and checked at 301000 gives an age
     * of exactly 300000 and survives, while a check at 301001 evicts it. The iterator's own remove
     * drops the entry from the deque being walked, and the helper clears the other structures.
     */
    private static void evictExpiredContextsLocked(long now) {
        Iterator<ByteDanceTraceContext> iterator = ALL_CONTEXTS.iterator();
        while (iterator.hasNext()) {
            ByteDanceTraceContext context = iterator.next();
            if (now - context.createdAtMillis > CONTEXT_TTL_MILLIS) {
                iterator.remove();
                removeContextAfterGlobalIteratorLocked(context, "expired", now);
            }
        }
    }

    /**
     * Polls from the head, so with 51 contexts for one key the single oldest is evicted and
     * logged; removeContextLocked then clears the indexes and the global deque.
     */
    private static void trimEventQueueLocked(String eventKey, long now) {
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(eventKey);
        while (queue != null && queue.size() > MAX_CONTEXTS_PER_EVENT) {
            ByteDanceTraceContext evicted = queue.poll();
            if (evicted != null) {
                removeContextLocked(evicted, "event_queue_limit", now, true);
            }
        }
        // The map entry may already be gone because removeContextLocked deletes emptied queues;
        // removing a missing key has no effect.
        if (queue != null && queue.isEmpty()) {
            BYTE_DANCE_CONTEXTS.remove(eventKey);
        }
    }

    /**
     * Polls the oldest entries from the global deque, then lets the helper clear the per-event
     * queue and the indexes.
     */
    private static void trimGlobalContextsLocked(long now) {
        while (ALL_CONTEXTS.size() > MAX_CONTEXTS_GLOBAL) {
            ByteDanceTraceContext evicted = ALL_CONTEXTS.poll();
            if (evicted != null) {
                removeContextAfterGlobalIteratorLocked(evicted, "global_limit", now);
            }
        }
    }

    /**
     * Same cleanup as removeContextLocked except for the global deque, which the caller has
     * already removed the entry from; it always logs.
     */
    private static void removeContextAfterGlobalIteratorLocked(ByteDanceTraceContext context,
                                                               String evictedReason,
                                                               long now) {
        ArrayDeque<ByteDanceTraceContext> queue = BYTE_DANCE_CONTEXTS.get(context.eventKey);
        if (queue != null) {
            queue.remove(context);
            if (queue.isEmpty()) {
                BYTE_DANCE_CONTEXTS.remove(context.eventKey);
            }
        }
        removeCorrelationIndexLocked(context);
        removeTraceIndexLocked(context.traceId, context);
        removeTraceIndexLocked(context.orderId, context);
        logContextEvicted(evictedReason, context, now);
    }

    /**
     * Logs only whether each id was set, never the id values themselves, plus the age clamped at
     * zero.
     */
    private static void logContextEvicted(String evictedReason,
                                          ByteDanceTraceContext context,
                                          long now) {
        QMLog.w("qm_tls_context_evicted reason=" + safeValue(evictedReason)
                + ", eventName=" + safeValue(context.eventName)
                + ", flow=" + safeValue(context.flow)
                + ", traceIdSet=" + (context.traceId.length() > 0)
                + ", orderIdSet=" + (context.orderId.length() > 0)
                + ", correlationIdSet=" + (context.correlationId.length() > 0)
                + ", ageMs=" + Math.max(0L, now - context.createdAtMillis));
    }

    /**
     * A null detail is stored as is; compactFields treats it as absent and falls back to
     * callback_detail and callback_message, which this record does not have.
     */
    public static void recordInit(boolean success, String detail) {
        try {
            Map<String, String> fields = baseFields("sdk_init_result");
            fields.put("flow", "init");
            fields.put("result", success ? "ok" : "fail");
            fields.put("detail", detail);
            sendTrace("sdk_init_result", fields);
        } catch (Throwable error) {
            traceFailure("sdk_init_result", error);
        }
    }

    /**
     * result depends only on whether an error was passed; regSuccess is sent separately as
     * reg_success, so a failed registration without an exception still reads "ok".
     */
    public static void recordRegister(String regMethod, boolean regSuccess, Throwable error) {
        try {
            Map<String, String> fields = baseFields("register");
            fields.put("flow", "register");
            fields.put("result", error == null ? "ok" : "fail");
            fields.put("reg_method", regMethod);
            fields.put("reg_success", String.valueOf(regSuccess));
            fields.put("detail", error == null ? "reportRegister" : error.getMessage());
            sendTrace("register", fields);
        } catch (Throwable error2) {
            traceFailure("register", error2);
        }
    }

    /**
     * Walks the cause chain with an identity set, which also stops at cause cycles. If any
     * throwable in the chain was already reported, the call returns without recording; otherwise
     * every throwable in the chain is marked. After wrapper W with cause C is reported, a later
     * call with C alone is skipped.
     */
    public static void recordQuickGameInitFailure(Throwable error) {
        try {
            synchronized (QUICK_GAME_INIT_FAILURES) {
                Set<Throwable> chain = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
                Throwable current = error;
                while (current != null && chain.add(current)) {
                    if (QUICK_GAME_INIT_FAILURES.containsKey(current)) {
                        return;
                    }
                    current = current.getCause();
                }
                for (Throwable handled : chain) {
                    QUICK_GAME_INIT_FAILURES.put(handled, Boolean.TRUE);
                }
            }
            // A null error gives an empty chain, so each such call is recorded with the default
            // detail.
            recordQuickGame("quickgame_init_failed", error == null ? "quickgame_init_failed" : error.getMessage(), null);
        } catch (Throwable error2) {
            traceFailure("qg", error2);
        }
    }

    /**
     * Maps six quick-game events onto three trace events and ignores every other name. The suffix
     * decides the result, an empty detail falls back to the event name, and a null payload becomes
     * {"message": detail}.
     */
    public static void recordQuickGame(String event, String detail, JSONObject payload) {
        try {
            String eventName;
            String qgAction;
            if ("quickgame_init_success".equals(event) || "quickgame_init_failed".equals(event)) {
                eventName = "qg_init_result";
                qgAction = "init";
            } else if ("quickgame_login_success".equals(event) || "quickgame_login_failed".equals(event)) {
                eventName = "qg_login";
                qgAction = "login";
            } else if ("quickgame_pay_success".equals(event) || "quickgame_pay_failed".equals(event)) {
                eventName = "qg_pay_client";
                qgAction = "pay_client";
            } else {
                return;
            }
            Map<String, String> fields = baseFields(eventName);
            fields.put("flow", "qg");
            fields.put("qg_action", qgAction);
            fields.put("result", event.endsWith("_success") ? "ok" : "fail");
            fields.put("detail", detail == null || detail.isEmpty() ? event : detail);
            fields.put("payload", safeJson(payload == null ? simpleJson("message", detail) : payload));
            sendTrace(eventName, fields);
        } catch (Throwable error) {
            traceFailure("qg", error);
        }
    }

    /**
     * Nothing is recorded when disabled or for an unknown action. A null adAction makes the switch
     * throw NullPointerException, which the catch below logs under "ad".
     */
    public static void recordAd(boolean enabled,
                                String adAction,
                                boolean success,
                                String placementId,
                                String tobidUserId,
                                AdShowEvent event,
                                JSONObject data,
                                String detail) {
        if (!enabled) {
            return;
        }
        try {
            String eventName;
            switch (adAction) {
                case "init":
                    eventName = "ad_init_result";
                    break;
                case "load":
                    eventName = "ad_load";
                    break;
                case "show":
                    eventName = "ad_show";
                    break;
                case "reward":
                    eventName = "ad_reward";
                    break;
                case "close":
                    eventName = "ad_close";
                    break;
                case "gravity_show":
                    eventName = "ad_gravity_show";
                    break;
                default:
                    return;
            }
            Map<String, String> fields = baseFields(eventName);
            fields.put("flow", "ad");
            fields.put("result", success ? "ok" : "fail");
            fields.put("detail", detail);
            fields.put("ad_action", adAction);
            putIfNotBlank(fields, "placement_id", placementId);
            putIfNotBlank(fields, "user_id", tobidUserId);
            // Copied through its string form, so the putJson calls below never change the caller's
            // JSONObject.
            JSONObject payload = data == null ? new JSONObject() : new JSONObject(data.toString());
            if (placementId != null && !placementId.isEmpty()) {
                putJson(payload, "placementId", placementId);
            }
            // A show record without the flag gets ad_show_reported=false in its payload.
            if ("show".equals(adAction) && !payload.has("ad_show_reported")) {
                putJson(payload, "ad_show_reported", false);
            }
            // Non-blank values from the event overwrite the fields set from the parameters, e.g.
            // placement_id; putIfNotBlank leaves the earlier value when the event's value is
            // blank.
            if (event != null) {
                putIfNotBlank(fields, "placement_id", event.getAdPlacementId());
                putIfNotBlank(fields, "ad_union", event.getAdUnionType());
                putIfNotBlank(fields, "ad_type", event.getAdType());
                putIfNotBlank(fields, "adn_type", event.getAdnType());
                putIfNotBlank(fields, "ad_source_id", event.getAdSourceId());
                fields.put("ecpm_yuan", String.valueOf(event.getEcpmYuan()));
                putJson(payload, "adUnionType", event.getAdUnionType());
                putJson(payload, "adPlacementId", event.getAdPlacementId());
                putJson(payload, "adSourceId", event.getAdSourceId());
                putJson(payload, "adType", event.getAdType());
                putJson(payload, "adnType", event.getAdnType());
                putJson(payload, "ecpmYuan", event.getEcpmYuan());
            }
            // An empty payload is left out, so extra then holds only fields moved there by
            // compactFields.
            if (payload.length() > 0) {
                fields.put("payload", safeJson(payload));
            }
            sendTrace(eventName, fields);
        } catch (Throwable error) {
            traceFailure("ad", error);
        }
    }

    private static void traceFailure(String eventName, Throwable error) {
        QMLog.w("qm_tls_trace_failed event=" + eventName + ", reason=" + error.getClass().getSimpleName());
    }

    /**
     * Returns the reporter's result, or false after logging when compacting or sending throws; the
     * callers in this class ignore the value.
     */
    private static boolean sendTrace(String eventName, Map<String, String> fields) {
        try {
            return TlsLogReporter.send(eventName, compactFields(eventName, fields));
        } catch (Throwable error) {
            traceFailure(eventName, error);
            return false;
        }
    }

    /**
     * Builds the record that is sent: nine header keys stay top-level, and every other non-empty
     * key, the input and callback JSON and the merged payload are packed into one "extra" string.
     * Fields are added in a fixed order, so later keys overwrite earlier ones in extra. Throws
     * JSONException only from boundedExtra.
     */
    private static Map<String, String> compactFields(String eventName, Map<String, String> raw)
            throws JSONException {
        Map<String, String> fields = new LinkedHashMap<>();
        // Missing header values become "", so the five header keys are always present.
        String[] basicKeys = {"event", "ts", "sdk_version", "app_package", "client_id"};
        for (String key : basicKeys) {
            fields.put(key, raw.get(key) == null ? "" : raw.get(key));
        }
        // The argument wins over raw "event", which is blank in snapshots built by
        // rememberByteDanceTrace.
        fields.put("event", eventName);
        String rawFlow = raw.get("flow");
        // "payment" becomes "pay", other flows pass through, and a missing flow becomes "".
        String flow = FLOW_PAYMENT.equals(rawFlow) ? "pay" : (rawFlow == null ? "" : rawFlow);
        fields.put("flow", flow);
        String action = "";
        // Each known event name maps to a fixed action; any other event gets "".
        switch (eventName) {
            case PAY_DRYRUN_CALLBACK_ENTER:
                action = "dryrun_enter";
                break;
            case DRYRUN_CALLBACK_ON_EMPTY:
                action = "dryrun_empty";
                break;
            case DRYRUN_CALLBACK_ON_FAILED:
                action = "dryrun_fail";
                break;
            case DRYRUN_CALLBACK_ON_TRACK_PAY:
            case DRYRUN_CALLBACK_ON_TRACK_KEY_ACTIVE:
                action = "dryrun_track";
                break;
            case PAY_BYTEDANCE_PURCHASE_CALL:
                action = "bd_purchase";
                break;
            case BYTEDANCE_EVENT_SEND_SUCCESS:
            case BYTEDANCE_EVENT_SEND_FAILURE:
                action = "bd_send";
                break;
            case "sdk_init_result":
            case "qg_init_result":
            case "ad_init_result":
                action = "init";
                break;
            case "register":
                action = "report";
                break;
            case "qg_login":
                action = "login";
                break;
            case "qg_pay_client":
                action = "pay_client";
                break;
            case "ad_load":
                action = "load";
                break;
            case "ad_show":
                action = "show";
                break;
            case "ad_reward":
                action = "reward";
                break;
            case "ad_close":
                action = "close";
                break;
            case "ad_gravity_show":
                action = "gravity_show";
                break;
            default:
                break;
        }
        fields.put("action", action);
        // user_id always carries the quick-game uid; an ad record's user_id from raw moves into
        // extra as tobid_user_id.
        fields.put("user_id", TlsLogReporter.protectSecrets(currentQuickGameUid));
        // A missing result defaults by event: "empty" for the empty callback, "fail" for the
        // failed and send-failure events, otherwise "ok". Any other value is reduced to "skip", so
        // "unknown" is sent as "skip".
        String result = raw.get("result");
        if (result == null || result.isEmpty()) {
            if (DRYRUN_CALLBACK_ON_EMPTY.equals(eventName)) {
                result = "empty";
            } else if (DRYRUN_CALLBACK_ON_FAILED.equals(eventName)
                    || BYTEDANCE_EVENT_SEND_FAILURE.equals(eventName)) {
                result = "fail";
            } else {
                result = "ok";
            }
        }
        if (!"ok".equals(result) && !"fail".equals(result)
                && !"empty".equals(result) && !"skip".equals(result)) {
            result = "skip";
        }
        fields.put("result", result);
        // Falls back from detail to callback_detail to callback_message, and truncates the chosen
        // text to 512 characters.
        String detail = raw.get("detail");
        if (detail == null || detail.isEmpty()) {
            detail = raw.get("callback_detail");
        }
        if (detail == null || detail.isEmpty()) {
            detail = raw.get("callback_message");
        }
        if (detail != null && !detail.isEmpty()) {
            fields.put("detail", safeDiagnosticText(detail));
        }
        // Only non-empty values are copied, so the blank placeholders from
        // noContextPaymentLifecycleFields are dropped here.
        String[] knownFields = {"order_id", "amount_fen", "currency", "product_id", "product_name",
                "pay_method", "media", "reg_method", "reg_success", "placement_id",
                "ad_union", "ad_type", "adn_type", "ad_source_id", "ecpm_yuan"};
        for (String key : knownFields) {
            String value = raw.get(key);
            if (value != null && !value.isEmpty()) {
                fields.put(key, value);
            }
        }
        // trace_id is kept only when it differs from order_id; a payment with order "A1" and trace
        // "A1" carries only order_id.
        String trace = raw.get("trace_id");
        if (trace != null && !trace.isEmpty() && !trace.equals(raw.get("order_id"))) {
            fields.put("trace_id", trace);
        }
        // Correlation id and bd_event appear only on purchase-call and send records; bd_event
        // falls back to the purchase event name.
        boolean lifecycle = BYTEDANCE_EVENT_SEND_SUCCESS.equals(eventName)
                || BYTEDANCE_EVENT_SEND_FAILURE.equals(eventName);
        if (lifecycle || PAY_BYTEDANCE_PURCHASE_CALL.equals(eventName)) {
            putIfNotBlank(fields, "correlation_id", raw.get("correlation_id"));
            putIfNotBlank(fields, "bd_event",
                    firstNotBlank(raw.get("bytedance_event_name"), BYTEDANCE_PURCHASE_EVENT));
        }
        if (lifecycle) {
            putIfNotBlank(fields, "context_match_type", raw.get("context_match_type"));
            putIfNotBlank(fields, "context_age_ms", raw.get("context_age_ms"));
        }
        // The channel is sent only when it differs from pay_method; when both are "card" it is
        // omitted.
        String channel = raw.get("pay_channel");
        if (channel != null && !channel.equals(raw.get("pay_method"))) {
            putIfNotBlank(fields, "pay_channel", channel);
        }
        // Input goes in first, then callback, then payload keys, then the moved fields, so a later
        // key with the same name overwrites an earlier one.
        JSONObject extra = new JSONObject();
        putPayloadPart(extra, "input", raw.get("input_params"));
        putPayloadPart(extra, "callback", raw.get("method_return_params"));
        String extraPayload = raw.get("payload");
        mergePayload(extra, extraPayload);
        // Only for ad records: the raw user_id there is the ad user id passed to recordAd.
        if ("ad".equals(fields.get("flow"))) {
            String userId = raw.get("user_id");
            if (userId != null && !userId.isEmpty()) {
                putJson(extra, "tobid_user_id", userId);
            }
        }
        // Only these nine keys stay at the top level; every other key is moved into extra and
        // removed from the map through the iterator, which avoids a
        // ConcurrentModificationException.
        Set<String> publicFields = new HashSet<>(Arrays.asList(
                "event", "ts", "sdk_version", "app_package", "client_id",
                "user_id", "flow", "action", "result"));
        Iterator<Map.Entry<String, String>> iterator = fields.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            if (!publicFields.contains(entry.getKey())) {
                putJson(extra, entry.getKey(), entry.getValue());
                iterator.remove();
            }
        }
        fields.put("extra", boundedExtra(extra));
        return fields;
    }

    /**
     * Skips qg_action, ad_action, biz_id and any null, JSON-null or empty-string values. A payload
     * that is not a JSON object is stored whole under "message".
     */
    private static void mergePayload(JSONObject extra, String payload) {
        if (payload == null || payload.isEmpty()) {
            return;
        }
        try {
            JSONObject object = new JSONObject(payload);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (!"qg_action".equals(key) && !"ad_action".equals(key) && !"biz_id".equals(key)) {
                    Object value = object.opt(key);
                    if (value != null && value != JSONObject.NULL && !"".equals(value)) {
                        putJson(extra, key, value);
                    }
                }
            }
        } catch (JSONException error) {
            putJson(extra, "message", payload);
        }
    }

    /**
     * Returns the whole JSON when it is 2048 characters or less. Otherwise it rebuilds from
     * {"truncated": true}, adding the preferred keys first and then the rest in input order, so
     * identifying keys get space before large parts. A preferred key that is absent is still
     * marked copied and simply skipped.
     */
    private static String boundedExtra(JSONObject source) throws JSONException {
        String full = TlsLogReporter.protectSecrets(source.toString());
        if (full.length() <= 2048) {
            return full;
        }
        JSONObject input = new JSONObject(full);
        JSONObject result = simpleJson("truncated", true);
        Set<String> copied = new HashSet<>();
        String[] preferred = {"order_id", "placement_id", "correlation_id", "trace_id", "bd_event",
                "context_match_type", "context_age_ms", "reg_method", "reg_success",
                "ad_show_reported", "tobid_user_id"};
        for (String key : preferred) {
            appendBoundedExtra(result, key, input.opt(key));
            copied.add(key);
        }
        Iterator<String> iterator = input.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (copied.add(key)) {
                appendBoundedExtra(result, key, input.opt(key));
            }
        }
        return result.toString();
    }

    /**
     * Adds one entry and keeps it only if the object stays within 2048 characters. A string that
     * does not fit is retried with prefixes of 512, 256, 128 and so on down to 1 character. A
     * nested object or array is replaced by {"truncated": true}, and other types that do not fit
     * are dropped.
     */
    private static void appendBoundedExtra(JSONObject result, String key, Object value) {
        if (value == null || value == JSONObject.NULL || "".equals(value)) {
            return;
        }
        putJson(result, key, value);
        if (result.toString().length() <= 2048) {
            return;
        }
        result.remove(key);
        if (value instanceof String) {
            String text = (String) value;
            int length = Math.min(512, text.length());
            while (length > 0) {
                putJson(result, key, text.substring(0, length));
                if (result.toString().length() <= 2048) {
                    return;
                }
                result.remove(key);
                length /= 2;
            }
        } else if (value instanceof JSONObject || value instanceof JSONArray) {
            putJson(result, key, simpleJson("truncated", true));
            if (result.toString().length() > 2048) {
                result.remove(key);
            }
        }
    }

    /**
     * Blank input or "{}" adds nothing; text that parses becomes a nested object, anything else is
     * kept as a plain string.
     */
    private static void putPayloadPart(JSONObject target, String key, String raw) {
        if (raw == null || raw.isEmpty() || "{}".equals(raw)) {
            return;
        }
        try {
            putJson(target, key, new JSONObject(raw));
        } catch (JSONException error) {
            putJson(target, key, raw);
        }
    }

    /**
     * Pre-fills flow, result and detail with "" so every record has these keys even if no branch
     * sets them.
     */
    private static Map<String, String> baseFields(String eventName) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("event", safeValue(eventName));
        fields.put("ts", String.valueOf(System.currentTimeMillis()));
        fields.put("sdk_version", "0.2.22");
        fields.put("app_package", safeValue(appPackage));
        fields.put("client_id", safeValue(currentClientId()));
        fields.put("flow", "");
        fields.put("result", "");
        fields.put("detail", "");
        return fields;
    }

    /**
     * Returns null for a null or invalid handle. Otherwise copies the handle's snapshot and
     * refreshes time, client id, ids, match type and age, clamped at zero.
     */
    private static Map<String, String> fieldsFromHandle(ByteDanceTraceHandle contextHandle,
                                                        String eventName,
                                                        String contextMatchType) {
        if (contextHandle == null || !contextHandle.isValid()) {
            return null;
        }
        long now = System.currentTimeMillis();
        Map<String, String> fields = new LinkedHashMap<>(contextHandle.fields);
        fields.put("event", safeValue(eventName));
        fields.put("ts", String.valueOf(now));
        fields.put("client_id", safeValue(currentClientId()));
        fields.put("correlation_id", safeValue(contextHandle.correlationId));
        fields.put("trace_id", safeValue(contextHandle.traceId));
        fields.put("order_id", safeValue(contextHandle.orderId));
        fields.put("context_match_type", safeValue(contextMatchType));
        fields.put("context_age_ms",
                String.valueOf(Math.max(0L, now - contextHandle.createdAtMillis)));
        return fields;
    }

    /**
     * Reads payment fields from the purchase params. amount_fen is written only when the key
     * exists, and optLong yields 0 for a value it cannot convert. product_num is "" when absent.
     */
    private static void fillPaymentFields(Map<String, String> fields,
                                          JSONObject items,
                                          Integer totalFee) {
        fields.put("flow", FLOW_PAYMENT);
        fields.put("media", MEDIA_BYTEDANCE);
        fields.put("order_id", safeValue(items.optString("order_id", "")));
        fields.put("trace_id", firstNotBlank(items.optString("order_id", ""), items.optString("trace_id", "")));
        fields.put("correlation_id", safeValue(items.optString("correlation_id", "")));
        if (items.has("amount_fen")) {
            fields.put("amount_fen", String.valueOf(items.optLong("amount_fen")));
        }
        fields.put("currency", safeValue(items.optString("currency", "")));
        fields.put("product_id", safeValue(items.optString("product_id", "")));
        fields.put("product_name", safeValue(items.optString("product_name", "")));
        fields.put("product_type", safeValue(items.optString("product_type", "")));
        fields.put("product_num", items.has("product_num")
                ? String.valueOf(items.optInt("product_num", 0)) : "");
        // optString with a null fallback returns null when the key is missing, so firstNotBlank
        // falls through to pay_channel.
        fields.put("pay_method", firstNotBlank(
                items.optString("pay_method", null),
                items.optString("pay_channel", null)));
        fields.put("pay_channel", safeValue(items.optString("pay_channel", "")));
        putIfNotBlank(fields, "source_event", items.optString("origin_event", ""));
    }

    /**
     * Looks up a pending context by trace key without claiming it. Without a payment-flow match it
     * clears correlation_id, which may have come from the params, and marks the record no_context.
     */
    private static void fillKnownContextFields(Map<String, String> fields,
                                               String traceId,
                                               String orderId) {
        long now = System.currentTimeMillis();
        ByteDanceTraceContext context = null;
        synchronized (CONTEXT_LOCK) {
            evictExpiredContextsLocked(now);
            String traceKey = firstNotBlank(traceId, orderId);
            if (traceKey.length() > 0) {
                context = CONTEXT_BY_TRACE_ID.get(traceKey);
            }
        }
        if (context == null || !FLOW_PAYMENT.equals(context.flow)) {
            fields.put("correlation_id", "");
            fields.put("context_match_type", CONTEXT_MATCH_NO_CONTEXT);
            fields.put("context_age_ms", "");
            return;
        }
        fields.put("correlation_id", safeValue(context.correlationId));
        fields.put("context_match_type", CONTEXT_MATCH_TRACE_ID);
        fields.put("context_age_ms", String.valueOf(Math.max(0L, now - context.createdAtMillis)));
    }

    private static String dryRunCallbackName(String eventName) {
        if (DRYRUN_CALLBACK_ON_FAILED.equals(eventName)) {
            return "onFailed";
        }
        if (DRYRUN_CALLBACK_ON_EMPTY.equals(eventName)) {
            return "onEmpty";
        }
        if (DRYRUN_CALLBACK_ON_TRACK_PAY.equals(eventName)) {
            return "onTrackPay";
        }
        if (DRYRUN_CALLBACK_ON_TRACK_KEY_ACTIVE.equals(eventName)) {
            return "onTrackKeyActive";
        }
        return "unknown";
    }

    /**
     * "unknown" for any unlisted name, which compactFields turns into "skip".
     */
    private static String dryRunCallbackResult(String eventName) {
        if (DRYRUN_CALLBACK_ON_FAILED.equals(eventName)) {
            return "fail";
        }
        if (DRYRUN_CALLBACK_ON_EMPTY.equals(eventName)) {
            return "empty";
        }
        if (DRYRUN_CALLBACK_ON_TRACK_PAY.equals(eventName)) {
            return "ok";
        }
        if (DRYRUN_CALLBACK_ON_TRACK_KEY_ACTIVE.equals(eventName)) {
            return "ok";
        }
        return "unknown";
    }

    /**
     * The volatile provider is read once into a local, so a concurrent setClientIdProvider(null)
     * cannot null it between the check and the call.
     */
    private static String currentClientId() {
        ClientIdProvider provider = clientIdProvider;
        if (provider == null) {
            return "";
        }
        try {
            return safeValue(provider.getClientId());
        } catch (Throwable error) {
            QMLog.w("qm_tls_client_id_read_failed reason=" + error.getClass().getSimpleName());
            return "";
        }
    }

    /**
     * putJson skips null values, so getters that return null leave their key out of the input
     * JSON.
     */
    private static JSONObject serverPayToJson(ServerPayResult result) {
        JSONObject object = new JSONObject();
        putJson(object, "order_id", result.getOrderId());
        putJson(object, "amount_fen", result.getAmountFen());
        putJson(object, "currency", result.getCurrency());
        putJson(object, "product_id", result.getProductId());
        putJson(object, "product_name", result.getProductName());
        putJson(object, "product_type", result.getProductType());
        putJson(object, "product_num", result.getProductNum());
        putJson(object, "pay_method", result.getPayMethod());
        putJson(object, "pay_channel", result.getPayChannel());
        return object;
    }

    private static JSONObject simpleJson(String key, Object value) {
        JSONObject object = new JSONObject();
        putJson(object, key, value);
        return object;
    }

    /**
     * Null object, key or value is ignored; a JSONException from put is logged with the key only
     * and the object keeps its previous state.
     */
    private static void putJson(JSONObject object, String key, Object value) {
        if (object == null || key == null || value == null) {
            return;
        }
        try {
            object.put(key, value);
        } catch (JSONException error) {
            QMLog.w("qm_tls_json_put_failed key=" + safeValue(key));
        }
    }

    /**
     * Null or empty objects become "{}", which putPayloadPart treats as nothing.
     */
    private static String safeJson(JSONObject object) {
        if (object == null || object.length() == 0) {
            return "{}";
        }
        JSONObject sanitized = sanitizeJsonObject(object, 0);
        return TlsLogReporter.protectSecrets(sanitized.toString());
    }

    /**
     * Copies nested objects down to depth 4; an object five levels below the root is written as
     * {}. String values go through TlsLogReporter.protectSecrets, and a key whose copy throws is
     * written as "[unavailable]".
     */
    private static JSONObject sanitizeJsonObject(JSONObject object, int depth) {
        JSONObject sanitized = new JSONObject();
        if (object == null || depth > 4) {
            return sanitized;
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                Object value = object.opt(key);
                if (isSensitiveKey(key)) {
                    sanitized.put(key, "[hidden]");
                } else if (value instanceof JSONObject) {
                    sanitized.put(key, sanitizeJsonObject((JSONObject) value, depth + 1));
                } else if (value instanceof String) {
                    sanitized.put(key, TlsLogReporter.protectSecrets((String) value));
                } else {
                    sanitized.put(key, value);
                }
            } catch (Throwable error) {
                putJson(sanitized, safeValue(key), "[unavailable]");
            }
        }
        return sanitized;
    }

    private static boolean isSensitiveKey(String key) {
        return false;
    }

    /**
     * Ids found in the callback text win; the throwable's message only fills ids that are still
     * blank.
     */
    private static CallbackHints extractCallbackHints(String callbackInfo, Throwable throwable) {
        CallbackHints hints = new CallbackHints();
        mergeHints(hints, extractCallbackHints(callbackInfo));
        if (throwable != null) {
            mergeHints(hints, extractCallbackHints(throwable.getMessage()));
        }
        return hints;
    }

    /**
     * Tries the text as a JSON object first, then scans the raw text for each id that is still
     * blank; text that is null or whitespace yields empty hints.
     */
    private static CallbackHints extractCallbackHints(String callbackInfo) {
        CallbackHints hints = new CallbackHints();
        String text = normalize(callbackInfo);
        if (text == null) {
            return hints;
        }
        try {
            JSONObject object = new JSONObject(text);
            hints.correlationId = findJsonString(object, "correlation_id", "correlationId");
            hints.traceId = findJsonString(object, "trace_id", "traceId");
            hints.orderId = findJsonString(object, "order_id", "orderId");
        } catch (Throwable error) {
            // Not JSON; the text scan below handles it.
        }
        if (safeValue(hints.correlationId).length() == 0) {
            hints.correlationId = findTextValue(text, "correlation_id", "correlationId");
        }
        if (safeValue(hints.traceId).length() == 0) {
            hints.traceId = findTextValue(text, "trace_id", "traceId");
        }
        if (safeValue(hints.orderId).length() == 0) {
            hints.orderId = findTextValue(text, "order_id", "orderId");
        }
        return hints;
    }

    /**
     * Copies a source id only into a target slot that is blank, so earlier sources keep priority.
     */
    private static void mergeHints(CallbackHints target, CallbackHints source) {
        if (target == null || source == null) {
            return;
        }
        if (safeValue(target.correlationId).length() == 0) {
            target.correlationId = source.correlationId;
        }
        if (safeValue(target.traceId).length() == 0) {
            target.traceId = source.traceId;
        }
        if (safeValue(target.orderId).length() == 0) {
            target.orderId = source.orderId;
        }
    }

    private static String findJsonString(JSONObject object, String... keys) {
        return findJsonString(object, 0, keys);
    }

    /**
     * Checks the keys at this level in order, then searches nested objects depth-first to depth 4;
     * arrays are not searched. Non-string values are turned into text, so 123 gives "123".
     */
    private static String findJsonString(JSONObject object, int depth, String... keys) {
        if (object == null || depth > 4) {
            return "";
        }
        for (String key : keys) {
            if (object.has(key)) {
                Object value = object.opt(key);
                if (value != null) {
                    String result = safeValue(String.valueOf(value));
                    if (result.length() > 0) {
                        return result;
                    }
                }
            }
        }
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                String result = findJsonString((JSONObject) value, depth + 1, keys);
                if (result.length() > 0) {
                    return result;
                }
            }
        }
        return "";
    }

    /**
     * Case-insensitive, looking only at the first occurrence of each key. For 'status=0
     * orderId="A7"', the search for "orderid" skips '=' and '"' and reads "A7" up to the closing
     * quote. An empty value moves on to the next key.
     */
    private static String findTextValue(String text, String... keys) {
        if (text == null || text.length() == 0) {
            return "";
        }
        String lower = text.toLowerCase(Locale.US);
        for (String key : keys) {
            String lowerKey = key.toLowerCase(Locale.US);
            int index = lower.indexOf(lowerKey);
            if (index < 0) {
                continue;
            }
            int start = index + lowerKey.length();
            while (start < text.length() && isValueSeparator(text.charAt(start))) {
                start++;
            }
            if (start < text.length() && (text.charAt(start) == '"' || text.charAt(start) == '\'')) {
                start++;
            }
            int end = start;
            while (end < text.length() && !isValueTerminator(text.charAt(end))) {
                end++;
            }
            String result = safeValue(text.substring(start, end));
            if (result.length() > 0) {
                return result;
            }
        }
        return "";
    }

    private static boolean isValueSeparator(char value) {
        // The characters skipped between a key and its value.
        return value == ' ' || value == '\t' || value == ':' || value == '=' || value == '"';
    }

    /**
     * The characters that end a value.
     */
    private static boolean isValueTerminator(char value) {
        return value == ' ' || value == '\t' || value == '\r' || value == '\n'
                || value == ',' || value == '&' || value == '}' || value == ']'
                || value == '"' || value == '\'';
    }

    /**
     * A blank value leaves any existing entry unchanged rather than clearing it.
     */
    private static void putIfNotBlank(Map<String, String> fields, String key, String value) {
        String safe = safeValue(value);
        if (safe.length() > 0) {
            fields.put(key, safe);
        }
    }

    /**
     * The registry key form: trimmed, lower-cased and at most 256 characters.
     */
    private static String contextKey(String value) {
        return safeValue(value).toLowerCase(Locale.US);
    }

    /**
     * Returns the first argument that is not blank after trimming, or "" when both are blank.
     */
    private static String firstNotBlank(String a, String b) {
        String normalizedA = normalize(a);
        if (normalizedA != null) {
            return safeValue(normalizedA);
        }
        String normalizedB = normalize(b);
        return normalizedB == null ? "" : safeValue(normalizedB);
    }

    private static String valueOf(Long value) {
        return value == null ? "" : String.valueOf(value);
    }

    private static String createCorrelationId() {
        return "qm-" + UUID.randomUUID().toString();
    }

    /**
     * Not trimmed, but cut to 512 characters, twice the safeValue limit, so longer callback
     * messages survive.
     */
    private static String safeDiagnosticText(String value) {
        String safe = TlsLogReporter.protectSecrets(value);
        return safe.length() > 512 ? safe.substring(0, 512) : safe;
    }

    /**
     * Passes the value through TlsLogReporter.protectSecrets, trims it, maps null or blank to ""
     * and keeps the first 256 characters, so a 300-character id is shortened to 256.
     */
    private static String safeValue(String value) {
        String safe = normalize(TlsLogReporter.protectSecrets(value));
        if (safe == null) {
            return "";
        }
        if (safe.length() > 256) {
            return safe.substring(0, 256);
        }
        return safe;
    }

    /**
     * Returns null for null or whitespace-only input so callers can tell "no value" from a real
     * one.
     */
    private static String normalize(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }

    /**
     * Mutable holder for ids parsed from callback text; any slot may be null or "".
     */
    private static final class CallbackHints {
        private String correlationId;
        private String orderId;
        private String traceId;
    }

    /**
     * Result of takeByteDanceContext; a null context with a count above one marks an ambiguous
     * match.
     */
    private static final class ContextMatch {
        private final ByteDanceTraceContext context;
        private final String matchType;
        private final int pendingContextCount;

        private ContextMatch(ByteDanceTraceContext context,
                             String matchType,
                             int pendingContextCount) {
            this.context = context;
            this.matchType = matchType;
            this.pendingContextCount = pendingContextCount;
        }
    }

    /**
     * Detached, immutable copy of a registered context given to callers. The outer class reads its
     * private fields directly, and isValid requires both a correlation id and an event key.
     */
    public static final class ByteDanceTraceHandle {
        private final String correlationId;
        private final String traceId;
        private final String orderId;
        private final String eventName;
        private final String eventKey;
        private final String flow;
        private final long createdAtMillis;
        private final Map<String, String> fields;

        private ByteDanceTraceHandle(String correlationId,
                                     String traceId,
                                     String orderId,
                                     String eventName,
                                     String eventKey,
                                     String flow,
                                     long createdAtMillis,
                                     Map<String, String> fields) {
            this.correlationId = safeValue(correlationId);
            this.traceId = safeValue(traceId);
            this.orderId = safeValue(orderId);
            this.eventName = safeValue(eventName);
            this.eventKey = safeValue(eventKey);
            this.flow = safeValue(flow);
            this.createdAtMillis = createdAtMillis;
            // The copy keeps the handle's snapshot independent of the map held by the registry
            // context.
            this.fields = fields == null ? new LinkedHashMap<String, String>() : new LinkedHashMap<>(fields);
        }

        private static ByteDanceTraceHandle fromContext(ByteDanceTraceContext context) {
            if (context == null) {
                return null;
            }
            return new ByteDanceTraceHandle(
                    context.correlationId,
                    context.traceId,
                    context.orderId,
                    context.eventName,
                    context.eventKey,
                    context.flow,
                    context.createdAtMillis,
                    context.fields
            );
        }

        private boolean isValid() {
            return correlationId.length() > 0 && eventKey.length() > 0;
        }
    }

    /**
     * Registry entry. It keeps the field map it was given without copying, and the indexes and
     * queues compare entries by reference when removing them.
     */
    private static final class ByteDanceTraceContext {
        private final String correlationId;
        private final String traceId;
        private final String orderId;
        private final String eventName;
        private final String eventKey;
        private final String flow;
        private final long createdAtMillis;
        private final Map<String, String> fields;

        private ByteDanceTraceContext(String correlationId,
                                      String traceId,
                                      String orderId,
                                      String eventName,
                                      String eventKey,
                                      String flow,
                                      long createdAtMillis,
                                      Map<String, String> fields) {
            this.correlationId = safeValue(correlationId);
            this.traceId = safeValue(traceId);
            this.orderId = safeValue(orderId);
            this.eventName = safeValue(eventName);
            this.eventKey = safeValue(eventKey);
            this.flow = safeValue(flow);
            this.createdAtMillis = createdAtMillis;
            this.fields = fields == null ? new LinkedHashMap<String, String>() : fields;
        }
    }
}
