package com.cysavik.wansdk.api;

/**
 * 登录接口
 */

public interface OnLoginListener {


    /**
     * 登录成功
     *
     */
    void onLoginSuccess(Player player);

    /**
     * 登录错误
     * @param throwable 错误
     */
    void onLoginFailure(Throwable throwable);
}
