/*
 * Password-based sealing of byte arrays plus HMAC-SHA256 helpers. encryptWithPassword derives a
 * 256-bit key with PBKDF2-HMAC-SHA256 over 2000 rounds and pads the data to 32-byte multiples with
 * 0x0B bytes. It then AES-encrypts the data in ECB mode and appends an HMAC of the padded
 * plaintext made with the same key. decryptWithPassword reverses this and returns null unless the
 * HMAC matches. hmacToString renders an HMAC as full hex or as a short code via truncateDigest and
 * DynamicTruncator. Failures come back as null rather than as exceptions.
 */
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.spongycastle.crypto.params.KeyParameter;

class CryptoUtils {

    /**
     * Grows the length to the next multiple of block and fills the tail with 0x0B bytes; for
     * example, 20 bytes with block 32 become 32 bytes, the last 12 being 0x0B. An input whose
     * length is already a multiple comes back as a same-length copy, and an empty input comes back
     * empty.
     */
    protected static byte[] padToBlockSize(byte[] data, int block) {
        int paddedSize = data.length;
        while (paddedSize % block != 0) {
            paddedSize++;
        }
        byte[] result = new byte[paddedSize];
        Arrays.fill(result, (byte) 0b00001011);
        System.arraycopy(data, 0, result, 0, data.length);

        return result;
    }

    /**
     * Strips every trailing 0x0B byte, including any that belonged to the original data. If the
     * remaining count is odd, one byte is kept back, so the result always has an even length.
     */
    protected static byte[] unpad(byte[] padded) {
        int paddedSize = padded.length;
        while (paddedSize > 0 && padded[paddedSize - 1] == 0b00001011) {
            paddedSize--;
        }
        if (paddedSize % 2 == 1)
            paddedSize++;
        byte[] originalData = new byte[paddedSize];
        System.arraycopy(padded, 0, originalData, 0, originalData.length);
        return originalData;
    }



    public static byte[] encryptWithPassword(String password, byte[] salt, byte[] data){
        if (data == null || data.length == 0 || salt.length == 0 || password == null || password.isEmpty())
            return null;

        byte[] resultData = null;
        // 1. Generate kek
        DebugLog.infoLog("PCKey", "=== regular: generating KEK...");
        // The same derived key also keys the HMAC below, so both the ciphertext and the MAC depend
        // on password and salt.
        byte[] kek = deriveKeyPbkdf2(password, salt, 2000);
        DebugLog.infoLog("PCKey", "=== regular: done");

        // 2. Deal with padding of key_value
        byte[] paddedData = padToBlockSize(data, 32);

        // 3. Generate encrypted version of key_value
        try {
            SecretKeySpec secretKey = new SecretKeySpec(kek, "AES");
            // NoPadding works here because padToBlockSize made the length a multiple of 32, which
            // is also a multiple of the 16-byte AES block.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            DebugLog.infoLog("PCKey", "=== regular: ciphering...");
            byte[] encryptedData = cipher.doFinal(paddedData);
            DebugLog.infoLog("PCKey", "=== regular: done");

            if (encryptedData == null)
                return resultData;
            DebugLog.infoLog("PCKey", "=== regular: encrypt_data_with_password::encryptedKey = " + HexUtils.toHexString(encryptedData));

            // Calculating Hmac with kek
            byte[] hashed = hmacSha256(kek, paddedData);
            if (hashed == null)
                return resultData;
            DebugLog.infoLog("PCKey", "=== regular: encrypt_data_with_password::HMAC = " + HexUtils.toHexString(hashed));

            // The layout is ciphertext followed by the 32-byte MAC. A 20-byte input gives 32 + 32
            // = 64 bytes, the smallest possible output, which is why decryption rejects anything
            // shorter.
            resultData = new byte[encryptedData.length + hashed.length];
            System.arraycopy(encryptedData, 0, resultData, 0, encryptedData.length);
            System.arraycopy(hashed, 0, resultData, encryptedData.length, hashed.length);
        } catch (Exception e){
            // Any cipher failure leaves resultData null, so null is the only error signal callers
            // see.
            e.printStackTrace();
        }

        return resultData;
    }

