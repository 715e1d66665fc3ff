/*
 * Writes SDK diagnostics to Android's Log under one tag, after masking the values of sensitive
 * keys and capping the length. Two volatile switches gate the output: enabled governs every level,
 * and debug also gates d and the stack trace in e(message, throwable). Every message goes through
 * sanitize, which masks values first and then truncates.
 */
package com.qm.live.attribution.diagnostics;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * SDK 内部诊断日志器，输出前会隐藏敏感字段并截断过长内容。
 */
public final class QMLog {

    private static final String TAG = "QMLiveAttribution";
    /**
     * A longer message keeps its first 1000 characters followed by "...[truncated]".
     */
    private static final int MAX_LOG_LENGTH = 1000;
    /**
     * Masks the value after a sensitive key and = or :, stopping at a comma, whitespace, &, } or
     * ]. Keys match in any case, so "token=abc, x=1" becomes "token=[hidden], x=1".
     */
    private static final Pattern SENSITIVE_ASSIGNMENT = Pattern.compile(
            "(?i)(\\b(?:client[_-]?id|uid|user[_-]?id|user[_-]?name|order[_-]?id|trace[_-]?id|oauth[_-]?id|token|access[_-]?token|auth[_-]?token|login[_-]?token|secret|password|access[_-]?key(?:id|secret)?|accesskey(?:id|secret)?|ak|sk)\\b\\s*[:=]\\s*)([^,\\s&}\\]]+)"
    );
    /**
     * Handles the JSON form, where the closing quote after the key keeps the first pattern from
     * matching, e.g. "token":"abc" becomes "token":"[hidden]". Unquoted values are also replaced
     * by the quoted mask.
     */
    private static final Pattern SENSITIVE_JSON_FIELD = Pattern.compile(
            "(?i)(\"(?:client[_-]?id|uid|user[_-]?id|user[_-]?name|order[_-]?id|trace[_-]?id|oauth[_-]?id|token|access[_-]?token|auth[_-]?token|login[_-]?token|secret|password|access[_-]?key(?:id|secret)?|accesskey(?:id|secret)?|ak|sk)\"\\s*:\\s*)(\"[^\"]*\"|[^,}\\]]+)"
    );

    /**
     * Volatile so a setting changed on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean debug = false;

    private QMLog() {
    }

    public static void setEnabled(boolean enabled) {
        QMLog.enabled = enabled;
    }

    public static void setDebug(boolean debug) {
        QMLog.debug = debug;
    }

    public static void d(String message) {
        if (enabled && debug) {
            Log.d(TAG, sanitize(message));
        }
    }

    public static void i(String message) {
        if (enabled) {
            Log.i(TAG, sanitize(message));
        }
    }

    public static void w(String message) {
        if (enabled) {
            Log.w(TAG, sanitize(message));
        }
    }

    public static void e(String message) {
        if (enabled) {
            Log.e(TAG, sanitize(message));
        }
    }

    public static void e(String message, Throwable throwable) {
        if (enabled) {
            String sanitizedMessage = sanitize(message) + formatThrowable(throwable);
            // The stack trace is sanitized on its own and the combined text is truncated again,
            // which caps the whole entry.
            if (debug && throwable != null) {
                Log.e(TAG, truncate(sanitizedMessage + "\n" + sanitize(Log.getStackTraceString(throwable))));
            } else {
                Log.e(TAG, sanitizedMessage);
            }
        }
    }

    private static String formatThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getMessage();
        // Falls back to the class name so that throwableMessage is never empty.
        if (message == null || message.length() == 0) {
            message = throwable.getClass().getName();
        }
        return ", throwableType=" + throwable.getClass().getName() + ", throwableMessage=" + sanitize(message);
    }

    private static String sanitize(String message) {
        if (message == null) {
            return "";
        }
        // Assignment masking runs first, and the JSON pattern then works on the already masked
        // text.
        String sanitized = SENSITIVE_ASSIGNMENT.matcher(message).replaceAll("$1[hidden]");
        sanitized = SENSITIVE_JSON_FIELD.matcher(sanitized).replaceAll("$1\"[hidden]\"");
        return truncate(sanitized);
    }

    private static String truncate(String message) {
        if (message == null) {
            return "";
        }
        if (message.length() <= MAX_LOG_LENGTH) {
            return message;
        }
        return message.substring(0, MAX_LOG_LENGTH) + "...[truncated]";
    }
}
