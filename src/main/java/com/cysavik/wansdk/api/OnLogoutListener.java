package com.cysavik.wansdk.api;

/**
 * 登出接口
 */

public interface OnLogoutListener {


    /**
     * 登出成功
     *
     */
    void onLogoutSuccess();

    /**
     * 登出错误
     * @param throwable 错误
     */
    void onLogoutFailure(Throwable throwable);
}
