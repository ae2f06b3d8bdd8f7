package es.gob.ralmetro.apdu.connection.secure;

import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Mensajer&iacute;a segura de ICAO 9303-11 con AES-128 (claves de PACE): SSC de 16 bytes que
 * empieza en cero, datos cifrados en AES-CBC con IV = E(K_enc, SSC) en el DO87, Le en el DO97,
 * estado en el DO99 y AES-CMAC de 8 bytes en el DO8E sobre SSC || cabecera || DOs, con relleno
 * ISO 9797-1 m&eacute;todo 2.
 */
public final class SecureMessaging {

	/** Le m&aacute;ximo de una APDU protegida que cabe en una respuesta corta. */
	private static final int MAX_SHORT_NE = 0xDF;

	private final byte[] kEnc;
	private final byte[] kMac;
	private final byte[] ssc = new byte[CryptoHelper.AES_BLOCK];

	/**
	 * @param kEnc Clave de cifrado de sesi&oacute;n.
	 * @param kMac Clave de MAC de sesi&oacute;n.
	 */
	public SecureMessaging(final byte[] kEnc, final byte[] kMac) {
		this.kEnc = kEnc.clone();
		this.kMac = kMac.clone();
	}

	private void incrementSsc() {
		for (int i = this.ssc.length - 1; i >= 0; i--) {
			if (++this.ssc[i] != 0) {
				break;
			}
		}
	}

	/** IV = E(K_enc, SSC): un bloque CBC con IV cero es un ECB. */
	private byte[] iv() {
		return CryptoHelper.aesCbc(true, this.kEnc, null, this.ssc);
	}

	private byte[] mac(final byte[]... parts) {
		final ByteArrayOutputStream n = new ByteArrayOutputStream();
		n.write(this.ssc, 0, this.ssc.length);
		for (final byte[] p : parts) {
			n.write(p, 0, p.length);
		}
		return CryptoHelper.cmac8(this.kMac, CryptoHelper.pad(n.toByteArray()));
	}

	/**
	 * Protege una APDU en claro.
	 * @param command APDU en claro.
	 * @return APDU protegida.
	 */
	public synchronized CommandAPDU wrap(final CommandAPDU command) {
		incrementSsc();
		final int cla = command.getCLA() | 0x0C;
		final byte[] header = CryptoHelper.pad(new byte[] {
			(byte) cla, (byte) command.getINS(), (byte) command.getP1(), (byte) command.getP2()
		});

		byte[] do87 = new byte[0];
		final byte[] data = command.getData();
		if (data.length > 0) {
			final byte[] enc = CryptoHelper.aesCbc(true, this.kEnc, iv(), CryptoHelper.pad(data));
			final byte[] value = new byte[enc.length + 1];
			value[0] = 0x01;
			System.arraycopy(enc, 0, value, 1, enc.length);
			do87 = tlv(0x87, value);
		}

		byte[] do97 = new byte[0];
		final int ne = command.getNe();
		if (ne > 0) {
			if (ne <= 256) {
				do97 = tlv(0x97, new byte[] { (byte) (ne == 256 ? 0 : ne) });
			}
			else {
				do97 = tlv(0x97, new byte[] { (byte) (ne == 65536 ? 0 : ne >> 8), (byte) (ne == 65536 ? 0 : ne) });
			}
		}

		final byte[] do8e = tlv(0x8E, mac(header, do87, do97));
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(do87, 0, do87.length);
		body.write(do97, 0, do97.length);
		body.write(do8e, 0, do8e.length);

		// La respuesta protegida a&ntilde;ade DO87, DO99 y DO8E: mas alla de MAX_SHORT_NE bytes
		// en claro se pide con Le extendido
		final int outerNe = ne > MAX_SHORT_NE ? 65536 : 256;
		return new CommandAPDU(cla, command.getINS(), command.getP1(), command.getP2(), body.toByteArray(), outerNe);
	}

	/**
	 * Comprueba y descifra una respuesta protegida. Una respuesta de error sin objetos de
	 * mensajer&iacute;a segura (p.ej. 6987, 6988) se devuelve tal cual.
	 * @param response APDU de respuesta protegida.
	 * @return Respuesta en claro.
	 * @throws ApduException Si faltan objetos o el MAC no es v&aacute;lido ({@link SecureMessagingChecksumException}).
	 */
	public synchronized ResponseAPDU unwrap(final ResponseAPDU response) throws ApduException {
		final byte[] rdata = response.getData();
		if (rdata.length == 0) {
			if (response.getSW() == 0x9000) {
				throw new ApduCardException("Respuesta sin objetos de mensajeria segura"); //$NON-NLS-1$
			}
			return response;
		}
		byte[] do87 = null;
		byte[] do99 = null;
		byte[] do8e = null;
		int off = 0;
		try {
			while (off < rdata.length) {
				final int tag = rdata[off] & 0xFF;
				int len = rdata[off + 1] & 0xFF;
				int hdr = 2;
				if (len == 0x81) {
					len = rdata[off + 2] & 0xFF;
					hdr = 3;
				}
				else if (len == 0x82) {
					len = (rdata[off + 2] & 0xFF) << 8 | rdata[off + 3] & 0xFF;
					hdr = 4;
				}
				if (off + hdr + len > rdata.length) {
					throw new ArrayIndexOutOfBoundsException(off + hdr + len);
				}
				final byte[] whole = Arrays.copyOfRange(rdata, off, off + hdr + len);
				if (tag == 0x87) {
					do87 = whole;
				}
				else if (tag == 0x99) {
					do99 = whole;
				}
				else if (tag == 0x8E) {
					do8e = whole;
				}
				off += hdr + len;
			}
		}
		catch (final ArrayIndexOutOfBoundsException e) {
			throw new ApduCardException("Respuesta de mensajeria segura mal formada", e); //$NON-NLS-1$
		}
		if (do99 == null || do99.length != 4 || do8e == null || do8e.length != 10) {
			throw new ApduCardException("Faltan objetos de mensajeria segura en la respuesta"); //$NON-NLS-1$
		}
		incrementSsc();
		final byte[] expected = mac(do87 == null ? new byte[0] : do87, do99);
		if (!Arrays.equals(expected, Arrays.copyOfRange(do8e, 2, 10))) {
			throw new SecureMessagingChecksumException();
		}
		byte[] plain = new byte[0];
		if (do87 != null) {
			final int hdr = (do87[1] & 0xFF) == 0x81 ? 3 : (do87[1] & 0xFF) == 0x82 ? 4 : 2;
			// Primer byte del valor: indicador de relleno (01)
			final byte[] enc = Arrays.copyOfRange(do87, hdr + 1, do87.length);
			try {
				plain = CryptoHelper.unpad(CryptoHelper.aesCbc(false, this.kEnc, iv(), enc));
			}
			catch (final IllegalArgumentException e) {
				throw new ApduCardException("Datos cifrados de la respuesta no validos", e); //$NON-NLS-1$
			}
		}
		final byte[] out = Arrays.copyOf(plain, plain.length + 2);
		out[plain.length] = do99[2];
		out[plain.length + 1] = do99[3];
		return new ResponseAPDU(out);
	}

	/** Codifica un TLV con longitud en BER (1, 2 o 3 bytes). */
	static byte[] tlv(final int tag, final byte[] value) {
		final ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tag);
		if (value.length < 0x80) {
			o.write(value.length);
		}
		else if (value.length < 0x100) {
			o.write(0x81);
			o.write(value.length);
		}
		else {
			o.write(0x82);
			o.write(value.length >> 8);
			o.write(value.length);
		}
		o.write(value, 0, value.length);
		return o.toByteArray();
	}
}
