/*
 * Reads the app's distribution channel from the Hume SDK, and falls back to a channel supplied by
 * the caller when the SDK returns nothing or throws. Both sources must pass the same format check
 * of 1 to 50 letters, digits, underscores or hyphens, and each outcome is logged through QMLog.
 * Whenever no usable channel exists, the result is an empty string rather than null.
 */
package com.qm.live.attribution.channel;

import android.content.Context;

import com.bytedance.hume.readapk.HumeSDK;
import com.qm.live.attribution.diagnostics.QMLog;
import com.qm.live.attribution.events.EventValidator;

import java.util.regex.Pattern;

public class HumeChannelManager {
    private static final String BYTEDANCE_HUME_CHANNEL = "bytedance_hume";
    /**
     * Anchored at both ends, so "store_01" passes while "my channel" (it has a space) or a
     * 51-character name fails.
     */
    private static final Pattern CHANNEL_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,50}$");

    public String readChannel(Context context, String fallbackChannel) {
        EventValidator.requireNonNull(context, "context");
        QMLog.i("qm_channel_read_start");
        // Read before the channel so it can appear in the success log; it is null when the SDK
        // call fails.
        String humeSdkVersion = getHumeSdkVersion();

        try {
            String channel = EventValidator.trimToNull(HumeSDK.getChannel(context));
            if (channel == null) {
                QMLog.w("qm_channel_read_empty reason=hume_channel_empty");
                return readFallbackChannel(fallbackChannel);
            }
            // A Hume channel that is non-blank but malformed returns empty without trying the
            // fallback, unlike the blank and exception paths.
            if (!validateChannel(channel)) {
                QMLog.w("qm_channel_read_failed reason=invalid_hume_channel, channel=" + channel);
                return "";
            }
            if (BYTEDANCE_HUME_CHANNEL.equals(channel)) {
                QMLog.i("qm_channel_bytedance_hume_detected channel=" + channel);
            }
            QMLog.i("qm_channel_read_success channel=" + channel + ", humeSdkVersion=" + humeSdkVersion);
            return channel;
        } catch (Throwable t) {
            QMLog.e("qm_channel_read_failed reason=" + t.getMessage(), t);
            return readFallbackChannel(fallbackChannel);
        }
    }

    public String getHumeSdkVersion() {
        try {
            return HumeSDK.getVersion();
        } catch (Throwable t) {
            QMLog.w("qm_channel_read_failed action=getHumeSdkVersion, reason=" + t.getMessage());
            return null;
        }
    }

    /**
     * Trims before matching, so surrounding spaces do not fail the check; null or blank input
     * returns false.
     */
    public boolean validateChannel(String channel) {
        String normalized = EventValidator.trimToNull(channel);
        return normalized != null && CHANNEL_PATTERN.matcher(normalized).matches();
    }

    /**
     * Gives the fallback the same trim and pattern check, and returns empty when it is blank or
     * invalid.
     */
    private String readFallbackChannel(String fallbackChannel) {
        String normalizedFallback = EventValidator.trimToNull(fallbackChannel);
        if (normalizedFallback == null) {
            QMLog.w("qm_channel_read_empty reason=no_hume_channel_and_no_fallback, "
                    + "message=channel is empty and may affect channel package attribution");
            return "";
        }
        if (!validateChannel(normalizedFallback)) {
            QMLog.w("qm_channel_read_empty reason=invalid_fallback_channel, fallbackChannel="
                    + normalizedFallback + ", message=channel is empty and may affect channel package attribution");
            return "";
        }
        if (BYTEDANCE_HUME_CHANNEL.equals(normalizedFallback)) {
            QMLog.i("qm_channel_bytedance_hume_detected channel=" + normalizedFallback + ", source=fallback");
        }
        QMLog.i("qm_channel_use_fallback channel=" + normalizedFallback);
        return normalizedFallback;
    }
}
