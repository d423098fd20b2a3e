/*
 * Stand-in for the payment SDK (com.base.bj.paysdk, not served by any registry). It is billing:
 * it makes no network call and answers every payment unpaid (RESULT_CODE_FAIL through the
 * listener, with a message). Only a test's own call to answerPaidForTest makes it answer paid.
 */
package com.base.bj.paysdk.utils;

import android.app.Activity;

import com.base.bj.paysdk.domain.TrPayResult;
import com.base.bj.paysdk.listener.PayResultListener;

public class TrPay {
    private static boolean answerPaid = false;

    private final Activity activity;

    private TrPay(Activity activity) {
        this.activity = activity;
    }

    public static TrPay getInstance(Activity activity) {
        return new TrPay(activity);
    }

    /** For tests only: the payments that follow answer paid (true) or unpaid (false). */
    public static void answerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public void initPaySdk(String appKey, String channel) {
    }

    public void callAlipay(String goodsName, String tradeNo, Long totalFee, String attach, String notifyUrl, String appSign, PayResultListener listener) {
        pay(tradeNo, totalFee, attach, 1, listener); // pay type 1: Alipay
    }

    public void callWxPay(String goodsName, String tradeNo, Long totalFee, String attach, String notifyUrl, String appSign, PayResultListener listener) {
        pay(tradeNo, totalFee, attach, 2, listener); // pay type 2: WeChat
    }

    public void closePayView() {
    }

    private void pay(String tradeNo, Long totalFee, String attach, int payType, PayResultListener listener) {
        if (answerPaid) {
            listener.onPayFinish(activity, tradeNo, TrPayResult.RESULT_CODE_SUCC.getId(), "支付成功", payType, totalFee, attach);
        } else {
            listener.onPayFinish(activity, tradeNo, TrPayResult.RESULT_CODE_FAIL.getId(), "支付未完成", payType, totalFee, attach);
        }
    }
}
