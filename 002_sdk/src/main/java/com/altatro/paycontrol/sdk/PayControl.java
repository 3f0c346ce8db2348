package com.altatro.paycontrol.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;

import com.altatro.paycontrol.sdk.pdf.PDFView;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the methods of SDK
 */
public class PayControl {

    /**
     * Instance of PayControl
     */
    protected static PayControl getInstance() {
        // Returns the most recently constructed PayControl, or null if none has been created yet.
        return instance;
    }

    private static PayControl instance = null;
    private static String APP_PAUSED = "app_pause";


    /**
     * Variables
     */
    private static int FINGERPRINT_LEN_DEFAULT = 8;
    protected KeyRepository dataProvider;
    private Context context;
    private Controller mController;
    protected static final int QR_CODE_REQUEST = 15001;
    protected boolean isFinish;

    protected PCProcessQRScanResultCallback pcProcessQRScanResultCallback;
    protected static final int INTERVAL_DEFAULT = 180;

    public PayControl(Context context) {
        this.isFinish = false;
        this.context = context;
        // Each new PayControl replaces the shared instance returned by getInstance().
        instance = this;
        // The pause flag starts as true, so pause() and resume() treat lifecycle events as real
        // until a scan is started.
        this.context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit().putBoolean(APP_PAUSED, true).apply();
        this.dataProvider = new KeyRepository(context);
        CipherProvider.ensureAvailable(context);
        this.dataProvider.migrateKeys();
        // Later calls read the corrected time through this static field, so a PayControl must be
        // constructed before any code, signature or network call.
        PayControlHelper.timeCorrection = new TimeCorrectionPrefs(context);
        mController = new Controller(PayControlHelper.timeCorrection, new NetworkTimeClient());
        mController.setListener(PayControlHelper.timeSyncListener);
    }

    /**
     * Free all handles and clean up sensitive data
     */
    public void destroy() {
        this.isFinish = true;
        this.dataProvider.close();
        freeAllKeysHandles();
    }

    protected void freeAllKeysHandles() {
        // Errors from listing keys are ignored. Each listed key is reloaded with the second
        // argument false, and its handle is freed.
        this.listKeys(new PCListKeysCallback() {
            @Override
            public void success(KeyInfo[] keys) {
                for (KeyInfo info : keys) {
                    PCKey pcKey = PayControlHelper.loadKey(info.getKeyID(), false);
                    // A loaded key carries no handles until these look them up, and freeHandle
                    // frees only the handles the key carries.
                    pcKey.hasValidHandle();
                    pcKey.hasValidSignHandle();
                    pcKey.freeHandle();
                }
            }

            @Override
            public void error(PCError pcError) {
            }
        });
    }

    /**
     * Sets the loging level. The default is no logs.
     * @param logLevel Flags for enabling various levels of logging. Use combination of PC_LOG_DEBUG, PC_LOG_KEY_VALUES to select parts that should be logged.
     */
    public void setLogging(int logLevel){
        // Flags are OR-ed together. For example, PC_LOG_DEBUG | PC_LOG_KEY_VALUES gives 0x0003,
        // and PC_NO_LOGGING (0) turns logging off.
        DebugLog.setLogFlags(logLevel);
    }

    /**
     * Constants
     */
    public static final int PC_NO_LOGGING            = 0;
    public static final int PC_LOG_DEBUG             = 0x0001;
    public static final int PC_LOG_KEY_VALUES        = 0x0002;

    /**
     * Temporarly remove all expired handles
     */
    public void resume(){
        final SharedPreferences prefs = this.context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        // The flag is false only while the QR scanner started by scanQR is in front. Coming back
        // from it resets the flag and skips the expiry sweep, so opening the scanner does not
        // count as the app leaving the foreground.
        if(prefs.getBoolean(APP_PAUSED, true)) {
            HandleRegistry.removeExpiredHandles(System.currentTimeMillis());
        }else{
            prefs.edit().putBoolean(APP_PAUSED, true).apply();
        }
    }

