/*
 * Models a card reached over an APDU connection: it extends BaseCard for file access and signing,
 * and serves MRTD data groups through an MrtdReader. The constructor sets the shared test-mode
 * flag, checks a marker in identification file 2F03, creates the MRTD reader and only then calls
 * init(). loadCdf fills two maps from the certificate directory, and loadPrivateKeys later
 * attaches a CardSession to each entry whose identifier the PrKDF also lists. The alias and key
 * lookups go through those maps. The static testMode flag picks TestCardConstants or CardConstants
 * for every key, certificate and ATR lookup.
 */
package es.gob.ralmetro.card.tcfnmt;

import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;
import de.lormevex.androsmex.mrtd.DG7;
import de.lormevex.androsmex.mrtd.EF_COM;

import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.CardContext;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.ApduException;
import es.gob.ralmetro.apdu.connection.secure.ApduCardException;
import es.gob.ralmetro.asn1.der.pkcs15.CdfData;
import es.gob.ralmetro.asn1.der.pkcs15.PrkdfData;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.auth.TerminalAuthentication.KeyRole;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdReader;
import es.gob.ralmetro.card.CardSetupException;
import es.gob.ralmetro.card.CardPath;
import es.gob.ralmetro.card.dnie.BaseCard;
import es.gob.ralmetro.card.dnie.CardConstants;
import es.gob.ralmetro.card.dnie.TestCardConstants;
import es.gob.ralmetro.card.dnie.X509Cert;
import es.gob.ralmetro.card.session.CardSession;
import es.gob.ralmetro.card.filesystem.FileNotFoundCardException;
import es.gob.ralmetro.crypto.SignatureVerifier;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bouncycastle.util.encoders.Hex;

/** Tarjeta TC-FNMT. */
public class TcFnmtCard extends BaseCard implements MrtdCard {

	/**
	 * Static, so it is shared by every instance; each constructor overwrites it from the system
	 * property, and the instance built last decides for all of them.
	 */
	static private boolean testMode;

	/**
	 * Stays null until the constructor has passed the card-type check, and every data-group getter
	 * reads through it.
	 */
	private MrtdReader mrtd = null;

	/**
	 * Keyed by the certificate identifier from the CDF; each entry holds the certificate and, once
	 * loadPrivateKeys has matched it, a CardSession.
	 */
	private Map<String, CardEntry> entries = new HashMap<String, CardEntry>();
	/**
	 * Maps the alias taken from the CN to the certificate identifier. If two certificates give the
	 * same alias, the later one replaces the earlier mapping.
	 */
	private Map<String, String> alias2serial = new HashMap<String, String>();

	/**
	 * The field ek stays null unless loadPrivateKeys finds a PrKDF key with the same identifier,
	 * and the alias and key lookups test that null.
	 */
	class CardEntry {
		CardSession ek = null;
		X509Certificate c;
		CardEntry(final CardPath kp, final X509Certificate xc, final String alias) {
			this.c = xc;
		}
	}

	/**
	 * Throws IOException with "2F03" in its message when the marker is absent, and the constructor
	 * matches that substring. It is thrown after the try so the generic catch cannot turn it into
	 * an IllegalStateException. A missing file or any other failure gives IllegalStateException
	 * instead, which the constructor logs and reports as a CardSetupException.
	 */
	private void checkCardType() throws IOException {
		String errorMsg = null;
		try {
			// The root is selected first so that ID_FILE_PATH is selected starting from the root.
			selectRoot();

			// Se comprueba la marca de la tarjeta en el fichero de identificacion 2F03
			if (!Hex.toHexString(
							readBinary(
									selectFile(ID_FILE_PATH, connection),
							connection)
				).toUpperCase().contains("464E4D54")) {
				// The message starts with "2F03", which is the substring the constructor checks
				// for.
				errorMsg = "2F03 Tarjeta TC-FNMT no encontrada: tipo DNIe"; //$NON-NLS-1$
			}
		}
		catch (final FileNotFoundCardException ex) {
			// No se ha encontrado el fichero 2F03
			throw new IllegalStateException("No se ha encontrado el fichero de identificación 2F03."); //$NON-NLS-1$
		}
		catch (final Exception e) {
			// The message is null-checked before the case-insensitive "tag was lost" match, so an
			// exception without a message falls through to the generic text.
			if (e.getMessage() != null && e.getMessage().toLowerCase().contains("tag was lost"))  { //$NON-NLS-1$
				errorMsg = "Se ha perdido la conexión con la tcfnmt."; //$NON-NLS-1$
			}
			else {
				errorMsg = "No se ha podido comprobar el tipo de tarjeta: " + e.getMessage(); //$NON-NLS-1$
			}
			throw new IllegalStateException(errorMsg, e);
		}

		if (errorMsg != null) {
			throw new IOException(errorMsg);
		}
	}



