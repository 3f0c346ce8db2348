/*
 * Holds one transaction awaiting confirmation and fills it from one of three inputs: a plain JSON
 * response, a JSON response first passed through NetworkProvider.a, or a newline-separated scanner
 * string. Each parser returns a ScanResultEnum id, ERR_OK or ERR_NO_DATA, and turns any exception
 * into ERR_NO_DATA. Both JSON parsers set the confirmation type to OnlinePush and pick the
 * transaction type from which of text and binary data are non-empty. The scanner parser sets Text
 * instead. After parsing, getDataForConfirmation builds the byte sequence to confirm: text bytes,
 * then decoded binary bytes, then optional salt bytes.
 */
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Data for apply ( decrypt or confirmation ) key operation 
 */
public class Transaction implements Serializable {

	private static final long serialVersionUID = 7654569059987611L;
	
	/**
	 * Stays 0 until a parser finds a code length.
	 */
	private int confirmationCodeLength;
	private String systemId; //!< string representation system identifier
	private String userId; //!< string representation user identifier for registered transaction 
	private String transactionId; //!< string representation unique transaction identifier 
	private PayControl.TypeConfirmation typeConfirmation; //!< type of interaction for confirmation transaction
	private PayControl.TypeTransaction typeTransaction;
	private String transactionText; //!< transaction data in text form
	private String binaryData; //!< transaction data in binary form	
	
	
    /**
     * Combined needs both text and binary non-empty, Binary needs only binary, and every other
     * case falls to Text, including both null or both empty.
     */
    private void checkingTypeTransaction() {
        if ((getBinaryData() != null) && (!getBinaryData().isEmpty()) && (getTransactionText() != null) && (!getTransactionText().isEmpty())) {
            setTypeTransaction(PayControl.TypeTransaction.Combined);
        } else
        if ((getBinaryData() != null) && (!getBinaryData().isEmpty())) {
            setTypeTransaction(PayControl.TypeTransaction.Binary);
        } else
            setTypeTransaction(PayControl.TypeTransaction.Text);
    }

	/**
	 * Parsing response from server
	 * @param jsonResponse
	 */
	protected int parseFromResponse(String jsonResponse) {
		
		int result = ScanResultEnum.ERR_NO_DATA.id;
		
		if ((jsonResponse == null) || (jsonResponse.isEmpty()))
			return result; 
		
		try {
	        JSONObject container;
	        // Set before the JSON is read, so OnlinePush stays even when parsing then fails.
	        setTypeConfirmation(PayControl.TypeConfirmation.OnlinePush);
	        container = new JSONObject(jsonResponse);
	        n.c("Transaction", "parseFromJsonResponse::result = " + container);
	        
	        if (container.has("confirm_code_length") && !container.isNull("confirm_code_length"))
	        	setConfirmationCodeLength(ah.b(container.getString("confirm_code_length")));
	        if (container.has("transaction_data") && !container.isNull("transaction_data")) {
	        	JSONObject transaction = container.getJSONObject("transaction_data");
	        	n.c("Transaction", "parseFromJsonResponse::transaction:: = " + transaction);
	        	
	    		if ((transaction.has("transaction_text")) && (!transaction.isNull("transaction_text")))
	    			setTransactionText(transaction.getString("transaction_text"));
	    		if ((transaction.has("binary_data")) && (!transaction.isNull("binary_data")))
	    			setBinaryData(transaction.getString("binary_data"));	         	        
	        }
            // Runs even when transaction_data is missing, so the type then reflects whatever text
            // or binary this object already held, or Text if none.
            checkingTypeTransaction();
	        // ERR_OK here does not require transaction_data; only a null, empty or unparseable
	        // response, or a bad field, yields ERR_NO_DATA.
	        result = ScanResultEnum.ERR_OK.id;
	        
		} catch (Exception e) {
			result = ScanResultEnum.ERR_NO_DATA.id;
		}		
		return result;
	}

