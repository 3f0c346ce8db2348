/*
 * Holds one transaction to confirm and fills it from scanned QR text or from a JSON server answer.
 * The parse methods set fields through the setters and return a ScanResultEnum id instead of
 * throwing. A failure part way through keeps whatever was already set. The confirmation builders
 * read the payload through getDataForConfirmation, which joins the text and binary parts. Because
 * the class is Serializable, its fields make up its serialized form.
 */
package com.altatro.paycontrol.sdk;

import android.util.Base64;

import java.io.Serializable;

import org.json.JSONObject;

public class Transaction implements Serializable {
	private static final long serialVersionUID = 7654569059987611L;

	private int confirmationCodeLength;			//длина ПП
	private String systemId;					//идентификатор системы
	private String userId;						//идентификатор пользователя
	private String transactionId;				//идентификатор операции
	private PayControl.TypeConfirmation typeConfirmation;		//тип и режим операции
	private PayControl.TypeTransaction typeTransaction;		//тип данных операции
	private String transactionText;			//данные операции (текст)
	/**
	 * Base64 text, decoded only when the confirmation data is built.
	 */
	private String binaryData;

	/**
	 * Заполняет данные транзакции из результата сканирования qr-кода (без TLV)
	 * @param result результат сканирования qr-кода (текст)
	 */
	protected int parseFromQr(String result) {
		try {
			if (result != null && !result.isEmpty()) {
				String[] data = result.split("\n", 7);
				int size = data.length;
				for (int i = 0; i < size; i++) {
					switch (i) {
					case 1:
						setSystemId(data[i].trim());
						break;
					case 2:
						setUserId(data[i].trim());
						break;
					case 3:
						setTransactionId(data[i].trim());
						break;
					case 4:
						// The type number is 1-based, so "2" picks values()[1]. A value that
						// cannot be parsed gives -1, and index -2 throws. The method then returns
						// ERR_NO_DATA, with the earlier fields already set.
						setTypeConfirmation(PayControl.TypeConfirmation.values()[CommonUtils.parseIntSafe(data[i].trim()) - 1]);
						break;
					case 5:
						setConfirmationCodeLength(CommonUtils.parseIntSafe(data[i].trim()));
						break;
					default:
						break;
					}
				}
				// the last line carries the transaction text
				setTypeTransaction(PayControl.TypeTransaction.Text);
				// With fewer than 7 parts, the text is whatever line comes last. With 6 lines, for
				// example, it is also the code-length line.
				setTransactionText(data[size - 1]);

				return ScanResultEnum.ERR_OK.id;
			} else {
				return ScanResultEnum.ERR_NO_DATA.id;
			}
		} catch (Exception e) {
			return ScanResultEnum.ERR_NO_DATA.id;
		}
	}
	
	protected int parseFromJsonResponse(String result) {
		if (result != null && !result.isEmpty()) {
			try {
				// Set before parsing, so it stays OnlinePush even when parsing fails.
				setTypeConfirmation(PayControl.TypeConfirmation.OnlinePush);
				JSONObject jObject = NetworkProvider.parseJsonObject(result, "answer", "transaction_data");
				DebugLog.infoLog("Transaction", "parseFromJsonResponse::result = " + jObject);
				boolean isError = true;
				// parseIntSafe keeps only digits, so "6 digits" still gives 6.
				if (jObject.has("confirm_code_length") && !jObject.isNull("confirm_code_length")) {
					setConfirmationCodeLength(CommonUtils.parseIntSafe(jObject.getString("confirm_code_length")));
				}
				if (jObject.has("transaction_data") && !jObject.isNull("transaction_data")) {
					JSONObject tObject = jObject.getJSONObject("transaction_data");
					DebugLog.infoLog("Transaction", "parseFromJsonResponse::transaction:: = " + tObject);
					if (tObject.has("transaction_text") && !tObject.isNull("transaction_text")) {
						setTransactionText(tObject.getString("transaction_text"));
					}
					if (tObject.has("binary_data") && !tObject.isNull("binary_data")) {
						setBinaryData(tObject.getString("binary_data"));
					}
					isError = false;
				}

				// Success here needs a transaction_data object, whereas parseFromResponse reports
				// success for any valid JSON.
				return (isError ? ScanResultEnum.ERR_NO_DATA.id : ScanResultEnum.ERR_OK.id);
			} catch (Exception e) {}
		}

		return ScanResultEnum.ERR_NO_DATA.id;
	}

