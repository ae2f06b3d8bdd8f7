/*
 * Implements a read-only KeyStore whose entries come from a smart card reached over NFC.
 * engineLoad opens the connection, finds a CAN that PACE accepts, reads the card as TC-FNMT or
 * else as DNIe, and stores the card and the load time. Every query then reads aliases,
 * certificates and private-key sessions from that stored card, answering empty or null before a
 * successful load. Chains are built by matching issuer to subject names among the card's own
 * certificates, and every write method throws.
 */
package es.gob.ralmetro.jse.provider;

import app.log.TagLogger;

import de.lormevex.androsmex.apdu.transport.TransportException;

import es.gob.ralmetro.CardContext;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.secure.PaceChannel;
import es.gob.ralmetro.card.CardSetupException;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.dnie.BaseCard;
import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.card.tcfnmt.TcFnmtCard;
import es.gob.ralmetro.crypto.SignatureVerifier;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.jse.provider.keys.DnieKey;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.PasswordUI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Almac&eacute;n "DNIeKS": se carga con {@link DnieLoadParameter}. La carga conecta por NFC,
 * establece PACE con el primer CAN que la tarjeta acepta y lee la tarjeta: primero como TC-FNMT y,
 * si su constructor indica "TC-FNMT" (no lo es), como DNIe. Las entradas son los certificados con
 * clave privada de la tarjeta; sus cadenas se completan con los certificados de CA de la tarjeta.
 * Es de solo lectura.
 */
public final class DnieKeyStore extends KeyStoreSpi {

	private static final TagLogger LOG = new TagLogger("DnieKeyStore"); //$NON-NLS-1$

	/**
	 * Card from the last successful load; it and loadDate are set together, so a non-null card
	 * means loadDate is set too.
	 */
	private BaseCard card = null;
	private Date loadDate = null;

