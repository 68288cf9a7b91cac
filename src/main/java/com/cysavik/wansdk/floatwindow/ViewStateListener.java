package com.cysavik.wansdk.floatwindow;

/**
 * Callbacks for the floating window's state: position, visibility, removal, the slide to the
 * edge and returning to the home screen.
 */
public interface ViewStateListener {
    /**
     * 浮窗位置变化时回调（拖动或贴边动画中）
     *
     * @param x 浮窗左上角 x
     * @param y 浮窗左上角 y
     */
    void onPositionUpdate(int x, int y);

    /**
     * 浮窗被展示时回调
     */
    void onShow();

    /**
     * 浮窗被隐藏时回调
     */
    void onHide();

    /**
     * 浮窗被销毁时回调
     */
    void onDismiss();

    /**
     * 贴边动画开始时回调
     */
    void onMoveAnimStart();

    /**
     * 贴边动画结束时回调
     */
    void onMoveAnimEnd();

    /**
     * 返回桌面时回调
     */
    void onBackToDesktop();
}
