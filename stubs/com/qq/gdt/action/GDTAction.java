// Stand-in for the GDT (Tencent ads) action SDK: logs what it is told under the tag "GDT".
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public final class GDTAction {

    private GDTAction() {
    }

    public static void init(Context context, String userActionSetId, String secretKey, ChannelType channel,
                            String channelId) {
        Log.i("GDT", "init " + userActionSetId + " " + channel + " " + channelId);
    }

    public static void logAction(String action, JSONObject params) {
        Log.i("GDT", action + " " + params);
    }

    public static void setUserUniqueId(String id) {
        Log.i("GDT", "setUserUniqueId " + id);
    }
}
