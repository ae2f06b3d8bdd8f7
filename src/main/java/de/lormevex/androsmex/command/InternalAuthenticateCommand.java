/*
 * Sends INTERNAL AUTHENTICATE (INS 0x88) whose body is rnd followed directly by keyRef, e.g. 8
 * plus 1 bytes give a 9-byte body; status words go unchanged to the base table.
 */
package de.lormevex.androsmex.command;

public class InternalAuthenticateCommand extends ApduCommand {
	private byte[] data;

	public InternalAuthenticateCommand(byte[] rnd, byte[] keyRef) {
		super((byte) 0x88, 0, 0, "InternalAuthenticate");

		data = new byte[rnd.length + keyRef.length];
		System.arraycopy(rnd, 0, data, 0, rnd.length);
		System.arraycopy(keyRef, 0, data, rnd.length, keyRef.length);
	}

	protected byte[] getData() {
		return data;
	}

	protected void checkStatus()
	{

	}
}
