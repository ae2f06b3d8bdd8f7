package es.gob.ralmetro.crypto;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Construcci&oacute;n de certificados para verificar en software lo que la tarjeta presenta.
 */
public interface SignatureVerifier {

	/**
	 * @param data Certificado X.509 en DER.
	 * @return Certificado.
	 * @throws CertificateException Si los datos no son un certificado.
	 */
	X509Certificate generateCertificate(byte[] data) throws CertificateException;
}
