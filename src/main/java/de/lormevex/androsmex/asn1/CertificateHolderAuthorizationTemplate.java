package de.lormevex.androsmex.asn1;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.BERTags;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * CHAT de TR-03110: [APPLICATION 76] (7F4C) con el OID del rol del terminal (06) y sus permisos
 * (53).
 */
public class CertificateHolderAuthorizationTemplate extends ASN1Object {

	private final ASN1ObjectIdentifier role;
	private final DiscretionaryData auth;

	/**
	 * @param role Rol del terminal (id-IS, id-AT, id-ST); null lo omite.
	 * @param auth Permisos.
	 */
	public CertificateHolderAuthorizationTemplate(final ASN1ObjectIdentifier role, final DiscretionaryData auth) {
		this.role = role;
		this.auth = auth;
	}

	@Override
	public ASN1Primitive toASN1Primitive() {
		final ASN1EncodableVector v = new ASN1EncodableVector();
		if (this.role != null) {
			v.add(this.role);
		}
		v.add(this.auth);
		return new DERTaggedObject(false, BERTags.APPLICATION, 0x4C, new DERSequence(v));
	}
}
