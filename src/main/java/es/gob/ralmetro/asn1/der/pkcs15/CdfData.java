package es.gob.ralmetro.asn1.der.pkcs15;

/**
 * CDF de PKCS#15: directorio de certificados. Cada certificado est&aacute; en el fichero de su
 * ruta; la tarjeta lo lee y lo deja aqu&iacute; con {@link #setCertificateData(int, byte[])}.
 */
public final class CdfData extends Pkcs15Directory {

	/** Tipo de certificado X.509 (alternativa SEQUENCE del CHOICE). */
	public static final int X509_CERTIFICATE = 0;

	public int getCertificateCount() {
		return this.entries.size();
	}

	/** @return Tipo ({@link #X509_CERTIFICATE} o n + 1 para la alternativa [n]). */
	public int getCertificateType(final int i) {
		return this.entries.get(i).type;
	}

	public String getCertificateLabel(final int i) {
		return this.entries.get(i).label;
	}

	/** @return Identificador (iD) en hexadecimal; enlaza el certificado con su clave. */
	public String getCertificateIdentifier(final int i) {
		return this.entries.get(i).identifier;
	}

	/** @return Ruta absoluta del fichero del certificado. */
	public byte[] getCertificatePath(final int i) {
		return this.entries.get(i).path.clone();
	}

	/** @return Contenido del fichero del certificado, o null si a&uacute;n no se ha le&iacute;do. */
	public byte[] getCertificateData(final int i) {
		return this.entries.get(i).data;
	}

	public void setCertificateData(final int i, final byte[] data) {
		this.entries.get(i).data = data;
	}
}
