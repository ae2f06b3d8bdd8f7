package de.lormevex.androsmex.mrtd;

/**
 * DG2 del documento: la imagen facial.
 * <p>
 * Codificacion LDS: 75 { 7F61 { 02 numero de caras, 7F60 { A1 cabecera, 5F2E o 7F2E bloque
 * biometrico } } }. El bloque biometrico sigue ISO/IEC 19794-5: cabecera general "FAC\0"
 * (14 bytes), cabecera del registro facial (20 bytes), puntos caracteristicos (8 bytes cada uno),
 * informacion de imagen (12 bytes) y los bytes de la imagen (JPEG 2000 en el DNIe). Se toma la
 * primera cara.
 * </p>
 */
public class DG2 {
	private static final int GENERAL_HEADER_LEN = 14;
	private static final int FACIAL_HEADER_LEN = 20;
	private static final int FEATURE_POINT_LEN = 8;
	private static final int IMAGE_INFO_LEN = 12;

	private final byte[] imageBytes;

	/**
	 * Construye el DG2 a partir de los bytes del fichero.
	 * @param data Bytes del fichero DG2.
	 */
	public DG2(byte[] data) {
		final BerTlv group = BerTlv.read(data, 0x75).child(0x7F61);
		if (group == null) {
			throw new IllegalArgumentException("DG2 sin plantilla de grupo biometrico (7F61)");
		}
		final BerTlv bit = group.child(0x7F60);
		if (bit == null) {
			throw new IllegalArgumentException("DG2 sin plantilla biometrica (7F60)");
		}
		BerTlv bdb = bit.child(0x5F2E);
		if (bdb == null) {
			bdb = bit.child(0x7F2E);
		}
		if (bdb == null) {
			throw new IllegalArgumentException("DG2 sin bloque biometrico (5F2E/7F2E)");
		}
		this.imageBytes = extractImage(bdb.value);
	}

	/** Quita las cabeceras ISO 19794-5 y devuelve la imagen de la primera cara. */
	private static byte[] extractImage(byte[] b) {
		if (b.length < GENERAL_HEADER_LEN + FACIAL_HEADER_LEN + IMAGE_INFO_LEN
				|| b[0] != 'F' || b[1] != 'A' || b[2] != 'C' || b[3] != 0) {
			throw new IllegalArgumentException("Bloque biometrico sin cabecera FAC");
		}
		// Cabecera del registro facial: longitud del bloque (4) y numero de puntos (2).
		final int rec = GENERAL_HEADER_LEN;
		final long blockLen = u32(b, rec);
		final int points = ((b[rec + 4] & 0xFF) << 8) | (b[rec + 5] & 0xFF);
		final int start = rec + FACIAL_HEADER_LEN + points * FEATURE_POINT_LEN + IMAGE_INFO_LEN;
		long end = rec + blockLen;
		if (end > b.length || end < start) {
			end = b.length;
		}
		if (start >= end) {
			throw new IllegalArgumentException("Bloque biometrico sin imagen");
		}
		final byte[] img = new byte[(int) end - start];
		System.arraycopy(b, start, img, 0, img.length);
		return img;
	}

	private static long u32(byte[] b, int off) {
		return ((long) (b[off] & 0xFF) << 24) | ((b[off + 1] & 0xFF) << 16) | ((b[off + 2] & 0xFF) << 8) | (b[off + 3] & 0xFF);
	}

	/** @return Bytes de la imagen facial (JPEG 2000 en el DNIe). */
	public byte[] getImageBytes() { return this.imageBytes; }
}
