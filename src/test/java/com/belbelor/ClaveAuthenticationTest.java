/*
 * Tests the Cl@ve login in ClaveAuthentication.doClave and the HTTPClient it uses. setUp loads the
 * card's keystore through the NFC shadow, installs a PIN dialog that records each retry count, and
 * sets a default CookieManager for 127.0.0.1. login starts a gateway on a free port, makes the
 * default HTTPS factory trust it, builds the card's socket factory and runs doClave. tearDown
 * restores the process-wide HTTPS factory and cookie handler and stops every gateway started. The
 * last two tests use a local plain HTTP server and a raw socket instead of the gateway.
 */
package com.belbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.net.http.CookiePolicyHandler;
import es.gob.torlelor.dniedroid.net.http.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication.ClaveBean;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import standin.clave.ClaveGatewayStandIn;

/**
 * J17: Cl@ve login with the software card's authentication certificate, through the gateway
 * stand-in. The JDK's TLS on both sides (on the JVM, Conscrypt's TLS fails with the JDK's trust
 * manager, and Conscrypt first breaks the JDK's TLS server).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowCardIsoDep.class)
public class ClaveAuthenticationTest {

	/**
	 * Retry counts shown, one per PIN dialog. It stays empty when no client certificate was asked
	 * for.
	 */
	private final List<Integer> pinDialogs = new ArrayList<>();
	/**
	 * Every gateway login started, so tearDown can stop them even after a failed assertion.
	 */
	private final List<ClaveGatewayStandIn> gateways = new ArrayList<>();
	/**
	 * Captured when the test object is built, before login replaces the default, and restored in
	 * tearDown.
	 */
	private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final CookiePolicyHandler cookies = new CookiePolicyHandler();
	/**
	 * A null store makes CookieManager use its in-memory default store.
	 */
	private final CookieManager cookieManager = new CookieManager(null, cookies);
	private Activity activity;
	private KeyStore card;

	@Before
	public void setUp() throws Exception {
		Security.removeProvider("TCFNMTJCAProvider");
		Security.insertProviderAt(new DnieProvider(), 1);
		PasswordUI.setPasswordDialog(new DialogUIHandler() {
			@Override
			public int showConfirmDialog(String message) {
				return 0;
			}

			@Override
			public char[] showPasswordDialog(int tries) {
				pinDialogs.add(tries);
				// Always the card's right PIN, so one login should show one dialog.
				return "1234abcd".toCharArray();
			}
		});
		// The activity is handed to both the socket factory and doClave.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		card = KeyStore.getInstance("DNIeKS");
		ShadowCardIsoDep.card("dnie.properties").reset();
		ShadowCardIsoDep.field = ShadowCardIsoDep.card("dnie.properties")::transceive;
		card.load(DnieLoadParameter.getBuilder(new String[] { "123456" }, ShadowCardIsoDep.tag()).build());
		// Sets the process-wide cookie handler, so every HTTP connection shares this store until
		// tearDown clears it.
		CookieHandler.setDefault(cookieManager);
		cookies.setSiteHandling("127.0.0.1");
	}

	@After
	public void tearDown() {
		// Both defaults are static, so leaving them set would carry the gateway's trust and
		// cookies into other tests.
		HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
		CookieHandler.setDefault(null);
		gateways.forEach(ClaveGatewayStandIn::stop);
	}

	/**
	 * Logs in at a new gateway stand-in with the card's socket factory, the default factory (which
	 * fetches the service's page) trusting the gateway too.
	 */
	private ClaveBean login(boolean acceptCards, String formId) throws Exception {
		// Port 0 lets the system pick a free port. The gateway URL then carries the chosen port.
		ClaveGatewayStandIn gateway = ClaveGatewayStandIn.start(0, acceptCards);
		gateways.add(gateway);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(gateway.trustStore());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		// Replaces the process-wide default so that the plain HTTPS fetches of the service page
		// also trust the gateway.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		// The card's factory trusts the same store and offers the card's certificate when the
		// gateway asks for one.
		SSLSocketFactory factory = DNIeSSLSocketFactory.getInstance(card, gateway.trustStore(), null, activity);
		return ClaveAuthentication.doClave(gateway.url() + "sp", "id", formId, factory, activity);
	}

	@Test
	public void j17_theFormChainLogsInWithTheCardsAuthenticationCertificateAfterThePin() throws Exception {
		ClaveBean answer = login(true, "loginClave");
		assertEquals(200, answer.getResponseCode());
		X509Certificate auth = (X509Certificate) card.getCertificate("CertAutenticacion");
		// The trailing "<" checks that the subject ends where the page's markup starts.
		assertTrue(answer.getStringResponse(), answer.getStringResponse()
				.contains("Autenticado con certificado: " + auth.getSubjectX500Principal() + "<"));
		// A single dialog showing -1: the PIN was asked once and accepted.
		assertEquals(Collections.singletonList(-1), pinDialogs);
		assertFalse(cookieManager.getCookieStore().getCookies().isEmpty());
		// The login left cookies, and deleteCookies must empty the store.
		cookies.deleteCookies(cookieManager.getCookieStore());
		assertTrue(cookieManager.getCookieStore().getCookies().isEmpty());
	}

	@Test
	public void theChainEndsAtAPageWithoutTheFormOrANon200AnswerAsWhenTheCardIsRefused() throws Exception {
		try {
			login(true, "loginOtro");
			fail("A page without the expected form was followed");
		}
		catch (Exception expected) {
			// The page has no form with this id, so doClave fails with this fixed message.
			assertEquals(ClaveAuthentication.KNOWN_SEARCH_EXCEPTION + " : Can not build request. Form element not found.", expected.getMessage());
		}
		// The gateway does not accept the card's issuer: no certificate offered, no PIN, 403 returned
		ClaveBean answer = login(false, "loginClave");
		assertEquals(403, answer.getResponseCode());
		assertTrue(answer.getStringResponse(), answer.getStringResponse().contains("No se ha presentado un certificado aceptado"));
		// No PIN dialog, because the card's key was never used.
		assertTrue(pinDialogs.isEmpty());
	}

	/** A plain HTTP service: /sp a page whose form posts to /refused, which answers 403 without a body. */
	@Test
	public void aPlainHttpServiceIsFollowedAndItsErrorWithoutBodyGivesTheCode() throws Exception {
		// Loopback only, and port 0 for a free port, read back on the next line.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/sp", x -> {
			// The form's action is absolute and points at the same server.
			byte[] page = ("<form id=\"loginClave\" action=\"" + url + "refused\" method=\"post\"><input name=\"SAMLRequest\" value=\"1\"/></form>")
					.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		server.createContext("/refused", x -> {
			// A length of -1 tells HttpServer that no body follows.
			x.sendResponseHeaders(403, -1);
			x.close();
		});
		server.start();
		try {
			// No socket factory, since the service is plain HTTP.
			ClaveBean answer = ClaveAuthentication.doClave(url + "sp", "id", "loginClave", null, activity);
			assertEquals(403, answer.getResponseCode());
			// A body-less error gives an empty string, not null.
			assertEquals("", answer.getStringResponse());
			assertEquals(403, new HTTPClient(url + "refused").getResponse());
		}
		finally {
			server.stop(0);
		}
	}

	/** A server that answers one request, its header names as written, then is gone. */
	@Test
	public void aCharsetWrittenCapitalizedIsReadAndAServerGoneThrows() throws Exception {
		// A backlog of 1 is enough for the single connection this server accepts.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread once = new Thread(() -> {
			// The resources close both sockets after the first client, so a second request is
			// refused.
			try (ServerSocket s = server; Socket client = s.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				// Reads request lines up to the blank line that ends the headers.
				while (!request.readLine().isEmpty()) {
					// the request's headers
				}
				// The body is six bytes: in ISO-8859-1 "ñ" takes one byte, matching Content-Length
				// 6. The charset name is capitalized on purpose.
				client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; Charset=ISO-8859-1\r\n"
						+ "Content-Length: 6\r\nConnection: close\r\n\r\nEspaña").getBytes(StandardCharsets.ISO_8859_1));
			}
			catch (IOException e) {
				throw new IllegalStateException(e);
			}
		});
		once.start();
		HTTPClient client = new HTTPClient("http://127.0.0.1:" + server.getLocalPort() + "/");
		assertEquals("España", client.getStringResponse());
		// Waits until the server socket is closed, so the next request must fail.
		once.join();
		try {
			client.getStringResponse();
			fail("A request to a server gone gave no error");
		}
		catch (IOException expected) {
			// the connection is refused
		}
	}
}
