package com.altatro.paycontrol.sdk;

import com.altatro.paycontrol.sdk.utils.PCError;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Contains information about registered key.
 */
public class KeyInfo implements Serializable {

	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 364545698344979011L;

	private String keyID;
	private String expirationDate;		/*!< expiration date */
	private String userId;				/*!< id user of this key */
	private String keyName;				/*!< display name of this key */
	private PayControl.TypeSystem type;			//!< type system for this key (use key)
	private String systemId; //!< unique identifier system
	private String publicKey;
	private int keyFlags;				/*!< flags of key */
	
	private String onlineConfirmURL; //!< URL used for online interaction
	private String interactionExternalURL; //!< URL used for external interaction
	private String registeredPushToken; //!< string, which used for push-notification, can be null;
    
	public KeyInfo() {
		
	}
	
	/**
	 * The argument order differs from the field order (expiration date comes before the system id,
	 * the public key comes last), so positional callers must match this signature.
	 */
	public KeyInfo(String keyID, String userId, String keyName, String expDate, String system, PayControl.TypeSystem tsystem,
			int flags, String url_online_confirm, String url_external, String push_token, String publicKey) {
		this.keyID = keyID;
		this.userId = userId;
		this.keyName = keyName;
		this.expirationDate = expDate;
		this.systemId = system;
		this.type = tsystem;
		
		keyFlags = flags;
		onlineConfirmURL = url_online_confirm;
		interactionExternalURL = url_external;
		registeredPushToken = push_token;
		this.publicKey = publicKey;
	}
	
	/**
	 * The stored value passes through h.a, so this getter need not return what setExpirationDate
	 * stored.
	 */
	public String getExpirationDate() {
		return h.a(expirationDate);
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

	public PayControl.TypeSystem getType() {
		return type;
	}

	protected void setType(PayControl.TypeSystem type) {
		this.type = type;
	}

	public String getSystemId() {
		return systemId;
	}

	protected void setSystemId(String systemId) {
		this.systemId = systemId;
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


	protected int getKeyFlags() {
		return keyFlags;
	}

	protected void setKeyFlags(int keyFlags) {
		this.keyFlags = keyFlags;
	}

    /**
     * Checking password for policy key
     * @param pwd string to check
     * @return error code (0 on success, 7 for empty password, 27 if policy check fails)
     */
    public int verifyPassword(String pwd) {
        // Null and empty input are rejected before the policy check, so t.a never sees an empty
        // password.
        if ((pwd == null) || (pwd.length() == 0)) {
            return PCError.PC_ERROR_KEY_PASS_EMPTY;
        }

        if (!t.a(pwd, getPasswordPolicy()))
            return PCError.PC_ERROR_KEY_PASS_POLICY_MISSMATCH;
        return 0;
    }

	// **********************************************************************
	// ********************* Key flags flags ********************************
	
	/**
	 * Finds out is this key require fingerprint for authentication.
	 * @return true if key require fingerprint for authentication, other way false.
	 */
	public boolean isWithFingerPrint() {
		// All public flag queries read the same keyFlags int through PCKey. Changing keyFlags
		// changes all of them at once.
		return PCKey.isWithFingerPrint(getKeyFlags());
	}

	/**
	 * Set fingerprint key property.
	 * @param flag true if key will require fingerprint for authentication otherwise false.
	 */
	private void setWithFingerPrint(boolean flag) {
		// Sets or clears only this one bit and leaves every other flag bit as it was.
		if (flag)
			keyFlags |= PCKey.KEYFLAG_WITH_FINGERPINT;
		else
			keyFlags &= ~PCKey.KEYFLAG_WITH_FINGERPINT;
	}

	/**
	 * Check if UpdatePublicKey is prohibited
	 * @return true is action is prohibited
	 */
	boolean isDenyRenewPubKey() {
		return PCKey.isDenyRenewPubKey(getKeyFlags());
	}

	private void setDenyRenewPubKey(boolean flag) {
		if (flag)
			keyFlags |= PCKey.KEYFLAG_DENY_RENEW_PUBKEY;
		else
			keyFlags &= ~PCKey.KEYFLAG_DENY_RENEW_PUBKEY;
	}

	/**
	 * Check if events should be collected when this key works
	 * @return true if should created events
	 */
	public boolean isCollectEvents() {
		return PCKey.isCollectEvents(getKeyFlags());
	}

	/**
	 * Check are device info should be added to confirmation request
	 * @return true if should added to confirmation request
	 */
	public boolean isCollectDeviceInfo() {
		return PCKey.isCollectDeviceInfo(getKeyFlags());
	}

	/**
	 * Check is SIM info should be added to confirmation request
	 * @return true if should added to confirmation
	 */
	public boolean isCollectSIMInfo() {
		return PCKey.isCollectSIMInfo(getKeyFlags());
	}

    /**
     * Check if device location should be collected
     * @return true if should be collected
     */
    public boolean isCollectLocation() {
        return PCKey.isCollectLocation(getKeyFlags());
    }

	/**
	 * Get password policy of this key
	 * @return password policy taken from key flags
	 */
	public int getPasswordPolicy() {
		return PCKey.getPasswordPolicy(getKeyFlags());
	}

    public boolean isDenyStoreWithOSProtection() {
        return PCKey.isDenyStoreWithOSProtection(getKeyFlags());
    }

    private void setDenyStoreWithOSProtection(boolean flag) {
        if (flag)
            keyFlags |= PCKey.KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
        else
            keyFlags &= ~PCKey.KEYFLAG_DENY_STORE_WITH_OS_PROTECTION;
    }

	// **********************************************************************
	// ******************* End  Key flags flags *****************************
	// **********************************************************************



	protected static KeyInfo parse(JSONObject json) {

		KeyInfo key = null;
		try {
			key = new KeyInfo();
			// The ordinal comes straight from JSON. An out-of-range index throws and is caught
			// below, so the caller still gets a non-null key with no fields filled.
			key.setType(PayControl.TypeSystem.values()[ah.b(json, "key_type_system")]);
			key.setKeyID(ah.a(json, "_id"));
			key.setExpirationDate(ah.a(json, "date"));
			key.setUserId(ah.a(json, "user_id"));
			key.setKeyName(ah.a(json, "key_name"));
			key.setSystemId(ah.a(json, "key_id_system"));
			key.setKeyFlags(ah.c(json, "key_keys_flag"));
			key.setInteractionExternalURL(ah.a(json, "key_url_is"));
			key.setOnlineConfirmURL(ah.a(json, "key_url_online"));
			key.setRegisteredPushToken(ah.a(json, "key_devicetoken"));
			key.setPublicKey(ah.a(json, "public_key"));

			// No flags stored: build them from the fingerprint field
			if (key.keyFlags == -1) {
				int gestureStatus = ah.b(json, "key_fingerprint");
				
				key.keyFlags = 0;
				key.setWithFingerPrint(gestureStatus == 1);
                key.setDenyStoreWithOSProtection(false);
                key.setDenyRenewPubKey(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		                            
		return key;
	}
}
