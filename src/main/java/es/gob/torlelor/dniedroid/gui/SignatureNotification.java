package es.gob.torlelor.dniedroid.gui;

/**
 * Receptor de los avisos del proceso de firma con la tarjeta.
 */
public interface SignatureNotification {

	/** Fases de la firma, en su orden. */
	enum sign_callback_notify {
		/** Firma inicializada con la clave. */
		SIGNATURE_INIT,
		/** Datos añadidos. */
		SIGNATURE_UPDATE,
		/** Comienza la firma en la tarjeta. */
		SIGNATURE_START,
		/** Firma terminada. */
		SIGNATURE_DONE
	}

	/**
	 * @param notify Fase.
	 * @param errorDescription Descripción del error, si lo hay.
	 */
	void doNotify(sign_callback_notify notify, String errorDescription);
}
