// Stand-in for the crash-reporting service's library, which can't be had here. It sends nothing
// off this machine; it only logs that it was called.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String appId, boolean debug) {
        Log.i("CrashReport", "crash reporting stand-in: nothing is sent");
    }
}
