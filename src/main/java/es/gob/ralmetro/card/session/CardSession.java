package es.gob.ralmetro.card.session;

import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.dnie.BaseCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

/**
 * Clave privada de la tarjeta tal como la describe el PrKDF: la tarjeta que la contiene, su
 * identificador, ruta, etiqueta y referencia. Las firmas con ella pasan por
 * {@link BaseCard#sign(byte[], CardSession)}.
 */
public final class CardSession {

	private final BaseCard card;
	private final byte[] keyReference;
	private final String identifier;
	private final CardPath path;
	private final String alias;
	private final SignatureNotification notification;

	/**
	 * @param card Tarjeta que contiene la clave.
	 * @param keyReference keyReference del PrKDF, o null para usar el identificador del fichero de
	 * la clave.
	 * @param identifier Identificador (iD) de la clave.
	 * @param path Ruta del fichero de la clave.
	 * @param alias Etiqueta de la clave.
	 * @param notification Receptor de los avisos de firma (puede ser null).
	 */
	public CardSession(final BaseCard card, final byte[] keyReference, final String identifier, final CardPath path,
			final String alias, final SignatureNotification notification) {
		this.card = card;
		this.keyReference = keyReference == null ? null : keyReference.clone();
		this.identifier = identifier;
		this.path = path;
		this.alias = alias;
		this.notification = notification;
	}

	public BaseCard getCard() {
		return this.card;
	}

	public String getIdentifier() {
		return this.identifier;
	}

	public CardPath getPath() {
		return this.path;
	}

	public String getAlias() {
		return this.alias;
	}

	public SignatureNotification getNotification() {
		return this.notification;
	}

	/** @return Referencia de la clave para MSE:SET DST (84): la del PrKDF o el fichero de la clave. */
	public byte[] getKeyReference() {
		return this.keyReference != null ? this.keyReference.clone() : this.path.getFileId();
	}
}
