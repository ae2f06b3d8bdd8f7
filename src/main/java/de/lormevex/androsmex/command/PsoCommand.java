/*
 * Sends PERFORM SECURITY OPERATION (INS 0x2A) with a body set through setData; the mode picks P1
 * and P2 and decides whether checkStatus adds its own errors.
 */
package de.lormevex.androsmex.command;

import java.io.IOException;

public class PsoCommand extends ApduCommand {

    private byte[] data;
    private PsoMode mode;

    public enum PsoMode {
        Verify_Certificate,
        Compute_Digital_Signature;
    }

    public PsoCommand(PsoMode mode, boolean specialCommand) {
        // The one-argument super leaves CLA, INS, P1 and P2 at 0 until the switch fills them.
        super("PSO");
        this.mode = mode;

        switch (mode) {
            case Verify_Certificate:
                ins = 0x2A;
                p1 = 0x0;

                // specialCommand picks P2 0xBE instead of 0xAE.
                if (specialCommand) {
                    p2 = 0xbe;
                } else {
                    p2 = 0xae;
                }
                break;
            case Compute_Digital_Signature:
                ins = 0x2A;
                p1 = 0x9E;
                p2 = 0x9A;
                break;
            default:
                break;

        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    protected void checkStatus() throws IOException {
        // Only signature mode maps 0x6982 and 0x6A80 to specific IOExceptions; certificate
        // verification leaves every word to the base table.
        if (mode == PsoMode.Compute_Digital_Signature) {
            if (statusWord == 0x6982) {
                statusMessage = "Security status not satisfied. The terminal is not authorized to perform the protocol";
                throw new IOException(statusMessage);
            } else if (statusWord == 0x6A80) {
                statusMessage = "Incorrect parameters in data field. Provided data is invalid";
                throw new IOException(statusMessage);
            }
        }
    }

    @Override
    protected byte[] getData() {
        // Null until setData is called.
        return data;
    }
}