    public static byte[] decryptWithPassword(String password, byte[] salt, byte[] data) {
        // 64 is one 32-byte padded block plus the 32-byte MAC, the minimum that
        // encryptWithPassword produces.
        if (data == null || data.length < 64 || salt.length == 0 || password == null || password.isEmpty())
            return null;

        if (DebugLog.debugEnabled)
            DebugLog.infoLog("PCKey", "=== regular: decrypt_data_with_password::data_to_decrypt = " + HexUtils.toHexString(data));
        byte[] result = null;

        // 1. Generating kek
        byte[] kek = deriveKeyPbkdf2(password, salt, 2000);

        // 2. Separating encrypted_info from hmac_data
        byte[] encryptedData = new byte[data.length - 32];
        System.arraycopy(data, 0, encryptedData, 0, data.length - 32);
        // Extracting hmac buffer
        byte[] checkHmac = new byte[32];
        // The MAC is always taken as the last 32 bytes and everything before it is ciphertext.
        // That ciphertext length must be a multiple of 16, or doFinal throws and null is returned.
        System.arraycopy(data, encryptedData.length, checkHmac, 0, checkHmac.length);
        if (DebugLog.debugEnabled) {
            DebugLog.infoLog("PCKey", "=== regular: decrypt_data_with_password::check_hmac = " + HexUtils.toHexString(checkHmac));
            DebugLog.infoLog("PCKey", "=== regular: decrypt_data_with_password::encrypted_data = " + HexUtils.toHexString(encryptedData));
        }
        try {
            // 3. decrypting data
            SecretKeySpec secretKey = new SecretKeySpec(kek, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] decryptedData = cipher.doFinal(encryptedData);

            if(decryptedData == null)
                return result;

            // Calculating Hmac
            byte[] calculatedHmac = hmacSha256(kek, decryptedData);
            if(calculatedHmac == null)
                return result;

            if (DebugLog.debugEnabled)
                DebugLog.infoLog("PCKey", "=== regular: decrypt_data_with_password::calculated hmac = "+ HexUtils.toHexString(calculatedHmac));

            // A wrong password or salt yields a different key, so this comparison fails and null
            // is returned instead of meaningless bytes.
            if(!Arrays.equals(checkHmac, calculatedHmac))
                return result;

            result = unpad(decryptedData);
        } catch (Exception e){
            e.printStackTrace();
        }

        return result;
    }

    private static byte[] deriveKeyPbkdf2(String password, byte[] salt, int iterations){
        byte[] passwordBytes;
        try {
            // UTF-8 keeps the derived key the same across devices; the fallback uses the platform
            // default charset.
            passwordBytes = password.getBytes("UTF-8");
        } catch (Exception e){
            passwordBytes = password.getBytes();
        }
        PKCS5S2ParametersGenerator pkcs5S2ParametersGenerator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        pkcs5S2ParametersGenerator.init(passwordBytes, salt, iterations);
        // 256 bits gives a 32-byte key, which selects AES-256 and also serves as the HMAC key.
        KeyParameter keyParameter = (KeyParameter) pkcs5S2ParametersGenerator.generateDerivedParameters(256);
        return keyParameter.getKey();
    }

    public static String hmacToString(byte[] key, byte[] message, Integer digits) {
        if (key == null)
            return null;
        DebugLog.infoLog("Cipher", "=== regular: TLV data: " + HexUtils.toHexString(message));
        byte[] hash = null;
        try {
            hash = hmacSha256(key, message);
            DebugLog.infoLog("Cipher", "=== regular: HMACMessage: " + HexUtils.toHex(hash, true));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hash == null)
            return null;
        // The accepted digits values are null, 0, 64 and 6 through 10; anything else returns null.
        // null, 0 and 64 yield the full 64-character hex of the 32-byte MAC.
        if (digits != null && !(digits == 0 || digits == 64 || digits >= 6 && digits <= 10))
            return null;
        return digits == null || digits == 0 || digits == 64 ? HexUtils.toHexString(hash) : truncateDigest(hash, digits);
    }

    private static String truncateDigest(byte[] digestMessage, int digits) {
        DebugLog.infoLog("Cipher", "=== regular: Starting truncate...");
        DebugLog.infoLog("Cipher", "=== D: " + digits);
        // Integer division happens before BigDecimal, so D = floor(digits/3)*2: 6, 7 and 8 give 4,
        // and 9 and 10 give 6. The setScale call changes nothing. D would fall to 1 only for
        // digits below 3, which hmacToString never passes.
        BigDecimal hex = new BigDecimal((digits / 3)*2).setScale(0, RoundingMode.DOWN);
        int D = (int) hex.longValue();
        if (D == 0)
            D = 1;
        DebugLog.infoLog("Cipher", "=== Dhex: " + D);
        int L = digestMessage.length;
        DebugLog.infoLog("Cipher", "=== L: " + L);
        // L/D is also integer division, so a 32-byte digest gives BS 8 for D=4 and 5 for D=6.
        int BS = (int) new BigDecimal(L/D).setScale(0, RoundingMode.UP).longValue();
        DebugLog.infoLog("Cipher", "=== BL: " + BS);
        byte[] HDhex = new byte[D];
        // Each output byte XORs one run of BS consecutive digest bytes. With D=4 all 32 bytes fold
        // into 4; with D=6 bytes 0 to 29 fold into 6.
        for (int i = 0; i < D; ++i) {
            HDhex[i] = digestMessage[i * BS];
            for (int j = 1; j < BS; ++j) {
                HDhex[i] ^= digestMessage[i * BS + j];
            }
        }
        return DynamicTruncator.truncate(HDhex, digits, true);
    }

    protected static byte[] hmacSha256(byte[] key, byte[] message) {
        byte[] result = null;
        String algo = "HmacSHA256";
        try {
            // "SC" names the SpongyCastle JCA provider, which must already be registered.
            // Otherwise getInstance throws and null is returned, as for any other failure.
            Mac mac = Mac.getInstance(algo, "SC");
            SecretKeySpec keySpec = new SecretKeySpec(key, algo);
            mac.init(keySpec);
            result = mac.doFinal(message);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static String sha256Base64(byte[] messageBytes) {
        String result = null;
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(messageBytes);
            byte[] digest = sha256.digest();
            // Base64.DEFAULT wraps its output and ends it with a newline, so the 32-byte digest
            // becomes 44 characters plus a line break. A null result means hashing failed.
            result = Base64.encodeToString(digest, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return result;
    }

}
