/*
 * Sends a PDF through the Gmail screen to a local GoogleServersStandIn, which leaves each received
 * message as a file in a temporary outbox folder, and checks ID tokens with AuthChecker.
 * startServers runs before each test and sets the "gmail.root.url" and "google.certs.url" system
 * properties from the server's URL, and stopServers clears them. The first test parses the outbox
 * file back into a MimeMessage to check recipient, sender, subject and attachment bytes, then
 * checks the signed-in account's token. The second sends with no destination stored and feeds
 * AuthChecker a token with one signature character changed and a well-signed token for another
 * audience.
 */
package com.belbelor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import standin.google.GoogleServersStandIn;
import standin.google.StandInKeys;

/** J16: sending the PDF through the Gmail API client to the stand-in server, and the ID-token check. */
@RunWith(RobolectricTestRunner.class)
public class MailWrapperActivity_GmailAPITest {

	/**
	 * A fresh folder for each test means outbox.listFiles() counts only this test's messages.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private GoogleServersStandIn servers;
	private File outbox;

	@Before
	public void startServers() throws Exception {
		outbox = tmp.newFolder("outbox");
		// The server is started with 0 and the outbox folder and is stopped after each test.
		servers = GoogleServersStandIn.start(0, outbox);
		System.setProperty("gmail.root.url", servers.url());
		System.setProperty("google.certs.url", servers.url() + "oauth2/v1/certs");
		// The send task runs where the test can wait for it: on this thread
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopServers() {
		// The properties are cleared along with stopping the server, so no later test is pointed
		// at a server that is gone.
		servers.stop();
		System.clearProperty("gmail.root.url");
		System.clearProperty("google.certs.url");
	}

	/**
	 * Uses the shared signIn helper; bMailLoggedIn must be true here or every later step would
	 * test a signed-out screen.
	 */
	private MailWrapperActivity_GmailAPI signedIn() {
		MailWrapperActivity_GmailAPI mail = Robolectric.buildActivity(MailWrapperActivity_GmailAPI.class).setup().get();
		Mail01_Config_firebaseTest.signIn(mail, "ana.perez@example.org", "Ana Pérez");
		assertTrue(mail.bMailLoggedIn);
		return mail;
	}

	@Test
	public void sendsThePdfThroughGmailAndChecksTheIdToken() throws Exception {
		MailWrapperActivity_GmailAPI mail = signedIn();
		// commit writes synchronously, so "accountDest" is stored before EnviarFichero runs on the
		// next lines.
		Mail01_Config_firebaseTest.prefs(mail).edit().putString("accountDest", "registro@example.org").commit();
		File pdf = new File(mail.getFilesDir(), "Escaneados/solicitud.pdf");
		// Both folders are created: the PDF is written under Escaneados, and after sending it is
		// expected under Descargados.
		assertTrue(pdf.getParentFile().mkdirs() && new File(mail.getFilesDir(), "Descargados").mkdirs());
		// ISO_8859_1 maps each character to one byte, so these bytes are exactly the text, for the
		// byte-for-byte comparison with the attachment.
		byte[] content = "%PDF-1.4 solicitud".getBytes(StandardCharsets.ISO_8859_1);
		Files.write(pdf.toPath(), content);

		// With the executor set to Runnable::run in startServers, the send task has run when
		// EnviarFichero returns; idling then runs what it posted.
		mail.EnviarFichero(mail, pdf.getPath());
		shadowOf(Looper.getMainLooper()).idle();

		File[] sent = outbox.listFiles();
		// Exactly one file means exactly one message reached the server.
		assertEquals(1, sent.length);
		MimeMessage message;
		try (InputStream in = new FileInputStream(sent[0])) {
			message = new MimeMessage(Session.getInstance(new Properties()), in);
		}
		assertEquals("registro@example.org", message.getRecipients(Message.RecipientType.TO)[0].toString());
		assertEquals("ana.perez@example.org", message.getFrom()[0].toString());
		assertEquals(mail.getString(R.string.str_mail_subject), message.getSubject());
		Multipart parts = (Multipart) message.getContent();
		// Body part at index 1 holds the PDF attachment, named after the sent file.
		assertEquals("solicitud.pdf", parts.getBodyPart(1).getFileName());
		ByteArrayOutputStream attached = new ByteArrayOutputStream();
		parts.getBodyPart(1).getDataHandler().writeTo(attached);
		assertArrayEquals(content, attached.toByteArray());
		// After a successful send the PDF no longer sits in Escaneados and is found in
		// Descargados.
		assertFalse(pdf.exists());
		assertTrue(new File(mail.getFilesDir(), "Descargados/solicitud.pdf").exists());

		// Both constructor arguments are the app's server_client_id string.
		AuthChecker checker = new AuthChecker(new String[] { mail.getString(R.string.server_client_id) },
				mail.getString(R.string.server_client_id));
		// The signed-in account's own ID token is checked; its payload email must be the account's
		// email, and isValid must report true.
		GoogleIdToken.Payload payload = checker.check(GoogleSignIn.getLastSignedInAccount(mail).getIdToken());
		assertEquals("ana.perez@example.org", payload.getEmail());
		assertTrue(checker.isValid());
	}

	@Test
	public void noDestinationSendsNothingAndABadTokenIsRefused() throws Exception {
		MailWrapperActivity_GmailAPI mail = signedIn();
		// No "accountDest" is stored in this test, so the send is refused with
		// str_mail_error_cuentadestino and nothing reaches the outbox.
		File pdf = new File(mail.getFilesDir(), "solicitud.pdf");
		Files.write(pdf.toPath(), new byte[] { '%', 'P', 'D', 'F' });
		mail.EnviarFichero(mail, pdf.getPath());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.showedToast(mail.getString(R.string.str_mail_error_cuentadestino)));
		assertEquals(0, outbox.listFiles().length);

		// The account's own token with another signature: well formed, right claims, signature wrong
		String token = GoogleSignIn.getLastSignedInAccount(mail).getIdToken();
		// A JWT's signature is the part after the last dot; at is the index of its first
		// character.
		int at = token.lastIndexOf('.') + 1;
		// That one character is replaced by a different letter, 'A' becoming 'B' and any other
		// becoming 'A'. For "x.y.Qz", at is 4, 'Q' becomes 'A' and the result is "x.y.Az".
		String forged = token.substring(0, at) + (token.charAt(at) == 'A' ? 'B' : 'A') + token.substring(at + 1);
		AuthChecker checker = new AuthChecker(new String[] { mail.getString(R.string.server_client_id) },
				mail.getString(R.string.server_client_id));
		assertNull(checker.check(forged));
		// The refusal must not come from an IOException such as failing to fetch certificates;
		// problem() is also the assertion's message, so a failure shows why.
		assertFalse(checker.problem(), checker.problem().startsWith("IOException"));
		assertFalse(checker.isValid());
		// Well signed, but issued to another application
		assertNull(checker.check(StandInKeys.idToken("1", "ana.perez@example.org", "Ana", "otra-app.example")));
		assertFalse(checker.isValid());
	}
}
