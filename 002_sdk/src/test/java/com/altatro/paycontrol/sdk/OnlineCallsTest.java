/*
 * Runs the PayControl server calls against a local InteractionServer, which knows two users
 * sharing one system and three transactions. setUp points the time-sync URL property at that
 * server and builds user1's key from a key QR that carries the server URL. Each call reports
 * through an Answer, which waits by polling and idling the main looper, because results arrive
 * there asynchronously. The tests check that the calls succeed, that the server records the new
 * transaction status, and that failures report an HTTP code or an error type. tearDown restores
 * the earlier time URL and stops the server.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISListTransactionsCallback;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCISTransactionDataCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;
import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;
import com.altatro.paycontrol.stubs.InteractionServer;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineCallsTest {

    private static final String KEY_HEX = "000102030405060708090a0b0c0d0e0f101112131415161718191a1b1c1d1e1f"
            + "202122232425262728292a2b2c2d2e2f303132333435363738393a3b3c3d3e3f";
    private static final String TEXT = "Payment 100.00 EUR to ACME";

    /**
     * The property value before the test, so tearDown can put it back.
     */
    private final String timeUrl = System.getProperty(TimeSyncTest.TIME_URL);
    private InteractionServer server;
    private PayControl payControl;
    private PCKey key;

    @Before
    public void setUp() throws Exception {
        server = InteractionServer.start(0, 0);
        System.setProperty(TimeSyncTest.TIME_URL, server.getTimeUrl());
        server.addUser("user1", "sys1", KEY_HEX);
        // Swapping every '0' for 'f' gives user2 a key that differs from user1's.
        server.addUser("user2", "sys1", KEY_HEX.replace('0', 'f'));
        server.addTransaction("t1", "user1", TEXT, null, 6);
        server.addTransaction("t2", "user1", "Transfer 5 EUR", "AAEC", 8);
        // t3 belongs to user2, so user1's transaction list holds only t1 and t2.
        server.addTransaction("t3", "user2", "Not for user1", null, 6);
        AndroidKeyStoreProvider.install();
        payControl = new PayControl(RuntimeEnvironment.getApplication());
        key = payControl.importFromQRValue(keyQr(KEY_HEX, server.getUrl()));
        assertTrue(key.hasValidHandle());
    }

    @After
    public void tearDown() {
        TimeSyncTest.restore(timeUrl);
        server.stop();
    }

    private static String keyQr(String keyHex, String url) {
        // A null url leaves out both URL lines, which failedCallsReportTheirCause uses to get
        // PCIS_ERROR_URL_NOT_FOUND.
        return "201\nsys1\nuser1\n1\n" + keyHex + "\n31.12.2099\n0" + (url == null ? "" : "\n" + url + "\n" + url);
    }

    /** Collects one answer of any of the server calls. */
    private static final class Answer implements PCISSimpleCallback, PCISListTransactionsCallback, PCISTransactionDataCallback {
        boolean done;
        Object value;
        PCISError error;

        public void success() {
            done = true;
        }

        public void success(String[] transactions) {
            value = transactions;
            done = true;
        }

        public void success(Transaction transaction) {
            value = transaction;
            done = true;
        }

        public void error(PCISError error) {
            this.error = error;
            done = true;
        }

        Answer await() throws InterruptedException {
            // Polls at most 500 times with 20 ms waits, about 10 seconds; idling the main looper
            // on each pass runs the callbacks posted to it.
            for (int i = 0; i < 500 && !done; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no answer", done);
            return this;
        }

        Object value() throws InterruptedException {
            await();
            // The message carries the error's type, HTTP code and payload, so a failed call shows
            // its cause; it is null when there was no error.
            assertNull(error == null ? null : error.getType() + " " + error.getHTTPCode() + " " + error.getHTTPPayload(), error);
            return value;
        }
    }

    @Test
    public void registersTheDevice() throws Exception {
        Answer answer = new Answer();
        payControl.doRegisterDevice(key, "push-token-1", answer);
        answer.value();
    }

    @Test
    public void registersTheFingerprint() throws Exception {
        Answer answer = new Answer();
        payControl.doRegisterFingerprint(key, "any", answer);
        answer.value();
        // A successful registration also marks the key as having its fingerprint set.
        assertTrue(key.isFingerPrintSet());
    }

    @Test
    public void registersThePublicKeyOfAStoredKey() throws Exception {
        assertEquals(0, key.store("Main", "secret1"));
        // Freeing the handle and reloading from storage makes this test register a key that was
        // unlocked by its password, not one fresh from the QR.
        key.freeHandle();
        PCKey loaded = payControl.importFromStorage(key.getKeyId());
        loaded.submitPassword("secret1", new PCSimpleCallback() {
            public void success() {
            }

            public void error(PCError error) {
                fail("submitPassword: " + error.getType());
            }
        });
        Answer answer = new Answer();
        payControl.doRegisterPublicKey(loaded, answer);
        answer.value();
        assertTrue(loaded.hasKeyPair());
    }

    @Test
    public void listsTheUsersOpenTransactions() throws Exception {
        Answer answer = new Answer();
        payControl.doGetTransactionsList(key, answer);
        assertArrayEquals(new String[]{"t1", "t2"}, (String[]) answer.value());
    }

    @Test
    public void fetchesTransactionData() throws Exception {
        Answer answer = new Answer();
        payControl.doGetTransactionData(key, "t1", answer);
        Transaction transaction = (Transaction) answer.value();
        assertEquals(TEXT, transaction.getTransactionText());
        assertEquals(6, transaction.getConfirmationCodeLength());
        // Fetching the data moves t1 to the dataSent status on the server.
        assertEquals("dataSent", server.getTransactionStatus("t1"));
    }

    @Test
    public void confirmsByPush() throws Exception {
        Answer answer = new Answer();
        // The fingerprint registration must answer before the push confirmation is sent with the
        // same key.
        payControl.doRegisterFingerprint(key, "any", answer);
        answer.value();
        answer = new Answer();
        payControl.doSendConfirmationCodeByPush(key, "t2", "recipient-1", "sys1", answer);
        answer.value();
        assertEquals("confirmed", server.getTransactionStatus("t2"));
    }

    @Test
    public void confirmsByUrl() throws Exception {
        Answer answer = new Answer();
        payControl.doSendConfirmationCodeByUrl(key, "t1", "recipient-1", "sys1", answer);
        answer.value();
        assertEquals("confirmed", server.getTransactionStatus("t1"));
    }

    @Test
    public void declinesByPush() throws Exception {
        Answer answer = new Answer();
        // Same layout as the transaction QR that getTransactionInfo reads: system, user,
        // transaction id, confirmation type, code length, then text.
        payControl.doSendDeclineCodeByPush(key, "1\nsys1\nuser1\nt1\n1\n6\n" + TEXT, "recipient-1", answer);
        answer.value();
        assertEquals("declined", server.getTransactionStatus("t1"));
    }

    @Test
    public void declinesByUrl() throws Exception {
        Answer answer = new Answer();
        payControl.doSendDeclineCodeByUrl(key, "1\nsys1\nuser1\nt1\n1\n6\n" + TEXT, "recipient-1", answer);
        answer.value();
        assertEquals("declined", server.getTransactionStatus("t1"));
    }

    @Test
    public void failedCallsReportTheirCause() throws Exception {
        Answer answer = new Answer();
        // Replacing every '1' gives a key that the server does not accept, so the call fails with
        // HTTP 401.
        PCKey otherKey = payControl.importFromQRValue(keyQr(KEY_HEX.replace('1', '2'), server.getUrl()));
        payControl.doGetTransactionsList(otherKey, answer);
        assertEquals(401, answer.await().error.getHTTPCode());

        answer = new Answer();
        payControl.doRegisterDevice(payControl.importFromQRValue(keyQr(KEY_HEX, null)), "push-token-1", answer);
        assertEquals(PCISError.PCIS_ERROR_URL_NOT_FOUND, answer.await().error.getType());

        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the call cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PCKey closedKey = payControl.importFromQRValue(keyQr(KEY_HEX, "http://127.0.0.1:" + closedPort));
        answer = new Answer();
        payControl.doGetTransactionsList(closedKey, answer);
        assertEquals(PCISError.PCIS_ERROR_NO_CONNECTION, answer.await().error.getType());

        // Answered at once, so before any request could have been made.
        answer = new Answer();
        // An empty transaction id is refused with PCIS_ERROR_GENERAL, and done is read without
        // await.
        payControl.doGetTransactionData(closedKey, "", answer);
        assertTrue(answer.done);
        assertEquals(PCISError.PCIS_ERROR_GENERAL, answer.error.getType());
    }
}
