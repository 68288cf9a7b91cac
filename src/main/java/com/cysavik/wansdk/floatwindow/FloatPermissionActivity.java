package com.cysavik.wansdk.floatwindow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

/**
 * 透明的辅助页面：打开系统的悬浮窗权限设置，返回后把结果交给 PermissionListener。
 * A transparent Activity that asks the user for the overlay permission and reports the outcome.
 */
public class FloatPermissionActivity extends Activity {

    private static final int REQUEST_CODE = 1;

    private static PermissionListener sListener;

    /**
     * 申请悬浮窗权限
     *
     * @param context  任意 Context（以新任务启动）
     * @param listener 申请结果
     */
    static void request(Context context, PermissionListener listener) {
        sListener = listener;
        Intent intent = new Intent(context, FloatPermissionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen gives no result code, so the permission is checked again.
        PermissionListener listener = sListener;
        sListener = null;
        if (listener != null) {
            if (FloatWindow.hasPermission(this)) {
                listener.onSuccess();
            } else {
                listener.onFail();
            }
        }
        finish();
    }
}
