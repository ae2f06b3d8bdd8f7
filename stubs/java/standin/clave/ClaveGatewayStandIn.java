/*
 * Stand-in for the Cl@ve gateway (pasarela.clave.gob.es) with its national identity provider and
 * the certificate (AFIRMA) login, and for the service provider a person logs in to. HTTPS on
 * 127.0.0.1 only, TLS 1.2 with PKCS#1 v1.5 signatures (the card makes no RSASSA-PSS), with a
 * server certificate it makes at start. It serves the chain of forms ClaveAuthentication.doClave
 * follows:
 *   GET  /sp                        the service's page, form id "loginClave" (SAMLRequest)
 *   POST /proxy/ServiceProvider     opens a session (cookie CLAVESESSION), form name "nationalRedirect"
 *   POST /idp/Login                 form id "AuthenticateCitizen" (the certificate method)
 *   POST /idp/AuthenticateCitizen   form id "prepareResponseAfirma", to the certificate port
 *   POST /afirma/prepareResponse    on a second port, whose TLS asks for a client certificate issued
 *                                   under the card PKI's root (TestRootCa); with one, form name
 *                                   "redirectForm" with SAMLResponse and an input id "redirectTo"
 *   POST /sp/acs                    the service's answer: the subject of that client certificate
 * A step without the session of the step before, or the certificate step without an accepted
 * certificate, answers 403. Started with "refuse", the certificate port accepts no card's
 * certificate (it names only its own as accepted issuer), so it answers 403.
 *
 * The client trusts the server certificate through the trust store it writes, DIR/gateway.p12
 * (password "changeit"), e.g. -Djavax.net.ssl.trustStore=DIR/gateway.p12. Start by hand (after
 * mvn test-compile), on port 8443 (the certificate port is any free one):
 *   mvn -q -B exec:java -Dexec.mainClass=standin.clave.ClaveGatewayStandIn -Dexec.args="8443 target/clave"
 */
