/*
 * Holds the descriptive data of one key as a serializable value, filled either through the full
 * constructor or by parse from a JSON object. The setters are protected, so code outside the
 * package and subclasses can only read the fields through getters. parse maps JSON field names
 * onto the fields through CommonUtils helpers. getExpirationDate passes the stored date through
 * KeyRepository.formatDate instead of returning it as stored.
 */
package com.altatro.paycontrol.sdk;

import java.io.Serializable;

import org.json.JSONObject;

import com.altatro.paycontrol.sdk.PayControl.TypeSystem;

public class KeyInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable; changing it makes older serialized data
     * fail to deserialize.
     */
    private static final long serialVersionUID = 364545698344979011L;

    private String keyID;
    private String userId;
    private String keyName;
    /**
     * Kept exactly as received and formatted only when read through the getter.
     */
    private String expirationDate;
    private String systemId;


    /**
     * Chosen by parse from the enum's ordinal position, not by name.
     */
    private TypeSystem type;
    private boolean withFingerPrint;
    private String onlineConfirmURL;
    private String interactionExternalURL;
    private String registeredPushToken;
    private String publicKey;

    public KeyInfo() {
    }

    public KeyInfo(String keyID, String userId, String keyName, String expirationDate, String systemId, TypeSystem type,
                   boolean withFingerPrint, String onlineConfirmURL, String interactionExternalURL,
                   String registeredPushToken, String publicKey) {
        super();
        this.keyID = keyID;
        this.userId = userId;
        this.keyName = keyName;
        this.expirationDate = expirationDate;
        this.systemId = systemId;
        this.type = type;
        this.withFingerPrint = withFingerPrint;
        this.onlineConfirmURL = onlineConfirmURL;
        this.interactionExternalURL = interactionExternalURL;
        this.registeredPushToken = registeredPushToken;
        this.publicKey = publicKey;
    }

    /**
     * Formats on every call and leaves the stored value unchanged.
     */
    public String getExpirationDate () {
        return KeyRepository.formatDate(expirationDate);
    }

    protected void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getKeyID() {
        return keyID;
    }

    protected void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    public String getUserId() {
        return userId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    public String getKeyName() {
        return keyName;
    }

    protected void setKeyName(String keyName) {
        this.keyName = keyName;
    }


    public TypeSystem getType() {
        return type;
    }

    protected void setType(TypeSystem type) {
        this.type = type;
    }

    public String getSystemId() {
        return systemId;
    }
    protected void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public boolean isWithFingerPrint() {
        return withFingerPrint;
    }

    protected void setWithFingerPrint(boolean withFingerPrint) {
        this.withFingerPrint = withFingerPrint;
    }

    public String getOnlineConfirmURL() {
        return onlineConfirmURL;
    }

    protected void setOnlineConfirmURL(String onlineConfirmURL) {
        this.onlineConfirmURL = onlineConfirmURL;
    }

    public String getInteractionExternalURL() {
        return interactionExternalURL;
    }

    protected void setInteractionExternalURL(String interactionExternalURL) {
        this.interactionExternalURL = interactionExternalURL;
    }

    public String getRegisteredPushToken() {
        return registeredPushToken;
    }

    protected void setRegisteredPushToken(String registeredPushToken) {
        this.registeredPushToken = registeredPushToken;
    }


    public String getPublicKey() {
        return publicKey;
    }

    protected void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * key is created before any field is read, so the method returns an object even when parsing
     * throws. Because setType runs first, a failure there leaves every other field at its default
     * value.
     */
    protected static KeyInfo parse(JSONObject keyInfo) {

        KeyInfo key = null;
        try
        {
            key = new KeyInfo();

            // Indexes TypeSystem.values() by ordinal, so reordering the enum constants silently
            // remaps stored data. An index that is negative or at least the number of constants
            // throws ArrayIndexOutOfBoundsException, which the catch below absorbs.
            key.setType(TypeSystem.values()[CommonUtils.getIntOrZero(keyInfo, "key_type_system")]);
            key.setKeyID(CommonUtils.getStringOrNull(keyInfo, "_id"));
            key.setExpirationDate(CommonUtils.getStringOrNull(keyInfo,"date"));

            key.setUserId(CommonUtils.getStringOrNull(keyInfo, "user_id"));
            key.setKeyName(CommonUtils.getStringOrNull(keyInfo,"key_name"));
            key.setSystemId(CommonUtils.getStringOrNull(keyInfo,"key_id_system"));
            // Only the exact value 1 counts as true. For example, 2 or any other non-zero number
            // yields false.
            key.setWithFingerPrint(CommonUtils.getIntOrZero(keyInfo,"key_fingerprint") == 1);
            key.setInteractionExternalURL(CommonUtils.getStringOrNull(keyInfo,"key_url_is"));
            key.setOnlineConfirmURL(CommonUtils.getStringOrNull(keyInfo, "key_url_online"));
            key.setRegisteredPushToken(CommonUtils.getStringOrNull(keyInfo, "key_devicetoken"));
            key.setPublicKey(CommonUtils.getStringOrNull(keyInfo, "public_key"));
        }
        catch (Exception e){
            // The error is only printed, so the caller cannot tell a partly filled object from a
            // complete one.
            e.printStackTrace();
        }

        return key;
    }

}
