/*
 * Reads device facts. getImei gives the telephony device id only when READ_PHONE_STATE is granted,
 * and null on denial, a missing service or a SecurityException. getAllApkPackageName collects the
 * package name of each installed package into a new list.
 */
package com.cysavik.wansdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

public class DeviceUtils {

    /**
     * 设备号；没有 READ_PHONE_STATE 权限或系统不给时为 null
     */
    @SuppressWarnings({"deprecation", "MissingPermission"})
    public static String getImei(Context context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // If the call throws SecurityException despite the granted permission, null is returned,
        // as for a denial.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * 已安装应用的包名
     */
    public static List<String> getAllApkPackageName(Context context) {
        List<String> names = new ArrayList<>();
        // Flags 0 ask for basic PackageInfo only, which still has packageName.
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            names.add(info.packageName);
        }
        return names;
    }
}
