// Stand-in for the Kwai ads monitor SDK: logs what it is told under the tag "Kwai".
package com.kwai.monitor.log;

import android.util.Log;

public final class TurboAgent {

    private TurboAgent() {
    }

    public static void init(TurboConfig config) {
        Log.i("Kwai", "init appId=" + config.appId + " name=" + config.appName + " channel=" + config.appChannel
                + " oaid=" + (config.oaidProxy == null ? null : config.oaidProxy.getOAID()));
    }

    public static void onAppActive() {
        Log.i("Kwai", "appActive");
    }

    public static void onRegister() {
        Log.i("Kwai", "register");
    }

    public static void onPay(int amount) {
        Log.i("Kwai", "pay " + amount);
    }
}
