// Stand-in for the TapTap events SDK: a purchase.
package com.taptap.sdk.core;

import org.json.JSONObject;

public class TapTapPurchasedEvent {
    final String orderId;
    final String productId;
    final int amount;
    final String currency;
    final String payment;

    public TapTapPurchasedEvent(String orderId, String productId, int amount, String currency, String payment,
                                JSONObject properties) {
        this.orderId = orderId;
        this.productId = productId;
        this.amount = amount;
        this.currency = currency;
        this.payment = payment;
    }

    @Override
    public String toString() {
        return orderId + " " + productId + " " + amount + " " + currency + " " + payment;
    }
}
