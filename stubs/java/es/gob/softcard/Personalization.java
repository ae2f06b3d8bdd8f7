/*
 * Stand-in for the electronic ID card (a DNIe 3.0, or the TC-FNMT card) that the person holds to
 * the phone, part 1 of 2: the card's personalisation. From a small description file (a properties
 * file: holder's names, NIF, dates, address, face image as JPEG 2000, CAN, PIN; see the README) it
 * writes what an issuer writes on a card: the identification file 2F03 (with the "FNMT" mark on
 * the TC-FNMT card), the PKCS#15 CDF and PrKDF, the holder's certificates, the component
 * certificates and the ICAO data groups DG1, DG2, DG11 and DG13, and it makes the card's own keys.
 * The certificates come from the project's test PKI (TestRootCa): its root CA issues the
 * component CA and the citizen CA, which issue the card's certificates. SoftCard is the chip.
 * The holder's and the chip's certificates name an OCSP responder (Authority Information Access):
 * the URL in the system property ocsp.url, by default http://127.0.0.1:8091/ (the stand-in
 * responder, standin.ocsp.OcspResponderStandIn).
 */
package es.gob.softcard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

final class Personalization {

	/** Issuers shared by all the cards of a run, as one component CA and one citizen CA serve all real cards. */
	private static KeyPair componentCaKeys, citizenCaKeys;
	private static X509CertificateHolder componentCa, citizenCa;

	final String can;
	final byte[] pin;
	final int tries;
	/** Files by path from the MF ("3F002F03", "3F0050156004", ...); the eMRTD files as "LDS0101". */
	final Map<String, byte[]> files = new HashMap<>();
	/** The card's private keys by the reference that MSE:SET DST names. */
	final Map<String, AsymmetricKeyParameter> keys = new HashMap<>();
	final AsymmetricKeyParameter iccKey;

