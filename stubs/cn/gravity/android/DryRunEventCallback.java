// Stand-in for the Gravity attribution SDK: answer of GravityEngineSDK.dryRunEventWithCallback.
package cn.gravity.android;

import org.json.JSONObject;

public interface DryRunEventCallback {
    void onFailed(String errorMsg);

    void onEmpty(GravityEngineSDK.GEDryRunEventEmptyType type);

    void onTrackPay(String eventMediaType, int payAmount, String traceId, JSONObject otherParams);

    void onTrackKeyActive(String eventMediaType, String traceId, JSONObject otherParams);
}
