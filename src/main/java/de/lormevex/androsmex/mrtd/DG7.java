package de.lormevex.androsmex.mrtd;

/**
 * DG7 del documento: imagen de la firma o marca habitual, guardada tal como se lee.
 */
public class DG7 {
	/** Bytes del fichero tal como se recibieron. */
	private final byte[] rawData;

	/** @param data Bytes del fichero DG7. */
	public DG7(byte[] data) {
		this.rawData = data;
	}
}
