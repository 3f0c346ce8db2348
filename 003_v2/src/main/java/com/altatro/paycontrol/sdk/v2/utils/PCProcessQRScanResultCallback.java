package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the scanned data and whether it holds a key, or a PCError.
 */
public interface PCProcessQRScanResultCallback {
    void success(String qrData, boolean isKey);
    void error(PCError error);
}
