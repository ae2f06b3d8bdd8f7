package es.gob.torlelor.dniedroid.policy;

/**
 * Política del gestor de claves de la conexión TLS con el DNIe.
 * <p>Indica qué entrada del almacén de la tarjeta se presenta como certificado de cliente.
 * Sin política (<code>null</code>) se usa el certificado de autenticación.</p>
 */
public class KeyManagerPolicy {

	/** Alias del certificado de autenticación del DNIe en el KeyStore "DNIeKS". */
	public static final String AUTH_CERT_ALIAS = "CertAutenticacion";

	/**
	 * Alias del certificado de cliente que se presenta al servidor.
	 * @return Alias en el almacén de la tarjeta.
	 */
	public String getCertificateAlias() {
		return AUTH_CERT_ALIAS;
	}
}
