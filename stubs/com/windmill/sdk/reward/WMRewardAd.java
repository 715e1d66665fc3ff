// Stand-in for the ToBid ad network SDK's reward video (no ad server here): every load is filled
// by one network ad (csj, reward type, eCPM 1234 fen) for the request's placement; showing it
// plays start, reward, end and close on the main looper; destroy ends the ad. A load answer
// already under way still arrives after destroy, as a network answer would.
package com.windmill.sdk.reward;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

public class WMRewardAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final WMRewardAdRequest request;
    private WMRewardAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        this.request = request;
    }

    public void setRewardAdListener(WMRewardAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        Log.i("ToBid", "loadAd " + request.placementId + " user=" + request.userId);
        MAIN.post(() -> {
            loaded = !destroyed;
            listener.onVideoAdLoadSuccess(request.placementId);
        });
    }

    public boolean isReady() {
        return loaded && !destroyed;
    }

    public void showAd(Activity activity, HashMap<String, String> options) {
        if (!isReady()) {
            throw new IllegalStateException("ad is not ready");
        }
        loaded = false;
        Log.i("ToBid", "showAd " + request.placementId);
        AdInfo info = new AdInfo(request.placementId, "net-" + request.placementId, 13, 1, "1234");
        MAIN.post(() -> listener.onVideoAdPlayStart(info));
        MAIN.post(() -> listener.onVideoRewarded(info, "reward"));
        MAIN.post(() -> listener.onVideoAdPlayEnd(info));
        MAIN.post(() -> listener.onVideoAdClosed(info));
    }

    public void destroy() {
        destroyed = true;
        Log.i("ToBid", "destroy " + request.placementId);
    }
}
