/*
 * Reports a successful login to each enabled attribution SDK and binds the uid to it. Arguments
 * arrive as the Activity, a PluginStatus and the uid String at indices 0 to 2. The ByteDance and
 * GDT branches are suppressed once PluginUtiles.isLimit() returns true, while TapTap ignores that
 * limit. Exceptions are logged and swallowed, so a failing SDK call skips the branches after it.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.game.GameReportHelper;
import com.fenrotec.QGConfig;
import com.fenrotec.plugin.IPlugin;
import com.fenrotec.plugin.PluginStatus;
import com.taptap.sdk.core.TapTapEvent;

import org.json.JSONObject;

public class AfterLoginPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... paramsAndFuturecallback) {
        Log.d("com.quickgame.plugin", "call tt AfterLoginPlugin");
        PluginStatus futureCallback = (PluginStatus) paramsAndFuturecallback[1];
        PluginUtiles.isLimit();
        Activity activity = (Activity) paramsAndFuturecallback[0];
        // This cast comes before the try block, so a non-String at index 2 throws to the caller.
        String uid = (String) paramsAndFuturecallback[2];
        try {
            if (!QGConfig.getMetaData(activity, "tt_appid").equals("0") && !QGConfig.getMetaData(activity
                    , "channelName").equals("0") && !PluginUtiles.isLimit()) {


                GameReportHelper.onEventLogin(uid, true);
                // Sets the uid as AppLog's user unique ID after the login event has been sent.
                AppLog.setUserUniqueID(uid);

            }

            // This payload, holding only the uid, becomes the parameters of the GDT login action.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", uid);

            //gdt
            if (!QGConfig.getMetaData(activity, "gdt_userActionSetId").equals("0") &&
                    !PluginUtiles.isLimit()) {
                com.qq.gdt.action.GDTAction.logAction("ACTION_LOGIN_SUCCESS", jsonObject);
                com.qq.gdt.action.GDTAction.setUserUniqueId(uid);
            }
            //taptap
            if (!QGConfig.getMetaData(activity, "TAP_ID").equals("0")) {
                // TapTap receives the uid with an empty property object and, unlike the branches
                // above, is not gated by isLimit().
                TapTapEvent.setUserId(uid, new JSONObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("quickgame", "AfterLoginPlugin ex");
        }
    }

}
