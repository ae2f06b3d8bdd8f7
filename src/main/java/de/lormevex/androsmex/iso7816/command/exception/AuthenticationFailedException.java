package de.lormevex.androsmex.iso7816.command.exception;

/**
 * La tarjeta ha rechazado el PIN (63Cx) y a&uacute;n le quedan reintentos.
 */
public class AuthenticationFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int remainingTries;

	public AuthenticationFailedException(final int retries) {
		super("Authentication failed. Remaining tries: " + retries); //$NON-NLS-1$
		this.remainingTries = retries;
	}

	/** @return Reintentos que quedan antes del bloqueo. */
	public int getRemainingTries() {
		return this.remainingTries;
	}
}
