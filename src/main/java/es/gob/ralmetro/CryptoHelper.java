package es.gob.ralmetro;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;

/**
 * Operaciones criptogr&aacute;ficas en software que usan PACE, la mensajer&iacute;a segura y la
 * autenticaci&oacute;n de la tarjeta y el terminal. No pasan por los proveedores JCA, para no
 * depender de su orden (el del DNIe se instala el primero).
 */
public final class CryptoHelper {

	/** Algoritmos de huella. */
	public enum DigestAlgorithm {
		/** Sin huella: los datos van tal cual. */
		NONE,
		SHA1,
		SHA256,
		SHA384,
		SHA512
	}

	/** Tama&ntilde;o de bloque AES. */
	public static final int AES_BLOCK = 16;

	private CryptoHelper() {}

	/**
	 * KDF de ICAO 9303-11 para AES-128: los 16 primeros bytes de SHA-1(secreto || contador de 32
	 * bits). Contador 1: K_enc, 2: K_mac, 3: K_pi.
	 */
	public static byte[] kdf(final byte[] secret, final int counter) {
		final byte[] in = Arrays.copyOf(secret, secret.length + 4);
		in[secret.length] = (byte) (counter >>> 24);
		in[secret.length + 1] = (byte) (counter >>> 16);
		in[secret.length + 2] = (byte) (counter >>> 8);
		in[secret.length + 3] = (byte) counter;
		final SHA1Digest d = new SHA1Digest();
		final byte[] out = new byte[d.getDigestSize()];
		d.update(in, 0, in.length);
		d.doFinal(out, 0);
		return Arrays.copyOf(out, 16);
	}

	/**
	 * AES-CBC sin relleno.
	 * @param encrypt true cifra, false descifra.
	 * @param key Clave.
	 * @param iv Vector inicial (null: ceros).
	 * @param data Datos, m&uacute;ltiplo de 16 bytes.
	 * @return Resultado.
	 */
	public static byte[] aesCbc(final boolean encrypt, final byte[] key, final byte[] iv, final byte[] data) {
		if (data.length % AES_BLOCK != 0) {
			throw new IllegalArgumentException("Datos no alineados a bloque AES"); //$NON-NLS-1$
		}
		final BlockCipher c = CBCBlockCipher.newInstance(AESEngine.newInstance());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv == null ? new byte[AES_BLOCK] : iv));
		final byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += AES_BLOCK) {
			c.processBlock(data, i, out, i);
		}
		return out;
	}

	/**
	 * AES-CMAC truncado a 8 bytes.
	 * @param key Clave.
	 * @param data Datos.
	 * @return MAC de 8 bytes.
	 */
	public static byte[] cmac8(final byte[] key, final byte[] data) {
		final CMac mac = new CMac(AESEngine.newInstance());
		mac.init(new KeyParameter(key));
		mac.update(data, 0, data.length);
		final byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	/** Relleno ISO/IEC 9797-1 m&eacute;todo 2 (80 00...) hasta m&uacute;ltiplo de 16. */
	public static byte[] pad(final byte[] data) {
		final byte[] out = Arrays.copyOf(data, (data.length / AES_BLOCK + 1) * AES_BLOCK);
		out[data.length] = (byte) 0x80;
		return out;
	}

	/** Quita el relleno ISO/IEC 9797-1 m&eacute;todo 2. */
	public static byte[] unpad(final byte[] data) {
		int i = data.length - 1;
		while (i >= 0 && data[i] == 0) {
			i--;
		}
		if (i < 0 || data[i] != (byte) 0x80) {
			throw new IllegalArgumentException("Relleno ISO 9797-1 incorrecto"); //$NON-NLS-1$
		}
		return Arrays.copyOf(data, i);
	}

	/**
	 * Firma RSA PKCS#1 v1.5 con SHA-256.
	 * @param key Clave privada.
	 * @param data Datos.
	 * @return Firma.
	 */
	public static byte[] rsaSign(final RSAPrivateKey key, final byte[] data) {
		final RSADigestSigner s = new RSADigestSigner(new SHA256Digest());
		s.init(true, new RSAKeyParameters(true, key.getModulus(), key.getPrivateExponent()));
		s.update(data, 0, data.length);
		try {
			return s.generateSignature();
		}
		catch (final CryptoException e) {
			throw new IllegalStateException("No se ha podido firmar: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Verifica una firma RSA PKCS#1 v1.5 con SHA-256.
	 * @param key Clave p&uacute;blica.
	 * @param data Datos firmados.
	 * @param signature Firma.
	 * @return true si es v&aacute;lida.
	 */
	public static boolean rsaVerify(final RSAPublicKey key, final byte[] data, final byte[] signature) {
		final RSADigestSigner s = new RSADigestSigner(new SHA256Digest());
		s.init(false, new RSAKeyParameters(false, key.getModulus(), key.getPublicExponent()));
		s.update(data, 0, data.length);
		return s.verifySignature(signature);
	}
}
