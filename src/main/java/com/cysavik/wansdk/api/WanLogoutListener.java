package com.cysavik.wansdk.api;

/**
 * 游戏实现的注销接口：从个人中心注销账号时调用
 */
public interface WanLogoutListener {

    /**
     * @return 游戏已退出时为真，SDK 随后清除登录信息
     */
    boolean logoutGame();
}
