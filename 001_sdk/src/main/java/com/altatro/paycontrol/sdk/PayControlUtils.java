/*
 * Static helpers behind the PayControl singleton: they sort scanned QR strings into key or
 * transaction types, check and store keys, write a Base64 PDF to a cache file and show it, and log
 * clock-sync results. Key lookups and writes go through PayControl.getInstance().dataProvider, so
 * the singleton and its data provider must be set up before these calls. The three update*ForKey
 * methods return PC_ERROR_KEY_SAVE_FAILED when the provider is null; the other delegating methods
 * use it directly. Results come back either as int codes, where 0 means success, or through the
 * caller's callback object.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;

import com.altatro.paycontrol.sdk.pdf.PDFView;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PayControlUtils {

    /**
     * Prefix for the temp file made in encodeBase64ToPdf; createTempFile adds a unique middle part
     * and, because the suffix is null, ends the name with ".tmp".
     */
    private static final String PDF_TMP_FILEPATH = "transaction";

    /**
     * Fetched again on every call, so each helper sees the singleton's current provider, callback
     * and isFinish flag.
     */
    private static PayControl getPayControl()
    {
        return PayControl.getInstance();
    }

    /**
     * Read only by the presenter's log lines below and not assigned in this class, so it must be
     * set before onDone receives any of the first three results.
     */
    protected static TOTPClock otpClock;

    protected static PCProcessQRScanResultCallback getPcProcessQRScanResultCallback()
    {
        return getPayControl().pcProcessQRScanResultCallback;
    }

    protected static int QR_TYPE_FULL_KEYVALUE = 201;
    protected static int QR_TYPE_HALF_KEYVALUE = 202;
    protected static int QR_TYPE_TRANSACTIONS = 203;

    /**
     * Splits on \n and strips \r so CRLF and LF input give the same lines, but the original
     * qrString is what reaches the callback. Type 203 is accepted at any line count with flag
     * false; 201 or 202 need 6 to 9 lines and get flag true. Example:
     * "202\r\na\r\nb\r\nc\r\nd\r\ne" gives 6 lines, so successFromQR(qr, true) is called.
     */
    protected static void checkQrCode(String qrString, final PCQRScanResultCallback pcQRScanResultCallback) {

        String[] valueArray = qrString.split("\\n");

        for (int i = 0; i < valueArray.length; i++) {
            valueArray[i] = valueArray[i].replaceAll("\\r", ""); // remove \r from line ends
        }

        // The three-digit regex runs before Integer.valueOf, so a non-numeric first line goes to
        // the error branch instead of throwing NumberFormatException.
        if ((valueArray.length > 0) && valueArray[0].matches("\\d{3}") &&
                Integer.valueOf(valueArray[0]).compareTo(QR_TYPE_TRANSACTIONS) == 0) {

            pcQRScanResultCallback.successFromQR(qrString, false);

        } else if ((valueArray.length >= 6) && (valueArray.length <= 9) && valueArray[0].matches("\\d{3}")) {

            if (Integer.valueOf(valueArray[0]).compareTo(QR_TYPE_FULL_KEYVALUE) == 0 || Integer.valueOf(valueArray[0]).compareTo(QR_TYPE_HALF_KEYVALUE) == 0) {

                pcQRScanResultCallback.successFromQR(qrString, true);
            } else {
                pcQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
            }
        } else {
            pcQRScanResultCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: 14 for a null key, 22 for a bad
     * handle, 3 for a past expiration date. A null key therefore never reaches hasValidHandle.
     */
    protected static int checkKeyValidity(PCKey pcKey) {

        if (null == pcKey) {
            return 14;

        } else if (!pcKey.hasValidHandle()) { // checking key handle

            return 22;

        } else if (!isValidDate(pcKey.getExpirationDate())) { // checking expirationDate

            return 3;
        }

        return 0; // key is valid
    }

    /**
     * Pure delegation; isDecrypt is passed unchanged to the data provider.
     */
    protected static PCKey getSelectPCKey(String keyId, boolean isDecrypt) {

        return getPayControl().dataProvider.getSelectPCKey(keyId, isDecrypt);
    }

    protected static KeyInfo[] getAllKeys() {

        return getPayControl().dataProvider.getAllKeys();
    }

    protected static boolean removeKeyById(String keyId) {

        return getPayControl().dataProvider.removeKeyById(keyId);
    }

    /**
     * Decodes with Base64.DEFAULT and writes the bytes to a new file in the app cache directory.
     * Any failure while creating or writing the file returns null. The decode runs before the try,
     * so malformed Base64 throws to the caller instead of returning null.
     */
    protected static File encodeBase64ToPdf(Context context, String inputBase64String) {

        byte[] pdfAsBytes = Base64.decode(inputBase64String, Base64.DEFAULT);
        FileOutputStream os = null;

        File pdfFile = null;
        try {
            pdfFile = File.createTempFile(PDF_TMP_FILEPATH, null, context.getCacheDir());
            // false opens the file in overwrite mode rather than append.
            os = new FileOutputStream(pdfFile, false);
            os.write(pdfAsBytes);
            os.flush();

        } catch (Exception e) {
            e.printStackTrace();
            pdfFile = null;
        } finally {
            try {
                // Closing in finally releases the stream on both the success and the failure path.
                if (os != null) os.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return pdfFile;
    }

    /**
     * Adds a PDFView that fills the container, then loads the file. Optional params are
     * positional: 0 split color, 1 header text, 2 header color, 3 header size, 4 bottom offset, 5
     * top offset, 6 shadow color. All except index 1 must unbox to int. Example: (color, "Title")
     * leaves header color and size at -1 and both offsets at 0.
     */
    protected static PDFView openPdfWithFragment(ViewGroup container, File file, Object ... params) {

        //Initialize view to open PDF
        PDFView pdfView = new PDFView(container.getContext(), null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container.addView(pdfView, layoutParams);

        int splitColor = -1, headerColor = -1, headerSize = -1,
                bottomOffset = 0, topOffset = 0, shadowColor = -1;
        String headerText = null;

        // The nesting means a position is read only when every earlier one is present, so a later
        // value cannot be given without the ones before it.
        if (params != null && params.length > 0) {
            splitColor = (int) params[0];
            if (params.length > 1) {
                headerText = params[1].toString();
                if (params.length > 2) {
                    headerColor = (int) params[2];
                    if (params.length > 3) {
                        headerSize = (int) params[3];
                        if (params.length > 4) {
                            bottomOffset = (int) params[4];
                            if (params.length > 5) {
                                topOffset = (int) params[5];
                                if (params.length > 6)
                                    shadowColor = (int) params[6];
                            }
                        }
                    }
                }
            }
        }
        pdfView.fromFile(file)
                .setSplit(splitColor)
                .enableZoom(true)
                .setHeader(headerText, headerColor, headerSize)
                .setBottomOffset(bottomOffset)
                .setTopOffset(topOffset)
                .setShadow(shadowColor)
                .load();

        return pdfView;
    }

    /**
     * Builds a new namespace-aware factory on each call and returns a parser positioned at
     * document start; the caller advances it with next().
     */
    protected static XmlPullParser prepareXpp(String xml) throws XmlPullParserException {

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));

        return xpp;
    }

    /**
     * Every non-OK code from parseFromQr becomes PC_ERROR_QR_INCORRECT, and the populated
     * transaction is handed over only on ERR_OK.
     */
    protected static void checkTransactionInfo(String qrString, PCTransactionInfoCallback pcTransactionInfoCallback) {

        Transaction transaction = new Transaction();

        int res = transaction.parseFromQr(qrString);

        if (res == ScanResultEnum.ERR_OK.id) {
            pcTransactionInfoCallback.success(transaction);
        }
        else {
            pcTransactionInfoCallback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        }
    }

    protected static boolean isKeyNameExist(String keyName) {

        return getPayControl().dataProvider.isKeyNameExist(keyName);
    }

    /**
     * The count check comes before any change, so a full store leaves the key untouched. Next the
     * name and algorithm are set, each key type with a non-zero handle is encrypted with the
     * password, and the key is inserted. The row id becomes the key id: an insert returning 5 sets
     * keyId "5" and returns 0.
     */
    protected static int saveKey(PCKey pcKey, String keyName, String encryptPassword)
    {
        LogSystem.i("PayControl-SDK", "   --- saveKey");

        if (getPayControl().getKeysCount() >= PayControl.KEYS_MAX_COUNT) {
            return PCError.PC_ERROR_MAX_KEYS_COUNT_EXCEEDED; // Keys Database is full
        }

        pcKey.setKeyName(keyName);
        pcKey.setEncrypting_algorithm(PCKey.AES_ECB_SHA256);
        LogSystem.i("PayControl-SDK", "   keyName and encrypting algorithm have been prepared");

        if (pcKey.getHandle_hmac() != 0) {
            pcKey.exportKeys(encryptPassword); // encrypt symmetric keys
        }
        LogSystem.i("PayControl-SDK", "   symmetric keys have been encrypted");

        if (pcKey.getHandle_ecdsa() != 0) {
            pcKey.exportECDSAKey(encryptPassword); // encrypt ECDSA keys
        }
        LogSystem.i("PayControl-SDK", "   ECDSA keys have been encrypted");

        long id = getPayControl().dataProvider.insertKey(pcKey);

        LogSystem.i("PayControl-SDK", "   Database have been updated");

        // Set before the id check, so it is set whether or not the insert succeeded.
        pcKey.setFingerPrintSet(true);
        LogSystem.i("PayControl-SDK", "   setFingerPrintSet done");

        if (id > 0) {
            pcKey.setKeyId(String.valueOf(id));
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;
    }
	
	/**
	 * Same as the overload above but without the password export step; the count check here
	 * compares for equality.
	 */
	protected static int saveKey(PCKey pcKey, String keyName) {

        if (getPayControl().getKeysCount() == PayControl.KEYS_MAX_COUNT) {
            return PCError.PC_ERROR_MAX_KEYS_COUNT_EXCEEDED; // Keys Database is full
        }

        pcKey.setKeyName(keyName);
        pcKey.setEncrypting_algorithm(PCKey.AES_ECB_SHA256);

        long id = getPayControl().dataProvider.insertKey(pcKey);

        pcKey.setFingerPrintSet(true);

        if (id > 0) {
            pcKey.setKeyId(String.valueOf(id));
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;
    }

    /**
     * The name is changed in memory before the update, so it stays changed even when the provider
     * returns 0 or less.
     */
    protected static int renameKey(PCKey pcKey, String keyName){

        pcKey.setKeyName(keyName);

        long id = getPayControl().dataProvider.updateKeyNameForKey(pcKey);

        if (id > 0) {
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;
    }

    /**
     * Parses dd.MM.yyyy to midnight and compares it with the current time minus one day. At 14:00
     * on day D the cutoff is 14:00 on D-1, so an expiry of D is valid and D-1 is not; a key
     * therefore stays valid through its whole expiry date. Parse failures and null both return
     * false through the catch.
     */
    protected static boolean isValidDate(String inputDate) { // DD.MM.YYYY

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

        try {
            Date convertedDate = dateFormat.parse(inputDate);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            Date today = new Date(calendar.getTimeInMillis());
            if (convertedDate.after(today) || convertedDate.compareTo(today) == 0) {
                return true;
            }
        }
        catch (Exception ignored) {}

        return false;
    }

    /**
     * Same pattern as the next two methods: a null provider or a non-positive result from the
     * provider both give PC_ERROR_KEY_SAVE_FAILED.
     */
    protected static int updateFingerPrintForKey(PCKey pcKey) {

        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }

        long id = getPayControl().dataProvider.updateFingerPrintForKey(pcKey);

        if (id > 0) {
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;

    }

    protected static int updateFingerPrintSetForKey(PCKey pcKey) {

        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }

        long id = getPayControl().dataProvider.updateFingerPrintSetForKey(pcKey);

        if (id > 0) {
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;

    }

    protected static int updateDeviceTokenForKey(PCKey pcKey) {

        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }

        long id = getPayControl().dataProvider.updateDeviceTokenForKey(pcKey);

        if (id > 0) {
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;

    }

    /**
     * Encrypts each present key type again with the new password before updateKey; the return
     * values of the export calls are not checked.
     */
    protected static int updateKeyPassword(PCKey pcKey, String password) {

        if (pcKey.getHandle_hmac() != 0) {
            pcKey.exportKeys(password); // encrypt symmetric keys
        }

        if (pcKey.getHandle_ecdsa() != 0) {
            pcKey.exportECDSAKey(password); // encrypt ECDSA keys
        }

        long id = getPayControl().dataProvider.updateKey(pcKey);

        if (id > 0) {
            return 0;
        }

        return PCError.PC_ERROR_KEY_SAVE_FAILED;
    }

    /**
     * Runs the same exportKeys call that saveKey uses to encrypt, and takes a return of 0 as a
     * correct password.
     */
    protected static boolean isPasswordCorrect(PCKey pcKey, String password) {
        return pcKey.exportKeys(password) == 0;
    }

    /**
     * Sync callbacks are ignored once PayControl's isFinish is true. Otherwise each outcome is
     * logged with the OTP clock time beside System.currentTimeMillis so the two can be compared.
     */
    protected static SyncNowController.Presenter presenter = new SyncNowController.Presenter() {

        @Override
        public void onStarted() {

            LogSystem.i("PayControl-SDK", "onStarted");
        }

        @Override
        public void onDone(SyncNowController.Result result) {

            if (getPayControl().isFinish) { // already finished
                return;                     // do nothing
            }

            switch (result) {
                case TIME_ALREADY_CORRECT:
                    LogSystem.i("PayControl-SDK", "onDone::TIME_ALREADY_CORRECT::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());

                    break;
                case TIME_CORRECTED:
                    LogSystem.i("PayControl-SDK", "onDone::TIME_CORRECTED::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());

                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    LogSystem.i("PayControl-SDK", "onDone::ERROR_CONNECTIVITY_ISSUE::" + otpClock.currentTimeMillis() + ", " + System.currentTimeMillis());

                    break;
                case CANCELLED_BY_USER:
                    LogSystem.i("PayControl-SDK", "onDone::CANCELLED_BY_USER");

                    break;
                default:
                    // Any Result constant not listed above is rethrown with its name as the
                    // message.
                    throw new IllegalArgumentException(String.valueOf(result));
            }
        }
    };

}