package standin.clave;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import es.gob.softcard.TestRootCa;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmConstraints;
import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class ClaveGatewayStandIn {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final String COOKIE = "CLAVESESSION";

	private final HttpsServer gateway, afirma;
	private final X509Certificate certificate;
	/** Sessions by cookie value: the last step each one passed. */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	/** Subjects of the authenticated certificates by the SAMLResponse that carries them. */
	private final Map<String, String> responses = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();

	private ClaveGatewayStandIn(int port, boolean acceptCards) throws IOException, GeneralSecurityException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair keys = kpg.generateKeyPair();
		long now = System.currentTimeMillis();
		X500Name name = new X500Name("CN=127.0.0.1, O=Cl@ve gateway stand-in, C=ES");
		try {
			certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
					BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
					.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
		}
		catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cert.CertIOException e) {
			throw new GeneralSecurityException(e);
		}
		KeyStore own = KeyStore.getInstance("PKCS12");
		own.load(null, null);
		own.setKeyEntry("gateway", keys.getPrivate(), PASSWORD, new X509Certificate[] { certificate });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(own, PASSWORD);
		// Client certificates: those under the card PKI's root, or (refusing) only this server's own
		KeyStore roots = KeyStore.getInstance("PKCS12");
		roots.load(null, null);
		roots.setCertificateEntry("root", acceptCards ? CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(TestRootCa.ROOT_CA_CERT)) : certificate);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(roots);
		// The JDK's own TLS, whatever provider comes first (Robolectric puts Conscrypt there)
		SSLContext tls = SSLContext.getInstance("TLSv1.2", "SunJSSE");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), random);

		InetAddress loopback = InetAddress.getLoopbackAddress();
		gateway = HttpsServer.create(new InetSocketAddress(loopback, port), 0);
		gateway.setHttpsConfigurator(configurator(tls, false));
		afirma = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		afirma.setHttpsConfigurator(configurator(tls, true));

		gateway.createContext("/sp", handler(null, null, "GET", this::start));
		gateway.createContext("/proxy/ServiceProvider", handler(null, null, "POST", this::proxy));
		gateway.createContext("/idp/Login", handler("proxy", "login", "POST", x -> form("id=\"AuthenticateCitizen\"",
				url() + "idp/AuthenticateCitizen", "<input type=\"hidden\" name=\"selectedIdP\" value=\"AFIRMA\"/>")));
		gateway.createContext("/idp/AuthenticateCitizen", handler("login", "citizen", "POST", x -> form("id=\"prepareResponseAfirma\"",
				"https://127.0.0.1:" + afirma.getAddress().getPort() + "/afirma/prepareResponse", "<input type=\"hidden\" name=\"method\" value=\"certificate\"/>")));
		afirma.createContext("/afirma/prepareResponse", handler("citizen", "afirma", "POST", this::afirma));
		gateway.createContext("/sp/acs", handler(null, null, "POST", this::acs));
	}

	/** Starts the gateway on port (0: any free port), accepting or refusing the cards' certificates. */
	public static ClaveGatewayStandIn start(int port, boolean acceptCards) throws IOException, GeneralSecurityException {
		ClaveGatewayStandIn servers = new ClaveGatewayStandIn(port, acceptCards);
		servers.gateway.start();
		servers.afirma.start();
		return servers;
	}

	/** Root URL of the gateway (the service's page is url() + "sp"). */
	public String url() {
		return "https://127.0.0.1:" + gateway.getAddress().getPort() + "/";
	}

	/** A trust store with the server certificate, for the client. */
	public KeyStore trustStore() throws IOException, GeneralSecurityException {
		KeyStore ts = KeyStore.getInstance("PKCS12");
		ts.load(null, null);
		ts.setCertificateEntry("clave-gateway", certificate);
		return ts;
	}

	public void stop() {
		gateway.stop(0);
		afirma.stop(0);
	}

	private static HttpsConfigurator configurator(SSLContext tls, boolean askClientCertificate) {
		return new HttpsConfigurator(tls) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters p = tls.getDefaultSSLParameters();
				p.setProtocols(new String[] { "TLSv1.2" });
				p.setWantClientAuth(askClientCertificate);
				p.setAlgorithmConstraints(PKCS1_SIGNATURES);
				params.setSSLParameters(p);
			}
		};
	}

	/** Signatures the client may make: no RSASSA-PSS, which the card does not make (PKCS#1 v1.5 only). */
	private static final AlgorithmConstraints PKCS1_SIGNATURES = new AlgorithmConstraints() {
		@Override
		public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, AlgorithmParameters parameters) {
			return !algorithm.toUpperCase(Locale.ROOT).contains("PSS");
		}

		@Override
		public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
			return true;
		}

		@Override
		public boolean permits(Set<CryptoPrimitive> primitives, String algorithm, Key key, AlgorithmParameters parameters) {
			return permits(primitives, algorithm, parameters);
		}
	};

	private interface Page {
		String answer(HttpExchange exchange) throws IOException;
	}

	/** A request the step does not accept: answered with its code and message. */
	private static final class Refused extends IOException {
		final int code;

		Refused(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A step: its method, the session step it follows (null: none needed) and the one it passes. */
	private HttpHandler handler(String after, String passes, String method, Page page) {
		return exchange -> {
			try {
				String session = cookie(exchange);
				if (!method.equals(exchange.getRequestMethod())) throw new Refused(405, "Método no admitido");
				if (after != null && (session == null || !after.equals(sessions.get(session)))) throw new Refused(403, "Sesión no válida o caducada");
				String body = page.answer(exchange);
				if (passes != null) sessions.put(session, passes);
				send(exchange, 200, body);
			}
			catch (Refused refused) {
				send(exchange, refused.code, "<html><body><p>" + refused.getMessage() + "</p></body></html>");
			}
			finally {
				exchange.close();
			}
		};
	}

	private String start(HttpExchange exchange) {
		return form("id=\"loginClave\"", url() + "proxy/ServiceProvider", "<input type=\"hidden\" name=\"SAMLRequest\" value=\""
						+ new BigInteger(64, random).toString(16) + "\"/><input type=\"submit\" value=\"Acceder\"/>");
	}

	private String proxy(HttpExchange exchange) throws IOException {
		if (params(exchange).get("SAMLRequest") == null) throw new Refused(400, "Petición SAML no válida");
		String session = new BigInteger(96, random).toString(16);
		sessions.put(session, "proxy");
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/; Secure; HttpOnly");
		return form("name=\"nationalRedirect\"", url() + "idp/Login", "<input type=\"hidden\" name=\"country\" value=\"ES\"/>");
	}

	private String afirma(HttpExchange exchange) throws IOException {
		X509Certificate client;
		try {
			client = (X509Certificate) ((HttpsExchange) exchange).getSSLSession().getPeerCertificates()[0];
		}
		catch (SSLPeerUnverifiedException none) {
			throw new Refused(403, "No se ha presentado un certificado aceptado");
		}
		String response = new BigInteger(96, random).toString(16);
		responses.put(response, client.getSubjectX500Principal().toString());
		return "<html><body><form name=\"redirectForm\" method=\"post\" action=\"" + url() + "sp/acs\">"
				+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + response + "\"/>"
				+ "<input type=\"hidden\" id=\"redirectTo\" value=\"" + url() + "sp/acs\"/></form></body></html>";
	}

	private String acs(HttpExchange exchange) throws IOException {
		String response = params(exchange).get("SAMLResponse");
		String subject = response == null ? null : responses.remove(response);
		if (subject == null) throw new Refused(400, "Respuesta SAML no válida");
		return "<html><body><p>Autenticado con certificado: " + subject.replace("&", "&amp;").replace("<", "&lt;") + "</p></body></html>";
	}

	private static String form(String attribute, String action, String inputs) {
		return "<html><body><form " + attribute + " method=\"post\" action=\"" + action + "\">" + inputs + "</form></body></html>";
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header == null) return null;
		for (String c : header.split(";")) {
			if (c.trim().startsWith(COOKIE + "=")) return c.trim().substring(COOKIE.length() + 1);
		}
		return null;
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static void send(HttpExchange exchange, int code, String html) throws IOException {
		byte[] body = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		// One request a connection: the JDK's HTTPS server now and then leaves a request on a
		// kept-alive TLS connection unread until its idle timer fires (about 40 s)
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Arguments: port, folder for the client's trust store gateway.p12, and "refuse" to refuse the cards. */
	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 1 ? args[1] : "target/clave");
		if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
		ClaveGatewayStandIn servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443, !(args.length > 2 && "refuse".equals(args[2])));
		File trust = new File(dir, "gateway.p12");
		try (FileOutputStream out = new FileOutputStream(trust)) {
			servers.trustStore().store(out, PASSWORD);
		}
		System.out.println("Cl@ve gateway stand-in: " + servers.url() + "sp, trust store " + trust);
		Thread.currentThread().join();
	}
}
