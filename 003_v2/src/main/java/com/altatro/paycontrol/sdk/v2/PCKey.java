package com.altatro.paycontrol.sdk.v2;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.altatro.paycontrol.sdk.v2.utils.PCError;

public class PCKey implements Serializable
{

	private static final long serialVersionUID = 325432598344979011L;
	
	protected static int PASS_MIN_LENGTH = 4;
	private String keyId;
	private String userId;
	private String keyName;
	private String keyValue;
	private String expirationDate;
	private int isCompleted;
	private String handle;
	private PayControl payControl;
	
	public PCKey(PayControl payControl)
	{
		super();
		this.payControl = payControl;
		// Methods return -1 on success and an error code otherwise. A new key starts with
		// isCompleted set to 3.
		this.isCompleted = PCError.PC_ERROR_KEY_NOT_INIT;
	}
	
	/**
	 * @return the keyId
	 */
	public String getKeyId() 
	{
		return this.keyId;
	}

	/**
	 * @param keyId the keyId to set
	 */
	protected void setKeyId(String keyId) 
	{
		this.keyId = keyId;
	}

	/**
	 * @param handle the handle to set
	 */
	protected void setHandle(String handle) 
	{
		this.handle = handle;
	}

	/**
	 * @return the handle
	 */
	public String getHandle() 
	{
		if (this.handle == null)
		{
			this.handle = "";
		}
		
		return this.handle;
	}

	/**
	 * @return the expirationDate
	 */
	public String getExpirationDate() 
	{
		return KeysDBHelper.convertDate(this.expirationDate);
	}

	/**
	 * @param expirationDate the expirationDate to set
	 */
	protected void setExpirationDate(String expirationDate) 
	{
		this.expirationDate = expirationDate;
	}

	/**
	 * @return the userID
	 */
	public String getUserId() 
	{
		return this.userId;
	}

	/**
	 * @param userId the userId to set
	 */
	protected void setUserId(String userId) 
	{
		this.userId = userId;
	}

	/**
	 * @return the keyName
	 */
	public String getKeyName() 
	{
		return this.keyName;
	}

	/**
	 * @param name the keyName to set
	 */
	protected void setKeyName(String name) 
	{
		this.keyName = name;
	}

	/**
	 * @param keyValue the keyValue to set
	 */
	protected void setKeyValue(String keyValue) 
	{
		this.keyValue = keyValue;
	}

	/**
	 * @return the keyValue
	 */
	protected String getKeyValue() 
	{
		return this.keyValue;
	}
	
	
	private XmlPullParser prepareXpp(String xml) throws XmlPullParserException
	{
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(new StringReader(xml));
	
		return xpp;
	}

	public int importFromStorage(String keyID)
	{
		// The stored key value is not copied here. It is loaded only when a password is submitted.
		PCKey key = this.payControl.getSelectPCKey(keyID, false);
		
		if (key != null)
		{
			this.setExpirationDate(key.expirationDate);
			this.setKeyName(key.keyName);
			this.setUserId(key.userId);
			this.setKeyId(keyID);
			
			this.resetHandle();
		}
		else
		{
			return payControl.checkError().getType();
		}
		
		return PCError.PC_ERROR_OK;
	}
	
	public int importFromXML(String exportedKey)
	{
		try 
		{
			String tag = "";
			// Every space and line break is removed before parsing, including any inside element
			// text.
			exportedKey = exportedKey.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");
			
			XmlPullParser xpp = prepareXpp(exportedKey);
			
			while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) 
			{
				switch (xpp.getEventType())
				{
					case XmlPullParser.START_TAG:
						tag = xpp.getName();
						break;
						
					case XmlPullParser.TEXT:
						
						if (tag.equalsIgnoreCase("userId"))
						{
							this.setUserId(xpp.getText());
						}
						else if (tag.equalsIgnoreCase("expDate"))
						{
							this.setExpirationDate(xpp.getText());
						}
						else if (tag.equalsIgnoreCase("encryptedKey"))
						{
							this.setKeyValue(xpp.getText());
						}
						
						break;
					default:
						break;
				}
				
				xpp.next();
			}
			
			this.resetHandle();
		} 
		catch (XmlPullParserException e) 
		{
			return PCError.PC_ERROR_XML_NOT_PARSE;
		} 
		catch (IOException e) 
		{
			return PCError.PC_ERROR_XML_NOT_PARSE;
		}
		
