/*
 * Stand-in for the electronic ID card (a DNIe 3.0, or the TC-FNMT card) that the person holds to
 * the phone, part 2 of 2: the chip. It answers the APDUs that reach IsoDep.transceive, doing the
 * cryptography for real:
 * - PACE with its CAN (id-PACE-ECDH-GM-AES-CBC-CMAC-128, brainpoolP256r1); a wrong CAN makes the
 *   terminal's token differ and the last step is answered 6300;
 * - after PACE, ICAO secure messaging (AES, CMAC) on every command; a plain command or a wrong MAC
 *   ends the session (6988 for the MAC); nothing but PACE works without it;
 * - its files (SELECT by path from the MF, the eMRTD application by AID, READ BINARY; extended
 *   length APDUs accepted);
 * - the terminal's certificate chain from the project's test root CA (MSE:SET DST, PSO VERIFY
 *   CERTIFICATE), its authentication (GET CHALLENGE, MSE:SET AT, EXTERNAL AUTHENTICATE), and the
 *   card's own INTERNAL AUTHENTICATE with its component key;
 * - the PIN (VERIFY) with a retry counter that blocks at 0 and stays blocked;
 * - signatures with its keys after the PIN (MSE:SET DST, PSO COMPUTE DIGITAL SIGNATURE): RSA
 *   PKCS#1 v1.5 over the DigestInfo it is given, ECDSA as r || s.
 * Its files and keys come from a description file (Personalization). Leaving the field (reset)
 * ends the session; the PIN counter is kept.
 */
package es.gob.softcard;

import static es.gob.softcard.Personalization.cat;
import static es.gob.softcard.Personalization.tlv;

import es.gob.ralmetro.card.dnie.TestCardConstants;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;

import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentVerifierProviderBuilder;
import org.bouncycastle.util.BigIntegers;
import org.bouncycastle.util.encoders.Hex;

public final class SoftCard {

	private static final X9ECParameters CURVE = TeleTrusTNamedCurves.getByName("brainpoolP256r1");
	private static final byte[] PACE_OID = Hex.decode("04007F00070202040202");
	private static final byte[] LDS_AID = Hex.decode("A0000002471001");

	private final Personalization card;
	private final SecureRandom random = new SecureRandom();
	private int tries;

	// Session: lost when the card leaves the field
	private int paceStep;
	private BigInteger nonce, secret;
	private ECPoint mapped, terminalKey, chipKey;
	private byte[] kEnc, kMac, ssc;
	private boolean lds;
	private String selected;
	private final Map<String, AsymmetricKeyParameter> verified = new HashMap<>();
	private AsymmetricKeyParameter verifyKey, terminal, signKey;
	private byte[] challenge;
	private boolean terminalAuthenticated, pinVerified;

	/** Personalises the card from its description file. */
	public SoftCard(File description) throws IOException, GeneralSecurityException {
		this.card = new Personalization(description);
		this.tries = card.tries;
	}

	/** The card enters the field: a new session, no PACE yet. */
	public synchronized void reset() {
		paceStep = 0;
		kMac = null;
		lds = false;
		selected = null;
		verified.clear();
		verifyKey = terminal = signKey = null;
		challenge = null;
		terminalAuthenticated = pinVerified = false;
	}

	/** Answers one command APDU. */
	public synchronized byte[] transceive(byte[] apdu) {
		try {
			CommandAPDU c = new CommandAPDU(apdu);
			if (kMac == null || (c.getCLA() & 0x0C) != 0x0C) {
				kMac = null;
				return process(c);
			}
			return secure(c);
		}
		catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] secure(CommandAPDU c) throws Exception {
		increment();
		Map<Integer, byte[]> objects = tlvs(c.getData());
		byte[] do87 = objects.containsKey(0x87) ? tlv(0x87, objects.get(0x87)) : new byte[0];
		byte[] do97 = objects.containsKey(0x97) ? tlv(0x97, objects.get(0x97)) : new byte[0];
		byte[] header = pad(new byte[] { (byte) c.getCLA(), (byte) c.getINS(), (byte) c.getP1(), (byte) c.getP2() });
		if (!Arrays.equals(objects.get(0x8E), mac(cat(header, do87, do97)))) {
			kMac = null;
			return sw(0x6988);
		}
		byte[] data = new byte[0];
		if (do87.length > 0) {
			byte[] v = objects.get(0x87);
			data = unpad(aes(false, iv(), Arrays.copyOfRange(v, 1, v.length)));
		}
		int ne = 0;
		if (objects.containsKey(0x97)) {
			byte[] le = objects.get(0x97);
			ne = new BigInteger(1, le).intValue();
			ne = ne != 0 ? ne : le.length == 1 ? 256 : 65536;
		}
		byte[] r = process(new CommandAPDU(c.getCLA() & ~0x0C, c.getINS(), c.getP1(), c.getP2(), data, ne));
		increment();
		byte[] plain = Arrays.copyOf(r, r.length - 2);
		byte[] r87 = plain.length == 0 ? new byte[0] : tlv(0x87, cat(new byte[] { 1 }, aes(true, iv(), pad(plain))));
		byte[] r99 = tlv(0x99, Arrays.copyOfRange(r, r.length - 2, r.length));
		return cat(r87, r99, tlv(0x8E, mac(cat(r87, r99))), sw(0x9000));
	}

