/*
 * Wraps the Gravity SDK's dryRunEventWithCallback so a caller can learn, for a server-confirmed
 * payment or a named key action, which media the event matches, or that none does. init must run
 * first; it binds the SDK instance and timeout, and both dry-run methods throw
 * IllegalStateException until it has succeeded. Each dry run maps its input into request params
 * with EventMapper, posts a main-thread timeout, then submits to the SDK. Whichever of an SDK
 * callback, the timeout or a submit exception arrives first claims a per-call AtomicBoolean and
 * reaches the caller's Callback; later arrivals are dropped. Outcomes are logged through QMLog,
 * and SDK and timeout outcomes are also recorded with PaymentTraceLogger.
 */
package com.qm.live.attribution.dryrun;

import android.os.Handler;
import android.os.Looper;

import cn.gravity.android.DryRunEventCallback;
import cn.gravity.android.GravityEngineSDK;

import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventMapper;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.payment.ServerPayResult;
import com.qm.live.attribution.tls.PaymentTraceLogger;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * One instance can run many dry runs at once, because each call keeps its own completion flag and
 * only the SDK reference and timeout are shared.
 */
public class DryRunManager {
    /**
     * Assigned by init; both dry-run methods reach it only after ensureInitialized has passed.
     */
    private GravityEngineSDK gravityEngineSDKInstance;
    /**
     * Initial value is replaced by init, which requires a timeout, so this default is never used
     * by a dry run that has passed ensureInitialized.
     */
    private long timeoutMillis = 15_000L;
    /**
     * Becomes true only after init's null check and timeout check both pass, so a failed first
     * init leaves the manager unusable.
     */
    private boolean initialized;

    /**
     * 初始化 Gravity 当前项目实际存在的 dryRunEventWithCallback 能力。
     */
    public void init(GravityEngineSDK gravityEngineSDKInstance, long timeoutMillis) {
        // The SDK is assigned before the timeout is checked, so a later init with a bad timeout
        // still swaps in the new SDK while leaving the old timeout and flag as they were.
        this.gravityEngineSDKInstance = EventValidator.requireNonNull(gravityEngineSDKInstance, "gravityEngineSDKInstance");
        // Zero and negative values are rejected, so every dry run has a positive delay before its
        // timeout fires.
        if (timeoutMillis <= 0) {
            throw new IllegalArgumentException("timeoutMillis must be greater than 0");
        }
        this.timeoutMillis = timeoutMillis;
        QMLog.i("DryRunManager.init success. Gravity dryRunEventWithCallback is bound, timeoutMillis=" + timeoutMillis);
        this.initialized = true;
    }

