package com.altatro.paycontrol.sdk.v2;

import com.altatro.paycontrol.sdk.v2.utils.PCError;

/**
 *  Interface to access information about key retrieving status
 */

interface PCGetKeyCallback {

    /**
     * Called when the key was retrieved
     * @param key  Reference to retrieved key
     */
    void success(PCKey key);

    /**
     *
     * @param e Reference to the error that occurred
     */
    void error(PCError e);
}
