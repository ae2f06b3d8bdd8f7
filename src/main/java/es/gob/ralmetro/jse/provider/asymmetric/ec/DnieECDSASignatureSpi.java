package es.gob.ralmetro.jse.provider.asymmetric.ec;

import app.log.TagLogger;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper.DigestAlgorithm;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.util.BigIntegers;

/**
 * ECDSA signature engine backed by the card. All update data is buffered in memory and hashed only
 * in engineSign. Verification is delegated to another provider's Signature.
 */
public abstract class DnieECDSASignatureSpi extends SignatureSpi {

	private final String algorithm;
	private DigestAlgorithm digestAlgorithm;

	private final ByteArrayOutputStream buffer;

	private DnieECPrivateKey key;

	private Signature verifier;

	private static TagLogger LOG  = new TagLogger("DnieECDSASignatureSpi");

	/**
	 * Ajusta un conjunto de bytes de una firma ECDSA a los requeridos por un par de claves.
	 * @param hash Huella que se firma.
	 * @param paramSpec Par&aacute;metros EC de las claves.
	 * @return Huella ajustada.
	 */
	protected byte[] adjustToOrder(final ECParameterSpec paramSpec, final byte[] hash) {
		// Scales the hash to the bit length n of the curve order. Example: with n = 256 and a
		// SHA-512 hash (64 bytes, 512 bits), shiftRight(256) keeps the leftmost 256 bits. With
		// SHA-1 (20 bytes, 160 bits) on a 256-bit field, the hash is right-aligned into a
		// zero-filled 32-byte array, which leaves its integer value unchanged.
		final int n = paramSpec.getOrder().bitLength();
		final int hashBits = hash.length * 8;

		final BigInteger hashValue = new BigInteger(1, hash);
		if (n < hashBits) {
			return BigIntegers.asUnsignedByteArray((n + 7) / 8, hashValue.shiftRight(hashBits - n));
		}
		if (n > hashBits) {
			final int fieldSize = paramSpec.getCurve().getField().getFieldSize();
			final byte[] tmp = new byte[fieldSize/8];
			System.arraycopy(hash, 0, tmp, tmp.length - hash.length, hash.length);
			return tmp;
		}

		return hash;
	}

	private DnieECDSASignatureSpi(final String signatureAlgorithm, final DigestAlgorithm digestAlgorithm) {

		this.algorithm = signatureAlgorithm;
		this.digestAlgorithm = digestAlgorithm;
		this.buffer = new ByteArrayOutputStream();
	}

	@Override
	protected Object engineGetParameter(final String param) {
		throw new InvalidParameterException("Parametro no soportado");
	}

