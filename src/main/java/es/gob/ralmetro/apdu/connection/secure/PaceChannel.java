package es.gob.ralmetro.apdu.connection.secure;

import de.lormevex.androsmex.apdu.transport.TransportException;
import de.lormevex.androsmex.asn1.AuthenticationData;
import de.lormevex.androsmex.asn1.ObjectIds;
import de.lormevex.androsmex.command.GeneralAuthenticateCommand;
import de.lormevex.androsmex.command.MseSetAtCommand;
import de.lormevex.androsmex.command.MseSetAtCommand.AuthMode;
import de.lormevex.androsmex.command.MseSetAtCommand.EcCurve;
import de.lormevex.androsmex.command.MseSetAtCommand.PasswordId;

import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * PACE con el CAN (ICAO 9303-11, BSI TR-03110): id-PACE-ECDH-GM-AES-CBC-CMAC-128 sobre
 * brainpoolP256r1 con mapeo gen&eacute;rico.
 * <ol>
 * <li>MSE:SET AT (80 OID, 83 CAN, 84 0D).</li>
 * <li>GA 7C00 &rarr; 80 nonce cifrado; s = AES-CBC<sup>-1</sup>(K_pi, IV 0), K_pi = KDF(CAN, 3).</li>
 * <li>GA 81 PK_map_T &rarr; 82 PK_map_IC; G' = s&middot;G + SK_map_T&middot;PK_map_IC.</li>
 * <li>GA 83 PK_T &rarr; 84 PK_IC; K = x(SK_T&middot;PK_IC), K_enc = KDF(K, 1), K_mac = KDF(K, 2).</li>
 * <li>GA 85 T_T &rarr; 86 T_IC, con T = CMAC(K_mac, 7F49{06 OID, 86 clave del otro})[0..8].</li>
 * </ol>
 * Los pasos 2 a 4 van encadenados (CLA 10); todos piden Le 00.
 */
public final class PaceChannel {

	private static final SecureRandom RANDOM = new SecureRandom();

	private PaceChannel() {}

	/**
	 * Establece PACE con el CAN e instala la mensajer&iacute;a segura en la conexi&oacute;n.
	 * @param conn Conexi&oacute;n con la tarjeta.
	 * @param can CAN de la tarjeta.
	 * @throws InvalidCanException Si la tarjeta rechaza el protocolo con este CAN o su token no
	 * coincide.
	 * @throws IOException Si la tarjeta no admite PACE o falla la comunicaci&oacute;n
	 * ({@link TransportException}).
	 */
	public static void open(final ApduConnection conn, final String can) throws IOException {
		if (can == null || can.isEmpty()) {
			throw new InvalidCanException("No se ha indicado CAN", null); //$NON-NLS-1$
		}
		conn.setSecureMessaging(null);

		final MseSetAtCommand mse = new MseSetAtCommand(AuthMode.PACE);
		mse.setOid(ObjectIds.ID_PACE_ECDH_GM_AES_CBC_CMAC_128);
		mse.setAuthData(PasswordId.CAN);
		mse.setDomainParameter(EcCurve.brainpoolp256r1);
		mse.transmit(conn);

		// 1.- Nonce cifrado
		final byte[] encNonce = generalAuthenticate(conn, true, new AuthenticationData(), 0);
		final byte[] kPi = CryptoHelper.kdf(can.getBytes(StandardCharsets.ISO_8859_1), 3);
		final BigInteger s;
		try {
			s = new BigInteger(1, CryptoHelper.aesCbc(false, kPi, null, encNonce));
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("Nonce de PACE no valido", e); //$NON-NLS-1$
		}

		final X9ECParameters curve = TeleTrusTNamedCurves.getByName("brainpoolP256r1"); //$NON-NLS-1$
		final BigInteger n = curve.getN();
		try {
			// 2.- Mapeo generico
			final BigInteger skMap = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			final ECPoint pkMapIc = decode(curve, generalAuthenticate(conn, true,
					new AuthenticationData(1, curve.getG().multiply(skMap).normalize().getEncoded(false)), 2));
			final ECPoint gMapped = curve.getG().multiply(s).add(pkMapIc.multiply(skMap)).normalize();

			// 3.- Acuerdo de claves con el generador mapeado
			final BigInteger sk = BigIntegers.createRandomInRange(BigInteger.ONE, n.subtract(BigInteger.ONE), RANDOM);
			final ECPoint pkT = gMapped.multiply(sk).normalize();
			final ECPoint pkIc = decode(curve, generalAuthenticate(conn, true,
					new AuthenticationData(3, pkT.getEncoded(false)), 4));
			if (pkIc.equals(pkT)) {
				throw new InvalidCanException("Clave efimera de la tarjeta no valida", null); //$NON-NLS-1$
			}
			final byte[] shared = pkIc.multiply(sk).normalize().getAffineXCoord().getEncoded();
			final byte[] kEnc = CryptoHelper.kdf(shared, 1);
			final byte[] kMac = CryptoHelper.kdf(shared, 2);

			// 4.- Autenticacion mutua con los tokens
			final byte[] tokenIc = generalAuthenticate(conn, false,
					new AuthenticationData(5, CryptoHelper.cmac8(kMac, publicKeyObject(pkIc))), 6);
			if (!Arrays.equals(tokenIc, CryptoHelper.cmac8(kMac, publicKeyObject(pkT)))) {
				throw new InvalidCanException("El token de autenticacion de la tarjeta no coincide", null); //$NON-NLS-1$
			}
			conn.setSecureMessaging(new SecureMessaging(kEnc, kMac));
		}
		catch (final TransportException | InvalidCanException e) {
			throw e;
		}
		catch (final IOException | IllegalArgumentException e) {
			// La tarjeta no termina el protocolo cuando el CAN no es el suyo (su token no cuadra)
			throw new InvalidCanException("PACE rechazado: CAN incorrecto (" + e.getMessage() + ")", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/** Un paso de GENERAL AUTHENTICATE; devuelve el objeto de respuesta con la etiqueta dada. */
	private static byte[] generalAuthenticate(final ApduConnection conn, final boolean chaining,
			final AuthenticationData data, final int responseTag) throws IOException {
		final GeneralAuthenticateCommand ga = new GeneralAuthenticateCommand(chaining, data) {
			{
				// GENERAL AUTHENTICATE devuelve datos: Le 00
				this.le = 256;
			}
		};
		ga.transmit(conn);
		final byte[] value = AuthenticationData.getInstance(ga.getResponse()).getData(responseTag);
		if (value == null) {
			throw new IOException("Falta el objeto 8" + responseTag + " en la respuesta de PACE"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return value;
	}

	private static ECPoint decode(final X9ECParameters curve, final byte[] encoded) {
		final ECPoint p = curve.getCurve().decodePoint(encoded).normalize();
		if (p.isInfinity() || !p.isValid()) {
			throw new IllegalArgumentException("Punto de la curva no valido"); //$NON-NLS-1$
		}
		return p;
	}

	/** Objeto de clave p&uacute;blica para el token: 7F49 { 06 OID de PACE, 86 punto }. */
	private static byte[] publicKeyObject(final ECPoint p) throws IOException {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(ObjectIds.ID_PACE_ECDH_GM_AES_CBC_CMAC_128);
		v.add(new DERTaggedObject(false, 6, new DEROctetString(p.getEncoded(false))));
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x49, new DERSequence(v)).getEncoded("DER"); //$NON-NLS-1$
	}
}
