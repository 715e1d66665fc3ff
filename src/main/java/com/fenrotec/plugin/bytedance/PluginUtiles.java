package com.fenrotec.plugin.bytedance;

import android.util.Log;

import com.fenrotec.entity.InitData;
import com.fenrotec.entity.QGUserInfo;
import com.fenrotec.manager.DataManager;

import java.math.BigDecimal;

public class PluginUtiles {
    /**
     * Returns true when more days than adSdkTimes have passed since registration. A value of -1 in
     * either field, missing data or any exception gives false.
     */
    public static boolean isLimit() {
        boolean islimit = false;
        try {
            InitData aData = (InitData) DataManager.getInstance().getData("initData");
            QGUserInfo userInfo = (QGUserInfo) DataManager.getInstance().getData("userInfo");
            if (aData.getAdSdkTimes() == -1 || userInfo.getUserdata().getUserRegTime() == -1) {
                return false;
            }
            BigDecimal regTIme = new BigDecimal(userInfo.getUserdata().getUserRegTime());
            BigDecimal nowTime = new BigDecimal(System.currentTimeMillis() / 1000L);
            BigDecimal day = new BigDecimal(60 * 60 * 24);
            // Rounding mode 4 is HALF_UP at scale 0, so 129600 s (1.5 days) becomes 2.
            BigDecimal times = nowTime.subtract(regTIme).divide(day, 4);
            if (times.intValue() > aData.getAdSdkTimes()) {
                islimit = true;
            }

            Log.d("com.quickgame.plugin", "islimit: " + islimit);
            return islimit;
        } catch (Exception e) {
            return false;
        }

    }
}
