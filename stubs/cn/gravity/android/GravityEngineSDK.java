// Stand-in for the Gravity attribution SDK (its server can't be had). Each call is logged under
// the tag "Gravity"; answers come on the main looper. The dry run answers onEmpty, as the server
// does when it has no attribution, unless a test's own call names a media with attributeTo.
package cn.gravity.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

public class GravityEngineSDK {
    private static final String TAG = "Gravity";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static volatile String attributedMedia;

    public enum GEDryRunEventEmptyType {
        NO_MATCH
    }

    private final GEConfig config;

    protected GravityEngineSDK(GEConfig config) {
        this.config = config;
    }

    /** Makes later dry runs attribute to the given media; null restores the empty answer. */
    public static void attributeTo(String media) {
        attributedMedia = media;
    }

    public static void enableTrackLog(boolean enabled) {
        Log.i(TAG, "enableTrackLog " + enabled);
    }

    public static GravityEngineSDK setupAndStart(GEConfig config) {
        Log.i(TAG, "setupAndStart appName=" + config.appName + " oaid=" + config.oaidEnabled);
        return new GravityEngineSDK(config);
    }

    /** The client id is made once per app install and kept. */
    public String getCurrentClientId() {
        SharedPreferences prefs = config.context.getSharedPreferences("gravity_stub", Context.MODE_PRIVATE);
        String id = prefs.getString("client_id", null);
        if (id == null) {
            id = "r_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("client_id", id).apply();
        }
        return id;
    }

    public void initialize(String accessToken, String clientId, String name, String channel,
                           final InitializeCallback callback, boolean sync) {
        Log.i(TAG, "initialize channel=" + channel + " sync=" + sync);
        final JSONObject body = new JSONObject();
        try {
            body.put("client_id", getCurrentClientId()).put("channel", channel);
        } catch (Exception ignored) {
            // put only fails on non-finite numbers
        }
        MAIN.post(() -> callback.onSuccess(new JSONObject(), body));
    }

    public String track(String eventName, JSONObject params) {
        return logged("track " + eventName + " " + params);
    }

    public String trackRegisterEvent() {
        return logged("trackRegisterEvent");
    }

    public String trackAdShowEvent(String adUnionType, String placementId, String sourceId,
                                   String adType, String adnType, float ecpm) {
        return logged("trackAdShowEvent " + adUnionType + " " + placementId + " " + sourceId
                + " " + adType + " " + adnType + " " + ecpm);
    }

    public void setSuperProperties(JSONObject properties) {
        Log.i(TAG, "setSuperProperties " + properties);
    }

    public void user_set(JSONObject properties) {
        Log.i(TAG, "user_set " + properties);
    }

    public void dryRunEventWithCallback(final String traceId, final JSONObject params,
                                        final DryRunEventCallback callback) {
        Log.i(TAG, "dryRun " + traceId + " " + params);
        final String media = attributedMedia;
        MAIN.post(() -> {
            if (media == null) {
                callback.onEmpty(GEDryRunEventEmptyType.NO_MATCH);
            } else if (params.has("amount_fen")) {
                callback.onTrackPay(media, params.optInt("amount_fen"), traceId, params);
            } else {
                callback.onTrackKeyActive(media, traceId, params);
            }
        });
    }

    private static String logged(String call) {
        String traceId = UUID.randomUUID().toString();
        Log.i(TAG, call + " traceId=" + traceId);
        return traceId;
    }
}
