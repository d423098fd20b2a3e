/*
 * Stand-in for the payment SDK's result codes (com.base.bj.paysdk, not served by any registry).
 */
package com.base.bj.paysdk.domain;

public enum TrPayResult {
    RESULT_CODE_SUCC(1), RESULT_CODE_FAIL(2);

    private final int id;

    TrPayResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
