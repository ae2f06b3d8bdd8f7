package es.gob.ralmetro.asn1.der.pkcs15;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.util.encoders.Hex;

/**
 * Fichero directorio PKCS#15 (ISO 7816-15): objetos PKCS15Object seguidos, cada uno
 * SEQUENCE { CommonObjectAttributes (label), atributos de clase (iD, keyReference),
 * [0] subclase OPTIONAL, [1] atributos de tipo (value: Path { OCTET STRING }) }. El tipo es la
 * alternativa del CHOICE: SEQUENCE (X.509, clave RSA) o [n] implicito.
 */
abstract class Pkcs15Directory {

	/** DF PKCS#15 al que se refieren las rutas relativas. */
	private static final byte[] PKCS15_DF = Hex.decode("3F005015"); //$NON-NLS-1$

	/** Entrada del directorio. */
	static final class Entry {
		/** Alternativa del CHOICE: 0 para SEQUENCE, n + 1 para [n]. */
		int type;
		String label;
		String identifier;
		byte[] path;
		byte[] reference;
		byte[] data;
	}

	final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * Analiza el contenido del fichero. El relleno final (00 o FF) se ignora.
	 * @param der Contenido del fichero.
	 * @throws IOException Si no es un directorio PKCS#15.
	 */
	public void setDerValue(final byte[] der) throws IOException {
		this.entries.clear();
		final ByteArrayInputStream bin = new ByteArrayInputStream(der);
		try (ASN1InputStream in = new ASN1InputStream(bin, der.length)) {
			while (true) {
				bin.mark(1);
				final int next = bin.read();
				if (next == -1 || next == 0x00 || next == 0xFF) {
					break;
				}
				bin.reset();
				final ASN1Primitive p = in.readObject();
				if (p == null) {
					break;
				}
				this.entries.add(parse(p));
			}
		}
		catch (final IllegalArgumentException | ClassCastException e) {
			throw new IOException("Directorio PKCS#15 mal formado: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	private static Entry parse(final ASN1Primitive p) throws IOException {
		final Entry e = new Entry();
		final ASN1Sequence pkcs15Object;
		if (p instanceof ASN1TaggedObject) {
			final ASN1TaggedObject t = (ASN1TaggedObject) p;
			e.type = t.getTagNo() + 1;
			pkcs15Object = (ASN1Sequence) t.getBaseUniversal(false, BERTags.SEQUENCE);
		}
		else {
			e.type = 0;
			pkcs15Object = ASN1Sequence.getInstance(p);
		}
		if (pkcs15Object.size() < 3) {
			throw new IOException("Objeto PKCS#15 incompleto"); //$NON-NLS-1$
		}
		final ASN1String label = first(pkcs15Object.getObjectAt(0), ASN1String.class);
		e.label = label == null ? "" : label.getString(); //$NON-NLS-1$
		final ASN1OctetString id = first(pkcs15Object.getObjectAt(1), ASN1OctetString.class);
		e.identifier = id == null ? null : Hex.toHexString(id.getOctets()).toUpperCase();
		final ASN1Integer ref = first(pkcs15Object.getObjectAt(1), ASN1Integer.class);
		e.reference = ref == null ? null : ref.getPositiveValue().toByteArray();
		if (e.reference != null && e.reference.length > 1 && e.reference[0] == 0) {
			e.reference = java.util.Arrays.copyOfRange(e.reference, 1, e.reference.length);
		}
		// Atributos de tipo: [1], el ultimo elemento
		final ASN1OctetString path = first(pkcs15Object.getObjectAt(pkcs15Object.size() - 1), ASN1OctetString.class);
		if (path == null) {
			throw new IOException("Objeto PKCS#15 sin ruta: " + e.label); //$NON-NLS-1$
		}
		final byte[] pb = path.getOctets();
		if (pb.length >= 2 && pb[0] == 0x3F && pb[1] == 0x00) {
			e.path = pb;
		}
		else {
			e.path = new byte[PKCS15_DF.length + pb.length];
			System.arraycopy(PKCS15_DF, 0, e.path, 0, PKCS15_DF.length);
			System.arraycopy(pb, 0, e.path, PKCS15_DF.length, pb.length);
		}
		return e;
	}

	/** Primer objeto de la clase pedida, en profundidad. */
	private static <T> T first(final ASN1Encodable o, final Class<T> c) {
		if (c.isInstance(o)) {
			return c.cast(o);
		}
		if (o instanceof ASN1TaggedObject) {
			return first(((ASN1TaggedObject) o).getBaseObject(), c);
		}
		if (o instanceof ASN1Sequence) {
			for (final ASN1Encodable e : (ASN1Sequence) o) {
				final T r = first(e, c);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}
}
