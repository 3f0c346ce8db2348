/*
 * Covers the key life cycle through PayControl and PCKey without any server. It imports full and
 * half keys from a key QR and refuses malformed ones, then stores keys under passwords, lists
 * them, and unlocks them again. It also exports to and imports from XML, and renames, re-passwords
 * and deletes keys. Code and signature calls are checked in both text and Transaction forms, along
 * with the numeric error each refusal reports. Other tests cover transaction QR parsing,
 * fingerprints, handle expiry across pause and resume, detection of apps asking for certain
 * permissions, logging levels, migration of rows from the earlier SQLite table, the key count
 * limit, and the checksums kept in the shared-preferences key list. The Result helper records
 * callback outcomes, which are read straight after each call, so every callback here runs
 * synchronously.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateDeclineCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCCalculateSignatureCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCTransactionInfoCallback;
import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;

import java.time.Duration;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PayControlKeysTest {

    /**
     * 64 + 64 hex digits, a 64-byte key value.
     */
    private static final String RAW_KEY = "0123456789abcdef".repeat(4) + "fedcba9876543210".repeat(4);
    private static final String PASSWORD = "secret1";
    /**
     * Read back by transactionInfoIsReadFromQr as system SYS, user USER, id TX1, Offline
     * confirmation, code length 8 and text "Pay 100".
     */
    private static final String TRANSACTION_QR = "1\nSYS\nUSER\nTX1\n1\n8\nPay 100";

    private final Context context = RuntimeEnvironment.getApplication();
    private PayControl payControl;

    @Before
    public void setUp() {
        payControl = start();
    }

    @After
    public void tearDown() {
        // Resets logging so that a level chosen by one test is not left set after it.
        payControl.setLogging(PayControl.PC_NO_LOGGING);
    }

    private PayControl start() {
        // Also used inside tests to build a new PayControl over the same storage, as the next app
        // start would.
        AndroidKeyStoreProvider.install();
        return new PayControl(context);
    }

    private static String keyQr(String typeCode, String keyValue, String expirationDate) {
        // Lines: type code, system, user, a field set to 1, key value, expiry date as dd.MM.yyyy,
        // 0, and two URLs that these tests never contact.
        return typeCode + "\nSYS\nUSER\n1\n" + keyValue + "\n" + expirationDate + "\n0\nhttp://127.0.0.1:9\nhttp://127.0.0.1:9";
    }

    private PCKey importFullKey() {
        return payControl.importFromQRValue(keyQr("201", RAW_KEY, "31.12.2099"));
    }

    private PCKey storedKey(String name) {
        PCKey key = importFullKey();
        assertEquals(0, key.store(name, PASSWORD));
        return key;
    }

    private KeyInfo[] listKeys() {
        Result listed = new Result();
        payControl.listKeys(listed);
        return listed.keys;
    }

    private Result submit(PCKey key, String password) {
        Result submitted = new Result();
        key.submitPassword(password, submitted);
        return submitted;
    }

    private Result confirm(PCKey key, String text) {
        Result confirmed = new Result();
        // Always asks for 6 digits; a Transaction carrying its own length would override this, as
        // codesAndSignaturesAreCalculatedFromTextAndTransaction shows.
        payControl.calculateConfirmationCode(key, text, 6, confirmed);
        return confirmed;
    }

    private Transaction transaction() {
        Result info = new Result();
        payControl.getTransactionInfo(TRANSACTION_QR, info);
        return info.transaction;
    }

    /** Every code call in its String and Transaction form, in that order. */
    private Result[] allCodes(PCKey key, Transaction transaction) {
        // Slots 0 and 1 hold confirmation codes, 2 and 3 decline codes, and 4 and 5 signatures,
        // each first from text and then from the Transaction.
        Result[] results = {new Result(), new Result(), new Result(), new Result(), new Result(), new Result()};
        payControl.calculateConfirmationCode(key, "Pay 100", 6, results[0]);
        payControl.calculateConfirmationCode(key, transaction, 6, results[1]);
        payControl.calculateDeclineCode(key, "Pay 100", 6, results[2]);
        payControl.calculateDeclineCode(key, transaction, 6, results[3]);
        payControl.calculateSignature(key, "Pay 100", results[4]);
        payControl.calculateSignature(key, transaction, results[5]);
        return results;
    }

    private static int[] errors(Result[] results) {
        int[] errors = new int[results.length];
        for (int i = 0; i < results.length; i++) {
            // 0 for success, -1 if the callback never ran, otherwise the error type.
            errors[i] = results[i].error;
        }
        return errors;
    }

    /** Writes rows into the key table of the earlier SQLite storage, as an earlier version did. */
    private void insertLegacyKeys(int count) {
        // OPEN_READWRITE without CREATE_IF_NECESSARY needs an existing file, so this runs after
        // setUp's PayControl.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(context.getDatabasePath("key_information").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (int i = 0; i < count; i++) {
            ContentValues row = new ContentValues();
            row.put("user_id", "OLD" + i);
            row.put("key_name", "Old " + i);
            // Stored as yyyy-MM-dd; the listing at the later start shows it as 31.12.2099.
            row.put("date", "2099-12-31");
            row.put("key_type_system", 0);
            row.put("key_id_system", "SYS");
            row.put("key_fingerprint", 0);
            // The key value goes in as raw bytes, not as hex text.
            row.put("key_value", HexUtils.fromHex(RAW_KEY));
            database.insert("keys", null, row);
        }
        database.close();
    }

    /** Records what a callback was given; error is 0 after success. */
    private static class Result implements PCSimpleCallback, PCCalculateConfirmationCodeCallback, PCCalculateDeclineCodeCallback,
            PCCalculateSignatureCallback, PCExportKeyCallback, PCListKeysCallback, PCTransactionInfoCallback {
        int error = -1;
        String code;
        String fullCode;
        KeyInfo[] keys;
        Transaction transaction;

        public void success() { error = 0; }
        public void success(String code, String fullCode) { error = 0; this.code = code; this.fullCode = fullCode; }
        /**
         * Shared by signature and export results, both of which arrive in code.
         */
        public void success(String value) { error = 0; code = value; }
        public void success(KeyInfo[] keys) { error = 0; this.keys = keys; }
        public void success(Transaction transaction) { error = 0; this.transaction = transaction; }
        public void error(PCError error) { this.error = error.getType(); }
    }

    @Test
    public void fullKeyQrIsImportedStoredAndListed() {
        assertTrue(payControl.isEmpty());
        PCKey key = importFullKey();
        // 0 marks a complete key; a half key reports 20 until combineKey succeeds.
        assertEquals(0, key.isCompleted());
        assertEquals(0, key.store("Main", PASSWORD));

        KeyInfo[] keys = listKeys();
        assertEquals(1, keys.length);
        assertEquals(key.getKeyId(), keys[0].getKeyID());
        assertEquals("Main", keys[0].getKeyName());
        assertEquals("USER", keys[0].getUserId());
        assertEquals("SYS", keys[0].getSystemId());
        assertEquals("31.12.2099", keys[0].getExpirationDate());
        assertEquals(1, payControl.getKeysCount());
        assertFalse(payControl.isEmpty());
        assertEquals(0, confirm(key, "Pay 100").error);
    }

    @Test
    public void keyQrWithALetterTypeCodeOrABadKeyLineIsRefused() {
        assertNull(payControl.importFromQRValue(keyQr("abc", RAW_KEY, "31.12.2099")));
        assertNull(payControl.importFromQRValue(keyQr("201", "not a hex key", "31.12.2099")));
    }

    @Test
    public void halfKeyQrIsCombinedWithItsPassword() {
        // The half-key QR carries the raw key encrypted with "half-pass" and the bytes of "USER",
        // written as hex.
        String half = HexUtils.toHexString(CryptoUtils.encryptWithPassword("half-pass", "USER".getBytes(), HexUtils.fromHex(RAW_KEY)));
        PCKey key = payControl.importFromQRValue(keyQr("202", half, "31.12.2099"));
        assertEquals(20, key.isCompleted());
        // An empty password gives 5 and a wrong one gives 16; neither completes the key.
        assertEquals(5, key.combineKey(""));
        assertEquals(16, key.combineKey("wrong-pass"));
        assertEquals(0, key.combineKey("half-pass"));
        assertEquals(0, key.isCompleted());
        // The combined key gives the same full code as the raw key imported directly.
        assertEquals(confirm(importFullKey(), "Pay 100").fullCode, confirm(key, "Pay 100").fullCode);
        assertEquals(0, key.store("Half", PASSWORD));
    }

    @Test
    public void storedKeyIsUnlockedByItsPassword() {
        PCKey stored = importFullKey();
        // The key pair is made before storing, so the reloaded key can sign at the end of the
        // test.
        assertEquals(0, stored.generateKeyPair());
        assertEquals(0, stored.store("Main", PASSWORD));
        String expected = confirm(stored, "Pay 100").fullCode;
        stored.freeHandle();

        PCKey key = payControl.importFromStorage(stored.getKeyId());
        // A key loaded from storage has no usable handle until submitPassword succeeds, so code
        // calls answer 22.
        assertEquals(22, confirm(key, "Pay 100").error);
        // An empty password gives 7 and a wrong one gives 8; the right one then gives back the
        // same full code as before storage.
        assertEquals(7, submit(key, "").error);
        assertEquals(8, submit(key, "wrong-pass").error);
        assertEquals(0, submit(key, PASSWORD).error);
        assertEquals(expected, confirm(key, "Pay 100").fullCode);
        Result signed = new Result();
        payControl.calculateSignature(key, transaction(), signed);
        assertEquals(0, signed.error);
    }

    @Test
    public void exportedKeyIsImportedFromXml() {
        PCKey stored = storedKey("Main");
        Result exported = new Result();
        payControl.exportKey(stored.getKeyId(), exported);
        // The export XML holds the user id as a userId element.
        assertTrue(exported.code, exported.code.contains("<userId>USER</userId>"));

        PCKey imported = payControl.importFromXML(exported.code);
        assertEquals("SYS", imported.getSystemId());
        assertEquals("31.12.2099", imported.getExpirationDate());
        // The XML-imported key is stored with a name only, and the original password still unlocks
        // it afterwards.
        assertEquals(0, imported.store("Restored"));
        PCKey restored = payControl.importFromStorage(imported.getKeyId());
        assertEquals("Restored", restored.getKeyName());
        assertEquals(0, submit(restored, PASSWORD).error);
        assertEquals(confirm(stored, "Pay 100").fullCode, confirm(restored, "Pay 100").fullCode);

        Result missing = new Result();
        payControl.exportKey("999", missing);
        // An unknown id gives 14 on export, as it does on delete.
        assertEquals(14, missing.error);
    }

    @Test
    public void storedKeyIsRenamedGivenNewPasswordsAndDeleted() {
        PCKey key = storedKey("Main");
        assertEquals(0, key.rename("Renamed"));
        assertEquals("Renamed", listKeys()[0].getKeyName());

        Result updated = new Result();
        // The form with old and new password succeeds on the stored key, while the form without
        // the old password gets 22 on it.
        key.updatePassword(key.getKeyId(), PASSWORD, "second-pass", updated);
        assertEquals(0, updated.error);
        Result withoutHandles = new Result();
        key.updatePassword(key.getKeyId(), "third-pass", withoutHandles);
        assertEquals(22, withoutHandles.error);

        PCKey loaded = payControl.importFromStorage(key.getKeyId());
        assertEquals(8, submit(loaded, PASSWORD).error);
        assertEquals(0, submit(loaded, "second-pass").error);
        Result replaced = new Result();
        // The form without the old password succeeds on a key just unlocked by submitPassword.
        loaded.updatePassword(loaded.getKeyId(), "third-pass", replaced);
        assertEquals(0, replaced.error);
        assertEquals(0, submit(payControl.importFromStorage(key.getKeyId()), "third-pass").error);

        Result deleted = new Result();
        payControl.deleteKey(key.getKeyId(), deleted);
        assertEquals(0, deleted.error);
        assertEquals(0, payControl.getKeysCount());
        Result unknown = new Result();
        payControl.deleteKey(key.getKeyId(), unknown);
        // Deleting the same id a second time gives 14.
        assertEquals(14, unknown.error);
    }

    @Test
    public void codesAndSignaturesAreCalculatedFromTextAndTransaction() {
        PCKey key = importFullKey();
        assertEquals(0, key.generateKeyPair());
        Result[] results = allCodes(key, transaction());

        // new int[6] is all zeros, so every call of both forms succeeded.
        assertArrayEquals(new int[6], errors(results));
        assertTrue(results[0].code.matches("\\d{6}"));
        assertTrue(results[0].fullCode.matches("[0-9a-f]{64}"));
        // the transaction carries code length 8, which takes the place of the argument
        assertTrue(results[1].code.matches("\\d{8}"));
        // The transaction text is also "Pay 100", so both forms give the same full code; decline
        // codes differ from confirmation codes and change with the text.
        assertEquals(results[0].fullCode, results[1].fullCode);
        assertEquals(results[2].fullCode, results[3].fullCode);
        assertNotEquals(results[0].fullCode, results[2].fullCode);
        assertNotEquals(results[0].fullCode, confirm(key, "Pay 200").fullCode);
        assertTrue(results[4].code.matches("30[0-9a-f]+"));
        assertTrue(results[5].code.matches("30[0-9a-f]+"));
    }

    @Test
    public void codeCallsRefuseExpiredKeysAndKeysWithoutHandles() {
        Transaction transaction = transaction();
        PCKey expired = payControl.importFromQRValue(keyQr("201", RAW_KEY, "01.01.2000"));
        // An expiry of 01.01.2000 makes all six calls answer 3.
        assertArrayEquals(new int[]{3, 3, 3, 3, 3, 3}, errors(allCodes(expired, transaction)));

        PCKey withoutHandles = importFullKey();
        withoutHandles.freeHandle();
        // After freeHandle, all six calls answer 22.
        assertArrayEquals(new int[]{22, 22, 22, 22, 22, 22}, errors(allCodes(withoutHandles, transaction)));

        Result withoutKeyPair = new Result();
        payControl.calculateSignature(importFullKey(), transaction, withoutKeyPair);
        // A fresh key that never ran generateKeyPair also gets 22 from the signature call.
        assertEquals(22, withoutKeyPair.error);
    }

    @Test
    public void transactionInfoIsReadFromQr() {
        Transaction transaction = transaction();
        assertEquals("SYS", transaction.getSystemId());
        assertEquals("USER", transaction.getUserId());
        assertEquals("TX1", transaction.getTransactionId());
        assertEquals(PayControl.TypeConfirmation.Offline, transaction.getTypeConfirmation());
        assertEquals(8, transaction.getConfirmationCodeLength());
        assertEquals("Pay 100", transaction.getTransactionText());

        Result empty = new Result();
        payControl.getTransactionInfo("", empty);
        // An empty QR string gives error type 1.
        assertEquals(1, empty.error);
    }

    @Test
    public void fingerPrintHasTheRequestedLength() {
        String shortPrint = payControl.getFingerPrint(8);
        String longPrint = payControl.getFingerPrint(20);
        assertTrue(shortPrint.matches("[0-9a-f]{8}"));
        assertEquals(20, longPrint.length());
        // The 20-character print ends with the 8-character one, so shorter prints are the tail of
        // longer ones; a request for 100 is capped at 64 characters.
        assertTrue(longPrint.endsWith(shortPrint));
        assertEquals(64, payControl.getFingerPrint(100).length());
    }

    /** Instrumenting the SDK puts its clock on the paused looper's, which the test moves on. */
    @Test
    @Config(instrumentedPackages = "com.altatro.paycontrol.sdk")
    public void resumeDropsHandlesOlderThanFifteenSeconds() {
        PCKey key = importFullKey();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        payControl.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Resumed 10 s after pause, and 20 s after import, the handle survives, so the age is
        // counted from pause.
        payControl.resume();
        assertTrue(key.hasValidHandle());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // 16 s after pause, resume drops the handle.
        payControl.resume();
        assertFalse(key.hasValidHandle());
    }

    @Test
    public void spyAppsAskingForBothPermissionsAreListed() {
        shadowOf(context.getPackageManager()).installPackage(packageAsking("com.example.watcher", "Watcher",
                "android.permission.PACKAGE_USAGE_STATS", "android.permission.SYSTEM_ALERT_WINDOW"));
        shadowOf(context.getPackageManager()).installPackage(packageAsking("com.example.overlay", "Overlay",
                "android.permission.SYSTEM_ALERT_WINDOW"));
        // Only the package asking for both permissions is listed, keyed by package name with its
        // label as the value.
        assertEquals(Collections.singletonMap("com.example.watcher", "Watcher"), payControl.getSpyAppsList());
    }

    private static PackageInfo packageAsking(String packageName, String label, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        return info;
    }

    @Test
    public void loggingFollowsTheChosenLevel() {
        payControl.setLogging(PayControl.PC_NO_LOGGING);
        importFullKey().generateKeyPair();
        // With logging off, nothing is logged under the PCKey tag.
        assertTrue(ShadowLog.getLogsForTag("PCKey").isEmpty());

        payControl.setLogging(PayControl.PC_LOG_DEBUG);
        importFullKey().generateKeyPair();
        assertFalse(ShadowLog.getLogsForTag("PCKey").isEmpty());
        // The debug level logs under PCKey but leaves out private key values and the encrypted
        // half key.
        assertFalse(logged("private key is"));
        String half = HexUtils.toHexString(CryptoUtils.encryptWithPassword("half-pass", "USER".getBytes(), HexUtils.fromHex(RAW_KEY)));
        assertEquals(0, payControl.importFromQRValue(keyQr("202", half, "31.12.2099")).combineKey("half-pass"));
        assertFalse(logged(half));

        payControl.setLogging(PayControl.PC_LOG_DEBUG | PayControl.PC_LOG_KEY_VALUES);
        importFullKey().generateKeyPair();
        // Only adding PC_LOG_KEY_VALUES lets the private key reach the log.
        assertTrue(logged("private key is"));
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PCKey")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void keysOfTheEarlierSqliteStorageAreListedAfterTheNextStart() {
        insertLegacyKeys(2);
        // Two legacy rows, then a restart; both keys are listed in row order, and key_type_system
        // 0 comes back as Regular.
        payControl = start();

        KeyInfo[] keys = listKeys();
        assertEquals(2, keys.length);
        assertEquals("Old 0", keys[0].getKeyName());
        assertEquals("OLD1", keys[1].getUserId());
        assertEquals("31.12.2099", keys[1].getExpirationDate());
        assertEquals(PayControl.TypeSystem.Regular, keys[1].getType());
    }

    @Test
    public void destroyFreesTheHandlesOfStoredKeys() {
        PCKey key = storedKey("Main");
        payControl.destroy();

        payControl = start();
        // After destroy and a restart, the stored key is still there, but confirm answers 22 until
        // it is unlocked.
        assertEquals(22, confirm(payControl.importFromStorage(key.getKeyId()), "Pay 100").error);
    }

    @Test
    public void namesAndPasswordsAreChecked() {
        PCKey first = storedKey("Main");
        PCKey second = importFullKey();
        // Error types: empty password 7, five-character password 12, empty name 6, and 11 for
        // "MAIN" beside the stored "Main", so names clash regardless of case.
        assertEquals(7, second.store("Second", ""));
        assertEquals(12, second.store("Second", "12345"));
        assertEquals(6, second.store("", PASSWORD));
        assertEquals(11, second.store("MAIN", PASSWORD));
        // The name-only form gives 23 on a key just imported from the QR, while six characters are
        // enough for a password.
        assertEquals(23, second.store("Second"));
        assertEquals(0, second.store("Second", "123456"));

        assertEquals(6, first.rename(""));
        // "second" clashes with the now stored "Second", again regardless of case.
        assertEquals(11, first.rename("second"));

        PCKey withoutHandles = importFullKey();
        withoutHandles.freeHandle();
        // Name checks come first even without handles: 6 and 11 are reported before 22.
        assertEquals(6, withoutHandles.store(""));
        assertEquals(11, withoutHandles.store("Main"));
        assertEquals(22, withoutHandles.store("Third", PASSWORD));
    }

    @Test
    public void keyCountIsLimitedToSixtyFour() {
        insertLegacyKeys(PayControl.KEYS_MAX_COUNT - 1);
        payControl = start();
        // KEYS_MAX_COUNT - 1 legacy rows plus this one fill the limit, so the next store gives 13
        // and the count stays at KEYS_MAX_COUNT.
        assertEquals(0, importFullKey().store("Last", PASSWORD));
        assertEquals(13, importFullKey().store("One too many", PASSWORD));
        assertEquals(PayControl.KEYS_MAX_COUNT, payControl.getKeysCount());
    }

    @Test
    public void changedKeyValueIsRefusedByItsChecksum() throws Exception {
        PCKey key = storedKey("Main");
        SharedPreferences preferences = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
        JSONArray keys = new JSONArray(preferences.getString("PayControlKeysList", "[]"));
        // Swaps the stored key-value checksum for the checksum of a single byte, so it no longer
        // matches the stored key.
        keys.getJSONObject(0).put("key_checksum_key_value", CryptoUtils.sha256Base64(new byte[]{1}));
        preferences.edit().putString("PayControlKeysList", keys.toString()).commit();

        // Both unlocking and exporting answer 26 on the mismatch, and the export hands back no
        // XML.
        assertEquals(26, submit(payControl.importFromStorage(key.getKeyId()), PASSWORD).error);
        Result exported = new Result();
        payControl.exportKey(key.getKeyId(), exported);
        assertEquals(26, exported.error);
        assertNull(exported.code);
    }

    @Test
    public void keyStoredWithoutChecksumsIsUnlockedAgainAndAgain() throws Exception {
        PCKey key = storedKey("Main");
        SharedPreferences preferences = context.getSharedPreferences("com.altatro.paycontrol.sdk", Context.MODE_PRIVATE);
        JSONArray keys = new JSONArray(preferences.getString("PayControlKeysList", "[]"));
        // With both checksum entries gone, the key still unlocks, and it unlocks again on a second
        // submit.
        keys.getJSONObject(0).remove("key_checksum_key_value");
        keys.getJSONObject(0).remove("key_checksum_private_key");
        preferences.edit().putString("PayControlKeysList", keys.toString()).commit();

        PCKey loaded = payControl.importFromStorage(key.getKeyId());
        assertEquals(0, submit(loaded, PASSWORD).error);
        assertEquals(0, submit(loaded, PASSWORD).error);
    }
}
