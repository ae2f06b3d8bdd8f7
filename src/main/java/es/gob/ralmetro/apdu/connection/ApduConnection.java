package es.gob.ralmetro.apdu.connection;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import app.log.TagLogger;

import de.lormevex.androsmex.CardConnection;
import de.lormevex.androsmex.apdu.transport.TransportException;

import es.gob.ralmetro.apdu.connection.secure.SecureMessaging;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

/**
 * Conexi&oacute;n APDU con la tarjeta por NFC (IsoDep). Es la &uacute;nica implementaci&oacute;n
 * del canal: los comandos de androsmex la usan como {@link CardConnection}. Tras PACE lleva la
 * mensajer&iacute;a segura, que protege cada APDU de forma transparente.
 */
public class ApduConnection implements CardConnection {

	/** Tiempo m&aacute;ximo de respuesta de la tarjeta (la firma RSA tarda). */
	private static final int TIMEOUT_MS = 10000;

	private static final TagLogger LOG = new TagLogger("ApduConnection"); //$NON-NLS-1$

	private final IsoDep isoDep;

	private SecureMessaging secureMessaging = null;

	/**
	 * @param tag Etiqueta NFC detectada.
	 * @throws TransportException Si la etiqueta no es ISO 14443-4 o no se puede conectar.
	 */
	public ApduConnection(final Tag tag) throws TransportException {
		this.isoDep = tag == null ? null : IsoDep.get(tag);
		if (this.isoDep == null) {
			throw new TransportException("La tarjeta no admite ISO 14443-4 (IsoDep)", null); //$NON-NLS-1$
		}
		try {
			if (!this.isoDep.isConnected()) {
				this.isoDep.connect();
			}
			this.isoDep.setTimeout(TIMEOUT_MS);
		}
		catch (final IOException e) {
			throw new TransportException(e.getMessage(), e);
		}
	}

	/**
	 * Instala (o quita, con null) la mensajer&iacute;a segura para las APDU siguientes.
	 * @param sm Mensajer&iacute;a segura establecida por PACE.
	 */
	public void setSecureMessaging(final SecureMessaging sm) {
		this.secureMessaging = sm;
	}

	@Override
	public synchronized ResponseAPDU transmit(final CommandAPDU command) throws IOException {
		final SecureMessaging sm = this.secureMessaging;
		final CommandAPDU c = sm != null ? sm.wrap(command) : command;
		final byte[] r;
		try {
			// Solo la cabecera: los datos pueden llevar el PIN
			LOG.verbose(">> " + Hex.toHexString(command.getBytes(), 0, 4)); //$NON-NLS-1$
			r = this.isoDep.transceive(c.getBytes());
		}
		catch (final IOException e) {
			// TagLostException trae "Tag was lost."
			throw new TransportException(e.getMessage(), e);
		}
		if (r == null || r.length < 2) {
			throw new TransportException("Respuesta vacia de la tarjeta", null); //$NON-NLS-1$
		}
		final ResponseAPDU response = sm != null ? sm.unwrap(new ResponseAPDU(r)) : new ResponseAPDU(r);
		LOG.verbose("<< " + Integer.toHexString(response.getSW())); //$NON-NLS-1$
		return response;
	}

	/** Cierra la conexi&oacute;n NFC. */
	public void close() {
		try {
			this.isoDep.close();
		}
		catch (final IOException e) {
			LOG.warning("No se ha podido cerrar IsoDep: " + e.getMessage()); //$NON-NLS-1$
		}
	}
}
