/*
 * Reads the current time from the network by sending an HTTPS GET and parsing the response's Date
 * header into milliseconds since the epoch. The URL comes from the system property
 * com.altatro.paycontrol.sdk.timeUrl, with a public site as the default. Connections use a TLS
 * context whose trust manager and hostname verifier both defer to the platform defaults.
 */
package com.altatro.paycontrol.sdk;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class NetworkTimeClient {

    private static final String TAG = NetworkTimeClient.class.getSimpleName();

    private SSLContext createPlatformTrustContext() {
        SSLContext sslContext = null;
        try {
            // If any step fails, including building PlatformTrustManager, null is returned and the
            // connection keeps its default socket factory.
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(new KeyManager[0], new TrustManager[] {
                    new PlatformTrustManager()
            }, new SecureRandom());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return sslContext;
    }

    private HttpsURLConnection openTrustedConnection(String url) throws IOException {
        SSLContext context = createPlatformTrustContext();
        // The cast requires an https URL; an http URL yields a plain HttpURLConnection and the
        // cast throws ClassCastException.
        HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
        if (context != null) con.setSSLSocketFactory(context.getSocketFactory());
        // Passes each hostname check to the default hostname verifier.
        con.setHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        });

        con.setRequestMethod("GET");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "ru-RU,ru,en-US,en;q=0.5");
        return con;
    }

    // Checks certificate chains with the platform's default trust manager
    private static class PlatformTrustManager implements X509TrustManager {

        /**
         * First trust manager of the default factory, initialised with the platform key store; the
         * cast requires it to be an X509TrustManager.
         */
        private final X509TrustManager platform;

        PlatformTrustManager() throws GeneralSecurityException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            platform = (X509TrustManager) factory.getTrustManagers()[0];
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

    }

    public long fetchNetworkTime() throws IOException {
        String url = System.getProperty("com.altatro.paycontrol.sdk.timeUrl", "https://www.google.com");

        HttpURLConnection con = openTrustedConnection(url);
        // getResponseCode sends the request. The status is only logged, so any response that
        // carries a Date header yields a time.
        int responseCode = con.getResponseCode();
        DebugLog.infoLog("Network", "Sending 'GET' request to URL : " + url);
        DebugLog.infoLog("Network", "Response Code : " + responseCode);
        String responseDate;
        long responseTime;
        try {
            // Every failure in this block leaves as an IOException with the message "No Date
            // header in response", because the outer catch also wraps the inner format error.
            responseDate = con.getHeaderField("Date");

            Date d = null;
            try
            {
                d = HttpDateParser.parseDate(responseDate);
                // Converts the parsed date into milliseconds since the epoch.
                responseTime = d.getTime();
            }
            catch(Exception ex)
            {
                throw new IOException("Invalid Date header format in response: \"" + responseDate + "\"");
            }
        } catch (Exception e) {
            throw new IOException("No Date header in response");
        }
        return responseTime;
    }
}
