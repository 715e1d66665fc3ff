/*
 * Drives QuickGame by hand through its whole life: login before init fails, init before MSA fails,
 * MSA and init each ignore a second call, then login, role submit, pay, ad pay statistics and
 * logout. Each step is checked through the recorder's event strings and the SDK's QuickGame
 * getters. Many checks read events by position, so the calls must stay in this order and the
 * recorder must be cleared where it is.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenrotec.QGManager;
import com.qm.live.attribution.quickgame.QMQuickGameLoginCallback;
import com.qm.live.attribution.quickgame.QMQuickGameOrderInfo;
import com.qm.live.attribution.quickgame.QMQuickGameRoleInfo;
import com.qm.live.attribution.quickgame.QMQuickGameUserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The host drives QuickGame by hand (setAutoInitQuickGame(false)), then signs in and pays. */
@RunWith(RobolectricTestRunner.class)
public class SdkQuickGameTest {

    @Test
    public void handDrivenInitThenUserFlows() {
        // With auto init off, `ready` never initializes QuickGame, so this login is the first
        // event and it is an error.
        SdkHost.Recorder recorder = SdkHost.ready(SdkHost.config().setAutoInitQuickGame(false));
        QMLiveAttributionSDK.quickGameLogin(SdkHost.activity);
        assertTrue(recorder.events.get(0), recorder.events.get(0).startsWith("error:quickgame_login_failed:QuickGame is not initialized"));

        QMLiveAttributionSDK.initQuickGame(SdkHost.activity);
        // `initQuickGame` before `initQuickGameMsa` records a failure at index 1 and does not
        // count as an init.
        assertTrue(recorder.events.toString(), recorder.events.get(1).startsWith("error:quickgame_init_failed:QuickGame MSA has not been started"));
        QMLiveAttributionSDK.initQuickGameMsa(RuntimeEnvironment.getApplication());
        // A second MSA call is recorded as a duplicate that was ignored, not as an error.
        QMLiveAttributionSDK.initQuickGameMsa(RuntimeEnvironment.getApplication());
        QMLiveAttributionSDK.initQuickGame(SdkHost.activity);
        // Idling runs the posted init so that `init_success` is recorded before the second call,
        // which is then reported as a duplicate.
        SdkHost.idle();
        QMLiveAttributionSDK.initQuickGame(SdkHost.activity);
        assertEquals(List.of("ok:quickgame_msa_init_submitted", "ok:quickgame_msa_init_duplicate_ignored",
                "ok:quickgame_init_success", "ok:quickgame_init_duplicate_ignored"), recorder.events.subList(2, 6));

        List<QMQuickGameUserInfo> users = new ArrayList<>();
        QMLiveAttributionSDK.quickGameLogin(SdkHost.activity, new QMQuickGameLoginCallback() {
            public void onSuccess(QMQuickGameUserInfo userInfo) {
                users.add(userInfo);
            }

            public void onError(Throwable error) {
            }
        });
        // The login callback runs only once the looper idles, so `users.get(0)` would fail without
        // this step.
        SdkHost.idle();
        String uid = QGManager.getUID();
        assertEquals(uid, users.get(0).getUid());
        assertEquals(QGManager.getLoginToken(), QMLiveAttributionSDK.getQuickGameLoginToken());
        // The name, login type, oauth id, channel code, age and real-name values all come from the
        // guest session that the test `QGManager` hands out.
        assertEquals("guest_" + uid, QMLiveAttributionSDK.getQuickGameUserName());
        assertEquals("guest", QMLiveAttributionSDK.getQuickGameLoginType());
        assertEquals(uid, QMLiveAttributionSDK.getQuickGameOauthId());
        assertEquals("pc-1_default", QMLiveAttributionSDK.getQuickGameChannelCode());
        assertEquals(18, QMLiveAttributionSDK.getQuickGameAge());
        assertTrue(QMLiveAttributionSDK.getQuickGameRealName());

        // Clearing here makes the blank-role failure index 0 and the success events 1 through 6.
        QMLiveAttributionSDK.setQuickGameLogoutCallback(null);
        recorder.events.clear();
        // A blank role id `" "` fails to submit, and the valid role is submitted right after it.
        QMLiveAttributionSDK.quickGameSubmitRole(SdkHost.activity, QMQuickGameRoleInfo.create(" ", "Hero", "S1"));
        QMQuickGameRoleInfo role = QMQuickGameRoleInfo.create("r1", "Hero", "S1");
        QMLiveAttributionSDK.quickGameSubmitRole(SdkHost.activity, role);
        // Marks orders as paid in the test `QGManager`, so the pay call below succeeds.
        QGManager.setPaidForTest(true);
        QMLiveAttributionSDK.quickGamePay(SdkHost.activity, QMQuickGameOrderInfo.create("o1", "6", "Gems"), role);
        SdkHost.idle();
        QMLiveAttributionSDK.quickGameAdPayStatistics(uid, "guest", "r1", "o1", "p1", "Gems", 6f, "CNY");
        // Logout hides the float before it succeeds, which is the order the next check expects.
        QMLiveAttributionSDK.quickGameLogout(SdkHost.activity);
        SdkHost.idle();
        assertTrue(recorder.events.toString(), recorder.events.get(0).startsWith("error:quickgame_role_submit_failed:"));
        assertEquals(List.of("ok:quickgame_role_submit_success", "ok:quickgame_pay_success",
                "ok:quickgame_ad_pay_statistics_success", "ok:quickgame_logout_submitted",
                "ok:quickgame_float_hide_success", "ok:quickgame_logout_success"), recorder.events.subList(1, 7));
        assertTrue(SdkHost.logged("QuickGame", "adPayStatistics uid=" + uid + " order=o1"));
        // After logout, no uid remains.
        assertEquals(null, QMLiveAttributionSDK.getQuickGameUid());
    }
}