	@Override
	protected void loadCdf(final CdfData c, final boolean forceReloadCdf) {
		// primero necesitamos borrar
		this.entries.clear();
		// Both maps are cleared on every call, whatever forceReloadCdf holds, so a reload cannot
		// leave stale aliases pointing at removed identifiers.
		this.alias2serial.clear();

		final int nofCerts= c.getCertificateCount();
		for (int i=0; i<nofCerts; i++) {
			try {
				final X509Cert cert = new X509Cert(c.getCertificateData(i), c.getCertificateType(i), c.getCertificateLabel(i), true);
				// The alias starts as the whole subject DN and keeps that value when the DN has no
				// CN.
				String alias = cert.getSubjectDN().toString();
				// El alias es el CN del DN del certificado
				if (alias.contains("CN=\"")) { //$NON-NLS-1$
					// Quoted form: for CN="ABC",O=X the value p1 points just past the opening
					// quote and p2 at the closing one, giving ABC. A missing closing quote takes
					// the rest of the string.
					final int p1 = alias.indexOf("CN=\"") + 4; //$NON-NLS-1$
					final int p2 = alias.indexOf("\"", p1); //$NON-NLS-1$
					alias = alias.substring(
							p1,
							p2 < 0 ? alias.length() : p2);
				}
				else {
					// CN= sin comillas
					if (alias.contains("CN=")) { //$NON-NLS-1$
						// Unquoted form: for CN=ABC,O=X the text runs up to the next comma, giving
						// ABC. With no comma after it, the text runs to the end of the DN.
						final int p1 = alias.indexOf("CN=") + 3; //$NON-NLS-1$
						final int p2 = alias.indexOf(",", p1); //$NON-NLS-1$
						alias = alias.substring(
								p1,
								p2 < 0 ? alias.length() : p2);
					}
				}

				// The same identifier is the value in alias2serial and the key in entries, which
				// is what lets the alias lookups reach the entry.
				this.alias2serial.put(alias, c.getCertificateIdentifier(i));
				this.entries.put(c.getCertificateIdentifier(i), new CardEntry(
						 new CardPath(c.getCertificatePath(i)),
						 cert, alias));

			} catch (final Exception ex) {
				// A failure whose message contains "null object reference" skips only that
				// certificate. Any other failure stops the whole load.
				if (!ex.getMessage().contains("null object reference")) {
					throw new IllegalStateException("No se ha podido cargar el CDF de la tarjeta: " + ex.getMessage());
				}
			}
		}
	}

	/**
	 * Each step depends on the one before: select the root CA key, verify the terminal CA
	 * certificate against it, select that CA's key, then verify the terminal certificate for the
	 * role. A role other than PIN or USER skips the last step, and the method returns null in
	 * every case.
	 */
	@Override
	public byte[] verifyAccess(final KeyRole role) throws ApduException {
		// 1.- Verificacion de la cadena de CA de Terminal
		try {
			// Seleccionamos la clave publica de la CA raiz
			try {
				if (testMode) {
					setVerificationKey(TestCardConstants.ROOT_CA_PUBLIC_KEY_REF);
				}
				else {
					setVerificationKey(CardConstants.ROOT_CA_PUBLIC_KEY_REF);
				}
			} catch (final ApduCardException ex) {
				throw new ApduCardException(
					"Error al seleccionar para verificacion la clave publica de la CA raiz de los certificados verificables por la tarjeta", ex //$NON-NLS-1$
				);
			}

			// Ahora verificamos el certificado de CA de Terminal
			try {
				if (testMode) {
					verifyCertificate(TestCardConstants.TERMINAL_CA_CERT);
				}
				else {
					verifyCertificate(CardConstants.TERMINAL_CA_CERT);
				}
			}
			catch (final ApduCardException ex) {
				throw new ApduCardException(
					"Error en la verificacion del certificado de la CA intermedia de Terminal", ex //$NON-NLS-1$
				);
			}


			// Ahora toca establecer la clave publica de la
			// CA intermedia de terminal.
			try {
				if (testMode) {
					setVerificationKey(TestCardConstants.TERMINAL_CA_PUBLIC_KEY_REF);
				}
				else {
					setVerificationKey(CardConstants.TERMINAL_CA_PUBLIC_KEY_REF);
				}
			} catch (final ApduCardException ex) {
				throw new ApduCardException(
					"Error al establecer la clave publica del certificado de CA intermedia de Terminal para su verificacion en tarjeta", ex //$NON-NLS-1$
				);
			}
		} catch (final IOException e) {
			// Only the message is kept when an IOException from the CA chain steps becomes an
			// ApduException.
			throw new ApduException(e.getMessage());
		}


		// 2.- Verificamos el certificado de Terminal
		try {
			if (role == KeyRole.PIN) {
				if (testMode) {
					verifyCertificate(TestCardConstants.PIN_TERMINAL_CERT);
				}
				else {
					verifyCertificate(CardConstants.PIN_TERMINAL_CERT);
				}
			}
			else if (role == KeyRole.USER) {
				if (testMode) {
					verifyCertificate(TestCardConstants.USER_TERMINAL_CERT);
				}
				else {
					verifyCertificate(CardConstants.USER_TERMINAL_CERT);
				}
			}
		}
		catch (final ApduCardException ex) {
			throw new ApduCardException(
				"Error en la verificacion del certificado de Terminal", ex //$NON-NLS-1$
			);
		}

		return null;
	}

