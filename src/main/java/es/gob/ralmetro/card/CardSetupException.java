package es.gob.ralmetro.card;

import java.io.IOException;

/**
 * No se ha podido preparar la tarjeta. El mensaje "TC-FNMT" indica que la tarjeta no es de ese
 * tipo y que el proveedor debe probar con el DNIe.
 */
public class CardSetupException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message Motivo.
	 * @param cause Causa, si la hay.
	 * @param path Fichero cuya comprobaci&oacute;n fall&oacute;, si lo hay: se a&ntilde;ade al mensaje.
	 */
	public CardSetupException(final String message, final Throwable cause, final CardPath path) {
		super(path == null ? message : message + " (" + path + ")", cause); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
