// Stand-in for the TapTap events SDK: logs what it is told under the tag "TapTap".
package com.taptap.sdk.core;

import android.util.Log;

import org.json.JSONObject;

public final class TapTapEvent {

    private TapTapEvent() {
    }

    public static void setUserId(String userId, JSONObject properties) {
        Log.i("TapTap", "setUserId " + userId);
    }

    public static void logPurchasedEvent(TapTapPurchasedEvent event) {
        Log.i("TapTap", "purchase " + event);
    }
}
