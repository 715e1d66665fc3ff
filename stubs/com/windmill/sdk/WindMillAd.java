// Stand-in for the ToBid ad network SDK (no ad server here): init answers its listener on the
// main looper; each call is logged under the tag "ToBid".
package com.windmill.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class WindMillAd {
    private static final WindMillAd SHARED = new WindMillAd();

    public interface WindMillAdInitListener {
        void onInitSuccess();

        void onInitFailed(int errorCode, String message);
    }

    private WindMillAd() {
    }

    public static WindMillAd sharedAds() {
        return SHARED;
    }

    public void setDebugEnable(boolean debug) {
        Log.i("ToBid", "setDebugEnable " + debug);
    }

    public void setUserId(String userId) {
        Log.i("ToBid", "setUserId " + userId);
    }

    public void startWithAppId(Context context, String appId, WMAdConfig config, WindMillAdInitListener listener) {
        Log.i("ToBid", "startWithAppId " + appId);
        new Handler(Looper.getMainLooper()).post(listener::onInitSuccess);
    }
}
