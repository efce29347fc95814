/*
 * Provides one shared HostnameVerifier whose check defers entirely to the HTTP library's
 * browser-compatible hostname verifier, so a host matches exactly when that verifier accepts it.
 */
package com.zentevan.networkcare;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.SSLSocketFactory;

class DummyHostnameVerifier implements HostnameVerifier {
    private static DummyHostnameVerifier instance = new DummyHostnameVerifier();
    public static DummyHostnameVerifier getInstance() {
        return instance;
    }

    @Override
    public boolean verify(String s, SSLSession sslSession) {
        return SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(s, sslSession);
    }
}
