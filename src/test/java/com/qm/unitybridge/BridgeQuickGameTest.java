/*
 * Drives the game's QuickGame calls through `QmBridgeActivity` and `QMLiveBridge`, and reads the
 * answers from the Unity log: login, pay checks, the system tips dialog, the float following the
 * host's lifecycle, logout and exit. Tests run in name order, so `beforeReady...` runs first,
 * ahead of any test that calls `BridgeHost.start`. The `After` hook resets the static paid flag.
 */
package com.qm.unitybridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.fenrotec.QGManager;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The game's QuickGame calls through QmBridgeActivity and QMLiveBridge. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgeQuickGameTest {

    /**
     * Sets the static paid flag back to false, so orders start unpaid in the next test.
     */
    @After
    public void unpaid() {
        QGManager.setPaidForTest(false);
    }

    /**
     * Returns the argument text of the last message for `method`, or null when there is none; for
     * example, `UnitySDKReciver.Message_SDKDoPaySucceed(o3)` gives `"o3"`.
     */
    private static String last(List<String> messages, String method) {
        String found = null;
        for (String message : messages) {
            if (message.startsWith("UnitySDKReciver." + method + "(")) {
                // Takes the text after the first `(` and drops the final character, the closing
                // `)`.
                found = message.substring(message.indexOf('(') + 1, message.length() - 1);
            }
        }
        return found;
    }

    private static void pay(QmBridgeActivity game, int amountFen, String orderId) {
        // The amount in fen is the seventh argument and the order id is the last one.
        game.Pay("r1", 5, "Hero", "S1", 1, 2, amountFen, 1, "g1", "", "", "Gems", orderId);
        BridgeHost.idle();
    }

    @Test
    public void beforeReadyLoginFailsAndExitFinishesTheTask() {
        // Built without `BridgeHost.start`, so QuickGame is not ready and login fails with
        // `quickgame_not_ready`.
        ActivityController<QmBridgeActivity> game = org.robolectric.Robolectric.buildActivity(QmBridgeActivity.class).setup();
        game.get().Login();
        BridgeHost.idle();
        assertEquals("quickgame_not_ready", last(BridgeHost.unity(), "Message_SDKLoginFail"));
        game.get().BaseExit();
        assertTrue(game.get().isFinishing());
    }

    @Test
    public void loginAnswersUidAndToken() {
        QmBridgeActivity game = BridgeHost.start().get();
        game.Login();
        BridgeHost.idle();
        String uid = QGManager.getUID();
        // A successful login answers `uid|uid|token|0`.
        assertEquals(uid + "|" + uid + "|" + QGManager.getLoginToken() + "|0",
                last(BridgeHost.unity(), "Message_SDKLoginSuccess"));

        // A silent login answers the same uid pair.
        QMLiveBridge.silentLogin(game);
        BridgeHost.idle();
        assertTrue(last(BridgeHost.unity(), "Message_SDKLoginSuccess").startsWith(uid + "|" + uid + "|"));
    }

    @Test
    public void payChecksTheOrderAndAnswersTheResult() {
        QmBridgeActivity game = BridgeHost.start().get();
        game.Login();
        game.SetGameRoleInfo("r1", 5, "Hero", "S1", 1, 2, "Guild");
        BridgeHost.idle();
        assertTrue(BridgeHost.logged("QuickGame", "setGameRoleInfo roleId=r1 roleName=Hero roleLevel=5"));

        pay(game, 599, "o1");
        // 599 fen is not a whole yuan and fails with code -15002 before QuickGame is asked.
        assertEquals("-15002|amount_not_integral_yuan_fen:599", last(BridgeHost.unity(), "Message_SDKDoPayFail"));
        pay(game, 600, "");
        // An empty order id also fails with -15002.
        assertEquals("-15002|empty_product_order_id", last(BridgeHost.unity(), "Message_SDKDoPayFail"));
        pay(game, 600, "o2");
        // While the paid flag is off, QuickGame answers -1 with an unpaid message.
        assertEquals("-1|order o2 unpaid", last(BridgeHost.unity(), "Message_SDKDoPayFail"));
        QGManager.setPaidForTest(true);
        pay(game, 600, "o3");
        // Once paid, the success message carries the order id.
        assertEquals("o3", last(BridgeHost.unity(), "Message_SDKDoPaySucceed"));
    }

    @Test
    public void sysTipsDialogAnswersOnItsButton() {
        QmBridgeActivity game = BridgeHost.start().get();
        // An empty title falls back to the title that is checked below.
        game.ShowSysTips("", "maintenance at 2:00");
        BridgeHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("maintenance at 2:00", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("系统提示", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        BridgeHost.idle();
        // Pressing the button answers Unity with `ShowSysTips` as a common message.
        assertEquals("ShowSysTips", last(BridgeHost.unity(), "Message_SDKCommonMsg"));
    }

    @Test
    public void theFloatFollowsTheHostAndLogoutEndsTheSession() {
        ActivityController<QmBridgeActivity> host = BridgeHost.start();
        host.get().Login();
        BridgeHost.idle();
        QMLiveBridge.showFloat(true);
        BridgeHost.idle();
        // Showing the float logs its state and its left-side placement.
        assertTrue(BridgeHost.logged("QuickGame", "float shown=true left=true"));
        host.pause();
        BridgeHost.idle();
        // Pausing the host hides the float.
        assertTrue(BridgeHost.logged("QuickGame", "float shown=false"));
        // The log is cleared so that the shown state checked after resume comes from the resume
        // and not from the earlier show.
        ShadowLog.clear();
        host.resume();
        BridgeHost.idle();
        assertTrue(BridgeHost.logged("QuickGame", "float shown=true"));

        host.get().Logout();
        BridgeHost.idle();
        // Logout answers `LogoutSucc` as a common message.
        assertEquals("LogoutSucc", last(BridgeHost.unity(), "Message_SDKCommonMsg"));

        host.get().BaseExit();
        BridgeHost.idle();
        // `BaseExit` finishes the host.
        assertTrue(host.get().isFinishing());
    }
}
