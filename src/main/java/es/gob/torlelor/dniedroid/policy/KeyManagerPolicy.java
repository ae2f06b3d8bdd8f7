package es.gob.torlelor.dniedroid.policy;

/**
 * Política del gestor de claves de la conexión TLS con el DNIe.
 * <p>Indica qué entrada del almacén de la tarjeta se presenta como certificado de cliente.
 * Sin política (<code>null</code>) se usa el certificado de autenticación.</p>
 */
public class KeyManagerPolicy {

	/** Alias del certificado de autenticación del DNIe en el KeyStore "DNIeKS". */
	public static final String AUTH_CERT_ALIAS = "CertAutenticacion";

	private final String certificateAlias;

	/** Política por defecto: certificado de autenticación. */
	public KeyManagerPolicy() {
		this(AUTH_CERT_ALIAS);
	}

	/**
	 * Política con el alias de la entrada a presentar.
	 * @param certificateAlias Alias del certificado de cliente; <code>null</code> usa el de autenticación.
	 */
	public KeyManagerPolicy(final String certificateAlias) {
		this.certificateAlias = certificateAlias == null ? AUTH_CERT_ALIAS : certificateAlias;
	}

	/**
	 * Alias del certificado de cliente que se presenta al servidor.
	 * @return Alias en el almacén de la tarjeta.
	 */
	public String getCertificateAlias() {
		return this.certificateAlias;
	}
}