		return PCError.PC_ERROR_OK;
	}
	
	/**
	 * <p>
	 * importFromQRValue - function which import key data from QRCode  
	 * </p>
	 * @param qrData - value from QRCode
	 */
	public int importFromQRValue(String qrData)
	{
		String[] lines = qrData.split("\\n");
	    
	    for(int i=0; i<lines.length; i++)
	    {
	      lines[i] = lines[i].replaceAll("\\r", "");
	    }
	    
	    // Needs exactly four lines with a three-digit code on the first. Any other shape
	    // returns 0.
	    if (lines.length == 4 && lines[0].matches("\\d{3}"))
	    {
	      // Code 101 with an 80-character key is a complete key. Code 102 with a 40-character key
	      // is one half and leaves isCompleted at 19 until combineKey runs.
	      if (Integer.valueOf(lines[0]).compareTo(Integer.valueOf(101)) == 0 && lines[2].length() == 80)
	      {
	        this.isCompleted = PCError.PC_ERROR_OK;
	        this.userId = lines[1];
	        this.keyValue = lines[2].toUpperCase();
	        this.expirationDate = lines[3];
	        
	        this.resetHandle();
	      }
	      else if (Integer.valueOf(lines[0]).compareTo(Integer.valueOf(102)) == 0 && lines[2].length() == 40)
	      {
	        this.isCompleted = PCError.PC_ERROR_KEY_IS_NOT_FULL;
	        this.userId = lines[1];
	        this.keyValue = lines[2].toUpperCase();
	        this.expirationDate = lines[3];
	        
	        this.resetHandle();
	      }
	      else
	      {
	        return PCError.PC_ERROR_QR_INCORRECT;
	      }
	    }
	    else
	    {
	      return PCError.PC_ERROR_QR_INCORRECT;
	    }
	    
	    return PCError.PC_ERROR_OK;
	}
	
	/**
	 * @return the isCompleted
	 */
	public int isCompleted() 
	{
		return this.isCompleted;
	}
	
	/**
	 * <p>
	 * combineKey - this function combine Key 
	 * </p>
	 * @param keyPart
	 */
	public int combineKey(String keyPart)
	{
		String secondKeyPart = null;
		
		if (keyPart == null || keyPart.length() == 0)
		{
			return PCError.PC_ERROR_KEY_SECOND_PART_EMPTY;
		}
		else
		{		
			secondKeyPart = PCKey.getFirstPartKey(keyPart);
			if (secondKeyPart == null)
			{
				return PCError.PC_ERROR_KEY_SECOND_PART_INCORRECT;
			}
			else
			{
				// Interleaves the two 40-character halves in 20-character blocks: other[0..20) +
				// own[0..20) + other[20..40) + own[20..40), giving 80 characters, the same length
				// a code 101 QR key has. The held key value must be non-null and at least 20
				// characters long.
				setKeyValue(secondKeyPart.substring(0, 20) +
						     getKeyValue().substring(0, 20) +
						     secondKeyPart.substring(20) +
						     getKeyValue().substring(20));
				this.isCompleted = PCError.PC_ERROR_OK;
			}
		}
		
		return PCError.PC_ERROR_OK;
	}
	
	/**
	 * <p>
	 * resetHandle - this function reset the Handle in the Key   
	 * </p>
	 */
	public int resetHandle()
	{
		// getHandle never returns null, so removeKey is also called with an empty handle.
		if (getHandle() != null)
		{
			payControl.removeKey(getHandle());
		}
		
		setHandle(null);
		
		return PCError.PC_ERROR_OK;
	}
	
	/**
	 * <p>
	 * getFirstPartKey - this function finds the last run of 20 hex byte pairs in the String
	 * </p>
	 * @param firstPart
	 * @return the 40 hex characters without separators, upper-cased, or null if none found
	 */
	private static String getFirstPartKey(String firstPart)
	{
		// Matches 20 groups of two hex digits, each optionally followed by ':', '|' or a space. A
		// match is up to 60 characters long, and 40 once the separators are removed.
		Pattern hexPattern = Pattern.compile("([A-Fa-f0-9]{2}[:| ]?){20}");
		Matcher matcher = hexPattern.matcher(firstPart);
		String res = "";
		
		// Only the last match is kept, so any earlier hex runs in the text are ignored.
		while(matcher.find())
		{
			 res = matcher.group();
		}
		
		if (res.length() > 0)
		{
			res = res.replaceAll("[:| ]","");
			res = res.toUpperCase();
		}
		else
		{
			res = null;
		}
		
		return res;
	}
	
	/**
	 * <p>
	 * submitPassword - this function validate correct use password
	 * </p>
	 * @param password
	 */
	public int submitPassword(String password)
	{
		if (password == null || password.length() == 0)
		{
			return PCError.PC_ERROR_KEY_PASS_EMPTY;
		}
		else if (getKeyId() != null && getKeyId().length() != 0)
		{
			if (!this.payControl.isPasswordCorrect(password, getKeyId()))
			{
				return PCError.PC_ERROR_KEY_PASS_INCORRECT;
			}
			else
			{
				// Loads the stored record again with the flag set so that its encrypted key value
				// is available. The decrypted key is registered with payControl under the computed
				// handle.
				String keyValue = this.payControl.getSelectPCKey(getKeyId(), true).getKeyValue();
				String decryptedKey = CipherHelper.decryptString(CipherHelper.getHashSHA256(password), keyValue);
				
				if (decryptedKey != null)
				{
					setHandle(calculateHandle());
					this.payControl.addKey(getHandle(), decryptedKey);
				}
				else
				{
					return PCError.PC_ERROR_KEY_PASS_INCORRECT;
				}

			}
		}
		else
		{
			// For a key that is not yet stored, decryption only checks the password. The key value
			// as held, not the decrypted text, is registered under the handle.
			String decryptedKey = CipherHelper.decryptString(CipherHelper.getHashSHA256(password), getKeyValue());
			
			if (decryptedKey != null)
			{
				setHandle(calculateHandle());
				this.payControl.addKey(getHandle(), getKeyValue());
			}
			else
			{
				return PCError.PC_ERROR_KEY_PASS_INCORRECT;
			}
		}
		
		return PCError.PC_ERROR_OK;
	}

	/**
	 * <p>
	 * hasValidHandle - this function validate handle
	 * </p>
	 */
	public boolean hasValidHandle()
	{	
		boolean hasValidHandle = false;
		
		if (getHandle().length() == 0)
		{
			String tempHandle = calculateHandle();
			
			hasValidHandle = payControl.hasValidHandle(tempHandle);
			if (hasValidHandle == true)
			{
				setHandle(tempHandle);
			}
		}
		else
		{
			hasValidHandle = payControl.hasValidHandle(getHandle());
		}
		
		return hasValidHandle; 
	}
	
	/**
	 * <p>
	 * store - this function saves the key
	 * </p>
	 * @param keyName 
	 * @param password
	 */
	public int store(String keyName, String password)
	{		
		if (getKeyValue() != null && getKeyValue().length() > 0)
		{
			// If the held value decrypts with this password, the decrypted form replaces it before
			// saving.
			String decripted = payControl.isPasswordCorrect(CipherHelper.getHashSHA256(password), getKeyValue());
			if (decripted != null)
			{
				setKeyValue(decripted);
			}
		}
				
		int result = checkKeyInfo(keyName, password, false);
		if (result == PCError.PC_ERROR_OK)
		{
			return payControl.saveKey(this, keyName, password);
		}
		
		return result;
	}

	/**
	 * <p>
	 * updatePassword - this function updates the password for key
	 * </p>
	 * @param keyId 
	 * @param oldPassword
	 * @param newPassword
	 */
	public int updatePassword(String keyId, String oldPassword , String newPassword)
	{		
		setKeyId(keyId);
        // The old password is checked and the key registered under its handle before the new
        // password is validated.
        int result = submitPassword(oldPassword);

        if (result == PCError.PC_ERROR_OK) 
        {
		    // With isPwdUpdate set, an empty name is accepted and name uniqueness is not checked.
		    result = checkKeyInfo(keyName, newPassword, true);
		    
		    if (result == PCError.PC_ERROR_OK) 
		    {
		    	result = payControl.updateKeyPassword(this, newPassword);
    			
		    	if (result == PCError.PC_ERROR_OK)
		    	{
		    	    // Drop the handle after the password was updated
		    	    resetHandle();
		    	}
		    }
        }
        
        return result;
	}
	
	/**
	 * <p>
	 * checkKeyInfo - this function checks the password and the key name (empty, too short, name already used)
	 * </p>
	 * @param keyName 
	 * @param keyPass
	 * @param isPwdUpdate
	 * @return PCError type
	 */
	private int checkKeyInfo(String keyName, String keyPass, boolean isPwdUpdate)
	{
		if (keyPass == null || keyPass.length() == 0) 
		{
			return PCError.PC_ERROR_KEY_PASS_EMPTY;
		} 
		else if (keyPass.length() < PASS_MIN_LENGTH) 
		{
			return PCError.PC_ERROR_KEY_PASS_LENGTH;
		} 
		else if (keyName == null || (keyName.length() == 0 && !isPwdUpdate)) 
		{
			return PCError.PC_ERROR_KEY_NAME_EMPTY;
		} 
		else 
		{
			//Check key name only when create the key
			if (!isEmpty() && payControl.isKeyNameExist(keyName) && !isPwdUpdate) 
			{
				return PCError.PC_ERROR_KEY_NAME_EXIST;
			}
			else
			{
				return PCError.PC_ERROR_OK;
			}
		}
	}
	
	/**
	 * <p>
	 * getHashedKey - this function gives the key encrypted using pass
	 * </p>
	 * @param pass
	 * @return Encrypted key, or null if the key is empty
	 */
	protected String getHashedKey(byte[] pass, String keyValue)
	{
		if(!isEmpty())
		{
			return CipherHelper.encryptString(pass, keyValue);
		}
		return null;
	}
	
	protected String getHashedKey(String pass)
	{
		String plainKey = this.keyValue;
		byte[] hash = CipherHelper.getHashSHA256(pass);		
		
		// With no key value in memory, this decrypts the stored record with the password. If that
		// fails, it uses the key registered under the current handle.
		if ((plainKey == null || plainKey.length() == 0) && getKeyId() != null && getKeyId().length() > 0)
		{
			String value = this.payControl.getSelectPCKey(getKeyId(), true).getKeyValue();
			plainKey = CipherHelper.decryptString(hash, value);
			
			if (plainKey == null)
			{
				plainKey = this.payControl.getKeyValueByHandle(getHandle());
			}
		}
		
		return plainKey == null ? null : getHashedKey(hash, plainKey);
	}
	
	/**
	 * <p>
	 * calculateHandle - handle is the hex SHA-256 of (userId + keyName + expirationDate)  
	 * </p>
	 * @return Handle 
	 */
	private String calculateHandle()
	{
		// The handle depends only on userId, keyName and the converted expiration date, so
		// hasValidHandle can recompute it when none is stored. Null fields are concatenated as
		// "null".
		return CipherHelper.bin2hex(CipherHelper.getHashSHA256(getUserId() + getKeyName()
				        + getExpirationDate()));
	}
	
	/**
	 * <p>
	 * isEmpty - this function checks the most important data from credentials
	 * </p>
	 * @return true if credentials are empty, false if not 
	 */
	protected boolean isEmpty()
	{
		// Only the expiration date and the user id decide emptiness. The key value is not checked.
		boolean isEmpty = false;
		
		if (getExpirationDate() == null)
		{
			isEmpty = true;
		}
		else if (getUserId() == null)
		{
			isEmpty = true;
		}
		
		return isEmpty;
	}
	
}
