package de.lormevex.androsmex.asn1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Plantilla de datos de autenticaci&oacute;n din&aacute;mica de GENERAL AUTHENTICATE:
 * [APPLICATION 28] (7C) con objetos de contexto primitivos (80 nonce cifrado, 81/82 claves de
 * mapeo, 83/84 claves ef&iacute;meras, 85/86 tokens de autenticaci&oacute;n).
 */
public class AuthenticationData extends ASN1Object {

	private final List<ASN1TaggedObject> objects = new ArrayList<ASN1TaggedObject>();

	/** Plantilla vac&iacute;a (7C 00), primer paso de PACE. */
	public AuthenticationData() {
		// Vacia
	}

	/**
	 * Plantilla con un objeto.
	 * @param tagNo N&uacute;mero de etiqueta de contexto (1 para 0x81, 3 para 0x83, 5 para 0x85...).
	 * @param value Contenido.
	 */
	public AuthenticationData(final int tagNo, final byte[] value) {
		this.objects.add(new DERTaggedObject(false, tagNo, new DEROctetString(value)));
	}

	/**
	 * Lee la plantilla que devuelve la tarjeta.
	 * @param encoded Datos de respuesta (7C L ...).
	 * @return Plantilla le&iacute;da.
	 * @throws IOException Si los datos no son una plantilla 7C.
	 */
	public static AuthenticationData getInstance(final byte[] encoded) throws IOException {
		if (encoded == null || encoded.length == 0) {
			throw new IOException("Respuesta de GENERAL AUTHENTICATE vacia"); //$NON-NLS-1$
		}
		final ASN1TaggedObject t;
		try {
			t = ASN1TaggedObject.getInstance(ASN1Primitive.fromByteArray(encoded));
		}
		catch (final IllegalArgumentException e) {
			throw new IOException("Respuesta de GENERAL AUTHENTICATE mal formada", e); //$NON-NLS-1$
		}
		if (t.getTagClass() != BERTags.APPLICATION || t.getTagNo() != 0x1C) {
			throw new IOException("Se esperaba la plantilla 7C en la respuesta"); //$NON-NLS-1$
		}
		final AuthenticationData ad = new AuthenticationData();
		final ASN1Sequence seq = (ASN1Sequence) t.getBaseUniversal(false, BERTags.SEQUENCE);
		for (final ASN1Encodable e : seq) {
			ad.objects.add(ASN1TaggedObject.getInstance(e));
		}
		return ad;
	}

	/**
	 * @param tagNo N&uacute;mero de etiqueta de contexto (0 para 0x80, 2 para 0x82...).
	 * @return Contenido del objeto, o null si no est&aacute;.
	 */
	public byte[] getData(final int tagNo) {
		for (final ASN1TaggedObject o : this.objects) {
			if (o.getTagClass() == BERTags.CONTEXT_SPECIFIC && o.getTagNo() == tagNo) {
				return ASN1OctetString.getInstance(o, false).getOctets();
			}
		}
		return null;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		for (final ASN1TaggedObject o : this.objects) {
			v.add(o);
		}
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x1C, new DERSequence(v));
	}
}
