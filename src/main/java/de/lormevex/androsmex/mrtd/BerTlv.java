package de.lormevex.androsmex.mrtd;

import java.util.ArrayList;
import java.util.List;

/**
 * Lector BER-TLV minimo que comparten los grupos de datos MRTD (EF.COM, DG1, DG2, DG7, DG11, DG13).
 * <p>
 * Admite etiquetas de varios bytes (primer byte con los 5 bits bajos a 1 y bytes siguientes con el
 * bit 8 como continuacion, p.ej. 5F1F o 7F61) y longitudes largas (81, 82, 83, 84). La longitud
 * indefinida (80) no se usa en el LDS y se rechaza. Un fichero mal formado da
 * IllegalArgumentException.
 * </p>
 */
final class BerTlv {
	/** Etiqueta con todos sus bytes, p.ej. 0x5F1F. */
	final int tag;
	/** Contenido (sin etiqueta ni longitud). */
	final byte[] value;

	private BerTlv(int tag, byte[] value) {
		this.tag = tag;
		this.value = value;
	}

	/**
	 * Lee el primer objeto TLV de los datos. Lo que venga detras (relleno del fichero) se ignora.
	 * @param data Bytes del fichero.
	 * @return Objeto leido.
	 */
	static BerTlv read(byte[] data) {
		if (data == null) {
			throw new IllegalArgumentException("Datos TLV nulos");
		}
		final int[] pos = { 0 };
		return next(data, pos, data.length);
	}

	/**
	 * Lee el primer objeto y comprueba su etiqueta.
	 * @param data Bytes del fichero.
	 * @param expectedTag Etiqueta que debe tener, p.ej. 0x61 para el DG1.
	 * @return Objeto leido.
	 */
	static BerTlv read(byte[] data, int expectedTag) {
		final BerTlv tlv = read(data);
		if (tlv.tag != expectedTag) {
			throw new IllegalArgumentException("Etiqueta " + Integer.toHexString(tlv.tag).toUpperCase()
					+ " encontrada; se esperaba " + Integer.toHexString(expectedTag).toUpperCase());
		}
		return tlv;
	}

	/**
	 * Objetos contenidos en el valor de este (que debe ser una secuencia de TLV).
	 * @return Lista de hijos directos en su orden.
	 */
	List<BerTlv> children() {
		final List<BerTlv> list = new ArrayList<BerTlv>();
		final int[] pos = { 0 };
		while (pos[0] < this.value.length) {
			list.add(next(this.value, pos, this.value.length));
		}
		return list;
	}

	/**
	 * Primer hijo directo con la etiqueta indicada.
	 * @param childTag Etiqueta buscada.
	 * @return El hijo, o null si no esta.
	 */
	BerTlv child(int childTag) {
		for (BerTlv c : children()) {
			if (c.tag == childTag) {
				return c;
			}
		}
		return null;
	}

	/** Lee un TLV en pos[0] (que avanza) sin pasar de end. */
	private static BerTlv next(byte[] d, int[] pos, int end) {
		int p = pos[0];
		if (p >= end) {
			throw new IllegalArgumentException("TLV truncado: falta la etiqueta");
		}
		// Etiqueta
		int first = d[p++] & 0xFF;
		int tag = first;
		if ((first & 0x1F) == 0x1F) {
			int b;
			do {
				if (p >= end) {
					throw new IllegalArgumentException("TLV truncado en la etiqueta");
				}
				b = d[p++] & 0xFF;
				if ((tag & 0xFF000000) != 0) {
					throw new IllegalArgumentException("Etiqueta TLV demasiado larga");
				}
				tag = (tag << 8) | b;
			} while ((b & 0x80) != 0);
		}
		// Longitud
		if (p >= end) {
			throw new IllegalArgumentException("TLV truncado: falta la longitud");
		}
		int len = d[p++] & 0xFF;
		if (len == 0x80) {
			throw new IllegalArgumentException("Longitud TLV indefinida no admitida");
		}
		if (len > 0x80) {
			final int n = len & 0x7F;
			if (n > 4 || p + n > end) {
				throw new IllegalArgumentException("Longitud TLV no valida");
			}
			len = 0;
			for (int i = 0; i < n; i++) {
				len = (len << 8) | (d[p++] & 0xFF);
			}
			if (len < 0) {
				throw new IllegalArgumentException("Longitud TLV no valida");
			}
		}
		if (len > end - p) {
			throw new IllegalArgumentException("TLV truncado: longitud " + len + ", quedan " + (end - p));
		}
		final byte[] v = new byte[len];
		System.arraycopy(d, p, v, 0, len);
		pos[0] = p + len;
		return new BerTlv(tag, v);
	}
}
