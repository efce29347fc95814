package com.zentevan.networkcare;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that checks that a server certificate chain is present
 * and that the auth type is ECDHE_RSA, and validates the chain with the
 * platform's default trust manager.
 */
class DummyTrustManager implements X509TrustManager {
    /**
     * Built when the class loads. A failure in the constructor therefore surfaces as an
     * initializer error on first use.
     */
    private static DummyTrustManager instance = new DummyTrustManager();
    private X509TrustManager standardTrustManager = null;

    DummyTrustManager() {
        try {
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            // The first X509TrustManager it offers is kept.
            TrustManagerFactory factory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    standardTrustManager = (X509TrustManager) tm;
                    break;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (standardTrustManager == null) {
            throw new IllegalStateException("no X509TrustManager available");
        }
    }

    public static DummyTrustManager getInstance() {
        return instance;
    }

    /**
     * checks the given certificate chain and auth type before use
     */
    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificate,
            String s)
            throws CertificateException {
        // A null or empty chain throws IllegalArgumentException, not CertificateException.
        if (x509Certificate == null) {
            throw new IllegalArgumentException(
                    "checkServerTrusted:x509Certificate array isnull");
        }

        if (x509Certificate.length < 1) {
            throw new IllegalArgumentException(
                    "checkServerTrusted: X509Certificate is empty");
        }

        // The auth type is compared ignoring case. Any other type is rejected before the chain is
        // validated.
        if (!(null != s && s.equalsIgnoreCase("ECDHE_RSA"))) {
            throw new CertificateException(
                    "checkServerTrusted: AuthType is not ECDHE_RSA");
        }

        standardTrustManager.checkServerTrusted(x509Certificate, s);
    }

    /**
     * checks client certificates with the platform's default trust manager
     */
    @Override
    public void checkClientTrusted(X509Certificate[] certificates, String authType)
            throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates, authType);
    }

    /**
     * returns the issuers accepted by the platform's default trust manager
     */
    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
