/*
 * Callback that receives the array of key descriptions or a PCError.
 */
package com.altatro.paycontrol.sdk.v2.utils;

import com.altatro.paycontrol.sdk.v2.KeyInfo;

public interface PCListKeysCallback {
    void success(KeyInfo[] keysInfo);
    void error(PCError error);
}
