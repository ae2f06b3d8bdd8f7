package es.gob.ralmetro.apdu.connection.secure;

import es.gob.ralmetro.apdu.connection.ApduException;

/**
 * La tarjeta ha rechazado una operaci&oacute;n (palabra de estado distinta de 9000) o su respuesta
 * no es v&aacute;lida.
 */
public class ApduCardException extends ApduException {

	private static final long serialVersionUID = 1L;

	public ApduCardException(final String message) {
		super(message);
	}

	public ApduCardException(final String message, final Throwable cause) {
		super(message + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
