package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.jse.provider.keys.DnieKey;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Clave privada RSA de la tarjeta. Solo se conoce el m&oacute;dulo (de la clave p&uacute;blica);
 * el exponente privado no sale de la tarjeta.
 */
public final class DnieRSAPrivateKey extends DnieKey implements RSAPrivateKey {

	private static final long serialVersionUID = 1L;

	private final BigInteger modulus;

	/** Receptor de los avisos de firma, o null. */
	protected SignatureNotification notification = null;

	public DnieRSAPrivateKey(final CardSession c, final RSAPublicKey pubKey) {
		super(c);
		this.modulus = pubKey.getModulus();
		this.notification = c.getNotification();
	}

	@Override
	public BigInteger getModulus() {
		return this.modulus;
	}

	@Override
	public BigInteger getPrivateExponent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getAlgorithm() {
		return "RSA"; //$NON-NLS-1$
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return new byte[0];
	}
}
