/*
 * Takes the SDK through a key's life against the local InteractionServer that ExampleApp starts,
 * printing each result. It registers a user and a transaction on the server, imports a key from a
 * QR value, stores it under a password and lists the stored keys. It then reloads the first key,
 * unlocks it, computes a confirmation code and sends it by push. Results come back through
 * one-element arrays: stored[0] is used right after listKeys returns, so that callback must
 * already have run. The push outcome is awaited by pumping the main looper.
 */
package com.altatro.paycontrol.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altatro.paycontrol.sdk.KeyInfo;
import com.altatro.paycontrol.sdk.PCKey;
import com.altatro.paycontrol.sdk.PayControl;
import com.altatro.paycontrol.sdk.utils.PCCalculateConfirmationCodeCallback;
import com.altatro.paycontrol.sdk.utils.PCError;
import com.altatro.paycontrol.sdk.utils.PCISError;
import com.altatro.paycontrol.sdk.utils.PCISSimpleCallback;
import com.altatro.paycontrol.sdk.utils.PCListKeysCallback;
import com.altatro.paycontrol.sdk.utils.PCSimpleCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Runs the example app under Robolectric and prints each step:
 * mvn -q test -Dtest=PayControlExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PayControlExample {

    /**
     * 128 hex digits make 64 bytes. The server uses the first 32 as the HMAC key for confirmation
     * codes and the last 32 as the auth key.
     */
    private static final String KEY_HEX = "3f1c5a7e9b2d4f6081a3c5e7092b4d6f8fa1c3e5072941638bad9cef10325476"
            + "98badcfe1032547698badcfe10325476c3d2e1f0a5b4c7d6e9f80b1a2d3c4f5e";
    private static final String TRANSACTION_TEXT = "Payment 120.00 EUR to ACME Ltd, invoice 42";

    @Test
    public void run() {
        PayControl payControl = ((ExampleApp) RuntimeEnvironment.getApplication()).getPayControl();
        // The same hex key goes to the server and into the QR value, so both sides compute the
        // same codes.
        ExampleApp.server.addUser("alice", "bank", KEY_HEX);
        // No binary data, and a 6-digit code; the same text and length are passed to
        // calculateConfirmationCode below.
        ExampleApp.server.addTransaction("tx-1", "alice", TRANSACTION_TEXT, null, 6);

        String url = ExampleApp.server.getUrl();
        // The system id and user id lines must equal those given to addUser, because the server
        // finds the user by user_id and rejects any other system_id. The server URL fills the last
        // two lines.
        PCKey key = payControl.importFromQRValue("201\nbank\nalice\n1\n" + KEY_HEX + "\n31.12.2099\n0\n" + url + "\n" + url);
        System.out.println("Imported key of user " + key.getUserId() + ", expires " + key.getExpirationDate());
        System.out.println("Stored with a password: result " + key.store("Alice's key", "secret-42"));

        final KeyInfo[] stored = new KeyInfo[1];
        payControl.listKeys(new PCListKeysCallback() {
            public void success(KeyInfo[] keys) {
                for (KeyInfo info : keys) {
                    System.out.println("Listed key " + info.getKeyID() + ": " + info.getKeyName());
                }
                // Only the first listed key is carried into the steps below.
                stored[0] = keys[0];
            }

            public void error(PCError error) {
                System.out.println("Listing failed: " + error.getMessage());
            }
        });

        final PCKey loaded = payControl.importFromStorage(stored[0].getKeyID());
        // The wrong password goes to the error callback. Only the second call unlocks the key that
        // the later steps use.
        loaded.submitPassword("not-the-password", new Printer("Unlock with a wrong password"));
        loaded.submitPassword("secret-42", new Printer("Unlock with the password"));

        payControl.calculateConfirmationCode(loaded, TRANSACTION_TEXT, 6, new PCCalculateConfirmationCodeCallback() {
            public void success(String code, String fullCode) {
                System.out.println("Confirmation code for tx-1: " + code + " (full " + fullCode + ")");
            }

            public void error(PCError error) {
                System.out.println("No confirmation code: " + error.getMessage());
            }
        });

        // Set in both callbacks, so the wait below ends on either outcome.
        final boolean[] sent = new boolean[1];
        payControl.doSendConfirmationCodeByPush(loaded, "tx-1", "recipient-1", "bank", new PCISSimpleCallback() {
            public void success() {
                System.out.println("Confirmation sent by push");
                sent[0] = true;
            }

            public void error(PCISError error) {
                System.out.println("Sending failed: " + error.getMessage() + " " + error.getHTTPPayload());
                sent[0] = true;
            }
        });
        // Runs at most 400 rounds, each advancing looper time by 25 ms and sleeping 25 ms of real
        // time, about 10 s in all. idleFor runs the main-looper tasks that fall due, and the sleep
        // gives work off the main thread time to finish.
        for (int i = 0; i < 400 && !sent[0]; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
            sleep();
        }
        // The status the server now holds shows how far the transaction got.
        System.out.println("The server holds tx-1 as " + ExampleApp.server.getTransactionStatus("tx-1"));
        // Stops the server that ExampleApp started, freeing its ports.
        ExampleApp.server.stop();
    }

    private static void sleep() {
        try {
            Thread.sleep(25);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which catching the exception cleared, so callers can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Prints the outcome of a call that has no result. */
    private static final class Printer implements PCSimpleCallback {
        /**
         * Label printed before each outcome.
         */
        private final String step;

        Printer(String step) {
            this.step = step;
        }

        public void success() {
            System.out.println(step + ": done");
        }

        public void error(PCError error) {
            System.out.println(step + ": error " + error.getType() + ", " + error.getMessage());
        }
    }
}
