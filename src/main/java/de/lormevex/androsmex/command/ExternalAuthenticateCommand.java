/*
 * Sends EXTERNAL AUTHENTICATE (INS 0x82, CLA 0) with a caller-supplied body, turning three status
 * words into IOExceptions with specific messages.
 */
package de.lormevex.androsmex.command;

import java.io.IOException;

public class ExternalAuthenticateCommand extends ApduCommand {

	private byte[] data;

	public ExternalAuthenticateCommand(byte[] data) {
		super((byte) 0x82, 0, 0, "ExternalAuthenticate");
		this.data = data;	
	}

	@Override
	protected byte[] getData() {
		return data;
	}

	@Override
	protected void checkStatus() throws IOException {
		if (statusWord == 0x6300){
			statusMessage = "Warning. Signature verification failed";
		}
		if (statusWord == 0x6982){
			statusMessage = "Security status not satisfied. The authentication failed as the current"
					+ " authentication level of the terminal does not allow to use "
					+ "Terminal Authentication (e.g. Terminal Authentication was already "
					+ "performed, etc.)";
		}
		if (statusWord == 0x6985){
			statusMessage = "Conditions of use not satisfied. Terminal type set by PACE does "
					+ "not match terminal type contained in certificate chain";
		}
		if (statusMessage != null){
			throw new IOException(statusMessage);
		}
	}
}
