package es.gob.ralmetro.jse.provider.keys;

import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.jse.provider.asymmetric.ec.DnieECPrivateKey;
import es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey;

import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Key handle whose private part never leaves the card. Alias, identifier, path and signing all go
 * through the card session given at construction.
 */
public abstract class DnieKey implements Key {

	protected CardSession session;

	protected DnieKey(final CardSession c) {
		this.session = c;
	}

	/**
	 * Picks the private-key class from the type of the matching public key. Returns null when the
	 * key is neither RSA nor EC.
	 */
	public static DnieKey getInstance(final CardSession card, final PublicKey publicKey) throws CryptoCardException {
		if (publicKey instanceof RSAPublicKey) {
			return new DnieRSAPrivateKey(card, (RSAPublicKey) publicKey);
		} else	if (publicKey instanceof ECPublicKey) {
			return new DnieECPrivateKey(card, (ECPublicKey) publicKey);
		} else	if (publicKey.getAlgorithm().equalsIgnoreCase(X9ObjectIdentifiers.id_ecPublicKey.toString())) {
			final ECPublicKey publicKeyBC;
			try {
				final KeyFactory factory = KeyFactory.getInstance("EC", new BouncyCastleProvider());
				publicKeyBC = (ECPublicKey)factory.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
			} catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
				throw new CryptoCardException("Unable to load privateKey", e);
			}
			return new DnieECPrivateKey(card, publicKeyBC);
		} else {
			return null;
		}
	}

	/**
	 * Obtiene el alias de la clave.
	 * @return Alias de la clave.
	 */
	public String getAlias() {
		return this.session.getAlias();
	}

	/**
	 * Obtiene el identificador de la clave.
	 * @return Identificador de la clave.
	 */
	public String getId() {
		return this.session.getIdentifier();
	}

	/**
	 * Obtiene la ruta de la clave.
	 * @return CardPath.
	 */
	public CardPath getPath() {
		return this.session.getPath();
	}

	/**
	 * Realiza una firma utilizando la clave privada.
	 * @param b El texto a firmar.
	 * @return La firma del texto.
	 * @throws CryptoCardException Si falla la firma en la tarjeta.
	 */
	public byte[] sign(final byte[] b) throws CryptoCardException {
		return this.session.getCard().sign(b, session);
	}

	@Override
	public String toString() {
		return this.session.getAlias();
	}
}