	public TcFnmtCard(final ApduConnection conn, final CardContext fact, final SignatureNotification reader)
	        throws CardSetupException {
		super(conn, fact, reader);
		try {
			// The flag must be set before checkCardType and init, because the constant lookups
			// they lead to read it.
			TcFnmtCard.testMode = Boolean.getBoolean("es.gob.ralmetro.TcFnmt.test"); //$NON-NLS-1$
			checkCardType();
			// The MRTD reader is only created once the marker check has passed, so on a card
			// without the marker the data-group getters never get a reader.
			this.mrtd = new MrtdReader(conn);
			init();
		} catch (final IOException ex) {
			// An IOException without "2F03", and any IllegalStateException, ends construction
			// with its own message, so the card is not taken for a TC-FNMT one.
			if (ex.getMessage().contains("2F03")) { //$NON-NLS-1$
				final String errorMsg = "TC-FNMT"; //$NON-NLS-1$
				// The 2F03 case is reported with the short message "TC-FNMT" and no cause
				// attached.
				throw new CardSetupException(errorMsg, null, null);
			}
			throw new CardSetupException(ex.getMessage(), ex, null);
		} catch (final IllegalStateException ex) {
			// Logged as a warning before being wrapped, which covers the missing file, lost
			// connection and load failures thrown as IllegalStateException.
			Logger.getLogger("es.gob.ralmetro").warning(ex.getMessage()); //$NON-NLS-1$
			throw new CardSetupException(ex.getMessage(), ex, null);
		}
	}

	@Override
	public byte[] readSignatureCertificate() throws ApduException {
        return readCertificate((byte) 0x90);
    }



	@Override
	public String[] getAliases() {
		// Returns null rather than an empty array when no certificate was loaded.
		if (this.alias2serial.isEmpty()) {
			return null;
		}
		final List<String> l = new ArrayList<String>();
		for (final java.util.Map.Entry<String, String> me : this.alias2serial.entrySet()) {
			// Only aliases whose entry received a CardSession are listed, so certificates without
			// a private key are left out.
			if (this.entries.get(me.getValue()).ek != null) {
				l.add(me.getKey());
			}
		}
		return l.toArray(new String[l.size()]);
	}

    @Override
    public byte[] getAtr() {
        return testMode ? TestCardConstants.ATR : CardConstants.ATR;
    }

