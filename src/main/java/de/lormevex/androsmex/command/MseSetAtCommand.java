/*
 * Builds MSE:SET AT (INS 0x22, P2 0xA4), with P1 chosen by the authentication mode, from optional
 * DER objects set through the setters before transmit. Each setter encodes its object at once into
 * a field, and getData joins the non-null fields in a fixed order. Setters may therefore be called
 * in any order, and the last call for a field wins. checkStatus turns 0x6A80, 0x6A88 and, in PACE
 * mode, password warnings into IOExceptions.
 */
package de.lormevex.androsmex.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

import de.lormevex.androsmex.asn1.CertificateHolderAuthorizationTemplate;
import de.lormevex.androsmex.asn1.DiscretionaryData;

public class MseSetAtCommand extends ApduCommand {
	public enum AuthMode {
		PACE,
		ChipAuthentication,
		TerminalAuthentication,
		RestoringSessionContext,
		
		AuthKey;
	};
	
	public enum EcCurve {
		NIST_P256, brainpoolp256r1, brainpoolp320r1, NIST_P384, brainpoolp384r1, brainpoolp512r1, NIST_P521
	}


	public enum CertificateRole {
		IS,
		AT,
		ST,
		NONE;
	}

	public enum PasswordId {
		MRZ(0x01),
		CAN(0x02),
		PIN(0x03),
		PUK(0x04);
		/**
		 * Integer placed inside the implicit [3] object written by setAuthData.
		 */
		int value;
		PasswordId(int value)
		{
			this.value = value;
		}
	};
	
	/**
	 * Fixed in the constructor; setAuthData, setCryptoInfo and checkStatus branch on it.
	 */
	private AuthMode authMode;
	
	private byte[] mechanism = null;
	private byte[] authData = null;
	/**
	 * Shared by setReferenceData, setReferenceId and setDomainParameter, so only the last of them
	 * counts.
	 */
	private byte[] referenceData = null;
	private byte[] chatTemplate = null;
	private byte[] auxData = null;
	private byte[] cryptoInfo = null;
	/**
	 * Written by getData without any wrapping, so callers pass bytes already in their final
	 * encoded form.
	 */
	private byte[] ephemeralData = null;

	public MseSetAtCommand(AuthMode mode) {
		super(0x22, 0, (byte) 0xA4, "MSESetAT");
		authMode = mode;

		// PACE and AuthKey share P1 0xC1; every mode has a case, so P1 never keeps the 0 passed to
		// super.
		switch (mode)
		{
		case PACE:
		case AuthKey:
			p1 = (byte) 0xC1;
			break;
		case TerminalAuthentication:
			p1 = (byte) 0x81;
			break;
		case RestoringSessionContext:
			p1 = 0x01;
			break;
		case ChipAuthentication:
			p1 = 0x41;
			break;
		default:
			break;

		}
	}

	public void setOid(ASN1ObjectIdentifier id) throws IOException {
		// Implicit [0]: tag 0x80 followed by the OID contents.
		mechanism = new DERTaggedObject(false, 0, id).getEncoded("DER");
	}

	public void setCryptoInfo(int publicKeyId) throws IOException {
		// The key id as implicit [1] INTEGER, e.g. id 2 gives 81 01 02.
		DERTaggedObject cryptoTo = new DERTaggedObject(false, 1, new ASN1Integer(publicKeyId));

		// ChipAuthentication and RestoringSessionContext wrap that in an explicit [0] or [1];
		// other modes keep it bare.
		if (authMode == AuthMode.ChipAuthentication) {
			cryptoTo = new DERTaggedObject(true, 0, cryptoTo);
		} else if (authMode == AuthMode.RestoringSessionContext) {
			cryptoTo = new DERTaggedObject(true, 1, cryptoTo);
		}

		// Setting bit 0x40 on the first byte changes the outer tag: 0xA0 becomes 0xE0 for
		// ChipAuthentication, 0xA1 becomes 0xE1 for RestoringSessionContext, and 0x81 becomes 0xC1
		// otherwise.
		this.cryptoInfo = cryptoTo.getEncoded("DER");

		// mark the outer tag as application class
		this.cryptoInfo[0] |= 0x40;
	}

	public void setReferenceData(byte[] referenceId) throws IOException {
		// Implicit [4] OCTET STRING; setReferenceId writes an INTEGER to the same field instead.
		referenceData = new DERTaggedObject(false, 4, new DEROctetString(referenceId)).getEncoded("DER");
	}

	public void setAuthData(Object authData) throws IOException {

		// Modes other than PACE, TerminalAuthentication and AuthKey are rejected before any
		// encoding.
		if ((this.authMode != AuthMode.PACE)
				&& (this.authMode != AuthMode.TerminalAuthentication)
				&& (this.authMode != AuthMode.AuthKey)) {
			throw new IllegalArgumentException("For PACE: PACE_PASSWORD enum, for Terminal Authentication: ISO 8859-1 encoded name (String) ");
		}


		// PACE needs a PasswordId, e.g. CAN gives 83 01 02, and TerminalAuthentication needs a
		// byte[]. AuthKey casts to byte[] without a check, so any other type fails with
		// ClassCastException. Other combinations throw IllegalArgumentException.
		if ((authData instanceof PasswordId) && (this.authMode == AuthMode.PACE)) {
			this.authData = new DERTaggedObject(false, 3, new ASN1Integer(((PasswordId) authData).value)).getEncoded("DER");
		} else if ((this.authMode == AuthMode.TerminalAuthentication) && (authData instanceof byte[])) {
			this.authData = new DERTaggedObject(false, 3, new DEROctetString((byte[])authData)).getEncoded("DER");
		} else if (this.authMode == AuthMode.AuthKey) {
			this.authData = new DERTaggedObject(false, 3, new DEROctetString((byte[])authData)).getEncoded("DER");
		} else {
			throw new IllegalArgumentException("For PACE: PACE_PASSWORD enum, for Terminal Authentication: ISO 8859-1 encoded name (String) ");
		}
	}

