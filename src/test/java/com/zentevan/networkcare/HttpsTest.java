/*
 * Checks the app's HTTPS setup from launch. After launchFresh, the default hostname verifier must
 * be DummyHostnameVerifier and the test server must answer a login call. A throwaway server
 * holding a freshly made self-signed key must fail the handshake. The second test calls
 * DummyTrustManager directly with the certificate from the stubs truststore and expects it to be
 * accepted for auth type ECDHE_RSA and refused for RSA.
 */
package com.zentevan.networkcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app checks its servers with DummyTrustManager and DummyHostnameVerifier from its start on. */
@RunWith(RobolectricTestRunner.class)
public class HttpsTest {
	@Test
	public void theStandInIsAcceptedAndAServerThePlatformDoesNotTrustIsRefused() throws Exception {
		Flow.launchFresh();
		assertEquals(DummyHostnameVerifier.getInstance(), HttpsURLConnection.getDefaultHostnameVerifier());
		// A wrong password must come back as status 1, the code of a rejected login.
		assertEquals("{\"status\":1}", Flow.stub("https://portal.example/whnma/s/app_login.jsp?username=demo&password=x&udid=1"));

		File keys = File.createTempFile("untrusted", ".p12");
		// The empty temp file is removed so that keytool creates the keystore at that path instead
		// of opening an existing empty file as one.
		keys.delete();
		// The key names the host in both its CN and its SAN, so the name matches and a handshake
		// failure can only come from trust.
		new ProcessBuilder("keytool", "-genkeypair", "-alias", "x", "-keyalg", "RSA", "-dname", "CN=service.example",
				"-ext", "SAN=dns:service.example", "-keystore", keys.getPath(), "-storetype", "PKCS12",
				"-storepass", "secret1").inheritIO().start().waitFor();
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret1".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret1".toCharArray());
		SSLContext context = SSLContext.getInstance("TLSv1.2");
		// Null trust managers and null randomness select the defaults; the server needs only its
		// own key.
		context.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort().
		HttpsServer untrusted = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		untrusted.setHttpsConfigurator(new HttpsConfigurator(context));
		untrusted.start();
		try {
			Flow.stub("https://service.example:" + untrusted.getAddress().getPort() + "/");
			fail("a server that the platform does not trust was accepted");
		} catch (SSLHandshakeException expected) {
		} finally {
			// stop(0) closes the server at once, whether the test passed or failed.
			untrusted.stop(0);
		}
	}

	@Test
	public void onlyAnEcdheRsaKeyExchangeIsAccepted() throws Exception {
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		trusted.load(new FileInputStream("stubs/truststore.p12"), "changeit".toCharArray());
		X509Certificate[] chain = { (X509Certificate) trusted.getCertificate("stub") };
		DummyTrustManager.getInstance().checkServerTrusted(chain, "ECDHE_RSA");
		try {
			DummyTrustManager.getInstance().checkServerTrusted(chain, "RSA");
			fail("an RSA key exchange was accepted");
		} catch (CertificateException expected) {
		}
	}
}
