/*
 * Callbacks for floating window shown, hidden, and returning to desktop.
 */
package com.cysavik.wansdk.floatwindow;

interface LifecycleListener {
    /**
     * 浮窗被展示时回调
     */
    void onShow();

    /**
     * 浮窗被隐藏时回调
     */
    void onHide();

    /**
     * 返回桌面时回调
     */
    void onBackToDesktop();
}
