/*
 * Carries out key operations for the Dss type system by handing them to DssMobileLibraryWrapper.
 * The wrapper returns numeric ids for an HMAC key and an auth key. These ids are stored in
 * HandleRegistry under handles from calculateHandle, and later calls turn a handle back into an id
 * with getHandleValue before each wrapper call. Key-pair generation, signatures and ECDSA export
 * and import are not supported here and return PC_ERROR_OPERATION_NOT_SUPPORTED or null.
 * freeHandle releases the library ids and the registry entries together.
 */
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;

import java.util.Arrays;

class DssKey extends PCKey {

    public DssKey() {
        super();
    }

    @Override
    public int generateKeyPair() {
        return PCError.PC_ERROR_OPERATION_NOT_SUPPORTED;
    }

    @Override
    public int clearKeyPair() {
        return PCError.PC_ERROR_OPERATION_NOT_SUPPORTED;
    }


    @Override
    protected String generateSignature(long handle, byte[] data) {
        return null;
    }

    @Override
    protected String generateHMAC(long handle, byte[] data, int codeLength) {

        if (handle == 0) {
            return null;
        }

        // Accepts only code lengths 6 to 10, 64 and 0; any other length gives null before the
        // wrapper is ever called.
        if (codeLength != 6 && codeLength != 7 && codeLength != 8 && codeLength != 9 && codeLength != 10 && codeLength != 64 && codeLength != 0) {
            return null;
        }

        int truncationSize = DynamicTruncator.getTruncationLength(codeLength, false);
        // Length 0 gets a 32-byte buffer, and other lengths get the size DynamicTruncator reports
        // for them. That buffer length is what later selects how the result is formatted.
        byte[] hashValue = new byte[codeLength == 0 ? 32 : truncationSize];
        Arrays.fill(hashValue, (byte) 0);
        int dataSize = data.length;

        DebugLog.infoLog("PCKey", "=== dss: TLV data: " + HexUtils.toHexString(data));

        DebugLog.infoLog("PCKey", "=== dss: handle = " + HandleRegistry.getHandleValue(handle));

        int result = DssMobileLibraryWrapper.generateHMAC(HandleRegistry.getHandleValue(handle), data, dataSize, codeLength, hashValue);

        if (result != 0) {
            DebugLog.infoLog("PCKey", "=== dss: Error in generateHMAC");
            return null;
        }

        // A 32-byte buffer is hex-encoded whole. Any other length is byte-reversed and handed to
        // DynamicTruncator together with codeLength.
        return hashValue.length == 32
                ? HexUtils.toHexString(hashValue)
                : DynamicTruncator.truncate(CommonUtils.reverseBytes(hashValue), codeLength, false);
    }

    @Override
    protected int importRawKeys(byte[] keys) {
        DebugLog.infoLog("PCKey", "=== dss: importRawKeys");

        if (null == keys) return 1;

        // One-element arrays act as out-parameters, which the wrapper fills with the ids of the
        // two imported keys.
        long[] handle_hmac = new long[1];
        long[] handle_auth = new long[1];

        int result = DssMobileLibraryWrapper.importRawKeys(
                getUserId().getBytes(),
                getUserId().length(),
                keys,
                handle_hmac,
                handle_auth);

        // On a wrapper error the code is returned unchanged, and neither the handle fields nor the
        // registry are touched.
        if (result != 0) return result;

        setHandle_hmac(calculateHandle(KEY_TYPE_HMAC));
        HandleRegistry.putHandleValue(getHandle_hmac(), handle_hmac[0]);

        setHandle_auth(calculateHandle(KEY_TYPE_AUTH));
        HandleRegistry.putHandleValue(getHandle_auth(), handle_auth[0]);

        return result;
    }


    @Override
    public int exportKeys(String password) {

        DebugLog.infoLog("PCKey", "=== dss: exportKeys");

        if (DebugLog.debugEnabled)
            DebugLog.infoLog("PCKey", "=== dss: password length: " + password.length());
        // Without an HMAC handle there is nothing to export, so 1 is returned; the auth handle is
        // not checked.
        if (getHandle_hmac() == 0) return 1;

        // The flag word and the fixed 160-byte buffer go to the wrapper as they are. After a
        // successful call, the whole 160-byte buffer is what setEncryptedKeyValue receives.
        int supportedFlags = 0x80098004;

        byte[] keyBlob = new byte[160];

        int[] keyBlobSize = new int[1];

        int result = DssMobileLibraryWrapper.exportKeys(HandleRegistry.getHandleValue(getHandle_hmac()),
                HandleRegistry.getHandleValue(getHandle_auth()),
                getUserId().getBytes(),
                getUserId().length(),
                password.getBytes(),
                password.length(),
                supportedFlags,
                keyBlob,
                keyBlobSize);

        if (result != 0) {
            DebugLog.errorLog("PCKey", "=== dss:Error in exportKeys result = " + result);
            return result;
        }

        setEncryptedKeyValue(keyBlob);

        DebugLog.infoLog("PCKey", "=== dss:exportKeys keys = " + HexUtils.toHexString(keyBlob));

        return result;
    }

    @Override
    protected int exportECDSAKey(String password) {
        return PCError.PC_ERROR_OPERATION_NOT_SUPPORTED;
    }

    @Override
    protected int importEncryptedKeys(byte[] encryptedKeys, String password) {

        DebugLog.infoLog("PCKey", "=== dss: importEncryptedKeys");

        long[] handle_hmac = new long[1];
        long[] handle_auth = new long[1];

        int result = DssMobileLibraryWrapper.importEncryptedKeys(getUserId().getBytes(),
                getUserId().length(),
                encryptedKeys,
                password.getBytes(),
                password.length(),
                handle_hmac,
                handle_auth);

        if (result != 0) {
            DebugLog.errorLog("PCKey", "=== dss:Error in importEncryptedKeys");
            // Any nonzero wrapper result is reported as a wrong password, whatever caused it.
            return PCError.PC_ERROR_KEY_PASS_INCORRECT;
        }

        setHandle_hmac(calculateHandle(KEY_TYPE_HMAC));
        HandleRegistry.putHandleValue(getHandle_hmac(), handle_hmac[0]);

        setHandle_auth(calculateHandle(KEY_TYPE_AUTH));
        HandleRegistry.putHandleValue(getHandle_auth(), handle_auth[0]);

        DebugLog.infoLog("PCKey", "=== dss:handle_hmac = " + handle_hmac[0]);

        return result != 0 ? PCError.PC_ERROR_KEY_PASS_INCORRECT : 0;
    }

    @Override
    protected int importEncryptedECDSAKey(byte[] encryptedKeys, String password) {
        return PCError.PC_ERROR_OPERATION_NOT_SUPPORTED;
    }

    @Override
    public int freeHandle() {
        DebugLog.infoLog("PayControl-SDK", "=== dss: freeHandle");
        // The ids are read from the registry before removeKeyHandles drops the entries. The fields
        // are zeroed only afterwards, because removeKeyHandles finds the entries through those
        // fields.
        DssMobileLibraryWrapper.freeHandle(HandleRegistry.getHandleValue(getHandle_hmac()));
        DssMobileLibraryWrapper.freeHandle(HandleRegistry.getHandleValue(getHandle_auth()));
        HandleRegistry.removeKeyHandles(this);
        setHandle_hmac(0);
        setHandle_auth(0);
        return 0;
    }
}
