// Stand-in for the ByteDance ad conversion SDK's event reports: each is logged and answered.
package com.bytedance.ads.convert.event;

import com.bytedance.ads.convert.BDConvert;

import org.json.JSONObject;

public final class ConvertReportHelper {

    private ConvertReportHelper() {
    }

    public static void onEventRegister(String method, boolean success) {
        BDConvert.INSTANCE.sent("register", "method=" + method + " success=" + success);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount, String extra,
                                       JSONObject params) {
        BDConvert.INSTANCE.sent("purchase", "type=" + type + " name=" + name + " id=" + id + " num=" + num
                + " channel=" + channel + " currency=" + currency + " success=" + success
                + " amount=" + amount + " params=" + params);
    }

    public static void onEventV3(String eventName, JSONObject params) {
        BDConvert.INSTANCE.sent(eventName, String.valueOf(params));
    }
}
