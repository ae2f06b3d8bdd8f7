package de.lormevex.androsmex.asn1;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * Datos discrecionales de un CHAT: [APPLICATION 19] (0x53) con la m&aacute;scara de permisos.
 */
public class DiscretionaryData extends ASN1Object {

	private final byte[] data;

	/** @param data Permisos; null se codifica vac&iacute;o (53 00). */
	public DiscretionaryData(final byte[] data) {
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x13, new DEROctetString(this.data));
	}
}