	/**
	 * Parsing response from server
	 * @param jsonResponse
	 */
	protected int parseFromJsonResponse(String jsonResponse) {
		
		int result = ScanResultEnum.ERR_NO_DATA.id;
		
		if ((jsonResponse == null) || (jsonResponse.isEmpty()))
			return result;
		
		try {
	        JSONObject container;
	        setTypeConfirmation(PayControl.TypeConfirmation.OnlinePush);
	        container = NetworkProvider.a(jsonResponse, "answer", "transaction_data");
	        n.c("Transaction", "parseFromJsonResponse::result = " + container);
	        
	        boolean isOk = false;
	        
	        if (container.has("confirm_code_length") && !container.isNull("confirm_code_length"))
	        	setConfirmationCodeLength(ah.b(container.getString("confirm_code_length")));
	        if (container.has("transaction_data") && !container.isNull("transaction_data")) {
	        	JSONObject transaction = container.getJSONObject("transaction_data");
	        	n.c("Transaction", "parseFromJsonResponse::transaction:: = " + transaction);
	        	
	    		if ((transaction.has("transaction_text")) && (!transaction.isNull("transaction_text")))
	    			setTransactionText(transaction.getString("transaction_text"));
	    		if ((transaction.has("binary_data")) && (!transaction.isNull("binary_data")))
	    			setBinaryData(transaction.getString("binary_data"));	         	        
	    		isOk = true;
	        }
            checkingTypeTransaction();
	        // Unlike parseFromResponse, success here needs transaction_data to be present and not
	        // null.
	        result = isOk ? ScanResultEnum.ERR_OK.id : ScanResultEnum.ERR_NO_DATA.id;
	        
		} catch (Exception e) {
			result = ScanResultEnum.ERR_NO_DATA.id;
		}		
		return result;
	}
	
	/**
	 * Parse line which came from scanner and keep to fields.
	 * Lines: QR code id, system id, user id, transaction id,
	 * confirmation type (1-based), confirmation code length, transaction text.
	 * @param strQr - raw scanner data
	 * @return result code
	 */
	protected int parseFromQr(String strQr) {
		int result = ScanResultEnum.ERR_NO_DATA.id;
		
		if ((strQr == null) || (strQr.isEmpty()))
			return result;
		
		try {
			// The limit of 7 keeps any further newlines inside the seventh piece, so transaction
			// text may span lines: "q\nS\nU\nT\n1\n6\nA\nB" gives fields[6] = "A\nB". Index 0, the
			// QR code id, matches no case and is not stored.
			String [] fields = strQr.split("\n", 7);
			String temp;

			// fill fields
			for (int i=0 ; i<fields.length ; i++) {

				switch(i) {
				//System Id
				case 1:
					temp = fields[i].trim();
					setSystemId(temp);
					break;
					
				//User Id
				case 2:
					temp = fields[i].trim();
					setUserId(temp);
					break;

				//Transaction Id
				case 3:
					temp = fields[i].trim();
					setTransactionId(temp);
					break;

				//Confirmation type
				case 4:
					temp = fields[i].trim();
					// The scanned value is 1-based: "1" selects values()[0]. A value of 0 or past
					// the last constant throws, and the catch returns ERR_NO_DATA.
					setTypeConfirmation(PayControl.TypeConfirmation.values()[ah.b(temp)-1]);
					break;

				case 5:
					temp = fields[i].trim();
					setConfirmationCodeLength(ah.b(temp));
					break;
				}
			}

			// The type is fixed to Text whatever the scanned lines hold.
			setTypeTransaction(PayControl.TypeTransaction.Text);
			// last line is the text of transaction for confirmation
			setTransactionText(fields[fields.length-1]);
			// With fewer than seven lines the last field is still taken as text, so for five lines
			// fields[4] serves as both code length and text; the text is not trimmed.
			result = ScanResultEnum.ERR_OK.id;
		}
		catch(Exception ex) {
			result = ScanResultEnum.ERR_NO_DATA.id;
		}
		return result;
	}
	
