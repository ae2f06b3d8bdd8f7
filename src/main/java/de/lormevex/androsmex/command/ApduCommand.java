/*
 * Models one smart-card command. Subclasses fix the header bytes in a constructor and supply the
 * body through getData, and transmit builds the APDU, sends it over the CardConnection and
 * interprets the reply. Status handling runs in two stages. The subclass's checkStatus sees
 * statusWord and sw2 first and may throw or set statusMessage. Only when it leaves statusMessage
 * null does the shared table map the word, raising IOException on failure. Data from 0x61xx
 * replies is gathered by chaining GET RESPONSE commands and joined into response.
 */
package de.lormevex.androsmex.command;

import de.lormevex.androsmex.CardConnection;
import de.lormevex.androsmex.apdu.transport.TransportException;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import app.log.TagLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public abstract class ApduCommand {

    /**
     * Header bytes used only when no prebuilt CommandAPDU exists; le 0 means the built APDU
     * expects no response data.
     */
    protected int cla;

    protected int ins;
    protected int p1;
    protected int p2;
    protected int le;
    /**
     * Set only through create; when non-null, transmit sends it and never calls getData.
     */
    private CommandAPDU commandApdu = null;

    protected String description = "Command";
    /**
     * Filled by transmit before checkStatus runs, so subclasses test the full word here and the
     * second byte in sw2.
     */
    protected int statusWord;
    /**
     * Stays null unless the card returns data or a subclass's checkStatus assigns it; transmit
     * overwrites it only when the collected data is non-empty.
     */
    protected byte[] response = null;
    /**
     * Any non-null value set by checkStatus makes transmit skip its own table and IOException, so
     * a subclass that sets a message without throwing accepts that status word.
     */
    protected String statusMessage = null;

    protected int sw2 = 0;

    private TagLogger logger;

    /**
     * Wraps an already encoded APDU in an anonymous subclass whose empty checkStatus leaves every
     * status word to the shared table in transmit.
     */
    public static ApduCommand create(CommandAPDU commandApdu, String descr) {
        return new ApduCommand(commandApdu, descr) {
            @Override
            protected byte[] getData() {
                return null;
            }

            @Override
            protected void checkStatus() {

            }
        };
    }

    public byte[] getResponse() {
        return response;
    }

    /**
     * Appends the text to the "Command" prefix, so the logger tag reads, for example,
     * Command.SelectFile.
     */
    private ApduCommand(CommandAPDU commandApdu, String descr) {
        this.commandApdu = commandApdu;
        this.description += "." + descr;
        this.logger = new TagLogger(this.description);
    }

    /**
     * Sends the command, decodes the status word and collects the response data. Throws
     * IOException for any status word other than 0x9000 and 0x61xx unless checkStatus set
     * statusMessage first.
     */
    public void transmit(CardConnection channel) throws IOException, TransportException {
        String statusString = "";
        logger.verbose("sending command");
        byte[] data = null;
        // c starts as the prebuilt APDU; only when none exists is one assembled from the header
        // fields and the subclass body, so getData runs at most once per transmit.
        CommandAPDU c = this.commandApdu;

        ByteArrayOutputStream resp = new ByteArrayOutputStream();

        if (c == null) {
            data = getData();

            c = new CommandAPDU(cla, ins, p1, p2, data, le);
        }

        ResponseAPDU rapdu = channel.transmit(c);

        // wrong Le: repeat the command with the length reported by the card
        if ((rapdu.getSW1() == 0x6c) && (cla == 0)) {
            // The retry needs the cla field to be 0; commands from create never set cla, so theirs
            // always qualify. Example: SW 0x6C20 resends the same command with Le 0x20, 32 bytes.
            le = rapdu.getSW2();

            // Rebuilds from the same parts as the first send, keeping a prebuilt APDU's own CLA
            // and body, so only Le changes.
            if (this.commandApdu == null) {
                c = new CommandAPDU(cla, ins, p1, p2, data, le);
            } else {
                c = new CommandAPDU(this.commandApdu.getCLA(),
                        this.commandApdu.getINS(),
                        this.commandApdu.getP1(),
                        this.commandApdu.getP2(),
                        this.commandApdu.getData(), le);
            }

            rapdu = channel.transmit(c);
        }
        statusWord = rapdu.getSW();
        sw2 = rapdu.getSW2();

        // Starts true, so every table entry that does not clear it, including every listed error
        // word, ends in IOException.
        boolean failed = true;
        statusString = "SW response " + String.format("0x%04X", Integer.valueOf(statusWord));
        try {
            // Runs inside try so the finally block logs the status word even when checkStatus or
            // the table throws.
            checkStatus();

            if (statusMessage == null) {
                switch (statusWord) {

                    case 0x6283:
                        statusMessage = "Selected file invalidated";
                        break;
                    case 0x6300:
                        statusMessage = "No information given (NV-Ram changed)";
                        break;
                    case 0x6581:
                        statusMessage = "Memory failure";
                        break;
                    case 0x6688:
                        statusMessage = "Invalid checksum (proprietary)";
                        // This word and 0x6983 raise their own exception types instead of the
                        // generic IOException, after statusMessage is set for the log.
                        throw new es.gob.ralmetro.apdu.connection.secure.SecureMessagingChecksumException();

                    case 0x6700:
                        statusMessage = "Wrong length (Lc and/or Le)";
                        break;
                    case 0x6882:
                        statusMessage = "Secure messaging not supported";
                        break;
                    case 0x6883:
                        statusMessage = "Last command of the chain expected";
                        break;
                    case 0x6884:
                        statusMessage = "Command chaining not supported";
                        break;
                    case 0x6982:
                        statusMessage = "Security status not satisfied";
                        break;
                    case 0x6983:
                        statusMessage = "Authentication method blocked";
                        throw new AuthenticationModeLockedException();

                    case 0x6984:
                        statusMessage = "Referenced data reversibly blocked (invalidated)";
                        break;
                    case 0x6985:
                        statusMessage = "Condition of use not satisfied";
                        break;
                    case 0x6986:
                        statusMessage = "Command not allowed (no current EF)";
                        break;
                    case 0x6987:
                        statusMessage = "Expected SM data objects missing (e.g. SM-key, SSC)";
                        break;
                    case 0x6988:
                        statusMessage = "SM data objects incorrect (e. g. wrong TLV-structure in command data)";
                        break;
                    case 0x6A80:
                        statusMessage = "Incorrect parameters in the data field";
                        break;
                    case 0x6A81:
                        statusMessage = "Function not supported";
                        break;
                    case 0x6A82:
                        statusMessage = "File or application not found";
                        break;
                    case 0x6A83:
                        statusMessage = "Record not found";
                        break;
                    case 0x6A84:
                        statusMessage = "There is insufficient memory space in record or file";
                        break;
                    case 0x6A85:
                        statusMessage = "Lc inconsistent with TLV structure";
                        break;
                    case 0x6A86:
                        statusMessage = "Incorrect P1 or P2 parameter";
                        break;
                    case 0x6A87:
                        statusMessage = "Lc inconsistent with P1-P2";
                        break;
                    case 0x6A88:
                        statusMessage = "Referenced data not found";
                        break;
                    case 0x6A89:
                        statusMessage = "File already exists";
                        break;
                    case 0x6A8A:
                        statusMessage = "DF name already exists";
                        break;
                    case 0x6B00:
                        statusMessage = "Wrong parameters P1-P2";
                        break;
                    case 0x6D00:
                        statusMessage = "Instruction (INS) not supported";
                        break;
                    case 0x6E00:
                        statusMessage = "Class (CLA) not supported";
                        break;
                    case 0x6F00:
                        statusMessage = "Command aborted \u2013 more exact diagnosis not possible (e.g., operating system error)";
                        break;
                    case 0x9000:
                        statusMessage = "Normal operation. Operation successful";
                        failed = false;
                        break;

                    default:
                        statusMessage = "Error description not available";
                        // 0x61xx: more data waits, fetched below with GET RESPONSE
                        failed = rapdu.getSW1() != 0x61;
                }

                // True for every word but 0x9000 and 0x61xx.
                if (failed) {
                    throw new IOException(statusString + ((statusMessage == null) ? "" : " " + statusMessage));
                }
            }
        } finally {
            // Logged in finally so failures are recorded too, e.g. "SW response 0x6A82 File or
            // application not found".
            logger.verbose(statusString + ((statusMessage != null) ? " " + statusMessage : ""));
        }


        // rapdu is the retried reply when a 0x6C retry happened, so only the final reply's data is
        // kept.
        byte[] respData = rapdu.getData();
        if (respData.length > 0) {
            resp.write(respData);
        }

        // more data available: fetch it with GET RESPONSE
        if (rapdu.getSW1() == 0x61) {
            // SW2 becomes the expected length. The inner command runs this same transmit, so a
            // 0x61xx answer to it fetches again, and the pieces arrive already joined in
            // innerCmd.response.
            ApduCommand innerCmd = new GetResponseCommand(rapdu.getSW2());

            innerCmd.transmit(channel);

            resp.write(innerCmd.response);
        }

        resp.close();
        byte[] result = resp.toByteArray();
        if (result.length > 0) {
            // An empty collection keeps any value a subclass placed in response during
            // checkStatus, such as the age verification flag.
            response = result;
        }
    }


    /**
     * All header fields default to 0, so subclasses using this form assign ins, p1 and p2
     * themselves.
     */
    protected ApduCommand(String description) {
        this(0, 0, 0, 0, 0, description);
    }

    protected ApduCommand(int ins, int p1, int p2, String description) {
        this(0, ins, p1, p2, 0, description);
    }

    protected ApduCommand(int cla, int ins, int p1, int p2, String description) {
        this(cla, ins, p1, p2, 0, description);
    }

    /**
     * Every protected constructor ends here, and each gives the logger the description with the
     * "Command" prefix.
     */
    protected ApduCommand(int cla, int ins, int p1, int p2, int le, String description) {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.le = le;
        this.description += "." + description;
        this.logger = new TagLogger(this.description);
    }


    /**
     * Called from transmit only when no prebuilt APDU exists; a null or empty result gives an APDU
     * without a body.
     */
    protected abstract byte[] getData() throws IOException;

    /**
     * Runs after statusWord and sw2 are set and before the shared table; throw to fail with a
     * specific error, or set statusMessage to take over the decision.
     */
    protected abstract void checkStatus() throws IOException;


}
