package com.altatro.paycontrol.sdk.utils;

import java.security.cert.Certificate;

/**
 * Receives the result of a key export: an error, or the key with its certificate.
 */
public interface PCExportKeyWithCertificateCallback {

    /**
     * @param error      the {@link PCError} returned if an error occurs.
     */
    void error(PCError error);

    /**
     * @param exportKey      The issued export key.
     * @param certificate   The certificate.
     */
    void success(String exportKey, Certificate certificate);
}