    /**
     * Free expired handles
     */
    public void pause(){
        final SharedPreferences prefs = this.context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE);
        // Handles are refreshed only on a real pause. While the flag is false the scanner is open,
        // and the handles are left alone. Keep this check in step with resume() and scanQR().
        if(prefs.getBoolean(APP_PAUSED, true)) {
            HandleRegistry.refreshHandles(System.currentTimeMillis());
        }
    }

    /**
     * Supported types of systems for confirmation code generating
     */
    public enum TypeSystem {
        /**
         * The order of these constants is relied on. importFromQRValue maps system type 1 and 2 to
         * values()[0] and values()[1]. importFromXML indexes values() with 0 or 1, and exportKey
         * compares ordinals. Reordering or inserting a constant changes which key class is built.
         */
        Regular,
        Dss
    }

    /**
     * Supported types of confirmation
     */
    public enum TypeConfirmation {
        Offline,
        OnlineUrl,
        OnlinePush
    }

    /**
     * Supported types of PayControl code type.
     */
    public enum PCCodeType {
        PC_CODE_TYPE_HMAC,
        PC_CODE_TYPE_AUTH
    }


    /**
     * Is PayControl empty
     * @return Result
     */
    public boolean isEmpty() {
        return dataProvider.hasNoKeys();
    }

    /**
     * Return the number of the internal keys storage.
     * @return Number of keys in the internal keys storage
     */
    public int getKeysCount() {
        // With no stored keys the count is 0, and nothing is loaded.
        return isEmpty() ? 0 : PayControlHelper.loadAllKeys().length;
    }

    /**
     * Scan QR in the application
     * @param title Title of the scanner
     * @param text Text under the scan box
     * @param activity Instance of Activity
     * @param callback Instance of PCProcessQRScanResultCallback
     */
    public void scanQR(String title, String text, String localizationMsgs, Activity activity, PCProcessQRScanResultCallback callback) {
        this.pcProcessQRScanResultCallback = callback;
        // Clearing the flag before the scanner starts tells the next pause()/resume() pair to
        // leave key handles untouched, because that pause comes from the scanner and not from the
        // user leaving the app.
        context.getSharedPreferences("p1c2o3n4t5r6o7l8", Context.MODE_PRIVATE).edit().putBoolean(APP_PAUSED, false).apply();
        Intent intent = new Intent(activity, PCQRScannerActivity.class);
        intent.putExtra("qr_title", title);
        intent.putExtra("qr_text", text);
        intent.putExtra("localizationMsgs", localizationMsgs);
        // The scanner result comes back to the host activity's onActivityResult with
        // QR_CODE_REQUEST and must be passed to processActivityResult. The host's own request
        // codes must not reuse 15001.
        activity.startActivityForResult(intent, QR_CODE_REQUEST);
    }

    /**
     * Show PDF document from string
     * @param pdf Base64 encoded PDF data
     * @param view ViewGroup that will contain PDF document
     * @param args Optional display arguments
     */
    public PDFView showPDF(String pdf, ViewGroup view, Object ... args) {
        // Decoding and writing the temp file happen outside the try, so failures there reach the
        // caller. Failures while displaying the file, including Errors, return null.
        File pdfFile = PayControlHelper.writeTempFileFromBase64(view.getContext(), pdf);
        try {
            return PayControlHelper.showPdf(view, pdfFile, args);
        } catch (Exception e) {
            return null;
        }catch (Error e) {
            return null;
        }
    }

    /**
     * Used for QR Scan processing in Activity.onActivityResult(). Returns the scan
     * result in PCQRScanResultCallback
     *
     * @param requestCode requestCode the integer request code originally supplied to
     *               startActivityForResult(), allowing you to identify who this
     *               result came from.
     * @param resultCode resultCode the integer result code returned by the child activity
     * @param data data an Intent, which can return result data to the caller
     *               (various data can be attached to Intent "extras").
     * @param callback Instance of PCQRScanResultCallback
     */
    public void processActivityResult(int requestCode, int resultCode, Intent data, PCQRScanResultCallback callback) {
        switch (requestCode) {
            case QR_CODE_REQUEST:
                // The pending scan callback is dropped for every scanner result, whether the scan
                // succeeded or was cancelled.
                pcProcessQRScanResultCallback = null;
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("qr_scan_result");
                    boolean scanKey = data.getBooleanExtra("qr_scan_key", false);
                    callback.successFromQR(scanResult.trim(), scanKey);
                } else {
                    // Any result other than RESULT_OK, including a user cancel, is reported as
                    // PCError 18. A request code other than QR_CODE_REQUEST gives 19.
                    callback.error(new PCError(PCError.PC_ERROR_QR_SCAN_CANCELED));
                }
                break;
            default:
                callback.error(new PCError(PCError.PC_ERROR_OTHER_REQUESTCODE));
                break;
        }
    }

    /**
     * Close QR scanner
     * @return true if QR scanner window was closed
     */
    public boolean closeQRScanner() {
        pcProcessQRScanResultCallback = null;
        return PCQRScannerActivity.closeQRScanner();
    }

    /**
     * Provides information which keys are loaded into internal key storage
     *
     * @param callback Result callback
     */
    public void listKeys(PCListKeysCallback callback) {
        callback.success(PayControlHelper.loadAllKeys());
    }

    /**
     * Export key with alias givenKeyAlias
     * @param givenKeyAlias Key alias
     * @param callback Result callback
     */
    public void exportKey(String givenKeyAlias, PCExportKeyCallback callback) {
        String keyXml = "";
        final PCKey loadedKey = PayControlHelper.loadKey(givenKeyAlias, true);
        if (loadedKey == null) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
        } else {
            byte[] encryptedKeyValue = CipherProvider.decrypt(loadedKey.getEncryptedKeyValue());
            // The checksum is checked against the decrypted bytes. A mismatch gives PCError 26 and
            // nothing is exported. The same decrypted bytes are Base64-encoded into encryptedKey.
            if(!loadedKey.validateCheckSum(loadedKey.getChecksumKeyValue(), encryptedKeyValue)){
                callback.error(new PCError(PCError.PC_ERROR_HARDWARE_DECRYPTION));
            }else {
                keyXml = "<keyData>\n" +
                        "            <systemId>" + loadedKey.getSystemId() + "</systemId>\n" +
                        "            <userId>" + loadedKey.getUserId() + "</userId>\n" +
                        "            <expDate>" + loadedKey.getExpirationDate() + "</expDate>\n" +
                        "            <storeType>" + (loadedKey.getType().ordinal() == TypeSystem.Regular.ordinal() ? "BKS" : "DSS") + "</storeType>\n" +
                        "            <withFingerPrint>" + loadedKey.isWithFingerPrint() + "</withFingerPrint>\n" +
                        "            <onlineConfirmURL>" + loadedKey.getOnlineConfirmURL() + "</onlineConfirmURL>\n" +
                        "            <interactionExternalURL>" + loadedKey.getInteractionExternalURL() + "</interactionExternalURL>\n" +
                        "            <encryptedKey>" + HexUtils.base64Encode(encryptedKeyValue) + "</encryptedKey>\n" +
                        "</keyData>";
                callback.success(keyXml);
            }
        }
    }

    /**
     * Deletes the key with alias key from internal key storage
     * @param key Key alias
     * @param callback Result callback
     */
    public void deleteKey(String key, PCSimpleCallback callback) {
        // A false result from the helper is reported as PCError 14, the same code exportKey uses
        // for a missing key.
        boolean res = PayControlHelper.deleteKeyByName(key);
        if (res) {
            callback.success();
        } else {
            callback.error(new PCError(PCError.PC_ERROR_KEY_NOT_FOUND));
        }
    }

    /**
     * Device fingerprint generation
     * @param length Requested fingerprint length, from 0 to 64 hex characters
     * @return Device fingerprint
     */
    public String getFingerPrint(int length) {
        // The clamp keeps the length within 0..64, which is the length of a SHA-256 hex string.
        int fingerprintLength = length;

        if (fingerprintLength < 0) {
            fingerprintLength = 0;
        } else if (fingerprintLength > 64) {
            fingerprintLength = 64;
        }

        byte[] fullHash = null;

        final String separator = "/";
        // The hash input is BRAND/DEVICE/MODEL/SERIAL/HARDWARE followed directly by the
        // fingerprint path, with no separator before the path. Changing any part or its order
        // changes every fingerprint, and new values will not match the ones already registered
        // with the server.
        String hashInput = Build.BRAND +
                separator +
                Build.DEVICE +
                separator +
                Build.MODEL +
                separator +
                Build.SERIAL +
                separator +
                Build.HARDWARE +
                this.dataProvider.getFingerprintPath();

        fullHash = HandleRegistry.sha256(hashInput);

        final String fullHex = HexUtils.toHexString(fullHash);
        // The fingerprint is the tail of the hex hash. With 64 hex characters and length 8,
        // characters 56..63 are kept.
        final String fingerprint = fullHex.substring(fullHex.length() - fingerprintLength);
        DebugLog.infoLog("PayControl-SDK", "Device fingerprint value is " + fingerprint);
        return fingerprint;
    }

    /**
     * Parsing QR data
     * @param qrData QR data
     * @param callback Result callback
     */
    public void getTransactionInfo(String qrData, PCTransactionInfoCallback callback) {
        Transaction transaction = new Transaction();
        int result = transaction.parseFromQr(qrData);

        // Any parse result other than ERR_OK becomes PCError 1; the specific scan result code is
        // not passed on.
        if (result == ScanResultEnum.ERR_OK.id) {
            callback.success(transaction);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        }
    }

    /**
     * Confirm transaction in BKS RSA system.
     *
     * @param externalKey   Extrenal key
     * @param qrData        QR data
     * @param codeLength    Confirmation code length, a decimal transaction code number (if length == 0) or else a string
     * @param callback      Result callback
     */
    public void calculateConfirmationCode(PCKey externalKey, String qrData, int codeLength, PCCalculateConfirmationCodeCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        // A non-zero key status is passed through unchanged as the PCError code.
        if (0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        //================================================================
        //create transaction object
        Transaction tx = new Transaction();
        tx.setTransactionText(qrData);

        tx.setUserId(externalKey.getUserId());
        tx.setSystemId(externalKey.getSystemId());

        // A transaction with neither text nor binary data fails with PCError 10, the same code
        // used when generation fails.
        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        //======================================================================
        //generate full confirmation code
        String fullConfirmCode = externalKey.generateConfirmationCode(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), 0);
        // The key is asked twice: with length 0 for the full code and with codeLength for the
        // returned short code. Each call reads the corrected time on its own, so the two codes use
        // timestamps taken a moment apart. Only the full code decides between success and error.
        String decimalConfirmCode = externalKey.generateConfirmationCode(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), codeLength);

        DebugLog.infoLog("PayControl-SDK", "==== confirm decimalConfirmCode = "+decimalConfirmCode+", fullConfirmCode = "+fullConfirmCode);
        if (fullConfirmCode != null) {
            callback.success(decimalConfirmCode, fullConfirmCode);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * This method generate confirmation code from Transaction Object
     * This is to perform transaction based on Transaction Object
     * that contains some other infromation ci-ci-user-id, store-id, target-user-id, cashback, pos-id
     * @param callback      Result callback
     */
    public void calculateConfirmationCode(PCKey externalKey, Transaction tx, int codeLength, PCCalculateConfirmationCodeCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        if(0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }
        // A blank userId or systemId is filled from the key. The caller's Transaction is modified
        // in place and keeps these values after the call.
        if(tx.getUserId() == null || tx.getUserId().isEmpty()) {
            tx.setUserId(externalKey.getUserId());
        }

        if(tx.getSystemId() == null || tx.getSystemId().isEmpty()) {
            tx.setSystemId(externalKey.getSystemId());
        }

        //======================================================================
        //generate full confirmation code
        String fullConfirmCode = externalKey.generateConfirmationCode(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), 0);
        // A non-negative code length carried by the transaction overrides the argument, and a
        // negative one means unset. For example, tx length -1 with codeLength 6 gives 6, while tx
        // length 4 gives 4.
        String decimalConfirmCode = externalKey.generateConfirmationCode(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds()
                , tx.getConfirmationCodeLength() < 0 ? codeLength : tx.getConfirmationCodeLength());

        DebugLog.infoLog("PayControl-SDK", "==== confirm decimalConfirmCode = "+decimalConfirmCode+", fullConfirmCode = "+fullConfirmCode);
        if (fullConfirmCode != null) {
            callback.success(decimalConfirmCode, fullConfirmCode);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Confirm transaction in DSS system
     * parse data to transaction for processing
     * signature is based on transaction data fields(text or binary)
     * @param externalKey   Extrenal key
     * @param qrData        QR data
     * @param callback      Result callback
     */
    public void calculateSignature(PCKey externalKey, final String qrData, PCCalculateSignatureCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        if(0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        //================================================================
        //create transaction object
        Transaction tx = new Transaction();
        tx.setTransactionText(qrData);
        tx.setUserId(externalKey.getUserId());
        tx.setSystemId(externalKey.getSystemId());

        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        //======================================================================
        //generate signature
        String sigValue = externalKey.generateSignature(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds());

        DebugLog.infoLog("PayControl-SDK", "==== signature = "+sigValue);
        if (sigValue != null) {
            callback.success(sigValue);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    public void calculateSignature(PCKey externalKey, Transaction tx, PCCalculateSignatureCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        if(0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        // Only this overload checks the sign handle. The check runs before any transaction fields
        // are filled, so a failure here leaves tx unchanged.
        if(!externalKey.hasValidSignHandle()) {
            callback.error(new PCError(PCError.PC_ERROR_KEY_HANDLE_INVALID));
            return;
        }

        if(tx.getUserId() == null || tx.getUserId().isEmpty()) {
            tx.setUserId(externalKey.getUserId());
        }

        if(tx.getSystemId() == null || tx.getSystemId().isEmpty()) {
            tx.setSystemId(externalKey.getSystemId());
        }

        //======================================================================
        //generate signature
        String sigValue = externalKey.generateSignature(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds());

        DebugLog.infoLog("PayControl-SDK", "==== signature = "+sigValue);
        if (sigValue != null) {
            callback.success(sigValue);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     *
     * Calculate DECLINE code - BKS RSA flavor
     *
     * @param externalKey             Extrenal key
     * @param qrData                  QR data
     * @param codeLength              Confirmation code length, a decimal transaction code number (if length == 0) or else a string
     * @param callback                Result callback
     *                                Output data: ["declineCode"] - a decimal val (if length == 0) or else a string
     *                                Output data: ["fullDeclineCode"] - decline code, as a string
     *
     */
    public void calculateDeclineCode(PCKey externalKey, String qrData, int codeLength, PCCalculateDeclineCodeCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        if(0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        //================================================================
        //create transaction object
        Transaction tx = new Transaction();
        tx.setTransactionText(qrData);
        tx.setUserId(externalKey.getUserId());
        tx.setSystemId(externalKey.getSystemId());

        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;
        }

        //======================================================================
        //generate full decline code
        String fullDeclineCode = externalKey.calculateConfirmationCodeForDeclineTransaction(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , "not authorized"
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), 0);
        // Both calls pass the same fixed reason text. The full code is requested with length 0 and
        // the returned code with codeLength.
        String decimalDeclineCode = externalKey.calculateConfirmationCodeForDeclineTransaction(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , "not authorized"
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), codeLength);

        DebugLog.infoLog("PayControl-SDK", "==== decline decimalDeclineCode = "+decimalDeclineCode+", fullDeclineCode = "+fullDeclineCode);
        if (fullDeclineCode != null) {
            callback.success(decimalDeclineCode, fullDeclineCode);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     *
     * This method generate decline code from Transaction Object
     * This is to perform transaction based on Transaction Object
     * that contains some other infromation ci-ci-user-id, store-id, target-user-id, cashback, pos-id
     *
     * Calculate DECLINE code - BKS RSA flavor
     *
     * @param externalKey             Extrenal key
     * @param tx                      QR data
     * @param codeLength              Confirmation code length, a decimal transaction code number (if length == 0) or else a string
     * @param callback                Result callback
     *                                Output data: ["declineCode"] - a decimal val (if length == 0) or else a string
     *                                Output data: ["fullDeclineCode"] - decline code, as a string
     *
     */
    public void calculateDeclineCode(PCKey externalKey
            , Transaction tx, int codeLength, PCCalculateDeclineCodeCallback callback) {

        //===================================================
        //check key state
        int keyStateError = PayControlHelper.checkKeyStatus(externalKey);
        if(0 != keyStateError) {
            callback.error(new PCError(keyStateError));
            return;
        }

        if( (tx.getTransactionText() == null) && (tx.getBinaryData() == null) ) {
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
            return;

        }
        if(tx.getUserId() == null || tx.getUserId().isEmpty()) {
            tx.setUserId(externalKey.getUserId());
        }

        if(tx.getSystemId() == null || tx.getSystemId().isEmpty()) {
            tx.setSystemId(externalKey.getSystemId());
        }

        //======================================================================
        //generate full decline code
        String fullDeclineCode = externalKey.calculateConfirmationCodeForDeclineTransaction(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , "not authorized"
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), 0);
        // As with confirmation codes, a non-negative length from the transaction takes precedence
        // over codeLength.
        String decimalDeclineCode = externalKey.calculateConfirmationCodeForDeclineTransaction(tx
                , externalKey.isWithFingerPrint() ? getFingerPrint(FINGERPRINT_LEN_DEFAULT) : null
                , "not authorized"
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds()
                , tx.getConfirmationCodeLength() < 0 ? codeLength : tx.getConfirmationCodeLength());

        DebugLog.infoLog("PayControl-SDK", "==== decline decimalDeclineCode = "+decimalDeclineCode+", fullDeclineCode = "+fullDeclineCode);
        if (fullDeclineCode != null) {
            callback.success(decimalDeclineCode, fullDeclineCode);
        } else {    //something went wrong
            callback.error(new PCError(PCError.PC_ERROR_GENERAL));
        }
    }

    /**
     * Importing a key from XML
     * @param keyXML XML string
     * @return Imported key
     */
    public PCKey importFromXML(String keyXML) {
        String tagName = "";
        PCKey key=null;
        // Null or empty input, a parse error and a non-zero status from the key's importer all
        // return null.
        if ((null != keyXML) && (!keyXML.isEmpty()))
        {
            try {
                // Every space, newline and carriage return is removed, including those inside
                // element values. After this, the only TEXT events are element contents, so
                // tagName always names the element the text belongs to. The same stripped string
                // is later given to the key's own importer, and the indented XML written by
                // exportKey loses its whitespace here.
                keyXML = keyXML.trim().replaceAll(" ", "").replaceAll("\n", "").replaceAll("\r", "");

                XmlPullParser parser = PayControlHelper.parseXml(keyXML);
                while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                    final int eventType = parser.getEventType();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            tagName = parser.getName();
                            break;

                        case XmlPullParser.TEXT:
                            if (tagName.equalsIgnoreCase("storeType")) {
                                // "BKS" in any letter case selects Regular. Any other storeType
                                // text selects Dss, which matches the "BKS"/"DSS" written by
                                // exportKey. If storeType occurs more than once, the last one
                                // wins.
                                TypeSystem sysType = TypeSystem.values()[parser.getText().equalsIgnoreCase("BKS") ? 0 : 1];
                                switch (sysType) {
                                    case Regular:
                                        key = new EcdsaKey();
                                        break;

                                    case Dss:
                                        key = new DssKey();
                                        break;
                                }
                            }
                            break;
                    }
                    parser.next();
                }

                // Without a storeType element no key class can be chosen, so the import yields
                // null.
                if(key == null) {
                    return null;
                }

                int rv = key.importFromXML(keyXML);
                if(0 != rv) return null;
            } catch (XmlPullParserException e) {
                return null;
            } catch (IOException e) {
                return null;
            }
        }
        return key;
    }

    /**
     * Import key from QR value
     * @param qr QR value
     * @return Imported key
     */
    public PCKey importFromQRValue(String qr) {
        PCKey key=null;
        // Null or empty input returns null without any parsing.
        if( (null != qr) && (!qr.isEmpty()) )
        {
            String[] keyData = qr.split("\\n");
            for(int i = 0; i < keyData.length; i++) {
                keyData[i] = keyData[i].replaceAll("\\r", "");
            }
            // A key QR must hold 6 to 9 lines, and its first line must be exactly 3 characters
            // long. Lines are split on LF with CR stripped, so CRLF input passes this check. The
            // key importer still receives the raw qr string, not these cleaned lines.
            if((keyData.length < 6) || (keyData.length > 9) || (keyData[0].length() != 3)) {
                return null;
            }

            int type = CommonUtils.parseIntSafe(keyData[3]);
            // unknown system type in the QR value
            if (type < 1 || type > TypeSystem.values().length) {
                return null;
            }
            // The QR system type is 1-based: 1 gives Regular and 2 gives Dss. The range check
            // above keeps the index inside values().
            TypeSystem sysType = TypeSystem.values()[type-1];

            switch (sysType) {
                case Regular:
                    key = new EcdsaKey();
                    break;

                case Dss:
                    key = new DssKey();
                    break;
            }

            if(key != null) {
                // A non-zero status from the key's own parser discards the key.
                int rv = key.importFromQRValue(qr);
                if(0 != rv) return null;
            }
        }
        return key;
    }

    /**
     * Import with key alias
     * @param keyAlias Key alias
     * @return Imported key
     */
    public PCKey importFromStorage(String keyAlias) {
        return PayControlHelper.loadKey(keyAlias, true);
    }

    /**
     *
     * Sends PAY-Con-Firm confirm code (URL) message..
     *
     * @param key                   PCKey.
     * @param transactionId         a transaction id.
     * @param recipientId           an recipient id.
     * @param systemId              a system id.
     * @param callback                Result callback
     *
     */
    public void doSendConfirmationCodeByUrl(PCKey key, String transactionId, String recipientId, String systemId, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doSendConfirmationCodeByUrl");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.sendConfirmationCodeByUrl(key, transactionId, recipientId, systemId, new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    // A RequestFail status carries a PCISError as its data. Any other status is
                    // reported as success.
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Sends PAY-Con-Firm confirm code (Push) message..
     *
     * @param key                   PCKey.
     * @param transactionId         an transaction id.
     * @param recipientId           an recipient id.
     * @param systemId              a system id.
     * @param callback                Result callback
     *
     */
    public void doSendConfirmationCodeByPush(PCKey key, String transactionId, String recipientId, String systemId, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doSendConfirmationCodeByPush");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.sendConfirmationCodeByPush(key, transactionId, recipientId, systemId, new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Sends PAY-Con-Firm decline code (URL) ..
     *
     * @param key                   PCKey.
     * @param transactionData       an transaction data (QR format).
     * @param recipientId           an recipient id.
     * @param callback                Result callback
     *
     */
    public void doSendDeclineCodeByUrl(PCKey key, String transactionData, String recipientId, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doSendDeclineCodeByUrl");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.sendDeclineCodeByUrl(key, transactionData, recipientId, new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Sends PAY-Con-Firm decline code (BKS Push) message..
     *
     * @param key                   PCKey.
     * @param transactionData       an transaction data (QR format).
     * @param recipientId           an recipient id.
     * @param callback                Result callback
     *
     */
    public void doSendDeclineCodeByPush(PCKey key, String transactionData, String recipientId, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doSendDeclineCodeByPush");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.sendDeclineCodeByPush(key, transactionData, recipientId, new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Get a transaction list for selected key alias.
     *
     * @param key                   PCKey.
     * @param callback              Result callback
     *
     */
    public void doGetTransactionsList(PCKey key, PCISListTransactionsCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doGetTransactionsList");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        // Only transactions in these states are requested; the filter is passed as this one
        // comma-separated string.
        networkProvider.getTransactionsList(key
                , "initialized,pushSent,dataSent"
                , PayControlHelper.timeCorrection.getCorrectedTimeSeconds()
                , new ResponseCallback() {
                    @Override
                    public void onResponse(final ResponseItem response) {
                        if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                            PCISError e = (PCISError) response.getData();
                            callback.error(e);
                        }else{
                            callback.success((String[]) response.getData());
                        }
                    }
                });
    }

    /**
     *
     * Get a transaction data.
     *
     *
     * @param key                   PCKey.
     * @param callback              Result callback
     *
     */
    public void doGetTransactionData(PCKey key, final String transactionId, PCISTransactionDataCallback callback) {
		DebugLog.infoLog("PayControl-SDK", "=== doGetTransactionData");
        // An empty id fails with PCISError 3 before any request is made. Otherwise the returned
        // Transaction is stamped with the id that was requested.
        if ( (transactionId == null) || transactionId.isEmpty() ) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
            return;
        }
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.getTransactionData(key, transactionId, PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    Transaction tx = (Transaction) response.getData();
                    tx.setTransactionId(transactionId);
                    callback.success(tx);
                }
            }
        });
    }

    /**
     *
     * Registers the device fingerprint on the server.
     *
     * @param key                   PCKey.
     * @param fingerprintValue      an fingerprint value.
     * @param callback              Result callback
     *
     */
    public void doRegisterFingerprint(final PCKey key, String fingerprintValue, final PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doRegisterFingerprint");
        // A fingerprint that is already registered ends the call with success and sends no
        // request.
        if (key.isFingerPrintSet()) {
            DebugLog.infoLog("PayControl-SDK", "Fingerprint already registered, exit");
            callback.success();
            return;
        }
        // The caller's value only has to be non-empty. It is then replaced with this device's
        // 8-character fingerprint, which is the value that gets registered.
        if ( (null == fingerprintValue) || fingerprintValue.isEmpty() ) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
            return;
        }
        fingerprintValue = getFingerPrint(FINGERPRINT_LEN_DEFAULT);
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.registerFingerprint(key, fingerprintValue, PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    // The key's fingerprint flags change only after the server accepts the
                    // request. After that, code and signature calculations pass the device
                    // fingerprint for this key.
                    key.setWithFingerPrint(true);
                    key.setFingerPrintSet(true);
                    callback.success();
                }
            }
        });
    }

    /**
     * This follows the same flow as doRegisterFingerprint, except that the caller's fingerprint
     * value is sent unchanged instead of the device fingerprint.
     */
    void doRegisterFingerprintForTest(final PCKey key, String fingerprintValue, final PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doRegisterFingerprint");
        if (key.isFingerPrintSet()) {
            DebugLog.infoLog("PayControl-SDK", "Fingerprint already registered, exit");
            callback.success();
            return;
        }
        if ( (null == fingerprintValue) || fingerprintValue.isEmpty() ) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
            return;
        }
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.registerFingerprint(key, fingerprintValue, PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    key.setWithFingerPrint(true);
                    key.setFingerPrintSet(true);
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Registers the device to the server for PUSH service.
     *
     * @param key                   PCKey.
     * @param pushToken             an push token.
     * @param callback              Result callback
     *
     */
    public void doRegisterDevice(final PCKey key, String pushToken, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doRegisterDevice");
        if ( (pushToken == null) || pushToken.isEmpty() ) {
            callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
            return;
        }
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.registerDevice(key, pushToken, PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    // pushToken is captured by this callback, so it must not be reassigned in the
                    // method. The key records the token only after a successful response.
                    key.setRegisteredPushToken(pushToken);
                    callback.success();
                }
            }
        });
    }

    /**
     *
     * Registers the PUBLIC key to the server.
     *
     * @param key                   PCKey.
     * @param callback              Result callback
     *
     */

    public void doRegisterPublicKey(final PCKey key, PCISSimpleCallback callback) {
        DebugLog.infoLog("PayControl-SDK", "=== doRegisterPublicKey");
        // A key pair is generated only when the key has none yet. The flag records this, and it is
        // final so the response callback can read it.
        final boolean generatedKeyPair = (null == key.getPublicKey());
        if (generatedKeyPair) {
            DebugLog.infoLog("PayControl-SDK", "    Generating keypair");
            int keyGenStat = key.generateKeyPair();
            DebugLog.infoLog("PayControl-SDK", String.format("    Done with result %d", keyGenStat));
            if (0 != keyGenStat) {
                // Key generation status 25 is reported as PCISError 9. Any other non-zero status
                // becomes PCISError 3, and no request is sent.
                if (PCError.PC_ERROR_OPERATION_NOT_SUPPORTED == keyGenStat) {
                    callback.error(new PCISError(PCISError.PC_ERROR_OPERATION_NOT_SUPPORTED));
                }else{
                    callback.error(new PCISError(PCISError.PCIS_ERROR_GENERAL));
                }
                return;
            }
        }

        DebugLog.infoLog("PayControl-SDK", "    Sending request");
        NetworkProvider networkProvider = new NetworkProvider(context, this);
        networkProvider.registerPublicKey(key, PayControlHelper.timeCorrection.getCorrectedTimeSeconds(), new ResponseCallback() {
            @Override
            public void onResponse(final ResponseItem response) {
                if (response.getStatus() == ResponseItem.ResponceEnum.RequestFail) {
                    // Only a pair generated in this call is cleared when the server rejects it, so
                    // a failed registration never discards a key pair that existed before.
                    if (generatedKeyPair)       // we generated new keypair here but server did not accept that
                    {
                        key.clearKeyPair();
                    }
                    PCISError e = (PCISError) response.getData();
                    callback.error(e);
                }else{
                    callback.success();
                }
            }
        });
    }

    public boolean isRooted() {
        RootDetector rootDetector = new RootDetector(context);
        rootDetector.setVerbose(DebugLog.verbose);
        // Any Exception or Error during detection is printed and the method returns false, so a
        // failed check reads as not rooted.
        try {
            return rootDetector.isRooted();
        } catch (Exception e) {
            e.printStackTrace();
        }catch (Error e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isSystemPackage(PackageInfo packageInfo) {
        return ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    public HashMap<String, String> getSpyAppsList() {

        HashMap<String, String> spyList = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        // On Android 11 and later this list covers only the packages visible to this app under the
        // package visibility rules.
        List<PackageInfo> packs = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
        for (PackageInfo info : packs){
            if ((info == null) || (info.requestedPermissions == null) ) continue;
            if (info.packageName.equals(context.getPackageName())) continue;

            List<String> list = Arrays.asList(info.requestedPermissions);
            // An app is listed when it requests both usage-stats access and drawing over other
            // apps, and is not this app, not on whiteAppsList and not a system package. The map
            // goes from package name to the app's visible label.
            if(list.contains("android.permission.PACKAGE_USAGE_STATS") && list.contains("android.permission.SYSTEM_ALERT_WINDOW")){
                if (whiteAppsList.contains(info.packageName)) continue;

                String applicationName = pm.getApplicationLabel(info.applicationInfo).toString();
                if (!isSystemPackage(info)) {
                    spyList.put(info.packageName, applicationName);
                    DebugLog.infoLog("PayControl", "getSpyAppsList():package = " + info.packageName + ", applicationName = " + applicationName);
                }
            }
        }
        return spyList;
    }

    /**
     * Entries are matched by exact package name.
     */
    private List<String> whiteAppsList =  new ArrayList<>(Arrays.asList("com.sec.android.easyMover"));

    public enum TypeTransaction {
        Text,
        PDF
    }
    public static int KEYS_MAX_COUNT = 64;
}
