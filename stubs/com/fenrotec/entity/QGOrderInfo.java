// Stand-in for the QuickGame SDK: the order handed to pay.
package com.fenrotec.entity;

public class QGOrderInfo {
    private String amount;
    private int count;
    private String extrasParams;
    private String payParam;
    private String orderSubject;
    private String productOrderId;
    private String goodsId;
    private String callbackUrl;

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getAmount() {
        return amount;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public void setPayParam(String payParam) {
        this.payParam = payParam;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String toString() {
        return "amount=" + amount + " count=" + count + " subject=" + orderSubject
                + " productOrderId=" + productOrderId + " goodsId=" + goodsId + " payParam=" + payParam
                + " extras=" + extrasParams + " callbackUrl=" + callbackUrl;
    }
}