	@Override
	public void engineLoad(final KeyStore.LoadStoreParameter param) throws IOException {
		// Any other parameter type, including null, is rejected before any card communication
		// starts.
		if (!(param instanceof DnieLoadParameter)) {
			throw new IllegalArgumentException("El almacen se carga con DnieLoadParameter"); //$NON-NLS-1$
		}
		final DnieLoadParameter p = (DnieLoadParameter) param;
		if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(p.getKeyStoreType())) {
			throw new IOException("Tipo de almacen no soportado: " + p.getKeyStoreType()); //$NON-NLS-1$
		}
		final ApduConnection conn;
		try {
			conn = new ApduConnection(p.getTag());
		}
		catch (final TransportException e) {
			throw new IOCardException(e.getMessage(), e);
		}
		// Marks a complete load; until it is set, the finally block closes the connection, while
		// on success the connection stays open for the card that was built on it.
		boolean done = false;
		try {
			// Card reading only starts after one CAN has been accepted.
			final String can = openPace(conn, p.getCans());
			final CardContext context = new Context(new PasswordUI());
			BaseCard c;
			try {
				c = new TcFnmtCard(conn, context, p.getSignatureNotification());
			}
			catch (final CardSetupException e) {
				// Only a CardSetupException with exactly the message "TC-FNMT" means the card is
				// not a TC-FNMT and triggers the DNIe fallback; any other setup failure is
				// rethrown.
				if (!"TC-FNMT".equals(e.getMessage())) { //$NON-NLS-1$
					throw e;
				}
				LOG.information("No es una tarjeta TC-FNMT: se lee como DNIe"); //$NON-NLS-1$
				c = new BaseCard(conn, context, p.getSignatureNotification());
				c.init();
			}
			// These fields are assigned only after the card was read, so a failed load leaves the
			// state of a previous load in place.
			this.card = c;
			this.loadDate = new Date();
			p.setResult(can, c);
			done = true;
		}
		catch (final InvalidCanException | IOCardException | CryptoCardException e) {
			throw e;
		}
		catch (final IOException e) {
			// An IOException with a TransportException anywhere in its cause chain is a lost
			// connection; any other IOException means the card content could not be read.
			throw isTransport(e) ? new IOCardException(e.getMessage(), e)
					: new CryptoCardException("No se ha podido leer la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
		catch (final IllegalStateException e) {
			throw new CryptoCardException("No se ha podido leer la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
		finally {
			if (!done) {
				conn.close();
			}
		}
	}

	/** Prueba los CAN por orden; devuelve el que la tarjeta acepta. */
	private static String openPace(final ApduConnection conn, final String[] cans) throws IOException {
		// Starts with a no-CAN exception so an empty array throws it; each rejected CAN replaces
		// it, so the caller sees the last rejection. With {A, B} where A fails and B opens PACE, B
		// is returned; exceptions other than InvalidCanException end the loop at once.
		InvalidCanException last = new InvalidCanException("No se ha indicado ningun CAN", null); //$NON-NLS-1$
		for (final String can : cans) {
			try {
				PaceChannel.open(conn, can);
				return can;
			}
			catch (final InvalidCanException e) {
				LOG.warning(e.getMessage());
				last = e;
			}
		}
		throw last;
	}

	private static boolean isTransport(final Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof TransportException) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void engineLoad(final InputStream stream, final char[] password) throws IOException {
		// Stream loading is refused, so only the parameter-based load can fill the store.
		throw new IOException("El almacen DNIeKS se carga con DnieLoadParameter"); //$NON-NLS-1$
	}

	@Override
	public Enumeration<String> engineAliases() {
		final String[] a = this.card == null ? null : this.card.getAliases();
		return Collections.enumeration(a == null ? Collections.<String>emptyList() : Arrays.asList(a));
	}

	@Override
	public boolean engineContainsAlias(final String alias) {
		return this.card != null && this.card.getCertificate(alias) != null;
	}

	@Override
	public int engineSize() {
		final String[] a = this.card == null ? null : this.card.getAliases();
		return a == null ? 0 : a.length;
	}

	@Override
	public boolean engineIsKeyEntry(final String alias) {
		// Key entries are the aliases for which the card returns a private-key session.
		return this.card != null && this.card.getPrivateKey(alias) != null;
	}

	/** Todo alias de la tarjeta tiene su certificado, tambi&eacute;n los que tienen clave. */
	@Override
	public boolean engineIsCertificateEntry(final String alias) {
		return engineContainsAlias(alias);
	}

	@Override
	public Certificate engineGetCertificate(final String alias) {
		return this.card == null ? null : this.card.getCertificate(alias);
	}

	/** La cadena es un X509Certificate[]: certificado del alias y sus CA presentes en la tarjeta. */
	@Override
	public Certificate[] engineGetCertificateChain(final String alias) {
		final X509Certificate cert = this.card == null ? null : this.card.getCertificate(alias);
		if (cert == null) {
			return null;
		}
		// If the card cannot list its certificates, the chain holds only the alias certificate.
		X509Certificate[] cas;
		try {
			cas = this.card.getCertificates();
		}
		catch (final CryptoCardException e) {
			cas = null;
		}
		final List<X509Certificate> chain = new ArrayList<X509Certificate>();
		chain.add(cert);
		X509Certificate current = cert;
		// Stops at a self-signed certificate, when no issuer is found, or when the only matching
		// issuer is already in the chain, which prevents loops; a user certificate from X, a card
		// CA X issued by R and a self-signed R give [user, X, R].
		while (cas != null && !current.getIssuerX500Principal().equals(current.getSubjectX500Principal())) {
			X509Certificate issuer = null;
			for (final X509Certificate ca : cas) {
				// contains relies on Certificate.equals, so a certificate already in the chain is
				// skipped even if the card lists another object with the same encoding.
				if (ca.getSubjectX500Principal().equals(current.getIssuerX500Principal()) && !chain.contains(ca)) {
					issuer = ca;
					break;
				}
			}
			if (issuer == null) {
				break;
			}
			chain.add(issuer);
			current = issuer;
		}
		return chain.toArray(new X509Certificate[chain.size()]);
	}

	@Override
	public String engineGetCertificateAlias(final Certificate cert) {
		// Linear search returning the first alias whose card certificate equals the given one by
		// encoded form; null when nothing matches or before loading.
		final String[] a = this.card == null ? null : this.card.getAliases();
		if (a != null) {
			for (final String alias : a) {
				if (cert.equals(this.card.getCertificate(alias))) {
					return alias;
				}
			}
		}
		return null;
	}

	/** La clave no necesita contrase&ntilde;a: el PIN se pide al firmar. */
	@Override
	public Key engineGetKey(final String alias, final char[] password) throws UnrecoverableKeyException {
		// The password is ignored; aliases without a private-key session give null.
		final CardSession session = this.card == null ? null : this.card.getPrivateKey(alias);
		if (session == null) {
			return null;
		}
		try {
			return DnieKey.getInstance(session, this.card.getCertificate(alias).getPublicKey());
		}
		catch (final CryptoCardException e) {
			// Only UnrecoverableKeyException fits this method's signature, so the card error is
			// kept as its cause.
			final UnrecoverableKeyException uke = new UnrecoverableKeyException(e.getMessage());
			uke.initCause(e);
			throw uke;
		}
	}

	@Override
	public Date engineGetCreationDate(final String alias) {
		// Every alias gets the load time; a new Date is returned so callers cannot change the
		// stored one.
		return engineContainsAlias(alias) ? new Date(this.loadDate.getTime()) : null;
	}

	@Override
	public void engineSetKeyEntry(final String alias, final Key key, final char[] password, final Certificate[] chain) {
		// This write method and all those below refuse every change to the store.
		throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineSetKeyEntry(final String alias, final byte[] key, final Certificate[] chain) {
		throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineSetCertificateEntry(final String alias, final Certificate cert) {
		throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineDeleteEntry(final String alias) {
		throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
	}

	@Override
	public void engineStore(final OutputStream stream, final char[] password) {
		throw new UnsupportedOperationException("El almacen de la tarjeta es de solo lectura"); //$NON-NLS-1$
	}

	/** Entorno que se da a la tarjeta: di&aacute;logos de PIN y confirmaci&oacute;n y certificados. */
	private static final class Context implements CardContext, SignatureVerifier {

		private final DialogUIHandler dialogs;

		Context(final DialogUIHandler dialogs) {
			this.dialogs = dialogs;
		}

		@Override
		public DialogUIHandler getDialogUIHandler() {
			return this.dialogs;
		}

		@Override
		public X509Certificate generateCertificate(final byte[] data) throws CertificateException {
			// Parses DER bytes with the standard X.509 factory, the same way X509Cert does.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)); //$NON-NLS-1$
		}
	}
}
