package es.gob.ralmetro.card.dnie;

import de.lormevex.androsmex.command.InternalAuthenticateCommand;
import de.lormevex.androsmex.command.MseSetDstCommand;
import de.lormevex.androsmex.command.MseSetDstCommand.DstMode;
import de.lormevex.androsmex.command.PsoCommand;
import de.lormevex.androsmex.command.PsoCommand.PsoMode;
import de.lormevex.androsmex.command.VerifyCommand;
import de.lormevex.androsmex.command.VerifyCommand.VerifyMode;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;
import de.lormevex.androsmex.mrtd.DG7;
import de.lormevex.androsmex.mrtd.EF_COM;

import es.gob.ralmetro.CardContext;
import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduException;
import es.gob.ralmetro.apdu.connection.secure.ApduCardException;
import es.gob.ralmetro.asn1.der.pkcs15.CdfData;
import es.gob.ralmetro.asn1.der.pkcs15.PrkdfData;
import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.CardSetupException;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.auth.TerminalAuthentication;
import es.gob.ralmetro.card.auth.TerminalAuthentication.KeyRole;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdReader;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdReader.MrtdFileId;
import es.gob.ralmetro.card.filesystem.FileNotFoundCardException;
import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.crypto.SignatureVerifier;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * DNIe: la tarjeta accedida por NFC con PACE ya establecido en la conexi&oacute;n.
 * <p>Ficheros (rutas desde el MF, SELECT 00 A4 08 00 con la ruta sin 3F00 y Le 00; la
 * respuesta FCI/FCP da el tama&ntilde;o en la etiqueta 80):</p>
 * <ul>
 * <li>2F03: identificaci&oacute;n de la tarjeta (la TC-FNMT lleva la marca "FNMT").</li>
 * <li>5015/6004: CDF y 5015/6001: PrKDF de PKCS#15; los certificados, en las rutas del CDF.
 * La etiqueta del CDF es el alias ("CertAutenticacion", "CertFirmaDigital"); un certificado sin
 * clave en el PrKDF es de CA y completa las cadenas.</li>
 * <li>6020: certificado X.509 de la CA de componentes (lo verifica
 * {@link CardConstants#COMPONENT_CA_PUBLIC_KEY}); 601F: certificado de componente de la tarjeta,
 * emitido por esa CA.</li>
 * </ul>
 * <p>Firma ({@link #sign(byte[], CardSession)}), dentro del canal PACE:</p>
 * <ol>
 * <li>Se verifica en software la CA de componentes y el certificado de componente.</li>
 * <li>Autenticaci&oacute;n interna: INTERNAL AUTHENTICATE con RND.IFD (8) || referencia del
 * terminal, Le 00; la tarjeta firma esos datos (SHA256withRSA) con su clave de componente.</li>
 * <li>{@link #verifyAccess(KeyRole)}: MSE:SET DST (81 B6, 83 referencia) y PSO VERIFY
 * CERTIFICATE (00 2A 00 AE) de la cadena del terminal; la tarjeta guarda cada clave verificada
 * con su SubjectKeyIdentifier como referencia.</li>
 * <li>Autenticaci&oacute;n del terminal ({@link TerminalAuthentication}) con la clave de
 * {@link #getRsaKey(KeyRole)}.</li>
 * <li>Di&aacute;logo de PIN y VERIFY (00 20 00 80, PIN en ASCII); con 63Cx se vuelve a pedir
 * mostrando los reintentos; 63C0/6983 termina con AuthenticationModeLockedException.</li>
 * <li>Di&aacute;logo de confirmaci&oacute;n, MSE:SET DST (41 B6, 84 referencia de la clave) y
 * PSO COMPUTE DIGITAL SIGNATURE (00 2A 9E 9A, Le 00): RSA PKCS#1 v1.5 sobre el DigestInfo
 * recibido; EC devuelve r || s.</li>
 * </ol>
 */
public class BaseCard implements MrtdCard {

	/** Fichero de identificaci&oacute;n de la tarjeta. */
	protected static final CardPath ID_FILE_PATH = new CardPath("3F002F03"); //$NON-NLS-1$

	/** CDF de PKCS#15. */
	protected static final CardPath CDF_PATH = new CardPath("3F0050156004"); //$NON-NLS-1$

	/** PrKDF de PKCS#15. */
	protected static final CardPath PRKDF_PATH = new CardPath("3F0050156001"); //$NON-NLS-1$

	/** Certificado de la CA intermedia de componentes. */
	protected static final CardPath COMPONENT_CA_CERT_PATH = new CardPath("3F006020"); //$NON-NLS-1$

	/** Certificado de componente de la tarjeta. */
	protected static final CardPath ICC_CERT_PATH = new CardPath("3F00601F"); //$NON-NLS-1$

	/** DF de los ficheros de certificado (5015/60xx). */
	private static final byte[] CERT_DF = { 0x3F, 0x00, 0x50, 0x15 };

	/** Fichero (60xx) del certificado de firma. */
	private static final byte SIGN_CERT_ID = (byte) 0x81;

	/** Bytes por READ BINARY: la respuesta protegida cabe en una APDU corta. */
	private static final int CHUNK = 0xDF;

	/** Pregunta de confirmaci&oacute;n de la firma. */
	private static final String CONFIRM_MESSAGE = "\u00bfDesea realizar la firma electr\u00f3nica con su DNIe?"; //$NON-NLS-1$

	private static final SecureRandom RANDOM = new SecureRandom();

	/** Conexi&oacute;n con la tarjeta (PACE establecido). */
	protected final ApduConnection connection;

	/** Entorno del proveedor (di&aacute;logos y verificaci&oacute;n de certificados). */
	protected final CardContext cardContext;

	/** Receptor de los avisos de firma (puede ser null). */
	protected final SignatureNotification notification;

	/** Certificado de la CA de componentes, una vez verificado. */
	protected X509Certificate componentCaCert = null;

	private final MrtdReader mrtd;

	/** Certificados por alias (etiqueta del CDF). */
	private final Map<String, X509Certificate> certificates = new LinkedHashMap<String, X509Certificate>();

	/** Identificador (iD) de cada alias. */
	private final Map<String, String> identifiers = new HashMap<String, String>();

	/** Claves por alias. */
	private final Map<String, CardSession> keys = new LinkedHashMap<String, CardSession>();

	/** Rol con el que el terminal se ha autenticado, o null. */
	private KeyRole authenticatedRole = null;

	/**
	 * Solo guarda los datos: la lectura de la tarjeta la hace {@link #init()}.
	 * @param conn Conexi&oacute;n con PACE establecido.
	 * @param context Entorno del proveedor.
	 * @param notification Receptor de los avisos de firma (puede ser null).
	 * @throws CardSetupException Si no hay conexi&oacute;n.
	 */
	public BaseCard(final ApduConnection conn, final CardContext context, final SignatureNotification notification)
			throws CardSetupException {
		if (conn == null) {
			throw new CardSetupException("No hay conexion con la tarjeta", null, null); //$NON-NLS-1$
		}
		this.connection = conn;
		this.cardContext = context;
		this.notification = notification;
		this.mrtd = new MrtdReader(conn);
	}

	/**
	 * Lee el CDF, los certificados y el PrKDF.
	 * @throws IOException Si falla la lectura.
	 */
	public void init() throws IOException {
		final CdfData cdf = new CdfData();
		cdf.setDerValue(readFile(CDF_PATH));
		for (int i = 0; i < cdf.getCertificateCount(); i++) {
			cdf.setCertificateData(i, readFile(new CardPath(cdf.getCertificatePath(i))));
		}
		loadCdf(cdf, true);
		loadPrivateKeys();
	}

	/**
	 * Carga los certificados del CDF (con sus datos ya le&iacute;dos).
	 * @param c CDF.
	 * @param forceReloadCdf No se usa: siempre se recarga.
	 */
	protected void loadCdf(final CdfData c, final boolean forceReloadCdf) {
		this.certificates.clear();
		this.identifiers.clear();
		for (int i = 0; i < c.getCertificateCount(); i++) {
			final X509Cert cert;
			try {
				cert = new X509Cert(c.getCertificateData(i), c.getCertificateType(i), c.getCertificateLabel(i), true);
			}
			catch (final CertificateException e) {
				throw new IllegalStateException("No se ha podido cargar el CDF de la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
			}
			this.certificates.put(cert.getLabel(), cert);
			this.identifiers.put(cert.getLabel(), c.getCertificateIdentifier(i));
		}
	}

	/**
	 * Enlaza las claves del PrKDF con los certificados por su identificador. Debe ir despu&eacute;s
	 * de {@link #loadCdf(CdfData, boolean)}; una clave sin certificado no se usa.
	 */
	protected void loadPrivateKeys() {
		final PrkdfData prkdf = new PrkdfData();
		try {
			prkdf.setDerValue(readFile(PRKDF_PATH));
		}
		catch (final IOException e) {
			throw new IllegalStateException("No se ha podido cargar el PrKDF de la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
		this.keys.clear();
		for (int i = 0; i < prkdf.getKeyCount(); i++) {
			for (final Map.Entry<String, String> e : this.identifiers.entrySet()) {
				if (e.getValue() != null && e.getValue().equals(prkdf.getKeyIdentifier(i))) {
					this.keys.put(e.getKey(), new CardSession(this, prkdf.getKeyReference(i), prkdf.getKeyIdentifier(i),
							new CardPath(prkdf.getKeyPath(i)), prkdf.getKeyName(i), this.notification));
				}
			}
		}
	}

	/** @return Alias de los certificados con clave privada. */
	public String[] getAliases() {
		return this.keys.keySet().toArray(new String[this.keys.size()]);
	}

	/** @return Certificado del alias, o null. */
	public X509Certificate getCertificate(final String alias) {
		return this.certificates.get(alias);
	}

	/**
	 * @return Certificados sin clave privada (de CA).
	 * @throws CryptoCardException No se produce en el DNIe.
	 */
	public X509Certificate[] getCertificates() throws CryptoCardException {
		final List<X509Certificate> l = new ArrayList<X509Certificate>();
		for (final Map.Entry<String, X509Certificate> e : this.certificates.entrySet()) {
			if (!this.keys.containsKey(e.getKey())) {
				l.add(e.getValue());
			}
		}
		return l.toArray(new X509Certificate[l.size()]);
	}

	/** @return Clave privada del alias, o null. */
	public CardSession getPrivateKey(final String alias) {
		return this.keys.get(alias);
	}

	/** @return ATR de la tarjeta. */
	public byte[] getAtr() {
		return CardConstants.ATR.clone();
	}

	/**
	 * Firma con una clave de la tarjeta (pide PIN y confirmaci&oacute;n).
	 * @param data DigestInfo (RSA) o huella ajustada al orden (EC).
	 * @param session Clave.
	 * @return Firma que devuelve la tarjeta.
	 * @throws CryptoCardException Si falla la firma.
	 */
	public byte[] sign(final byte[] data, final CardSession session) throws CryptoCardException {
		openSecureChannel(KeyRole.PIN, false);
		return performSign(data, session, false, false);
	}

	/**
	 * Autentica tarjeta y terminal para el rol (si no se hab&iacute;a hecho o se fuerza) y, para el
	 * rol PIN, pide y verifica el PIN.
	 * @param role Rol del terminal.
	 * @param force Repite la autenticaci&oacute;n aunque ya estuviera hecha.
	 * @throws CryptoCardException Si falla alguna verificaci&oacute;n.
	 */
	protected void openSecureChannel(final KeyRole role, final boolean force) throws CryptoCardException {
		try {
			if (force || this.authenticatedRole != role) {
				this.authenticatedRole = null;
				verifyIntermediateCa();
				final X509Certificate icc = ((SignatureVerifier) this.cardContext).generateCertificate(readFileData(ICC_CERT_PATH));
				icc.verify(this.componentCaCert.getPublicKey());
				internalAuthenticate(icc.getPublicKey(), role);
				verifyAccess(role);
				TerminalAuthentication.authenticate(this.connection, getKeyReference(role), getRsaKey(role));
				this.authenticatedRole = role;
			}
			if (role == KeyRole.PIN) {
				verifyPin();
			}
		}
		catch (final CryptoCardException e) {
			throw e;
		}
		catch (final IOException | GeneralSecurityException e) {
			throw new CryptoCardException("No se ha podido abrir el canal seguro con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/** La tarjeta prueba que tiene la clave de su certificado de componente. */
	private void internalAuthenticate(final PublicKey iccKey, final KeyRole role) throws IOException {
		final byte[] rnd = new byte[8];
		RANDOM.nextBytes(rnd);
		final byte[] terminalRef = getKeyReference(role);
		final InternalAuthenticateCommand ia = new InternalAuthenticateCommand(rnd, terminalRef) {
			{
				// La respuesta es la firma: Le 00
				this.le = 256;
			}
		};
		ia.transmit(this.connection);
		final byte[] signed = Arrays.copyOf(rnd, rnd.length + terminalRef.length);
		System.arraycopy(terminalRef, 0, signed, rnd.length, terminalRef.length);
		if (ia.getResponse() == null || !(iccKey instanceof RSAPublicKey)
				|| !CryptoHelper.rsaVerify((RSAPublicKey) iccKey, signed, ia.getResponse())) {
			throw new ApduCardException("La autenticacion interna de la tarjeta no es valida"); //$NON-NLS-1$
		}
	}

	/** Pide el PIN hasta que la tarjeta lo acepta, se cancela o se bloquea. */
	private void verifyPin() throws IOException {
		final DialogUIHandler ui = this.cardContext.getDialogUIHandler();
		int tries = -1;
		while (true) {
			final char[] pin = ui.showPasswordDialog(tries);
			if (pin == null || pin.length == 0) {
				throw new CancelledOperationException();
			}
			final byte[] pinBytes = new byte[pin.length];
			for (int i = 0; i < pin.length; i++) {
				pinBytes[i] = (byte) pin[i];
				pin[i] = '\0';
			}
			final VerifyCommand verify = new VerifyCommand(VerifyMode.PIN, true);
			verify.setData(pinBytes);
			try {
				verify.transmit(this.connection);
				return;
			}
			catch (final AuthenticationFailedException e) {
				tries = e.getRemainingTries();
			}
		}
	}

	/**
	 * Confirmaci&oacute;n del usuario y firma con la clave.
	 * @param data Datos a firmar.
	 * @param session Clave.
	 * @param confirmed El usuario ya ha confirmado esta firma.
	 * @param retried No se usa.
	 * @return Firma.
	 * @throws CryptoCardException Si falla la firma.
	 */
	protected byte[] performSign(final byte[] data, final CardSession session, final boolean confirmed, final boolean retried)
			throws CryptoCardException {
		if (!confirmed && this.cardContext.getDialogUIHandler().showConfirmDialog(CONFIRM_MESSAGE) != 0) {
			throw new CancelledOperationException();
		}
		try {
			final MseSetDstCommand mse = new MseSetDstCommand(DstMode.DST_C);
			// setAlgoRef codifica la etiqueta 84: referencia de la clave privada
			mse.setAlgoRef(session.getKeyReference());
			mse.transmit(this.connection);
			final PsoCommand pso = new PsoCommand(PsoMode.Compute_Digital_Signature, false) {
				{
					// La firma vuelve como datos de respuesta: Le 00
					this.le = 256;
				}
			};
			pso.setData(data);
			pso.transmit(this.connection);
			if (pso.getResponse() == null || pso.getResponse().length == 0) {
				throw new CryptoCardException("La tarjeta no ha devuelto la firma"); //$NON-NLS-1$
			}
			return pso.getResponse();
		}
		catch (final CryptoCardException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new CryptoCardException("Error en la firma con la tarjeta: " + e.getMessage(), e); //$NON-NLS-1$
		}
	}

	/**
	 * Verifica en la tarjeta la cadena del terminal para el rol.
	 * @param role Rol del terminal.
	 * @return null.
	 * @throws ApduException Si la tarjeta rechaza alg&uacute;n certificado.
	 */
	public byte[] verifyAccess(final KeyRole role) throws ApduException {
		setVerificationKey(CardConstants.ROOT_CA_PUBLIC_KEY_REF);
		verifyCertificate(CardConstants.TERMINAL_CA_CERT);
		setVerificationKey(CardConstants.TERMINAL_CA_PUBLIC_KEY_REF);
		if (role == KeyRole.PIN) {
			verifyCertificate(CardConstants.PIN_TERMINAL_CERT);
		}
		else if (role == KeyRole.USER) {
			verifyCertificate(CardConstants.USER_TERMINAL_CERT);
		}
		return null;
	}

	/**
	 * Selecciona en la tarjeta la clave p&uacute;blica con la que verificar el siguiente
	 * certificado: MSE:SET DST (81 B6) con 83 referencia.
	 * @param ref Referencia de la clave.
	 * @throws ApduCardException Si la tarjeta no tiene esa clave.
	 */
	protected void setVerificationKey(final byte[] ref) throws ApduCardException {
		try {
			final MseSetDstCommand mse = new MseSetDstCommand(DstMode.DST_V);
			mse.setCertRef(ref);
			mse.transmit(this.connection);
		}
		catch (final IOException e) {
			throw new ApduCardException("No se ha podido seleccionar la clave publica de verificacion", e); //$NON-NLS-1$
		}
	}

	/**
	 * PSO VERIFY CERTIFICATE (00 2A 00 AE) de un certificado X.509 DER.
	 * @param cert Certificado.
	 * @throws ApduCardException Si la tarjeta no lo acepta.
	 */
	protected void verifyCertificate(final byte[] cert) throws ApduCardException {
		try {
			final PsoCommand pso = new PsoCommand(PsoMode.Verify_Certificate, false);
			pso.setData(cert);
			pso.transmit(this.connection);
		}
		catch (final IOException e) {
			throw new ApduCardException("La tarjeta no ha aceptado el certificado", e); //$NON-NLS-1$
		}
	}

	/** @return Referencia en la tarjeta de la clave del terminal del rol. */
	public byte[] getKeyReference(final KeyRole role) {
		if (role == KeyRole.PIN) {
			return CardConstants.PIN_KEY_REFERENCE;
		}
		if (role == KeyRole.USER) {
			return CardConstants.USER_KEY_REFERENCE;
		}
		return null;
	}

	/** @return Clave privada del terminal del rol. */
	public RSAPrivateKey getRsaKey(final KeyRole role) {
		if (role == KeyRole.PIN) {
			return CardConstants.PIN_PRIVATE_KEY;
		}
		if (role == KeyRole.USER) {
			return CardConstants.USER_PRIVATE_KEY;
		}
		return null;
	}

	/**
	 * Lee el certificado de la CA de componentes y lo verifica con
	 * {@link CardConstants#COMPONENT_CA_PUBLIC_KEY}.
	 * @throws IOException Si no se puede leer o no es v&aacute;lido.
	 */
	public void verifyIntermediateCa() throws IOException {
		try {
			final PublicKey pub = KeyFactory.getInstance("RSA").generatePublic( //$NON-NLS-1$
					new X509EncodedKeySpec(CardConstants.COMPONENT_CA_PUBLIC_KEY.getEncoded()));
			final X509Certificate c = ((SignatureVerifier) this.cardContext).generateCertificate(readFileData(COMPONENT_CA_CERT_PATH));
			c.verify(pub);
			this.componentCaCert = c;
		}
		catch (final IOException e) {
			throw e;
		}
		catch (final Exception e) {
			throw new ApduCardException("Error al verificar certificado de la CA intermedia de componentes", e); //$NON-NLS-1$
		}
	}

	/** @return Certificado de firma (fichero 5015/6081). */
	public byte[] readSignatureCertificate() throws ApduException {
		return readCertificate(SIGN_CERT_ID);
	}

	/**
	 * @param id Byte bajo del fichero de certificado 5015/60xx.
	 * @return Certificado DER.
	 * @throws ApduException Si no se puede leer.
	 */
	protected byte[] readCertificate(final byte id) throws ApduException {
		final byte[] p = Arrays.copyOf(CERT_DF, CERT_DF.length + 2);
		p[CERT_DF.length] = 0x60;
		p[CERT_DF.length + 1] = id;
		return readFileData(new CardPath(p));
	}

	/** Selecciona el MF. */
	protected void selectRoot() throws ApduException {
		selectFile(new CardPath("3F00"), this.connection); //$NON-NLS-1$
	}

	/** @return Contenido completo del fichero. */
	protected byte[] readFile(final CardPath path) throws ApduException {
		return readBinary(selectFile(path, this.connection), this.connection);
	}

	/** @return Contenido del fichero hasta el final de su primer objeto TLV (sin relleno). */
	protected byte[] readFileData(final CardPath path) throws ApduException {
		final byte[] f = readFile(path);
		final int len = tlvLength(f);
		return len > 0 && len < f.length ? Arrays.copyOf(f, len) : f;
	}

	/**
	 * Selecciona un fichero por su ruta desde el MF.
	 * @param path Ruta.
	 * @param conn Conexi&oacute;n.
	 * @return Tama&ntilde;o del fichero seg&uacute;n la FCI/FCP (etiqueta 80 u 81), o -1.
	 * @throws FileNotFoundCardException Si no existe (6A82).
	 * @throws ApduException Si falla la selecci&oacute;n.
	 */
	public static int selectFile(final CardPath path, final ApduConnection conn) throws ApduException {
		final byte[] p = path.toByteArray();
		final CommandAPDU c;
		if (p[0] == 0x3F && p[1] == 0x00) {
			c = p.length == 2
					? new CommandAPDU(0x00, 0xA4, 0x00, 0x00, p, 256)
					: new CommandAPDU(0x00, 0xA4, 0x08, 0x00, Arrays.copyOfRange(p, 2, p.length), 256);
		}
		else {
			c = new CommandAPDU(0x00, 0xA4, 0x08, 0x00, p, 256);
		}
		final ResponseAPDU r = transmit(conn, c);
		if (r.getSW() == 0x6A82) {
			throw new FileNotFoundCardException(path);
		}
		if (r.getSW() != 0x9000) {
			throw new ApduCardException("Error al seleccionar " + path + ": SW " + Integer.toHexString(r.getSW()).toUpperCase()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return fileSize(r.getData());
	}

	/**
	 * Lee el fichero seleccionado desde el principio.
	 * @param length Bytes a leer, o negativo para leer hasta el final.
	 * @param conn Conexi&oacute;n.
	 * @return Datos le&iacute;dos (menos si el fichero acaba antes).
	 * @throws ApduException Si falla la lectura.
	 */
	public static byte[] readBinary(final int length, final ApduConnection conn) throws ApduException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		int off = 0;
		while (length < 0 || off < length) {
			if (off > 0x7FFF) {
				throw new ApduCardException("Fichero demasiado grande para READ BINARY"); //$NON-NLS-1$
			}
			final int n = length < 0 ? CHUNK : Math.min(CHUNK, length - off);
			final ResponseAPDU r = transmit(conn, new CommandAPDU(0x00, 0xB0, off >> 8, off & 0xFF, n));
			final int sw = r.getSW();
			if (sw == 0x6B00 && off > 0) {
				// Fin del fichero en un limite de bloque
				break;
			}
			if (sw != 0x9000 && sw != 0x6282) {
				throw new ApduCardException("Error al leer el fichero: SW " + Integer.toHexString(sw).toUpperCase()); //$NON-NLS-1$
			}
			final byte[] d = r.getData();
			out.write(d, 0, d.length);
			off += d.length;
			if (d.length < n || sw == 0x6282) {
				break;
			}
		}
		return out.toByteArray();
	}

	/**
	 * @param data Datos que empiezan por un objeto TLV (BER).
	 * @return Longitud total de ese objeto (cabecera incluida), o -1 si la cabecera no es v&aacute;lida.
	 */
	public static int tlvLength(final byte[] data) {
		if (data == null || data.length < 2) {
			return -1;
		}
		int i = 1;
		if ((data[0] & 0x1F) == 0x1F) {
			while (i < data.length && (data[i] & 0x80) != 0) {
				i++;
			}
			i++;
		}
		if (i >= data.length) {
			return -1;
		}
		final int first = data[i++] & 0xFF;
		if (first < 0x80) {
			return i + first;
		}
		final int n = first & 0x7F;
		if (n == 0 || n > 3 || i + n > data.length) {
			return -1;
		}
		int len = 0;
		for (int k = 0; k < n; k++) {
			len = len << 8 | data[i++] & 0xFF;
		}
		return i + len;
	}

	/** Tama&ntilde;o del fichero en la FCP/FCI (62 u 6F, etiqueta 80 u 81). */
	private static int fileSize(final byte[] fci) {
		if (fci.length < 2 || fci[0] != 0x62 && fci[0] != 0x6F) {
			return -1;
		}
		int i = (fci[1] & 0xFF) == 0x81 ? 3 : 2;
		while (i + 1 < fci.length) {
			final int tag = fci[i] & 0xFF;
			final int len = fci[i + 1] & 0xFF;
			if ((tag == 0x80 || tag == 0x81) && len > 0 && len <= 4 && i + 2 + len <= fci.length) {
				int size = 0;
				for (int k = 0; k < len; k++) {
					size = size << 8 | fci[i + 2 + k] & 0xFF;
				}
				return size;
			}
			i += 2 + len;
		}
		return -1;
	}

	/** Env&iacute;a una APDU; los fallos de transporte conservan su mensaje ("Tag was lost."). */
	private static ResponseAPDU transmit(final ApduConnection conn, final CommandAPDU c) throws ApduException {
		try {
			return conn.transmit(c);
		}
		catch (final ApduException e) {
			throw e;
		}
		catch (final IOException e) {
			throw new ApduException(e.getMessage(), e);
		}
	}

	@Override
	public DG1_Dnie getDataGroup1() throws CryptoCardException {
		return (DG1_Dnie) readDataGroup(MrtdFileId.PASSPORT_DG_01);
	}

	@Override
	public DG2 getDataGroup2() throws CryptoCardException {
		return (DG2) readDataGroup(MrtdFileId.PASSPORT_DG_02);
	}

	@Override
	public DG7 getDataGroup7() throws CryptoCardException {
		return (DG7) readDataGroup(MrtdFileId.PASSPORT_DG_07);
	}

	@Override
	public DG11 getDataGroup11() throws CryptoCardException {
		return (DG11) readDataGroup(MrtdFileId.PASSPORT_DG_11);
	}

	@Override
	public DG13 getDataGroup13() throws CryptoCardException {
		return (DG13) readDataGroup(MrtdFileId.PASSPORT_DG_13);
	}

	@Override
	public EF_COM getEFCOM() throws CryptoCardException {
		return (EF_COM) readDataGroup(MrtdFileId.PASSPORT_EF_COM);
	}

	private Object readDataGroup(final MrtdFileId id) throws CryptoCardException {
		try {
			return this.mrtd.readDataGroup(id);
		}
		catch (final IllegalStateException e) {
			throw new CryptoCardException(e.getMessage(), e);
		}
	}
}
