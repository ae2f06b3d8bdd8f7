package com.belbelor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.googleapis.auth.oauth2.GoogleIdToken;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The J16 example (README): sending a request's PDF through the Gmail API. Under Robolectric,
 * MailWrapperActivity_GmailAPI starts and opens the sign-in stand-in screen, where the account
 * gmail.account (gmail.name) is typed and accepted; the destination gmail.to is stored where the
 * mail account screen stores it, and EnviarFichero sends a copy of the PDF gmail.pdf to the Gmail
 * API at gmail.root.url (GoogleServersStandIn, started by hand with its outbox gmail.outbox).
 * Prints the toasts, the message the server wrote in its outbox, and what AuthChecker says of the
 * account's ID token (certificates at google.certs.url).
 */
@RunWith(RobolectricTestRunner.class)
public class GmailExample {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(GmailExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("error: " + failure.getException());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void send() throws Exception {
		MailWrapperActivity_GmailAPI mail = Robolectric.buildActivity(MailWrapperActivity_GmailAPI.class).setup().get();
		Mail01_Config_firebaseTest.signIn(mail, System.getProperty("gmail.account"), System.getProperty("gmail.name"));
		Mail01_Config_firebaseTest.prefs(mail).edit().putString("accountDest", System.getProperty("gmail.to")).commit();
		File pdf = new File(mail.getFilesDir(), "Escaneados/" + new File(System.getProperty("gmail.pdf")).getName());
		pdf.getParentFile().mkdirs();
		new File(mail.getFilesDir(), "Descargados").mkdirs();
		Files.copy(new File(System.getProperty("gmail.pdf")).toPath(), pdf.toPath());
		File outbox = new File(System.getProperty("gmail.outbox"));
		List<String> before = Arrays.asList(outbox.list());

		// The send task runs on this thread; then the screen's messages, one by one
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		mail.EnviarFichero(mail, pdf.getPath());
		for (String shown = null; !shadowOf(Looper.getMainLooper()).isIdle(); ) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(shown)) {
				shown = ShadowToast.getTextOfLatestToast();
				System.out.println("toast: " + shown);
			}
		}

		for (File sent : outbox.listFiles()) {
			if (before.contains(sent.getName())) continue;
			System.out.println("outbox: " + sent);
			for (String line : Files.readAllLines(sent.toPath())) {
				if (line.isEmpty()) break;
				System.out.println("  " + line);
			}
		}
		AuthChecker checker = new AuthChecker(new String[] { mail.getString(R.string.server_client_id) }, mail.getString(R.string.server_client_id));
		GoogleIdToken.Payload payload = checker.check(GoogleSignIn.getLastSignedInAccount(mail).getIdToken());
		System.out.println("ID token: " + (payload != null ? payload.getEmail() : checker.problem()));
	}
}
