package es.gob.ralmetro.card.auth;

import de.lormevex.androsmex.command.ApduCommand;
import de.lormevex.androsmex.command.ExternalAuthenticateCommand;
import de.lormevex.androsmex.command.MseSetAtCommand;
import de.lormevex.androsmex.command.MseSetAtCommand.AuthMode;

import es.gob.ralmetro.CryptoHelper;
import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.apdu.connection.secure.ApduCardException;

import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;

import javax.smartcardio.CommandAPDU;

/**
 * Autenticaci&oacute;n del terminal ante la tarjeta, una vez que la tarjeta ha verificado su
 * certificado: GET CHALLENGE (8 bytes), MSE:SET AT (81 A4, 83 referencia de la clave del
 * terminal) y EXTERNAL AUTHENTICATE con la firma SHA256withRSA (PKCS#1 v1.5) del reto.
 */
public final class TerminalAuthentication {

	/** Rol con el que act&uacute;a el terminal. */
	public enum KeyRole {
		/** Operaciones con PIN (firma). */
		PIN,
		/** Operaciones de usuario. */
		USER
	}

	private TerminalAuthentication() {}

	/**
	 * @param conn Conexi&oacute;n con la tarjeta.
	 * @param keyReference Referencia de la clave del terminal en la tarjeta.
	 * @param key Clave privada del terminal.
	 * @throws IOException Si la tarjeta rechaza la autenticaci&oacute;n.
	 */
	public static void authenticate(final ApduConnection conn, final byte[] keyReference, final RSAPrivateKey key) throws IOException {
		final ApduCommand challenge = ApduCommand.create(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8), "GetChallenge"); //$NON-NLS-1$
		challenge.transmit(conn);
		final byte[] rnd = challenge.getResponse();
		if (rnd == null || rnd.length != 8) {
			throw new ApduCardException("Reto de la tarjeta no valido"); //$NON-NLS-1$
		}
		final MseSetAtCommand mse = new MseSetAtCommand(AuthMode.TerminalAuthentication);
		mse.setAuthData(keyReference);
		mse.transmit(conn);
		new ExternalAuthenticateCommand(CryptoHelper.rsaSign(key, rnd)).transmit(conn);
	}
}
