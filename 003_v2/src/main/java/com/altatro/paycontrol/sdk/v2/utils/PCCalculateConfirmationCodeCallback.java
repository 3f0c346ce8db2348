/*
 * Callback that receives a confirmation code string or a PCError.
 */
package com.altatro.paycontrol.sdk.v2.utils;

public interface PCCalculateConfirmationCodeCallback {
    void success(String code);
    void error(PCError error);
}
