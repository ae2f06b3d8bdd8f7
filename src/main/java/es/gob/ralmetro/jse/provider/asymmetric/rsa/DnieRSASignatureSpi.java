/*
 * Provides JCA RSA signature engines where the card signs and the hashing is done in software.
 * Bytes from update calls build up in one buffer. engineSign digests them with the subclass's
 * DigestAlgorithm, wraps the hash in a DigestInfo when an AlgorithmIdentifier is set, and hands
 * the result to DnieRSAPrivateKey.sign. Verification is delegated to a Signature from another
 * provider. The key's notification, when present, is told about init, each update, start and
 * completion.
 */
package es.gob.ralmetro.jse.provider.asymmetric.rsa;

import app.log.TagLogger;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CryptoHelper.DigestAlgorithm;
import es.gob.ralmetro.jse.provider.DnieProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;

/**
 * The constructor is private, so only the nested subclasses can be created, and each one fixes the
 * algorithm name, the identifier and the digest.
 */
abstract class DnieRSASignatureSpi extends SignatureSpi {

	/**
	 * This is the JCA algorithm name, used only to look up the verifier.
	 */
	private final String algorithm;
	/**
	 * It is null only for None, in which case the buffered bytes go to the card without a
	 * DigestInfo wrapper.
	 */
	private AlgorithmIdentifier algorithmId;
	private DigestAlgorithm digestAlgorithm;

	/**
	 * The sign and verify paths share this buffer, and it holds every updated byte in memory until
	 * sign or verify runs.
	 */
	private final ByteArrayOutputStream buffer;

	/**
	 * It is set only by engineInitSign, and engineSign reads it without a null check, so signing
	 * requires a prior initSign.
	 */
	private DnieRSAPrivateKey key;

	/**
	 * It is set only by engineInitVerify, and engineVerify rejects a null value.
	 */
	private Signature verifier;

	private static TagLogger LOG  = new TagLogger("DnieRSASignatureSpi");

	private DnieRSASignatureSpi(final String signatureAlgorithm, final AlgorithmIdentifier algorithmIdentifier, final DigestAlgorithm digestAlgorithm) {

		this.verifier = null;
		this.key = null;
		this.algorithm = signatureAlgorithm;
		this.algorithmId = algorithmIdentifier;
		this.digestAlgorithm = digestAlgorithm;
		this.buffer = new ByteArrayOutputStream();
	}

	@Override
	protected Object engineGetParameter(final String param) {
		throw new InvalidParameterException("Parametro no soportado"); //$NON-NLS-1$
	}

