/*
 * Covers the delayed start: the QuickGame privacy dialog is shown and accepted first, and init
 * comes afterward. Init with a config that differs from the privacy step's config is refused with
 * an exception and an error event. Init with the same config is submitted and then succeeds.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The delayed path: privacy first, then init, which must come with the same config. */
@RunWith(RobolectricTestRunner.class)
public class SdkTwoStepInitTest {

    @Test
    public void initAfterPrivacyNeedsTheSameConfig() {
        Application app = RuntimeEnvironment.getApplication();
        // Uses the shared recorder directly, because `ready` is not called on this path.
        SdkHost.Recorder recorder = SdkHost.RECORDER;
        QMLiveAttributionConfig config = SdkHost.config();
        QMLiveAttributionSDK.showQuickGamePrivacy(app, SdkHost.activity(), config);
        SdkHost.idle();
        // The positive button accepts privacy.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SdkHost.idle();
        assertTrue(recorder.events.contains("ok:quickgame_privacy_success"));
        assertTrue(QMLiveAttributionSDK.isPrivacyAgreed());

        // Differs from `config` only in its product code, which is enough for init to reject it.
        QMLiveAttributionConfig other = SdkHost.config().setQuickGameProductCode("pc-2");
        assertThrows(IllegalStateException.class, () -> QMLiveAttributionSDK.init(app, SdkHost.activity(), other));
        assertTrue(recorder.events.stream().anyMatch(e -> e.startsWith("error:init_rejected_privacy_config_mismatch:")));

        QMLiveAttributionSDK.init(app, SdkHost.activity(), config);
        SdkHost.idle();
        // `init_submitted` must come before `init_success` in the recorded events.
        assertTrue(recorder.events.toString(), recorder.events.indexOf("ok:init_submitted")
                < recorder.events.indexOf("ok:init_success"));
    }
}
