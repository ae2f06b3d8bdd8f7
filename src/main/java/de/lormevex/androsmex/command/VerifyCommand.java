/*
 * Sends VERIFY (INS 0x20), either as a PIN check or as an age query with the fixed ageOid body.
 */
package de.lormevex.androsmex.command;

import de.lormevex.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

public class VerifyCommand extends ApduCommand {

	public enum VerifyMode  {
		AGE,
		PIN;
	};

	public static final byte ageOid[] = { 0x04, 0x00, 0x7F, 0x00, 0x07, 0x03, 0x01, 0x04, 0x01 };

	private VerifyMode mode;
	private byte[] data = null;


	public VerifyCommand(VerifyMode mode, boolean checkPin) {
		super(0x20, 0x00, 0x00, "Verify");
		this.mode = mode;

		switch (mode) {
		case PIN:
			p1 = 0x00;
			// checkPin sets P2 0x80; otherwise P2 stays 0.
			if (checkPin) {
				p2 = 0x80;
			}
			break;
		case AGE:
			p1 = 0x80;
			data = ageOid;
			break;
		}
	}

	public void setData(byte[] bs) {
		// Copies the caller's bytes, then zeroes the caller's array, so the secret remains only in
		// this command.
		this.data = new byte[bs.length];
		System.arraycopy(bs, 0, this.data, 0, bs.length);
		for (int i = 0; i < this.data.length; ++i) {
			bs[i] = 0;
		}
	}

	@Override
	protected void checkStatus() {
		// Both age answers set statusMessage, so 0x6300 does not fail the transmit; response keeps
		// the 1 or 0 set here unless the card also returns data.
		if (mode == VerifyMode.AGE) {
			if (statusWord == 0x9000) {
				response = new byte[] { 0x01 };
				statusMessage = "Positive age verification response";
			} else if (statusWord == 0x6300) {
				response = new byte[] { 0x00 };
				statusMessage = "Negative age verification response";
			}
		} else {
			// Retries come from the low nibble: 0x63C2 throws AuthenticationFailedException with
			// 2, and 0x63C0 throws AuthenticationModeLockedException.
			if ((statusWord & 0xFFF0) == 0x63C0) {
				int retries = sw2 & 0x0F;
				if (retries == 0) {
					throw new AuthenticationModeLockedException();
				} else {
					throw new AuthenticationFailedException(retries);
				}
			}
		}
	}

	@Override
	protected byte[] getData() {
		return data;
	}
	
}
