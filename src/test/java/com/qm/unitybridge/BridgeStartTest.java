/*
 * Plays the host's part step by step: builds QmBridgeActivity, reads the privacy activity it asks
 * to start, builds that from the same intent, clicks agree, then pauses and resumes the host so it
 * can go on, and reads the Unity messages back through BridgeHost.unity.
 */
package com.qm.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

import java.util.List;

/** The game's main activity starts, the user accepts privacy, and Unity hears init succeed. */
@RunWith(RobolectricTestRunner.class)
public class BridgeStartTest {

    @Test
    public void acceptingPrivacyEndsInInitSucceedAndClientId() {
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        Intent privacyIntent = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(QmPrivacyActivity.class.getName(), privacyIntent.getComponent().getClassName());
        ActivityController<QmPrivacyActivity> privacy =
                Robolectric.buildActivity(QmPrivacyActivity.class, privacyIntent).setup();
        // Idles so posted work, such as showing the dialog, has run before the dialog is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(privacy.get().isFinishing());
        // The host is not resumed on its own when the privacy activity finishes, so the test
        // pauses and resumes it.
        host.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();


        List<String> messages = BridgeHost.unity();
        assertTrue(messages.toString(), messages.contains("UnitySDKReciver.Message_SDKInitSucceed()"));
        // A message must read ClientId|r_ followed by word characters, the form of the Gravity
        // stub's id.
        assertTrue(messages.toString(), messages.stream()
                .anyMatch(m -> m.matches("UnitySDKReciver\\.Message_SDKCommonMsg\\(ClientId\\|r_\\w+\\)")));
    }
}
