package de.lormevex.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

/**
 * DG11 del documento: datos personales adicionales.
 * <p>
 * Codificacion LDS: 6B { 5C lista de etiquetas, 5F0E nombre completo, 5F10 numero personal,
 * 5F2B fecha de nacimiento, 5F11 lugar de nacimiento, 5F42 domicilio, ... }, valores en UTF-8.
 * Se leen los campos que usa la aplicacion: el numero personal (el NIF en el DNIe) y el domicilio,
 * cuyas partes van separadas por '&lt;': direccion&lt;localidad&lt;provincia.
 * </p>
 */
public class DG11 {
	/** Bytes del fichero tal como se recibieron. */
	private final byte[] rawData;

	private final String personalNumber;
	/** Partes del domicilio: direccion, localidad, provincia. */
	private final String[] address;

	/**
	 * Construye el DG11 a partir de los bytes del fichero (leido de la tarjeta o guardado).
	 * @param data Bytes del fichero DG11.
	 */
	public DG11(byte[] data) {
		this.rawData = data;

		final BerTlv dg = BerTlv.read(data, 0x6B);
		String pn = "";
		String addr = "";
		for (BerTlv t : dg.children()) {
			if (t.tag == 0x5F10) {
				pn = text(t);
			} else if (t.tag == 0x5F42) {
				addr = text(t);
			}
		}
		this.personalNumber = pn;
		this.address = addr.split("<", -1);
	}

	private static String text(BerTlv t) {
		return new String(t.value, StandardCharsets.UTF_8).trim();
	}

	/** @return Bytes del fichero DG11. */
	public byte[] getBytes() { return this.rawData; }

	/** @return Numero personal (en el DNIe, el NIF); "" si no consta. */
	public String getPersonalNumber() { return this.personalNumber; }

	/**
	 * Parte del domicilio.
	 * @param part 1 = direccion, 2 = localidad, 3 = provincia.
	 * @return Texto de esa parte; "" si no consta.
	 */
	public String getAddress(int part) {
		if (part < 1 || part > this.address.length) {
			return "";
		}
		return this.address[part - 1].trim();
	}
}
