/*
 * Picks one CryptoStore implementation by the running Android API level, keeps it in a static
 * field and forwards encode, decode, prepare and invalid-key cleanup to it. Below KITKAT it is a
 * CryptoStoreDummy. From KITKAT up to M it is a CryptoStoreRSA built with the context. From M on
 * it is a CryptoStoreAES. encode and decode pass a null context, so on KITKAT to pre-M devices
 * prepare or checkInvalidKey must run first; otherwise the cached RSA store is built with null.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.os.Build;

final class CryptoStoreUtils {
    private final static String TAG = CryptoStoreUtils.class.getSimpleName();
    private static CryptoStore cryptoStore = null;

    private static CryptoStore getCryptoStore(Context context) {
        if (cryptoStore == null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                cryptoStore = new CryptoStoreDummy();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                cryptoStore = new CryptoStoreRSA(context);
            } else {
                cryptoStore = new CryptoStoreAES();
            }
        }
        return cryptoStore;
    }

    private CryptoStoreUtils() {
        // Private
    }

    protected static byte[] encode(byte[] decryptedData) {
        return getCryptoStore(null).encode(decryptedData);
    }

    protected static byte[] decode(byte[] encryptedData) {
        return getCryptoStore(null).decode(encryptedData);
    }

    protected static void prepare(Context context) {
        getCryptoStore(context).prepare();
    }

    protected static boolean checkInvalidKey(Context context) {
        return getCryptoStore(context).deleteInvalidKey();
    }
}
