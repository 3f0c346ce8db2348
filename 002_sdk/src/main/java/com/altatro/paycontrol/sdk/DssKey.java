package com.altatro.paycontrol.sdk;

import java.util.Arrays;

class DssKey extends PCKey {

    public DssKey() {
        super();
    }

    @Override
    public int generateKeyPair() {
        return 25;
    }

    @Override
    public int clearKeyPair() {
        return 25;
    }


    @Override
    protected String generateSignature(long handle, byte[] data) {
        return null;
    }

    @Override
    protected String generateHMAC(long handle, byte[] data, int hash_size) {

        if (handle == 0) {
            return null;
        }

        if (hash_size != 6 && hash_size != 7 && hash_size != 8 && hash_size != 9 && hash_size != 10 && hash_size != 64 && hash_size != 0) {
            return null;
        }

        int truncationSize = DynamicTruncator.getTruncationLength(hash_size, false);
        byte[] hashValue = new byte[hash_size == 0 ? 32 : truncationSize];
        Arrays.fill(hashValue, (byte) 0);
        int dataSize = data.length;

        byte[] dataToProcess = data;

        DebugLog.infoLog("PCKey", "=== dss: TLV data: " + HexUtils.toHexString(data));

        DebugLog.infoLog("PCKey", "=== dss: handle = " + HandleRegistry.getHandleValue(handle));

        int result = DssMobileLibraryWrapper.generateHMAC(HandleRegistry.getHandleValue(handle), dataToProcess, dataSize, hash_size, hashValue);

        if (result != 0) {
            DebugLog.infoLog("PCKey", "=== dss: Error in generateHMAC");
            return null;
        }

        return hashValue.length == 32
                ? HexUtils.toHexString(hashValue)
                : DynamicTruncator.truncate(CommonUtils.reverseBytes(hashValue), hash_size, false);
    }

    @Override
    protected int importRawKeys(byte[] keys) {
        DebugLog.infoLog("PCKey", "=== dss: importRawKeys");

        if (null == keys) return 1;

        long[] handle_hmac = new long[1];
        long[] handle_auth = new long[1];

        int result = DssMobileLibraryWrapper.importRawKeys(
                getUserId().getBytes(),
                getUserId().length(),
                keys,
                handle_hmac,
                handle_auth);

        if (result != 0) return result;

        setHandle_hmac(calculateHandle((byte) 1));
        HandleRegistry.putHandleValue(getHandle_hmac(), handle_hmac[0]);

        setHandle_auth(calculateHandle((byte) 2));
        HandleRegistry.putHandleValue(getHandle_auth(), handle_auth[0]);

        return result;
    }


    @Override
    public int exportKeys(String password) {

        DebugLog.infoLog("PCKey", "=== dss: exportKeys");

        if (DebugLog.debugEnabled)
            DebugLog.infoLog("PCKey", "=== dss: password length: " + password.length());
        if (getHandle_hmac() == 0) return 1;

        int supportedFlags = 0x80098004;

        byte[] pKeys = new byte[160];

        int[] keyBlobSize = new int[1];

        int result = DssMobileLibraryWrapper.exportKeys(HandleRegistry.getHandleValue(getHandle_hmac()),
                HandleRegistry.getHandleValue(getHandle_auth()),
                getUserId().getBytes(),
                getUserId().length(),
                password.getBytes(),
                password.length(),
                supportedFlags,
                pKeys,
                keyBlobSize);

        if (result != 0) {
            DebugLog.errorLog("PCKey", "=== dss:Error in exportKeys result = " + result);
            return result;
        }

        setEncryptedKeyValue(pKeys);

        DebugLog.infoLog("PCKey", "=== dss:exportKeys keys = " + HexUtils.toHexString(pKeys));

        return result;
    }

    @Override
    protected int exportECDSAKey(String password) {
        return 25;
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
            return 8;
        }

        setHandle_hmac(calculateHandle((byte) 1));
        HandleRegistry.putHandleValue(getHandle_hmac(), handle_hmac[0]);

        setHandle_auth(calculateHandle((byte) 2));
        HandleRegistry.putHandleValue(getHandle_auth(), handle_auth[0]);

        DebugLog.infoLog("PCKey", "=== dss:handle_hmac = " + handle_hmac[0]);

        return result != 0 ? 8 : 0;
    }

    @Override
    protected int importEncryptedECDSAKey(byte[] encryptedKeys, String password) {
        return 25;
    }

    @Override
    public int freeHandle() {
        DebugLog.infoLog("PayControl-SDK", "=== dss: freeHandle");
        DssMobileLibraryWrapper.freeHandle(HandleRegistry.getHandleValue(getHandle_hmac()));
        DssMobileLibraryWrapper.freeHandle(HandleRegistry.getHandleValue(getHandle_auth()));
        HandleRegistry.removeKeyHandles(this);
        setHandle_hmac(0);
        setHandle_auth(0);
        return 0;
    }
}