    @Override
    public DG1_Dnie getDataGroup1() {
        // Each data-group getter casts what readDataGroup returns to the type that matches the
        // requested file id.
        return (DG1_Dnie)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_DG_01);
    }

    @Override
    public DG11 getDataGroup11() {
        return (DG11)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_DG_11);
    }

    @Override
    public DG13 getDataGroup13() {
        return (DG13)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_DG_13);
    }

    @Override
    public DG2 getDataGroup2() {
        return (DG2)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_DG_02);
    }

    @Override
    public DG7 getDataGroup7() {
        return (DG7)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_DG_07);
    }

    @Override
    public EF_COM getEFCOM() {
        return (EF_COM)this.mrtd.readDataGroup(MrtdReader.MrtdFileId.PASSPORT_EF_COM);
    }

    @Override
    public CardSession getPrivateKey(final String alias) {
        // Returns null when nothing is loaded, when the alias is unknown, or when the entry has no
        // key, so callers can't tell these cases apart.
        if (this.entries.isEmpty()) {
            return null;
        }
        if (this.alias2serial.containsKey(alias)) {
            return this.entries.get(this.alias2serial.get(alias)).ek;
        }
        return null;
    }


	/**
	 * Must run after loadCdf: keys are linked to CDF entries by identifier. A key with no matching
	 * certificate is skipped.
	 */
	@Override
	protected void loadPrivateKeys() {
		final PrkdfData result = new PrkdfData();

		try {
			// If the PrKDF can't be read, loading stops with an IllegalStateException.
			result.setDerValue(readFile(PRKDF_PATH));
		} catch (final Exception ex) {
			throw new IllegalStateException("No se ha podido cargar el PrKDF de la tarjeta: " + ex.getMessage());
		}

		try {
			for (int i=0; i<result.getKeyCount(); i++) {
				// A PrKDF key whose identifier has no CDF entry is ignored.
				if (this.entries.containsKey(result.getKeyIdentifier(i))) {
					// The session keeps this card, the key identifier, the key path and name, and
					// the notification object for signing.
					this.entries.get(result.getKeyIdentifier(i)).ek = new CardSession(this, null, result.getKeyIdentifier(i),new CardPath(result.getKeyPath(i)), result.getKeyName(i), notification);
				}
			}
		} catch (final Exception ex) {
			// Here too, a "null object reference" failure ends the loop quietly, leaving the keys
			// matched so far in place.
			if (!ex.getMessage().contains("null object reference")) {
				throw new IllegalStateException("No se ha podido leer las claves del PrKDF de la tarjeta: " + ex.getMessage());
			}
		}
	}


	@Override
	public byte[] getKeyReference(final KeyRole role) {
		// A role other than PIN or USER returns null.
		if (role == KeyRole.PIN) {
			return testMode ? TestCardConstants.PIN_KEY_REFERENCE : CardConstants.PIN_KEY_REFERENCE;
		}
		if (role == KeyRole.USER) {
			return testMode ? TestCardConstants.USER_KEY_REFERENCE : CardConstants.USER_KEY_REFERENCE;
		}
		return null;
	}

    @Override
    public X509Certificate getCertificate(final String alias) {
        // Behaves like getPrivateKey: null for no entries or an unknown alias. A certificate is
        // returned even when its entry has no key.
        if (this.entries.isEmpty()) {
            return null;
        }
        if (this.alias2serial.containsKey(alias)) {
            return this.entries.get(this.alias2serial.get(alias)).c;
        }
        return null;
    }

    @Override
    public X509Certificate[] getCertificates() throws CryptoCardException {
        // The emptiness test uses alias2serial, while the loop walks entries, so the two maps must
        // be filled together as loadCdf does.
        if (this.alias2serial.isEmpty()) {
            return null;
        }
        final List<X509Certificate> l = new ArrayList<X509Certificate>();
        for (final CardEntry me : this.entries.values()) {
            // Only certificates without a linked private key are collected, which is the opposite
            // of what getAliases lists.
            if (me.ek == null) {
                l.add(me.c);
            }
        }
        return l.toArray(new X509Certificate[l.size()]);
    }

    @Override
    public byte[] sign(final byte[] data, final CardSession session) throws CryptoCardException {
        // A secure channel with the PIN role is opened on every call, before the signature is
        // computed.
        openSecureChannel(KeyRole.PIN, false);
        return performSign(data, session, false, false);

    }

    /**
     * @param keyRole Rol de la clave.
     * @return RSAKey asociada al rol indicado.
     */
	@Override
    public RSAPrivateKey getRsaKey(final KeyRole keyRole) {
		if (keyRole == KeyRole.PIN) {
			return testMode ? TestCardConstants.PIN_PRIVATE_KEY : CardConstants.PIN_PRIVATE_KEY;
		}
		if (keyRole == KeyRole.USER) {
			return testMode ? TestCardConstants.USER_PRIVATE_KEY : CardConstants.USER_PRIVATE_KEY;
		}
		// Any other role gives null.
		return null;
    }

    @Override
    public void verifyIntermediateCa() throws IOException {
        final PublicKey pub;
        final byte[] certData;
        try {
            // The RSA public key is rebuilt from the encoded form of the configured constant,
            // chosen by testMode.
            pub = testMode ? KeyFactory.getInstance("RSA").generatePublic( //$NON-NLS-1$
                    new X509EncodedKeySpec(TestCardConstants.COMPONENT_CA_PUBLIC_KEY.getEncoded()))
				: KeyFactory.getInstance("RSA").generatePublic( //$NON-NLS-1$
                    new X509EncodedKeySpec(CardConstants.COMPONENT_CA_PUBLIC_KEY.getEncoded()));
            // A failure here, in the key factory or in reading the file, is reported with the same
            // message as a failed verification.
            certData = readFileData(COMPONENT_CA_CERT_PATH);
        } catch (final Exception e) {
            throw new ApduCardException("Error al verificar certificado de la CA intermedia de componentes", e); //$NON-NLS-1$
        }
        // The card context must also implement SignatureVerifier, or this cast throws
        // ClassCastException.
        final SignatureVerifier verifier = (SignatureVerifier) this.cardContext;
        // The parsed certificate is stored in componentCaCert before verify runs, so the field is
        // set even when verification then fails.
        try {
            (this.componentCaCert = verifier.generateCertificate(certData)).verify(pub);
        } catch (final Exception e) {
            throw new ApduCardException("Error al verificar certificado de la CA intermedia de componentes", e); //$NON-NLS-1$
        }
    }


}
