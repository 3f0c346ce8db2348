package com.altatro.paycontrol.sdk.v2.utils;

/**
 * Receives the exported key's path on success or a PCError.
 */
public interface PCExportKeyCallback {
    void success(String path);
    void error(PCError error);
}
