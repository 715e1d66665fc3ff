/*
 * Holds one server-side payment result: a required order id, amount in fen and currency, plus
 * optional product and payment details. Each setter returns this, so create() and callers can
 * chain calls. The three required setters check their input as soon as it is set. validate()
 * checks the same fields again on the finished object, which matters because the no-arg
 * constructor leaves all fields null.
 */
package com.qm.live.attribution.payment;

import com.qm.live.attribution.events.EventValidator;

import java.util.Locale;

public class ServerPayResult {

    private String orderId;
    /**
     * Boxed so that null means the amount was never set; validate() treats that null as a failure.
     */
    private Long amountFen;
    private String currency;
    private String productId;
    private String productName;
    private String productType;
    /**
     * Boxed so that null means no count was given; once set through the setter it is at least 1.
     */
    private Integer productNum;
    private String payMethod;
    private String payChannel;

    /**
     * Sets id, amount, then currency in that order, so for example an amountFen of 0 throws before
     * the currency argument is looked at, and no partly built object is returned.
     */
    public static ServerPayResult create(String orderId, long amountFen, String currency) {
        return new ServerPayResult()
                .setOrderId(orderId)
                .setAmountFen(amountFen)
                .setCurrency(currency);
    }

    public String getOrderId() {
        return orderId;
    }

    public ServerPayResult setOrderId(String orderId) {
        this.orderId = EventValidator.requireNotBlank(orderId, "orderId");
        return this;
    }

    public Long getAmountFen() {
        return amountFen;
    }

    /**
     * Takes a primitive long, so null cannot be passed; 1 is the smallest accepted amount, and 0
     * or -5 throws without changing the stored value.
     */
    public ServerPayResult setAmountFen(long amountFen) {
        if (amountFen <= 0) {
            throw new IllegalArgumentException("amountFen must be greater than 0");
        }
        this.amountFen = amountFen;
        return this;
    }

    public String getCurrency() {
        return currency;
    }

    public ServerPayResult setCurrency(String currency) {
        // Stored upper-cased with the root locale, so "cny" and "CNY" end up equal on any device.
        this.currency = EventValidator.requireNotBlank(currency, "currency").toUpperCase(Locale.ROOT);
        return this;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * The optional fields are never rejected; each stores whatever EventValidator.trimToNull
     * returns for its input.
     */
    public ServerPayResult setProductId(String productId) {
        this.productId = EventValidator.trimToNull(productId);
        return this;
    }

    public String getProductName() {
        return productName;
    }

    public ServerPayResult setProductName(String productName) {
        this.productName = EventValidator.trimToNull(productName);
        return this;
    }

    public String getProductType() {
        return productType;
    }

    public ServerPayResult setProductType(String productType) {
        this.productType = EventValidator.trimToNull(productType);
        return this;
    }

    public Integer getProductNum() {
        return productNum;
    }

    /**
     * As with the amount, 0 or a negative count throws IllegalArgumentException and leaves the old
     * value in place.
     */
    public ServerPayResult setProductNum(int productNum) {
        if (productNum <= 0) {
            throw new IllegalArgumentException("productNum must be greater than 0");
        }
        this.productNum = productNum;
        return this;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public ServerPayResult setPayMethod(String payMethod) {
        this.payMethod = EventValidator.trimToNull(payMethod);
        return this;
    }

    public String getPayChannel() {
        return payChannel;
    }

    public ServerPayResult setPayChannel(String payChannel) {
        this.payChannel = EventValidator.trimToNull(payChannel);
        return this;
    }

    /**
     * The order of checks decides which error a caller sees first: orderId, then currency, then
     * amount. The product and pay fields are not checked here.
     */
    public void validate() {
        EventValidator.requireNotBlank(orderId, "orderId");
        EventValidator.requireNotBlank(currency, "currency");
        if (amountFen == null || amountFen <= 0) {
            throw new IllegalArgumentException("amountFen must be greater than 0");
        }
    }
}
