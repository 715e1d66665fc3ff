package com.qm.live.attribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.payment.ServerPayResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Before init, each report is refused, and nothing reaches the vendors. */
@RunWith(RobolectricTestRunner.class)
public class SdkNotReadyTest {

    @Test
    public void reportsBeforeInitAreRefused() {
        Runnable[] calls = {
                () -> QMLiveAttributionSDK.reportRegister("phone", true),
                () -> QMLiveAttributionSDK.reportEvent("open_shop", null),
                () -> QMLiveAttributionSDK.onServerPayReported(ServerPayResult.create("o", 100L, "CNY")),
                QMLiveAttributionSDK::getClientId,
        };
        for (Runnable call : calls) {
            assertThrows(IllegalStateException.class, call::run);
        }
        QMLiveAttributionSDK.reportAdShow(AdShowEvent.create("tobid", "p1", "s1", "reward", "csj", 1));
        assertFalse(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity(), "p1"));
        assertFalse(QMLiveAttributionSDK.showTobidRewardVideo(SdkHost.activity(), "p1"));
        assertTrue(SdkHost.log("Gravity").isEmpty());
        assertTrue(SdkHost.logged("QMLiveAttribution", "qm_sdk_action_rejected action=getClientId"));
    }
}
