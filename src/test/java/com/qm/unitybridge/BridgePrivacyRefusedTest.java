/*
 * Checks the bridge when privacy is not accepted. Refusing, or pressing back on the privacy
 * screen, finishes both the privacy activity and the host, and sends nothing to Unity. When the
 * privacy screen cannot show because a metadata entry is missing, Unity gets one init-fail
 * message. The tests run in name order.
 */
package com.qm.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Refusing privacy, or backing out of it, finishes the task; a privacy screen that can't show fails init. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgePrivacyRefusedTest {

    @Test
    public void refusingPrivacyFinishesTheTask() {
        // Built without `BridgeHost`, so privacy is shown and not yet accepted.
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        ActivityController<QmPrivacyActivity> privacy = Robolectric.buildActivity(QmPrivacyActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // The negative button refuses privacy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(privacy.get().isFinishing());
        assertTrue(host.get().isFinishing());
        assertFalse(QMLiveBridge.isPrivacyAgreed());
        // A refusal sends no Unity message at all.
        assertTrue(BridgeHost.unity().isEmpty());

        // The next start asks again; back on the privacy screen fails privacy the same way.
        host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        privacy = Robolectric.buildActivity(QmPrivacyActivity.class,
                shadowOf(host.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing back on the privacy screen is treated the same as refusing.
        privacy.get().onBackPressed();
        assertTrue(privacy.get().isFinishing());
        assertTrue(host.get().isFinishing());
    }

    @Test
    public void showFailureSendsInitFail() {
        Application app = RuntimeEnvironment.getApplication();
        // Removes `QG_USER_URL` from the app's metadata so that the privacy screen cannot be
        // shown.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("QG_USER_URL");
        ActivityController<QmBridgeActivity> host = Robolectric.buildActivity(QmBridgeActivity.class).setup();
        Robolectric.buildActivity(QmPrivacyActivity.class, shadowOf(host.get()).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one message reaches Unity: an init failure with the reason
        // `privacy_sync_failed`.
        assertEquals(List.of("UnitySDKReciver.Message_SDKInitFail(privacy_sync_failed)"), BridgeHost.unity());
    }
}
