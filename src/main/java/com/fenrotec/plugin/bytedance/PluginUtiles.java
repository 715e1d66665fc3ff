/*
 * Decides whether attribution reports should stop for the current user by comparing the days since
 * registration with a limit taken from the cached init data.
 */
package com.fenrotec.plugin.bytedance;

import android.util.Log;

import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class PluginUtiles {
    /**
     * Returns true only when the whole days since registration, rounded half up, exceed initData's
     * adSdkTimes. A value of -1 in either field turns the limit off, and any exception, such as
     * missing cached data, yields false.
     */
    public static boolean isLimit() {
        boolean islimit = false;
        try {
            InitData initData = (InitData) DataManager.getInstance().getData("initData");
            QGUserInfo userInfo = (QGUserInfo) DataManager.getInstance().getData("userInfo");
            if (initData.getAdSdkTimes() == -1 || userInfo.getUserdata().getUserRegTime() == -1) {
                return false;
            }
            BigDecimal regTime = new BigDecimal(userInfo.getUserdata().getUserRegTime());
            // Epoch milliseconds are divided down to seconds so the difference can be divided by
            // 86400 seconds per day.
            BigDecimal nowTime = new BigDecimal(System.currentTimeMillis() / 1000L);
            BigDecimal day = new BigDecimal(60 * 60 * 24);
            // HALF_UP at scale 0, so 129600 s (1.5 days) becomes 2.
            BigDecimal times = nowTime.subtract(regTime).divide(day, RoundingMode.HALF_UP);
            // With a limit of 3, a user registered 3.6 days ago rounds to 4 and is limited, while
            // one registered 3.4 days ago rounds to 3 and is not.
            if (times.intValue() > initData.getAdSdkTimes()) {
                islimit = true;
            }

            Log.d("com.quickgame.plugin", "islimit: " + islimit);
            return islimit;
        } catch (Exception e) {
            return false;
        }

    }
}
