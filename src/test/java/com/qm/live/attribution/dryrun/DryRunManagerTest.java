/*
 * Checks that `DryRunManager` answers its callback only once. The first dry-run answer wins, and
 * any later answer, or the timeout, is dropped. If no answer comes, the manager fails exactly at
 * the timeout. A scripted Gravity answers synchronously the set number of times, and `Outcomes`
 * records each callback as a string so the sequence can be compared.
 */
package com.qm.live.attribution.dryrun;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import cn.gravity.android.DryRunEventCallback;
import cn.gravity.android.GEConfig;
import cn.gravity.android.GravityEngineSDK;

import com.qm.live.attribution.payment.ServerPayResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The dry run reports once: the first answer wins, and a missing answer ends in a timeout. */
@RunWith(RobolectricTestRunner.class)
public class DryRunManagerTest {

    /** A Gravity whose dry run answers as the test says. */
    static final class ScriptedGravity extends GravityEngineSDK {
        /**
         * Sets how many times the scripted dry run answers; 0 means it never calls back.
         */
        int answers;

        ScriptedGravity(int answers) {
            super(GEConfig.getInstance(RuntimeEnvironment.getApplication(), "t"));
            this.answers = answers;
        }

        @Override
        public void dryRunEventWithCallback(String traceId, JSONObject params, DryRunEventCallback callback) {
            // Each pass calls `onTrackPay` and then `onEmpty`, so two passes give the manager four
            // answers, and only the first may be passed on.
            for (int i = 0; i < answers; i++) {
                // The amount is read from the `amount_fen` param, so the payment's 600 comes back
                // as 600.
                callback.onTrackPay("bytedance", params.optInt("amount_fen"), traceId, params);
                callback.onEmpty(GEDryRunEventEmptyType.NO_MATCH);
            }
        }
    }

    static final class Outcomes implements DryRunManager.Callback {
        final List<String> seen = new ArrayList<>();

        public void onTrackPay(String media, long amount, String traceId, JSONObject params) {
            seen.add("pay:" + media + ":" + amount + ":" + traceId);
        }

        public void onTrackKeyActive(String media, String traceId, JSONObject params) {
            seen.add("key:" + media);
        }

        public void onEmpty() {
            seen.add("empty");
        }

        public void onFailed(Throwable error) {
            seen.add("failed:" + error.getMessage());
        }
    }

    @Test
    public void firstAnswerWinsAndTheTimeoutStaysQuiet() {
        DryRunManager manager = new DryRunManager();
        // Sets a 1000 ms timeout on the scripted Gravity.
        manager.init(new ScriptedGravity(2), 1000L);
        Outcomes outcomes = new Outcomes();
        manager.dryRunPayment(ServerPayResult.create("order-1", 600L, "CNY"), outcomes);
        // Idles past the timeout to show that, once an answer has won, the timeout adds no
        // failure.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(List.of("pay:bytedance:600:order-1"), outcomes.seen);
    }

    @Test
    public void noAnswerEndsInTimeout() {
        DryRunManager manager = new DryRunManager();
        manager.init(new ScriptedGravity(0), 1000L);
        Outcomes outcomes = new Outcomes();
        // A key action with null params is still dry-run, and here it gets no answer.
        manager.dryRunKeyAction("trace-1", "level_up", null, outcomes);
        // At 999 ms nothing has fired yet; one more millisecond reaches the 1000 ms deadline and
        // yields the timeout failure.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(List.of(), outcomes.seen);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("failed:dryRun timeout after 1000 ms"), outcomes.seen);
    }
}
