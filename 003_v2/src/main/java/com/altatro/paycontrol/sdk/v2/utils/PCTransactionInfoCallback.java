package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the transaction code and amount, or a PCError.
 */
public interface PCTransactionInfoCallback {
    void success(String transactionCode, String amount);
    void error(PCError error);
}