	private byte[] process(CommandAPDU c) throws Exception {
		int ins = c.getINS(), p1p2 = c.getP1() << 8 | c.getP2();
		byte[] d = c.getData();
		if (ins == 0x22 && p1p2 == 0xC1A4) {
			Map<Integer, byte[]> at = tlvs(d);
			boolean can = Arrays.equals(at.get(0x80), PACE_OID) && Arrays.equals(at.get(0x83), new byte[] { 2 })
					&& Arrays.equals(at.get(0x84), new byte[] { 0x0D });
			reset();
			paceStep = can ? 1 : 0;
			return sw(can ? 0x9000 : 0x6A80);
		}
		if (ins == 0x86) {
			return pace(tlvs(tlvs(d).getOrDefault(0x7C, new byte[0])));
		}
		if (kMac == null) {
			return sw(0x6982);
		}
		switch (ins) {
			case 0xA4:
				return select(c.getP1(), d, c.getP2() != 0x0C && c.getNe() > 0);
			case 0xB0:
				byte[] f = selected == null ? null : card.files.get(selected);
				if (f == null) {
					return sw(0x6986);
				}
				if (p1p2 >= f.length) {
					return sw(0x6B00);
				}
				int n = Math.min(c.getNe(), f.length - p1p2);
				return cat(Arrays.copyOfRange(f, p1p2, p1p2 + n), sw(n < c.getNe() ? 0x6282 : 0x9000));
			case 0x22:
				return manageSecurityEnvironment(p1p2, Hex.toHexString(tlvs(d).values().iterator().next()).toUpperCase());
			case 0x2A:
				return p1p2 == 0x00AE ? verifyCertificate(d) : p1p2 == 0x9E9A ? computeSignature(d) : sw(0x6A86);
			case 0x88:
				RSADigestSigner icc = new RSADigestSigner(new SHA256Digest());
				icc.init(true, card.iccKey);
				icc.update(d, 0, d.length);
				return cat(icc.generateSignature(), sw(0x9000));
			case 0x84:
				challenge = new byte[8];
				random.nextBytes(challenge);
				return cat(challenge, sw(0x9000));
			case 0x82:
				if (terminal == null || challenge == null) {
					return sw(0x6985);
				}
				RSADigestSigner ta = new RSADigestSigner(new SHA256Digest());
				ta.init(false, terminal);
				ta.update(challenge, 0, challenge.length);
				challenge = null;
				terminalAuthenticated = ta.verifySignature(d);
				return sw(terminalAuthenticated ? 0x9000 : 0x6300);
			case 0x20:
				return verifyPin(d);
			default:
				return sw(0x6D00);
		}
	}

	/** GENERAL AUTHENTICATE steps of PACE with generic mapping. */
	private byte[] pace(Map<Integer, byte[]> in) {
		if (paceStep == 1 && in.isEmpty()) {
			byte[] s = new byte[16];
			random.nextBytes(s);
			nonce = new BigInteger(1, s);
			byte[] kPi = kdf(card.can.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 3);
			return answer(0x80, aesCbc(true, kPi, new byte[16], s));
		}
		if (paceStep == 2 && in.containsKey(0x81)) {
			BigInteger sk = randomKey();
			mapped = CURVE.getG().multiply(nonce).add(point(in.get(0x81)).multiply(sk)).normalize();
			return answer(0x82, CURVE.getG().multiply(sk).normalize().getEncoded(false));
		}
		if (paceStep == 3 && in.containsKey(0x83)) {
			terminalKey = point(in.get(0x83));
			secret = randomKey();
			chipKey = mapped.multiply(secret).normalize();
			return answer(0x84, chipKey.getEncoded(false));
		}
		if (paceStep == 4 && in.containsKey(0x85)) {
			byte[] shared = terminalKey.multiply(secret).normalize().getAffineXCoord().getEncoded();
			byte[] enc = kdf(shared, 1), macKey = kdf(shared, 2);
			paceStep = 0;
			if (!Arrays.equals(in.get(0x85), cmac(macKey, keyObject(chipKey)))) {
				return sw(0x6300);
			}
			byte[] token = cmac(macKey, keyObject(terminalKey));
			kEnc = enc;
			kMac = macKey;
			ssc = new byte[16];
			return cat(tlv(0x7C, tlv(0x86, token)), sw(0x9000));
		}
		paceStep = 0;
		return sw(0x6985);
	}

