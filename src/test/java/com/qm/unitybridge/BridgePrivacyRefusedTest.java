package com.qm.unitybridge;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** U2: refusing privacy finishes the task, and nothing is initialised. */
@RunWith(RobolectricTestRunner.class)
public class BridgePrivacyRefusedTest {

    @Test
    public void refusingPrivacyFinishesTheTask() {
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        ActivityController<QmPrivacyActivity> privacy = Robolectric.buildActivity(QmPrivacyActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(privacy.get().isFinishing());
        assertTrue(host.get().isFinishing());
        assertFalse(QMLiveBridge.isPrivacyAgreed());
        assertTrue(BridgeStartTest.unityMessages().isEmpty());
    }
}
