package de.lormevex.androsmex.command;

/**
 * GET RESPONSE (INS 0xC0): recoge los datos que la tarjeta anuncia con 61xx.
 */
public class GetResponseCommand extends ApduCommand {

	/**
	 * @param length SW2 del 61xx; 0 significa 256 bytes.
	 */
	public GetResponseCommand(final int length) {
		super(0, 0xC0, 0, 0, length == 0 ? 256 : length, "GetResponse");
	}

	@Override
	protected byte[] getData() {
		return null;
	}

	@Override
	protected void checkStatus() {
		// La tabla general de ApduCommand basta.
	}
}
