/*
 * Starts the third-party attribution and analytics SDKs after host initialisation, each only when
 * its manifest meta-data value read through QGConfig is set. The caller passes the Activity at
 * index 0 and a PluginStatus at index 1. The three blocks are independent, so one disabled SDK
 * does not skip the others. AppLog needs both tt_appid and channelName, GDTAction needs
 * gdt_userActionSetId, and TurboAgent needs ks_appId. No try block wraps these calls, so an
 * exception in one SDK stops the ones after it.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.util.Log;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.ILogger;
import com.bytedance.applog.InitConfig;
import com.kwai.monitor.log.OAIDProxy;
import com.kwai.monitor.log.TurboAgent;
import com.kwai.monitor.log.TurboConfig;
import com.fenrotec.QGConfig;
import com.fenrotec.QGManager;
import com.fenrotec.constant.Constant;
import com.fenrotec.plugin.IPlugin;
import com.fenrotec.plugin.PluginStatus;

public class AfterInitPlugin implements IPlugin {

    @Override
    public void callPlugin(Object... paramsAndFuturecallback) {
        Log.d("com.quickgame.plugin", "call AfterInitPlugin");
        // Index 0 must be an Activity. It serves as the Context, as the meta-data source and, for
        // AppLog, also as the third init argument.
        Activity activity = (Activity) paramsAndFuturecallback[0];
        Log.d("com.quickgame.plugin", "call AfterInitPlugin, activity = " + activity);
        PluginStatus futureCallback = (PluginStatus) paramsAndFuturecallback[1];

        // A value of "0" marks the SDK as disabled. The login, pay and register plugins repeat
        // this same tt_appid and channelName test, so their AppLog calls are skipped whenever init
        // is skipped here.
        if (!QGConfig.getMetaData(activity, "tt_appid").equals("0") && !QGConfig.getMetaData(activity, "channelName").equals("0")) {
            InitConfig config = new InitConfig(QGConfig.getMetaData(activity, "tt_appid"), QGConfig.getMetaData(activity, "channelName"));
            config.setUriConfig(0);
            config.setEnablePlay(true);
            config.setImeiEnable(false);
            config.setAbEnable(true);
            config.setAutoStart(true);
            config.setLogEnable(true);
            // Sends AppLog's own log messages to Logcat at error level under a separate tag. The
            // throwable argument is dropped.
            config.setLogger(new ILogger() {
                @Override
                public void log(String msg, Throwable throwable) {
                    Log.e("plugin_toutiao", msg);
                }
            });
            AppLog.init(activity, config, activity);
        }
        //广点通
        if (!QGConfig.getMetaData(activity, "gdt_userActionSetId").equals("0") && !QGConfig.getMetaData(activity
                        , "gdt_userActionSetId").contains("{")) {
            // This is also skipped when the id contains a '{' character. The secret key is read
            // and passed without any check of its own.
            com.qq.gdt.action.GDTAction.init(activity, QGConfig.getMetaData(activity, "gdt_userActionSetId")
                    , QGConfig.getMetaData(activity, "gdt_appSecretKey")
                    , com.qq.gdt.action.ChannelType.CHANNEL_TENCENT,
                    Constant.CHANNEL_ID);
        }
        //kwai
        if (!QGConfig.getMetaData(activity, "ks_appId").equals("0") && !QGConfig.getMetaData(activity, "ks_appId")
                .startsWith("QK{{$ks_a")) {
            // Skipped when ks_appId is "0" or begins with the literal prefix tested above. The
            // OAID is not captured at init: getOAID asks QGManager each time the SDK calls it.
            TurboAgent.init(TurboConfig.TurboConfigBuilder.create(activity)
                    .setAppId(QGConfig.getMetaData(activity, "ks_appId"))
                    .setAppName(QGConfig.getMetaData(activity, "ks_appName"))
                    .setAppChannel(QGConfig.getMetaData(activity, "ks_channel")) //设置app_channel渠道号
                    .setEnableDebug(true) //设置是否开启debug
                    .setOAIDProxy(new OAIDProxy() {
                        @Override
                        public String getOAID() {
                            return QGManager.getOaid();
                        }
                    })
                    .build());
            // Sits inside the same branch as init, so an activation is reported only when
            // TurboAgent was started here.
            TurboAgent.onAppActive();
        }
    }
}
