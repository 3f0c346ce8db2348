/*
 * Tests the SDK's start-up network time sync against the time endpoint of a local
 * InteractionServer, chosen through the TIME_URL system property, and tests the HTTP date parser.
 * Each sync test replaces PayControlHelper.timeSyncListener with one that records the result, then
 * builds a PayControl and pumps the main looper until onDone fires. tearDown puts back the
 * listener and the property and stops the server, because all three are process-wide and would
 * otherwise reach later tests.
 */
package com.altatro.paycontrol.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.altatro.paycontrol.stubs.AndroidKeyStoreProvider;
import com.altatro.paycontrol.stubs.InteractionServer;

import java.net.ServerSocket;

import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    static final String TIME_URL = "com.altatro.paycontrol.sdk.timeUrl";

    /**
     * Read when the test instance is created, before any test replaces it, so tearDown can restore
     * it.
     */
    private final Controller.TimeSyncListener sdkListener = PayControlHelper.timeSyncListener;
    /**
     * This is null when the property was unset; restore then clears the property instead of
     * setting it.
     */
    private final String timeUrl = System.getProperty(TIME_URL);
    private InteractionServer server;

    @After
    public void tearDown() {
        PayControlHelper.timeSyncListener = sdkListener;
        restore(timeUrl);
        if (server != null) server.stop();
    }

    static void restore(String timeUrl) {
        if (timeUrl == null) System.clearProperty(TIME_URL);
        else System.setProperty(TIME_URL, timeUrl);
    }

    /** Builds a PayControl, as an app does, and returns what its time sync ended with. */
    private Controller.TimeSyncResult syncOnStart(Context context) throws InterruptedException {
        final Controller.TimeSyncResult[] done = new Controller.TimeSyncResult[1];
        PayControlHelper.timeSyncListener = new Controller.TimeSyncListener() {
            public void onStarted() {
            }

            public void onDone(Controller.TimeSyncResult result) {
                done[0] = result;
            }
        };
        AndroidKeyStoreProvider.install();
        new PayControl(context);
        // Waits at most 500 × 20 ms, about 10 s. Idling the main looper runs whatever the sync has
        // posted there, in case onDone is delivered on it. On timeout this returns null, which
        // fails the caller's assertEquals.
        for (int i = 0; i < 500 && done[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done[0];
    }

    @Test
    public void correctsTheClockByTheNetworkTime() throws Exception {
        server = InteractionServer.start(0, 0);
        // The server's clock runs 300 s ahead, so the corrected time should come out near now +
        // 300.
        server.setClockSkewSeconds(300);
        System.setProperty(TIME_URL, server.getTimeUrl());
        // Kept so the test can check afterwards that the sync left the process's default
        // SSLContext in place.
        SSLContext processDefault = SSLContext.getDefault();

        assertEquals(Controller.TimeSyncResult.TIME_CORRECTED, syncOnStart(RuntimeEnvironment.getApplication()));
        long ahead = PayControlHelper.timeCorrection.getCorrectedTimeSeconds() - System.currentTimeMillis() / 1000;
        // The 2 s tolerance covers whole-second rounding of the Date header and of the division by
        // 1000, plus the time the test itself takes.
        assertTrue("ahead by " + ahead, Math.abs(ahead - 300) <= 2);
        assertSame(processDefault, SSLContext.getDefault());
    }

    @Test
    public void refusesATimeServerWhoseCertificateNamesAnotherHost() throws Exception {
        server = InteractionServer.start(0, 0);
        // The server's certificate names only IP 127.0.0.1. Connecting as localhost must therefore
        // fail host-name verification, and the result is expected to be a connectivity error.
        System.setProperty(TIME_URL, server.getTimeUrl().replace("127.0.0.1", "localhost"));

        assertEquals(Controller.TimeSyncResult.ERROR_CONNECTIVITY_ISSUE, syncOnStart(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void keepsTheCorrectionWhenTheTimeServerIsUnreachable() throws Exception {
        int closedPort;
        // Binding to port 0 and then closing gives a port that was free a moment ago, so the
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(TIME_URL, "https://127.0.0.1:" + closedPort + "/");
        Context context = RuntimeEnvironment.getApplication();
        // Seeds an earlier correction of 42 s under the preference key that the SDK reads. The
        // assertions then show that a failed sync leaves it unchanged.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("timeCorrectionSeconds", 42).commit();

        assertEquals(Controller.TimeSyncResult.ERROR_CONNECTIVITY_ISSUE, syncOnStart(context));
        assertEquals(42, PayControlHelper.timeCorrection.getTimeCorrectionSeconds());
    }

    @Test
    public void parsesTheThreeHttpDateForms() {
        // This is the one instant written three ways below: the RFC 1123 form, the RFC 850 form
        // with a two-digit year, and the asctime form with a space-padded day.
        long expected = 784111777000L;
        assertEquals(expected, HttpDateParser.parseDate("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
        assertEquals(expected, HttpDateParser.parseDate("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
        assertEquals(expected, HttpDateParser.parseDate("Sun Nov  6 08:49:37 1994").getTime());
        try {
            // A day-first dotted date fits none of the three forms, so parseDate must throw.
            HttpDateParser.parseDate("06.11.1994 08:49:37");
            fail();
        } catch (IllegalArgumentException expectedFailure) {
            // none of the forms
        }
    }
}
