package de.lormevex.androsmex.mrtd;

import java.nio.charset.StandardCharsets;

/**
 * DG13 del documento: datos opcionales del emisor.
 * <p>
 * Codificacion propia (la misma que escribe la tarjeta): un TLV simple 6D que contiene un campo
 * primitivo por dato, con etiquetas de contexto y el texto en UTF-8:
 * </p>
 * <ul>
 * <li>81: nombre</li>
 * <li>82: primer apellido</li>
 * <li>83: segundo apellido</li>
 * <li>84: numero personal (NIF con guion, p.ej. "99999999-R")</li>
 * <li>85: domicilio actual (direccion)</li>
 * <li>86: poblacion actual</li>
 * <li>87: provincia actual</li>
 * </ul>
 * <p>
 * Un campo ausente se devuelve como "". Las etiquetas desconocidas se ignoran.
 * </p>
 */
public class DG13 {
	static final int TAG_NAME = 0x81;
	static final int TAG_SURNAME1 = 0x82;
	static final int TAG_SURNAME2 = 0x83;
	static final int TAG_PERSONAL_NUMBER = 0x84;
	static final int TAG_ACTUAL_ADDRESS = 0x85;
	static final int TAG_ACTUAL_POPULATION = 0x86;
	static final int TAG_ACTUAL_PROVINCE = 0x87;

	/** Bytes del fichero tal como se recibieron. */
	private final byte[] rawData;

	private String name = "";
	private String surName1 = "";
	private String surName2 = "";
	private String personalNumber = "";
	private String actualAddress = "";
	private String actualPopulation = "";
	private String actualProvince = "";

	/**
	 * Construye el DG13 a partir de los bytes del fichero (leido de la tarjeta o guardado).
	 * @param data Bytes del fichero DG13.
	 */
	public DG13(byte[] data) {
		this.rawData = data;

		for (BerTlv t : BerTlv.read(data, 0x6D).children()) {
			final String v = new String(t.value, StandardCharsets.UTF_8).trim();
			switch (t.tag) {
				case TAG_NAME:              this.name = v;             break;
				case TAG_SURNAME1:          this.surName1 = v;         break;
				case TAG_SURNAME2:          this.surName2 = v;         break;
				case TAG_PERSONAL_NUMBER:   this.personalNumber = v;   break;
				case TAG_ACTUAL_ADDRESS:    this.actualAddress = v;    break;
				case TAG_ACTUAL_POPULATION: this.actualPopulation = v; break;
				case TAG_ACTUAL_PROVINCE:   this.actualProvince = v;   break;
				default: break;
			}
		}
	}

	/** @return Bytes del fichero DG13. */
	public byte[] getBytes() { return this.rawData; }

	/** @return Nombre. */
	public String getName() { return this.name; }

	/** @return Primer apellido. */
	public String getSurName1() { return this.surName1; }

	/** @return Segundo apellido. */
	public String getSurName2() { return this.surName2; }

	/** @return Numero personal (NIF con guion). */
	public String getPersonalNumber() { return this.personalNumber; }

	/** @return Domicilio actual. */
	public String getActualAddress() { return this.actualAddress; }

	/** @return Poblacion actual. */
	public String getActualPopulation() { return this.actualPopulation; }

	/** @return Provincia actual. */
	public String getActualProvince() { return this.actualProvince; }
}