    /**
     * 调用 GravityEngine dryRunEventWithCallback(traceId, otherParams, callback)。
     *
     * <p>onTrackPay 回调后 dry run 流程结束，不继续模拟 onTrackKeyActive。</p>
     */
    public void dryRunPayment(ServerPayResult result, final Callback callback) {
        // All checks run before the timeout is posted or the SDK is called, so a bad argument
        // throws to the caller and no Callback method runs.
        ensureInitialized();
        EventValidator.requireNonNull(result, "result");
        EventValidator.requireNonNull(callback, "callback");
        result.validate();

        // The order id doubles as the Gravity trace id and is the fallback trace id in the trace
        // records below.
        final String traceId = result.getOrderId();
        // These mapped params are sent to Gravity and also kept for every trace record of this
        // call, whatever branch ends it.
        final JSONObject otherParams = EventMapper.mapPaymentForByteDance(result);
        // Shared by the timeout runnable, the four SDK callbacks and the catch block; the first
        // compareAndSet from false to true decides the outcome the caller sees.
        final AtomicBoolean completed = new AtomicBoolean(false);

        QMLog.i("qm_dryrun_pay_start"
                + " traceIdSet=" + (EventValidator.trimToNull(traceId) != null)
                + ", orderIdSet=" + (EventValidator.trimToNull(result.getOrderId()) != null)
                + ", amountFen=" + result.getAmountFen()
                + ", currency=" + result.getCurrency());
        QMLog.i("DryRunManager.dryRunPayment start, traceId/orderId is set=" + (EventValidator.trimToNull(traceId) != null));
        QMLog.d("DryRun payment otherParams=" + otherParams);

        // Posted before submission, so even if the SDK never calls back, the caller still gets
        // onFailed after timeoutMillis; amountFen is boxed into the Long the timeout record takes.
        scheduleTimeout("payment", traceId, "server_pay_reported",
                result.getAmountFen(), otherParams, callback, completed);

        try {
            gravityEngineSDKInstance.dryRunEventWithCallback(traceId, otherParams, new DryRunEventCallback() {
                @Override
                public void onFailed(String errorMsg) {
                    // A callback arriving after the timeout or after another callback is logged as
                    // ignored and produces no trace record or caller notification.
                    if (!markCallback(completed, "payment", "onFailed", traceId)) {
                        return;
                    }
                    QMLog.e("qm_dryrun_pay_on_failed traceIdSet=" + (EventValidator.trimToNull(traceId) != null)
                            + ", errorMsg=" + errorMsg);
                    QMLog.e("Payment dryRun onFailed, traceIdSet="
                            + (EventValidator.trimToNull(traceId) != null) + ", errorMsg=" + errorMsg);
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_failed",
                            "payment",
                            traceId,
                            "server_pay_reported",
                            "",
                            result.getAmountFen(),
                            errorMsg,
                            otherParams,
                            jsonWith("errorMsg", errorMsg));
                    // The SDK's error text becomes the exception message, so a null errorMsg gives
                    // an exception with no message.
                    callback.onFailed(new IllegalStateException(errorMsg));
                }

                @Override
                public void onEmpty(GravityEngineSDK.GEDryRunEventEmptyType type) {
                    if (!markCallback(completed, "payment", "onEmpty", traceId)) {
                        return;
                    }
                    QMLog.i("qm_dryrun_pay_on_empty traceIdSet=" + (EventValidator.trimToNull(traceId) != null)
                            + ", emptyType=" + type);
                    QMLog.i("Payment dryRun onEmpty, traceIdSet="
                            + (EventValidator.trimToNull(traceId) != null) + ", type=" + type + ". ByteDance payment skipped.");
                    // No media matched, so the media field is recorded as an empty string and a
                    // null empty-type is written as an empty reason.
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_empty",
                            "payment",
                            traceId,
                            "server_pay_reported",
                            "",
                            result.getAmountFen(),
                            type == null ? "" : type.name(),
                            otherParams,
                            jsonWith("emptyType", type == null ? "" : type.name()));
                    callback.onEmpty();
                }

                @Override
                public void onTrackPay(String eventMediaType, int payAmount, String callbackTraceId,
                        JSONObject callbackOtherParams) {
                    // The guard is keyed on the trace id Gravity returned, which is what the
                    // ignored-callback log reports.
                    if (!markCallback(completed, "payment", "onTrackPay", callbackTraceId)) {
                        return;
                    }
                    // Returned params are passed through optionalParams before they are logged,
                    // recorded or forwarded.
                    JSONObject safeOtherParams = EventValidator.optionalParams(callbackOtherParams);
                    QMLog.i("qm_dryrun_pay_matched_media"
                            + " traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null)
                            + ", eventMediaType=" + eventMediaType
                            + ", payAmountFen_from_gravity=" + payAmount);
                    QMLog.i("Payment dryRun onTrackPay, media=" + eventMediaType
                            + ", payAmountFen=" + payAmount
                            + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null));
                    QMLog.d("Payment dryRun callback otherParams=" + safeOtherParams);
                    // The record prefers Gravity's trace id and falls back to the order id, so a
                    // blank returned id still leaves the order's id in the trace.
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_track_pay",
                            "payment",
                            firstNotBlank(callbackTraceId, traceId),
                            "server_pay_reported",
                            eventMediaType,
                            (long) payAmount,
                            "media=" + eventMediaType + ", payAmountFen=" + payAmount,
                            otherParams,
                            safeOtherParams);
                    // The int payAmount widens to the long the Callback declares; callbackTraceId
                    // is forwarded as Gravity returned it, without the fallback used in the
                    // record.
                    callback.onTrackPay(eventMediaType, payAmount, callbackTraceId, safeOtherParams);
                }

