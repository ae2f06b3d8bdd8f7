package es.gob.torlelor.dniedroid.gui;

import android.content.Context;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/**
 * Diálogos de PIN y confirmación que usa la tarjeta al firmar: delega en el diálogo de la
 * aplicación ({@link #setPasswordDialog(DialogUIHandler)}); sin él, la operación se cancela.
 */
public final class PasswordUI implements DialogUIHandler {

	private static DialogUIHandler passwordDialog = null;

	/** @param context No se usa: los diálogos los da {@link #setPasswordDialog(DialogUIHandler)}. */
	public static void setAppContext(final Context context) {
		// Nada que guardar
	}

	/** @param dialog Diálogos de la aplicación. */
	public static void setPasswordDialog(final DialogUIHandler dialog) {
		passwordDialog = dialog;
	}

	@Override
	public int showConfirmDialog(final String message) {
		return dialog().showConfirmDialog(message);
	}

	@Override
	public char[] showPasswordDialog(final int tries) {
		return dialog().showPasswordDialog(tries);
	}

	private static DialogUIHandler dialog() {
		if (passwordDialog == null) {
			throw new CancelledOperationException("No hay dialogo para pedir el PIN"); //$NON-NLS-1$
		}
		return passwordDialog;
	}
}
