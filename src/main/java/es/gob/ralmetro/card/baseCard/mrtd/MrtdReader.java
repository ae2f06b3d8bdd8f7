package es.gob.ralmetro.card.baseCard.mrtd;

import de.lormevex.androsmex.command.VerifyCommand;
import de.lormevex.androsmex.command.VerifyCommand.VerifyMode;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationFailedException;
import de.lormevex.androsmex.mrtd.DG11;
import de.lormevex.androsmex.mrtd.DG13;
import de.lormevex.androsmex.mrtd.DG1_Dnie;
import de.lormevex.androsmex.mrtd.DG2;
import de.lormevex.androsmex.mrtd.DG7;
import de.lormevex.androsmex.mrtd.EF_COM;

import app.log.TagLogger;

import es.gob.ralmetro.apdu.connection.ApduConnection;
import es.gob.ralmetro.card.dnie.BaseCard;

import java.io.IOException;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.util.encoders.Hex;

/**
 * Lectura de los ficheros de la aplicaci&oacute;n eMRTD por el canal PACE de la tarjeta:
 * SELECT por AID (00 A4 04 0C A0000002471001), SELECT del EF (00 A4 02 0C fid) y READ BINARY
 * (primero la cabecera TLV, despu&eacute;s el fichero completo).
 * <p>Antes de la primera lectura se consulta el estado del PIN (VERIFY 00 20 00 80 sin datos): la
 * tarjeta se lee para firmar despu&eacute;s con ella, y un PIN bloqueado (63C0 o 6983) se avisa
 * con AuthenticationModeLockedException, que la aplicaci&oacute;n trata como "PIN bloqueado"
 * despu&eacute;s de leer los certificados.</p>
 */
public final class MrtdReader {

	/** Ficheros de la LDS (identificadores de ICAO 9303-10). */
	public enum MrtdFileId {
		PASSPORT_EF_COM(0x011E),
		PASSPORT_DG_01(0x0101),
		PASSPORT_DG_02(0x0102),
		PASSPORT_DG_07(0x0107),
		PASSPORT_DG_11(0x010B),
		PASSPORT_DG_13(0x010D);

		final int fid;

		MrtdFileId(final int fid) {
			this.fid = fid;
		}
	}

	private static final byte[] LDS_AID = Hex.decode("A0000002471001"); //$NON-NLS-1$

	private static final TagLogger LOG = new TagLogger("MrtdReader"); //$NON-NLS-1$

	private final ApduConnection conn;

	private boolean pinChecked = false;

	/** @param conn Conexi&oacute;n con la tarjeta, con PACE ya establecido. */
	public MrtdReader(final ApduConnection conn) {
		this.conn = conn;
	}

	/**
	 * Lee un fichero y construye su objeto (DG1_Dnie, DG2, DG7, DG11, DG13 o EF_COM).
	 * @param id Fichero.
	 * @return El objeto, o null si la tarjeta no tiene el fichero.
	 * @throws IllegalStateException Si falla la lectura o el contenido no es v&aacute;lido.
	 * @throws de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException Si
	 * el PIN de la tarjeta est&aacute; bloqueado.
	 */
	public synchronized Object readDataGroup(final MrtdFileId id) {
		checkPinStatus();
		final byte[] raw;
		try {
			raw = readFile(id);
		}
		catch (final IOException e) {
			throw new IllegalStateException("No se ha podido leer " + id + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		if (raw == null) {
			return null;
		}
		try {
			switch (id) {
				case PASSPORT_DG_01: return new DG1_Dnie(raw);
				case PASSPORT_DG_02: return new DG2(raw);
				case PASSPORT_DG_07: return new DG7(raw);
				case PASSPORT_DG_11: return new DG11(raw);
				case PASSPORT_DG_13: return new DG13(raw);
				default: return new EF_COM(raw);
			}
		}
		catch (final Exception e) {
			throw new IllegalStateException("Contenido de " + id + " no valido: " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void checkPinStatus() {
		if (this.pinChecked) {
			return;
		}
		try {
			new VerifyCommand(VerifyMode.PIN, true).transmit(this.conn);
		}
		catch (final AuthenticationFailedException e) {
			// Quedan reintentos: el PIN se pedira al firmar
		}
		catch (final IOException e) {
			LOG.warning("No se ha podido consultar el estado del PIN: " + e.getMessage()); //$NON-NLS-1$
		}
		this.pinChecked = true;
	}

	private byte[] readFile(final MrtdFileId id) throws IOException {
		check(this.conn.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x0C, LDS_AID)), "SELECT LDS"); //$NON-NLS-1$
		final ResponseAPDU r = this.conn.transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C,
				new byte[] { (byte) (id.fid >> 8), (byte) id.fid }));
		if (r.getSW() == 0x6A82) {
			return null;
		}
		check(r, "SELECT " + id); //$NON-NLS-1$
		final int total = BaseCard.tlvLength(BaseCard.readBinary(6, this.conn));
		if (total <= 0) {
			throw new IOException("Cabecera TLV no valida en " + id); //$NON-NLS-1$
		}
		return BaseCard.readBinary(total, this.conn);
	}

	private static void check(final ResponseAPDU r, final String op) throws IOException {
		if (r.getSW() != 0x9000) {
			throw new IOException(op + ": SW " + Integer.toHexString(r.getSW()).toUpperCase()); //$NON-NLS-1$
		}
	}
}
