package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.os.Build;

/**
 * Selects and holds the {@link CryptoChannel} matching the device's API level.
 */
final class CipherProvider
{

    private static final String tag = CipherProvider.class.getSimpleName();

    /**
     * The instance is chosen once per process and reused afterwards, since the API level does not
     * change at runtime.
     */
    private static CryptoChannel instance;

    /**
     * The context matters only on the first call. encrypt and decrypt pass null, so on API 19 to
     * 22 the first call must come through ensureAvailable or deleteKey; otherwise the RSA variant
     * keeps a null context and cannot generate a missing key pair.
     */
    private static CryptoChannel selectCipher(Context context)
    {
        if(instance == null)
        {
            //below API 19 data is left unencrypted
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                instance = new PassThroughCipher();
            }

            //API 19 to 22 use an RSA key pair in AndroidKeyStore
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            {
                instance = new RsaKeyStoreCipher(context);
            }

            //API 23 and later use an AES key in AndroidKeyStore
            else
            {
                instance = new KeyStoreAesCipher();
            }
        }
        return instance;
    }


    private CipherProvider() { }


    /**
     * Encrypt passed data with existed and active cipher
     * @param value from that we should produce encrypted value.
     * @return if could be successfully encrypted, then array of bytes, or null otherwise
     */
    protected static byte[] encrypt(byte[] value)
    {
        return selectCipher(null).encrypt(value);
    }

    /**
     * Decrypt received data with existed and active cipher
     * @param value string from that we should produce non-encrypted value
     * @return if could be successfully decrypted, then array of bytes, or null otherwise
     */
    protected static byte[] decrypt(byte[] value)
    {
        return selectCipher(null).decrypt(value);
    }

    /**
     * Prepare the cipher, creating its key if there is none yet
     * @param context of application
     */
    protected static void ensureAvailable(Context context)
    {
        // The result is ignored; the call is made for its side effect of creating the key when
        // none exists.
        selectCipher(context).prepare();
    }

    /**
     * Delete the cipher's stored key
     * @param context of application
     * @return true if the key has been deleted, or false otherwise
     */
    protected static boolean deleteKey(Context context)
    {
        // Both keystore variants return true once their key is deleted;
        // PassThroughCipher always returns false.
        return selectCipher(context).deleteKey();
    }

}
