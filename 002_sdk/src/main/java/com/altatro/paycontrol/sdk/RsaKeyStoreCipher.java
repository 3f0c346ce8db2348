/*
 * Encrypts with the public key and decrypts with the private key of a 2048-bit RSA pair kept in
 * AndroidKeyStore under the alias "PayControlHWKey". The pair is created, with a self-signed
 * certificate, the first time it is needed. Every encrypt or decrypt call first runs prepare,
 * which loads the keystore into the keyStore field and creates a new cipher in the cipher field,
 * then makes sure the pair exists. Next, prepareCipher takes the public key from the stored
 * certificate or the private key from the entry, depending on the mode. The data then passes
 * through a CipherOutputStream or CipherInputStream. Errors are logged and returned as null or
 * false, except entry lookup failures in the init helpers, which are rethrown as RuntimeException.
 */
package com.altatro.paycontrol.sdk;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Implementation of {@link CryptoChannel} that uses an AndroidKeyStore RSA key pair to encrypt and decrypt data.
 */
@TargetApi(19)
class RsaKeyStoreCipher extends CryptoChannel
{

    private static final String tag = RsaKeyStoreCipher.class.getSimpleName();

    /**
     * Cipher backed by the RSA key pair in KeyStore
     */
    private Cipher cipher;

    /**
     * Implementation of {@link KeyStore} interface for Android
     */
    private KeyStore keyStore;

    /**
     * Interface to generate new keys
     */
    private KeyPairGenerator keyPairGenerator;

    /**
     * Android context
     */
    private Context context;



    protected RsaKeyStoreCipher( Context context)
    {
        // The context is read only by createKeyPair, where KeyPairGeneratorSpec.Builder needs it.
        this.context = context;
    }


    @Override
    protected byte[] encrypt(byte[] value)
    {
        if (value == null)
        {
            // A null value is returned as null without touching the keystore.
            return value;
        }

        try
        {
            // prepare has to come first, because prepareCipher uses the keyStore and cipher fields
            // that prepare sets.
            if(!prepare() || !prepareCipher(Cipher.ENCRYPT_MODE))
            {
                return null;
            }

            // With a 2048-bit key and PKCS#1 v1.5 padding, one block takes at most 245 bytes (256
            // − 11) and always produces 256 bytes of ciphertext. The value is written as that
            // single block.
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(
                    outputStream, cipher);
            cipherOutputStream.write(value);
            // Closing the stream is what calls doFinal on the cipher. The ciphertext is only
            // complete in outputStream after close, so toByteArray must come after it.
            cipherOutputStream.close();

            return outputStream.toByteArray();
        }

        catch (IOException e)
        {
            // Reached when writing to or closing the cipher stream throws IOException.
            e.printStackTrace();
        }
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

            // The stream decrypts while it is read. At the end of the input it calls doFinal, and
            // read then returns -1.
            CipherInputStream cipherInputStream = new CipherInputStream(
                    new ByteArrayInputStream(value), cipher);
            // Bytes are collected one at a time in a boxed list, because the plaintext length is
            // unknown until the stream ends. The list is then copied into an array of exactly that
            // size.
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            while ((nextByte = cipherInputStream.read()) != -1)
            {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++)
            {
                bytes[i] = values.get(i);
            }

            // The stream is closed only after the loop has read everything.
            cipherInputStream.close();

            return bytes;
        }

        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected boolean prepare()
    {
        // The && chain stops at the first failure. ensureKey relies on the keyStore that
        // initKeyStore has just loaded.
        return initKeyStore() && initCipher() && ensureKey();
    }

    private boolean initKeyStore()
    {
        try
        {
            // AndroidKeyStore must be loaded with a null parameter before aliases or entries can
            // be read.
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return true;
        }
        catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean initKeyPairGenerator()
    {
        try
        {
            // Generating through the AndroidKeyStore provider stores the pair in the keystore,
            // under the alias set in the spec.
            keyPairGenerator = KeyPairGenerator.getInstance( "RSA", "AndroidKeyStore");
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
            // The provider is named explicitly. If it is missing, NoSuchProviderException makes
            // prepare return false.
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
            return true;
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | NoSuchProviderException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean ensureKey()
    {
        try
        {
            // createKeyPair is tried only when the alias is absent. Whatever it returns becomes
            // the result, so a failed generation makes prepare return false.
            boolean exist = keyStore.containsAlias("PayControlHWKey");

            if(!exist)
            {
                exist = createKeyPair();
            }
            DebugLog.infoLog(tag, "getKey::exist = " + exist);
            return exist;
        }
        catch (KeyStoreException e )
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean createKeyPair()
    {
        if(initKeyPairGenerator())
        {
            try
            {
                // certificate valid for 30 years from now
                Calendar startDate = Calendar.getInstance();
                // Both calendars start at the current time, and only endDate is moved forward.
                Calendar endDate = Calendar.getInstance();
                endDate.add(Calendar.YEAR, 30);

                // The self-signed certificate built from this spec is where initPublicKeyCipher
                // later reads the public key. The key size of 2048 sets the 256-byte block size
                // used in encrypt.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("PayControlHWKey")
                        .setSubject(new X500Principal("CN=PayControl, O=Android Authority"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(startDate.getTime())
                        .setEndDate(endDate.getTime())
                        .setKeySize(2048)
                        .build();

                keyPairGenerator.initialize(spec);
                // The returned KeyPair is not kept; both keys are read back from the keystore by
                // alias.
                keyPairGenerator.generateKeyPair();

                DebugLog.infoLog(tag, "new RSA key has been generated");
                return true;
            }
            catch (Exception e)
            {
                // Any exception here, for example an invalid spec, makes createKeyPair return
                // false. ensureKey then returns false too.
                e.printStackTrace();
            }
        }
        return false;
    }

    private boolean prepareCipher(int mode)
    {
        try
        {
            // The keystore is reloaded so that the entry read below includes a pair that ensureKey
            // may have just generated.
            keyStore.load(null);

            // Decryption uses the private key and encryption uses the public key. Any other mode
            // returns false.
            switch(mode)
            {
                case Cipher.DECRYPT_MODE:
                    initPrivateKeyCipher(mode);
                    break;
                case Cipher.ENCRYPT_MODE:
                    initPublicKeyCipher(mode);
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

    private void initPrivateKeyCipher(int mode)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidKeyException
    {
        try
        {
            // AndroidKeyStore entries need no protection parameter, so null is passed. The entry
            // is cast to PrivateKeyEntry to reach the private key.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PayControlHWKey", null);
            RSAPrivateKey privateKey = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
            cipher.init(mode, privateKey);
        }
        catch (KeyStoreException | NoSuchAlgorithmException | InvalidKeyException | UnrecoverableEntryException e)
        {
            e.printStackTrace();
            // prepareCipher does not catch RuntimeException, so this escapes from encrypt or
            // decrypt instead of producing null.
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    private void initPublicKeyCipher(int mode) throws
            KeyStoreException, InvalidKeySpecException, UnrecoverableEntryException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException
    {
        try
        {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("PayControlHWKey", null);
            // The public key is taken from the certificate stored with the entry, the one created
            // by createKeyPair.
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            cipher.init(mode, publicKey);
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
        DebugLog.infoLog(tag, "deleteInvalidKey");
        // initKeyStore assigns keyStore here, so the pair can be deleted even if prepare never
        // ran.
        if( initKeyStore())
        {
            try
            {
                // Data encrypted with the deleted pair can no longer be decrypted. The next
                // prepare call generates a new pair under the same alias.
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
