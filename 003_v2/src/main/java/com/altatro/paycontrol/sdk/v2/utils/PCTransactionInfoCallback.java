package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the transaction text and signature, or a PCError.
 */
public interface PCTransactionInfoCallback {
    void success(String transactionText, String transactionSignature);
    void error(PCError error);
}
