package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the transaction fields on success, or a PCError on failure.
 */
public interface PCFullTransactionInfoCallback {
    void success(String userId, String transactionText, String signature, String transactionSignature, String url);
    void error(PCError error);
}
