/*
 * Manages payment-confirmation keys and QR-coded transactions. Keys are stored in a database
 * through KeysDBHelper, and unlocked key values are cached in memory by handle. QR text and key
 * data go to the native "key_gen" library, which parses them and computes confirmation codes from
 * TotpClock time; SyncNowController corrects that clock over the network. A typical flow is
 * scanQR, then processQRScanResult, then getTransactionInfo, then calculateConfirmationCode. pause
 * and resume share a preferences flag with scanQR, so cached keys expire after 15 seconds away
 * unless the app only left to show the scanner.
 */
package com.altatro.paycontrol.sdk.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;

import com.altatro.paycontrol.sdk.v2.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCError;
import com.altatro.paycontrol.sdk.v2.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCFullTransactionInfoCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.v2.utils.PCTransactionInfoCallback;

import cz.msebera.android.httpclient.client.HttpClient;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class PayControl implements Serializable, SyncNowController.Presenter {

	private static final long serialVersionUID = 2447538136479757621L;
	
	private Context context;
	/**
	 * Preferences flag: true means normal lifecycle handling, false means the scanner activity was
	 * just launched.
	 */
	private static String APP_PAUSED = "app_pause";
	/**
	 * In-memory cache from key handle to SaveKey (key value plus timestamp), filled by addKey,
	 * pruned by resume and emptied by destroy.
	 */
	private HashMap<String, SaveKey> keys = new HashMap<String, SaveKey>();
	/**
	 * Digits requested from the native code generator; the result is also left-padded to six
	 * characters.
	 */
	protected static int CONFIRMATION_CODE_LENGTH = 6;
	/**
	 * saveKey refuses new keys once the stored count equals this value.
	 */
	public static int KEYS_MAX_COUNT = 64; 
	
	static {
		// Runs at class initialisation, so every native method below is bound before any instance
		// exists; a missing library fails here with UnsatisfiedLinkError.
		System.loadLibrary("key_gen");
	}
	
	// =========================
	// NATIVE PROCESSOR METHODS
	// =========================
		
	private native int processData(String data, int count);
	
	private native int addKeyData(String data, int isAddRemoveRequest);
	
	private native int calculateConfirmationCode(String data, int code_length, long gtmTime);
	
	private native String getLog();
	
	private native void initProcessor();
	
	private native void releaseProcessor();
	
	// ========================
	// END NATIVE METHODS
	// ========================
	
	private KeysDBHelper dbHelper;
	private TotpClock totpClock;
	@SuppressWarnings("deprecation")
	private HttpClient httpClient;
	private SyncNowController mController;
	/**
	 * Set by destroy so that late SyncNowController results are ignored.
	 */
	private boolean isFinish;
	
	public PayControl(Context context) {
		init(context);
	}
	
	@SuppressWarnings("deprecation")
	private void init(Context context) {
		// Sets the flag to true so that the first pause/resume pair uses normal expiry handling.
		isFinish = false;
		this.context = context;
		
		SharedPreferences preferences = this.context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
		preferences.edit().putBoolean(APP_PAUSED, true).commit();
		
		dbHelper = new KeysDBHelper(context);
		totpClock = new TotpClock(context);
		httpClient = HttpClientFactory.createHttpClient(context);
		// The HTTP client must exist before the time-sync controller, which gets network time
		// through it; attach registers this object to receive onStarted/onDone.
		this.mController = new SyncNowController(totpClock, new NetworkTimeProvider(httpClient));
		this.mController.attach(this);
		
		// The native processor is initialised last; destroy releases it.
		initProcessor();
	}
	
	public void destroy(){
		isFinish = true;
		
		if(dbHelper != null){
			dbHelper.close();
		}
		
		if(keys != null){
			keys.clear();
		}
		
		// Pairs with initProcessor in init; native methods should not be called after this.
		releaseProcessor();
	}

	public String getInternalLog(){
		return getLog();
	}
	
	public void resume(){
		SharedPreferences preferences = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
		// Flag true (normal return): drops every cached key whose pause timestamp is 15 seconds or
		// more old, using checkDate. Flag false (returning from the scanner): only resets the flag
		// and keeps the keys.
		if(preferences.getBoolean(APP_PAUSED, true)){
			try{
				// Iterates over a copy of the key set because removeKey changes the map during the
				// loop.
				Set<String> collectionKeys = new HashSet<String>(getKeys().keySet());
				for(String key: collectionKeys){
					SaveKey saveKey = getKeys().get(key);
					if(saveKey != null){
						if(!checkDate(saveKey)){
							removeKey(key);
						}						
					}
				}
			}catch(Exception e){}
		}else{
			preferences.edit().putBoolean(APP_PAUSED, true).commit();
		}
	}
	
	public void pause(){
		SharedPreferences preferences = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
		// With the flag true, stamps every cached key with the corrected clock time so that resume
		// can measure the time away; with the flag false (scanner launch) nothing is stamped.
		if(preferences.getBoolean(APP_PAUSED, true)){
			try{
				Set<String> collectionKeys = getKeys().keySet();
				for(String key: collectionKeys){
					SaveKey saveKey = getKeys().get(key);
					saveKey.setTime(totpClock.currentTimeMillis());
				}
			}catch(Exception e){}
		}
	}
	
	protected static void checkQrCode(String code, PCProcessQRScanResultCallback pcProcessQRScanResultCallback){
		// Splits on LF and strips CR, so both LF and CRLF text is accepted; the callback still
		// receives the original unsplit code.
		String codeAr[] = code.split("\\n");
		for(int i = 0; i < codeAr.length; i++){
			   codeAr[i] = codeAr[i].replaceAll("\\r", "");
			}
		// The three-digit regex runs before Integer.valueOf, so a non-numeric header can never
		// throw. A "103" header of any length is a transaction (isKey false).
		if(codeAr.length > 0 && codeAr[0].matches("\\d{3}") && Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(103)) == 0){
			pcProcessQRScanResultCallback.success(code, false);
		}else if(codeAr.length == 4 && codeAr[0].matches("\\d{3}")){
			// Four-line key payloads: header 101 needs an 80-character third line, 102 a
			// 40-character one; both report isKey true.
			if(Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(101)) == 0 && codeAr[2].length() == 80){
				pcProcessQRScanResultCallback.success(code, true);
			}else if(Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(102)) == 0 && codeAr[2].length() == 40){
				pcProcessQRScanResultCallback.success(code, true);
			}else{
				pcProcessQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
			}
		}else{
			pcProcessQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
		}
	}
	
	protected PCKey getSelectPCKey(String id, boolean isNeedKeyValue) {
		PCKey res = null;
		if(dbHelper != null){
			Cursor cur = dbHelper.getSelectedKey(id, isNeedKeyValue);
			// Reads only the first matching row. The key_value column is read only when requested,
			// and the cursor is closed whether or not a row was found.
			if(cur != null && cur.moveToFirst()){
				res = new PCKey(this);
				res.setExpirationDate(cur.getString(cur.getColumnIndex("date")));
				res.setUserId(cur.getString(cur.getColumnIndex("user_id")));
				res.setKeyName(cur.getString(cur.getColumnIndex("key_name")));
				if(isNeedKeyValue){
					res.setKeyValue(cur.getString(cur.getColumnIndex("key_value")));
				}
			}
			if(cur != null){
				cur.close();
			}
		}
		return res;
	}
	
	protected PCError checkError(){
		// Used after a failed lookup: an open database means the key was absent, otherwise the
		// database was never set up.
		if(dbHelper != null){
			return new PCError(PCError.PC_ERROR_KEY_NOT_FOUND);
		}else{
			return new PCError(PCError.PC_ERROR_DB_NOT_INIT);
		}
	}
	
	protected Cursor getAllKeys(){
		return  dbHelper == null ? null : dbHelper.getAllKeys();
	}
	
	protected boolean removeKeyById(String id){
		return  dbHelper == null ? false : dbHelper.deleteKey(id) > 0;
	}
	
	public boolean isEmpty(){
		return  dbHelper != null ? dbHelper.isEmpty() : true;
	}
	
	public int getKeysCount(){
		// Checking isEmpty first avoids calling getCount on the null cursor returned when there is
		// no dbHelper.
		if(isEmpty()){
			return 0;
		}
		Cursor cur = getAllKeys();
		int count = cur.getCount();
		cur.close();
		return count;
	}
	
	public void scanQR(String message, String localizationMsgs, Activity activity){
		SharedPreferences preferences = context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
		// Clears the flag before leaving for the scanner, so the pause/resume this causes neither
		// stamps nor expires cached keys.
		preferences.edit().putBoolean(APP_PAUSED, false).commit();
		Intent scanqrValueIntent = new Intent(activity, PCQRScannerActivity.class);
		scanqrValueIntent.putExtra("qr_text", message);
		scanqrValueIntent.putExtra("localizationMsgs", localizationMsgs);
		activity.startActivityForResult(scanqrValueIntent, PCQRScannerActivity.QR_CODE_REQUEST);
	}
	
	/**
	 * Meant for the host activity's onActivityResult. Only the scanner's request code with
	 * RESULT_OK yields success; a cancel and a foreign request code give distinct errors.
	 */
	public void processQRScanResult(int requestCode, int resultCode, Intent data, PCProcessQRScanResultCallback pcProcessQRScanResultCallback){
		if(requestCode == PCQRScannerActivity.QR_CODE_REQUEST){
			if(resultCode == Activity.RESULT_OK){
				String codeResult = data.getExtras().getString("qr_scan_result");
				boolean isKey = data.getBooleanExtra("qr_scan_key", false);
				pcProcessQRScanResultCallback.success(codeResult, isKey);
			}else{
				pcProcessQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_SCAN_CANCEL));
			}
		}else{
			pcProcessQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_SCAN_OTHER_REQUESTCODE));
		}
	}
	
	public void processQRScanResult(String codeResult, PCProcessQRScanResultCallback callback){
		checkQrCode(codeResult, callback);
	}
	
	public void listKeys(PCListKeysCallback pcListKeysCallback){
		Cursor cur = getAllKeys();
		KeyInfo[] arrKeys = null;
		if(cur != null){
			// The array is sized from the row count, so an empty table reaches success as a
			// zero-length array; only a missing database reports an error.
			arrKeys = new KeyInfo[cur.getCount()];
			int count = 0;
			if(cur.moveToFirst()){
				while (!cur.isAfterLast()) {
					KeyInfo key = new KeyInfo(cur.getString(cur.getColumnIndex("_id")), cur.getString(cur.getColumnIndex("user_id")), cur.getString(cur.getColumnIndex("key_name")), cur.getString(cur.getColumnIndex("date")));
					arrKeys[count] = key;
					count++;
					cur.moveToNext();
				}
			}
			cur.close();
			pcListKeysCallback.success(arrKeys);
		}else{
			pcListKeysCallback.error(new PCError(PCError.PC_ERROR_DB_NOT_INIT));
		}
	}
	
	public void exportKey(String keyID, PCExportKeyCallback pcExportKeyCallback){
		String resExport = "";
		PCKey key = getSelectPCKey(keyID, true);
		if(key == null){
			pcExportKeyCallback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
		}else{
			// Builds an XML block with an always-empty systemId and the key value exactly as
			// stored.
			resExport = ("<keyData>" + 
					"\n            <systemId>" +
					"</systemId>" + 
					"\n            <userId>" +
					key.getUserId() +
					"</userId>" + 
					"\n            <expDate>" +
					key.getExpirationDate() + 
					"</expDate>" + 
					"\n            <encryptedKey>" +
					key.getKeyValue() +
					"</encryptedKey>" +
					"\n</keyData>");
			pcExportKeyCallback.success(resExport);
		}
		
	}
	
	public void deleteKey(String keyID, PCSimpleCallback pcSimpleCallback){
		if(dbHelper != null){
			// Success only when the delete affected at least one row.
			if(removeKeyById(keyID)){
				pcSimpleCallback.success();
			}else{
				pcSimpleCallback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
			}
		}else{
			pcSimpleCallback.error(new PCError(PCError.PC_ERROR_DB_NOT_INIT));
		}
	}
	
	public String getFingerPrint(int count){
		int itemsCount = count;
		// Clamps the count to 0..64; for example, a count of 6 returns the last six characters of
		// the hex SHA-256 of the device build fields, and 0 returns an empty string.
		if(itemsCount < 0){
			itemsCount = 0;
		}else if(itemsCount > 64){
			itemsCount = 64;
		}
		String res = CipherHelper.bin2hex(CipherHelper.getHashSHA256(Build.BRAND + "/" + Build.DEVICE + "/" + Build.MODEL + "/" + Build.SERIAL + "/" + Build.HARDWARE));
		res = res.substring(res.length() - itemsCount);
		return res;
	}
	
	public void getTransactionInfo(String code, PCTransactionInfoCallback pcTransactionInfoCallback){
		boolean win = code.indexOf('\r') >= 0;   
		String delim = win ? "\r\n" : "\n";
		String codeAr[] = code.split("\\n");
		for(int i = 0; i < codeAr.length; i++){
		   codeAr[i] = codeAr[i].replaceAll("\\r", "");
		}
		
		// Text without a "103" header gets "103" and a blank line prepended, using the input's own
		// line break, so the native parser always sees a transaction header and a user line.
		if((codeAr.length > 0 && (!codeAr[0].matches("\\d{3}") || Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(103)) != 0)) || codeAr.length == 0){
			code = "103" + delim + " " + delim + code;
			codeAr = code.split("\\n");
			for(int i = 0; i < codeAr.length; i++){
				   codeAr[i] = codeAr[i].replaceAll("\\r", "");
			}
		}
		
		// The native result is checked only after the local parsing below, so parsing runs for
		// rejected input too.
		int resCode = processData(code, 0);
		String transactionText = "";
		String transactionSignature = "";
		int indexT = 0;
		// Searches backwards, excluding the header line, for the last line of at least 64 hex
		// characters (isNumeric); that line and the one before it form the signature.
		for(int i = codeAr.length - 1; i > 0; i--){
			if(codeAr[i].length() >= 64 && isNumeric(codeAr[i])){
				indexT = i;
				break;
			}
		}
		if(indexT != 0){
			transactionSignature = codeAr[indexT - 1] + "\r\n" + codeAr[indexT];
		}
		// Text lines run from index 2 up to the signature pair, leaving out one extra trailing
		// line when a URL follows the signature. Example: [103, user, a, b, s1, s2] gives
		// "a\r\nb\r\n"; [103, user, a, s1, s2, url] gives "a\r\n".
		for(int i  = 2; i < codeAr.length - ((indexT == codeAr.length - 2) ? 3 : 2); i++){
			transactionText += codeAr[i] + (i < codeAr.length - 2 ? "\r\n" : "");
		}
		if(resCode == ScanResultEnum.ERR_OK.getId()){
			pcTransactionInfoCallback.success(transactionText, transactionSignature);
		}else{
			pcTransactionInfoCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
		}
	}
	
	public void getFullTransactionInfo(String code, PCFullTransactionInfoCallback pcFullTransactionInfoCallback){
		boolean win = code.indexOf('\r') >= 0;   
		String delim = win ? "\r\n" : "\n";
		String codeAr[] = code.split("\\n");
		for(int i = 0; i < codeAr.length; i++){
		   codeAr[i] = codeAr[i].replaceAll("\\r", "");
		}
		
		if((codeAr.length > 0 && (!codeAr[0].matches("\\d{3}") || Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(103)) != 0)) || codeAr.length == 0){
			code = "103" + delim + " " + delim + code;
			codeAr = code.split("\\n");
			for(int i = 0; i < codeAr.length; i++){
				   codeAr[i] = codeAr[i].replaceAll("\\r", "");
			}
		}
		int resCode = processData(code, 0);
		String transactionText = "";
		String transactionSignature = "";
		String userId  = "";
		String signature = "";
		String finalURL = null;
		if(codeAr.length > 0){
			userId = codeAr[1];
		}
		int indexT = 0;
		for(int i = codeAr.length - 1; i > 0; i--){
			if(codeAr[i].length() >= 64 && isNumeric(codeAr[i])){
				indexT = i;
				break;
			}
		}
		if(indexT != 0){
			signature = codeAr[indexT - 1];
			transactionSignature = codeAr[indexT];
		}
		if(indexT == codeAr.length - 2){
			finalURL = codeAr[codeAr.length - 1];
			if(!finalURL.startsWith("http")){
				finalURL = "http://" + finalURL;
			}
		}
		for(int i  = 2; i < codeAr.length - ((indexT == codeAr.length - 2) ? 3 : 2); i++){
			transactionText += codeAr[i] + (i < codeAr.length - 2 ? "\r\n" : "");
		}
		if(resCode == ScanResultEnum.ERR_OK.getId()){
			pcFullTransactionInfoCallback.success(userId, transactionText, signature, transactionSignature, finalURL);
		}else{
			pcFullTransactionInfoCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
		}
	}
	
	public void calculateConfirmationCode(final PCKey key, String transactionData, final String fingerPrint, final PCCalculateConfirmationCodeCallback callback){
		if(key == null){
			callback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
		}else if(isValidDate(key.getExpirationDate())){
			checkTransactionInfo(transactionData, new PCSimpleCallback() {
				
				@Override
				public void success() {
					String fp = "";
					if(fingerPrint != null){
						fp = fingerPrint;
					}
					// The key value comes only from the in-memory cache, so a key that was never
					// added, or was expired by resume, gives PC_ERROR_KEY_ENTIRE_NOT_VALID.
					String keyValue = getKeyValueByHandle(key.getHandle());
					if(keyValue == null){
						callback.error(new PCError(PCError.PC_ERROR_KEY_ENTIRE_NOT_VALID));
					}else{
						int res = processData(getKeyEntire(key, keyValue), 0);
						if(res == ScanResultEnum.ERR_OK.getId()){
							try{
								LogSystem.e("PayControl", "calculateConfirmationCode::fingerprint = " + fp);
								LogSystem.e("PayControl", "calculateConfirmationCode::CONFIRMATION_CODE_LENGTH = " + CONFIRMATION_CODE_LENGTH);
								LogSystem.e("PayControl", "calculateConfirmationCode::Time = " + Utilities.millisToSeconds(totpClock.currentTimeMillis()));
								// The native call receives only the fingerprint, the length and
								// the time in seconds; the transaction and key reach the native
								// side through the two processData calls made just before it.
								int confirmationCode = calculateConfirmationCode(fp, CONFIRMATION_CODE_LENGTH, Utilities.millisToSeconds(totpClock.currentTimeMillis()));
								String cCode = "";
								if(cCode.length() < 6){
									// Left-pads with zeros to six digits; for example, 4213
									// becomes "004213".
									for(int i = 0; i < 6 - ("" + confirmationCode).length(); i++){
										cCode += "0";
									}
								}
								cCode += confirmationCode;
								LogSystem.e("PayControl", "calculateConfirmationCode::confirmationCode calculated");
								callback.success(cCode);
							}catch(Error e){
								callback.error(new PCError(PCError.PC_ERROR_SOME_ERROR));
							}
						}else{
							callback.error(new PCError(PCError.PC_ERROR_SOME_ERROR));
						}
					}
				}
				
				@Override
				public void error(PCError error) {
					callback.error(error);
				}
			});
		}else{
			callback.error(new PCError(2));
		}
	}
	
	/**
	 * Accepts an optional leading '-' followed by hexadecimal digits (0-9, a-f, A-F), not just
	 * decimal ones; an empty string or a lone "-" is rejected.
	 */
	private static boolean isNumeric(String cadena) {
		if (cadena.length() == 0 || (cadena.charAt(0) != '-' && Character.digit(cadena.charAt(0), 16) == -1))
			return false;
		if (cadena.length() == 1 && cadena.charAt(0) == '-')
			return false;
		for (int i = 1; i < cadena.length(); i++) {
			if (Character.digit(cadena.charAt(i), 16) == -1)
				return false;
		}
		return true;
	}
	
	private void checkTransactionInfo(String code, PCSimpleCallback callback){
		boolean win = code.indexOf('\r') >= 0;   
		String delim = win ? "\r\n" : "\n";
		// Removes one trailing line break so that the last split element is real data when the
		// signature search runs.
		if(code.endsWith(delim)){
			code = code.substring(0, code.length() - delim.length());
		}
		String codeAr[] = code.split("\\n");
		for(int i = 0; i < codeAr.length; i++){
		   codeAr[i] = codeAr[i].replaceAll("\\r", "");
		}
		int indexT = 0;
		for(int i = codeAr.length - 1; i > 0; i--){
			if(codeAr[i].length() >= 64 && isNumeric(codeAr[i])){
				indexT = i;
				break;
			}
		}
		// When the signature is second-to-last, the final line (return URL) is cut at the last
		// line break before the text reaches the native parser.
		if(indexT == codeAr.length - 2){
			code = code.substring(0, code.lastIndexOf(delim));
		}
		
		if((codeAr.length > 0 && (!codeAr[0].matches("\\d{3}") || Integer.valueOf(codeAr[0]).compareTo(Integer.valueOf(103)) != 0)) || codeAr.length == 0){
			code = "103" + delim + " " + delim + code;
		}
		int res = processData(code, 0);
		if(res == ScanResultEnum.ERR_OK.getId()){
			callback.success();
		}else{
			callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
		}
	}
	
	protected boolean isKeyNameExist(String keyName){
		return dbHelper != null ? dbHelper.isKeyNameExist(keyName) : false;
	}
	
	protected int saveKey(PCKey key, String keyName, String key_pass){
		// Compares for equality with the cap, using getKeysCount, which reports 0 without a
		// database.
		if(getKeysCount() == KEYS_MAX_COUNT){
			return PCError.PC_ERROR_KEYS_COUNT;
		}
		key.setKeyName(keyName);
		long res = dbHelper.insertKey(key, key_pass);
		// The insert result must be positive to count as saved.
		if(res > 0){
			return PCError.PC_ERROR_OK;
		}else{
			return PCError.PC_ERROR_KEY_SAVING_UNSUCCESS;
		}
	}
	
	protected static boolean isValidDate(String dateToValidate){
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

		//declare and initialize date object
		Date date = null;

		//validate sample date
		try {
			// Parses the date as midnight and compares it with the current time minus one day.
			// Example: a date of today gives midnight today, which is after this time yesterday,
			// so it is valid; yesterday's date gives midnight yesterday, which is earlier, so it
			// is invalid. Unparseable text returns false.
			date = sdf.parse(dateToValidate);
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DAY_OF_YEAR, -1);
			long dlong = cal.getTimeInMillis();
			Date currentDate = new Date(dlong);
			if(date.after(currentDate) || date.compareTo(currentDate) == 0){
				return true;
			}
		}
		catch (Exception e) {
			//it is definitely not valid so return false
			return false;
		}
		return false;
	}
	
	private String getKeyEntire(PCKey key, String keyValue){
		String res = "";
		// Builds the four-line "101" key layout (user id, key value, expiry) with CRLF breaks; an
		// empty or incomplete key gives an empty string.
		if(!key.isEmpty() && key.isCompleted() != PCError.PC_ERROR_KEY_IS_NOT_FULL){
			res += "101";
			res += "\r\n";
			res += key.getUserId();
			res += "\r\n";
			res += keyValue;
			res += "\r\n";
			res += key.getExpirationDate();
		}
		return res;
	}
	
	private HashMap<String, SaveKey> getKeys(){
		// Recreates the map if it is null, so the cache accessors never hit a null map.
		if(keys == null){
			keys = new HashMap<String, SaveKey>();
		}
		return keys;
	}
	
	protected boolean hasValidHandle(String handle){
		return getKeyValueByHandle(handle) != null;
	}
	
	protected String getKeyValueByHandle(String handle){
		if(getKeys().containsKey(handle)){
			return getKeys().get(handle).getKeyValue();
		}
		return null;
	}
	
	protected void removeKey(String handle){
		if(getKeys().containsKey(handle)){
			getKeys().remove(handle);
		}
	}
	
	protected void addKey(String handle, String keyValue){
		getKeys().put(handle, new SaveKey(keyValue));
	}
	
	protected int updateKeyPassword(PCKey key, String new_key_pass){
		long res = dbHelper.updateKey(key, new_key_pass);
		if(res > 0){
			return PCError.PC_ERROR_OK;
		}else{
			return PCError.PC_ERROR_KEY_SAVING_UNSUCCESS;
		}
	}
	
	protected boolean isPasswordCorrect(String key_pass, String key_id){
		// Hashes the password with SHA-256 and checks it against the stored row; a null or empty
		// password, or a missing database, returns false without a query.
		return dbHelper != null && key_pass != null && key_pass.length() != 0? dbHelper.isPassCorrect(CipherHelper.getHashSHA256(key_pass), key_id) : false;
	}
	
	protected String isPasswordCorrect(byte[] key_pass, String keyValue){
		// Returns the result of decrypting keyValue with the given bytes.
		return CipherHelper.decryptString(key_pass, keyValue);
	}
	
	private boolean checkDate(SaveKey saveKey){
		boolean isAvailible = false;
		if(saveKey != null){
			long restTime = totpClock.currentTimeMillis() - saveKey.getTime();
			// Cached keys stay usable for less than 15 seconds after the pause timestamp; a null
			// SaveKey is never available.
			if(restTime < 15 * 1000){
				isAvailible = true;
			}
		}
		return isAvailible;
	}

	@Override
	public void onStarted() {
		LogSystem.e("PayControl", "onStarted");
	}

	@Override
	public void onDone(com.altatro.paycontrol.sdk.v2.SyncNowController.Result result) {
		// Results that arrive after destroy are dropped.
		if(isFinish){
			return;
		}
        switch(result) {
            case TIME_ALREADY_CORRECT:
                LogSystem.e("PayControl", "TIMECORRECTION onDone::TIME_ALREADY_CORRECT::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                break;

            case TIME_CORRECTED:
                LogSystem.e("PayControl", "TIMECORRECTION onDone::TIME_CORRECTED::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                break;

            case ERROR_CONNECTIVITY_ISSUE:
                LogSystem.e("PayControl", "TIMECORRECTION onDone::ERROR_CONNECTIVITY_ISSUE::" + totpClock.currentTimeMillis() + ", " + System.currentTimeMillis());
                break;

            case CANCELLED_BY_USER:
            	LogSystem.e("PayControl", "TIMECORRECTION onDone::CANCELLED_BY_USER");
                break;

            default:
                // Result values not handled above throw.
                throw new IllegalArgumentException(String.valueOf(result));
        }
	}

}
