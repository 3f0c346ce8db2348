/*
 * Callback that reports bare success with no data, or a PCError.
 */
package com.altatro.paycontrol.sdk.v2.utils;

public interface PCSimpleCallback {
    void success();
    void error(PCError error);
}
