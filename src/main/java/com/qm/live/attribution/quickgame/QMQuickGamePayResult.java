package com.qm.live.attribution.quickgame;

public class QMQuickGamePayResult {

    private final boolean success;
    private final String productOrderId;
    private final String sdkOrderId;
    private final String message;

    public QMQuickGamePayResult(boolean success, String productOrderId, String sdkOrderId, String message) {
        this.success = success;
        this.productOrderId = productOrderId;
        this.sdkOrderId = sdkOrderId;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public String getSdkOrderId() {
        return sdkOrderId;
    }

    public String getMessage() {
        return message;
    }
}
