/*
 * Reads build markers from the app's assets and opens the companion app. getChannelFromAssets and
 * getVersionFromAssets both scan the root asset names for a prefix through getAssetName.
 * installYqwbApp starts the launch activity of YQWB_PACKAGE_NAME, or a view intent on
 * YQWB_DOWNLOAD_URL when the package manager has none.
 */
package com.cysavik.wansdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

public class SystemUtils {

    /**
     * 一起玩吧（配套应用）的包名与下载页
     */
    public static final String YQWB_PACKAGE_NAME = "com.cysavik.yqwb";
    public static final String YQWB_DOWNLOAD_URL = "https://gateway.example/yqwb/download";

    /**
     * 渠道包在 assets 根目录放一个名为 wan_channel_&lt;渠道&gt;_&lt;子渠道&gt; 的空文件
     *
     * @return 该文件名，没有时为 ""
     */
    public static String getChannelFromAssets(Context context) {
        return getAssetName(context, "wan_channel_");
    }

    /**
     * 版本号放在 assets 根目录一个名为 wan_version_&lt;版本号&gt; 的空文件的文件名里
     *
     * @return 该文件名，没有时为 ""
     */
    public static String getVersionFromAssets(Context context) {
        return getAssetName(context, "wan_version_");
    }

    /**
     * Returns the first root asset name, in list order, that starts with the prefix, with the
     * prefix not removed. A failed listing or no match gives "".
     */
    private static String getAssetName(Context context, String prefix) {
        try {
            String[] names = context.getAssets().list("");
            if (names != null) {
                for (String name : names) {
                    if (name.startsWith(prefix)) {
                        return name;
                    }
                }
            }
        } catch (IOException ignored) {
        }
        return "";
    }

    /**
     * 已安装时打开一起玩吧，否则打开它的下载页
     */
    public static void installYqwbApp(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(YQWB_PACKAGE_NAME);
        // A null intent means the package has no launchable activity, and this covers the case
        // where it is not installed.
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(YQWB_DOWNLOAD_URL));
        }
        // NEW_TASK lets the start work from a context that is not an Activity, such as the
        // Application.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
