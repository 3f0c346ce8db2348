/*
 * Declares native entry points of the dsswrapper library, loaded once when the class is first
 * used. The import methods fill caller-supplied long arrays, and long values of that kind are what
 * generateHMAC, exportKeys and freeHandle take as input.
 */
package com.altatro.paycontrol.sdk;

class DssMobileLibraryWrapper {
    public static native int importRawKeys(byte[] inputKeys,
            int inputKeysLen, byte[] clientData, long output[],
            long parameters[]);

    public static native int generateHMAC(long input, byte[] message,
            int messageLen, int mode, byte[] keyValue);
    
    public static native int exportKeys(long input, long inputParams, byte[] outputKeys, int outputKeysLen, byte[] clientData, int clientDataLen, int encVersion, byte[] exportClientData, int[] outputLen);
    
    public static native int importEncryptedKeys(byte[] inputKeys,
			int inputKeysLen, byte[] clientData, byte[] hmacBlob, int exportVersion, long output[], long parameters[]);
    
    public static native int freeHandle(long handle);
    static {
        // If the library is not found, loadLibrary throws UnsatisfiedLinkError and the class fails
        // to initialize.
        System.loadLibrary("dsswrapper");
    }
}
