/*
 * Mutable holder for a payment outcome handed to the game's OnPayListener. It carries a success
 * flag, user id, order id and out trade number. Each getter returns what its setter stored, and
 * unset fields stay false or null.
 */
package com.cysavik.wansdk.api;

/**
 * 支付结果，交给游戏
 */
public class PayResult {

    private boolean success;
    private String uid;
    private String orderId;
    private String outTradeNo;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOutTradeNo() {
        return outTradeNo;
    }

    public void setOutTradeNo(String outTradeNo) {
        this.outTradeNo = outTradeNo;
    }
}
