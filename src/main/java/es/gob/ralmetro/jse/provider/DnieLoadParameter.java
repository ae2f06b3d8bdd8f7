package es.gob.ralmetro.jse.provider;

import android.nfc.Tag;

import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.security.KeyStore;

/**
 * Par&aacute;metros de carga del almac&eacute;n "DNIeKS": la etiqueta NFC y los CAN que probar.
 * Tras la carga da el CAN que la tarjeta acept&oacute; y la tarjeta le&iacute;da.
 */
public final class DnieLoadParameter implements KeyStore.LoadStoreParameter {

	private final String[] cans;
	private final Tag tag;
	private final SignatureNotification notification;
	private final String keyStoreType;

	private String selectedCan = null;
	private MrtdCard mrtdCard = null;

	private DnieLoadParameter(final Builder b) {
		this.cans = b.cans == null ? new String[0] : b.cans.clone();
		this.tag = b.tag;
		this.notification = b.notification;
		this.keyStoreType = b.keyStoreType;
	}

	/**
	 * @param cans CAN que probar por orden (puede ser null).
	 * @param tag Etiqueta NFC de la tarjeta.
	 * @return Constructor de par&aacute;metros.
	 */
	public static Builder getBuilder(final String[] cans, final Tag tag) {
		return new Builder(cans, tag);
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		// El PIN se pide al firmar, no al cargar
		return null;
	}

	/** @return CAN con el que se estableci&oacute; PACE, o null antes de cargar. */
	public String getSelectedCan() {
		return this.selectedCan;
	}

	/** @return Tarjeta le&iacute;da, para sus grupos de datos, o null antes de cargar. */
	public MrtdCard getMrtdCardInfo() {
		return this.mrtdCard;
	}

	String[] getCans() {
		return this.cans;
	}

	Tag getTag() {
		return this.tag;
	}

	SignatureNotification getSignatureNotification() {
		return this.notification;
	}

	String getKeyStoreType() {
		return this.keyStoreType;
	}

	void setResult(final String can, final MrtdCard card) {
		this.selectedCan = can;
		this.mrtdCard = card;
	}

	/** Constructor de {@link DnieLoadParameter}. */
	public static final class Builder {

		private final String[] cans;
		private final Tag tag;
		private SignatureNotification notification = null;
		private String keyStoreType = DnieProvider.KEYSTORE_TYPE;

		Builder(final String[] cans, final Tag tag) {
			this.cans = cans;
			this.tag = tag;
		}

		/** @param n Receptor de los avisos de firma (puede ser null). */
		public Builder setSignatureNotification(final SignatureNotification n) {
			this.notification = n;
			return this;
		}

		/** @param type Tipo de almac&eacute;n (uno de {@link DnieProvider#KEYSTORE_TYPE_AVAILABLE}). */
		public Builder setKeyStoreType(final String type) {
			this.keyStoreType = type;
			return this;
		}

		public DnieLoadParameter build() {
			return new DnieLoadParameter(this);
		}
	}
}