	@Override
	protected void engineInitSign(final PrivateKey pk) throws InvalidKeyException {
		if (pk == null) {
			throw new InvalidKeyException("La clave proporcionada es nula"); //$NON-NLS-1$
		}
		if (!(pk instanceof DnieRSAPrivateKey)) {
			throw new InvalidKeyException(
				"La clave proporcionada no es de un DNIeMrtd: " + pk.getClass().getName() //$NON-NLS-1$
			);
		}
		this.key = (DnieRSAPrivateKey) pk;
		// This drops bytes left over from an earlier operation that never reached sign or verify.
		this.buffer.reset();

		if (null != this.key.notification){
			this.key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_INIT, null);
		}
	}

	@Override
	protected void engineInitVerify(final PublicKey pubKey) throws InvalidKeyException {

		this.buffer.reset();
		try {
			// This returns the highest-priority provider for the name. That can be DnieProvider,
			// whose engine cannot verify in software.
			this.verifier = Signature.getInstance(this.algorithm);
			// Si el proveedor elegido es el del DNIe, se verifica con BC
			try {
				if ( this.verifier.getProvider() instanceof DnieProvider  ) {
					// Using BC stops verification from being routed back into an instance of this
					// class.
					this.verifier = Signature.getInstance(this.algorithm, "BC"); //$NON-NLS-1$
				}
			} catch (final NoSuchProviderException e) {
				// Both lookup failures are rethrown unchecked, so they escape initVerify as
				// IllegalStateException rather than InvalidKeyException.
				throw new IllegalStateException("No esta instalado el proveedor BC", e); //$NON-NLS-1$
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
		throw new InvalidParameterException("Parametro no soportado"); //$NON-NLS-1$
	}

	@Override
	protected byte[] engineSign() throws SignatureException {

		// Notifica la activacion de la operacion de firma
		if (null != this.key.notification){
			this.key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_START, null);
		}

		try {

			// Everything passed to update since init or the last signature. The buffer is reset by
			// both init methods, here and after each verification.
			byte[] dataToSign = this.buffer.toByteArray();
			this.buffer.reset();

			// Preparamos el hash
			switch(this.digestAlgorithm) {
				// With no digest, the buffered bytes pass through unchanged.
				case NONE:
					break;
					//SHA1, SHA256, SHA384, SHA512

				case SHA1:
					// Each case builds a fresh digest, so no digest state carries over between
					// signatures; SHA-256, for example, turns any input into 32 bytes.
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

			byte[] bytesToSendToCard;
			if (this.algorithmId != null) {
				// This DER-encodes SEQUENCE { AlgorithmIdentifier, OCTET STRING hash } as in
				// PKCS#1 v1.5; a SHA-256 hash of 32 bytes becomes 51 bytes.
				final DigestInfo digestInfo = new DigestInfo(this.algorithmId, dataToSign);
				bytesToSendToCard = digestInfo.getEncoded();
			} else {
				bytesToSendToCard = dataToSign;
			}

			// The card applies the private key operation to the prepared bytes.
			final byte[] signature = key.sign(bytesToSendToCard);

			// Notifica la finalizacion de la operacion de firma
			if (null != key.notification){
				// DONE is sent only when signing succeeds; on an exception, the notification stops
				// at START.
				key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_DONE, null);
			}

			return signature;
		} catch (final IOException e) {
			// The IOException can come from DigestInfo.getEncoded.
			throw new SignatureException(e);
		}
	}

	@Override
	protected void engineUpdate(final byte b) {

		// The key stays set after a sign init, because initVerify does not clear it, so later
		// verify updates also notify; before any sign init, updates notify nothing.
		if (null != key && null != key.notification){
			key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE, null);
		}
		this.buffer.write(b);
	}

	@Override
	protected void engineUpdate(final byte[] b, final int off, final int len) {

		if (null != key && null != key.notification){
			key.notification.doNotify(SignatureNotification.sign_callback_notify.SIGNATURE_UPDATE, null);
		}
		this.buffer.write(b, off, len);
	}

	@Override
	protected boolean engineVerify(final byte[] sigBytes) throws SignatureException {

		if (this.verifier == null) {
			throw new SignatureException("La verificacion no esta inicializada"); //$NON-NLS-1$
		}
		// The whole buffered message reaches the verifier in one call, at verify time.
		this.verifier.update(this.buffer.toByteArray());
		this.buffer.reset();
		return this.verifier.verify(sigBytes);
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class None extends DnieRSASignatureSpi  {
		/** Constructor. */
		public None() {
			// A null identifier and no digest mean the caller's bytes are sent to the card exactly
			// as given.
			super("NONEwithRSA", null, DigestAlgorithm.NONE); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class Sha1 extends DnieRSASignatureSpi {
		/** Constructor de la clase. */
		public Sha1() {
			// This is the SHA-1 identifier with explicit NULL parameters, as PKCS#1 DigestInfo
			// encodes it.
			super("SHA1withRSA", new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), DigestAlgorithm.SHA1); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
	public final static class Sha256 extends DnieRSASignatureSpi {
		/** Constructor de la clase. */
		public Sha256() {
			// The NIST SHA-256 identifier goes into the DigestInfo prefix.
			super("SHA256withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256, DERNull.INSTANCE), DigestAlgorithm.SHA256); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
    public final static class Sha384 extends DnieRSASignatureSpi {
    	/** Constructor de la clase. */
    	public Sha384() {
			// The NIST SHA-384 identifier goes into the DigestInfo prefix.
			super("SHA384withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha384, DERNull.INSTANCE), DigestAlgorithm.SHA384); //$NON-NLS-1$
		}
	}

	/** Clase para conocer el proveedor por el que se ha pedido el algoritmo. */
    public final static class Sha512 extends DnieRSASignatureSpi {
    	/** Constructor de la clase. */
    	public Sha512() {
        	// The NIST SHA-512 identifier goes into the DigestInfo prefix.
        	super("SHA512withRSA", new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha512, DERNull.INSTANCE), DigestAlgorithm.SHA512); //$NON-NLS-1$
		}
	}
}