	private byte[] answer(int tag, byte[] value) {
		paceStep++;
		return cat(tlv(0x7C, tlv(tag, value)), sw(0x9000));
	}

	private BigInteger randomKey() {
		return BigIntegers.createRandomInRange(BigInteger.ONE, CURVE.getN().subtract(BigInteger.ONE), random);
	}

	private static ECPoint point(byte[] encoded) {
		ECPoint p = CURVE.getCurve().decodePoint(encoded).normalize();
		if (p.isInfinity() || !p.isValid()) {
			throw new IllegalArgumentException("Invalid point");
		}
		return p;
	}

	/** Public key object 7F49 { 06 OID, 86 point } for the authentication tokens. */
	private static byte[] keyObject(ECPoint p) {
		return tlv(0x7F49, cat(tlv(0x06, PACE_OID), tlv(0x86, p.getEncoded(false))));
	}

	private byte[] select(int p1, byte[] d, boolean fcp) {
		String path;
		if (p1 == 0x04) {
			if (!Arrays.equals(d, LDS_AID)) {
				return sw(0x6A82);
			}
			lds = true;
			return sw(0x9000);
		}
		if (p1 == 0x00 && Arrays.equals(d, new byte[] { 0x3F, 0x00 })) {
			lds = false;
			selected = null;
			return fcp ? cat(tlv(0x62, tlv(0x80, new byte[] { 0, 0 })), sw(0x9000)) : sw(0x9000);
		}
		if (p1 == 0x08) {
			lds = false;
			path = "3F00" + Hex.toHexString(d).toUpperCase();
		}
		else if (p1 == 0x02 && lds) {
			path = "LDS" + Hex.toHexString(d).toUpperCase();
		}
		else {
			return sw(0x6A86);
		}
		byte[] f = card.files.get(path);
		if (f == null) {
			return sw(0x6A82);
		}
		selected = path;
		return fcp ? cat(tlv(0x62, tlv(0x80, new byte[] { (byte) (f.length >> 8), (byte) f.length })), sw(0x9000)) : sw(0x9000);
	}

	/** MSE:SET: 81 B6 key to verify certificates with, 81 A4 terminal key, 41 B6 signing key. */
	private byte[] manageSecurityEnvironment(int p1p2, String reference) throws IOException {
		if (p1p2 == 0x81B6) {
			verifyKey = Hex.toHexString(TestCardConstants.ROOT_CA_PUBLIC_KEY_REF).equalsIgnoreCase(reference)
					? PublicKeyFactory.createKey(new X509CertificateHolder(TestRootCa.ROOT_CA_CERT).getSubjectPublicKeyInfo())
					: verified.get(reference);
			return sw(verifyKey != null ? 0x9000 : 0x6A88);
		}
		if (p1p2 == 0x81A4) {
			terminal = verified.get(reference);
			terminalAuthenticated = false;
			return sw(terminal != null ? 0x9000 : 0x6A88);
		}
		if (p1p2 == 0x41B6) {
			signKey = card.keys.get(reference);
			return sw(signKey != null ? 0x9000 : 0x6A88);
		}
		return sw(0x6A86);
	}

	/** PSO VERIFY CERTIFICATE: keeps the certificate's key under its SubjectKeyIdentifier. */
	private byte[] verifyCertificate(byte[] der) throws IOException {
		X509CertificateHolder c = new X509CertificateHolder(der);
		try {
			if (verifyKey == null || !c.isSignatureValid(new BcRSAContentVerifierProviderBuilder(
					new DefaultDigestAlgorithmIdentifierFinder()).build(verifyKey))) {
				return sw(0x6300);
			}
		}
		catch (org.bouncycastle.operator.OperatorCreationException | org.bouncycastle.cert.CertException e) {
			return sw(0x6300);
		}
		byte[] ski = SubjectKeyIdentifier.fromExtensions(c.getExtensions()).getKeyIdentifier();
		verified.put(Hex.toHexString(ski).toUpperCase(), PublicKeyFactory.createKey(c.getSubjectPublicKeyInfo()));
		return sw(0x9000);
	}

