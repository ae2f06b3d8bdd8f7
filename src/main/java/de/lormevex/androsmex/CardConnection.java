package de.lormevex.androsmex;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * Canal con la tarjeta tal como lo ven los comandos de androsmex. Es la misma conexi&oacute;n que
 * {@link es.gob.ralmetro.apdu.connection.ApduConnection} (NFC IsoDep), que la implementa: no hay
 * una segunda implementaci&oacute;n.
 */
public interface CardConnection {

	/**
	 * Env&iacute;a una APDU y devuelve la respuesta. Con mensajer&iacute;a segura establecida la
	 * protecci&oacute;n es transparente: se recibe y se devuelve la APDU en claro.
	 * @param command APDU de comando.
	 * @return APDU de respuesta.
	 * @throws IOException Si falla el transporte ({@link de.lormevex.androsmex.apdu.transport.TransportException})
	 * o la mensajer&iacute;a segura.
	 */
	ResponseAPDU transmit(CommandAPDU command) throws IOException;
}
