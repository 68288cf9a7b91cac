package com.cysavik.wansdk.api;

/**
 * 支付回调
 */
public interface OnPayListener {

    /**
     * 支付成功
     */
    void onPaySuccess(PayResult result);

    /**
     * 支付失败
     */
    void onPayFailure(PayResult result, Throwable throwable);

    /**
     * 支付取消
     */
    void  onPayCancel();

}
