/*
 * Carries out key operations in Java for every type system other than Dss, using the SpongyCastle
 * provider registered under the name SC. A prime256v1 key pair is generated and self-checked. Its
 * PKCS#8 private key is kept in HandleRegistry under the ECDSA handle, its public key is kept on
 * the object, and signatures use SHA256withECDSA. The HMAC and auth keys are raw byte arrays in
 * the registry, carried as one block split at its midpoint. Export and import encrypt or decrypt
 * these bytes through CryptoUtils with the password and the user id's bytes, and freeHandle drops
 * all three registry entries.
 */
package com.altatro.paycontrol.sdk;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import com.altatro.paycontrol.sdk.utils.PCError;

class EcdsaKey extends PCKey {
    static {
        Security.addProvider(new BouncyCastleProvider());
        DebugLog.infoLog("PayControl-SDK", "   BouncyCastleProvider have been added");
    }

    public EcdsaKey() {
        super();
    }

    /**
     * Runs a self-test before a new pair is accepted. It signs a fixed 32-character message with
     * the private key and verifies it with the public key. It returns 0 on success, and
     * PC_ERROR_GENERAL on a failed verify or on any exception.
     */
    private int checkSignature(byte[] privateKey, byte[] publicKey) {
        try
        {
            String data = "12345678901234567890123456789012";
            Signature signatureAlgo_sign = Signature.getInstance("SHA256withECDSA");

            KeyFactory keyFactory_priv = KeyFactory.getInstance("ECDSA");
            PrivateKey priv = keyFactory_priv.generatePrivate(new PKCS8EncodedKeySpec(privateKey));

            signatureAlgo_sign.initSign(priv);

            signatureAlgo_sign.update(data.getBytes());
            byte[] sig1 = signatureAlgo_sign.sign();

            Signature signatureAlgo_verify = Signature.getInstance("SHA256withECDSA");

            KeyFactory keyFactory_local_publ = KeyFactory.getInstance("ECDSA");
            PublicKey publ = keyFactory_local_publ.generatePublic(new X509EncodedKeySpec(publicKey));

            signatureAlgo_verify.initVerify(publ);
            signatureAlgo_verify.update(data.getBytes());

            boolean bool_result = signatureAlgo_verify.verify(sig1);

            if (!bool_result)
            {
                DebugLog.errorLog("PCKey", "signCheck failed, verify result is negative");
                return PCError.PC_ERROR_GENERAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.errorLog("PCKey", "Exception catched while signCheck");
            return PCError.PC_ERROR_GENERAL;
        }

        return 0;
    }

    @Override
    public int generateKeyPair() {
        try {
            DebugLog.infoLog("PCKey", "   --- Regular key, keypair generation");

            KeyPairGenerator ecGen = null;
            // The checks run in order. An existing pair, meaning both the public key and the
            // encrypted private key are set, gives PC_ERROR_KEYPAIR_EXISTS; an incomplete key
            // gives PC_ERROR_KEY_NOT_COMPLETED; a key without a valid handle gives 23. A public
            // key alone does not block generation.
            if (getPublicKey() != null && getEncryptedPrivateKey() != null) {
                DebugLog.errorLog("PayControl-SDK", "    keypair exists, return with error");
                return PCError.PC_ERROR_KEYPAIR_EXISTS;
            }
            if (isCompleted() != 0) {
                DebugLog.errorLog("PayControl-SDK", "    key not completed, return with error");
                return PCError.PC_ERROR_KEY_NOT_COMPLETED;
            }
            if (!hasValidHandle()) {
                DebugLog.errorLog("PayControl-SDK", "    handle not valid, return with error");
                return 23;
            }
            DebugLog.infoLog("PCKey", "   building ECGenParameterSpec with prime256v1");
            ECGenParameterSpec spec = new ECGenParameterSpec("prime256v1");
            DebugLog.infoLog("PCKey", "   get KeyPairGenerator instance");
            ecGen = KeyPairGenerator.getInstance("ECDSA", "SC");
            DebugLog.infoLog("PCKey", "   initialize");
            ecGen.initialize(spec, new SecureRandom());
            DebugLog.infoLog("PCKey", "   generate");
            KeyPair keyPair = ecGen.genKeyPair();
            DebugLog.infoLog("PCKey", "   extracting values");
            PublicKey publicKey = keyPair.getPublic();
            PrivateKey privateKey = keyPair.getPrivate();
            DebugLog.infoLog("PCKey", String.format("   public key is %s", HexUtils.toHexString(publicKey.getEncoded())));
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
            if (DebugLog.debugEnabled)
                DebugLog.infoLog("PCKey", String.format("   private key is %s", HexUtils.toHexString(privateKeySpec.getEncoded())));
            // A pair whose test signature fails to verify is dropped with code 25, and nothing on
            // the object or in the registry changes.
            int sig_check_result = checkSignature(privateKeySpec.getEncoded(), publicKey.getEncoded());
            if (0 != sig_check_result) {
                DebugLog.errorLog("PCKey", "signCheck failed. generateKeyPair() canceled");
                return 25;
            }
            // Only the public key and the plain PKCS#8 private key bytes are stored here. The
            // encrypted private key keeps its earlier value until exportECDSAKey encrypts this
            // registry entry.
            setPublicKey(publicKey.getEncoded());
            setHandle_ecdsa(calculateHandle(KEY_TYPE_ECDSA_PRIVATE));
            HandleRegistry.putHandleBytes(getHandle_ecdsa(), privateKeySpec.getEncoded());
            DebugLog.infoLog("PCKey", "   handles calculation done");
            DebugLog.infoLog("PCKey", "   done");
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from provider lookup, initialisation or generation becomes
            // PC_ERROR_GENERAL.
            return PCError.PC_ERROR_GENERAL;
        }
    }

    @Override
    public int clearKeyPair() {
        // Clears only the ECDSA pair; the HMAC and auth handles and their registry entries are
        // left untouched.
        setEncryptedPrivateKey(null);
        setPublicKey(null);
        HandleRegistry.removeHandle(getHandle_ecdsa());
        setHandle_ecdsa(0);
        return 0;
    }

    @Override
    protected String generateSignature(long handle, byte[] data) {
        DebugLog.infoLog("PCKey", "   --- generateSignature");
        if (handle == 0) {
            DebugLog.errorLog("PCKey", "       handle is invalid, return null");
            return null;
        }
        try {
            Signature signatureAlgo = Signature.getInstance("SHA256withECDSA");
            DebugLog.infoLog("PCKey", "       Signer created for algo SHA256withECDSA");
            KeyFactory keyFactory_priv = KeyFactory.getInstance("ECDSA");
            DebugLog.infoLog("PCKey", "       Factory created for algo ECDSA");
            // If the registry holds no bytes for this handle, the key spec constructor throws. The
            // catch below turns that into null, as it does for any other failure in signing.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(HandleRegistry.getHandleBytes(handle));
            if (DebugLog.debugEnabled)
                DebugLog.infoLog("PCKey", "       PrivateKey is: " + HexUtils.toHexString(HandleRegistry.getHandleBytes(handle)));
            PrivateKey priv = keyFactory_priv.generatePrivate(keySpec);
            DebugLog.infoLog("PCKey", "       PrivateKey imported");
            signatureAlgo.initSign(priv);
            signatureAlgo.update(data);
            DebugLog.infoLog("PCKey", "       Data to sign: " + HexUtils.toHexString(data));
            byte[] signature = signatureAlgo.sign();
            String signatureHex = HexUtils.toHexString(signature);
            DebugLog.infoLog("PCKey", "       Signature generated " + signatureHex);
            DebugLog.infoLog("PCKey", "       PublicKey to verify: " + HexUtils.toHexString(getPublicKey()));
            return signatureHex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected String generateHMAC(long handle, byte[] data, int codeLength) {
        if (handle == 0) return null;

        // Unlike the Dss variant, this method does not check codeLength; CryptoUtils.hmacToString
        // receives it together with the raw key bytes.
        return CryptoUtils.hmacToString(HandleRegistry.getHandleBytes(handle), data, codeLength);
    }

    @Override
    protected int importRawKeys(byte[] keys) {
        if (keys == null) return 1;

        setHandle_hmac(calculateHandle(KEY_TYPE_HMAC));
        // The raw block is split at its midpoint, with the first half as the HMAC key and the
        // second as the auth key. For example, a 65-byte block gives 32 bytes and 33 bytes.
        HandleRegistry.putHandleBytes(getHandle_hmac(), Arrays.copyOfRange(keys, 0, keys.length / 2));

        setHandle_auth(calculateHandle(KEY_TYPE_AUTH));
        HandleRegistry.putHandleBytes(getHandle_auth(), Arrays.copyOfRange(keys, keys.length / 2, keys.length));

        return 0;
    }

    @Override
    protected int exportKeys(String password) {
        if (getHandle_hmac() == 0) return 1;

        // Concatenates the HMAC bytes and then the auth bytes, the reverse of the midpoint split
        // on import. For example, two 32-byte keys give 64 bytes, which split back at 32. The call
        // gets null if either registry entry is absent.
        byte[] encryptedKeys = CryptoUtils.encryptWithPassword(
                password,
                getUserId().getBytes(),
                HandleRegistry.getConcatenatedHandles(getHandle_hmac(), getHandle_auth()));
        // The encrypted value is stored even when it is null, and in that case 1 is returned.
        setEncryptedKeyValue(encryptedKeys);
        return encryptedKeys == null ? 1 : 0;
    }

    @Override
    protected int exportECDSAKey(String password) {
        DebugLog.infoLog("PCKey", "   --- exportECDSAKey");
        // Needs a private key that was generated or imported into the registry; a zero handle
        // gives PC_ERROR_KEY_HANDLE_INVALID.
        if (getHandle_ecdsa() == 0) {
            DebugLog.errorLog("PCKey","   handle invalid");
            return PCError.PC_ERROR_KEY_HANDLE_INVALID;
        }
        byte[] encryptedKeys = CryptoUtils.encryptWithPassword(
                password,
                getUserId().getBytes(),
                HandleRegistry.getHandleBytes(getHandle_ecdsa()));
        DebugLog.infoLog("PCKey", "   ECDSA key value encrypted, result has " + (encryptedKeys == null ? 0 : encryptedKeys.length) + " bytes");
        // A null from encryption also overwrites any earlier encrypted private key.
        setEncryptedPrivateKey(encryptedKeys);
        return encryptedKeys == null ? 1 : 0;
    }

    @Override
    protected int importEncryptedKeys(byte[] encryptedKeys, String password) {
        byte[] decryptedKeys = CryptoUtils.decryptWithPassword(
                password,
                getUserId().getBytes(),
                encryptedKeys);

        // A null decryption result is reported as PC_ERROR_KEY_PASS_INCORRECT, and both handles
        // and their registry entries stay as they were.
        if (decryptedKeys != null) {
            setHandle_hmac(calculateHandle(KEY_TYPE_HMAC));
            HandleRegistry.putHandleBytes(getHandle_hmac(), Arrays.copyOfRange(decryptedKeys, 0, decryptedKeys.length / 2));

            setHandle_auth(calculateHandle(KEY_TYPE_AUTH));
            HandleRegistry.putHandleBytes(getHandle_auth(), Arrays.copyOfRange(decryptedKeys, decryptedKeys.length / 2, decryptedKeys.length));
        }

        return decryptedKeys == null ? PCError.PC_ERROR_KEY_PASS_INCORRECT : 0;
    }

    @Override
    protected int importEncryptedECDSAKey(byte[] encryptedKeys, String password) {
        byte[] decryptedKeys = CryptoUtils.decryptWithPassword(
                password,
                getUserId().getBytes(),
                encryptedKeys);

        if (decryptedKeys != null) {
            setHandle_ecdsa(calculateHandle(KEY_TYPE_ECDSA_PRIVATE));
            // The whole decrypted block is taken as the PKCS#8 private key, with no split.
            HandleRegistry.putHandleBytes(getHandle_ecdsa(), decryptedKeys);
        }

        return decryptedKeys == null ? PCError.PC_ERROR_KEY_PASS_INCORRECT : 0;
    }

    @Override
    public int freeHandle() {
        // Registry entries are removed while the handle fields still hold their values, because
        // removeKeyHandles finds the entries through those fields. Zeroing the fields first would
        // leave the entries behind.
        HandleRegistry.removeKeyHandles(this);
        setHandle_hmac(0);
        setHandle_auth(0);
        setHandle_ecdsa(0);
        return 0;
    }
}
