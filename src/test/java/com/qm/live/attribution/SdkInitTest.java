/*
 * Covers the init path of QMLiveAttributionSDK and its argument checks. The first test shows the
 * privacy dialog, accepts it, and reads the callback order from a fresh Recorder. The second shows
 * that a blank product code throws before any dialog and is reported once through the callback,
 * and that the text passed to the callback never contains the access token.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Privacy first, then init; init_success once Gravity and ByteDance both answer. */
@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {

    @Test
    public void privacyThenInitSucceeds() {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh Recorder rather than SdkHost's shared one, so only this test's events are seen.
        SdkHost.Recorder recorder = new SdkHost.Recorder();
        QMLiveAttributionConfig config = QMLiveAttributionConfig.create("token-1234")
                .setQuickGameProductCode("pc-1").setCallback(recorder);

        QMLiveAttributionSDK.showQuickGamePrivacyThenInit(app, activity, config);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(QMLiveAttributionSDK.isPrivacyAgreed());
        // indexOf returns -1 for a missing event, so this fails if init_success is missing or
        // comes before init_submitted.
        assertTrue(recorder.events.toString(), recorder.events.indexOf("ok:init_submitted")
                < recorder.events.indexOf("ok:init_success"));
        assertTrue(recorder.events.contains("ok:quickgame_init_success"));
        assertTrue(QMLiveAttributionSDK.getClientId().startsWith("r_"));
        assertEquals("0.2.22", QMLiveAttributionSDK.getVersion());
        // The payment trace runs with its sink off, since its settings stay hidden.
        assertTrue(SdkHost.logged("QMLiveAttribution", "TLS payment trace disabled"));

        // A second init with the same config is ignored, not run again.
        QMLiveAttributionSDK.init(app, activity, config);
        assertTrue(recorder.events.contains("ok:init_duplicate_ignored"));
    }

    @Test
    public void blankProductCodeFailsBeforeThePrivacyDialog() {
        SdkHost.Recorder recorder = new SdkHost.Recorder();
        QMLiveAttributionConfig config = QMLiveAttributionConfig.create("token-1234")
                .setQuickGameProductCode("  ").setCallback(recorder);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The exception reaches the caller, and the same failure also goes to the callback as one
        // error event naming quickGameProductCode.
        assertThrows(IllegalArgumentException.class, () -> QMLiveAttributionSDK.showQuickGamePrivacyThenInit(
                RuntimeEnvironment.getApplication(), activity, config));
        assertEquals(1, recorder.events.size());
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith(
                "error:quickgame_privacy_then_init_failed:") && recorder.events.get(0).contains("quickGameProductCode"));
        // A blank token is refused when the config is created, before any SDK call.
        assertThrows(IllegalArgumentException.class, () -> QMLiveAttributionConfig.create("  "));

        // The access token never reaches the callback, even where an error's text holds it.
        QMLiveAttributionConfig leaky = QMLiveAttributionConfig.create("quickGameProductCode").setCallback(recorder);
        // The token here equals the text "quickGameProductCode", which the missing-product-code
        // message contains, so the callback shows a placeholder where the name would be.
        assertThrows(IllegalArgumentException.class, () -> QMLiveAttributionSDK.showQuickGamePrivacyThenInit(
                RuntimeEnvironment.getApplication(), activity, leaky));
        assertTrue(recorder.events.get(1), recorder.events.get(1).endsWith("[hidden_access_token] must not be blank"));
    }
}
