/*
 * Stand-in for Google's servers the app talks to: the Gmail API (users.messages.send) and the
 * certificate endpoint of Google's ID-token keys (oauth2/v1/certs). A small HTTP server on
 * 127.0.0.1 only. A message is sent when its bearer token is an access token signed with the
 * stand-in key (StandInKeys, what the stand-in GoogleAuthUtil gives an account signed in through
 * the stand-in sign-in), not expired, with a Gmail scope, for the user of the path ("me" or the
 * token's e-mail); the decoded raw message is stored as <id>.eml in the outbox folder.
 * The certificate endpoint serves the stand-in key's certificate.
 *
 * Settings that point the app at it: system properties gmail.root.url (url()) and google.certs.url
 * (url() + "oauth2/v1/certs"). Start by hand (after mvn test-compile):
 *   mvn -q -B exec:java -Dexec.mainClass=standin.google.GoogleServersStandIn -Dexec.args="8089 target/outbox"
 */
package standin.google;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GoogleServersStandIn {

	private static final Pattern SEND = Pattern.compile("/gmail/v1/users/([^/]+)/messages/send");
	private static final String[] GMAIL_SCOPES = { "https://mail.google.com/",
			"https://www.googleapis.com/auth/gmail.send", "https://www.googleapis.com/auth/gmail.compose",
			"https://www.googleapis.com/auth/gmail.modify" };
	private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();

	private final HttpServer mServer;
	private final File mOutbox;
	private final AtomicLong mNextId = new AtomicLong(System.currentTimeMillis());

	private GoogleServersStandIn(int port, File outbox) throws IOException {
		mOutbox = outbox;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/gmail/v1/users/", this::send);
		mServer.createContext("/oauth2/v1/certs", this::certs);
	}

	/** Starts the servers on port (0: any free port), storing sent messages in outbox. */
	public static GoogleServersStandIn start(int port, File outbox) throws IOException {
		if (!outbox.isDirectory() && !outbox.mkdirs())
			throw new IOException("Cannot create " + outbox);
		GoogleServersStandIn servers = new GoogleServersStandIn(port, outbox);
		servers.mServer.start();
		return servers;
	}

	/** Root URL, as Google's https://gmail.googleapis.com/. */
	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void send(HttpExchange exchange) throws IOException {
		Matcher path = SEND.matcher(exchange.getRequestURI().getPath());
		if (!"POST".equals(exchange.getRequestMethod()) || !path.matches()) {
			error(exchange, 404, "NOT_FOUND", "Not found");
			return;
		}
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		JsonWebSignature token = (auth == null || !auth.startsWith("Bearer ")) ? null
				: StandInKeys.verify(auth.substring("Bearer ".length()));
		if (token == null) {
			error(exchange, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
			return;
		}
		String email = (String) token.getPayload().get("email");
		String userId = URLDecoder.decode(path.group(1), "UTF-8");
		if (!hasGmailScope((String) token.getPayload().get("scope"))) {
			error(exchange, 403, "PERMISSION_DENIED", "Request had insufficient authentication scopes.");
			return;
		}
		if (!"me".equals(userId) && !userId.equalsIgnoreCase(email)) {
			error(exchange, 403, "PERMISSION_DENIED", "Delegation denied for " + email);
			return;
		}

		InputStream body = exchange.getRequestBody();
		if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding")))
			body = new GZIPInputStream(body);
		String raw;
		try {
			raw = (String) JSON.fromInputStream(body, StandardCharsets.UTF_8, GenericJson.class).get("raw");
		} catch (IOException | IllegalArgumentException | ClassCastException e) {
			raw = null;
		}
		if (raw == null) {
			error(exchange, 400, "INVALID_ARGUMENT", "'raw' RFC822 payload message string required.");
			return;
		}
		byte[] message;
		try {
			message = Base64.getUrlDecoder().decode(raw);
		} catch (IllegalArgumentException e) {
			error(exchange, 400, "INVALID_ARGUMENT", "Invalid value for ByteString: " + e.getMessage());
			return;
		}

		String id = Long.toHexString(mNextId.getAndIncrement());
		try (OutputStream out = new FileOutputStream(new File(mOutbox, id + ".eml"))) {
			out.write(message);
		}
		Map<String, Object> sent = new LinkedHashMap<>();
		sent.put("id", id);
		sent.put("threadId", id);
		sent.put("labelIds", Collections.singletonList("SENT"));
		reply(exchange, 200, sent);
	}

	private void certs(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Cache-Control", "public, max-age=3600");
		reply(exchange, 200, Collections.singletonMap(StandInKeys.KEY_ID, StandInKeys.certificatePem()));
	}

	private static boolean hasGmailScope(String scopes) {
		if (scopes != null)
			for (String scope : scopes.split(" "))
				for (String gmail : GMAIL_SCOPES)
					if (gmail.equals(scope))
						return true;
		return false;
	}

	private static void error(HttpExchange exchange, int code, String status, String message) throws IOException {
		Map<String, Object> error = new LinkedHashMap<>();
		error.put("code", code);
		error.put("message", message);
		error.put("status", status);
		reply(exchange, code, Collections.singletonMap("error", error));
	}

	private static void reply(HttpExchange exchange, int code, Object json) throws IOException {
		byte[] bytes = JSON.toString(json).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Arguments: [port (8089)] [outbox folder (target/outbox)]. */
	public static void main(String[] args) throws IOException {
		GoogleServersStandIn servers = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089,
				new File(args.length > 1 ? args[1] : "target/outbox"));
		System.out.println("Google servers stand-in at " + servers.url() + ", outbox " + servers.mOutbox.getAbsolutePath());
		System.out.println("  -Dgmail.root.url=" + servers.url() + " -Dgoogle.certs.url=" + servers.url() + "oauth2/v1/certs");
	}
}
