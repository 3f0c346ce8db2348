package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the h_de fields on success, or a PCError on failure.
 */
public interface PCFullTransactionInfoCallback {
    void success(String h_de, String h_de2, String h_de3, String h_de6, String h_de14);
    void error(PCError error);
}
