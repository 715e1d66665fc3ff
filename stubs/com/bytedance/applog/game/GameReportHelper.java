// Stand-in for the AppLog (ByteDance analytics) SDK's game events: each is logged under "AppLog".
package com.bytedance.applog.game;

import android.util.Log;

/**
 * Each event is only written to logcat in this stub, unlike AppLog's GameReportHelper, which sends
 * it as an analytics event; onEventCheckOut even drops every argument but success and amount.
 */
public final class GameReportHelper {

    private GameReportHelper() {
    }

    public static void onEventLogin(String method, boolean success) {
        Log.i("AppLog", "login " + method + " " + success);
    }

    public static void onEventRegister(String method, boolean success) {
        Log.i("AppLog", "register " + method + " " + success);
    }

    public static void onEventCheckOut(String type, String name, String id, int num, boolean virtualCurrency,
                                       String currencyName, String currency, boolean success, int amount) {
        Log.i("AppLog", "checkout " + success + " " + amount);
    }

    public static void onEventPurchase(String type, String name, String id, int num, String channel,
                                       String currency, boolean success, int amount) {
        Log.i("AppLog", "purchase " + type + " " + name + " " + id + " " + num + " " + channel + " "
                + currency + " " + success + " " + amount);
    }
}
