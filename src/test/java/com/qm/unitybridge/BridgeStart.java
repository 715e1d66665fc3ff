package com.qm.unitybridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, doing the host's part: launches the game's main activity, starts the activity it
 * asks for, answers the privacy dialog with -Dprivacy=agree (default) or refuse, resumes the host
 * when that one finishes, idles the main looper and prints each message Unity receives.
 * Run: mvn -q test -Dtest=BridgeStart -Dprivacy=agree
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeStart {

    @Test
    public void start() {
        boolean agree = !"refuse".equals(System.getProperty("privacy", "agree"));
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        Intent next = shadowOf(host.get()).getNextStartedActivity();
        if (next != null) {
            ActivityController<QmPrivacyActivity> privacy = Robolectric.buildActivity(QmPrivacyActivity.class, next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("privacy dialog shown, answering: " + (agree ? "agree" : "refuse"));
            ShadowAlertDialog.getLatestAlertDialog()
                    .getButton(agree ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            if (privacy.get().isFinishing()) {
                privacy.pause().stop().destroy();
                if (!host.get().isFinishing()) {
                    host.pause().resume();
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLog.getLogsForTag("Unity").forEach(log -> System.out.println("Unity <- " + log.msg));
        System.out.println("game activity finishing: " + host.get().isFinishing());
    }
}
