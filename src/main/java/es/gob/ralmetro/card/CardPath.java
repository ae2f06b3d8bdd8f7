package es.gob.ralmetro.card;

import org.bouncycastle.util.encoders.Hex;

/**
 * Ruta de un fichero de la tarjeta desde el MF: identificadores de 2 bytes (3F00 5015 6004...).
 */
public final class CardPath {

	private final byte[] path;

	/** @param path Identificadores seguidos (longitud par, al menos un fichero). */
	public CardPath(final byte[] path) {
		if (path == null || path.length < 2 || path.length % 2 != 0) {
			throw new IllegalArgumentException("Ruta de fichero no valida"); //$NON-NLS-1$
		}
		this.path = path.clone();
	}

	/** @param hexPath Ruta en hexadecimal, p.ej. "3F0050156004". */
	public CardPath(final String hexPath) {
		this(Hex.decode(hexPath));
	}

	/** @return Bytes de la ruta. */
	public byte[] toByteArray() {
		return this.path.clone();
	}

	/** @return Identificador (2 bytes) del &uacute;ltimo fichero. */
	public byte[] getFileId() {
		return new byte[] { this.path[this.path.length - 2], this.path[this.path.length - 1] };
	}

	@Override
	public String toString() {
		return Hex.toHexString(this.path).toUpperCase();
	}
}
