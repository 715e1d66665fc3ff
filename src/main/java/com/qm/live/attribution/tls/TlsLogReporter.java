/*
 * Process-wide sender that pushes payment trace events to a log topic through one shared Producer.
 * init must run first: under LOCK it loads the config, checks the required fields, then creates
 * and starts the producer before publishing it. A failed attempt still stores the config, so later
 * redaction can use it. send reads the volatile fields without locking, turns the map into a
 * LogItem with each value redacted, and submits it asynchronously; the callback only logs the
 * outcome. Failures on these paths are logged through QMLog and reported as false instead of being
 * thrown.
 */
package com.qm.live.attribution.tls;

import com.qm.live.attribution.diagnostics.QMLog;
import com.volcengine.model.tls.LogItem;
import com.volcengine.model.tls.producer.CallBack;
import com.volcengine.model.tls.producer.Result;
import com.volcengine.service.tls.Producer;
import com.volcengine.service.tls.ProducerImpl;

import java.util.Map;

/** Optional internal payment TLS sink. */
public final class TlsLogReporter {

    /**
     * Serializes init, so concurrent callers cannot both create and start a producer.
     */
    private static final Object LOCK = new Object();

    /**
     * Set only after the producer has started; send requires it along with non-null producer and
     * config.
     */
    private static volatile boolean initialized = false;
    /**
     * Set before any check, so after any attempt send reports "not_initialized" rather than
     * "init_not_attempted".
     */
    private static volatile boolean initAttempted = false;
    private static volatile Producer producer;
    /**
     * Stored even on failed attempts, so protectSecrets can still mask values it knows about.
     */
    private static volatile InternalTlsConfig config;

    private TlsLogReporter() {
    }

    /**
     * Returns early only after a successful start; after any failure, a later call retries the
     * whole load.
     */
    public static void init() {
        synchronized (LOCK) {
            if (initialized) {
                return;
            }
            initAttempted = true;
            QMLog.i("qm_tls_init_start");
            InternalTlsConfig internalConfig = InternalTlsConfig.fromSecretProvider();
            if (!internalConfig.isEnabled()) {
                config = internalConfig;
                QMLog.w("qm_tls_init_failed reason=" + internalConfig.getDisabledReason());
                QMLog.w("TLS payment trace disabled because internal TLS config is unavailable.");
                return;
            }
            String missingFields = internalConfig.findMissingRequiredFields();
            if (missingFields.length() > 0) {
                config = internalConfig;
                QMLog.w("qm_tls_init_failed reason=missing_internal_config, missingFields=" + missingFields);
                QMLog.w("TLS payment trace disabled because internal TLS config is incomplete.");
                return;
            }
            try {
                Producer createdProducer = ProducerImpl.defaultProducer(
                        internalConfig.getEndpoint(),
                        internalConfig.getRegion(),
                        internalConfig.getAccessKeyId(),
                        internalConfig.getAccessKeySecret(),
                        internalConfig.getSecurityToken()
                );
                // The producer is started before it is published, and initialized is written last.
                // A reader that sees initialized as true together with a non-null producer
                // therefore gets a started one.
                createdProducer.start();
                producer = createdProducer;
                config = internalConfig;
                initialized = true;
                QMLog.i("qm_tls_init_success");
            } catch (Throwable throwable) {
                // Clears the producer reference, so send skips until a later init succeeds.
                config = internalConfig;
                initialized = false;
                producer = null;
                QMLog.w("qm_tls_init_failed reason=" + internalConfig.sanitize(throwable));
            }
        }
    }

    /**
     * Copies the volatile fields into locals, so one call works with a single consistent producer
     * and config even if init runs concurrently. Returning true means the log was handed to the
     * producer, not that it was delivered. A null fields map fails inside the try block and
     * returns false.
     */
    public static boolean send(final String eventName, Map<String, String> fields) {
        Producer current = producer;
        InternalTlsConfig currentConfig = config;
        if (!initialized || current == null || currentConfig == null) {
            String reason = initAttempted ? "not_initialized" : "init_not_attempted";
            QMLog.w("qm_tls_log_skipped event=" + safeEventName(eventName) + ", reason=" + reason);
            return false;
        }

        try {
            LogItem logItem = new LogItem(System.currentTimeMillis());
            for (Map.Entry<String, String> field : fields.entrySet()) {
                logItem.addContent(field.getKey(), sanitizeContent(field.getKey(), field.getValue()));
            }
            current.sendLogV2("", currentConfig.getTopicId(), currentConfig.getSource(),
                    currentConfig.getFilename(), logItem, new CallBack() {
                @Override
                public void onComplete(Result result) {
                    // Runs later on the producer's side. A null result is logged as a failure with
                    // attemptCount 0.
                    if (result == null || !result.isSuccess()) {
                        int attemptCount = result == null ? 0 : result.getAttemptCount();
                        QMLog.w("qm_tls_send_failed event=" + safeEventName(eventName)
                                + ", attemptCount=" + attemptCount);
                    } else {
                        QMLog.i("qm_tls_send_success event=" + safeEventName(eventName)
                                + ", attemptCount=" + result.getAttemptCount());
                    }
                }
            });
            QMLog.i("qm_tls_send_submitted event=" + safeEventName(eventName));
            return true;
        } catch (InterruptedException interruptedException) {
            // Restores the interrupt flag so the caller's thread can still see the interruption.
            Thread.currentThread().interrupt();
            QMLog.w("qm_tls_send_failed event=" + safeEventName(eventName)
                    + ", reason=InterruptedException");
            return false;
        } catch (Throwable throwable) {
            String reason = currentConfig == null ? throwable.getClass().getSimpleName()
                    : currentConfig.sanitize(throwable);
            QMLog.w("qm_tls_send_failed event=" + safeEventName(eventName) + ", reason=" + reason);
            return false;
        }
    }

    private static String safeEventName(String eventName) {
        if (eventName == null || eventName.length() == 0) {
            return "unknown";
        }
        return eventName;
    }

    /**
     * Null and empty values are sent as "". Every other value goes through the same redaction as
     * exception messages.
     */
    private static String sanitizeContent(String key, String value) {
        if (value == null || value.length() == 0) {
            return "";
        }
        return protectSecrets(value);
    }

    /**
     * Uses whatever config the latest init stored. Before any init, values pass through unchanged,
     * with null becoming "".
     */
    static String protectSecrets(String value) {
        InternalTlsConfig currentConfig = config;
        return currentConfig == null ? (value == null ? "" : value) : currentConfig.redactSecrets(value);
    }
}
