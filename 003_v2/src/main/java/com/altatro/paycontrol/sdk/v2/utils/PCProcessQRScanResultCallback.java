package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the scanned data and import flag, or a PCError.
 */
public interface PCProcessQRScanResultCallback {
    void success(String qrData, boolean isImporting);
    void error(PCError error);
}
