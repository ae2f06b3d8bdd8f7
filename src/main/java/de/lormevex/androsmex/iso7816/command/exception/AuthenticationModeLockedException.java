package de.lormevex.androsmex.iso7816.command.exception;

/**
 * El m&eacute;todo de autenticaci&oacute;n est&aacute; bloqueado (63C0 o 6983): no quedan
 * reintentos del PIN.
 */
public class AuthenticationModeLockedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AuthenticationModeLockedException() {
		super("Authentication method blocked"); //$NON-NLS-1$
	}
}
