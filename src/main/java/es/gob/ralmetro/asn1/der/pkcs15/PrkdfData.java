package es.gob.ralmetro.asn1.der.pkcs15;

/**
 * PrKDF de PKCS#15: directorio de claves privadas.
 */
public final class PrkdfData extends Pkcs15Directory {

	public int getKeyCount() {
		return this.entries.size();
	}

	/** @return Identificador (iD) en hexadecimal; coincide con el del certificado. */
	public String getKeyIdentifier(final int i) {
		return this.entries.get(i).identifier;
	}

	/** @return Etiqueta de la clave. */
	public String getKeyName(final int i) {
		return this.entries.get(i).label;
	}

	/** @return Ruta absoluta del fichero de la clave. */
	public byte[] getKeyPath(final int i) {
		return this.entries.get(i).path.clone();
	}

	/** @return keyReference de la clave, o null si el directorio no la indica. */
	public byte[] getKeyReference(final int i) {
		return this.entries.get(i).reference == null ? null : this.entries.get(i).reference.clone();
	}
}
