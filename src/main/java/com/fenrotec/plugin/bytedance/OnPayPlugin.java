/*
 * Forwards a completed payment to each enabled attribution SDK. It reads the Activity at index 0,
 * the order info at index 2 (which may be null), the order number at 3 and the amount as a decimal
 * string at 4; index 1 is not read. Each SDK gets the amount in its own unit: AppLog and Kwai get
 * whole units truncated toward zero, and GDT and TapTap get a rounded cent count. One try block
 * covers everything, so an unparsable amount or a failing SDK call stops the remaining reports and
 * is only logged.
 */
package com.fenrotec.plugin.bytedance;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bytedance.applog.game.GameReportHelper;
import com.kwai.monitor.log.TurboAgent;
import com.fenrotec.QGConfig;
import com.fenrotec.entity.QGOrderInfo;
import com.fenrotec.plugin.IPlugin;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;

import org.json.JSONObject;

public class OnPayPlugin implements IPlugin {

    /**
     * Overwritten on every call with the latest Activity.
     */
    public android.app.Activity mActivity = null;
    Handler handelHandler;

    @Override
    public void callPlugin(Object... paramsAndFuturecallback) {
        Log.d("com.quickgame.plugin", "call tt OnPayPlugin");
        try {
            mActivity = (Activity) paramsAndFuturecallback[0];
            QGOrderInfo orderInfo = (QGOrderInfo) paramsAndFuturecallback[2];
            String orderNo = (String) paramsAndFuturecallback[3];
            String amount = (String) paramsAndFuturecallback[4];
            // Only this ByteDance branch honours isLimit().
            if (!QGConfig.getMetaData(mActivity, "tt_appid").equals("0")
                    && !QGConfig.getMetaData(mActivity, "channelName").equals("0") && !PluginUtiles.isLimit()) {
                // A checkout event made of empty strings and zeros is sent before the purchase
                // event.
                GameReportHelper.onEventCheckOut("", "", "", 0, true, "", "", true, 0);
                Log.d("com.quickgame.plugin", "post pay  result");
                // With order info present, its subject and product id describe the item. An amount
                // of "12.99" is reported as 12 because intValue truncates.
                if (orderInfo != null) {
                    GameReportHelper.onEventPurchase(orderNo, orderInfo.getOrderSubject(),
                            orderInfo.getProductOrderId(),
                            orderInfo.getCount(), "channel_pay",
                            "¥", true,
                            Double.valueOf(amount).intValue());
                } else {
                    // Without order info, orderNo fills the name, type and id fields, and the
                    // count is fixed at 1.
                    GameReportHelper.onEventPurchase(orderNo, orderNo,
                            orderNo,
                            1, "channel_pay",
                            "¥", true,
                            Double.valueOf(amount).intValue());
                }
            }
            //广点通
            if (!QGConfig.getMetaData(mActivity, "gdt_userActionSetId").equals("0")) {
                JSONObject jsonObject = new JSONObject();
                // The value is in cents, so "12.99" gives 1299.
                jsonObject.put("value", (int) Math.round(Double.valueOf(amount) * 100));
                jsonObject.put("name", orderNo);
                com.qq.gdt.action.GDTAction.logAction("PURCHASE", jsonObject);
            }
            //ks
            if (!QGConfig.getMetaData(mActivity, "ks_appId").equals("0")) {
                // Kwai gets the same truncated whole amount, so "0.99" is reported as 0.
                TurboAgent.onPay(Double.valueOf(amount).intValue());
            }
            //taptap
            if (!QGConfig.getMetaData(mActivity, "TAP_ID").equals("0")) {
                // The order number serves as both the transaction id and the product id. The
                // amount is in cents as in the GDT branch, and the currency is fixed to CNY.
                TapTapEvent.logPurchasedEvent(new TapTapPurchasedEvent(orderNo,
                        orderNo, (int) Math.round(Double.valueOf(amount) * 100),
                        "CNY", "quickgame", new JSONObject()));
            }
        } catch (Exception e) {
            Log.d("com.quickgame.plugin", "post pay  result ex");
            e.printStackTrace();
        }
    }

}
