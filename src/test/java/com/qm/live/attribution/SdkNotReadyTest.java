/*
 * Calls SDK methods before any init and checks the form each refusal takes. Some methods throw
 * IllegalStateException, reportAdShow returns quietly, the two reward-video calls return false,
 * and the Gravity tag logs nothing. The push test shows calls throwing with no config. After the
 * privacy dialog has only been shown, not accepted, they also throw and report an error to the
 * callback.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qm.live.attribution.events.AdShowEvent;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Before init, each report is refused, and nothing reaches the vendors. */
@RunWith(RobolectricTestRunner.class)
public class SdkNotReadyTest {

    @Test
    public void reportsBeforeInitAreRefused() {
        assertThrows(IllegalStateException.class, () -> QMLiveAttributionSDK.reportRegister("phone", true));
        assertThrows(IllegalStateException.class, QMLiveAttributionSDK::getClientId);
        QMLiveAttributionSDK.reportAdShow(AdShowEvent.create("tobid", "p1", "s1", "reward", "csj", 1));
        // SdkHost.activity() builds a fresh activity, since the static SdkHost.activity may be
        // unset here.
        assertFalse(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity(), "p1"));
        assertFalse(QMLiveAttributionSDK.showTobidRewardVideo(SdkHost.activity(), "p1"));
        assertTrue(SdkHost.log("Gravity").isEmpty());
        // A refused call is logged with the name of its action.
        assertTrue(SdkHost.logged("QMLiveAttribution", "qm_sdk_action_rejected action=getClientId"));
    }

    @Test
    public void pushIsRefusedWithoutConfigOrBeforePrivacy() {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalStateException.class, () -> QMLiveAttributionSDK.setPushAlias(app, "hero"));

        SdkHost.Recorder recorder = new SdkHost.Recorder();
        // The privacy dialog is only shown and never clicked, so privacy stays unagreed.
        QMLiveAttributionSDK.showQuickGamePrivacy(app, SdkHost.activity(),
                SdkHost.config().setJpushEnabled(true).setCallback(recorder));
        assertThrows(IllegalStateException.class, () -> QMLiveAttributionSDK.stopPush(app));
        assertTrue(recorder.events.toString(), recorder.events.get(0).startsWith("error:stopPush:Privacy is not agreed"));
    }
}