                @Override
                public void onTrackKeyActive(String eventMediaType, String callbackTraceId,
                        JSONObject callbackOtherParams) {
                    if (!markCallback(completed, "payment", "onTrackKeyActive", callbackTraceId)) {
                        return;
                    }
                    JSONObject safeOtherParams = EventValidator.optionalParams(callbackOtherParams);
                    // Payment dry runs treat a key-active match as a failure, so the caller gets
                    // onFailed and never onTrackKeyActive.
                    QMLog.w("Payment dryRun returned onTrackKeyActive unexpectedly, media=" + eventMediaType
                            + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null)
                            + ". ByteDance payment skipped.");
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_track_key_active",
                            "payment",
                            firstNotBlank(callbackTraceId, traceId),
                            "server_pay_reported",
                            eventMediaType,
                            result.getAmountFen(),
                            "unexpected_payment_callback",
                            otherParams,
                            safeOtherParams);
                    callback.onFailed(new IllegalStateException(
                            "payment dryRun received unexpected onTrackKeyActive callback"));
                }
            });
        } catch (Throwable e) {
            // The exception reaches the caller only if nothing has completed yet; if a callback
            // already ran synchronously inside dryRunEventWithCallback, it is logged nowhere and
            // dropped.
            if (completed.compareAndSet(false, true)) {
                QMLog.e("qm_dryrun_pay_submit_failed traceIdSet=" + (EventValidator.trimToNull(traceId) != null), e);
                callback.onFailed(e);
            }
        }
        // Runs after submission whatever happened, including after a submit failure, and possibly
        // after the caller's Callback has already fired.
        PaymentTraceLogger.record("pay_dryrun_callback_enter", result);
    }

    /**
     * 调用 GravityEngine dryRunEventWithCallback(traceId, otherParams, callback)。
     */
    public void dryRunKeyAction(String traceId, String eventName, JSONObject params, final Callback callback) {
        ensureInitialized();
        // Unlike the payment path, the caller supplies the trace id, and a blank one throws before
        // anything is scheduled.
        final String validTraceId = EventValidator.requireNotBlank(traceId, "traceId");
        final String validEventName = EventValidator.requireEventName(eventName);
        EventValidator.requireNonNull(callback, "callback");
        // The caller's params are combined with the validated event name to form the request sent
        // to Gravity.
        final JSONObject otherParams = EventMapper.mapKeyActionForDryRun(validEventName, params);
        final AtomicBoolean completed = new AtomicBoolean(false);

        QMLog.i("qm_dryrun_key_start traceIdSet=true, eventName=" + validEventName);
        QMLog.i("DryRunManager.dryRunKeyAction start, traceIdSet=true, eventName=" + validEventName);
        QMLog.d("DryRun key action otherParams=" + otherParams);

        // Key actions carry no amount, so the timeout record gets a null amountFen.
        scheduleTimeout("key_action", validTraceId, validEventName, null, otherParams, callback, completed);

        try {
            gravityEngineSDKInstance.dryRunEventWithCallback(validTraceId, otherParams, new DryRunEventCallback() {
                @Override
                public void onFailed(String errorMsg) {
                    if (!markCallback(completed, "key_action", "onFailed", validTraceId)) {
                        return;
                    }
                    QMLog.e("qm_dryrun_key_on_failed traceIdSet=true, eventName=" + validEventName + ", errorMsg=" + errorMsg);
                    QMLog.e("Key action dryRun onFailed, traceIdSet=true, eventName=" + validEventName + ", errorMsg=" + errorMsg);
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_failed",
                            "key_action",
                            validTraceId,
                            validEventName,
                            "",
                            null,
                            errorMsg,
                            otherParams,
                            jsonWith("errorMsg", errorMsg));
                    callback.onFailed(new IllegalStateException(errorMsg));
                }

                @Override
                public void onEmpty(GravityEngineSDK.GEDryRunEventEmptyType type) {
                    if (!markCallback(completed, "key_action", "onEmpty", validTraceId)) {
                        return;
                    }
                    QMLog.i("qm_dryrun_key_on_empty traceIdSet=true, eventName=" + validEventName + ", emptyType=" + type);
                    QMLog.i("Key action dryRun onEmpty, traceIdSet=true, eventName=" + validEventName
                            + ", type=" + type + ". ByteDance key action skipped.");
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_empty",
                            "key_action",
                            validTraceId,
                            validEventName,
                            "",
                            null,
                            type == null ? "" : type.name(),
                            otherParams,
                            jsonWith("emptyType", type == null ? "" : type.name()));
                    callback.onEmpty();
                }

                @Override
                public void onTrackPay(String eventMediaType, int payAmount, String callbackTraceId,
                        JSONObject callbackOtherParams) {
                    // Params are normalized before the guard here, so they are computed even when
                    // this callback is then ignored.
                    JSONObject safeOtherParams = EventValidator.optionalParams(callbackOtherParams);
                    if (!markCallback(completed, "key_action", "onTrackPay", callbackTraceId)) {
                        return;
                    }
                    QMLog.w("Key action dryRun returned onTrackPay unexpectedly, media=" + eventMediaType
                            + ", payAmountFen=" + payAmount
                            + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null)
                            + ". ByteDance key action skipped.");
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_track_pay",
                            "key_action",
                            firstNotBlank(callbackTraceId, validTraceId),
                            validEventName,
                            eventMediaType,
                            (long) payAmount,
                            "unexpected_key_action_callback",
                            otherParams,
                            safeOtherParams);
                    // Key-action dry runs treat a payment match as a failure, reporting it through
                    // onFailed.
                    callback.onFailed(new IllegalStateException(
                            "key action dryRun received unexpected onTrackPay callback"));
                }

                @Override
                public void onTrackKeyActive(String eventMediaType, String callbackTraceId,
                        JSONObject callbackOtherParams) {
                    // Returned params go through the same mapper as the outgoing request, with the
                    // validated event name, before the guard runs.
                    JSONObject safeOtherParams =
                            EventMapper.mapKeyActionForDryRun(validEventName, callbackOtherParams);
                    if (!markCallback(completed, "key_action", "onTrackKeyActive", callbackTraceId)) {
                        return;
                    }
                    QMLog.i("qm_dryrun_key_matched_media traceIdSet="
                            + (EventValidator.trimToNull(callbackTraceId) != null)
                            + ", eventName=" + validEventName + ", eventMediaType=" + eventMediaType);
                    QMLog.i("Key action dryRun onTrackKeyActive, media=" + eventMediaType
                            + ", traceIdSet=" + (EventValidator.trimToNull(callbackTraceId) != null));
                    QMLog.d("Key action dryRun callback otherParams=" + safeOtherParams);
                    PaymentTraceLogger.recordDryRunCallback(
                            "dryrun_callback_on_track_key_active",
                            "key_action",
                            firstNotBlank(callbackTraceId, validTraceId),
                            validEventName,
                            eventMediaType,
                            null,
                            "media=" + eventMediaType,
                            otherParams,
                            safeOtherParams);
                    // The caller receives the mapped params and Gravity's raw trace id, while the
                    // trace record above used the fallback id.
                    callback.onTrackKeyActive(eventMediaType, callbackTraceId, safeOtherParams);
                }
            });
        } catch (Throwable e) {
            if (completed.compareAndSet(false, true)) {
                QMLog.e("qm_dryrun_key_submit_failed traceIdSet=true, eventName=" + validEventName, e);
                callback.onFailed(e);
            }
        }
    }

    /**
     * 超时后回调 Callback，避免调用方无限等待。
     */
    private void scheduleTimeout(final String type, final String traceId, final String eventName,
            final Long amountFen, final JSONObject otherParams, final Callback callback,
            final AtomicBoolean completed) {
        // A Handler on the main looper runs the timeout on the main thread whatever thread started
        // the dry run; it is never removed, so after a callback wins it still fires and returns at
        // the compareAndSet.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!completed.compareAndSet(false, true)) {
                    return;
                }
                // timeoutMillis is read when the runnable runs, so with 15000 the message is
                // "dryRun timeout after 15000 ms".
                String reason = "dryRun timeout after " + timeoutMillis + " ms";
                QMLog.e("qm_dryrun_timeout type=" + type
                        + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null)
                        + ", eventName=" + eventName
                        + ", timeoutMillis=" + timeoutMillis);
                PaymentTraceLogger.recordDryRunCallback(
                        "dryrun_callback_on_failed",
                        type,
                        traceId,
                        eventName,
                        "",
                        amountFen,
                        reason,
                        otherParams,
                        jsonWith("errorMsg", reason));
                // The caller sees a timeout as onFailed; onEmpty is reserved for an explicit empty
                // result from Gravity.
                callback.onFailed(new IllegalStateException(reason));
            }
        }, timeoutMillis);
    }

    /**
     * Returns true only for the first caller to claim the flag; every later one gets false and is
     * logged with its branch name, such as onTrackPay.
     */
    private boolean markCallback(AtomicBoolean completed, String type, String branch, String traceId) {
        boolean accepted = completed.compareAndSet(false, true);
        if (!accepted) {
            QMLog.w("qm_dryrun_callback_ignored type=" + type
                    + ", branch=" + branch
                    + ", traceIdSet=" + (EventValidator.trimToNull(traceId) != null));
        }
        return accepted;
    }

    /**
     * Returns trimToNull(first) when that is non-null, otherwise trimToNull(second), and an empty
     * string when both are null, so trace records never get a null trace id.
     */
    private String firstNotBlank(String first, String second) {
        String value = EventValidator.trimToNull(first);
        if (value != null) {
            return value;
        }
        String normalizedSecond = EventValidator.trimToNull(second);
        return normalizedSecond == null ? "" : normalizedSecond;
    }

    /**
     * A null value is stored as an empty string so the key is always present; if put fails, the
     * failure is logged and an empty object is returned instead of throwing.
     */
    private JSONObject jsonWith(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value == null ? "" : value);
        } catch (Throwable e) {
            QMLog.w("qm_dryrun_return_params_build_failed key=" + key);
        }
        return json;
    }

    /**
     * Guards both public dry-run methods, throwing before any validation, scheduling or SDK call.
     */
    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException("DryRunManager is not initialized");
        }
    }

    /**
     * At most one of these methods runs per dry run; the timeout calls onFailed on the main
     * thread, while SDK callbacks run on whatever thread Gravity uses.
     */
    public interface Callback {
        void onTrackPay(String eventMediaType, long payAmount, String traceId, JSONObject otherParams);

        void onTrackKeyActive(String eventMediaType, String traceId, JSONObject otherParams);

        void onEmpty();

        void onFailed(Throwable error);
    }
}