	Personalization(File description) throws IOException, GeneralSecurityException {
		Properties p = new Properties();
		try (Reader r = new InputStreamReader(new FileInputStream(description), StandardCharsets.UTF_8)) {
			p.load(r);
		}
		can = value(p, "can");
		pin = value(p, "pin").getBytes(StandardCharsets.US_ASCII);
		tries = Integer.parseInt(p.getProperty("tries", "3"));
		boolean tc = "TC-FNMT".equalsIgnoreCase(p.getProperty("type", "DNIe"));
		String name = value(p, "name"), surname1 = value(p, "surname1"), surname2 = p.getProperty("surname2", "");
		String nif = value(p, "nif"), holder = (surname1 + " " + surname2).trim() + ", " + name;
		LocalDate birth = LocalDate.parse(value(p, "birth")), issued = LocalDate.parse(value(p, "issued"));
		LocalDate expires = LocalDate.parse(value(p, "expires"));
		String address = value(p, "address"), city = value(p, "city"), province = value(p, "province");
		byte[] face = Files.readAllBytes(new File(description.getParentFile(), value(p, "face")).toPath());

		issuers();
		files.put("3F002F03", (tc ? "TC-FNMT 1.0" : "DNIe 3.0 DGP").getBytes(StandardCharsets.US_ASCII));
		files.put("3F006020", componentCa.getEncoded());
		KeyPair icc = rsaKeys();
		iccKey = PrivateKeyFactory.createKey(icc.getPrivate().getEncoded());
		files.put("3F00601F", certificate("CN=DNIe ICC " + value(p, "support") + ", O=RGIAJ, C=ES", icc,
				componentCa.getSubject(), componentCaKeys.getPrivate(), dayOf(issued), dayOf(expires), BigInteger.ONE, false).getEncoded());

		// Holder's certificates: TC-FNMT cards name them by their CN, a DNIe by its CDF labels
		String[] labels = { "CertAutenticacion", "CertFirmaDigital", "CertECDSA" };
		String[] purposes = { "AUTENTICACION", "FIRMA", "ECDSA" };
		String[] certFiles = { "6082", tc ? "6090" : "6081", "6083" };
		ByteArrayOutputStream cdf = new ByteArrayOutputStream(), prkdf = new ByteArrayOutputStream();
		for (int i = 0; i < labels.length; i++) {
			KeyPair k = i < 2 ? rsaKeys() : ecKeys();
			String cn = tc ? labels[i] : "\"" + holder + " (" + purposes[i] + ")\"";
			BigInteger serial = new BigInteger(nif.replaceAll("\\D", "") + (i + 1));
			byte[] cert = certificate("CN=" + cn + ", GIVENNAME=" + name + ", SURNAME=" + (surname1 + " " + surname2).trim()
					+ ", SERIALNUMBER=" + nif + ", C=ES", k, citizenCa.getSubject(), citizenCaKeys.getPrivate(),
					dayOf(issued), dayOf(expires), serial, false).getEncoded();
			byte[] id = MessageDigest.getInstance("SHA-1").digest(k.getPublic().getEncoded());
			files.put("3F005015" + certFiles[i], cert);
			cdf.write(entry(labels[i], id, null, Hex.decode(certFiles[i]), null).getEncoded());
			String keyFile = "700" + (i + 1);
			// The DNIe's PrKDF names a key reference; without one (TC-FNMT) the library uses the key file's id
			String ref = tc ? keyFile : "0" + (i + 1);
			ASN1Integer size = new ASN1Integer(i < 2 ? 2048 : 256);
			DERSequence key = entry(labels[i].replace("Cert", "Kpriv"), id, tc ? null : new ASN1Integer(i + 1),
					Hex.decode("3F005015" + keyFile), size);
			prkdf.write((i < 2 ? key : new DERTaggedObject(false, 0, key)).getEncoded());
			keys.put(ref, PrivateKeyFactory.createKey(k.getPrivate().getEncoded()));
		}
		files.put("3F0050156084", citizenCa.getEncoded());
		cdf.write(entry("CertCAIntermediaDGP", new byte[] { 0x01 }, null, Hex.decode("6084"), null).getEncoded());
		files.put("3F0050156004", cdf.toByteArray());
		files.put("3F0050156001", prkdf.toByteArray());

		// ICAO data groups
		String mrzName = mrz((surname1 + " " + surname2).trim() + "<<" + name);
		String support = pad(value(p, "support"), 9).substring(0, 9);
		String l1 = "IDESP" + support + check(support) + pad(nif, 15);
		String l2 = yymmdd(birth) + check(yymmdd(birth)) + p.getProperty("sex", "<") + yymmdd(expires) + check(yymmdd(expires))
				+ p.getProperty("nationality", "ESP") + pad("", 11);
		l2 += check(l1.substring(5, 30) + l2.substring(0, 7) + l2.substring(8, 15) + l2.substring(18, 29));
		files.put("LDS0101", tlv(0x61, tlv(0x5F1F, (l1 + l2 + pad(mrzName, 30).substring(0, 30)).getBytes(StandardCharsets.US_ASCII))));
		files.put("LDS0102", tlv(0x75, tlv(0x7F61, cat(tlv(0x02, new byte[] { 1 }),
				tlv(0x7F60, cat(tlv(0xA1, tlv(0x81, new byte[] { 2 })), tlv(0x5F2E, faceRecord(face))))))));
		files.put("LDS010B", tlv(0x6B, cat(tlv(0x5C, Hex.decode("5F0E5F105F2B5F42")), utf8(0x5F0E, mrzName), utf8(0x5F10, nif),
				utf8(0x5F2B, birth.toString().replace("-", "")), utf8(0x5F42, address + "<" + city + "<" + province))));
		files.put("LDS010D", tlv(0x6D, cat(utf8(0x81, name), utf8(0x82, surname1), utf8(0x83, surname2),
				utf8(0x84, nif.substring(0, nif.length() - 1) + "-" + nif.substring(nif.length() - 1)),
				utf8(0x85, address), utf8(0x86, city), utf8(0x87, province))));
	}

	private static String value(Properties p, String key) throws IOException {
		String v = p.getProperty(key);
		if (v == null || v.trim().isEmpty()) {
			throw new IOException("The card description lacks '" + key + "'");
		}
		return v.trim();
	}

	private static synchronized void issuers() throws GeneralSecurityException, IOException {
		if (citizenCa == null) {
			X500Name root = new X509CertificateHolder(TestRootCa.ROOT_CA_CERT).getSubject();
			Date from = dayOf(LocalDate.of(2020, 1, 1)), to = dayOf(LocalDate.of(2049, 12, 31));
			componentCaKeys = rsaKeys();
			componentCa = certificate("CN=RGIAJ Test Component CA, O=RGIAJ, C=ES", componentCaKeys, root,
					TestRootCa.ROOT_CA_PRIVATE_KEY, from, to, BigInteger.valueOf(10), true);
			citizenCaKeys = rsaKeys();
			citizenCa = certificate("CN=AC DNIE TEST 001, OU=DNIE, O=DIRECCION GENERAL DE LA POLICIA, C=ES", citizenCaKeys, root,
					TestRootCa.ROOT_CA_PRIVATE_KEY, from, to, BigInteger.valueOf(11), true);
		}
	}

