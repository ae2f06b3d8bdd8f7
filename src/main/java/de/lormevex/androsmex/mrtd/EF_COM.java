package de.lormevex.androsmex.mrtd;

/**
 * EF.COM: indice de la estructura logica de datos (LDS), guardado tal como se lee.
 */
public class EF_COM {
	/** Bytes del fichero tal como se recibieron. */
	private final byte[] rawData;

	/** @param data Bytes del fichero EF.COM. */
	public EF_COM(byte[] data) {
		this.rawData = data;
	}
}
