package com.altatro.paycontrol.sdk.v2;

import java.io.Serializable;

/**
 * Contains all available information about stored key
 */

public class KeyInfo implements Serializable {

    private static final long serialVersionUID = 364545698344979011L;
    private String userId;
    private String keyName;
    private String expirationDate;
    private String keyID;

    public KeyInfo() {
    }

    public KeyInfo(String keyID, String userId, String keyName, String expirationDate) {
        this.keyID = keyID;
        this.userId = userId;
        this.keyName = keyName;
        this.expirationDate = expirationDate;
    }

    /**
     * Return the expiration date formatted as dd.MM.yyyy
     *
     * @return expiration date
     */
    public String getExpirationDate() {
        return KeysDBHelper.convertDate(expirationDate);
    }

    /**
     * @param  expirationDate the expiration date
     */
    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    /**
     * Set key id in DB
     *
     * @param keyID  id of the key
     */
    public void setKeyID(String keyID) {
        this.keyID = keyID;
    }

    /**
     * Return id of the key
     *
     * @return key id
     */
    public String getKeyID() {
        return keyID;
    }

    /**
     * Return id of the user
     *
     * @return user id
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @param  userId the id of the user
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Return name of the key
     *
     * @return key name
     */
    public String getKeyName() {
        return keyName;
    }

    /**
     * @param  name the name of the key
     */
    public void setKeyName(String name) {
        this.keyName = name;
    }
}
