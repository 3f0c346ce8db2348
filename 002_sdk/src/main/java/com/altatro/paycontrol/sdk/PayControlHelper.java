/*
 * Static helpers that the SDK runs against the PayControl singleton. They validate scanned QR text
 * by its first-line type code, check key expiry, write and display transaction PDFs and build XML
 * pull parsers. They also persist keys through the singleton's dataProvider; saving and
 * re-exporting a key export its HMAC and ECDSA material with the password, record a checksum, and
 * wrap both encrypted fields with CipherProvider before writing. A provider result of -1 maps to
 * PC_ERROR_KEY_SAVE_FAILED. A shared time-sync listener logs results using the static
 * timeCorrection.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.util.Base64;
import android.view.ViewGroup;

import com.altatro.paycontrol.sdk.pdf.PDFView;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCProcessQRScanResultCallback;
import com.altatro.paycontrol.sdk.utils.PCQRScanResultCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

class PayControlHelper {

    /**
     * Type codes expected in the first line of a scanned QR code
     */
    protected static int typeCodeRegular = 201;
    protected static int typeCodeSecond = 202;
    protected static int typeCodeDss = 203;

    /**
     * Gets Payment control singleton instance
     */
    private static PayControl getPayControl() {return PayControl.getInstance(); }

    /**
     * Returns the callback that processes QR scan results
     */
    protected static PCProcessQRScanResultCallback getQRScanCallback() {return getPayControl().pcProcessQRScanResultCallback; }


    /**
     * Validates a scanned QR code and reports the result to the callback
     */
    protected static void handleQRScanResult(String result, PCQRScanResultCallback callback) {
        // Empty input is rejected before splitting, so the callback always gets exactly one call,
        // either an error or a success.
        if (result == null || result.isEmpty()) {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
            return;
        }
        // Unpack received QR CODE
        String[] fields = result.split("\\n");
        // Stripping \r lets codes with CRLF line endings still match the \d{3} pattern.
        for (int i = 0; i < fields.length; i++)
            fields[i] = fields[i].replaceAll("\\r", "");
        // Checks if DSS id is received in QR code as type code
        if (fields.length > 0 && fields[0].matches("\\d{3}") && Integer.valueOf(fields[0]).compareTo(Integer.valueOf(typeCodeDss)) == 0) {
            callback.successFromQR(result, false);
            return;
        }
        else
            // Validating the field count and the type code
            if (fields.length < 6 || fields.length > 9 || !fields[0].matches("\\d{3}")) {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
            return;
        } else if (Integer.valueOf(fields[0]).compareTo(Integer.valueOf(typeCodeRegular)) == 0 ||
                Integer.valueOf(fields[0]).compareTo(Integer.valueOf(typeCodeSecond)) == 0) {
            // Only 201 and 202 reach success with true; any other three-digit code falls through
            // to the error below.
            callback.successFromQR(result, true);
        } else {
            callback.error(new PCError(PCError.PC_ERROR_QR_INCORRECT));
        }
    }

    /**
     * Checks and returns errors corresponding to key status
     */
    protected static int checkKeyStatus(PCKey pcKey) {
        // The first failing check wins: a missing key gives 14, an invalid handle gives 22, an
        // expired or unparseable date gives 3, and otherwise the result is 0.
        int error = 0;
        if (null == pcKey) {
            error = 14;
        } else if (!pcKey.hasValidHandle()) {
            error = 22;
        } else if (!isDateNotExpired(pcKey.getExpirationDate())) {
            error = 3;
        }
        return error;
    }

    /**
     * Load key values corresponding to key name from the data provider
     */
    protected static PCKey loadKey(String keyName, boolean useBackup) {
        return getPayControl().dataProvider.getKey(keyName, useBackup);
    }

    protected static KeyInfo[] loadAllKeys() {
        return getPayControl().dataProvider.loadKeyInfos();
    }

    protected static boolean deleteKeyByName(String name) {
        return getPayControl().dataProvider.removeKey(name);
    }

    /**
     * Write base64 encoded data to a temp file
     */
    protected static File writeTempFileFromBase64(Context context, String qrData) {
        File transactionsFile = null;
        FileOutputStream fos = null;
        // Decoding runs outside the try, so malformed Base64 throws to the caller instead of
        // returning null.
        byte[] transactionsData = Base64.decode(qrData, Base64.DEFAULT);
        try {
            // With a null suffix, createTempFile makes a file named transaction…tmp in the app
            // cache directory; the caller owns deleting it.
            transactionsFile = File.createTempFile("transaction", null, context.getCacheDir());
            fos = new FileOutputStream(transactionsFile, false);
            fos.write(transactionsData);
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            transactionsFile = null;
        } finally {
            try {
                // Closing in finally runs on both the success and failure paths; close errors are
                // only logged.
                if (fos != null) fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return transactionsFile;
    }

    /**
     * Display transaction pdf file in View
     */
    protected static PDFView showPdf(ViewGroup container, File transactionsFile, Object... params) {
        PDFView pdfView = new PDFView(container.getContext(), null);
        // The view is attached and fills the container before loading starts.
        container.addView(pdfView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int split = -1;
        String textHeader = null;
        int fontSize = -1;
        int headerColor = -1;
        int sideMargin = 0;
        int topMargin = 0;
        int separatorColor = -1;
        // params are positional: split, header text, font size, header color, side margin, top
        // margin, separator color. Each is read only when all earlier ones are given. The int
        // values must be boxed Integers or the cast throws ClassCastException. Omitted values stay
        // -1, or 0 for the margins.
        if (params != null && params.length > 0) {
            split = (int) params[0];
            if (params.length > 1) {
                // A null header becomes an empty string, while an omitted header stays null.
                textHeader = params[1] == null ? "" : params[1].toString();
                if (params.length > 2) {
                    fontSize = (int) params[2];
                    if (params.length > 3) {
                        headerColor = (int) params[3];
                        if (params.length > 4) {
                            sideMargin = (int) params[4];
                            if (params.length > 5) {
                                topMargin = (int) params[5];
                                if (params.length > 6) {
                                    separatorColor = (int) params[6];
                                }
                            }
                        }
                    }
                }
            }
        }
        // The side margin is passed to setBottomOffset and the separator color to setShadow.
        pdfView.fromFile(transactionsFile)
                .setSplit(split)
                .enableZoom(true)
                .setHeader(textHeader, fontSize, headerColor)
                .setBottomOffset(sideMargin)
                .setTopOffset(topMargin)
                .setShadow(separatorColor)
                .load();
        return pdfView;
    }

    /**
     * Creates a namespace-aware pull parser over the given XML string
     * @throws XmlPullParserException
     */
    protected static XmlPullParser parseXml(String code) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        // The parser is returned before any event is read; callers drive it with next().
        parser.setInput(new StringReader(code));
        return parser;
    }

    protected static boolean keyNameExists(String keyName) {
        return getPayControl().dataProvider.hasKeyName(keyName);
    }

    /**
     * Exports the key material with the password, encrypts it and stores the PCKey record
     */
    protected static int saveKey(PCKey pcKey, String keyName, String password) {
        DebugLog.infoLog("PayControl-SDK", "   --- saveKey");
        int results = PCError.PC_ERROR_OK;

        // The limit is checked before anything is changed, so a rejected call leaves pcKey
        // untouched.
        if (getPayControl().getKeysCount() >= PayControl.KEYS_MAX_COUNT) {
            return PCError.PC_ERROR_MAX_KEYS_COUNT_EXCEEDED;
        }
        // Create new item
        pcKey.setKeyName(keyName);
        pcKey.setEncrypting_algorithm(PCKey.AES_ECB_SHA256);

        DebugLog.infoLog("PayControl-SDK", "   keyName and encrypting algorithm have been prepared");

        // Export HMAC keys
        if (pcKey.getHandle_hmac() != 0) {
            // A zero handle means there is no HMAC key to export, so the step is skipped; the
            // ECDSA step below follows the same rule.
            pcKey.exportKeys(password);
        }
        DebugLog.infoLog("PayControl-SDK", "   symmetric keys have been encrypted");

        // Export ECDSA keys
        if (pcKey.getHandle_ecdsa() != 0) {
            pcKey.exportECDSAKey(password);
        }
        DebugLog.infoLog("PayControl-SDK", "   ECDSA keys have been encrypted");

        // saveChecksum runs after both exports and before the CipherProvider wrap;
        // exportAndUpdateKey uses the same order.
        pcKey.saveChecksum();
        pcKey.setEncryptedKeyValue(CipherProvider.encrypt(pcKey.getEncryptedKeyValue()));
        pcKey.setEncryptedPrivateKey(CipherProvider.encrypt(pcKey.getEncryptedPrivateKey()));

        // addKey returns the new row id, or -1 on failure.
        long resultInsert = getPayControl().dataProvider.addKey(pcKey);
        DebugLog.infoLog("PayControl-SDK", "   Database have been updated");

        // The fingerprint flag is set even when the insert fails.
        pcKey.setFingerPrintSet(true);

        DebugLog.infoLog("PayControl-SDK", "   setFingerPrintSet done");

        if (resultInsert != -1){
            // The row id becomes the key id as a decimal string.
            pcKey.setKeyId(resultInsert + "");
        } else {
            results = PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
        return results;
    }

    /**
     * Inserts the key values into the data provider
     */
    protected static int insertKey(PCKey pcKey, String keyName) {
        // Unlike saveKey, this stores the key as it is, with no export, checksum or CipherProvider
        // wrapping, so its encrypted fields must already be in stored form.
        if (getPayControl().getKeysCount() == PayControl.KEYS_MAX_COUNT) {
            return PCError.PC_ERROR_MAX_KEYS_COUNT_EXCEEDED;
        }
        // Create new item
        pcKey.setKeyName(keyName);
        pcKey.setEncrypting_algorithm(PCKey.AES_ECB_SHA256);

        long resultInsert = getPayControl().dataProvider.addKey(pcKey);
        pcKey.setFingerPrintSet(true);

        if (resultInsert != -1){
            pcKey.setKeyId(resultInsert + "");
        } else {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }

        return PCError.PC_ERROR_OK;
    }

    protected static int renameKey(PCKey pcKey, String keyName){
        // The name changes in memory before the update, so it stays changed even if the update
        // returns -1.
        pcKey.setKeyName(keyName);

        long resultUpdate = getPayControl().dataProvider.updateKeyInfo(pcKey);
        if(resultUpdate != -1){
            return PCError.PC_ERROR_OK;
        }else{
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
    }

    protected static boolean isDateNotExpired(String expirationDate) {
        boolean isNotExpired = false;
        // A parsed date means midnight at the start of that day, and it is compared with this
        // moment minus one day. A key dated day D therefore passes until the midnight that ends D.
        // Null or unparseable input returns false.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        try {
            java.util.Date date = sdf.parse(expirationDate);
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            java.util.Date yesterday = new Date(calendar.getTimeInMillis());
            if (date.after(yesterday) || (date.compareTo(yesterday) == 0)) {
                isNotExpired = true;
            }
        } catch (Exception e) {

        }
        return isNotExpired;
    }

    protected static int updateKey(PCKey pcKey) {
        // A missing dataProvider is reported as a save failure instead of throwing.
        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        } else if (getPayControl().dataProvider.updateKeyMeta(pcKey) != -1) {
            return PCError.PC_ERROR_OK;
        } else {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
    }

    protected static int deleteKey(PCKey pcKey) {
        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        } else if (getPayControl().dataProvider.updateKeyState(pcKey) != -1) {
            return PCError.PC_ERROR_OK;
        } else {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
    }

    protected static int invalidateKey(PCKey pcKey) {
        if (getPayControl().dataProvider == null) {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        } else if (getPayControl().dataProvider.updateKeyFlags(pcKey) != -1) {
            return PCError.PC_ERROR_OK;
        } else {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
    }

    /**
     * Re-exports the key material with password in the same order as saveKey, but rewrites the
     * existing row via updateKeyValue and does not check the key-count limit.
     */
    protected static int exportAndUpdateKey(PCKey pcKey, String password) {
        // Updating HMAC
        if (pcKey.getHandle_hmac() != 0) {
            pcKey.exportKeys(password);
        }

        // Updating ECDSA
        if (pcKey.getHandle_ecdsa() != 0) {
            pcKey.exportECDSAKey(password);
        }

        pcKey.saveChecksum();
        pcKey.setEncryptedKeyValue(CipherProvider.encrypt(pcKey.getEncryptedKeyValue()));
        pcKey.setEncryptedPrivateKey(CipherProvider.encrypt(pcKey.getEncryptedPrivateKey()));

        if (getPayControl().dataProvider.updateKeyValue(pcKey) != -1) {
            return PCError.PC_ERROR_OK;
        } else {
            return PCError.PC_ERROR_KEY_SAVE_FAILED;
        }
    }

    /**
     * Must be assigned before a sync reports a connectivity error, a corrected time or an
     * already-correct time, because onDone reads it in those branches.
     */
    protected static TimeCorrectionPrefs timeCorrection = null;

    /**
     *  Callback that logs the result of the time synchronization
     */
    protected static Controller.TimeSyncListener timeSyncListener = new Controller.TimeSyncListener() {
        @Override
        public void onStarted() {
            DebugLog.infoLog("PayControl-SDK", "onStarted");
        }
        @Override
        public void onDone(Controller.TimeSyncResult result) {
            // Ignore results once the SDK instance has been finished
            if (getPayControl().isFinish) return;

            switch(result) {
                case CANCELLED_BY_USER:
                    DebugLog.infoLog("PayControl-SDK", "onDone::CANCELLED_BY_USER");
                    break;
                case ERROR_CONNECTIVITY_ISSUE:
                    DebugLog.infoLog("PayControl-SDK", "onDone::ERROR_CONNECTIVITY_ISSUE::" + timeCorrection.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_CORRECTED:
                    DebugLog.infoLog("PayControl-SDK", "onDone::TIME_CORRECTED::" + timeCorrection.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                case TIME_ALREADY_CORRECT:
                    DebugLog.infoLog("PayControl-SDK", "onDone::TIME_ALREADY_CORRECT::" + timeCorrection.getCorrectedTimeMillis() + ", " + System.currentTimeMillis());
                    break;
                default:
                    // A result not listed here throws IllegalArgumentException on the thread that
                    // called onDone.
                    throw new IllegalArgumentException(String.valueOf(result));
            }

        }
    };
}
