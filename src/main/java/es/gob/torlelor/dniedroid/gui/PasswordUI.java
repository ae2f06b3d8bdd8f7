package es.gob.torlelor.dniedroid.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Di&aacute;logos de PIN y confirmaci&oacute;n que usa la tarjeta al firmar. Delega en el
 * di&aacute;logo de la aplicaci&oacute;n ({@link #setPasswordDialog(DialogUIHandler)}); si no hay
 * ninguno, muestra uno b&aacute;sico sobre la actividad de {@link #setAppContext(Context)}. Se
 * llama desde un hilo de fondo y bloquea hasta la respuesta.
 */
public final class PasswordUI implements DialogUIHandler {

	private static Context appContext = null;
	private static DialogUIHandler passwordDialog = null;

	/** @param context Actividad sobre la que mostrar el di&aacute;logo b&aacute;sico. */
	public static void setAppContext(final Context context) {
		appContext = context;
	}

	/** @param dialog Di&aacute;logos de la aplicaci&oacute;n. */
	public static void setPasswordDialog(final DialogUIHandler dialog) {
		passwordDialog = dialog;
	}

	@Override
	public int showConfirmDialog(final String message) {
		if (passwordDialog != null) {
			return passwordDialog.showConfirmDialog(message);
		}
		final String r = ask(message, false);
		return r != null ? 0 : 1;
	}

	@Override
	public char[] showPasswordDialog(final int tries) {
		if (passwordDialog != null) {
			return passwordDialog.showPasswordDialog(tries);
		}
		final String r = ask(tries < 0 ? "Introduzca el PIN" : "Introduzca el PIN. Quedan " + tries + " reintentos.", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return r == null ? null : r.toCharArray();
	}

	/** Di&aacute;logo b&aacute;sico: devuelve el texto (o "" sin campo) al aceptar y null al cancelar. */
	private static String ask(final String message, final boolean withInput) {
		if (!(appContext instanceof Activity)) {
			throw new CancelledOperationException("No hay dialogo para pedir el PIN"); //$NON-NLS-1$
		}
		final Activity activity = (Activity) appContext;
		final CountDownLatch latch = new CountDownLatch(1);
		final AtomicReference<String> result = new AtomicReference<String>();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final EditText input = new EditText(activity);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				final AlertDialog.Builder b = new AlertDialog.Builder(activity)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface d, final int which) {
								result.set(withInput ? input.getText().toString() : ""); //$NON-NLS-1$
								latch.countDown();
							}
						})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface d, final int which) {
								latch.countDown();
							}
						});
				if (withInput) {
					b.setView(input);
				}
				b.show();
			}
		});
		try {
			latch.await();
		}
		catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new CancelledOperationException();
		}
		return result.get();
	}
}
