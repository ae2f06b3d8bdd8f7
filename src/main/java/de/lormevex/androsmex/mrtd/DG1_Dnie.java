package de.lormevex.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

/**
 * DG1 del documento: la zona de lectura mecanica (MRZ).
 * <p>
 * Codificacion LDS: 61 { 5F1F MRZ }. El DNIe lleva una MRZ TD1 de tres lineas de 30 caracteres
 * (90 en total), con el NIF en los datos opcionales de la linea 1; un pasaporte (tipo "P") lleva
 * una TD3 de dos lineas de 44 (88 en total).
 * </p>
 * <p>
 * Los campos se devuelven sin los caracteres de relleno '&lt;'; las fechas quedan como en la MRZ
 * (AAMMDD) y el nombre y los apellidos con espacios en lugar de '&lt;'.
 * </p>
 */
public class DG1_Dnie {
	/** Bytes del fichero tal como se recibieron. */
	private final byte[] rawData;

	private final String docType;
	private final String issuer;
	private final String docNumber;
	private final String optData;
	private final String dateOfBirth;
	private final String sex;
	private final String dateOfExpiry;
	private final String nationality;
	private final String surname;
	private final String name;

	/**
	 * Construye el DG1 a partir de los bytes del fichero (leido de la tarjeta o guardado).
	 * @param data Bytes del fichero DG1.
	 */
	public DG1_Dnie(byte[] data) {
		this.rawData = data;

		final BerTlv mrzTlv = BerTlv.read(data, 0x61).child(0x5F1F);
		if (mrzTlv == null) {
			throw new IllegalArgumentException("DG1 sin MRZ (5F1F)");
		}
		// Solo se conservan los caracteres de la MRZ (por si vienen separadores de linea).
		final String mrz = new String(mrzTlv.value, StandardCharsets.ISO_8859_1).replaceAll("[\\r\\n ]", "");

		final String nameField;
		if (mrz.length() == 90) {
			// TD1: linea 1 = tipo(2) estado(3) numero(9) control(1) opcionales(15)
			//      linea 2 = nacimiento(6) control(1) sexo(1) caducidad(6) control(1)
			//                nacionalidad(3) opcionales(11) control(1)
			//      linea 3 = apellidos<<nombre
			final String line1 = mrz.substring(0, 30);
			final String line2 = mrz.substring(30, 60);
			this.docType      = clean(line1.substring(0, 2));
			this.issuer       = clean(line1.substring(2, 5));
			this.docNumber    = clean(line1.substring(5, 14));
			this.optData      = clean(line1.substring(15, 30));
			this.dateOfBirth  = line2.substring(0, 6);
			this.sex          = line2.substring(7, 8);
			this.dateOfExpiry = line2.substring(8, 14);
			this.nationality  = clean(line2.substring(15, 18));
			nameField = mrz.substring(60, 90);
		} else if (mrz.length() == 88) {
			// TD3: linea 1 = tipo(2) estado(3) apellidos<<nombre(39)
			//      linea 2 = numero(9) control(1) nacionalidad(3) nacimiento(6) control(1) sexo(1)
			//                caducidad(6) control(1) numero personal(14) control(1) control(1)
			final String line1 = mrz.substring(0, 44);
			final String line2 = mrz.substring(44, 88);
			this.docType      = clean(line1.substring(0, 2));
			this.issuer       = clean(line1.substring(2, 5));
			nameField = line1.substring(5, 44);
			this.docNumber    = clean(line2.substring(0, 9));
			this.nationality  = clean(line2.substring(10, 13));
			this.dateOfBirth  = line2.substring(13, 19);
			this.sex          = line2.substring(20, 21);
			this.dateOfExpiry = line2.substring(21, 27);
			this.optData      = clean(line2.substring(28, 42));
		} else {
			throw new IllegalArgumentException("Longitud de MRZ no soportada: " + mrz.length());
		}

		// Apellidos y nombre separados por "<<"; dentro de cada parte '<' separa palabras.
		final int sep = nameField.indexOf("<<");
		if (sep < 0) {
			this.surname = clean(nameField);
			this.name = "";
		} else {
			this.surname = clean(nameField.substring(0, sep));
			this.name = clean(nameField.substring(sep + 2));
		}
	}

	/** Cambia los '&lt;' por espacios y quita los sobrantes. */
	private static String clean(String s) {
		return s.replace('<', ' ').trim().replaceAll(" +", " ");
	}

	/** @return Bytes del fichero DG1. */
	public byte[] getBytes() { return this.rawData; }

	/** @return Tipo de documento sin relleno: "ID" en el DNIe, "P" en un pasaporte. */
	public String getDocType() { return this.docType; }

	/** @return Numero de soporte del documento. */
	public String getDocNumber() { return this.docNumber; }

	/** @return Datos opcionales: en el DNIe, el NIF. */
	public String getOptData() { return this.optData; }

	/** @return Fecha de nacimiento AAMMDD. */
	public String getDateOfBirth() { return this.dateOfBirth; }

	/** @return Fecha de caducidad AAMMDD. */
	public String getDateOfExpiry() { return this.dateOfExpiry; }

	/** @return Sexo: "M", "F" o "&lt;" si no consta. */
	public String getSex() { return this.sex; }

	/** @return Nacionalidad (codigo de tres letras, p.ej. "ESP"). */
	public String getNationality() { return this.nationality; }

	/** @return Apellidos. */
	public String getSurname() { return this.surname; }

	/** @return Nombre. */
	public String getName() { return this.name; }

	@Override
	public String toString() {
		return "DG1[" + this.docType + " " + this.issuer + " " + this.docNumber + " (" + this.optData + ") "
				+ this.surname + ", " + this.name + " " + this.nationality + " " + this.sex
				+ " nac:" + this.dateOfBirth + " cad:" + this.dateOfExpiry + "]";
	}
}
