/*
 * Reports a new registration to the AppLog, GDT and Kwai SDKs, each only when its meta-data id is
 * not "0". It reads the Activity at index 0, a PluginStatus at 1 and the uid at 2. Unlike the
 * login and pay plugins, none of these branches consults PluginUtiles.isLimit(). Exceptions thrown
 * inside the try block are logged and swallowed.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.bytedance.applog.game.GameReportHelper;
import com.kwai.monitor.log.TurboAgent;
import com.fenrotec.QGConfig;
import com.fenrotec.constant.Constant;
import com.fenrotec.plugin.IPlugin;
import com.fenrotec.plugin.PluginStatus;

import org.json.JSONObject;

public class OnRegistPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... paramsAndFuturecallback) {
        Log.d("com.quickgame.plugin", "call tt RegistPlugin");
        PluginStatus futureCallback = (PluginStatus) paramsAndFuturecallback[1];
        Activity activity = (Activity) paramsAndFuturecallback[0];
        String uid = (String) paramsAndFuturecallback[2];
        try {
            JSONObject jsonObject = new JSONObject();
            // This uid-only payload is used only by the GDT register action.
            jsonObject.put("uid", uid);

            if (!QGConfig.getMetaData(activity, "tt_appid").equals("0") && !QGConfig.getMetaData(activity
                    , "channelName").equals("0")) {


                // AppLog receives the channel id constant as the registration method, not the uid.
                GameReportHelper.onEventRegister(Constant.CHANNEL_ID, true);


            }

            if (!QGConfig.getMetaData(activity, "gdt_userActionSetId").equals("0")) {
                com.qq.gdt.action.GDTAction.logAction("REGISTER", jsonObject);
            }
            //kwai
            if (!QGConfig.getMetaData(activity, "ks_appId").equals("0")) {
                // Called with no arguments, so Kwai gets no user id at registration.
                TurboAgent.onRegister();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("quickgame", "OnRegistPlugin ex");
        }
        
    }

}
