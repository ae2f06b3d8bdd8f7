package es.gob.ralmetro.apdu.connection.secure;

import es.gob.ralmetro.apdu.connection.ApduException;

/**
 * Checksum de mensajer&iacute;a segura incorrecto: la tarjeta lo indica con 6688, o el terminal
 * no puede validar el MAC (DO8E) de una respuesta protegida.
 */
public class SecureMessagingChecksumException extends ApduException {

	private static final long serialVersionUID = 1L;

	public SecureMessagingChecksumException() {
		super("Checksum de mensajeria segura incorrecto"); //$NON-NLS-1$
	}
}
