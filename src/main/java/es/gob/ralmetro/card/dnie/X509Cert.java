/*
 * Wraps a certificate parsed from card file bytes together with its CDF label, so code that
 * expects an X509Certificate can also read the label. The constructor checks the CDF type when
 * asked, rejects null data and parses with the standard X.509 CertificateFactory. Every
 * X509Certificate method then forwards to the parsed certificate. Equality and hashing come from
 * java.security.cert.Certificate, which compares encoded forms, so a wrapper equals the
 * certificate it wraps and any other certificate with the same encoding.
 */
package es.gob.ralmetro.card.dnie;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import es.gob.ralmetro.asn1.der.pkcs15.CdfData;

/**
 * Certificado le&iacute;do de la tarjeta con su etiqueta del CDF. Delega en el certificado X.509
 * analizado.
 */
public final class X509Cert extends X509Certificate {

	private static final long serialVersionUID = 1L;

	/**
	 * Parsed certificate that receives every delegated call; it is set once in the constructor and
	 * never replaced.
	 */
	private final X509Certificate cert;
	/**
	 * Label from the CDF; it takes no part in equality, hashing or toString.
	 */
	private final String label;

	/**
	 * @param data Contenido del fichero del certificado (el relleno posterior se ignora).
	 * @param type Tipo del CDF.
	 * @param label Etiqueta del CDF.
	 * @param checkType Si es true, solo se admite el tipo X.509 del CDF.
	 * @throws CertificateException Si los datos no son un certificado X.509 o el tipo no se admite.
	 */
	public X509Cert(final byte[] data, final int type, final String label, final boolean checkType) throws CertificateException {
		// The type check runs before the null check, so with checkType set a wrong type is
		// reported even when data is also null; with checkType false any type value is accepted.
		if (checkType && type != CdfData.X509_CERTIFICATE) {
			throw new CertificateException("Tipo de certificado no soportado en el CDF: " + type); //$NON-NLS-1$
		}
		if (data == null) {
			throw new CertificateException("Certificado sin datos: " + label); //$NON-NLS-1$
		}
		// The X.509 factory yields X509Certificate instances, which makes the cast hold; parsing
		// failures reach the caller as CertificateException.
		this.cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data)); //$NON-NLS-1$
		this.label = label;
	}

	/** @return Etiqueta del certificado en el CDF. */
	public String getLabel() {
		return this.label;
	}

	/**
	 * From here on each method forwards unchanged to the wrapped certificate, including validity
	 * checks against the current time or the given date.
	 */
	@Override public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException { this.cert.checkValidity(); }
	@Override public void checkValidity(final Date date) throws CertificateExpiredException, CertificateNotYetValidException { this.cert.checkValidity(date); }
	@Override public int getVersion() { return this.cert.getVersion(); }
	@Override public BigInteger getSerialNumber() { return this.cert.getSerialNumber(); }
	@Override public Principal getIssuerDN() { return this.cert.getIssuerDN(); }
	@Override public Principal getSubjectDN() { return this.cert.getSubjectDN(); }
	@Override public X500Principal getIssuerX500Principal() { return this.cert.getIssuerX500Principal(); }
	@Override public X500Principal getSubjectX500Principal() { return this.cert.getSubjectX500Principal(); }
	@Override public Date getNotBefore() { return this.cert.getNotBefore(); }
	@Override public Date getNotAfter() { return this.cert.getNotAfter(); }
	@Override public byte[] getTBSCertificate() throws CertificateEncodingException { return this.cert.getTBSCertificate(); }
	@Override public byte[] getSignature() { return this.cert.getSignature(); }
	@Override public String getSigAlgName() { return this.cert.getSigAlgName(); }
	@Override public String getSigAlgOID() { return this.cert.getSigAlgOID(); }
	@Override public byte[] getSigAlgParams() { return this.cert.getSigAlgParams(); }
	@Override public boolean[] getIssuerUniqueID() { return this.cert.getIssuerUniqueID(); }
	@Override public boolean[] getSubjectUniqueID() { return this.cert.getSubjectUniqueID(); }
	@Override public boolean[] getKeyUsage() { return this.cert.getKeyUsage(); }
	@Override public int getBasicConstraints() { return this.cert.getBasicConstraints(); }
	@Override public byte[] getEncoded() throws CertificateEncodingException { return this.cert.getEncoded(); }
	@Override public PublicKey getPublicKey() { return this.cert.getPublicKey(); }
	@Override public boolean hasUnsupportedCriticalExtension() { return this.cert.hasUnsupportedCriticalExtension(); }
	@Override public Set<String> getCriticalExtensionOIDs() { return this.cert.getCriticalExtensionOIDs(); }
	@Override public Set<String> getNonCriticalExtensionOIDs() { return this.cert.getNonCriticalExtensionOIDs(); }
	@Override public byte[] getExtensionValue(final String oid) { return this.cert.getExtensionValue(oid); }
	/**
	 * Only the wrapped certificate is printed, so the label does not appear in the text.
	 */
	@Override public String toString() { return this.cert.toString(); }

	/**
	 * The signature check is done by the wrapped certificate with the given key, so any exception
	 * it throws reaches the caller unchanged.
	 */
	@Override
	public void verify(final PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		this.cert.verify(key);
	}

	@Override
	public void verify(final PublicKey key, final String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		this.cert.verify(key, sigProvider);
	}
}
