package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/**
 * Se ha perdido la comunicaci&oacute;n con la tarjeta o no es una tarjeta ISO 14443-4.
 */
public class IOCardException extends IOException {

	private static final long serialVersionUID = 1L;

	public IOCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
