/*
 * Runs a ToBid reward video through load, show, reward, close and destroy, and checks that its
 * show reaches Gravity with the placement, network and ecpm. It also checks that a repeated load
 * yields one success, that a stale callback is logged as ignored, and that showing an unloaded
 * placement fails.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A ToBid reward video loads, plays, reports its show to Gravity, rewards and is destroyed. */
@RunWith(RobolectricTestRunner.class)
public class SdkTobidTest {

    /**
     * Readies the SDK with ToBid enabled and given an app id, since the default config leaves
     * ToBid off.
     */
    private static SdkHost.Recorder ready() {
        return SdkHost.ready(SdkHost.config().setTobidEnabled(true).setTobidAppId("app-1"));
    }

    @Test
    public void rewardVideoLoadsShowsAndIsDestroyed() {
        SdkHost.Recorder recorder = ready();
        assertTrue(QMLiveAttributionSDK.initTobidAfterPrivacy(SdkHost.activity));
        // `true` means the load was started; the success event arrives only after idling.
        assertTrue(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity, "p1"));
        SdkHost.idle();
        assertTrue(recorder.events.contains("ok:tobid_reward_video_load_success"));

        recorder.events.clear();
        assertTrue(QMLiveAttributionSDK.showTobidRewardVideo(SdkHost.activity, "p1"));
        SdkHost.idle();
        assertTrue(SdkHost.log("Gravity").toString(),
                SdkHost.logged("Gravity", "trackAdShowEvent tobid p1 net-p1 reward csj 12.34"));
        // The last six events must come in this order, from the Gravity ad show report through to
        // destroy.
        assertEquals(List.of("ok:tobid_reportAdShow", "ok:tobid_reward_video_show_success",
                "ok:tobid_reward_video_rewarded", "ok:tobid_reward_video_play_end", "ok:tobid_reward_video_closed",
                "ok:tobid_reward_video_destroyed"), recorder.events.subList(recorder.events.size() - 6, recorder.events.size()));
        // The ad was destroyed after closing, so showing it again fails.
        assertFalse(QMLiveAttributionSDK.showTobidRewardVideo(SdkHost.activity, "p1"));
    }

    @Test
    public void staleCallbacksAndUnloadedPlacementsAreIgnored() {
        SdkHost.Recorder recorder = ready();
        assertTrue(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity, "p2"));
        // A second load of the same placement still returns true, but only one load success is
        // recorded; the extra callback is logged as ignored.
        assertTrue(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity, "p2"));
        SdkHost.idle();
        assertEquals(1, recorder.events.stream().filter("ok:tobid_reward_video_load_success"::equals).count());
        assertTrue(SdkHost.logged("QMLiveAttribution", "qm_tobid_reward_callback_ignored method=onVideoAdLoadSuccess"));

        // A placement that was never loaded fails to show and records an error naming it as not
        // loaded.
        assertFalse(QMLiveAttributionSDK.showTobidRewardVideo(SdkHost.activity, "never-loaded"));
        assertTrue(recorder.events.get(recorder.events.size() - 1),
                recorder.events.get(recorder.events.size() - 1).contains("not loaded"));
        // Destroying the loaded placement `p2` returns true.
        assertTrue(QMLiveAttributionSDK.destroyTobidRewardVideo("p2"));
    }
}
