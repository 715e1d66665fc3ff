// Stand-in for the Gravity attribution SDK: its start configuration.
package cn.gravity.android;

import android.content.Context;

public class GEConfig {
    final Context context;
    final String appName;
    boolean oaidEnabled;

    private GEConfig(Context context, String accessToken, String appName) {
        this.context = context.getApplicationContext();
        this.appName = appName;
    }

    public static GEConfig getInstance(Context context, String accessToken) {
        return new GEConfig(context, accessToken, null);
    }

    public static GEConfig getInstance(Context context, String accessToken, String appName) {
        return new GEConfig(context, accessToken, appName);
    }

    public void enableOAID(boolean enabled) {
        oaidEnabled = enabled;
    }
}
