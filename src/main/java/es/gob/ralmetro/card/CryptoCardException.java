package es.gob.ralmetro.card;

import java.io.IOException;

/**
 * Error en una operaci&oacute;n criptogr&aacute;fica o de lectura con la tarjeta.
 */
public class CryptoCardException extends IOException {

	private static final long serialVersionUID = 1L;

	public CryptoCardException(final String message) {
		super(message);
	}

	public CryptoCardException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
