/*
 * Stand-in for the OCSP responder of the ID card's certificates (the one the app asks through
 * OCSPtest, at the URL in each certificate's Authority Information Access extension). A small HTTP
 * server on 127.0.0.1 only, answering RFC 6960 requests (POST application/ocsp-request) with
 * BouncyCastle's OCSP classes: a basic response signed with the responder's own key, one answer per
 * certificate asked about, from its status list.
 *
 * The status list is a properties file, read again on every request: the certificate's serial
 * number in decimal = good, revoked yyyy-MM-dd (the revocation date), or unknown. A serial not in
 * the list is unknown. The software card's certificates have the serial NIF digits + 1
 * (authentication), 2 (signature), 3 (ECDSA), e.g. 123456781 for the NIF 12345678Z.
 *
 * The software card (es.gob.softcard) writes the responder's URL into the certificates from the
 * system property ocsp.url (default http://127.0.0.1:8091/). Start by hand (after mvn test-compile):
 *   mvn -q -B exec:java -Dexec.mainClass=standin.ocsp.OcspResponderStandIn -Dexec.args="8091 stubs/ocsp/status.properties"
 */
package standin.ocsp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public final class OcspResponderStandIn {

	private final HttpServer mServer;
	private final File mStatusList;
	private final KeyPair mKeys;

	private OcspResponderStandIn(int port, File statusList) throws IOException, GeneralSecurityException {
		mStatusList = statusList;
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		mKeys = g.generateKeyPair();
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::answer);
	}

	/** Starts the responder on port (0: any free port), answering from the status list file. */
	public static OcspResponderStandIn start(int port, File statusList) throws IOException, GeneralSecurityException {
		OcspResponderStandIn responder = new OcspResponderStandIn(port, statusList);
		responder.mServer.start();
		return responder;
	}

	/** The URL the certificates name (system property ocsp.url). */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		byte[] body;
		try (InputStream in = exchange.getRequestBody()) {
			body = in.readAllBytes();
		}
		byte[] bytes;
		try {
			bytes = respond(body).getEncoded();
		}
		catch (Exception e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/ocsp-response");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private OCSPResp respond(byte[] body) throws Exception {
		OCSPReq request;
		try {
			request = new OCSPReq(body);
		}
		catch (IOException e) {
			return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
		}
		Properties list = new Properties();
		try (InputStream in = new FileInputStream(mStatusList)) {
			list.load(in);
		}
		SubjectPublicKeyInfo key = SubjectPublicKeyInfo.getInstance(mKeys.getPublic().getEncoded());
		BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(key,
				new JcaDigestCalculatorProviderBuilder().build().get(RespID.HASH_SHA1)));
		for (Req req : request.getRequestList()) {
			builder.addResponse(req.getCertID(), status(list.getProperty(req.getCertID().getSerialNumber().toString(), "unknown")));
		}
		return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(mKeys.getPrivate()), null, new Date()));
	}

	/** good, revoked yyyy-MM-dd, or anything else: unknown. */
	private static CertificateStatus status(String entry) {
		String[] words = entry.trim().split("\\s+");
		if (words[0].equalsIgnoreCase("good")) {
			return CertificateStatus.GOOD;
		}
		if (words[0].equalsIgnoreCase("revoked") && words.length > 1) {
			Date date = Date.from(LocalDate.parse(words[1]).atStartOfDay(ZoneOffset.UTC).toInstant());
			return new RevokedStatus(date, CRLReason.unspecified);
		}
		return new UnknownStatus();
	}

	/** Arguments: [port (8091)] [status list (stubs/ocsp/status.properties)]. */
	public static void main(String[] args) throws Exception {
		OcspResponderStandIn responder = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091,
				new File(args.length > 1 ? args[1] : "stubs/ocsp/status.properties"));
		System.out.println("OCSP responder stand-in at " + responder.url() + ", status list " + responder.mStatusList.getAbsolutePath());
		System.out.println("  -Docsp.url=" + responder.url());
	}
}
