package de.lormevex.androsmex.mrtd;

/**
 * DG7 del documento: imagen de la firma o marca habitual.
 * <p>
 * Codificacion LDS: 67 { 02 numero de imagenes, 5F43 imagen, ... }. Se toma la primera imagen.
 * </p>
 */
public class DG7
{
	private final byte[] imageBytes;

	/**
	 * Construye el DG7 a partir de los bytes del fichero.
	 * @param data Bytes del fichero DG7.
	 */
	public DG7(byte[] data)
	{
		final BerTlv img = BerTlv.read(data, 0x67).child(0x5F43);
		if (img == null)
		{
			throw new IllegalArgumentException("DG7 sin imagen (5F43)");
		}
		this.imageBytes = img.value;
	}

	/** @return Bytes de la imagen de la firma. */
	public byte[] getImageBytes() { return this.imageBytes; }
}
