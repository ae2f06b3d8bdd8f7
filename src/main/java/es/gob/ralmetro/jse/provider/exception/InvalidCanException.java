package es.gob.ralmetro.jse.provider.exception;

import java.io.IOException;

/**
 * PACE no se ha podido establecer con el CAN dado: el CAN no es el de la tarjeta.
 */
public class InvalidCanException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidCanException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
