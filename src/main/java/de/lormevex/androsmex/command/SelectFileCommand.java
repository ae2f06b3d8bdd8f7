/*
 * Sends SELECT (INS 0xA4) with P1 0x00 to select by file id or 0x04 by name, the id or name bytes
 * as body, and leaves every status word to the base table.
 */
package de.lormevex.androsmex.command;

public class SelectFileCommand extends ApduCommand {

	private byte[] fileId;

	public enum SelectMode {
		BY_ID,
		BY_NAME;
	};

	public SelectFileCommand(SelectMode mode, byte[] fileId) {
		super((byte) 0xa4, 0, 0, "SelectFile");
		this.fileId = fileId;

		switch (mode){
		case BY_ID:
			p1 = 0x00;
			break;
		case BY_NAME:
			p1 = 0x04;
			break;
		default: break;
		}
	}

	protected byte[] getData() {
		return fileId;
	}

	protected void checkStatus() {
		
	}

}
