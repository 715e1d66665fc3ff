/*
 * Test helper shared by the attribution tests. It keeps one Activity and one Recorder in static
 * fields and brings the SDK to a ready state. The first time, ready() takes the privacy path and
 * clicks the dialog's positive button. After that, privacy is already agreed, so it only resumes
 * with a new activity, and it then empties the recorder. The log helpers read Robolectric's
 * ShadowLog by tag and match on substrings.
 */
package com.qm.live.attribution;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** Test helper: brings the SDK up once per test JVM as a host would, and records its callbacks. */
final class SdkHost {
    /**
     * Shared by every test that calls ready(), which clears its events before returning.
     */
    static final Recorder RECORDER = new Recorder();
    /**
     * Set by ready(); before that it holds null or the activity of an earlier test.
     */
    static Activity activity;

    /** Records each callback as "ok:action" or "error:action:message". */
    static final class Recorder implements QMAttributionCallback {
        final List<String> events = new ArrayList<>();

        @Override
        public void onSuccess(String action, String message) {
            events.add("ok:" + action);
        }

        @Override
        public void onError(String action, Throwable error) {
            // A null error is recorded with an empty message, for example "error:init:".
            events.add("error:" + action + ":" + (error == null ? "" : error.getMessage()));
        }
    }

    private SdkHost() {
    }

    static QMLiveAttributionConfig config() {
        return QMLiveAttributionConfig.create("token-1234").setQuickGameProductCode("pc-1").setCallback(RECORDER);
    }

    /** Privacy accepted and init_success reached, with the given config on first use. */
    static Recorder ready(QMLiveAttributionConfig config) {
        activity = activity();
        // Agreement outlives a single test, so later calls skip the dialog and only resume,
        // leaving the config passed in unused.
        if (!QMLiveAttributionSDK.isPrivacyAgreed()) {
            QMLiveAttributionSDK.showQuickGamePrivacyThenInit(RuntimeEnvironment.getApplication(), activity, config);
            // The dialog is posted to the main looper, so idling first makes it the latest
            // AlertDialog.
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        } else {
            QMLiveAttributionSDK.onQuickGameResume(activity);
            idle();
        }
        RECORDER.events.clear();
        return RECORDER;
    }

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Recorder ready() {
        return ready(config());
    }

    /** Sets a manifest meta-data value, as the host's manifest would. */
    static void metaData(String key, String value) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Writes into the shadowed package's own ApplicationInfo, which is where the SDK finds
        // manifest meta-data.
        android.content.pm.ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (info.metaData == null) {
            info.metaData = new android.os.Bundle();
        }
        info.metaData.putString(key, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The messages logged under a stand-in's tag. */
    static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * A substring match, so a test can assert on just part of a message.
     */
    static boolean logged(String tag, String part) {
        return log(tag).stream().anyMatch(m -> m.contains(part));
    }
}
