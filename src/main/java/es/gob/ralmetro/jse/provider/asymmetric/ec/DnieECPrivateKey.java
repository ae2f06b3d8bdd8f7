/*
 * Models an EC private key held on the card: it keeps the curve parameters of the matching public
 * key and the session's notification. Signing goes through the inherited sign, and
 * DnieECDSASignatureSpi reads params and notification.
 */
package es.gob.ralmetro.jse.provider.asymmetric.ec;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.jse.provider.keys.DnieKey;

import java.math.BigInteger;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECParameterSpec;

public class DnieECPrivateKey extends DnieKey implements ECPrivateKey {

	private ECParameterSpec params;
	protected SignatureNotification notification = null;

	public DnieECPrivateKey(final CardSession c, final ECPublicKey pubKey) {
		super(c);
		this.params = pubKey.getParams();
		this.notification = c.getNotification();
	}

	@Override
	public BigInteger getS() {
		// There is no private scalar to return, so any caller asking for it gets
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public ECParameterSpec getParams() {
		return this.params;
	}

	@Override
	public String getAlgorithm() {
		return "EC"; //$NON-NLS-1$
	}

	@Override
	public byte[] getEncoded() {
		return new byte[0];
	}

	@Override
	public String getFormat() {
		return null;
	}
}
