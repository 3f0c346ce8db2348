/*
 * Abstract stored key that keeps identifiers, encrypted key material, a public key, a bitfield of
 * options and per-code-type expiration intervals, and turns them into time-bucketed codes and
 * signatures. Key data enters through importFromQRValue, importFromXML or parse, and leaves
 * through getJson. A password then unlocks it through combineKey, submitPassword or the
 * updatePassword variants, which call the abstract import methods of a subclass. Handles derived
 * by calculateHandle must be set, through hasValidHandle or hasValidSignHandle, before the
 * calculate and generate methods run, because those methods pass the stored handle fields to
 * generateHMAC or generateSignature.
 */
package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class PCKey implements Serializable {
    private static final long serialVersionUID = 325432598344979011L;

    private String keyId;
    private String keyName;
    private byte[] encryptedKeyValue;
    private byte[] encryptedPrivateKey;
    private byte[] publicKey;
    private PayControl.TypeSystem type;
    private String userId;
    private String systemId;
    private String onlineConfirmURL;
    private String interactionExternalURL;
    private String expirationDate;
    private String encrypting_algorithm;
    private boolean isFingerPrintSet;
    private String registeredPushToken;
    private String registeredMFMSecurityToken;
    private String uuid;
    private String checksumKeyValue;
    private String checksumPrivateKey;
    /**
     * Holds 0 once the key is usable, otherwise a PCError code: the constructor sets
     * KEY_NOT_INITIALIZED, and the second QR format sets KEY_NOT_COMPLETED until combineKey
     * succeeds.
     */
    private int isCompleted;
    /**
     * Bitfield read and written by the flag methods below: values 1, 2, 4, 8 and 16 are booleans,
     * bits 5 and 6 (values 32 and 64) hold the password policy, and 128 and 256 are booleans.
     */
    private int keyFlags;

    /**
     * A value of 0 means no handle yet: calculateHandle then derives one, and hasValidHandle and
     * hasValidSignHandle then try to set one.
     */
    private long handle_hmac;
    private long handle_auth;
    private long handle_ecdsa;

    /**
     * Each value is the divisor the calculate and generate methods apply to the date; types
     * missing from the map use 180.
     */
    private HashMap<PayControl.PCCodeType, Integer> intervals = new HashMap<>();

    protected static final Integer KEYFLAG_WITH_FINGERPINT = 1;
    protected static final Integer KEYFLAG_COLLECT_EVENTS = 2;
    protected static final Integer KEYFLAG_COLLECT_DEVICEINFO = 4;
    protected static final Integer KEYFLAG_COLLECT_SIMINFO = 8;
    protected static final Integer KEYFLAG_COLLECT_LOCATION = 16;
    /**
     * This is a bit position, not a mask: the policy takes bits 5 and 6, between COLLECT_LOCATION
     * (16) and DENY_STORE_WITH_OS_PROTECTION (128).
     */
    protected static final Integer KEYFLAG_PASS_POLICY_POS = 5;
    protected static final Integer KEYFLAG_DENY_STORE_WITH_OS_PROTECTION = 128;
    protected static final Integer KEYFLAG_DENY_RENEW_PUBKEY = 256;
    protected static final String AES_ECB_SHA256 = "AES_ECB_SHA256";

    /**
     * These bytes are appended to the derivation input in calculateHandle, so each key type of the
     * same key yields its own handle.
     */
    protected static final byte KEY_TYPE_HMAC           = 0x01;
    protected static final byte KEY_TYPE_AUTH           = 0x02;
    protected static final byte KEY_TYPE_ECDSA_PRIVATE  = 0x03;

    public static int MIN_PASSWORD_LEN = 6;

    /**
     * Auth codes always pass policy 0 here; only the confirmation and decline codes pass the
     * caller's policy.
     */
    protected abstract String generateHMAC(long handleHMAC, byte[] data, int policy);

    /**
     * Callers treat 0 from these methods as success and any other value as an error code.
     */
    protected abstract int importRawKeys(byte[] RawKeyValue);
    protected abstract int exportKeys(String password);
    protected abstract int exportECDSAKey(String password);
    protected abstract int importEncryptedKeys(byte[] encryptedKeyValue, String password);
    protected abstract int importEncryptedECDSAKey(byte[] encryptedPrivateKey, String password);
    protected abstract String generateSignature(long handleECDSA, byte[] data);

    public abstract int generateKeyPair();
    public abstract int clearKeyPair();

    /**
     * Only checks that a public key is present; it does not look at the private key or its handle.
     */
    public boolean hasKeyPair() {
       return getPublicKey() != null;
    }

    public abstract int freeHandle();

    /**
     * Sets both code types to 180, the same value getCodeExpirationInterval falls back to.
     */
    public PCKey() {
        isCompleted = PCError.PC_ERROR_KEY_NOT_INITIALIZED;
        setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH, 180);
        setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC, 180);
    }

    public String getKeyId() { return keyId; }
    protected void setKeyId(String keyId) { this.keyId = keyId; }

    public long getHandle_ecdsa() {return handle_ecdsa;}
    public long getHandle_auth() {return handle_auth;}
    public long getHandle_hmac() {return handle_hmac;}

    /**
     * Returns the stored value after h.a, whereas getRawExpirationDate returns the field
     * unchanged; isEmpty, calculateHandle, getJson and update all go through this processed form.
     */
    public String getExpirationDate() { return h.a(expirationDate);}
    String getRawExpirationDate() {
        return expirationDate;
    }

    public String getUserId() {
        return userId;
    }

    public String getKeyName() {
        return keyName;
    }

    public PayControl.TypeSystem getType() {
        return type;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getOnlineConfirmURL() {
        return onlineConfirmURL;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    public int isCompleted() {
        return isCompleted;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    /**
     * Unlike submitPassword, this passes the stored bytes to importEncryptedKeys without g.b and
     * without a checksum check, and it never imports the ECDSA key.
     */
    public int combineKey(String password) {
        int ret;
        if (password == null || password.length() == 0)
            return PCError.PC_ERROR_KEY_SECOND_PART_EMPTY;

        n.c("PCKey", "combineKey: " + b.b(getEncryptedKeyValue()));
        ret = importEncryptedKeys(getEncryptedKeyValue(), password);
        // Any nonzero import result is reported as SECOND_PART_INCORRECT, so the subclass's own
        // error code is discarded here.
        if (ret != 0)
            return PCError.PC_ERROR_KEY_SECOND_PART_INCORRECT;

        isCompleted = 0;

        return ret;
    }

    /**
     * Steps run in this order: empty-password check, checksum of the key value, checksum of the
     * private key, import of the key value, then the ECDSA import; the first failure ends the call
     * with exactly one error callback.
     */
    public void submitPassword(String password, PCSimpleCallback callback) {
        if (n.b) n.c("PCKey", "submitPassword");
        if (password == null || password.length() == 0) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_PASS_EMPTY));
            return;
        }

        // The checksum kept by saveChecksum is compared against the g.b output, not against the
        // stored field.
        byte[] keyValue = g.b(getEncryptedKeyValue());
        if (!validateCheckSum(getChecksumKeyValue(), keyValue)) {
            callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        byte[] privateKey = g.b(getEncryptedPrivateKey());
        if (!validateCheckSum(getChecksumPrivateKey(), privateKey)) {
            callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            return;
        }

        // ret2 starts at 0 so that a key without a private key skips the ECDSA step and still
        // succeeds.
        int ret1, ret2 = 0;
        ret1 = importEncryptedKeys(keyValue, password);
        if (ret1 != 0) {
            callback.error(new PCError(ret1));
            return;
        }

        // Tests the stored field rather than the g.b result when deciding whether an ECDSA key
        // exists.
        if (getEncryptedPrivateKey() != null && getEncryptedPrivateKey().length > 0) {
            ret2 = importEncryptedECDSAKey(privateKey, password);
            if (ret2 != 0) {
                callback.error(new PCError(ret2));
                return;
            }
        }

        // An empty checksum passes validateCheckSum, so a key that had none gets one recorded on
        // its first successful unlock.
        if (getChecksumKeyValue() == null || getChecksumKeyValue().isEmpty()) {
            saveChecksum();
        }
        callback.success();
    }

    /**
     * Only handle_hmac is tested for 0; the auth handle is assumed to be set together with it. New
     * handles are stored only if both pass j.a, so a failure leaves both fields at 0.
     */
    public boolean hasValidHandle() {
        boolean ret;
        if (getHandle_hmac() == 0) {
            long handle_hmac = calculateHandle(KEY_TYPE_HMAC);
            long handle_auth = calculateHandle(KEY_TYPE_AUTH);
            ret = j.a(handle_hmac, getType());
            ret = ret && j.a(handle_auth, getType());

            if (ret) {
                setHandle_hmac(handle_hmac);
                setHandle_auth(handle_auth);
            }
        } else {
            ret = j.a(getHandle_hmac(), getType());
            ret = ret && j.a(getHandle_auth(), getType());
        }
        return ret;
    }

    /**
     * Same pattern as hasValidHandle, for the ECDSA handle alone.
     */
    public boolean hasValidSignHandle() {
        boolean ret;
        if (getHandle_ecdsa() == 0) {
            long handle_ecdsa = calculateHandle(KEY_TYPE_ECDSA_PRIVATE);
            ret = j.a(handle_ecdsa, getType());
            if (ret) {
                setHandle_ecdsa(handle_ecdsa);
            }
        } else {
            ret = j.a(getHandle_ecdsa(), getType());
        }
        return ret;
    }

    /**
     * Returns the first nonzero code: key info checks, then PC_ERROR_KEY_HANDLE_INVALID, then the
     * result of u.a.
     */
    public int store(String keyName, String password) {
        n.c("PCKey", "   --- store: keyName = " + keyName);
        int ret = checkKeyInfo(keyName, password, false);

        if (0 != ret) {
            return ret;
        }

        n.c("PCKey", "   Key to store has been checked successfully");
        if (!hasValidHandle()) {
            return PCError.PC_ERROR_KEY_HANDLE_INVALID;
        } else {
            n.c("PCKey", "   handle verified successfully");
        }
        ret = u.a(this, keyName, password);
        n.c("PCKey", "   stored with result" + ret);
        return ret;
    }

    /**
     * Goes ahead only when no valid handle exists, and the handle test runs after the name checks,
     * so PC_ERROR_KEY_HANDLE_VALID replaces any name error already in ret.
     */
    public int store(String keyName) {
        n.c("PCKey", "   --- store: keyName = " + keyName);
        int ret = 0;

        if (keyName == null || keyName.length() == 0) {
            ret = PCError.PC_ERROR_KEY_NAME_EMPTY;
        } else if (!isEmpty() && u.c(keyName)) {
            ret = PCError.PC_ERROR_KEY_NAME_EXISTS;
        }


        if (hasValidHandle()) {
            ret = PCError.PC_ERROR_KEY_HANDLE_VALID;
        }

        if (ret == 0) {
            ret = u.a(this, keyName);
        }


        return ret;
    }

    /**
     * Both error cases return early, so when the final branch is reached ret is still 0 and u.b
     * always runs.
     */
    public int rename(String newKeyName) {
        n.c("PCKey", "   --- rename: newKeyName = " + newKeyName);
        int ret = 0;

        if (newKeyName == null || newKeyName.length() == 0) {
            return PCError.PC_ERROR_KEY_NAME_EMPTY;
        } else if (!isEmpty() && u.c(newKeyName)) {
            return PCError.PC_ERROR_KEY_NAME_EXISTS;
        }


        if (ret == 0) {
            ret = u.b(this, newKeyName);
        }


        return ret;
    }

    /**
     * Verifies the old password through submitPassword, then in its success callback checks the
     * new one with isUpdate true, which accepts an empty or already used name. The caller receives
     * exactly one callback.
     */
    public void updatePassword(String keyId, String oldPassword, String password, PCSimpleCallback callback) {
        setKeyId(keyId);
        submitPassword(oldPassword, new PCSimpleCallback() {
            @Override
            public void error(PCError e) {
                callback.error(e);
            }

            @Override
            public void success() {
                // keyName here is the field of this key, not a parameter.
                int ret = checkKeyInfo(keyName, password, true);
                if (ret == 0) {
                    ret = u.c(PCKey.this, password);
                    if (ret == 0) {
                        // The handles are freed only after u.c reports success.
                        freeHandle();
                    }
                }
                if (ret == 0) {
                    callback.success();
                } else {
                    callback.error(new PCError(ret));
                }
            }
        });
    }

    /**
     * Skips the old-password check and instead requires the handles to be valid already, for
     * example after an earlier submitPassword.
     */
    public void updatePassword(String keyId, String password, PCSimpleCallback callback) {
        setKeyId(keyId);

        if (hasValidHandle()) {
            int ret = checkKeyInfo(keyName, password, true);
            if (ret == 0) {
                ret = u.c(PCKey.this, password);
                if (ret == 0) {
                    freeHandle();
                }
            }
            if (ret == 0) {
                callback.success();
            } else {
                callback.error(new PCError(ret));
            }
        } else {
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
        }

    }

    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    public String getRegisteredMFMSecurityToken() {
        return registeredMFMSecurityToken;
    }

    public int getCodeExpirationInterval(PayControl.PCCodeType type) {
        if (intervals.containsKey(type)) {
            return intervals.get(type);
        }
        return 180;
    }

    /**
     * No range check is made: a value of 0 makes every later calculate call that uses this type
     * throw ArithmeticException on the division.
     */
    public void setCodeExpirationInterval(PayControl.PCCodeType type, int val) {
        intervals.put(type, val);
    }

    protected void setHandle_ecdsa(long handle_ecdsa) {
        this.handle_ecdsa = handle_ecdsa;
    }

    protected void setHandle_auth(long handle_auth) {
        this.handle_auth = handle_auth;
    }

    protected void setHandle_hmac(long handle_hmac) {
        this.handle_hmac = handle_hmac;
    }

    protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    protected void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    protected void setEncryptedKeyValue(byte[] encryptedKeyValue) {
        this.encryptedKeyValue = encryptedKeyValue;
    }

    protected byte[] getEncryptedKeyValue() {
        return encryptedKeyValue;
    }

    protected void setPublicKey(byte[] pubKey) {
        this.publicKey = pubKey;
    }

    protected void setEncryptedPrivateKey(byte[] encryptedPrivateKey) {
        this.encryptedPrivateKey = encryptedPrivateKey;
    }

    protected byte[] getEncryptedPrivateKey() {
        return encryptedPrivateKey;
    }

    protected void setType(PayControl.TypeSystem type) {
        this.type = type;
    }

    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    protected int getKeyFlags() {
        return keyFlags;
    }

    /**
     * Unlike the single-bit setters further down, this setter and setFingerPrintSet also call
     * u.b(this) after changing the field.
     */
    protected void setKeyFlags(int keyFlags) {
        this.keyFlags = keyFlags;
        u.b(this);
    }

    protected boolean isFingerPrintSet() {
        return isFingerPrintSet;
    }

    protected void setFingerPrintSet(boolean fingerPrintSet) {
        isFingerPrintSet = fingerPrintSet;
        u.b(this);
    }

    protected void setOnlineConfirmURL(String onlineConfirmURL) {
        this.onlineConfirmURL = onlineConfirmURL;
    }

    protected void setInteractionExternalURL(String interactionExternalURL) {
        this.interactionExternalURL = interactionExternalURL;
    }

    /**
     * Every space, CR and LF is removed before parsing, so no whitespace-only text sits between
     * tags; such text would otherwise be matched against tagName, which keeps the last start tag
     * name and is never reset at end tags. Values therefore lose any inner spaces.
     */
    protected int importFromXML(String xml) {
        String tagName = "";
        XmlPullParser parser;
        boolean hasStoreValue = false, hasDenyRenewPubKey = false;

        try {
            parser = u.b(xml.trim()
                    .replaceAll(" ", "")
                    .replaceAll("\n", "")
                    .replaceAll("\r", "")
            );

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                switch (parser.getEventType()) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName();
                        break;
                    case XmlPullParser.TEXT:
                        if (tagName.equalsIgnoreCase("userId")) {
                            setUserId(parser.getText());
                        } else if (tagName.equalsIgnoreCase("expDate")) {
                            setExpirationDate(parser.getText());
                        } else if (tagName.equalsIgnoreCase("encryptedKey")) {
                            setEncryptedKeyValue(b.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("systemId")) {
                            setSystemId(parser.getText());
                        } else if (tagName.equalsIgnoreCase("withFingerPrint")) {
                            setWithFingerPrint(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceInfo")) {
                            setCollectDeviceInfo(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectEvent")) {
                            setCollectEvents(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceSIMInfo")) {
                            setCollectSIMInfo(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("collectDeviceLocation")) {
                            setCollectLocation(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("denyRenewPublicKey")) {
                            hasDenyRenewPubKey = true;
                            setDenyRenewPubKey(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("passPolicy")) {
                            setPasswordPolicy(ah.b(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("denyStoreWithOSProtection")) {
                            hasStoreValue = true;
                            setDenyStoreWithOSProtection(ah.a(parser.getText()));
                        } else if (tagName.equalsIgnoreCase("storeType")) {
                            // storeType "BKS", in any case, selects ordinal 0, and any other text
                            // selects ordinal 1.
                            setType(PayControl.TypeSystem.values()[parser.getText()
                                    .equalsIgnoreCase("BKS") ? 0 : 1]);
                        } else if (tagName.equalsIgnoreCase("onlineConfirmURL")) {
                            setOnlineConfirmURL(parser.getText());
                        } else if (tagName.equalsIgnoreCase("interactionExternalURL")) {
                            setInteractionExternalURL(parser.getText());
                        }
                        break;
                    default:
                        break;
                }
                parser.next();
            }

            // keyFlags can still carry bits from earlier data, so a boolean whose tag is missing
            // is cleared explicitly.
            if (!hasStoreValue) {
                setDenyStoreWithOSProtection(false);
            }
            if (!hasDenyRenewPubKey) {
                setDenyRenewPubKey(false);
            }
            // The checksums are taken before g.a rewrites both byte arrays; the XML never sets the
            // private key, so g.a receives whatever value that field already holds.
            saveChecksum();
            setEncryptedKeyValue(g.a(getEncryptedKeyValue()));
            setEncryptedPrivateKey(g.a(getEncryptedPrivateKey()));
            freeHandle();
            // A new uuid changes the input to calculateHandle, so any handles computed before this
            // import no longer match; freeHandle runs first.
            uuid = UUID.randomUUID().toString();
            isCompleted = 0;
        } catch (XmlPullParserException e) {
            return PCError.PC_ERROR_XML_PARSE_FAILED;
        } catch (IOException e) {
            return PCError.PC_ERROR_XML_PARSE_FAILED;
        }
        return 0;
    }

    protected int importFromQRValue(String qrValue) {
        // Splits on LF only, so CR characters stay on each element; trim removes them from every
        // element but index 0. Between 6 and 9 elements are accepted, and with 6 the flag and URL
        // fields are left unchanged.
        String[] qr = qrValue.split("\n");
        if (qr.length < 6 || qr.length > 9)
            return PCError.PC_ERROR_QR_INCORRECT;

        // The first line is not trimmed, so it must be exactly three digits.
        if (qr[0].matches("\\d{3}")) {
            // The digits are compared as integers, so leading zeros do not matter: "007" equals 7.
            if (Integer.valueOf(qr[0]).compareTo(Integer.valueOf(u.a)) == 0) {
                isCompleted = 0;
                parseQR(qr);
                // Line 4 holds the key material. In the u.a format it is imported directly, and a
                // failed import returns its code; in the u.b_2 format it is kept encrypted.
                return importRawKeys(b.b(qr[4].trim().toUpperCase()));
            } else if (Integer.valueOf(qr[0]).compareTo(Integer.valueOf(u.b_2)) == 0) {
                // This format leaves the key incomplete; combineKey later decrypts the stored
                // value with the second part and sets isCompleted to 0.
                isCompleted = PCError.PC_ERROR_KEY_NOT_COMPLETED;
                parseQR(qr);
                setEncryptedKeyValue(b.b(qr[4].trim().toUpperCase()));
                return 0;
            } else {
                return PCError.PC_ERROR_QR_INCORRECT;
            }
        }

        return PCError.PC_ERROR_QR_INCORRECT;
    }

    /**
     * Uses the processed expiration date and decides whether the duplicate-name lookups run.
     */
    protected boolean isEmpty() {
        return getExpirationDate() == null ||
                getUserId() == null;
    }

    protected String getEncrypting_algorithm() {
        return encrypting_algorithm;
    }

    protected void setEncrypting_algorithm(String encrypting_algorithm) {
        this.encrypting_algorithm = encrypting_algorithm;
    }

    // Returns the cached handle for the key type, or derives one from the key attributes.
    protected long calculateHandle(byte key_type) {
        // The handle is 0 unless the matching field is already set, and only then is one derived.
        long handle = 0;

        switch (key_type) {
            case KEY_TYPE_HMAC:
                handle = getHandle_hmac();
                break;
            case KEY_TYPE_AUTH:
                handle = getHandle_auth();
                break;
            case KEY_TYPE_ECDSA_PRIVATE:
                handle = getHandle_ecdsa();
                break;
        }

        if (handle == 0) {
            // Input is userId, processed expiration date, type ordinal, key_type in decimal and
            // uuid joined as text: HMAC adds "1" and AUTH adds "2". A null type throws
            // NullPointerException here.
            byte[] buf = j.a(getUserId() + getExpirationDate() + getType().ordinal() + key_type + getUUID());
            // String.hashCode gives an int, so derived handles lie in the 32-bit range, and a hash
            // of 0 would read as no handle.
            handle = b.b(buf).hashCode();
        }
        n.c("PCKey", "=== handle + " + handle);
        return handle;
    }

    protected String calculateAuthCodeForGetTransactionData(String transId, long date) {
        // Integer division groups nearby dates into one bucket: with interval 180, any date from
        // 900 to 1079 becomes 5, so the code stays the same within that window.
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.a(transId, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String calculateConfirmationCodeForDeclineTransaction(Transaction transaction, String keyId, String comment,
                                                                    long date, int policy) {
        // Decline codes use the HMAC interval and HMAC handle and pass the caller's policy, unlike
        // the auth codes.
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC);
        byte[] data = ae.a(transaction, keyId, comment, date);
        return generateHMAC(getHandle_hmac(), data, policy);
    }

    protected String calculateAuthCodeForFingerPrint(String uniqueId, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.a(this, uniqueId, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String calculateAuthCodeForPublicKey(String type, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.b(this, type, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String calculateAuthCodeForGetTransactions(String source, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.c(this, source, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String calculateAuthCodeForRegistrationDevice(String uniqueId, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.d(this, uniqueId, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    protected String generateConfirmationCode(Transaction transaction, String uniqueId,
                                                long date, int policy) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC);
        byte[] data = ae.a(transaction, uniqueId, date);

        return generateHMAC(getHandle_hmac(), data, policy);
    }

    /**
     * Builds the same data as generateConfirmationCode, with the HMAC interval, but signs it with
     * the ECDSA handle, which hasValidSignHandle must have set.
     */
    protected String generateSignature(Transaction transaction, String uniqueId, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC);
        byte[] data = ae.a(transaction, uniqueId, date);

        return generateSignature(getHandle_ecdsa(), data);
    }

    protected String calculateAuthCodeForRegPushSecurityToken(String token, long date) {
        date = date / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        byte[] data = ae.e(this, token, date);
        return generateHMAC(getHandle_auth(), data, 0);
    }

    /**
     * No date bucketing here: the bytes given are authenticated as they are.
     */
    protected String calculateAuthorization(byte[] transaction) {
        return generateHMAC(getHandle_auth(), transaction, 0);
    }

    /**
     * Both token setters call u.b(this) after the change.
     */
    protected void setRegisteredPushToken(String registeredPushToken) {
        this.registeredPushToken = registeredPushToken;

        u.b(this);
    }

    protected void setRegisteredMFMSecurityToken(String registeredMFMSecurityToken) {
        this.registeredMFMSecurityToken = registeredMFMSecurityToken;

        u.b(this);
    }

    public boolean isWithFingerPrint() {
        // Each flag getter masks keyFlags and compares with the flag value; the static twins do
        // the same for a flags value that is passed in.
        return (keyFlags & KEYFLAG_WITH_FINGERPINT) == KEYFLAG_WITH_FINGERPINT;
    }

    protected static boolean isWithFingerPrint(int keyFlags) {
        return (keyFlags & KEYFLAG_WITH_FINGERPINT) == KEYFLAG_WITH_FINGERPINT;
    }

    /**
     * These single-bit setters only change keyFlags in memory, so importFromXML and parse can call
     * them without triggering u.b.
     */
    protected void setWithFingerPrint(boolean withFingerPrint) {
        if (withFingerPrint){
            keyFlags |= KEYFLAG_WITH_FINGERPINT;
        }else{
            keyFlags &= ~KEYFLAG_WITH_FINGERPINT;
        }
    }

    public boolean isDenyRenewPubKey() {
        return (keyFlags & KEYFLAG_DENY_RENEW_PUBKEY) == KEYFLAG_DENY_RENEW_PUBKEY;
    }

    protected static boolean isDenyRenewPubKey(int keyFlags) {
        return (keyFlags & KEYFLAG_DENY_RENEW_PUBKEY) == KEYFLAG_DENY_RENEW_PUBKEY;
    }

    protected void setDenyRenewPubKey(boolean denyRenewPubKey) {
        if (denyRenewPubKey){
            keyFlags |= KEYFLAG_DENY_RENEW_PUBKEY;
        }else{
            keyFlags &= ~KEYFLAG_DENY_RENEW_PUBKEY;
        }
    }

    public boolean isCollectEvents() {
        return (keyFlags & KEYFLAG_COLLECT_EVENTS) == KEYFLAG_COLLECT_EVENTS;
    }

    protected static boolean isCollectEvents(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_EVENTS) == KEYFLAG_COLLECT_EVENTS;
    }

    protected void setCollectEvents(boolean collectEvents) {
        if (collectEvents){
            keyFlags |= KEYFLAG_COLLECT_EVENTS;
        }else{
            keyFlags &= ~KEYFLAG_COLLECT_EVENTS;
        }
    }

    public boolean isCollectDeviceInfo() {
        return (keyFlags & KEYFLAG_COLLECT_DEVICEINFO) == KEYFLAG_COLLECT_DEVICEINFO;
    }

    protected static boolean isCollectDeviceInfo(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_DEVICEINFO) == KEYFLAG_COLLECT_DEVICEINFO;
    }

    protected void setCollectDeviceInfo(boolean collectDeviceInfo) {
        if (collectDeviceInfo) {
            keyFlags |= KEYFLAG_COLLECT_DEVICEINFO;
        } else {
            keyFlags &= ~KEYFLAG_COLLECT_DEVICEINFO;
        }
    }

    public boolean isCollectSIMInfo() {
        return (keyFlags & KEYFLAG_COLLECT_SIMINFO) == KEYFLAG_COLLECT_SIMINFO;
    }

    protected static boolean isCollectSIMInfo(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_SIMINFO) == KEYFLAG_COLLECT_SIMINFO;
    }

    protected void setCollectSIMInfo(boolean collectSIMInfo) {
        if (collectSIMInfo) {
            keyFlags |= KEYFLAG_COLLECT_SIMINFO;
        } else {
            keyFlags &= ~KEYFLAG_COLLECT_SIMINFO;
        }
    }

    public boolean isCollectLocation() {
        return (keyFlags & KEYFLAG_COLLECT_LOCATION) == KEYFLAG_COLLECT_LOCATION;
    }

    protected static boolean isCollectLocation(int keyFlags) {
        return (keyFlags & KEYFLAG_COLLECT_LOCATION) == KEYFLAG_COLLECT_LOCATION;
    }

    protected void setCollectLocation(boolean collectLocation) {
        if (collectLocation) {
            keyFlags |= KEYFLAG_COLLECT_LOCATION;
        } else {
            keyFlags &= ~KEYFLAG_COLLECT_LOCATION;
        }
    }

    public int getPasswordPolicy() {
        // Mask is 32 | 64 = 96; for keyFlags 69, 69 & 96 = 64, and shifting right by 5 gives
        // policy 2.
        int mask =  1 << KEYFLAG_PASS_POLICY_POS | 1 << (KEYFLAG_PASS_POLICY_POS  + 1);
        return (keyFlags & mask) >> KEYFLAG_PASS_POLICY_POS;
    }

    protected static int getPasswordPolicy(int keyFlags) {
        int mask =  1 << KEYFLAG_PASS_POLICY_POS | 1 << (KEYFLAG_PASS_POLICY_POS  + 1);
        return (keyFlags & mask) >> KEYFLAG_PASS_POLICY_POS;
    }

    /**
     * Both policy bits are cleared first, so a new value fully replaces the old one. passType must
     * be 0 to 3: a value of 4 shifted by 5 is 128, which sets DENY_STORE_WITH_OS_PROTECTION.
     */
    protected void setPasswordPolicy(int passType) {
        keyFlags &= ~(1 << KEYFLAG_PASS_POLICY_POS);
        keyFlags &= ~(1 << (KEYFLAG_PASS_POLICY_POS  + 1));

        keyFlags |= passType << KEYFLAG_PASS_POLICY_POS;
    }

    public boolean isDenyStoreWithOSProtection() {
        return  (keyFlags & KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) == KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
    }

    protected static boolean isDenyStoreWithOSProtection(int keyFlags) {
        return  (keyFlags & KEYFLAG_DENY_STORE_WITH_OS_PROTECTION) == KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
    }

    protected void setDenyStoreWithOSProtection(boolean denyStoreWithOSProtection) {
        if (denyStoreWithOSProtection){
            keyFlags |= KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
        }else{
            keyFlags &= ~KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
        }
    }

    /**
     * Indexes 0 and 4 are skipped because importFromQRValue handles the version and the key
     * material itself; indexes beyond the array length are simply never visited.
     */
    private void parseQR(String[] qr) {
        for (int k = 0; k < qr.length; k++) {
            switch (k) {
                case 1:
                    setSystemId(qr[k].trim());
                    break;
                case 2:
                    setUserId(qr[k].trim());
                    break;
                case 3:
                    // The QR field is 1-based, so "1" selects ordinal 0; 0 or a value past the
                    // enum throws ArrayIndexOutOfBoundsException.
                    setType(PayControl.TypeSystem.values()[ah.b(qr[k].trim()) - 1]);
                    break;
                case 5:
                    setExpirationDate(qr[k].trim());
                    break;
                case 6:
                    // Goes through setKeyFlags, so u.b(this) runs here as well.
                    setKeyFlags(ah.b(qr[k].trim()));
                    break;
                case 7:
                    setOnlineConfirmURL(qr[k].trim());
                    break;
                case 8:
                    setInteractionExternalURL(qr[k].trim());
                    break;
            }
        }
        // A fresh uuid gives the imported key new derived handles, and freeHandle drops the ones
        // held before.
        uuid = UUID.randomUUID().toString();
        freeHandle();
    }

    private String getUUID() {
        return uuid;
    }

    protected String getChecksumKeyValue() {
        return checksumKeyValue;
    }

    protected String getChecksumPrivateKey() {
        return checksumPrivateKey;
    }


    /**
     * Both checksums come from the stored fields as they are when it runs; importFromXML calls it
     * before g.a, and submitPassword calls it only when no checksum exists.
     */
    protected void saveChecksum() {
        checksumKeyValue = w.b(getEncryptedKeyValue());
        checksumPrivateKey = w.b(getEncryptedPrivateKey());
    }

    protected boolean validateCheckSum(String checksum, byte[] data) {
        // A null or empty checksum accepts any data, so keys without recorded checksums pass;
        // otherwise hex case is ignored in the comparison.
        if (checksum == null || checksum.isEmpty())
            return true;

        String new_checksum = w.b(data);
        return  checksum.equalsIgnoreCase(new_checksum);
    }

    /**
     * Checks run in order (empty password, policy by t.a, name, duplicate name) and the first
     * failure is returned. isUpdate allows an empty or already used name, but a null name always
     * fails.
     */
    private int checkKeyInfo(String keyName, String password, boolean isUpdate) {
        if (password == null || password.length() == 0) {
            return PCError.PC_ERROR_KEY_PASS_EMPTY;
        }

        if (!t.a(password, getPasswordPolicy())) {
            return PCError.PC_ERROR_KEY_PASS_POLICY_MISSMATCH;
        }

        if (keyName == null || (keyName.length() == 0 && !isUpdate)) {
            return PCError.PC_ERROR_KEY_NAME_EMPTY;
        }

        if (!isEmpty()) {
            if (u.c(keyName) && !isUpdate) {
                return PCError.PC_ERROR_KEY_NAME_EXISTS;
            }
        }

        return 0;
    }

    /**
     * The type ordinal picks the subclass: q for Dss, s for any other type. Any exception is
     * printed and the key is returned as filled so far, or null if construction did not happen.
     */
    protected static PCKey parse(JSONObject jsonObject, boolean withKeys) {
        PCKey key = null;
        try {
            PayControl.TypeSystem type = PayControl.TypeSystem.values()[ah.b(jsonObject,"key_type_system")];
            key = type == PayControl.TypeSystem.Dss ? new q() : new s();
            key.isCompleted = 0;
            key.type = type;

            key.keyId = ah.a(jsonObject,"_id");

            key.expirationDate = ah.a(jsonObject,"date");
            key.userId = ah.a(jsonObject,"user_id");
            key.keyName = ah.a(jsonObject,"key_name");
            key.systemId = ah.a(jsonObject, "key_id_system");
            key.isFingerPrintSet = ah.b(jsonObject,"key_fingerprint_set") == 1;
            key.keyFlags = ah.c(jsonObject,"key_keys_flag");
            key.interactionExternalURL = ah.a(jsonObject,"key_url_is");
            key.onlineConfirmURL = ah.a(jsonObject,"key_url_online");
            key.encrypting_algorithm = ah.a(jsonObject,"encrypting_algorithm");
            key.registeredPushToken = ah.a(jsonObject,"key_devicetoken");
            key.registeredMFMSecurityToken = ah.a(jsonObject,"key_security_token");
            key.uuid = ah.a(jsonObject,"key_uuid");
            key.publicKey = b.b(ah.a(jsonObject,"public_key"));
            key.checksumKeyValue = ah.a(jsonObject,"key_checksum_key_value");
            key.checksumPrivateKey = ah.a(jsonObject,"key_checksum_private_key");

            // Key material is loaded only on request, although getJson always writes both fields.
            if (withKeys) {
                key.encryptedKeyValue = b.b(ah.a(jsonObject,"key_value"));
                key.encryptedPrivateKey = b.b(ah.a(jsonObject,"private_key"));
            }

            // A flags value of -1 marks a record without key_keys_flag data; flags are rebuilt
            // from key_fingerprint with both deny options off.
            if (key.keyFlags == -1) {
                int key_fingerprint = ah.b(jsonObject,"key_fingerprint");
                key.keyFlags = 0;
                key.setWithFingerPrint(key_fingerprint == 1);
                key.setDenyStoreWithOSProtection(false);
                key.setDenyRenewPubKey(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return key;
    }

    /**
     * Writes the processed expiration date while parse stores what it reads straight into the
     * field. A failing put is printed and the object is returned with the fields written so far.
     */
    protected JSONObject getJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", getKeyId());
            jsonObject.put("key_name", getKeyName());
            jsonObject.put("key_value", b.b(getEncryptedKeyValue()));
            jsonObject.put("user_id", getUserId());
            jsonObject.put("key_type_system", getType().ordinal());
            jsonObject.put("key_id_system", getSystemId());
            jsonObject.put("key_keys_flag", getKeyFlags());
            jsonObject.put("key_fingerprint_set", isFingerPrintSet() ? 1 : 0);
            jsonObject.put("key_url_online", getOnlineConfirmURL());
            jsonObject.put("key_url_is", getInteractionExternalURL());
            jsonObject.put("date", getExpirationDate());
            jsonObject.put("encrypting_algorithm", getEncrypting_algorithm());
            jsonObject.put("key_devicetoken", getRegisteredPushToken());
            jsonObject.put("key_security_token", getRegisteredMFMSecurityToken());
            jsonObject.put("key_uuid", getUUID());
            jsonObject.put("key_checksum_key_value", getChecksumKeyValue());
            jsonObject.put("key_checksum_private_key", getChecksumPrivateKey());
            jsonObject.put("public_key", b.b(getPublicKey()));
            jsonObject.put("private_key", b.b(getEncryptedPrivateKey()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Copies descriptive fields, uuid and checksums from newKey, but keeps keyId, the handles,
     * intervals and isCompleted; key material is copied only when withKeysValue is true.
     */
    protected void update(PCKey newKey, boolean withKeysValue) {
        type = newKey.getType();

        // Takes newKey's processed expiration date, so this field may differ from newKey's raw
        // value.
        expirationDate = newKey.getExpirationDate();
        userId = newKey.getUserId();
        keyName = newKey.getKeyName();
        systemId = newKey.getSystemId();
        keyFlags = newKey.getKeyFlags();
        isFingerPrintSet = newKey.isFingerPrintSet();
        interactionExternalURL = newKey.getInteractionExternalURL();
        onlineConfirmURL = newKey.getOnlineConfirmURL();
        encrypting_algorithm = newKey.getEncrypting_algorithm();
        registeredPushToken = newKey.getRegisteredPushToken();
        registeredMFMSecurityToken = newKey.getRegisteredMFMSecurityToken();
        publicKey = newKey.getPublicKey();
        uuid = newKey.getUUID();
        checksumKeyValue = newKey.getChecksumKeyValue();
        checksumPrivateKey = newKey.getChecksumPrivateKey();

        if (withKeysValue) {
            encryptedKeyValue = newKey.getEncryptedKeyValue();
            encryptedPrivateKey = newKey.getEncryptedPrivateKey();
        }
    }
}