	protected void checkStatus() throws IOException {
		// Only SW2 0x80 and 0x88 get messages here; other 0x6Axx words leave statusMessage null
		// for the base table.
		if ((statusWord & 0xFF00) == 0x6A00){
			switch (sw2) {
			case 0x80: statusMessage = "Incorrect parameters in the command data field.\n–Algorithm not supported or initialization failed.\n–Terminal Type indicated by Certificate Holder Authorization Template is not authorized to use referenced password. (PACE)"; break;
			case 0x88: statusMessage = "Referenced data not found. The referenced data (i.e. password, private key, public key, domain parameter) is not available."; break;
			default:
				break;
			}
		}else if (((statusWord & 0xFFF0) == 0x63C0) && authMode == AuthMode.PACE){
			statusMessage = "Warning. The password has been selected: ";
			switch (sw2){
			case 0xC1: statusMessage += "\nThe password is suspended. The password MUST be resumed"; break;
			case 0xC0: statusMessage += "\nThe password is blocked. The password MUST be unblocked"; break;
			default:
				break;
			}
		}else if (statusWord==0x6283 && authMode == AuthMode.PACE){
			statusMessage = "Warning. The password is deactivated.";
		}
	
		// Any message set above ends the transmit with IOException, so none of these words is
		// accepted.
		if (statusMessage != null) {
			throw new IOException(statusMessage);
		}
	}

	public void setEphemeralData(byte[] ephKey) {
		this.ephemeralData = ephKey;
	}

	/**
	 * Maps the curve to a reference id stored through setReferenceId, e.g. brainpoolp256r1 gives
	 * 0x0D, encoded 84 01 0D.
	 */
	public void setDomainParameter(EcCurve curve) throws IOException {
		int curveId = 0;
		switch (curve) {
		case NIST_P256:			curveId = 0x0C; break;
		case brainpoolp256r1:	curveId = 0x0D; break;
		case brainpoolp320r1:	curveId = 0x0E; break;
		case NIST_P384:			curveId = 0x0F; break;
		case brainpoolp384r1:	curveId = 0x10; break;
		case brainpoolp512r1:	curveId = 0x11; break;
		case NIST_P521:			curveId = 0x12; break;
		default: throw new IllegalArgumentException("DOMAIN_REFERENCE  value '" + curve + "' invalid");
		}
		setReferenceId(curveId);
	}

	public void setReferenceId(int referenceId) throws IOException {
		referenceData = new DERTaggedObject(false, 4, new ASN1Integer(referenceId)).getEncoded("DER");
	}

	public void setAuxData(byte[] auxData) throws IOException {
		this.auxData = new DERTaggedObject(false, 0x11, new DEROctetString(auxData)).getEncoded("DER");
	}

	/**
	 * Order is mechanism, authData, ephemeral key, auxData, chatTemplate, referenceData,
	 * cryptoInfo; unset parts are skipped, and with none set the body is empty.
	 */
	protected byte[] getData() throws IOException {
		ByteArrayOutputStream cmdData = new ByteArrayOutputStream();

		if (mechanism != null) {
			cmdData.write(mechanism);
		}

		if (authData != null) {
			cmdData.write(authData);
		}

		if (ephemeralData != null) {
			cmdData.write(ephemeralData);
		}

		if (auxData != null) {
			cmdData.write(auxData);
		}

		if (chatTemplate != null) {
			cmdData.write(chatTemplate);
		}

		if (referenceData != null) {
			cmdData.write(referenceData);
		}

		if (cryptoInfo != null) {
			cmdData.write(cryptoInfo);
		}

		return(cmdData.toByteArray());
	}

	/**
	 * Each role pairs an OID with discretionary bytes; NONE leaves both null and still builds the
	 * template from them.
	 */
	public void setChatTemplate(CertificateRole role) throws IOException {
		byte[] chat = null;
		ASN1ObjectIdentifier oid = null;

		switch (role){
		case IS:
			chat = new byte[]{0x23};
			oid = de.lormevex.androsmex.asn1.ObjectIds.ID_IS;
			break;
		case AT:
			chat = new byte[]{0x0,0x02,(byte) 0xFF, (byte) 0xFF,(byte) 0xFF};
			oid = de.lormevex.androsmex.asn1.ObjectIds.ID_AT;
			break;
		case ST:
			chat = new byte[]{0x02};
			oid = de.lormevex.androsmex.asn1.ObjectIds.ID_ST;
			break;
		case NONE:
			break;
		}
		

        CertificateHolderAuthorizationTemplate template = new CertificateHolderAuthorizationTemplate(oid, new DiscretionaryData(chat));
        this.chatTemplate = template.toASN1Primitive().getEncoded("DER");
	}
}
