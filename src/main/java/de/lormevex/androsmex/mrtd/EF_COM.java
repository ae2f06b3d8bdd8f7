package de.lormevex.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

/**
 * EF.COM: indice de la estructura logica de datos (LDS).
 * <p>
 * Codificacion LDS: 60 { 5F01 version LDS (p.ej. "0107"), 5F36 version Unicode (p.ej. "040000"),
 * 5C lista de etiquetas de los grupos presentes (p.ej. 61 75 6B 6D) }.
 * </p>
 */
public class EF_COM
{
	private final String ldsVersion;
	private final String unicodeVersion;
	private final byte[] tagList;

	/**
	 * Construye el EF.COM a partir de los bytes del fichero.
	 * @param data Bytes del fichero EF.COM.
	 */
	public EF_COM(byte[] data)
	{
		final BerTlv com = BerTlv.read(data, 0x60);
		final BerTlv lds = com.child(0x5F01);
		final BerTlv uni = com.child(0x5F36);
		final BerTlv tags = com.child(0x5C);
		this.ldsVersion = lds == null ? "" : new String(lds.value, StandardCharsets.US_ASCII);
		this.unicodeVersion = uni == null ? "" : new String(uni.value, StandardCharsets.US_ASCII);
		this.tagList = tags == null ? new byte[0] : tags.value;
	}

	/** @return Version del LDS, p.ej. "0107". */
	public String getLDSVersion() { return this.ldsVersion; }

	/** @return Version Unicode, p.ej. "040000". */
	public String getUnicodeVersion() { return this.unicodeVersion; }

	/** @return Etiquetas de los grupos de datos presentes (61 = DG1, 75 = DG2, ...). */
	public byte[] getTagList() { return this.tagList; }
}
