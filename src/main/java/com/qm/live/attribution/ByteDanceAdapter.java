/*
 * Wraps the ByteDance conversion SDK. init configures and starts the SDK with launch events and
 * OAID enabled, and its lifecycle callback sets the initialized flag that every report method
 * checks first. The register, purchase and game_addiction reports validate their input, log a
 * start and an outcome, and log and rethrow any RuntimeException from the SDK. The purchase and
 * game_addiction SDK calls are each bracketed by entering and exiting a PaymentTraceLogger trace
 * handle, and the exit sits in a finally block. Text that comes from the SDK is redacted and
 * capped in length before it is logged.
 */
package com.qm.live.attribution;

import android.app.Activity;
import android.app.Application;

import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.callback.BDConvertLifecycleCallback;
import com.bytedance.ads.convert.config.BDConvertConfig;
import com.bytedance.ads.convert.event.ConvertReportHelper;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventValidator;
import com.qm.live.attribution.tls.PaymentTraceLogger;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

class ByteDanceAdapter {
    private static final String GAME_ADDICTION_EVENT = "game_addiction";
    private static final String WHOLE_YUAN_AMOUNT_ERROR =
            "ByteDance purchase amount must be whole yuan. amountFen is not divisible by 100. "
                    + "Please confirm ByteDance SDK amount API.";
    /**
     * Matches "key=value" or "key: value" pairs, ignoring case, where the key is a credential-like
     * word such as token, secret, password, an access key variant, ak or sk. Group 1 keeps the key
     * and separator, and group 2 is the value up to a comma, whitespace, "&", "}" or "]". For
     * example, "token=abc&x=1" becomes "token=[hidden]&x=1".
     */
    private static final Pattern SENSITIVE_ASSIGNMENT = Pattern.compile(
            "(?i)(\\b(?:token|secret|password|access[_-]?key(?:id|secret)?|accesskey(?:id|secret)?|ak|sk)\\b\\s*[:=]\\s*)([^,\\s&}\\]]+)");

    /**
     * Set only by the SDK's init-success callback. Cleared on init failure or when init throws.
     * Every report method requires it.
     */
    private boolean initialized;
    /**
     * Set once init has been handed to the SDK, so ensureInitialized can tell a pending init from
     * one that never started.
     */
    private boolean initSubmitted;

