/*
 * Copies the resultStatus and result entries of a raw result map into two read-only fields. A null
 * map leaves both fields null, as does a missing key.
 */
package com.cysavik.wansdk.finance;

import java.util.Map;

/**
 * 支付宝 PayTask.payV2 返回的结果：resultStatus 为 "9000" 表示支付成功
 */
public class AlipayResult {

    private String resultStatus;
    private String result;

    public AlipayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
