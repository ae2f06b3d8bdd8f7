package es.gob.ralmetro.card.filesystem;

import es.gob.ralmetro.apdu.connection.ApduException;
import es.gob.ralmetro.card.CardPath;

/**
 * El fichero pedido no existe en la tarjeta (6A82).
 */
public class FileNotFoundCardException extends ApduException {

	private static final long serialVersionUID = 1L;

	public FileNotFoundCardException(final CardPath path) {
		super("Fichero no encontrado en la tarjeta: " + path); //$NON-NLS-1$
	}
}