	protected int parseFromResponse(String result) {
		if (result != null && !result.isEmpty()) {
			try {
				setTypeConfirmation(PayControl.TypeConfirmation.OnlinePush);
				// Parses the whole string as the object itself, unlike parseFromJsonResponse,
				// which goes through NetworkProvider.
				JSONObject jObject = new JSONObject(result);
				DebugLog.infoLog("Transaction", "parseFromJsonResponse::result = " + jObject);
				if (jObject.has("confirm_code_length") && !jObject.isNull("confirm_code_length")) {
					setConfirmationCodeLength(CommonUtils.parseIntSafe(jObject.getString("confirm_code_length")));
				}
				if (jObject.has("transaction_data") && !jObject.isNull("transaction_data")) {
					JSONObject tObject = jObject.getJSONObject("transaction_data");
					DebugLog.infoLog("Transaction", "parseFromJsonResponse::transaction:: = " + tObject);
					if (tObject.has("transaction_text") && !tObject.isNull("transaction_text")) {
						setTransactionText(tObject.getString("transaction_text"));
					}
					if (tObject.has("binary_data") && !tObject.isNull("binary_data")) {
						setBinaryData(tObject.getString("binary_data"));
					}
				}

				// Returns ERR_OK even without transaction_data, as long as the JSON parses.
				return ScanResultEnum.ERR_OK.id;
			} catch (Exception e) {}
		}

		return ScanResultEnum.ERR_NO_DATA.id;
	}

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

	/**
	 * A missing type is set to Offline on first read and stored.
	 */
	public PayControl.TypeConfirmation getTypeConfirmation() {
		if (typeConfirmation == null) {
			typeConfirmation = PayControl.TypeConfirmation.Offline;
		}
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
	
	/**
	 * Returns the text as UTF-8 followed by the Base64-decoded binary data. Text "ab" with binary
	 * "AQI=" gives 61 62 01 02. When both are null the result is an empty array, not null.
	 */
	protected byte[] getDataForConfirmation() {
		DebugLog.infoLog("Transaction", "getDataForConfirmation: " + transactionText + ", binary: " + binaryData);
		byte[] tData = null;
		byte[] bData = null;
		if (transactionText != null) {
			try {
				// The named-charset call declares a checked exception; the fallback uses the
				// platform default charset.
				tData = transactionText.getBytes("UTF-8");
			} catch (Exception e) {
				tData = transactionText.getBytes();
			}
		}
		if (binaryData != null) {
			bData = Base64.decode(binaryData, Base64.DEFAULT);
		}
		byte[] resData = new byte[(tData == null ? 0 : tData.length) + (bData == null ? 0 : bData.length)];

		if (tData != null) {
			System.arraycopy(tData, 0, resData, 0, tData.length);
		}
		if (bData != null) {
			System.arraycopy(bData, 0, resData, (tData == null ? 0 : tData.length), bData.length);
		}

		return resData;
	}
	
	/**
	 * Appends the restricted data as UTF-8 after the base payload. When the restricted data is
	 * null, the result holds only the base bytes.
	 */
	protected byte[] getDataForConfirmation(String restrictedData) {
		byte[] tData = getDataForConfirmation();
		byte[] rData = null;

		if (restrictedData != null) {
			try {
				rData = restrictedData.getBytes("UTF-8");
			} catch (Exception e) {
				rData = restrictedData.getBytes();
			}
		}
		byte[] resData = new byte[tData.length + (rData == null ? 0 : rData.length)];

		System.arraycopy(tData, 0, resData, 0, tData.length);
		
		if (rData != null) {
			System.arraycopy(rData, 0, resData, tData.length, rData.length);
		}

		return resData;
	}

	protected void setTransactionText(String transactionText) {
		DebugLog.infoLog("Transaction", "setTransactionText::transactionText = " + transactionText);
		this.transactionText = transactionText;
	}

	public String getBinaryData() {
		return binaryData;
	}

	/**
	 * Null, or the text "null" in any case, is ignored and the previous value is kept, so this
	 * setter never clears a stored value.
	 */
	protected void setBinaryData(String binaryData) {
		DebugLog.infoLog("Transaction", "setBinaryData::binaryData = " + binaryData);
		if (binaryData != null && !binaryData.equalsIgnoreCase("null")) {
			this.binaryData = binaryData;
		}
	}
}
