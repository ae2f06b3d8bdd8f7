package es.gob.ralmetro.jse.provider;

import java.security.Provider;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Proveedor JCA de la tarjeta: el almac&eacute;n "DNIeKS" y las firmas RSA y ECDSA con sus
 * claves. Las firmas solo aceptan claves de la tarjeta (SupportedKeyClasses), de modo que, aunque
 * el proveedor est&eacute; el primero, las dem&aacute;s claves van a otros proveedores.
 */
public final class DnieProvider extends Provider {

	private static final long serialVersionUID = 1L;

	/** Tipo de almac&eacute;n de claves de la tarjeta. */
	public static final String KEYSTORE_TYPE = "DNIeKS"; //$NON-NLS-1$

	/** Tipos de almac&eacute;n que admite el proveedor. */
	public static final List<String> KEYSTORE_TYPE_AVAILABLE = Collections.unmodifiableList(Arrays.asList(KEYSTORE_TYPE));

	private static final String RSA_SPI = "es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSASignatureSpi$"; //$NON-NLS-1$
	private static final String EC_SPI = "es.gob.ralmetro.jse.provider.asymmetric.ec.DnieECDSASignatureSpi$"; //$NON-NLS-1$
	private static final String RSA_KEY = "es.gob.ralmetro.jse.provider.asymmetric.rsa.DnieRSAPrivateKey"; //$NON-NLS-1$
	private static final String EC_KEY = "es.gob.ralmetro.jse.provider.asymmetric.ec.DnieECPrivateKey"; //$NON-NLS-1$

	public DnieProvider() {
		super("TCFNMTJCAProvider", 1.0, "Proveedor JCA del DNIe y la tarjeta TC-FNMT por NFC"); //$NON-NLS-1$ //$NON-NLS-2$
		put("KeyStore." + KEYSTORE_TYPE, DnieKeyStore.class.getName()); //$NON-NLS-1$
		final String[] digests = { "NONE", "SHA1", "SHA256", "SHA384", "SHA512" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		final String[] classes = { "None", "Sha1", "Sha256", "Sha384", "Sha512" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		for (int i = 0; i < digests.length; i++) {
			putSignature(digests[i] + "withRSA", RSA_SPI + classes[i], RSA_KEY); //$NON-NLS-1$
			putSignature(digests[i] + "withECDSA", EC_SPI + classes[i], EC_KEY); //$NON-NLS-1$
		}
	}

	private void putSignature(final String algorithm, final String className, final String keyClass) {
		put("Signature." + algorithm, className); //$NON-NLS-1$
		put("Signature." + algorithm + " SupportedKeyClasses", keyClass); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