	/**
	 * Get length of confirmation code
	 * @return confirmation code length
	 */
	public int getConfirmationCodeLength() {
		return confirmationCodeLength;
	}

	protected void setConfirmationCodeLength(int confirmationCodeLength) {
		this.confirmationCodeLength = confirmationCodeLength;
	}

	public String getSystemId() {
		return systemId;
	}

	protected void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getUserId() {
		return userId;
	}

	protected void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTransactionId() {
		return transactionId;
	}

	protected void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public PayControl.TypeConfirmation getTypeConfirmation() {
		// An unset type is reported and stored as Offline, so an object never given OnlinePush or
		// a scanned type reads as Offline.
		if (typeConfirmation == null)
			typeConfirmation = PayControl.TypeConfirmation.Offline;
		return typeConfirmation;
	}

	protected void setTypeConfirmation(PayControl.TypeConfirmation typeConfirmation) {
		this.typeConfirmation = typeConfirmation;
	}

	public PayControl.TypeTransaction getTypeTransaction() {
		return typeTransaction;
	}

	protected void setTypeTransaction(PayControl.TypeTransaction typeTransaction) {
		this.typeTransaction = typeTransaction;
	}

	public String getTransactionText() {
		return transactionText;
	}

    protected byte [] getDataForConfirmation() {
        n.c("Transaction", "getDataForConfirmation: " + transactionText + ", binary: " + binaryData);
        byte [] text = null;
        byte [] binary = null;
        // getBytes with a charset name declares a checked exception, so the catch falls back to
        // the platform default charset; null text contributes no bytes.
        try {
            if (transactionText != null)
                text = transactionText.getBytes("UTF-8");
        } catch (Exception e) {
            text = transactionText.getBytes();
        }

        // Binary data is expected in Base64; Base64.decode rejects bad input with an exception
        // that is not caught here.
        if (binaryData != null)
        	binary = Base64.decode(binaryData, Base64.DEFAULT);

        // Text bytes go first, then binary bytes right after them. Example: text "ab" (2 bytes)
        // and binary "AQID" (3 decoded bytes) give a 5-byte array, text at 0..1 and binary at
        // 2..4. With both null the array is empty.
        byte [] result = new byte[(text!=null ? text.length : 0)+(binary!=null ? binary.length : 0)];

        if (text != null)
        	System.arraycopy(text, 0, result, 0, text.length);
        if (binary != null)
        	System.arraycopy(binary, 0, result, (text!=null?text.length:0), binary.length);

        return result;
    }

    /**
     * Salt bytes are appended after the confirmation data; a null salt returns the same bytes as
     * the overload without salt.
     */
    protected byte [] getDataForConfirmation(String salt) {
        byte [] data = getDataForConfirmation();
        byte [] val = null;
        try {
            if (salt != null)
                val = salt.getBytes("UTF-8");
        } catch (Exception e) {
            val = salt.getBytes();
        }
        byte [] result = new byte[data.length + (val != null ? val.length : 0)];

        System.arraycopy(data, 0, result, 0, data.length);

        if (val != null)
            System.arraycopy(val, 0, result, data.length, val.length);

        return result;
    }

	protected void setTransactionText(String transactionText) {
		n.c("Transaction", "setTransactionText::transactionText = " + transactionText);
		this.transactionText = transactionText;
	}

	public String getBinaryData() {
		return binaryData;
	}

	protected void setBinaryData(String binaryData) {
		n.c("Transaction", "setBinaryData::binaryData = " + binaryData);
		// Null and the string "null" in any letter case are ignored and the earlier value is kept,
		// so binary data cannot be cleared through this setter.
		if ((binaryData != null) && (!binaryData.equalsIgnoreCase("null")))
			this.binaryData = binaryData;
	}		
}
