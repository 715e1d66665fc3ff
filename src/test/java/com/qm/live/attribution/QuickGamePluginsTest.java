/*
 * Runs the ad-report plug-ins end to end through QMLiveAttributionSDK. Manifest meta-data is set
 * first, SdkHost.ready() brings the SDK up, and then a login and a paid order are driven while
 * each reporter's log tag is checked for the expected calls. QGManager.setPaidForTest forces
 * payment success, and the After hook turns it off again.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenrotec.QGManager;
import com.fenrotec.manager.DataManager;
import com.qm.live.attribution.quickgame.QMQuickGameOrderInfo;
import com.qm.live.attribution.quickgame.QMQuickGameRoleInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The QuickGame host runs the ad-report plug-ins at init, registration, login and pay. */
@RunWith(RobolectricTestRunner.class)
public class QuickGamePluginsTest {

    @After
    public void unpaid() {
        QGManager.setPaidForTest(false);
    }

    @Test
    public void pluginsReportPerTheHostsMetaData() {
        // Meta-data must be in place before ready(), because the init checks below already depend
        // on it; the value "0" switches a reporter off.
        SdkHost.metaData("tt_appid", "tt1");
        SdkHost.metaData("channelName", "ch1");
        SdkHost.metaData("gdt_userActionSetId", "g1");
        SdkHost.metaData("ks_appId", "0");
        SdkHost.metaData("TAP_ID", "tap1");

        SdkHost.ready();
        // AppLog and GDT start; Kwai is off ("0").
        assertTrue(SdkHost.logged("AppLog", "init appId=tt1 channel=ch1"));
        assertTrue(SdkHost.logged("GDT", "init g1 CHANNEL_TENCENT pc-1_default"));
        assertTrue(SdkHost.log("Kwai").isEmpty());

        QMLiveAttributionSDK.quickGameLogin(SdkHost.activity);
        SdkHost.idle();
        // The uid belongs to the account this login created, so the expected log lines are built
        // from it.
        String uid = QGManager.getUID();
        assertTrue(DataManager.getInstance().getData("userInfo") != null);
        // A new account is a registration; the login follows.
        assertTrue(SdkHost.logged("AppLog", "register pc-1_default true"));
        assertTrue(SdkHost.logged("GDT", "REGISTER {\"uid\":\"" + uid + "\"}"));
        assertTrue(SdkHost.logged("AppLog", "setUserUniqueID " + uid));
        assertTrue(SdkHost.logged("GDT", "ACTION_LOGIN_SUCCESS"));
        assertTrue(SdkHost.logged("TapTap", "setUserId " + uid));

        // A paid order.
        QGManager.setPaidForTest(true);
        // The price "12" is reported as 1200 by two reporters, that is, in hundredths. The reports
        // name the SDK order id, with the game's order o9 appearing only in the first.
        QMLiveAttributionSDK.quickGamePay(SdkHost.activity, QMQuickGameOrderInfo.create("o9", "12", "Gems"),
                QMQuickGameRoleInfo.create("r1", "Hero", "S1"));
        SdkHost.idle();
        String sdkOrder = QGManager.getSDKOrderID();
        assertTrue(SdkHost.log("AppLog").toString(), SdkHost.logged("AppLog", "purchase " + sdkOrder + " Gems o9 1 channel_pay ¥ true 12"));
        assertTrue(SdkHost.logged("GDT", "PURCHASE {\"value\":1200,\"name\":\"" + sdkOrder + "\"}"));
        assertTrue(SdkHost.logged("TapTap", "purchase " + sdkOrder + " " + sdkOrder + " 1200 CNY quickgame"));
        assertFalse(SdkHost.logged("Kwai", "pay"));
    }
}
