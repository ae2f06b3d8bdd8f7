package es.gob.ralmetro.ui.passwordcallback;

/**
 * El usuario ha cancelado el di&aacute;logo de PIN o de confirmaci&oacute;n.
 */
public class CancelledOperationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CancelledOperationException() {
		super("Operacion cancelada por el usuario"); //$NON-NLS-1$
	}

	public CancelledOperationException(final String message) {
		super(message);
	}
}
