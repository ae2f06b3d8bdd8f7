package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/** Clase que actualiza el contenido de la ventana de progreso. */
class ProgressUpdateRunnable implements Runnable {

	/** Helper para la actualización de la interfaz. */
	final NFCCommunicationFragment.NfcUiHelper uiHelper;
	/** Descripción del proceso. */
	final String message;
	/** Título del proceso. */
	final String title;
	/** Proceso completado. */
	final boolean complete;

	/**
	 * Construye la tarea que actualiza el contenido de la ventana de progreso.
	 * @param uiHelper Helper de la interfaz.
	 * @param title Título del mensaje.
	 * @param message Mensaje.
	 * @param done Operación finalizada.
	 */
	ProgressUpdateRunnable(final NFCCommunicationFragment.NfcUiHelper uiHelper, final String title, final String message, final boolean done) {
		this.uiHelper = uiHelper;
		this.title = title;
		this.message = message;
		this.complete = done;
	}

	/**
	 * Ejecuta la tarea.
	 */
	@Override
	public void run() {
		synchronized (this)	{
			if (this.uiHelper.outerFragment().showText) {
				if (this.title != null)	{
					this.uiHelper.outerFragment().titleView.setText(this.title);
					this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
				}
				if (this.message != null) {
					this.uiHelper.outerFragment().descriptionView.setText(this.message);
					this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
				}
			}

			if (this.uiHelper.outerFragment().showProgressBar) {
				if (!this.uiHelper.progressBar.isShown()) {
					this.uiHelper.progressBar.setVisibility(View.VISIBLE);
				}

				if (this.complete) {
					this.uiHelper.progressBar.setProgress(this.uiHelper.progressBar.getMax());
				} else {
					// One call adds 15, which matches one step in ProgressSetupRunnable's max of
					// steps * 15. ProgressBar clamps at max, so extra calls stay full.
					this.uiHelper.progressBar.incrementProgressBy(15);
				}
			} else if (this.uiHelper.outerFragment().dialog != null) {
				if (!this.uiHelper.outerFragment().dialog.isShowing()) {
					this.uiHelper.outerFragment().dialog.show();
				}

				if (this.title != null) {
					this.uiHelper.outerFragment().dialog.setTitle(this.title);
				}
				if (this.message != null) {
					this.uiHelper.outerFragment().dialog.setMessage(this.message);
				}

				this.uiHelper.outerFragment().dialog.incrementProgress();
			}
		}

	}
}