	private byte[] verifyPin(byte[] pin) {
		if (tries == 0) {
			return sw(0x6983);
		}
		if (pin.length == 0) {
			return sw(pinVerified ? 0x9000 : 0x63C0 | tries);
		}
		if (!terminalAuthenticated) {
			return sw(0x6982);
		}
		pinVerified = Arrays.equals(pin, card.pin);
		tries = pinVerified ? card.tries : tries - 1;
		return sw(pinVerified ? 0x9000 : 0x63C0 | tries);
	}

	/** PSO COMPUTE DIGITAL SIGNATURE with the key MSE:SET DST chose. */
	private byte[] computeSignature(byte[] data) {
		if (!terminalAuthenticated || !pinVerified || signKey == null) {
			return sw(0x6982);
		}
		try {
			if (signKey instanceof ECPrivateKeyParameters) {
				BigInteger n = ((ECPrivateKeyParameters) signKey).getParameters().getN();
				BigInteger e = new BigInteger(1, data);
				if (e.bitLength() > n.bitLength()) {
					e = e.shiftRight(data.length * 8 - n.bitLength());
				}
				ECDSASigner ecdsa = new ECDSASigner();
				ecdsa.init(true, signKey);
				BigInteger[] rs = ecdsa.generateSignature(BigIntegers.asUnsignedByteArray(32, e));
				return cat(BigIntegers.asUnsignedByteArray(32, rs[0]), BigIntegers.asUnsignedByteArray(32, rs[1]), sw(0x9000));
			}
			PKCS1Encoding rsa = new PKCS1Encoding(new RSABlindedEngine());
			rsa.init(true, signKey);
			return cat(rsa.processBlock(data, 0, data.length), sw(0x9000));
		}
		catch (org.bouncycastle.crypto.CryptoException | org.bouncycastle.crypto.DataLengthException e) {
			return sw(0x6A80);
		}
	}

	private void increment() {
		for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
			// carry
		}
	}

	private byte[] iv() {
		return aesCbc(true, kEnc, new byte[16], ssc);
	}

	private byte[] aes(boolean encrypt, byte[] iv, byte[] data) {
		return aesCbc(encrypt, kEnc, iv, data);
	}

	private byte[] mac(byte[] data) {
		return cmac(kMac, pad(cat(ssc, data)));
	}

	private static byte[] aesCbc(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
		org.bouncycastle.crypto.BlockCipher c = CBCBlockCipher.newInstance(AESEngine.newInstance());
		c.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i += 16) {
			c.processBlock(data, i, out, i);
		}
		return out;
	}

	private static byte[] cmac(byte[] key, byte[] data) {
		CMac m = new CMac(AESEngine.newInstance());
		m.init(new KeyParameter(key));
		m.update(data, 0, data.length);
		byte[] out = new byte[16];
		m.doFinal(out, 0);
		return Arrays.copyOf(out, 8);
	}

	/** ICAO 9303-11 key derivation for AES-128: SHA-1(secret || counter)[0..16]. */
	private static byte[] kdf(byte[] secret, int counter) {
		SHA1Digest sha = new SHA1Digest();
		byte[] in = cat(secret, new byte[] { 0, 0, 0, (byte) counter }), out = new byte[20];
		sha.update(in, 0, in.length);
		sha.doFinal(out, 0);
		return Arrays.copyOf(out, 16);
	}

	/** ISO/IEC 9797-1 padding method 2. */
	private static byte[] pad(byte[] d) {
		byte[] out = Arrays.copyOf(d, (d.length / 16 + 1) * 16);
		out[d.length] = (byte) 0x80;
		return out;
	}

	private static byte[] unpad(byte[] d) {
		int i = d.length - 1;
		while (i > 0 && d[i] == 0) {
			i--;
		}
		if (d[i] != (byte) 0x80) {
			throw new IllegalArgumentException("Bad padding");
		}
		return Arrays.copyOf(d, i);
	}

	/** Simple TLV objects with one-byte tags, except 7C and 7F49 style two-byte ones. */
	private static Map<Integer, byte[]> tlvs(byte[] d) {
		Map<Integer, byte[]> m = new HashMap<>();
		int i = 0;
		while (i + 1 < d.length) {
			int tag = d[i++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				tag = tag << 8 | d[i++] & 0xFF;
			}
			int len = d[i++] & 0xFF;
			if (len == 0x81) {
				len = d[i++] & 0xFF;
			}
			else if (len == 0x82) {
				len = (d[i] & 0xFF) << 8 | d[i + 1] & 0xFF;
				i += 2;
			}
			m.put(tag, Arrays.copyOfRange(d, i, i + len));
			i += len;
		}
		return m;
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}
}
