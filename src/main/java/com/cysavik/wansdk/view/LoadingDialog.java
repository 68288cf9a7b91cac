/*
 * Keeps at most one loading dialog in a static field: show hides any earlier dialog first, and
 * hide dismisses the dialog and clears the field.
 */
package com.cysavik.wansdk.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求期间的模态加载框，同一时间只有一个
 */
public class LoadingDialog {

    private static ProgressDialog dialog;

    public static void show(Context context) {
        hide();
        dialog = new ProgressDialog(context);
        dialog.setMessage("加载中...");
        // The back key cannot cancel it, so it stays until hide runs.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hide() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
