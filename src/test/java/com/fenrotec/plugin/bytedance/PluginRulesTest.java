/*
 * Exercises the ad-report limit in PluginUtiles.isLimit and the manifest meta-data values that
 * switch reporters on or off. The limit cases seed the shared DataManager entries "initData" and
 * "userInfo", which outlive a single test, so an After hook resets them along with the system
 * property. The meta-data case edits the package's ApplicationInfo in place and runs the init and
 * pay plug-ins directly. It then drives init and login through QGManager, idling the main looper
 * after each call so that posted work finishes before the logs are checked.
 */
package com.fenrotec.plugin.bytedance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import com.fenrotec.QGManager;
import com.fenrotec.callback.QGCallBack;
import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;
import com.fenrotec.plugin.PluginStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** isLimit's edges, and the meta-data gates of the plug-ins. */
@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest {
    /**
     * Seconds in a day, 86400, because registration times here are in seconds, not milliseconds.
     */
    private static final long DAY = 24 * 60 * 60;

    /**
     * DataManager is a singleton and the property is process-wide, so without this the next test
     * would start with this test's state.
     */
    @After
    public void clear() {
        DataManager.getInstance().setData("initData", null);
        DataManager.getInstance().setData("userInfo", null);
        System.clearProperty("quickgame.adSdkTimes");
    }

    /**
     * Stores an allowed day count and user u1, registered the given number of seconds ago, then
     * asks isLimit for its verdict.
     */
    private static boolean limitAfter(int adSdkTimes, long secondsSinceRegistration) {
        long now = System.currentTimeMillis() / 1000L;
        DataManager.getInstance().setData("initData", new InitData(adSdkTimes, 1));
        DataManager.getInstance().setData("userInfo", new QGUserInfo("u1", now - secondsSinceRegistration, "0"));
        return PluginUtiles.isLimit();
    }

    @Test
    public void limitStartsOnceMoreDaysThanAllowedHavePassed() {
        // One day since registration with one day allowed is not over the limit.
        assertFalse(limitAfter(1, DAY));
        // 1.5 days rounds half up to 2, which is more than 1.
        assertTrue(limitAfter(1, DAY + DAY / 2));
        // A negative allowance is expected never to limit, even after 30 days.
        assertFalse(limitAfter(-1, 30 * DAY));
        // With no initData there is no allowance to compare against, so no limit applies.
        DataManager.getInstance().setData("initData", null);
        assertFalse(PluginUtiles.isLimit());
    }

    @Test
    public void zeroAndPlaceholderMetaDataTurnReportersOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationInfo info = shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo;
        // The shadowed package may have no meta-data bundle yet, and putString on null would
        // throw.
        info.metaData = info.metaData == null ? new Bundle() : info.metaData;
        // Each reporter gets one disabling value: "0" for the channel, and an unfilled template
        // placeholder for each of the other two ids.
        info.metaData.putString("tt_appid", "tt1");
        info.metaData.putString("channelName", "0");
        info.metaData.putString("gdt_userActionSetId", "{gdt_id}");
        info.metaData.putString("ks_appId", "QK{{$ks_appId}}");

        // The plug-in is called directly with a fresh PluginStatus, so this half needs no SDK
        // init.
        new AfterInitPlugin().callPlugin(activity, new PluginStatus());
        assertTrue(ShadowLog.getLogsForTag("AppLog").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GDT").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("Kwai").isEmpty());
        // AppLog is off, so a paid order does not reach it either.
        new OnPayPlugin().callPlugin(activity, new PluginStatus(), null, "sdk-1", "12");
        assertTrue(ShadowLog.getLogsForTag("AppLog").isEmpty());

        // The server allows ad reports for one day after registration; an account registered three
        // days ago logs in: its login reports reach only TapTap, which ignores the limit.
        info.metaData.putString("channelName", "ch1");
        info.metaData.putString("gdt_userActionSetId", "g1");
        info.metaData.putString("TAP_ID", "tap1");
        // Sets the allowed day count to 1 through a process-wide property, which the After hook
        // clears.
        System.setProperty("quickgame.adSdkTimes", "1");
        // Seeds the stored uid and a registration time three days back, so 3 days exceeds the 1
        // day allowed.
        activity.getSharedPreferences("quickgame_stub", Context.MODE_PRIVATE).edit().putString("uid", "u1")
                .putLong("reg_time", System.currentTimeMillis() / 1000L - 3 * DAY).commit();
        // Both outcomes are ignored; the test judges only by the logs.
        QGCallBack answer = new QGCallBack() {
            public void onSuccess() {
            }

            public void onFailed(String message) {
            }
        };
        QGManager.init(activity, "pc-1", answer);
        // Init posts its work to the main looper, and idling runs it before the logs are cleared.
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing here keeps init's own log lines out of the login checks below.
        ShadowLog.clear();
        QGManager.login(activity, answer);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("AppLog").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("GDT").isEmpty());
        assertTrue(ShadowLog.getLogsForTag("TapTap").stream().anyMatch(l -> l.msg.equals("setUserId u1")));
    }
}
