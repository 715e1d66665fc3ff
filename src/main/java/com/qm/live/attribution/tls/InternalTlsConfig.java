/*
 * Holds the normalized settings for a log producer: endpoint, region, topic, credentials, source
 * and filename labels, plus an enabled flag and the reason when disabled. Instances come only from
 * the create and disabled factories, or from TlsSecretProvider.load through fromSecretProvider.
 * The constructor trims every value, so blank settings become null, or a default for the reason,
 * source and filename. The reporter calls findMissingRequiredFields before it starts a producer.
 * It uses sanitize and redactSecrets so that exception text and logged values have each configured
 * value replaced by "[hidden]".
 */
package com.qm.live.attribution.tls;

import java.util.Arrays;

import org.json.JSONObject;

/** Holds internal TLS settings and redacts any secret material from diagnostics. */
final class InternalTlsConfig {

    private final boolean enabled;
    private final String disabledReason;
    private final String endpoint;
    private final String region;
    private final String topicId;
    private final String accessKeyId;
    private final String accessKeySecret;
    private final String securityToken;
    private final String source;
    private final String filename;

    /**
     * Normalizes all inputs once, so getters never see surrounding whitespace. For example, a
     * source of "  app  " is stored as "app", and a region of "   " is stored as null. Because
     * create passes "" as the reason, an enabled config still reports "unknown" as its disabled
     * reason.
     */
    private InternalTlsConfig(boolean enabled,
                              String disabledReason,
                              String endpoint,
                              String region,
                              String topicId,
                              String accessKeyId,
                              String accessKeySecret,
                              String securityToken,
                              String source,
                              String filename) {
        this.enabled = enabled;
        this.disabledReason = defaultIfBlank(disabledReason, "unknown");
        this.endpoint = trimToNull(endpoint);
        this.region = trimToNull(region);
        this.topicId = trimToNull(topicId);
        this.accessKeyId = trimToNull(accessKeyId);
        this.accessKeySecret = trimToNull(accessKeySecret);
        this.securityToken = trimToNull(securityToken);
        this.source = defaultIfBlank(source, "qm-live-attribution-sdk");
        this.filename = defaultIfBlank(filename, "payment_trace");
    }

    static InternalTlsConfig fromSecretProvider() {
        return TlsSecretProvider.load();
    }

    /**
     * Always marks the config enabled, even when required values are blank or null. Callers must
     * check findMissingRequiredFields before use.
     */
    static InternalTlsConfig create(String endpoint,
                                    String region,
                                    String topicId,
                                    String accessKeyId,
                                    String accessKeySecret,
                                    String securityToken,
                                    String source,
                                    String filename) {
        return new InternalTlsConfig(
                true,
                "",
                endpoint,
                region,
                topicId,
                accessKeyId,
                accessKeySecret,
                securityToken,
                source,
                filename
        );
    }

    /**
     * Every setting is null, so redaction has nothing configured to mask. Source and filename
     * still take their defaults.
     */
    static InternalTlsConfig disabled(String reason) {
        return new InternalTlsConfig(false, reason, null, null, null, null, null, null, null, null);
    }

    boolean isEnabled() {
        return enabled;
    }

    String getDisabledReason() {
        return disabledReason;
    }

    String getEndpoint() {
        return endpoint;
    }

    String getRegion() {
        return region;
    }

    String getTopicId() {
        return topicId;
    }

    String getAccessKeyId() {
        return accessKeyId;
    }

    String getAccessKeySecret() {
        return accessKeySecret;
    }

    /**
     * Unlike the other getters this never returns null, so the producer factory receives an empty
     * token when none was configured.
     */
    String getSecurityToken() {
        return securityToken == null ? "" : securityToken;
    }

    String getSource() {
        return source;
    }

    String getFilename() {
        return filename;
    }

    /**
     * Returns a comma-separated list of the required settings that are null, in a fixed order. For
     * example, missing region and accessKeySecret gives "region,accessKeySecret". An empty result
     * means all five are present. The security token, source and filename are not checked.
     */
    String findMissingRequiredFields() {
        StringBuilder missingFields = new StringBuilder();
        appendMissing(missingFields, "endpoint", endpoint);
        appendMissing(missingFields, "region", region);
        appendMissing(missingFields, "topicId", topicId);
        appendMissing(missingFields, "accessKeyId", accessKeyId);
        appendMissing(missingFields, "accessKeySecret", accessKeySecret);
        return missingFields.toString();
    }

    /**
     * Falls back to the exception class name when the message is null or empty. Redaction runs
     * before the 160-character cut, so a secret that crosses the cut point is still matched whole.
     * A result looks like "IOException: connect to [hidden] failed".
     */
    String sanitize(Throwable throwable) {
        if (throwable == null) {
            return "unknown";
        }
        String message = throwable.getMessage();
        if (message == null || message.length() == 0) {
            message = throwable.getClass().getName();
        }
        message = redactSecrets(message);
        if (message.length() > 160) {
            message = message.substring(0, 160);
        }
        return throwable.getClass().getSimpleName() + ": " + message;
    }

    /**
     * Adds the name only when the value is null or empty, and puts a comma only between names.
     */
    private static void appendMissing(StringBuilder missingFields, String name, String value) {
        if (value != null && value.length() > 0) {
            return;
        }
        if (missingFields.length() > 0) {
            missingFields.append(',');
        }
        missingFields.append(name);
    }

    /**
     * A null input is treated as "". The candidates are the six configured values plus three fixed
     * literals.
     */
    String redactSecrets(String value) {
        String redacted = value == null ? "" : value;
        String[] secrets = new String[]{
                endpoint,
                region,
                topicId,
                accessKeyId,
                accessKeySecret,
                securityToken,
                "Eo2EX/k=",
                "=8hsPWUE",
                "eHRFxHU6"
        };

        // Longest first, so a secret containing another one is masked whole.
        Arrays.sort(secrets, (first, second) -> Integer.compare(
                second == null ? 0 : second.length(),
                first == null ? 0 : first.length()
        ));
        // After the sort, nulls rank as length zero and come last, so skipping them here drops
        // only unset settings.
        for (String secret : secrets) {
            if (secret == null || secret.isEmpty()) {
                continue;
            }
            redacted = mask(redacted, secret);
            // JSONObject.quote escapes the value and wraps it in quotes. Stripping the first and
            // last characters leaves the escaped form, so a secret embedded in JSON text is also
            // masked; for example, a"b appears there as a\"b.
            String quotedJson = JSONObject.quote(secret);
            redacted = mask(redacted, quotedJson.substring(1, quotedJson.length() - 1));
        }
        return redacted;
    }

    /**
     * String.replace works on literal text, not a regex, and replaces every occurrence.
     */
    private static String mask(String value, String secret) {
        if (value == null || secret == null || secret.length() == 0) {
            return value;
        }
        return value.replace(secret, "[hidden]");
    }

    private static String defaultIfBlank(String value, String defaultValue) {
        String trimmed = trimToNull(value);
        return trimmed == null ? defaultValue : trimmed;
    }

    /**
     * Whitespace-only input becomes null, which the required-field check and redaction both treat
     * as unset.
     */
    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.length() == 0 ? null : trimmed;
    }
}
