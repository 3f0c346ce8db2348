/*
 * Holds one key record and runs its lifecycle: import from a QR string or an XML export,
 * completion with a second-part password, unlocking with a password, storing, renaming and
 * password change, and building HMAC codes and signatures. Concrete subclasses supply the native
 * operations through the abstract methods, which work on numeric handles. Those handles are either
 * cached in fields or derived from the user id, expiry date, store type, a key-type byte and a
 * random UUID. Key blobs are kept wrapped by CipherProvider, and SHA-256 Base64 checksums of the
 * unwrapped bytes are checked before each password import. Records move to and from storage as
 * JSON through getJson, parse and update.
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
  /**
   * Native key handles; 0 means not yet resolved, and in that case calculateHandle derives a value
   * instead of returning the field.
   */
  private long handle_auth;
  private long handle_hmac;
  private String expirationDate;
  private String userId;
  private String keyName;
  private byte[] encryptedKeyValue;
  private byte[] publicKey;
  private byte[] encryptedPrivateKey;
  private PayControl.TypeSystem type;
  private String systemId;
  private boolean withFingerPrint;
  private String onlineConfirmURL;
  private String interactionExternalURL;
  /**
   * Completion state: 4 from the constructor, 0 after a full import, combineKey or loading a stored
   * key, 20 after a QR import that still needs combineKey.
   */
  private int isCompleted;
  private String encrypting_algorithm;
  private String registeredPushToken;
  /**
   * Validity interval per code type; each code method divides its timestamp by this value to get
   * the time step.
   */
  private HashMap<PayControl.PCCodeType, Integer> intervals = new HashMap<>();
  /**
   * Drawn fresh on each XML or QR import and stored with the record; it is mixed into derived
   * handles, so two imports with the same user and date get different handles.
   */
  private String uuid;
  private boolean isFingerPrintSet;
  private long handle_ecdsa;
  
  protected static final String AES_ECB_SHA256 = "AES_ECB_SHA256";
  
  /**
   * Key-type bytes passed to calculateHandle; they also enter the hashed string as the decimal
   * numbers 1, 2 and 3.
   */
  protected static final byte KEY_TYPE_HMAC  = 0x01;
  protected static final byte KEY_TYPE_AUTH        = 0x02;
  protected static final byte KEY_TYPE_ECDSA_PRIVATE = 0x03;
  
  
  protected abstract String generateHMAC(long handle, byte[] data, int codeLength);
  
  protected abstract String generateSignature(long handle, byte[] data);
  
  
  protected abstract int importEncryptedECDSAKey(byte[] privateKey, String password);
  
  
  protected abstract int importRawKeys(byte[] keys);
  
  
  protected abstract int importEncryptedKeys(byte[] keyValue, String password);
  
  
  protected abstract int exportECDSAKey(String password);
  
  
  protected abstract int exportKeys(String password);
  
  public abstract int generateKeyPair();
  
  public abstract int clearKeyPair();
  
  public abstract int freeHandle();
  
  public boolean hasKeyPair() {
    return getPublicKey() != null;
  }
  
  /**
   * Enforced by checkKeyInfo for store and updatePassword; for example, a 5-character password
   * gives PC_ERROR_KEY_PASS_LENGTH_INVALID.
   */
  static public int MIN_PASSWORD_LEN = 6;
  
  
  /**
   * Both code types start at INTERVAL_DEFAULT, so the time-step division in the code methods has a
   * divisor before any stored values are loaded.
   */
  public PCKey() {
    this.isCompleted = PCError.PC_ERROR_KEY_NOT_INITIALIZED;
    setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH, PayControl.INTERVAL_DEFAULT);
    setCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC, PayControl.INTERVAL_DEFAULT);
  }
  
  
  
  public String getKeyId() {
    return keyId;
  }

  protected void setKeyId(String keyId) {
    this.keyId = keyId;
  }

  public long getHandle_ecdsa() {
    return handle_ecdsa;
  }

  public long getHandle_auth() {
    return handle_auth;
  }
  
  public long getHandle_hmac() {
    return handle_hmac;
  }
  
  public String getExpirationDate() {
    return KeyRepository.formatDate(expirationDate);
  }
  /**
   * Unformatted value as imported; getJson and update use it, so stored dates round-trip without
   * going through formatDate.
   */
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
  
  public boolean isWithFingerPrint() {
    return withFingerPrint;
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
   * Completes a key from a second-part QR import by importing the bytes kept from the QR with the
   * password as the second part. An empty password and any nonzero import result each map to their
   * own error code. isCompleted changes only on success.
   */
  public int combineKey(String password) {
    if (password == null || password.length() == 0)
      return PCError.PC_ERROR_KEY_SECOND_PART_EMPTY;
    if (DebugLog.debugEnabled)
      DebugLog.infoLog("PCKey", "combineKey: " + HexUtils.toHexString(getEncryptedKeyValue()));
    
    // Unlike submitPassword, nothing is unwrapped here, because after a QR import the field holds
    // the QR bytes directly.
    int result = this.importEncryptedKeys(getEncryptedKeyValue(), password);
    if (result != 0)
      return PCError.PC_ERROR_KEY_SECOND_PART_INCORRECT;
    
    this.isCompleted = 0;
    return result;
  }
  
  /**
   * Unlocks a stored key. It unwraps both blobs, checks each against its stored checksum, and then
   * passes them with the password to the native imports. The callback is called exactly once:
   * error at the first failing step, or success at the end.
   */
  public void submitPassword(String password, final PCSimpleCallback callback) {
  
    if (DebugLog.debugEnabled) {
      DebugLog.infoLog("PCKey", "submitPassword");
    }
    if (password == null || password.length() == 0){
      callback.error(new PCError(PCError.PC_ERROR_KEY_PASS_EMPTY));
      return;
    }
    
    // The checksum covers the unwrapped bytes, so unwrapping comes first; a mismatch is reported
    // as a hardware decryption error, not as a wrong password.
    byte[] decryptedKeyValue = CipherProvider.decrypt(this.getEncryptedKeyValue());
    if (!validateCheckSum(getChecksumKeyValue(), decryptedKeyValue)) {
      callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
      return;
    }
    
    byte[] decryptedPrivateKey = CipherProvider.decrypt(this.getEncryptedPrivateKey());
    if (!validateCheckSum(getChecksumPrivateKey(), decryptedPrivateKey)) {
      callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
      return;
    }
  
  
    // A nonzero native result is passed to the callback unchanged, so the caller sees the import's
    // own error code.
    int result = this.importEncryptedKeys(decryptedKeyValue, password);
    if (result != 0) {
      callback.error(new PCError(result));
      return;
    }
    
    // The ECDSA import runs only when a private key blob exists; a key without one finishes after
    // the first import.
    if (this.getEncryptedPrivateKey() != null && this.getEncryptedPrivateKey().length > 0) {
      result = this.importEncryptedECDSAKey(decryptedPrivateKey, password);
      if (result != 0) {
        callback.error(new PCError(result));
        return;
      }
    }

    // Records stored without checksums get them here, after a successful password, so later
    // unlocks are verified.
    if (getChecksumKeyValue() == null || getChecksumKeyValue().isEmpty()) {
      checksumKeyValue = CryptoUtils.sha256Base64(decryptedKeyValue);
      checksumPrivateKey = CryptoUtils.sha256Base64(decryptedPrivateKey);
    }
    
    callback.success();
    
  }
  

  
  /**
   * Both the HMAC and the auth handle must be registered in HandleRegistry for this key's type.
   * When no HMAC handle is cached, both are derived and cached only if both are found, so a failed
   * probe leaves the fields at 0 for the next try.
   */
  public boolean hasValidHandle() {
    if (getHandle_hmac() == 0) {
      long hmacHandle = calculateHandle(KEY_TYPE_HMAC);
      long authHandle = calculateHandle(KEY_TYPE_AUTH);
      
      boolean result = HandleRegistry.hasHandle(hmacHandle, this.getType()) && HandleRegistry.hasHandle(authHandle, this.getType());
      if (result) {
        setHandle_hmac(hmacHandle);
        setHandle_auth(authHandle);
      }
      return result;
    } else {
      return HandleRegistry.hasHandle(getHandle_hmac(), this.getType()) && HandleRegistry.hasHandle(getHandle_auth(), this.getType());
    }
  }
  
  /**
   * Same probe-then-cache logic as hasValidHandle, for the ECDSA signing handle alone.
   */
  public boolean hasValidSignHandle() {
    if (getHandle_ecdsa() == 0) {
    
      long ecdsaHandle = calculateHandle(KEY_TYPE_ECDSA_PRIVATE);
      
      boolean result = HandleRegistry.hasHandle(ecdsaHandle, this.getType());
      if (result) {
        setHandle_ecdsa(ecdsaHandle);
      }
      return result;
    
    } else {
      return HandleRegistry.hasHandle(getHandle_ecdsa(), this.getType());
    }
  }

  
  
  /**
   * Saves a key whose native handles exist. Name and password are checked first, then the handles,
   * and PayControlHelper.saveKey does the write; its result code is returned.
   */
  public int store(String newKeyName, String password) {
    DebugLog.infoLog("PCKey", "   --- store: keyName = " + newKeyName);
  
    int result = checkKeyInfo(newKeyName, password, false);
    if (0 != result) {
      return result;
    }
    
    DebugLog.infoLog("PCKey", "   Key to store has been checked successfully");
  
    if (!hasValidHandle()) {
      return PCError.PC_ERROR_KEY_HANDLE_INVALID;
    }
    
    DebugLog.infoLog("PCKey", "   handle verified successfully");
    
    result = PayControlHelper.saveKey(this, newKeyName, password);
    DebugLog.infoLog("PCKey", "   stored with result" + result);
    return result;
    
  }
  
  
  /**
   * Inserts the record without a password, and only while the key has no valid handles. A valid
   * handle gives PC_ERROR_KEY_HANDLE_VALID, which replaces any name error found before it.
   */
  public int store(String keyName) {
    DebugLog.infoLog("PCKey", "   --- store: keyName = " + keyName);
    
    int result = 0;
    if (keyName == null || keyName.length() == 0) {
      result = PCError.PC_ERROR_KEY_NAME_EMPTY;
    } else if (!isEmpty() && PayControlHelper.keyNameExists(keyName)) {
      result = PCError.PC_ERROR_KEY_NAME_EXISTS;
    }
    if (hasValidHandle()) {
      result = PCError.PC_ERROR_KEY_HANDLE_VALID;
    }
    if (result == 0) {
      result = PayControlHelper.insertKey(this, keyName);
    }
    return result;
    
  }
  
  
  public int rename(String newKeyName) {
    DebugLog.infoLog("PCKey", "   --- rename: newKeyName = " + newKeyName);
    
    int result = 0;
    if (newKeyName == null || newKeyName.length() == 0) {
      result = PCError.PC_ERROR_KEY_NAME_EMPTY;
    } else if (!isEmpty() && PayControlHelper.keyNameExists(newKeyName)) {
      result = PCError.PC_ERROR_KEY_NAME_EXISTS;
    }
    
    if (result == 0) {
      result = PayControlHelper.renameKey(this, newKeyName);
    }
    return result;
    
  }
  
  
  
  /**
   * Re-encrypts a key under a new password. The current password first loads the handles through
   * submitPassword; the new password is then validated, and exportAndUpdateKey exports and writes
   * the key. freeHandle runs only after a successful update.
   */
  public void updatePassword(String keyId, String currentPassword, final String newPassword, final PCSimpleCallback callback) {
    this.setKeyId(keyId);
    this.submitPassword(currentPassword, new PCSimpleCallback() {
      @Override
      public void error(PCError error) {
        callback.error(error);
      }
  
      @Override
      public void success() {
  
        // With isUpdate true, checkKeyInfo skips the duplicate-name check, since the key keeps its
        // own name, and accepts an empty name; a null name still fails.
        int result = checkKeyInfo(PCKey.this.keyName,  newPassword, true);
        if (result == 0) {
          result = PayControlHelper.exportAndUpdateKey(PCKey.this, newPassword);
          if (result == 0) {
            freeHandle();
          }
          
        }
        if (result == 0)
          callback.success();
        else {
          callback.error(new PCError(result));
        }
      }
    });
    

  }
  
  /**
   * Variant for a key whose handles are already registered, so no current password is needed. The
   * callback is called synchronously, once; unregistered handles give PC_ERROR_KEY_HANDLE_INVALID.
   */
  public void updatePassword(String keyId, String newPassword, final PCSimpleCallback callback) {
    setKeyId(keyId);
    if (hasValidHandle()) {
      int result = checkKeyInfo(this.keyName, newPassword, true);
      if (result == 0) {
        result = PayControlHelper.exportAndUpdateKey(this, newPassword);
        if (result == 0) {
          freeHandle();
        }
      }
      if (result == 0)
        callback.success();
      else {
        callback.error(new PCError(result));
      }
      
    } else {
      callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
      
    }
  }
  
  public String getRegisteredPushToken() {
    return registeredPushToken;
  }
  
  
  /**
   * A code type with no entry falls back to INTERVAL_DEFAULT.
   */
  public int getCodeExpirationInterval(PayControl.PCCodeType codeType) {
    if (intervals.containsKey(codeType)) {
      return intervals.get(codeType);
    } else {
      return PayControl.INTERVAL_DEFAULT;
    }
    
  }
  
  public void setCodeExpirationInterval(PayControl.PCCodeType codeType, int interval) {
    intervals.put(codeType, interval);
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
    return this.encryptedKeyValue;
  }
  
  protected void setPublicKey(byte[] publicKey) {
    this.publicKey = publicKey;
  }
  
  protected void setEncryptedPrivateKey(byte[] privateKey) {
    this.encryptedPrivateKey = privateKey;
  }
  
  protected byte[] getEncryptedPrivateKey() {
    return this.encryptedPrivateKey;
  }
  
  protected void setType(PayControl.TypeSystem type) {
    this.type = type;
  }
  
  protected void setSystemId(String systemId) {
    this.systemId = systemId;
  }
  
  /**
   * Each call also persists the key through PayControlHelper.updateKey, including the calls made
   * while an import is being parsed.
   */
  protected void setWithFingerPrint(boolean withFingerPrint) {
    this.withFingerPrint = withFingerPrint;
    PayControlHelper.updateKey(this);
    
  }

  protected boolean isFingerPrintSet() {
    return isFingerPrintSet;
  }

  protected void setFingerPrintSet(boolean fingerPrintSet) {
    isFingerPrintSet = fingerPrintSet;

    PayControlHelper.deleteKey(this);
  }

  protected void setOnlineConfirmURL(String onlineConfirmURL) {
    this.onlineConfirmURL = onlineConfirmURL;
  }
  
  protected void setInteractionExternalURL(String interactionExternalURL) {
    this.interactionExternalURL = interactionExternalURL;
  }

  
  /**
   * Reads key fields from an XML export, assigning each text node by the name of the most recent
   * start tag. After parsing, it takes checksums of the raw bytes, wraps both blobs with
   * CipherProvider, draws a new UUID and marks the key complete. Any parse or read error returns
   * PC_ERROR_XML_PARSE_FAILED.
   */
  protected int importFromXML(String fileValue) {
    
    String tag = "";
    
    try {
    
      // All spaces and line breaks are removed, including those inside values: for example
      // "<userId> 12 34 </userId>" becomes "<userId>1234</userId>", and the user id reads 1234.
      String xml = fileValue.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
      XmlPullParser xpp = PayControlHelper.parseXml(xml);
      
      while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
        
        switch (xpp.getEventType()) {
          
          case XmlPullParser.START_TAG:
            // The tag name stays set past its end tag, so any text is matched to the last start
            // tag seen.
            tag = xpp.getName();
            break;
          
          case XmlPullParser.TEXT:
            // storeType "BKS", in any case, maps to TypeSystem ordinal 0; any other value maps to
            // ordinal 1.
            if (tag.equalsIgnoreCase("userId"))
              setUserId(xpp.getText());
            else if (tag.equalsIgnoreCase("expDate"))
              setExpirationDate(xpp.getText());
            else if (tag.equalsIgnoreCase("encryptedKey"))
              setEncryptedKeyValue(HexUtils.base64Decode(xpp.getText()));
            else if (tag.equalsIgnoreCase("systemId"))
              setSystemId(xpp.getText());
            else if (tag.equalsIgnoreCase("withFingerPrint"))
              setWithFingerPrint(CommonUtils.toBoolean(xpp.getText()));
            else if (tag.equalsIgnoreCase("storeType"))
              setType(PayControl.TypeSystem.values()[xpp.getText().equalsIgnoreCase("BKS") ? 0 : 1]);
            else if (tag.equalsIgnoreCase("onlineConfirmURL"))
              setOnlineConfirmURL(xpp.getText());
            else if (tag.equalsIgnoreCase("interactionExternalURL"))
              setInteractionExternalURL(xpp.getText());
            break;
          default:
            break;
        }
        xpp.next();
      }

      // Checksums are taken before wrapping, so they match what CipherProvider.decrypt returns in
      // submitPassword.
      saveChecksum();

      setEncryptedKeyValue(CipherProvider.encrypt(getEncryptedKeyValue()));
      setEncryptedPrivateKey(CipherProvider.encrypt(getEncryptedPrivateKey()));


      freeHandle();
  
      // A new UUID changes every derived handle, so this import does not reuse handles derived for
      // an earlier one.
      uuid = UUID.randomUUID().toString();

      isCompleted = 0;
      
      return 0;
    } catch (XmlPullParserException e) {
    
      return PCError.PC_ERROR_XML_PARSE_FAILED;
    } catch (IOException e) {
      return PCError.PC_ERROR_XML_PARSE_FAILED;
    }
    
  }
  
  
  /**
   * Parses a newline-separated QR payload of 6 to 9 lines whose first line is a three-digit type
   * code. That code selects either a regular import or a second-part import; any other code, a
   * non-digit first line or a line count outside 6 to 9 gives PC_ERROR_QR_INCORRECT. For example,
   * a 5-line payload fails before its type code is read.
   */
  protected int importFromQRValue(String qrValue) {
    
    String values[] = qrValue.split("\n");
    
    if (values.length < 6 || values.length > 9) {
      return PCError.PC_ERROR_QR_INCORRECT;
    }
    
    if (!values[0].matches("\\d{3}")) {
      return PCError.PC_ERROR_QR_INCORRECT;
    }
    
    
    if (Integer.valueOf(values[0]).compareTo(Integer.valueOf(PayControlHelper.typeCodeRegular)) == 0) {
      // A regular code imports the raw keys from hex line 4 at once, and the key counts as
      // complete; a failed import returns its code.
      isCompleted = 0;
      parseQR(values);
      return importRawKeys(HexUtils.fromHex(values[4].trim().toUpperCase()));
    }
    if (Integer.valueOf(values[0]).compareTo(Integer.valueOf(PayControlHelper.typeCodeSecond)) == 0) {
      isCompleted = PCError.PC_ERROR_KEY_NOT_COMPLETED;
      parseQR(values);
      setEncryptedKeyValue(HexUtils.fromHex(values[4].trim().toUpperCase()));
      return 0;
    }
    return PCError.PC_ERROR_QR_INCORRECT;
    
  }
  
  
  /**
   * A key counts as empty when the formatted expiry date or the user id is null; name-exists
   * checks are skipped for such keys.
   */
  protected boolean isEmpty() {
    if (getExpirationDate() == null) {
      return true;
    } else if (getUserId() == null) {
      return true;
    } else {
      return false;
    }
    
  }
  
  protected String getEncrypting_algorithm() {
    return encrypting_algorithm;
  }
  
  protected void setEncrypting_algorithm(String encrypting_algorithm) {
    this.encrypting_algorithm = encrypting_algorithm;
  }
  
  /**
   * Returns the cached handle for the key type if it is nonzero. Otherwise it derives one by
   * taking SHA-256 over userId, formatted expiry date, store-type ordinal, key-type number and
   * UUID, rendering it as hex, and widening that string's Java hashCode to long. A derived handle
   * therefore always lies in int range and stays the same while those fields stay the same.
   */
  protected long calculateHandle(byte keyType) {
    long handle = 0;
    switch (keyType) {
      case KEY_TYPE_AUTH:
        handle = getHandle_auth();
        break;
      case KEY_TYPE_HMAC:
        handle = getHandle_hmac();
        break;
      case KEY_TYPE_ECDSA_PRIVATE:
        handle = getHandle_ecdsa();
        break;
    }
    if (handle == 0) {
      handle = HexUtils.toHexString(HandleRegistry.sha256(getUserId() + getExpirationDate() + getType().ordinal() + keyType + getUUID())).hashCode();
    }
    DebugLog.infoLog("PCKey", "=== handle + " + handle);
    return handle;
  }
  
  /**
   * Integer division turns the timestamp into a time step: for example, fullTime 1000 with
   * interval 300 gives step 3, so any fullTime from 900 to 1199 produces the same code.
   */
  protected String calculateAuthCodeForGetTransactionData(String transactionId, long fullTime){
    return generateHMAC(getHandle_auth(), TlvEncoder.buildTransactionIdRequest(
      transactionId, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
  }
  
  /**
   * Confirmation and decline codes use the HMAC handle and HMAC interval; auth codes use the auth
   * handle, the auth interval and code length 0.
   */
  protected String calculateConfirmationCodeForDeclineTransaction(Transaction transaction, String fingerprint, String restrictedData, long fullTime, int codeLength){
    return generateHMAC(getHandle_hmac(), TlvEncoder.buildSignedConfirmationRequest(
      transaction, fingerprint, restrictedData, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC)), codeLength);
  }
  
  /**
   * These auth codes all follow the same pattern: the auth handle, the auth interval, code length
   * 0 and a different request encoding.
   */
  protected String calculateAuthCodeForFingerPrint(String fingerprint, long fullTime){
    return generateHMAC(getHandle_auth(), TlvEncoder.buildFingerprintRequest(
      this, fingerprint, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
  }
  
  protected String calculateAuthCodeForPublicKey(String publicKeyHex, long fullTime){
    return generateHMAC(getHandle_auth(), TlvEncoder.buildPublicKeyRequest(
      this, publicKeyHex, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
  }
  
  protected String calculateAuthCodeForGetTransactions(String statuses, long fullTime){
    return generateHMAC(getHandle_auth(), TlvEncoder.buildStatusRequest(
      this, statuses, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
  }
  
  protected String calculateAuthCodeForRegistrationDevice(String deviceId, long fullTime){
    return generateHMAC(getHandle_auth(), TlvEncoder.buildDeviceRequest(
      this, deviceId, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH)), 0);
  }
  
  
  protected String generateConfirmationCode(Transaction transaction, String fingerprint, long fullTime, int codeLength){
    return generateHMAC(getHandle_hmac(), TlvEncoder.buildConfirmationRequest(
      transaction, fingerprint, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC)), codeLength);
  }
  
  
  /**
   * For the same arguments, the signature covers the same request bytes as
   * generateConfirmationCode, time step included, but is made with the ECDSA handle.
   */
  protected String generateSignature(Transaction transaction, String fingerprint, long fullTime){
    return generateSignature(getHandle_ecdsa(), TlvEncoder.buildConfirmationRequest(
      transaction, fingerprint, fullTime / getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC)));
  }
  
  /**
   * Setting a token also calls PayControlHelper.invalidateKey for this key.
   */
  protected void setRegisteredPushToken(String pushToken) {
    registeredPushToken = pushToken;
    PayControlHelper.invalidateKey(this);
  }
  
  
  private void parseQR(String[] values) {
    
    for (int i = 0; i < values.length; i++) {
      switch (i) {
        case 1:
          setSystemId(values[i].trim());
          break;
        case 2:
          setUserId(values[i].trim());
          break;
        case 3:
          // The type is one-based: "1" selects ordinal 0 and "2" selects ordinal 1.
          setType(PayControl.TypeSystem.values()[CommonUtils.parseIntSafe(values[i].trim()) - 1]);
          break;
        case 5:
          setExpirationDate(values[i].trim());
          break;
        case 6:
          setWithFingerPrint(CommonUtils.parseIntSafe(values[i].trim()) == 1);
          break;
        case 7:
          setOnlineConfirmURL(values[i].trim());
          break;
        case 8:
          setInteractionExternalURL(values[i].trim());
          break;
        default:
          break;
      
      }
    }
    
    uuid = UUID.randomUUID().toString();
    freeHandle();
  }
  
  
  private String getUUID() {
    return uuid;
  }
  
  /**
   * The order of checks decides which error wins: empty password, short password, missing name,
   * then duplicate name. For example, an empty password together with an empty name gives
   * PC_ERROR_KEY_PASS_EMPTY.
   */
  private int checkKeyInfo(String keyName, String password, boolean isUpdate) {
    
    if (password == null || password.length() == 0){
      return PCError.PC_ERROR_KEY_PASS_EMPTY;
    }
    else if (password.length() < MIN_PASSWORD_LEN) {
      return PCError.PC_ERROR_KEY_PASS_LENGTH_INVALID;
    }
    
    if (keyName == null || (keyName.length() == 0 && !isUpdate))
      return PCError.PC_ERROR_KEY_NAME_EMPTY;
    
    if (!isEmpty() && PayControlHelper.keyNameExists(keyName) && !isUpdate) {
      return PCError.PC_ERROR_KEY_NAME_EXISTS;
    }
    return 0;
    
  }
  
  /**
   * Builds a DssKey for the Dss store type and an EcdsaKey for any other; a missing
   * key_type_system reads as 0. A loaded key counts as complete. Encrypted blobs are read only
   * when loadEncryptedValues is set, so other loads leave them null. An exception is printed, and
   * the partly filled key, or null if none was constructed yet, is returned.
   */
  static protected PCKey parse(JSONObject jsonObject, boolean loadEncryptedValues) {
  
    PCKey fromDB = null;
    try {
    
      PayControl.TypeSystem type = PayControl.TypeSystem.values()[CommonUtils.getIntOrZero(jsonObject, "key_type_system")];
    
      if (type == PayControl.TypeSystem.Dss) {
        fromDB = new DssKey();
      } else {
        fromDB = new EcdsaKey();
      }
    
      fromDB.isCompleted = 0;
      fromDB.type = type;
      fromDB.keyId = CommonUtils.getStringOrNull(jsonObject, "_id");
      fromDB.expirationDate = CommonUtils.getStringOrNull(jsonObject, "date");
      fromDB.userId = CommonUtils.getStringOrNull(jsonObject, "user_id");
      fromDB.keyName = CommonUtils.getStringOrNull(jsonObject, "key_name");
    
      fromDB.systemId = CommonUtils.getStringOrNull(jsonObject, "key_id_system");
      fromDB.withFingerPrint = CommonUtils.getIntOrZero(jsonObject, "key_fingerprint") == 1;
      fromDB.isFingerPrintSet = CommonUtils.getIntOrZero(jsonObject, "key_fingerprint_set") == 1;
      fromDB.interactionExternalURL = CommonUtils.getStringOrNull(jsonObject, "key_url_is");
      fromDB.onlineConfirmURL = CommonUtils.getStringOrNull(jsonObject, "key_url_online");
      fromDB.encrypting_algorithm = CommonUtils.getStringOrNull(jsonObject, "encrypting_algorithm");
      fromDB.registeredPushToken = CommonUtils.getStringOrNull(jsonObject, "key_devicetoken");
      fromDB.uuid = CommonUtils.getStringOrNull(jsonObject, "key_uuid");
      
      fromDB.publicKey =  HexUtils.fromHex(CommonUtils.getStringOrNull(jsonObject, "public_key"));
      fromDB.checksumKeyValue = CommonUtils.getStringOrNull(jsonObject, "key_checksum_key_value");
      fromDB.checksumPrivateKey = CommonUtils.getStringOrNull(jsonObject, "key_checksum_private_key");
      
      if (loadEncryptedValues) {
        fromDB.encryptedKeyValue = HexUtils.fromHex(CommonUtils.getStringOrNull(jsonObject, "key_value"));
        fromDB.encryptedPrivateKey = HexUtils.fromHex(CommonUtils.getStringOrNull(jsonObject, "private_key"));
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      
    }
    return fromDB;
  }
  
  
  /**
   * Field names here must match those read by parse; the expiry date is written raw and byte
   * fields are written as hex. An exception is printed, and the JSON built so far is returned.
   */
  protected JSONObject getJson() {
    JSONObject json = new JSONObject();
    try {
  
  
      json.put("_id", getKeyId());
      json.put("key_name", getKeyName());
      json.put("key_value", HexUtils.toHexString(getEncryptedKeyValue()));
      json.put("user_id", getUserId());
      json.put("key_type_system",getType().ordinal() );
      json.put("key_id_system", getSystemId());
      json.put("key_fingerprint", isWithFingerPrint() ? 1 : 0);
      json.put("key_fingerprint_set", isFingerPrintSet() ? 1 : 0);
      json.put("key_url_online", getOnlineConfirmURL() );
      json.put("key_url_is", getInteractionExternalURL());
      json.put("date", getRawExpirationDate());
      json.put("encrypting_algorithm", getEncrypting_algorithm());
      json.put("key_devicetoken", getRegisteredPushToken());
      json.put("key_uuid", getUUID());

      json.put("key_checksum_key_value", getChecksumKeyValue());
      json.put("key_checksum_private_key", getChecksumPrivateKey());

      json.put("public_key",HexUtils.toHexString(getPublicKey()));
      json.put("private_key", HexUtils.toHexString(getEncryptedPrivateKey()));

    } catch (Exception e) {
      e.printStackTrace();
    }
    return json;
  }
  
  
  /**
   * Copies every persisted field except keyId; handles, intervals and isCompleted are left as they
   * are. The encrypted blobs are copied only when fillEncrypted is set.
   */
  protected void update(PCKey fromDB, boolean fillEncrypted){
    
    type = fromDB.getType();
    expirationDate = fromDB.getRawExpirationDate();
    userId  = fromDB.getUserId();
    keyName  = fromDB.getKeyName();
    systemId  = fromDB.getSystemId();
    withFingerPrint  = fromDB.isWithFingerPrint();
    isFingerPrintSet = fromDB.isFingerPrintSet();
    interactionExternalURL  = fromDB.getInteractionExternalURL();
    onlineConfirmURL  = fromDB.getOnlineConfirmURL();
    encrypting_algorithm  = fromDB.getEncrypting_algorithm();
    registeredPushToken  = fromDB.getRegisteredPushToken();
    publicKey  = fromDB.getPublicKey();
    uuid = fromDB.getUUID();
    checksumKeyValue = fromDB.getChecksumKeyValue();
    checksumPrivateKey = fromDB.getChecksumPrivateKey();
    
    if (fillEncrypted) {
      encryptedKeyValue = fromDB.getEncryptedKeyValue();
      encryptedPrivateKey = fromDB.getEncryptedPrivateKey();
    }
    }

  protected String getChecksumKeyValue() {
    return checksumKeyValue;
  }

  protected String getChecksumPrivateKey() {
    return checksumPrivateKey;
  }

  private String checksumKeyValue;

  private String checksumPrivateKey;



  protected void saveChecksum() {
    this.checksumKeyValue = CryptoUtils.sha256Base64(this.getEncryptedKeyValue());
    this.checksumPrivateKey =  CryptoUtils.sha256Base64(this.getEncryptedPrivateKey());

  }

  /**
   * An absent or empty stored checksum accepts any value, so records saved without checksums still
   * unlock; the comparison ignores case.
   */
  protected boolean validateCheckSum(String checkSum, byte[] keyValue) {
    if (checkSum != null && !checkSum.isEmpty()) {

      String calculatedCS = CryptoUtils.sha256Base64(keyValue);

      return checkSum.equalsIgnoreCase(calculatedCS);
    } else {
      return true;
    }
  }





}
