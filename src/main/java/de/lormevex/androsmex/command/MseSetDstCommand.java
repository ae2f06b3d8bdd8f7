/*
 * Builds MSE:SET DST (INS 0x22, P2 0xB6) with P1 0x81 for DST_V and 0x41 for DST_C. Each setter
 * stores one implicitly tagged OCTET STRING, and getData joins those that are set in the order
 * key, template, certificate, algorithm. Only 0x6A88 gets a dedicated IOException; other words go
 * to the base table.
 */
package de.lormevex.androsmex.command;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;

public class MseSetDstCommand extends ApduCommand {
	public enum DstMode
	{
		DST_V,
		DST_C;
	};
	
	private byte[] keyRef = null;
	private byte[] certRef = null;
	private byte[] algoRef = null;
	private byte[] authTemplate = null;

	public MseSetDstCommand(DstMode mode) {
		super(0x22, 0, (byte) 0xB6, "MSESetDST");

		switch (mode)
		{
		case DST_V:
			p1 = (byte) 0x81;
			break;
		case DST_C:
			p1 = 0x41;
			break;
		default:
			break;

		}
	}

	public void setKeyRef(byte[] keyRef) throws IOException {
		// Implicit [0]: tag 0x80, length, then the key reference bytes; setCertRef uses [3] and
		// setAlgoRef uses [4] the same way.
		this.keyRef = new DERTaggedObject(false, 0, new DEROctetString(keyRef)).getEncoded("DER");
	}


	public void setAlgoRef(byte[] algoRef) throws IOException {
		this.algoRef = new DERTaggedObject(false, 4, new DEROctetString(algoRef)).getEncoded("DER");
	}


	public void setCertRef(byte[] certRef) throws IOException {
		this.certRef = new DERTaggedObject(false, 3, new DEROctetString(certRef)).getEncoded("DER");
	}

	protected byte[] getData() throws IOException {
		ByteArrayOutputStream cmdData = new ByteArrayOutputStream();

		if (keyRef != null) {
			cmdData.write(keyRef);
		}

		if (authTemplate != null) {
			cmdData.write(authTemplate);
		}

		if (certRef != null) {
			cmdData.write(certRef);
		}

		if (algoRef != null) {
			cmdData.write(algoRef);
		}

		return(cmdData.toByteArray());
	}

	@Override
	protected void checkStatus() throws IOException {
		if (statusWord == 0x6A88){
			statusMessage = "Referenced data not found. The selection failed as the public key is not available";
			throw new IOException(statusMessage);
		}
	}
}
