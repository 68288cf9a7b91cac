// Stand-in for the billing service's client library, which can't be had here. It opens no payment
// app and moves no money: payV2 answers "6001" (the user cancelled) unless a test has called
// setNextResultStatus first.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static final String UNPAID = "6001";

    private static volatile String nextResultStatus;

    public PayTask(Activity activity) {
    }

    /**
     * For tests only: the status the next payV2 call answers (e.g. "9000" for paid). It applies to
     * one call; later calls answer "6001" again.
     */
    public static void setNextResultStatus(String status) {
        nextResultStatus = status;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextResultStatus != null ? nextResultStatus : UNPAID;
            nextResultStatus = null;
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", status);
        result.put("result", "");
        result.put("memo", "");
        return result;
    }
}
