/*
 * Abstract Runnable holding a single ResponseItem, stored and read through plain accessors.
 */
package com.altatro.paycontrol.sdk;

abstract class ResponseTask implements Runnable {

    private ResponseItem response;

    public ResponseItem getResponse() {
        return response;
    }

    public void setResponse(ResponseItem response) {
        this.response = response;
    }
}
