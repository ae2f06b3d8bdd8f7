package de.lormevex.androsmex.asn1;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Identificadores de BSI TR-03110 / ICAO 9303 que usan los comandos.
 */
public final class ObjectIds {

	private ObjectIds() {}

	/** bsi-de 0.4.0.127.0.7. */
	private static final ASN1ObjectIdentifier BSI_DE = new ASN1ObjectIdentifier("0.4.0.127.0.7"); //$NON-NLS-1$

	/** id-roles (terminales): id-IS, id-AT, id-ST. */
	public static final ASN1ObjectIdentifier ID_IS = BSI_DE.branch("3.1.2.1"); //$NON-NLS-1$
	public static final ASN1ObjectIdentifier ID_AT = BSI_DE.branch("3.1.2.2"); //$NON-NLS-1$
	public static final ASN1ObjectIdentifier ID_ST = BSI_DE.branch("3.1.2.3"); //$NON-NLS-1$

	/** id-PACE-ECDH-GM-AES-CBC-CMAC-128 (0.4.0.127.0.7.2.2.4.2.2). */
	public static final ASN1ObjectIdentifier ID_PACE_ECDH_GM_AES_CBC_CMAC_128 = BSI_DE.branch("2.2.4.2.2"); //$NON-NLS-1$
}
