package es.gob.torlelor.dniedroid.gui.fragment;

import android.view.View;

/**
 * Clase que muestra el estado del proceso.
 */
class NetProgressRunnable implements Runnable {
	/** Manejador de la interfaz de usuario. */
	final NetworkCommunicationFragment.NetUiHelper uiHelper;
	/** Título del mensaje. */
	final String title;
	/** Texto del mensaje. */
	final String message;

	/**
	 * Constructor de clase.
	 * @param uiHelper Manejador de la interfaz de usuario.
	 * @param title Título del mensaje.
	 * @param statusText Texto del mensaje.
	 */
	NetProgressRunnable(final NetworkCommunicationFragment.NetUiHelper uiHelper, final String title, final String statusText) {
		this.uiHelper = uiHelper;
		this.title = title;
		this.message = statusText;
	}

	/**{@inheritDoc}*/
	@Override
	public void run() {
		// The inline bar shows texts regardless of useDialog. The dialog shows them only with
		// useDialog.
		if (this.uiHelper.outerFragment().showProgressBar) {
			if (this.title != null) {
				this.uiHelper.outerFragment().titleView.setText(this.title);
				this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
			}

			if (this.message != null) {
				this.uiHelper.outerFragment().descriptionView.setText(this.message);
				this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
			}

			if (!this.uiHelper.progressBar.isShown()) {
				this.uiHelper.progressBar.setVisibility(View.VISIBLE);
			}
		} else if (this.uiHelper.outerFragment().dialog != null) {
			if (!this.uiHelper.outerFragment().dialog.isShowing()) {
				this.uiHelper.outerFragment().dialog.show();
			}

			if (this.uiHelper.outerFragment().useDialog) {
				if (this.title != null) {
					this.uiHelper.outerFragment().dialog.setTitle(this.title);
				}
				// Unlike the title, the message is passed even when null.
				this.uiHelper.outerFragment().dialog.setMessage(this.message);
			}
		}

	}

}
