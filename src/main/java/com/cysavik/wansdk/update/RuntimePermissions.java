/*
 * Collects the runtime permissions an activity still lacks and asks for all of them in one system
 * request, then checks the results the activity gets back. A caller creates an instance, chains
 * add for each permission and calls request. It then passes the grant results from
 * onRequestPermissionsResult to verifyPermissions.
 */
package com.cysavik.wansdk.update;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class RuntimePermissions {

    public static final int REQUEST_DEFAULT = 1;
    public static final int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 3;
    public static final int REQUEST_READ_PHONE_STATE = 4;

    private Context context;
    /**
     * Holds only the permissions that were not granted at the moment add checked them.
     */
    private ArrayList<String> list;

    public RuntimePermissions(Context context) {
        this.list = new ArrayList<>(3);
        this.context = context;
    }

    public boolean check(String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public RuntimePermissions add(String permission) {
        if (!check(permission)) list.add(permission);
        return this;
    }

    /**
     * Returns false without asking anything when every added permission was already granted, so
     * the caller can go on at once. The list is never cleared, so calling again re-requests the
     * same set.
     */
    public boolean request(Activity activity, int requestCode) {
        if (list.size() == 0) return false;
        String[] permissions = list.toArray(new String[list.size()]);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        return true;
    }

    /**
     * 检查第一个权限的授予结果
     *
     * @param grantResults 权限操作的状态
     * @return 是否获取到了权限，权限被禁用返回false
     */
    private static boolean requestPermissionsResult(int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * An empty array, as when the request is cancelled, counts as not granted. Otherwise a single
     * denied entry decides the result, so [GRANTED, DENIED] gives false.
     */
    public static boolean verifyPermissions(int[] grantResults) {
        // At least one result must be checked.
        if (grantResults.length < 1) {
            return false;
        }

        // Verify that each required permission has been granted, otherwise return false.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
