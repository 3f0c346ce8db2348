/*
 * Encrypts and decrypts byte arrays with a 256-bit AES key kept in AndroidKeyStore under the alias
 * "PayControlHWKey", creating that key the first time it is needed. Each encrypt or decrypt call
 * first runs prepare, which sets the shared keyStore and cipher fields and makes sure the key
 * exists. It then runs prepareCipher, which reads the key back by alias and initialises the cipher
 * for the requested mode. Failures are logged and returned as null or false. The exception is a
 * key lookup failure inside the init helpers, which is rethrown as a RuntimeException.
 */
package com.altatro.paycontrol.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

/**
 * Implementation of {@link CryptoChannel} that uses an AndroidKeyStore AES key to encrypt and decrypt data.
 *
 * Available only in API 23 and later.
 */
@TargetApi(23)
class KeyStoreAesCipher extends CryptoChannel
{

    private static final String tag = KeyStoreAesCipher.class.getSimpleName();

    /**
     * Cipher backed by the AES key in KeyStore
     */
    private Cipher cipher;

    /**
     * Implementation of {@link KeyStore} interface for Android
     */
    private KeyStore keyStore;

    /**
     * Interface to generate new keys
     */
    private KeyGenerator keyGenerator;


    /**
     * Nothing is set up here; the keystore, cipher and key are obtained again by prepare on
     * every encrypt and decrypt call.
     */
    protected KeyStoreAesCipher(){
    }


    @Override
    protected byte[] encrypt(byte[] value)
    {
        if (value == null)
        {
            // A null value is returned as null straight away, before any keystore work is done.
            return value;
        }

        try
        {
            // prepare must run first, because prepareCipher reads the keyStore and cipher fields
            // that prepare assigns.
            if(!prepare() || !prepareCipher(Cipher.ENCRYPT_MODE))
            {
                return null;
            }
            // The cipher is created with NoPadding, so doFinal throws IllegalBlockSizeException
            // unless the input length is a multiple of the 16-byte AES block. For this reason the
            // value is first passed through CryptoUtils.padToBlockSize with 32.
            byte[] padded = CryptoUtils.padToBlockSize(value, 32);
            return cipher.doFinal(padded);
        }

        catch (IllegalBlockSizeException | BadPaddingException e)
        {
            e.printStackTrace();
        }
        // Reached only when doFinal throws IllegalBlockSizeException or BadPaddingException.
        return null;
    }

    @Override
    protected byte[] decrypt(byte[] value)
    {
        if (value == null)
        {
            return value;
        }

        try
        {
            if(!prepare() || !prepareCipher(Cipher.DECRYPT_MODE))
            {
                return null;
            }

            byte[] decrypted = cipher.doFinal(value);

            // CryptoUtils.unpad undoes the CryptoUtils.padToBlockSize step applied in encrypt.
            return CryptoUtils.unpad(decrypted);
        }

        catch (IllegalBlockSizeException | BadPaddingException e)
        {
            e.printStackTrace();
            return null;
        }
    }



    @Override
    protected boolean prepare()
    {
        // The && chain stops at the first failure. initKeyStore has to succeed before ensureKey,
        // which queries the loaded keyStore.
        return initKeyStore() && initCipher() && ensureKey();
    }

    private boolean initKeyStore()
    {
        try
        {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before aliases or keys can be
            // read from it.
            keyStore.load(null);
            return true;
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean initKeyGenerator()
    {
        try
        {
            // Binding the generator to the AndroidKeyStore provider makes generateKey store the
            // new key inside the keystore, under the alias given in its spec.
            keyGenerator = KeyGenerator.getInstance( KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            return true;
        }
        catch (NoSuchAlgorithmException | NoSuchProviderException  e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("GetInstance")
    private boolean initCipher()
    {
        try
        {
            // A new Cipher object is created on every prepare call. Its mode and key are set later
            // by prepareCipher.
            cipher = Cipher.getInstance("AES/ECB/NoPadding");
            return true;
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException e )
        {
            e.printStackTrace();
        }
        return false;
    }


    private boolean ensureKey()
    {
        try
        {
            // createKey runs only when the alias is missing. On a fresh install the first call
            // generates the key, and every later call finds the alias.
            return keyStore.containsAlias("PayControlHWKey") || createKey();
        }
        catch (KeyStoreException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressWarnings("WrongConstant")
    private boolean createKey()
    {
        if(initKeyGenerator())
        {
            try
            {
                // The spec allows encrypt and decrypt with ECB and no padding, which matches the
                // "AES/ECB/NoPadding" transformation in initCipher. Randomized encryption is
                // switched off because AndroidKeyStore otherwise refuses ECB encryption with
                // caller-chosen input.
                @SuppressLint("WrongConstant")
                KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder("PayControlHWKey",
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                        .setRandomizedEncryptionRequired(false)
                        .setKeySize(256)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE);

                keyGenerator.init(builder.build());
                // The returned SecretKey is not kept; later steps fetch the key from the keystore
                // by its alias.
                keyGenerator.generateKey();

                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }

    private boolean prepareCipher(int mode)
    {
        try
        {
            // The keystore is reloaded before the key is read, so the read sees the entry that
            // ensureKey may just have created.
            keyStore.load(null);

            // Only DECRYPT_MODE and ENCRYPT_MODE are handled. Any other mode returns false without
            // touching the cipher.
            switch(mode)
            {
                case Cipher.DECRYPT_MODE:
                    initSecretKeyCipher(mode);
                    break;
                case Cipher.ENCRYPT_MODE:
                    initCipherWithStoredKey(mode);
                    break;
                default:
                    return false;
            }

            return true;
        }
        catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | InvalidKeyException
                | InvalidKeySpecException | UnrecoverableEntryException | InvalidAlgorithmParameterException e )
        {
            e.printStackTrace();
            return false;
        }
    }

    private void initSecretKeyCipher(int mode)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException
    {
        try
        {
            // AndroidKeyStore keys need no password, so null is passed.
            SecretKey secretKey = (SecretKey) keyStore.getKey("PayControlHWKey", null);
            cipher.init(mode, secretKey);
        }
        catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException e)
        {
            e.printStackTrace();
            // prepareCipher does not catch RuntimeException, so this propagates out of encrypt or
            // decrypt instead of becoming null.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private void initCipherWithStoredKey(int mode) throws
            KeyStoreException, InvalidKeySpecException, UnrecoverableEntryException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        try
        {
            SecretKey secretKey = (SecretKey) keyStore.getKey("PayControlHWKey", null);
            cipher.init(mode, secretKey);
        }
        catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException e)
        {
            e.printStackTrace();
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }


    @Override
    protected boolean deleteKey()
    {
        // initKeyStore assigns keyStore itself, so deleteKey works even when prepare has never
        // run.
        if( initKeyStore())
        {
            try
            {
                // Data encrypted with the deleted key can no longer be decrypted. The next
                // prepare call generates a new key under the same alias.
                keyStore.deleteEntry("PayControlHWKey");
                return true;
            }
            catch (KeyStoreException e )
            {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