	@Override
	protected void engineInitSign(final PrivateKey pk) throws InvalidKeyException {
		if (pk == null) {
			throw new InvalidKeyException("La clave proporcionada es nula");
		}
		if (!(pk instanceof DnieECPrivateKey)) {
			throw new InvalidKeyException(
				"La clave proporcionada no es de un DNIe EC: " + pk.getClass().getName() //$NON-NLS-1$
			);
		}
		this.key = (DnieECPrivateKey) pk;
		this.buffer.reset();

		// Notification is optional. Every callback (INIT here, then UPDATE, START and DONE) is
		// skipped when the key carries none.
		if (null != this.key.notification){
			this.key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_INIT, null);
		}
	}

	@Override
	protected void engineInitVerify(final PublicKey pubKey) throws InvalidKeyException {

		this.buffer.reset();
		try {
			this.verifier = Signature.getInstance(this.algorithm);
			// Si el proveedor elegido es el del DNIe, se verifica con BC
			try {
				// Verification needs a software implementation. If the default lookup resolves to
				// the DNIe provider, BC is requested explicitly, and a missing BC becomes an
				// IllegalStateException.
				if ( this.verifier.getProvider() instanceof DnieProvider  ) {
					this.verifier = Signature.getInstance(this.algorithm, "BC"); //$NON-NLS-1$
				}
			} catch (final NoSuchProviderException e) {
				throw new IllegalStateException("No esta instalado el proveedor BC", e);
			}
		}
		catch (final NoSuchAlgorithmException e) {
			throw new IllegalStateException(
				"No existe un proveedor para validar firmas con el algoritmo " + this.algorithm, e //$NON-NLS-1$
			);
		}
		this.verifier.initVerify(pubKey);
	}

	@Override
	protected void engineSetParameter(final String param, final Object value) {
		throw new InvalidParameterException("Parametro no soportado");
	}

	@Override
	protected byte[] engineSign() throws SignatureException {

		// Notifica la activacion de la operacion de firma
		if (null != this.key.notification){
			this.key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START, null);
		}

		try {

			// Holds everything passed to update since init or the last signature. For NONEwithECDSA
			// it is sent as is, so the caller supplies the hash.
			byte[] dataToSign = this.buffer.toByteArray();
			this.buffer.reset();

			// Preparamos el hash
			switch(this.digestAlgorithm) {
				case NONE:
					break;
					//SHA1, SHA256, SHA384, SHA512

				case SHA1:
					final ExtendedDigest sha1digest =  new SHA1Digest();
					final byte[] sha1Hash = new byte[sha1digest.getDigestSize()];
					sha1digest.update(dataToSign, 0, dataToSign.length);
					sha1digest.doFinal(sha1Hash, 0);
					dataToSign = sha1Hash;
					break;
				case SHA256:
					final ExtendedDigest sha256digest =  new SHA256Digest();
					final byte[] sha256Hash = new byte[sha256digest.getDigestSize()];
					sha256digest.update(dataToSign, 0, dataToSign.length);
					sha256digest.doFinal(sha256Hash, 0);
					dataToSign = sha256Hash;
					break;
				case SHA384:
					final ExtendedDigest sha384digest =  new SHA384Digest();
					final byte[] sha384Hash = new byte[sha384digest.getDigestSize()];
					sha384digest.update(dataToSign, 0, dataToSign.length);
					sha384digest.doFinal(sha384Hash, 0);
					dataToSign = sha384Hash;
					break;
				case SHA512:
					final ExtendedDigest sha512digest =  new SHA512Digest();
					final byte[] sha512Hash = new byte[sha512digest.getDigestSize()];
					sha512digest.update(dataToSign, 0, dataToSign.length);
					sha512digest.doFinal(sha512Hash, 0);
					dataToSign = sha512Hash;
					break;
			}

			LOG.information("Signing process with: " + key.toString());
			// The card receives the hash already cut or padded to the order length.
			dataToSign = this.adjustToOrder(key.getParams(), dataToSign);
			final byte[] dnieSignature = key.sign(dataToSign);
			// The card returns r and s concatenated with equal length. For example, with 64 bytes
			// for a 256-bit curve, bytes 0-31 are r and bytes 32-63 are s. Both are read as
			// unsigned before being DER-encoded as SEQUENCE { INTEGER r, INTEGER s }.
			final byte[] signatureR = Arrays.copyOfRange(dnieSignature, 0, dnieSignature.length/2);
			final byte[] signatureS = Arrays.copyOfRange(dnieSignature, dnieSignature.length/2, dnieSignature.length);

			// Generamos un objeto ASN.1 con el formato X9.62
			final ASN1EncodableVector signatureX962 = new ASN1EncodableVector();
			signatureX962.add(new ASN1Integer(new BigInteger(1, signatureR)));
			signatureX962.add(new ASN1Integer(new BigInteger(1, signatureS)));

			final byte[] signature = new DERSequence(signatureX962).getEncoded();

			// Notifica la finalizacion de la operacion de firma
			if (null != key.notification){
				// DONE is only reached after the card signature and the DER encoding have both
				// returned.
				key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_DONE, null);
			}

			return signature;
		} catch (final IOException e) {
			throw new SignatureException(e);
		}
	}

	@Override
	protected void engineUpdate(final byte b) {

		if (null != key && null != key.notification){
			key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE, null);
		}
		this.buffer.write(b);
	}

	@Override
	protected void engineUpdate(final byte[] b, final int off, final int len) {

		// UPDATE fires once per array call but once per byte in the single-byte overload. It stays
		// silent while no key has been set by engineInitSign.
		if (null != key && null != key.notification){
			key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE, null);
		}
		this.buffer.write(b, off, len);
	}

	@Override
	protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {

		if (this.verifier == null) {
			throw new SignatureException("La verificacion no esta inicializada");
		}
		// Buffered data goes to the verifier in one call and is then cleared, so the next
		// verification starts empty.
		this.verifier.update(this.buffer.toByteArray());
		this.buffer.reset();
		return this.verifier.verify(sigBytes);
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class None extends DnieECDSASignatureSpi  {
		/** Constructor. */
		public None() {
			super("NONEwithECDSA", DigestAlgorithm.NONE); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class Sha1 extends DnieECDSASignatureSpi {
		/** Constructor de la clase. */
		public Sha1() {
			super("SHA1withECDSA", DigestAlgorithm.SHA1); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class Sha256 extends DnieECDSASignatureSpi {
		/** Constructor de la clase. */
		public Sha256() {
			super("SHA256withECDSA", DigestAlgorithm.SHA256); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
    public final static class Sha384 extends DnieECDSASignatureSpi {
    	/** Constructor de la clase. */
    	public Sha384() {
			super("SHA384withECDSA", DigestAlgorithm.SHA384); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
    public final static class Sha512 extends DnieECDSASignatureSpi {
    	/** Constructor de la clase. */
    	public Sha512() {
        	super("SHA512withECDSA", DigestAlgorithm.SHA512); //$NON-NLS-1$
		}
	}
}
