package es.gob.ralmetro.apdu.connection;

import java.io.IOException;

/**
 * Error en el intercambio de APDUs con la tarjeta.
 */
public class ApduException extends IOException {

	private static final long serialVersionUID = 1L;

	public ApduException(final String message) {
		super(message);
	}

	public ApduException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
