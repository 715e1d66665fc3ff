/*
 * Drives QMLiveBridge's static report calls and checks their effect only through log lines read
 * back with BridgeHost.logged, under the tags QMLiveBridge, Gravity and ByteDance. Tests run in
 * name order, so the not-ready checks run before onceReadyReportsAreForwarded starts the host.
 */
package com.qm.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/** The bridge forwards reports once attribution is ready, and ignores them before or on bad JSON. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgeReportsTest {

    @Test
    public void beforeReadyReportsAreIgnored() {
        // These calls come before BridgeHost.start, so attribution is not ready and both calls are
        // expected only to log and drop.
        QMLiveBridge.reportEvent("open_shop", "{}");
        QMLiveBridge.onServerPayReported("{\"orderId\":\"o1\",\"amountFen\":600}");
        // An empty client id shows nothing has been initialized yet.
        assertEquals("", QMLiveBridge.getClientId());
        assertTrue(BridgeHost.logged("QMLiveBridge", "reportEvent ignored: attribution not ready"));
        // No Gravity track line means nothing reached the attribution SDK.
        assertFalse(BridgeHost.logged("Gravity", "track"));
    }

    @Test
    public void onceReadyReportsAreForwarded() {
        BridgeHost.start();
        QMLiveBridge.reportRegister("");
        QMLiveBridge.reportEvent("open_shop", "{\"tab\":\"gems\"}");
        QMLiveBridge.reportKeyAction("level_up", "{\"level\":3}");
        QMLiveBridge.onServerPayReported("{\"orderId\":\"o1\",\"amountFen\":600,\"productNum\":0}");
        // Malformed JSON is expected to be dropped with its own log line.
        QMLiveBridge.onServerPayReported("{bad");
        // The checks below come after this because the Gravity stub posts its answers to the main
        // looper.
        BridgeHost.idle();

        assertTrue(BridgeHost.logged("ByteDance", "register method=quickgame success=true"));
        assertTrue(BridgeHost.logged("Gravity", "track open_shop {\"tab\":\"gems\"}"));
        assertTrue(BridgeHost.logged("Gravity", "track level_up {\"level\":3}"));
        // The pay report becomes a dry run traced by its orderId, o1.
        assertTrue(BridgeHost.logged("Gravity", "dryRun o1"));
        assertTrue(BridgeHost.logged("QMLiveBridge", "onServerPayReported ignored: bad json"));
        // The Gravity stub makes ids as "r_" plus a UUID without dashes, so this prefix shows its
        // id reached the bridge.
        assertTrue(QMLiveBridge.getClientId().startsWith("r_"));

        // Push stays off in the bridge by design.
        assertTrue(QMLiveBridge.isPrivacyAgreed());
        QMLiveBridge.stopPush();
        // The request leaves the flag false because the bridge logs it as ignored.
        assertFalse(QMLiveBridge.isPushStopped());
        assertTrue(BridgeHost.logged("QMLiveBridge", "stopPush ignored: JPush is disabled"));
    }
}
