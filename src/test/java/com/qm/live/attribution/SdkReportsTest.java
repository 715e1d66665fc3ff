/*
 * Checks how each report travels once the SDK is ready: register, events, key actions, ad shows
 * and property merges reach Gravity. ByteDance gets a report only when the Gravity dry run names
 * it, or when the empty-answer override forces it. Server pay amounts come in fen, and ByteDance
 * accepts only whole yuan. `GravityEngineSDK.attributeTo` and the override are static, so each
 * test's changes are undone afterward.
 */
package com.qm.live.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.gravity.android.GravityEngineSDK;

import com.qm.live.attribution.events.AdShowEvent;
import com.qm.live.attribution.payment.ServerPayResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After init_success each report reaches Gravity, and ByteDance where the dry run says so. */
@RunWith(RobolectricTestRunner.class)
public class SdkReportsTest {

    /**
     * Resets the static attribution and the override so that the next test starts with a dry run
     * that names no medium.
     */
    @After
    public void restoreAttribution() {
        GravityEngineSDK.attributeTo(null);
        QMLiveAttributionSDK.forceByteDanceOnEmptyOverride = null;
    }

    @Test
    public void registerReachesGravityAndByteDance() {
        SdkHost.Recorder recorder = SdkHost.ready();
        QMLiveAttributionSDK.reportRegister("phone", true);
        assertTrue(SdkHost.logged("Gravity", "trackRegisterEvent"));
        assertTrue(SdkHost.logged("ByteDance", "register method=phone success=true"));
        // ToBid and push are off in this config, so their calls return false or nothing.
        assertFalse(QMLiveAttributionSDK.loadTobidRewardVideo(SdkHost.activity, "p1"));
        // With push off, the registration id is an empty string, not null.
        assertEquals("", QMLiveAttributionSDK.getPushRegistrationId(SdkHost.activity));
        assertTrue(recorder.events.contains("ok:reportRegister"));
    }

    @Test
    public void serverPayReachesByteDanceOnlyWhenTheDryRunNamesIt() throws Exception {
        SdkHost.Recorder recorder = SdkHost.ready();

        // 600 fen is 6 yuan. With no attribution, the dry run names no medium, so ByteDance gets
        // no purchase and no error is recorded.
        QMLiveAttributionSDK.onServerPayReported(ServerPayResult.create("order-1", 600L, "CNY"));
        SdkHost.idle();
        assertTrue(SdkHost.logged("Gravity", "dryRun order-1"));
        assertFalse(SdkHost.logged("ByteDance", "purchase"));
        assertTrue(recorder.events.toString(), recorder.events.stream().noneMatch(e -> e.startsWith("error:")));

        GravityEngineSDK.attributeTo("bytedance");
        QMLiveAttributionSDK.onServerPayReported(ServerPayResult.create("order-2", 600L, "CNY"));
        SdkHost.idle();
        // The trailing space in `"amount=6 "` stops it from matching something like `amount=60`.
        assertTrue(SdkHost.log("ByteDance").toString(), SdkHost.logged("ByteDance", "amount=6 "));

        // 599 fen is not a whole yuan, so ByteDance rejects it; the SDK records this as an error
        // event instead of throwing.
        QMLiveAttributionSDK.onServerPayReported(ServerPayResult.create("order-3", 599L, "CNY"));
        SdkHost.idle();
        assertTrue(recorder.events.toString(), recorder.events.stream()
                .anyMatch(e -> e.startsWith("error:onServerPayReported:ByteDance purchase amount must be whole yuan")));
    }

    @Test
    public void reviewBuildReportsTheServerAmountOnEmpty() {
        SdkHost.ready();
        // Forcing ByteDance on an empty dry run still reports the server amount: 1200 fen becomes
        // `amount=12`.
        QMLiveAttributionSDK.forceByteDanceOnEmptyOverride = true;
        QMLiveAttributionSDK.onServerPayReported(ServerPayResult.create("order-4", 1200L, "CNY"));
        SdkHost.idle();
        assertTrue(SdkHost.log("ByteDance").toString(), SdkHost.logged("ByteDance", "amount=12 "));
    }

    @Test
    public void keyActionSendsGameAddictionWhenAttributed() throws Exception {
        SdkHost.ready();
        GravityEngineSDK.attributeTo("bytedance");
        // When attributed, a key action goes to Gravity as a track and to ByteDance as
        // `game_addiction`, carrying the action's name as `origin_event`.
        QMLiveAttributionSDK.reportKeyAction("level_up", new JSONObject().put("level", 10));
        SdkHost.idle();
        assertTrue(SdkHost.logged("Gravity", "track level_up"));
        assertTrue(SdkHost.log("ByteDance").toString(), SdkHost.log("ByteDance").stream()
                .anyMatch(m -> m.startsWith("game_addiction") && m.contains("\"origin_event\":\"level_up\"")));
    }

    @Test
    public void eventReachesGravityOnly() throws Exception {
        SdkHost.ready();
        GravityEngineSDK.attributeTo("bytedance");
        QMLiveAttributionSDK.reportEvent("open_shop", new JSONObject().put("tab", "gems"));
        SdkHost.idle();
        assertTrue(SdkHost.logged("Gravity", "track open_shop {\"tab\":\"gems\"}"));
        // A plain event goes only to Gravity, even when ByteDance is the attributed medium.
        assertTrue(SdkHost.log("ByteDance").isEmpty());
    }

    @Test
    public void adShowIsValidatedBeforeGravity() {
        SdkHost.Recorder recorder = SdkHost.ready();
        QMLiveAttributionSDK.reportAdShow(AdShowEvent.create("tobid", "p1", "s1", "reward", "csj", 1.5));
        assertTrue(SdkHost.logged("Gravity", "trackAdShowEvent tobid p1 s1 reward csj 1.5"));

        // `"video"` is not an allowed ad type, so the show is rejected before Gravity and the
        // Gravity count stays at 1.
        QMLiveAttributionSDK.reportAdShow(AdShowEvent.create("tobid", "p1", "s1", "video", "csj", 1.5));
        assertEquals("error:reportAdShow:adType must be one of [reward, banner, native, interstitial, splash, other]",
                recorder.events.get(recorder.events.size() - 1));
        assertEquals(1, SdkHost.log("Gravity").stream().filter(m -> m.startsWith("trackAdShowEvent")).count());
    }

    @Test
    public void propertiesAreMergedBeforeGravity() throws Exception {
        SdkHost.ready();
        QMLiveAttributionSDK.setCommonProperties(new JSONObject().put("server", "s1"));
        // Common properties are merged, so the second call adds `vip` and keeps `server`.
        QMLiveAttributionSDK.setCommonProperties(new JSONObject().put("vip", 3));
        assertTrue(SdkHost.log("Gravity").toString(), SdkHost.logged("Gravity", "setSuperProperties {\"server\":\"s1\",\"vip\":3}"));
        QMLiveAttributionSDK.setUserProperties(new JSONObject().put("level", 1));
        // User properties merge too: `level` is overwritten to 2 and `name` is added.
        QMLiveAttributionSDK.setUserProperties(new JSONObject().put("level", 2).put("name", "a"));
        assertTrue(SdkHost.log("Gravity").toString(), SdkHost.logged("Gravity", "user_set {\"level\":2,\"name\":\"a\"}"));
    }
}