	private static X509CertificateHolder certificate(String subject, KeyPair keys, X500Name issuer, PrivateKey issuerKey,
			Date from, Date to, BigInteger serial, boolean ca) throws IOException {
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuer, serial, from, to, new X500Name(subject),
				SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		if (!ca) {
			String ocsp = System.getProperty("ocsp.url", "");
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, ocsp.isEmpty() ? "http://127.0.0.1:8091/" : ocsp)));
		}
		AlgorithmIdentifier sig = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		try {
			return b.build(new BcRSAContentSignerBuilder(sig, new DefaultDigestAlgorithmIdentifierFinder().find(sig))
					.build(PrivateKeyFactory.createKey(issuerKey.getEncoded())));
		}
		catch (org.bouncycastle.operator.OperatorCreationException e) {
			throw new IOException(e);
		}
	}

	private static KeyPair rsaKeys() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static KeyPair ecKeys() throws GeneralSecurityException {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(new ECGenParameterSpec("secp256r1"));
		return g.generateKeyPair();
	}

	/** PKCS#15 object: { { label }, { iD [, keyReference] }, [1] { { { path } [, size] } } }. */
	private static DERSequence entry(String label, byte[] id, ASN1Integer reference, byte[] path, ASN1Integer size) {
		ASN1EncodableVector attributes = new ASN1EncodableVector();
		attributes.add(new DEROctetString(id));
		if (reference != null) {
			attributes.add(new DERBitString(new byte[] { 0x20 }, 5));
			attributes.add(reference);
		}
		ASN1EncodableVector type = new ASN1EncodableVector();
		type.add(new DERSequence(new DEROctetString(path)));
		if (size != null) {
			type.add(size);
		}
		return new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] { new DERSequence(new DERUTF8String(label)),
				new DERSequence(attributes), new DERTaggedObject(true, 1, new DERSequence(new DERSequence(type))) });
	}

	/** ISO/IEC 19794-5 facial record with one JPEG 2000 image and no feature points. */
	private static byte[] faceRecord(byte[] jp2) {
		int block = 20 + 12 + jp2.length;
		byte[] general = cat(new byte[] { 'F', 'A', 'C', 0, '0', '1', '0', 0 }, u32(14 + block), new byte[] { 0, 1 });
		byte[] facial = cat(u32(block), new byte[16]);
		byte[] image = { 1, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0 };
		return cat(general, facial, image, jp2);
	}

	private static byte[] u32(int v) {
		return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
	}

	private static Date dayOf(LocalDate d) {
		return Date.from(d.atStartOfDay(ZoneOffset.UTC).toInstant());
	}

	private static String yymmdd(LocalDate d) {
		return d.toString().substring(2).replace("-", "");
	}

	/** MRZ characters: capitals without accents, '<' for anything else. */
	private static String mrz(String s) {
		return Normalizer.normalize(s.toUpperCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").replaceAll("[^A-Z0-9<]", "<");
	}

	private static String pad(String s, int n) {
		StringBuilder b = new StringBuilder(mrz(s));
		while (b.length() < n) {
			b.append('<');
		}
		return b.toString();
	}

	/** ICAO 9303 check digit (weights 7, 3, 1). */
	private static char check(String s) {
		int sum = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int v = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
			sum += v * new int[] { 7, 3, 1 }[i % 3];
		}
		return (char) ('0' + sum % 10);
	}

	private static byte[] utf8(int tag, String s) {
		return tlv(tag, s.getBytes(StandardCharsets.UTF_8));
	}

	/** BER TLV with a one- or two-byte tag. */
	static byte[] tlv(int tag, byte[] value) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		if (tag > 0xFF) {
			o.write(tag >> 8);
		}
		o.write(tag);
		if (value.length > 0xFF) {
			o.write(0x82);
			o.write(value.length >> 8);
		}
		else if (value.length > 0x7F) {
			o.write(0x81);
		}
		o.write(value.length);
		o.write(value, 0, value.length);
		return o.toByteArray();
	}

	static byte[] cat(byte[]... parts) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			o.write(p, 0, p.length);
		}
		return o.toByteArray();
	}
}
