/*
 * Callbacks reporting whether a permission request succeeded or failed.
 */
package com.cysavik.wansdk.floatwindow;

public interface PermissionListener {
    /**
     * 无权限，申请权限成功时调用
     */
    void onSuccess();

    /**
     * 申请权限失败时调用
     */
    void onFail();
}
