// Stand-in for the AppLog (ByteDance analytics) SDK: logs what it is told under the tag "AppLog".
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class AppLog {

    private AppLog() {
    }

    public static void init(Context context, InitConfig config, Activity activity) {
        Log.i("AppLog", "init appId=" + config.appId + " channel=" + config.channel);
    }

    public static void setUserUniqueID(String id) {
        Log.i("AppLog", "setUserUniqueID " + id);
    }
}
