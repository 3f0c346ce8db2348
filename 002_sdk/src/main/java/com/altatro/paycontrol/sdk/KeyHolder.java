/*
 * Holds one key reference in one of two forms: raw key bytes marked with the Regular type system,
 * or a numeric DSS id marked with Dss. Each constructor sets only its own field and stamps the
 * creation time in milliseconds, which setTimestamp can later overwrite.
 */
package com.altatro.paycontrol.sdk;

class KeyHolder {

    private long dssId;
    private byte[] data;
    public long getDssId() {
        return dssId;
    }
    public byte[] getData() {
        return data;
    }
    private long timestamp;
    public long getTimestamp() {
        return timestamp;
    }
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    private PayControl.TypeSystem typeSystem;

    public KeyHolder(byte[] data) {
        this.data = data;
        this.typeSystem = PayControl.TypeSystem.Regular;
        setTimestamp(System.currentTimeMillis());
    }

    public KeyHolder(long dssId) {
        this.dssId = dssId;
        this.typeSystem = PayControl.TypeSystem.Dss;
        setTimestamp(System.currentTimeMillis());
    }

}
