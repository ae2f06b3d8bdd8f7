package es.gob.torlelor.dniedroid.net.ssl;

import android.app.Activity;

import app.log.TagLogger;

import es.gob.torlelor.dniedroid.policy.KeyManagerPolicy;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.X509KeyManager;

/**
 * Gestor de claves de cliente TLS sobre el almacén del DNIe.
 * <p>Presenta al servidor el certificado que indica la política (el de autenticación por defecto,
 * "CertAutenticacion") con su cadena, y la clave privada de la tarjeta, que firma dentro de ella.
 * No actúa como servidor.</p>
 */
final class DnieKeyManager implements X509KeyManager {

	private static TagLogger log = new TagLogger("DnieKeyManager");

	private final KeyStore ks;
	private final char[] password;
	private final String alias;

	/**
	 * @param pKs Almacén de la tarjeta ("DNIeKS") ya cargado; <code>null</code> no ofrece certificado.
	 * @param pPassword Contraseña de la clave en el almacén; <code>null</code> en el DNIe (el PIN lo pide la tarjeta).
	 * @param pPolicy Política del gestor; <code>null</code> usa el certificado de autenticación.
	 * @param pActivity Actividad de la operación.
	 */
	DnieKeyManager(final KeyStore pKs, final char[] pPassword, final KeyManagerPolicy pPolicy, final Activity pActivity) {
		this.ks = pKs;
		this.password = pPassword;
		this.alias = (pPolicy == null ? new KeyManagerPolicy() : pPolicy).getCertificateAlias();
	}

	@Override
	public String[] getClientAliases(final String keyType, final Principal[] issuers) {
		return this.matches(new String[] { keyType }, issuers) ? new String[] { this.alias } : null;
	}

	@Override
	public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
		return this.matches(keyType, issuers) ? this.alias : null;
	}

	@Override
	public String[] getServerAliases(final String keyType, final Principal[] issuers) {
		return null;
	}

	@Override
	public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
		return null;
	}

	@Override
	public X509Certificate[] getCertificateChain(final String pAlias) {
		if (this.ks == null || !this.alias.equals(pAlias)) {
			return null;
		}
		try {
			Certificate[] chain = this.ks.getCertificateChain(pAlias);
			if (chain == null || chain.length == 0) {
				final Certificate c = this.ks.getCertificate(pAlias);
				if (c == null) {
					return null;
				}
				chain = new Certificate[] { c };
			}
			final X509Certificate[] x509 = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				x509[i] = (X509Certificate) chain[i];
			}
			return x509;
		}
		catch (final GeneralSecurityException e) {
			log.error("Certificate chain of '" + pAlias + "' cannot be read: " + e.getMessage());
			return null;
		}
	}

	@Override
	public PrivateKey getPrivateKey(final String pAlias) {
		if (this.ks == null || !this.alias.equals(pAlias)) {
			return null;
		}
		try {
			final Key key = this.ks.getKey(pAlias, this.password);
			return key instanceof PrivateKey ? (PrivateKey) key : null;
		}
		catch (final GeneralSecurityException e) {
			log.error("Private key of '" + pAlias + "' cannot be read: " + e.getMessage());
			return null;
		}
	}

	/**
	 * El certificado de la política existe, su clave es de uno de los tipos pedidos y, si el servidor
	 * nombra emisores aceptados, alguno de la cadena es de ellos.
	 */
	private boolean matches(final String[] keyTypes, final Principal[] issuers) {
		final X509Certificate[] chain = this.getCertificateChain(this.alias);
		if (chain == null) {
			return false;
		}
		final String algorithm = chain[0].getPublicKey().getAlgorithm();
		boolean typeOk = false;
		if (keyTypes != null) {
			for (final String kt : keyTypes) {
				if (kt != null && (kt.equalsIgnoreCase(algorithm)
						|| (kt.equalsIgnoreCase("EC") && algorithm.equalsIgnoreCase("ECDSA")))) {
					typeOk = true;
					break;
				}
			}
		}
		if (!typeOk) {
			return false;
		}
		if (issuers == null || issuers.length == 0) {
			return true;
		}
		final List<Principal> accepted = Arrays.asList(issuers);
		for (final X509Certificate c : chain) {
			if (accepted.contains(c.getIssuerX500Principal()) || accepted.contains(c.getSubjectX500Principal())) {
				return true;
			}
		}
		return false;
	}
}
