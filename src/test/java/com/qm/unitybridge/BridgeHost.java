/*
 * Starts `QmBridgeActivity` for bridge tests. On the first start it opens the privacy activity
 * that the host launched, accepts it, and tears it down. It also provides log helpers: Unity
 * messages, matching by substring, and idling the main looper.
 */
package com.qm.unitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

/** Test helper: the game's start as the host runs it, privacy accepted, once per test JVM. */
final class BridgeHost {
    /**
     * Once set, later `start` calls skip the privacy flow and only build the host.
     */
    private static boolean started;

    private BridgeHost() {
    }

    static ActivityController<QmBridgeActivity> start() {
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        if (!started) {
            started = true;
            // The privacy activity is built from the intent the host launched on setup.
            ActivityController<QmPrivacyActivity> privacy = Robolectric.buildActivity(QmPrivacyActivity.class,
                    shadowOf(host.get()).getNextStartedActivity()).setup();
            idle();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The privacy screen is closed, and the host is paused and resumed as it would be when
            // that screen leaves.
            privacy.pause().stop().destroy();
            host.pause().resume();
        }
        idle();
        // Logs are cleared, so a test sees only what it causes itself.
        ShadowLog.clear();
        return host;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the messages logged under the `Unity` tag, in order.
     */
    static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /**
     * `true` if any message under `tag` contains `part` as a substring.
     */
    static boolean logged(String tag, String part) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(part));
    }
}
