/*
 * Checks the flow of a key read from a key QR and reported as a Dss key. The key is stored under a
 * password, listed, reloaded by id and unlocked, and it yields confirmation codes of the expected
 * shape. The key is also exported to XML and imported again; the confirmation and auth codes of
 * the imported key are recomputed here with plain HMAC-SHA256 over the SDK's TLV-encoded requests
 * and compared. The stored password must not reach the log even at the most verbose level. Each
 * test installs the key store stub before building a fresh PayControl on the Robolectric
 * application.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCExportKeyCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DssKeyTest {

    /**
     * 128 hex digits, that is 64 bytes, which the second test splits into two 32-byte halves.
     */
    private static final String KEY_HEX =
            "00112233445566778899AABBCCDDEEFF0123456789ABCDEFFEDCBA9876543210"
            + "0F0E0D0C0B0A09080706050403020100A1B2C3D4E5F60718293A4B5C6D7E8F90";
    /**
     * Key QR with one value per line; the URLs point at the loopback address, and these tests make
     * no server call.
     */
    private static final String QR = "201\nSYS\nUSER\n2\n" + KEY_HEX
            + "\n31.12.2099\n0\nhttp://127.0.0.1:1\nhttp://127.0.0.1:1";
    private static final String PASSWORD = "secret-password";

    private PayControl payControl;

    @Before
    public void startPayControl() {
        com.altatro.paycontrol.stubs.AndroidKeyStoreProvider.install();
        payControl = new PayControl(RuntimeEnvironment.getApplication());
    }

    @Test
    public void dssKeyStoresLoadsUnlocksAndConfirms() {
        PCKey imported = payControl.importFromQRValue(QR);
        assertEquals(PayControl.TypeSystem.Dss, imported.getType());
        assertEquals(0, imported.store("dss key", PASSWORD));

        KeyInfo[] keys = listKeys();
        assertEquals(1, keys.length);
        PCKey loaded = payControl.importFromStorage(keys[0].getKeyID());
        // A wrong password ends in error type 8, and the right one still succeeds afterwards, so
        // one failed try does not lock the key.
        assertEquals(8, submitPassword(loaded, "wrong-password"));
        assertEquals(0, submitPassword(loaded, PASSWORD));

        // A one-slot array lets the anonymous callback hand back its values; they are read
        // straight after the call, so the callback must have run synchronously.
        final String[] codes = new String[2];
        payControl.calculateConfirmationCode(loaded, "Pay 100.00 to the shop", 6, new PCCalculateConfirmationCodeCallback() {
            public void success(String code, String fullCode) { codes[0] = code; codes[1] = fullCode; }
            public void error(PCError error) { throw new AssertionError("error " + error.getType()); }
        });
        assertTrue(codes[0], codes[0].matches("[0-9]{6}"));
        // 64 hex digits are the 32 bytes of a whole HMAC-SHA256 digest, while the short code is
        // decimal.
        assertTrue(codes[1], codes[1].matches("[0-9A-Fa-f]{64}"));
    }

    @Test
    public void exportedDssKeyImportsFromXmlAndCodesUseTheKeyHalves() throws Exception {
        assertEquals(0, payControl.importFromQRValue(QR).store("dss key", PASSWORD));
        final String[] xml = new String[1];
        payControl.exportKey(listKeys()[0].getKeyID(), new PCExportKeyCallback() {
            public void success(String keyXml) { xml[0] = keyXml; }
            public void error(PCError error) { throw new AssertionError("error " + error.getType()); }
        });
        PCKey fromXml = payControl.importFromXML(xml[0]);
        assertNotNull(fromXml);
        assertEquals(0, submitPassword(fromXml, PASSWORD));

        // The first half of the key makes confirmation codes, the second half auth codes, both
        // HMAC-SHA256; a short code is cut from the first bytes of the digest. The transaction
        // text spans several SHA-256 blocks.
        byte[] key = HexUtils.fromHex(KEY_HEX);
        byte[] hmacHalf = Arrays.copyOfRange(key, 0, 32);
        byte[] authHalf = Arrays.copyOfRange(key, 32, 64);
        long time = 1700000000L;
        Transaction transaction = new Transaction();
        // 150 NUL characters replaced by 'x' give a text of 150 'x'.
        transaction.setTransactionText(new String(new char[150]).replace('\0', 'x'));
        transaction.setUserId("USER");
        // The code counter is the time divided by the key's interval; an interval of 30 seconds
        // would give 1700000000 / 30 = 56666666.
        long hmacCounter = time / fromXml.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_HMAC);
        byte[] digest = hmacSha256(hmacHalf, TlvEncoder.buildConfirmationRequest(transaction, null, hmacCounter));

        // A requested length of 0 returns the full digest as hex rather than a short code.
        assertEquals(HexUtils.toHexString(digest), fromXml.generateConfirmationCode(transaction, null, time, 0));
        // The first 4 digest bytes, in reversed order, are truncated to 6 decimal digits.
        assertEquals(DynamicTruncator.truncate(CommonUtils.reverseBytes(Arrays.copyOf(digest, 4)), 6, false),
                fromXml.generateConfirmationCode(transaction, null, time, 6));
        long authCounter = time / fromXml.getCodeExpirationInterval(PayControl.PCCodeType.PC_CODE_TYPE_AUTH);
        // Auth codes for fetching transaction data use the second key half and the transaction id
        // instead of the transaction content.
        assertEquals(HexUtils.toHexString(hmacSha256(authHalf, TlvEncoder.buildTransactionIdRequest("T-1", authCounter))),
                fromXml.calculateAuthCodeForGetTransactionData("T-1", time));
    }

    @Test
    public void theExportPasswordIsNotLogged() {
        payControl.setLogging(PayControl.PC_LOG_DEBUG | PayControl.PC_LOG_KEY_VALUES);
        assertEquals(0, payControl.importFromQRValue(QR).store("dss key", PASSWORD));
        // Logging is switched off again before the captured logs are scanned.
        payControl.setLogging(PayControl.PC_NO_LOGGING);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(PASSWORD));
        }
    }

    private KeyInfo[] listKeys() {
        final KeyInfo[][] keys = new KeyInfo[1][];
        payControl.listKeys(new PCListKeysCallback() {
            public void success(KeyInfo[] found) { keys[0] = found; }
            public void error(PCError error) { throw new AssertionError("error " + error.getType()); }
        });
        return keys[0];
    }

    private static int submitPassword(PCKey key, String password) {
        // -1 stays in place if the callback never runs; 0 means success, and any other value is
        // the error type.
        final int[] result = {-1};
        key.submitPassword(password, new PCSimpleCallback() {
            public void success() { result[0] = 0; }
            public void error(PCError error) { result[0] = error.getType(); }
        });
        return result[0];
    }

    /**
     * Reference HMAC-SHA256 from the standard JCA provider, independent of the SDK's own code.
     */
    private static byte[] hmacSha256(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
