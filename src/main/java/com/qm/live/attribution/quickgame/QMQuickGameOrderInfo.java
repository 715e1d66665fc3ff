/*
 * Describes a quick-game purchase order: order id, amount in yuan as text, count, subject, and an
 * optional callback URL, extras, pay parameter and goods id. The string setters have no checks of
 * their own and store whatever EventValidator.trimToNull returns. Missing required text is caught
 * only later, when validateForQuickGame() reports the first failing field. The numeric setters, by
 * contrast, throw at once on zero or negative input.
 */
package com.qm.live.attribution.quickgame;

import com.qm.live.attribution.events.EventValidator;

public class QMQuickGameOrderInfo {

    private String productOrderId;
    private String amountYuan;
    /**
     * Defaults to 1, so an order built with create() passes the count check without a call to
     * setCount.
     */
    private int count = 1;
    private String orderSubject;
    private String callbackUrl;
    private String extrasParams;
    private String payParam;
    private String goodsId;

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public QMQuickGameOrderInfo setCallbackUrl(String callbackUrl) {
        this.callbackUrl = EventValidator.trimToNull(callbackUrl);
        return this;
    }

    /**
     * Fills the three text fields that validateForQuickGame() requires. The string setters have no
     * checks of their own, so call that method before using the order.
     */
    public static QMQuickGameOrderInfo create(String productOrderId, String amountYuan, String orderSubject) {
        return new QMQuickGameOrderInfo()
                .setProductOrderId(productOrderId)
                .setAmountYuan(amountYuan)
                .setOrderSubject(orderSubject);
    }

    public String getAmountYuan() {
        return amountYuan;
    }

    public QMQuickGameOrderInfo setAmountYuan(String amountYuan) {
        this.amountYuan = EventValidator.trimToNull(amountYuan);
        return this;
    }

    /**
     * Whole-yuan overload: 30 is stored as the text "30", while 0 or less throws and keeps the old
     * value. Use the String overload for fractional amounts.
     */
    public QMQuickGameOrderInfo setAmountYuan(long amountYuan) {
        if (amountYuan <= 0) {
            throw new IllegalArgumentException("amountYuan must be greater than 0");
        }
        this.amountYuan = String.valueOf(amountYuan);
        return this;
    }

    public int getCount() {
        return count;
    }

    public QMQuickGameOrderInfo setCount(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("count must be greater than 0");
        }
        this.count = count;
        return this;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public QMQuickGameOrderInfo setExtrasParams(String extrasParams) {
        this.extrasParams = EventValidator.trimToNull(extrasParams);
        return this;
    }

    public String getPayParam() {
        return payParam;
    }

    public QMQuickGameOrderInfo setPayParam(String payParam) {
        this.payParam = EventValidator.trimToNull(payParam);
        return this;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public QMQuickGameOrderInfo setOrderSubject(String orderSubject) {
        this.orderSubject = EventValidator.trimToNull(orderSubject);
        return this;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public QMQuickGameOrderInfo setProductOrderId(String productOrderId) {
        this.productOrderId = EventValidator.trimToNull(productOrderId);
        return this;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public QMQuickGameOrderInfo setGoodsId(String goodsId) {
        this.goodsId = EventValidator.trimToNull(goodsId);
        return this;
    }

    /**
     * Returns the message for the first failing field, checked in the order order id, amount,
     * subject, count, or null when all pass. Callers must test for null rather than catch an
     * exception. The amount text is checked only for presence, not for being a number.
     */
    public String validateForQuickGame() {
        if (productOrderId == null) {
            return "productOrderId must not be blank";
        }
        if (amountYuan == null) {
            return "amountYuan must not be blank";
        }
        if (orderSubject == null) {
            return "orderSubject must not be blank";
        }
        if (count <= 0) {
            return "count must be greater than 0";
        }
        return null;
    }
}
