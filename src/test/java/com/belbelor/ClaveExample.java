package com.belbelor;

import android.app.Activity;

import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.softcard.SoftCard;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.net.http.CookiePolicyHandler;
import es.gob.torlelor.dniedroid.net.http.HTTPClient;
import es.gob.torlelor.dniedroid.net.http.clave.ClaveAuthentication;
import es.gob.torlelor.dniedroid.net.ssl.DNIeSSLSocketFactory;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The J17 example (README): a Cl@ve login with the software ID card's authentication certificate.
 * Under Robolectric, as the card reaches the library through the NFC shadow: the card described in
 * clave.card is held to the phone, its KeyStore "DNIeKS" loaded with the CAN clave.can, the socket
 * factory built with DNIeSSLSocketFactory.getInstance, and ClaveAuthentication.doClave run from the
 * service page clave.url (the gateway stand-in), the card's PIN dialog answered with clave.pin.
 * Prints the library's log, the response code and body, or the error. The gateway's certificate is
 * trusted through javax.net.ssl.trustStore. The JDK's TLS does the client side: on the JVM,
 * Conscrypt's TLS fails with the JDK's trust manager, and Conscrypt first breaks the JDK's TLS.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = ShadowCardIsoDep.class)
public class ClaveExample {

	public static void main(String[] args) {
		Result result = new JUnitCore().run(ClaveExample.class);
		for (Failure failure : result.getFailures()) {
			System.out.println("error: " + failure.getException());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void login() throws Exception {
		String url = System.getProperty("clave.url", "https://127.0.0.1:8443/sp");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ShadowLog.stream = System.out;
		HTTPClient.ShowConnectionTrace = true;
		Security.insertProviderAt(new DnieProvider(), 1);
		PasswordUI.setPasswordDialog(new DialogUIHandler() {
			@Override
			public int showConfirmDialog(String message) {
				System.out.println("confirm: " + message + " yes");
				return 0;
			}

			@Override
			public char[] showPasswordDialog(int tries) {
				System.out.println("PIN asked" + (tries < 0 ? "" : ", " + tries + " tries left"));
				return System.getProperty("clave.pin", "1234abcd").toCharArray();
			}
		});

		ShadowCardIsoDep.field = new SoftCard(new File(System.getProperty("clave.card", "stubs/cards/dnie.properties")))::transceive;
		KeyStore ks = KeyStore.getInstance(DnieProvider.KEYSTORE_TYPE);
		ks.load(DnieLoadParameter.getBuilder(new String[] { System.getProperty("clave.can", "123456") }, ShadowCardIsoDep.tag()).build());
		System.out.println("card: " + ((X509Certificate) ks.getCertificate(KeyManagerPolicy.AUTH_CERT_ALIAS)).getSubjectX500Principal());
		SSLSocketFactory factory = DNIeSSLSocketFactory.getInstance(ks, null, new KeyManagerPolicy(), activity);

		CookiePolicyHandler cookies = new CookiePolicyHandler();
		CookieManager manager = new CookieManager(null, cookies);
		CookieHandler.setDefault(manager);
		cookies.setSiteHandling(URI.create(url).getHost());
		ClaveAuthentication.ClaveBean answer = ClaveAuthentication.doClave(url, "id", "loginClave", factory, activity);
		cookies.deleteCookies(manager.getCookieStore());
		System.out.println("response code: " + answer.getResponseCode());
		System.out.println(answer.getStringResponse());
	}
}
