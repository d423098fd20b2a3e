/*
 * Stand-in for the payment SDK's result listener (com.base.bj.paysdk, not served by any registry).
 * Only the member the app calls.
 */
package com.base.bj.paysdk.listener;

import android.content.Context;

public interface PayResultListener {
    void onPayFinish(Context context, String outTradeNo, int resultCode, String resultString, int payType, Long amount, String attach);
}
