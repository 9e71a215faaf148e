/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing; no registry serves the
 * Alipay SDK). Plain replacement that takes no money: payV2 answers "unpaid, user cancelled"
 * (resultStatus 6001). Only a test's own call to setPaidForTest(true) makes it answer paid (9000).
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Pays an Alipay order string.
 */
public class PayTask {

    private static volatile boolean paidForTest;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** For tests only: make later payV2 calls answer paid (true) or cancelled (false). */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /**
     * @return resultStatus ("9000" paid, "6001" cancelled), result and memo, as the real SDK
     */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        // Answers at once without any payment screen, unlike the Alipay SDK, whose payV2 runs the
        // payment.
        if (paidForTest) {
            result.put("resultStatus", "9000");
            result.put("result", orderInfo == null ? "" : orderInfo);
            result.put("memo", "");
        } else {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "用户中途取消");
        }
        return result;
    }
}
