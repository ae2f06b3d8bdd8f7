/*
 * Exposes the test-mode constants as the same values held by CardConstants, so test mode runs
 * against the same keys, certificates and references as normal mode.
 */
package es.gob.ralmetro.card.dnie;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Constantes del modo de pruebas (propiedad es.gob.ralmetro.TcFnmt.test): la misma PKI de
 * {@link CardConstants}.
 */
public final class TestCardConstants {

	/**
	 * Holds only static constants, so no instance is ever created.
	 */
	private TestCardConstants() {}

	/**
	 * Each field points at the same object as its CardConstants counterpart, with no copy, so
	 * writing into one of these arrays also changes the value CardConstants sees.
	 */
	public static final byte[] ATR = CardConstants.ATR;
	public static final byte[] ROOT_CA_PUBLIC_KEY_REF = CardConstants.ROOT_CA_PUBLIC_KEY_REF;
	public static final byte[] TERMINAL_CA_CERT = CardConstants.TERMINAL_CA_CERT;
	public static final byte[] TERMINAL_CA_PUBLIC_KEY_REF = CardConstants.TERMINAL_CA_PUBLIC_KEY_REF;
	public static final byte[] PIN_TERMINAL_CERT = CardConstants.PIN_TERMINAL_CERT;
	public static final byte[] PIN_KEY_REFERENCE = CardConstants.PIN_KEY_REFERENCE;
	public static final byte[] USER_TERMINAL_CERT = CardConstants.USER_TERMINAL_CERT;
	public static final byte[] USER_KEY_REFERENCE = CardConstants.USER_KEY_REFERENCE;
	public static final RSAPrivateKey PIN_PRIVATE_KEY = CardConstants.PIN_PRIVATE_KEY;
	public static final RSAPrivateKey USER_PRIVATE_KEY = CardConstants.USER_PRIVATE_KEY;
	public static final RSAPublicKey COMPONENT_CA_PUBLIC_KEY = CardConstants.COMPONENT_CA_PUBLIC_KEY;
}
