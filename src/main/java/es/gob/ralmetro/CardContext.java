package es.gob.ralmetro;

import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/**
 * Entorno de la tarjeta que da el proveedor: los di&aacute;logos de PIN y confirmaci&oacute;n. La
 * implementaci&oacute;n del proveedor es tambi&eacute;n un {@link es.gob.ralmetro.crypto.SignatureVerifier}.
 */
public interface CardContext {

	/** @return Manejador de los di&aacute;logos de PIN y confirmaci&oacute;n. */
	DialogUIHandler getDialogUIHandler();
}