    /**
     * Application, activity and config must be non-null, but listener may be null. The outcome
     * arrives through the lifecycle callback below. A RuntimeException thrown while building or
     * starting the SDK instead resets both flags, notifies only the listener (not the config
     * callback) and is rethrown.
     */
    void init(Application application, Activity activity, QMLiveAttributionConfig config, InitListener listener) {
        EventValidator.requireNonNull(application, "application");
        EventValidator.requireNonNull(activity, "activity");
        EventValidator.requireNonNull(config, "config");
        QMLog.i("qm_bytedance_init_start debug=" + config.isDebug()
                + ", enableOAID=true, mode=context_config_activity_auto_launch");
        QMLog.i("ByteDanceAdapter.init start. Must be called only after user privacy consent. "
                + "mode=context_config_activity_auto_launch, autoSendLaunchEvent=true.");
        try {
            BDConvertConfig convertConfig = new BDConvertConfig();
            convertConfig.setAutoSendLaunchEvent(true);
            convertConfig.setEnableLog(config.isDebug());
            convertConfig.setEnableOAID(true);
            convertConfig.setLifecycleCallback(new BDConvertLifecycleCallback() {
                @Override
                public void onInitSuccess() {
                    initialized = true;
                    QMLog.i("qm_bytedance_init_success mode=context_config_activity_auto_launch");
                    QMLog.i("ByteDance AppConvert init success. mode=context_config_activity_auto_launch");
                    // The config callback runs before the listener. notifySuccess swallows
                    // anything that callback throws, so the listener is still reached.
                    notifySuccess(config, "bytedance_init_success", "ByteDance SDK init success");
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onInitFailure(int reason, Throwable throwable) {
                    initialized = false;
                    QMLog.e("qm_bytedance_init_failed reason=" + reason, throwable);
                    QMLog.e("ByteDance AppConvert init failed, reason=" + reason, throwable);
                    // The same IllegalStateException goes to both the config callback and the
                    // listener. For example, reason 3 with a throwable message of "timeout" gives
                    // "ByteDance SDK init failed: reason=3, message=timeout".
                    Throwable error = callbackError(
                            "ByteDance SDK init failed: reason=" + reason + formatThrowableMessage(throwable));
                    notifyError(config, "bytedance_init_failed", error);
                    if (listener != null) {
                        listener.onFailed(error);
                    }
                }

                @Override
                public void onEventSendSuccess(String eventName, String message) {
                    QMLog.i("ByteDance AppConvert event send success, eventName=" + eventName
                            + ", message=" + sanitizeDiagnosticText(message));
                    PaymentTraceLogger.recordByteDanceEventSendSuccess(eventName, message);
                }

                @Override
                public void onEventSendFailure(String eventName, int reason, String message, Throwable throwable) {
                    QMLog.e("ByteDance AppConvert event send failed, eventName=" + eventName
                            + ", reason=" + reason + ", message=" + sanitizeDiagnosticText(message)
                            + formatThrowableForLog(throwable));
                    PaymentTraceLogger.recordByteDanceEventSendFailure(eventName, reason, message, throwable);
                }

                @Override
                public void onOtherError(int reason, Throwable throwable) {
                    QMLog.e("ByteDance AppConvert other error, reason=" + reason, throwable);
                }
            });
            // Set before the SDK call, so that calling a report method while init is pending gives
            // the "submitted but has not succeeded" message. The catch block clears it again if
            // the call throws.
            initSubmitted = true;
            BDConvert.INSTANCE.init(application, convertConfig, activity);
        } catch (RuntimeException exception) {
            initialized = false;
            initSubmitted = false;
            QMLog.e("qm_bytedance_init_failed reason=" + sanitizeReason(exception)
                    + ", cause=" + exception.getClass().getName());
            QMLog.e("ByteDanceAdapter.init failed. reason=" + sanitizeReason(exception));
            if (listener != null) {
                listener.onFailed(exception);
            }
            throw exception;
        }
    }

    /**
     * Throws IllegalStateException until init has succeeded, and EventValidator rejects a blank
     * method before anything reaches the SDK. SDK failures are logged with the method and register
     * flag, then rethrown.
     */
    void reportRegister(String method, boolean isSuccessRegister) {
        ensureInitialized();
        String eventMethod = EventValidator.requireNotBlank(method, "method");
        QMLog.i("ByteDanceAdapter.reportRegister, method=" + eventMethod
                + ", success=" + isSuccessRegister);
        try {
            ConvertReportHelper.onEventRegister(eventMethod, isSuccessRegister);
            QMLog.i("qm_register_bytedance_result success=true, method=" + eventMethod
                    + ", registerSuccess=" + isSuccessRegister);
        } catch (RuntimeException exception) {
            QMLog.e("qm_register_bytedance_result success=false, method=" + eventMethod
                    + ", registerSuccess=" + isSuccessRegister + ", reason=" + exception.getMessage(), exception);
            throw exception;
        }
    }

    /**
     * Reads order_id (logged only as set or unset), amount_fen (defaults to 0, which is rejected)
     * and currency (defaults to CNY). Amount validation throws before any product fields are read
     * or any trace is opened.
     */
    void reportPurchaseAfterDryRunMatched(JSONObject params) {
        ensureInitialized();
        EventValidator.requireNonNull(params, "params");
        String orderId = params.optString("order_id", "");
        long amountFen = params.optLong("amount_fen", 0L);
        String currency = params.optString("currency", "CNY");
        QMLog.i("qm_bytedance_purchase_start orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                + ", amountFen=" + amountFen + ", currency=" + currency);
        int amountYuan = resolveWholeYuanAmount(orderId, amountFen, currency);

        // Each field prefers the short key and falls back to the prefixed key, and a missing or
        // blank value ends up as "". The pay channel is looked up in order: channel, then
        // pay_channel, then pay_method.
        String type = firstNotBlank(params.optString("type", null), params.optString("product_type", ""));
        String name = firstNotBlank(params.optString("name", null), params.optString("product_name", ""));
        String id = firstNotBlank(params.optString("id", null), params.optString("product_id", ""));
        // If "num" is present, it alone decides the count: a non-numeric num yields 1 rather than
        // falling back to product_num.
        int num = params.has("num")
                ? params.optInt("num", 1)
                : params.optInt("product_num", 1);
        String pay = firstNotBlank(params.optString("channel", null),
                firstNotBlank(params.optString("pay_channel", null), params.optString("pay_method", "")));
        QMLog.i("ByteDanceAdapter.reportPurchaseAfterDryRunMatched. "
                + "Only called after dryRun returns bytedance. amountYuan=" + amountYuan);
        QMLog.d("ByteDance purchase params=" + params);
        try {
            PaymentTraceLogger.ByteDanceTraceHandle traceHandle = PaymentTraceLogger.rememberByteDanceTrace(
                    "purchase", "payment", orderId, params, amountYuan,
                    "ConvertReportHelper.onEventPurchase");
            PaymentTraceLogger.enterByteDanceTrace(traceHandle);
            try {
                // Sends the whole-yuan amount, not amount_fen, and also forwards the raw params
                // object.
                ConvertReportHelper.onEventPurchase(type, name, id, num, pay, currency,
                        true, amountYuan, "", params);
            } finally {
                PaymentTraceLogger.exitByteDanceTrace(traceHandle);
            }
            // Recorded only when the SDK call returned without throwing.
            PaymentTraceLogger.record("pay_bytedance_purchase_call", params, amountYuan, traceHandle);
            QMLog.i("qm_bytedance_purchase_success orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                    + ", amountFen=" + amountFen + ", amountYuan=" + amountYuan
                    + ", currency=" + currency);
        } catch (RuntimeException exception) {
            // Amount errors are thrown before this try block, so they are logged by
            // throwPurchaseAmountError and not again here.
            QMLog.e("qm_bytedance_purchase_failed orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                    + ", amountFen=" + amountFen + ", amountYuan=" + amountYuan
                    + ", currency=" + currency + ", reason=" + exception.getMessage(), exception);
            throw exception;
        }
    }

    /**
     * Still throws if init has not succeeded. An invalid origin event name, however, is logged and
     * the method returns without reporting or throwing, unlike the other report methods. traceId
     * is passed to the trace logger.
     */
    void reportGameAddiction(String originEventName, JSONObject params, String traceId) {
        ensureInitialized();
        QMLog.i("qm_bytedance_game_addiction_start originEventName=" + originEventName);
        String validOriginEventName;
        try {
            validOriginEventName = EventValidator.requireEventName(originEventName);
        } catch (IllegalArgumentException exception) {
            QMLog.e("qm_bytedance_game_addiction_failed originEventName=" + originEventName
                    + ", reason=invalid_origin_event", exception);
            QMLog.e("ByteDance game_addiction skipped because origin event name is invalid: "
                    + originEventName, exception);
            return;
        }
        // Works on a copy so that adding origin_event does not change the caller's object. An
        // origin_event key that is already in params is overwritten.
        JSONObject gameAddictionParams = copyParams(EventValidator.optionalParams(params));
        putRequired(gameAddictionParams, "origin_event", validOriginEventName);
        QMLog.i("ByteDanceAdapter.reportGameAddiction, originEventName=" + validOriginEventName);
        QMLog.d("ByteDance game_addiction params=" + gameAddictionParams);
        try {
            PaymentTraceLogger.ByteDanceTraceHandle traceHandle = PaymentTraceLogger.rememberByteDanceTrace(
                    "game_addiction", "key_action", traceId, gameAddictionParams, null,
                    "ConvertReportHelper.onEventV3");
            PaymentTraceLogger.enterByteDanceTrace(traceHandle);
            try {
                ConvertReportHelper.onEventV3(GAME_ADDICTION_EVENT, gameAddictionParams);
            } finally {
                PaymentTraceLogger.exitByteDanceTrace(traceHandle);
            }
            QMLog.i("qm_bytedance_game_addiction_success originEventName=" + validOriginEventName);
        } catch (RuntimeException exception) {
            QMLog.e("qm_bytedance_game_addiction_failed originEventName=" + validOriginEventName
                    + ", reason=" + exception.getMessage(), exception);
            throw exception;
        }
    }

    private void ensureInitialized() {
        if (!initialized) {
            throw new IllegalStateException(initSubmitted
                    ? "ByteDanceAdapter init has been submitted but has not succeeded yet"
                    : "ByteDanceAdapter is not initialized");
        }
    }

    /**
     * Each failing check calls throwPurchaseAmountError, which always throws, so later checks only
     * ever see valid values. Worked examples: 12300 fen gives 123 yuan, 12350 fails the whole-yuan
     * check, 0 or a negative amount fails the first check, and more than Integer.MAX_VALUE yuan
     * fails the last.
     */
    private int resolveWholeYuanAmount(String orderId, long amountFen, String currency) {
        if (amountFen <= 0L) {
            throwPurchaseAmountError(orderId, amountFen, currency, "amountFen must be greater than 0");
        }
        if (amountFen % 100L != 0L) {
            throwPurchaseAmountError(orderId, amountFen, currency, WHOLE_YUAN_AMOUNT_ERROR);
        }
        long amountYuan = amountFen / 100L;
        if (amountYuan > Integer.MAX_VALUE) {
            throwPurchaseAmountError(orderId, amountFen, currency,
                    "ByteDance purchase amount yuan exceeds Integer.MAX_VALUE");
        }
        return (int) amountYuan;
    }

    /**
     * Logs the reason twice, once as a purchase_failed event and once as a blocked message, then
     * always throws.
     */
    private void throwPurchaseAmountError(String orderId, long amountFen, String currency, String reason) {
        IllegalArgumentException exception = new IllegalArgumentException(reason);
        QMLog.e("qm_bytedance_purchase_failed orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                + ", amountFen=" + amountFen + ", currency=" + currency + ", reason=" + reason, exception);
        QMLog.e("ByteDance purchase blocked, orderIdSet=" + (EventValidator.trimToNull(orderId) != null)
                + ", amountFen=" + amountFen + ", currency=" + currency + ", reason=" + reason, exception);
        throw exception;
    }

    /**
     * Returns the primary value unless EventValidator.trimToNull yields null for it, then tries
     * the fallback. It returns "" rather than null when both are absent.
     */
    private String firstNotBlank(String primary, String ifPrimaryAbsent) {
        String primaryTrimmed = EventValidator.trimToNull(primary);
        if (primaryTrimmed != null) {
            return primaryTrimmed;
        }
        String fallbackTrimmed = EventValidator.trimToNull(ifPrimaryAbsent);
        return fallbackTrimmed == null ? "" : fallbackTrimmed;
    }

    /**
     * Copies by serializing to a string and parsing it back, and rethrows a JSONException as
     * IllegalArgumentException.
     */
    private JSONObject copyParams(JSONObject source) {
        try {
            return new JSONObject(source.toString());
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Failed to copy ByteDance params", exception);
        }
    }

    /**
     * Rethrows a JSONException from put as IllegalArgumentException naming the key.
     */
    private void putRequired(JSONObject target, String key, String value) {
        try {
            target.put(key, value);
        } catch (JSONException exception) {
            throw new IllegalArgumentException("Failed to put ByteDance param: " + key, exception);
        }
    }

    /**
     * Does nothing when config or its callback is null. Any Throwable from the host callback is
     * logged as a warning and not propagated, so the init-success path carries on.
     */
    private void notifySuccess(QMLiveAttributionConfig config, String action, String message) {
        if (config == null || config.getCallback() == null) {
            return;
        }
        try {
            config.getCallback().onSuccess(action, message);
        } catch (Throwable exception) {
            QMLog.w("qm_bytedance_callback_success_failed action=" + action
                    + ", reason=" + sanitizeReason(exception));
        }
    }

    private void notifyError(QMLiveAttributionConfig config, String action, Throwable throwable) {
        if (config == null || config.getCallback() == null) {
            return;
        }
        try {
            config.getCallback().onError(action, throwable);
        } catch (Throwable exception) {
            QMLog.w("qm_bytedance_callback_error_failed action=" + action
                    + ", reason=" + sanitizeReason(exception));
        }
    }

    private Throwable callbackError(String message) {
        return new IllegalStateException(message);
    }

    /**
     * A null throwable gives "unknown", an empty or null message gives the class name, and any
     * other message is redacted and capped.
     */
    private String sanitizeReason(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        if (message == null || message.length() == 0) {
            return throwable.getClass().getName();
        }
        return sanitizeDiagnosticText(message);
    }

    /**
     * Returns a ", message=..." suffix for appending, or "" for a null throwable. A missing
     * message falls back to the class name.
     */
    private String formatThrowableMessage(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        if (message == null || message.length() == 0) {
            message = throwable.getClass().getName();
        }
        return ", message=" + sanitizeDiagnosticText(message);
    }

    /**
     * Unlike formatThrowableMessage, a null message leaves throwableMessage empty, because
     * throwableType already carries the class name.
     */
    private static String formatThrowableForLog(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        return ", throwableType=" + throwable.getClass().getName()
                + ", throwableMessage=" + sanitizeDiagnosticText(throwable.getMessage());
    }

    /**
     * Trims the text, redacts it, then cuts it to its first 256 characters, so the cap applies to
     * the redacted text. Null or blank input gives "".
     */
    private static String sanitizeDiagnosticText(String value) {
        if (value == null) {
            return "";
        }
        String trimmed = value.trim();
        if (trimmed.length() == 0) {
            return "";
        }
        String redacted = SENSITIVE_ASSIGNMENT.matcher(trimmed).replaceAll("$1[hidden]");
        if (redacted.length() > 256) {
            return redacted.substring(0, 256);
        }
        return redacted;
    }

    /**
     * onFailed receives either the wrapped IllegalStateException from an init-failure callback, or
     * the RuntimeException thrown while init was being started.
     */
    interface InitListener {
        void onSuccess();

        void onFailed(Throwable throwable);
    }
}
