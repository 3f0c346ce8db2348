package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the exported key XML on success or a PCError.
 */
public interface PCExportKeyCallback {
    void success(String exportedKey);
    void error(PCError error);
}
