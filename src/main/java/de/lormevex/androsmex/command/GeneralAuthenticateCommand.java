/*
 * Sends GENERAL AUTHENTICATE (INS 0x86), whose body is the DER encoding of the given
 * AuthenticationData, made once in the constructor.
 */
package de.lormevex.androsmex.command;

import de.lormevex.androsmex.asn1.AuthenticationData;

import java.io.IOException;

public class GeneralAuthenticateCommand extends ApduCommand {
	private byte[] data;

	public GeneralAuthenticateCommand(boolean commandChaining, AuthenticationData authData) throws IOException {
		// CLA 0x10 marks a chained part; 0 sends the last or only part.
		super(commandChaining ? 0x10 : 0, (byte) 0x86, 0, 0, "GeneralAuthenticate");
		data = authData.toASN1Primitive().getEncoded("DER");
	}

	protected byte[] getData() {
		return data;
	}

	protected void checkStatus() throws IOException {
		// Only 0x6984 gets a dedicated message here; every other word goes to the base table.
		if (statusWord == 0x6984){
			statusMessage = "Reference data not usable. The password is deactivated";
			throw new IOException(statusMessage);
		}
	}
}
