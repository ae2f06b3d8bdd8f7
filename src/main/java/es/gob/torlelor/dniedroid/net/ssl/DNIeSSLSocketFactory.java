/*
 * Builds an SSLSocketFactory for client-authenticated TLS. A DnieKeyManager over the given key
 * store and policy supplies the client side, while server trust comes from the platform's default
 * TrustManagerFactory algorithm initialised with the trust store. The short getInstance overload
 * uses TLS, and the context is seeded with a new SecureRandom.
 */
package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import es.gob.torlelor.dniedroid.net.tool.ToolBox;
import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class DNIeSSLSocketFactory {

	public static final String DEFAULT_SSL_PROTOCOL = "TLS";

	private DNIeSSLSocketFactory() {}

	public static SSLSocketFactory getInstance(final KeyStore pKs, final KeyStore pTs, final KeyManagerPolicy pKmPo, final Activity pActivity) throws GeneralSecurityException {
		return getInstance(pKs, pTs, pKmPo, DNIeSSLSocketFactory.DEFAULT_SSL_PROTOCOL, pActivity);
	}

	public static SSLSocketFactory getInstance(final KeyStore pKs, final KeyStore pTs, final KeyManagerPolicy pKmPo, final String proto, final Activity activity) throws GeneralSecurityException {

		ToolBox.notNull(proto, activity);

		final KeyManager[] kms = new KeyManager[] {	new DnieKeyManager(pKs, null, pKmPo, activity) };

		ToolBox.notNull(proto);

		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null trust store makes the factory fall back to the runtime's default trusted
		// certificates.
		tmf.init(pTs);

		final SSLContext ctx = SSLContext.getInstance(proto);
		ctx.init(kms, tmf.getTrustManagers(), new SecureRandom());

		return ctx.getSocketFactory();
	}
}
