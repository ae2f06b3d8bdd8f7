package de.lormevex.androsmex.apdu.transport;

import java.io.IOException;

/**
 * Fallo del transporte de una APDU (la tarjeta no contesta, se ha retirado del campo NFC, etc.).
 * Se distingue de los errores que la tarjeta comunica con su palabra de estado.
 */
public class TransportException extends IOException {

	private static final long serialVersionUID = 1L;

	public TransportException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
