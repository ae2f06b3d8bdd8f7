package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.log.TagLogger;
import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;

import java.io.IOException;

/**
 * <p>Fragmento que controla los procesos de comunicación de red.</p>
 */
public final class NetworkCommunicationFragment extends Fragment implements SignatureNotification{

	/** Objeto para el manejo de los ficheros de log. */
	private TagLogger logger = null;

	/** Gestor de interfaz gráfica de comunicación de red. */
	private NetUiHelper uiHelper = null;

	/** Color del texto. */
	private int textColor = Color.BLACK;

	/** Tipo de fuente. */
	private Typeface typeface = null;

	/** Texto del título. */
	TextView titleView = null;
	/** Texto de la descripción. */
	TextView descriptionView = null;
	/** Imagen con el icono. */
	private ImageView resultImage = null;
	/** Usar barra de progreso. */
	boolean showProgressBar = true;
	/** Animación de carga o progreso. */
	ProgressDialogUI dialog = null;
	/** Usar diálogo de progreso. */
	boolean useDialog = false;
	/** Mostrar los errores en la pantalla de estado. */
	private boolean errorStatusEnabled = true;
	/** Tarea asíncrona de la conexión de red. */
	private NetConnTask netConnTask = null;
	/** Receptor de los eventos de la comunicación de red. */
	private NetCommFragmentListener listener = null;

	/**{@inheritDoc}*/
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		this.logger = new TagLogger("NetworkCommunicationFragment");
		// A listener given through setNetListener wins. Otherwise the host activity is used if it
		// implements the interface. With neither, the download and done callbacks are skipped.
		if (this.listener == null) {
			if (getActivity() instanceof NetCommFragmentListener)
				this.listener = (NetCommFragmentListener) getActivity();
			else
				this.logger.warning("CALLBACK IS LOST! 'setNetListener()' is not used and parent activity does not implement 'NetCommFragmentListener' interface.");
		}

		final View v = inflater.inflate(R.layout.lib_sslconnection_manager, container, false);
		// As in the NFC fragment, the helper reads showProgressBar when it is built, so the
		// progress mode must be chosen before the view is created.
		this.uiHelper = new NetUiHelper(v);

		this.titleView = v.findViewById(R.id.sslConnTitle);
		this.descriptionView = v.findViewById(R.id.sslConnDescription);
		Typeface font = this.typeface != null ? this.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		this.titleView.setTypeface(font);
		this.titleView.setTextColor(this.textColor);
		this.descriptionView.setTypeface(font);
		this.descriptionView.setTextColor(this.textColor);
		this.resultImage = v.findViewById(R.id.sslConnResultImg);

		return v;
	}

	/**{@inheritDoc}*/
	@Override
	public void onStart() {
		super.onStart();
		// A new task is made on every onStart, so returning to the foreground runs the download
		// again.
		this.netConnTask = new NetConnTask(this.uiHelper, this.listener);
		this.netConnTask.execute();
	}

	/**
	 * Cancela la descarga.
	 * @return Resultado de la cancelación.
	 */
	public boolean cancelNetworkTask() {
		// No task yet counts as cancelled. Otherwise this is AsyncTask.cancel: false if already
		// finished or cancelled, and it interrupts a running doInBackground. A cancelled task
		// skips onPostExecute, so netConnDone is not called.
		return this.netConnTask == null || this.netConnTask.cancel(true);
	}

	/**
	 * Establece un objeto de animación de progreso.
	 * @param progressDialog Objeto de animación de progreso.
	 * @param useDialog Usar diálogo de progreso.
	 */
	public void setDialog(final ProgressDialogUI progressDialog, final boolean useDialog) {
		this.dialog = progressDialog;
		this.useDialog = useDialog;
   		setProgressBarEnabled(false);
	}

	/**
	 * Establece si se mostrarán o no los errores en la pantalla de estado.
	 * @param errorStatus Mostrar error.
	 */
	public void setErrorStatusEnabled(final boolean errorStatus) {
		this.errorStatusEnabled = errorStatus;
	}

	/**
	 * Establece el receptor de los eventos de la comunicación de red.
	 * @param listener Receptor de los eventos.
	 */
	public void setNetListener(final NetCommFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Establece si se mostrará o no la animación de progreso.
	 * @param enable Mostrar progreso.
	 */
	public void setProgressBarEnabled(final boolean enable) {
		this.showProgressBar = enable;
	}

	/**
	 * Establece el color del texto.
	 * @param color Color.
	 */
	public void setTextColor(final int color) {
		this.textColor = color;
	}

	/**
	 * Establece el color del texto.
	 * @param color Color.
	 */
	public void setTextColor(final String color) {
		setTextColor(Color.parseColor(color));
	}

	/**
	 * Establece el tipo de letra.
	 * @param font Tipo de letra.
	 */
	public void setTextTypeFace(final Typeface font) {
		this.typeface = font;
	}

	/**{@inheritDoc}*/
	@Override
	public void doNotify(final sign_callback_notify notify, final String errorDescription) {
		String title = null;
		String msg = null;

		switch (notify) {
			case SIGNATURE_INIT:
				title = getString(R.string.lib_netcomm_secure);
				msg = getString(R.string.lib_sign_process_init);
				break;
			case SIGNATURE_UPDATE:
				msg = getString(R.string.lib_sign_process_update);
				break;
			case SIGNATURE_START:
				msg = getString(R.string.lib_sign_process_start);
				break;
			case SIGNATURE_DONE:
				title = getString(R.string.lib_netcomm_downloading);
				msg = getString(R.string.lib_sign_process_done);
				break;
			default:
		}
		NetUiHelper.showStatus(this.uiHelper, title, msg);
	}

	/**
	 * Interfaz con los métodos relacionados con la implementación de la clase desde fuera de esta.
	 */
	public interface NetCommFragmentListener {
		/**
		 * Realiza la descarga o conexión de red.
		 * @throws IOException Si ocurren problemas en la descarga de contenido.
		 */
		void netConnDownload() throws IOException;

		/**
		 * Indica al control que se ha realizado la descarga.
		 * @param error Error.
		 */
		void netConnDone(boolean error);
	}

	/**
	 * Clase interna que ejecuta la comunicación de red de forma asíncrona.
	 */
	private static class NetConnTask extends AsyncTask<Void, Void, Void> {
		/** Gestor de interfaz gráfica. */
		private NetUiHelper uiHelper;
		/** Descripción del error. */
		private String errorMessage = null;
		/** Control asíncrono. */
		private NetCommFragmentListener listener;

		/**
		 * Crea la tarea de comunicación de red.
		 * @param uiHelper Gestor de interfaz gráfica.
		 * @param listener Control asíncrono.
		 */
		private NetConnTask(final NetUiHelper uiHelper, final NetCommFragmentListener listener) {
			this.uiHelper = uiHelper;
			this.listener = listener;
		}

		/**{@inheritDoc}*/
		@Override
		protected Void doInBackground(final Void... params) {
			// Runs on the background thread, so the status is posted through the helper's
			// main-thread handler rather than set directly.
			try {
				NetUiHelper.showStatus(this.uiHelper, this.uiHelper.getContext().getString(R.string.lib_netcomm_downloading), null);

				if (this.listener != null) {
					this.listener.netConnDownload();
				}
			} catch (Exception e) {
				this.errorMessage = this.uiHelper.getContext().getString(R.string.lib_netcomm_error) + System.lineSeparator();

				if (e.getMessage() != null) {
					if (e.getMessage().contains("Illegal character")) {
						this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorResult);
					} else if (e.getMessage().contains("Attempt")) {
						this.errorMessage += this.uiHelper.getContext().getString(R.string.lib_netcomm_errorTry);
					} else {
						this.errorMessage += e.getMessage();
					}
				}

				// A non-null errorMessage is what marks the run as failed for onPostExecute.
				this.uiHelper.outerFragment().logger.error(this.errorMessage);
			}
			return null;
		}

		/**{@inheritDoc}*/
		@Override
		protected void onPreExecute() {
			this.uiHelper.showDownloading();
		}

		/**{@inheritDoc}*/
		@Override
		protected void onPostExecute(final Void result) {
			// onPostExecute runs on the UI thread, so the progress can be hidden directly here.
			this.uiHelper.hideProgress();

			if (this.errorMessage != null) {
				// With error status disabled, a failure is reported only through the listener.
				if (this.uiHelper.outerFragment().errorStatusEnabled) {
					this.uiHelper.outerFragment().titleView.setText(R.string.lib_result_fail_title);
					this.uiHelper.outerFragment().titleView.setVisibility(View.VISIBLE);
					this.uiHelper.outerFragment().descriptionView.setText(this.errorMessage);
					this.uiHelper.outerFragment().descriptionView.setVisibility(View.VISIBLE);
					this.uiHelper.outerFragment().resultImage.setImageResource(R.drawable.warning_ico);
					this.uiHelper.outerFragment().resultImage.setVisibility(View.VISIBLE);
				}
			} else {
				this.uiHelper.hideResults();
			}

			if (this.listener != null) {
				// true means the download failed.
				this.listener.netConnDone(this.errorMessage != null);
			}

		}
	}

	/**
	 * Clase interna que gestiona la interfaz de usuario relacionada con la comunicación de red.
	 */
	class NetUiHelper {
		/** Contexto Android. */
		private Context context;
		/** Objeto para manejar el hilo principal de la aplicación. */
		private Handler handler;
		/** Barra de progreso. */
		ProgressBar progressBar;

		/**
		 * Constructor de clase.
		 * @param rootView Punto de entrada del widget.
		 */
		NetUiHelper(final View rootView) {
			this.context = rootView.getContext();
			this.handler = new Handler();

			if (showProgressBar) {
				this.progressBar = rootView.findViewById(R.id.progressRead);
			}
		}

		/**
		 * Oculta la barra de progreso.
		 */
		void hideProgress() {
			// Same rule as the other branches: inline bar when enabled, otherwise the dialog if
			// one was given.
			if (showProgressBar) {
				this.progressBar.setVisibility(View.GONE);
			} else if (dialog != null) {
				dialog.getProgressDialog().dismiss();
			}
		}

		/**
		 * Devuelve el contexto.
		 * @return contexto.
		 */
		public Context getContext() {
			return this.context;
		}

		/**
		 * Muestra un mensaje sobre la descarga de documento.
		 */
		void showDownloading() {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					if (showProgressBar) {
						progressBar.setVisibility(View.VISIBLE);
						titleView.setText(getString(R.string.lib_netcomm_downloading));
						titleView.setVisibility(View.VISIBLE);
					} else if (dialog != null) {
						dialog.show();
						// The dialog is shown either way. Title and reset to zero happen only with
						// useDialog.
						if (useDialog) {
							dialog.setTitle(getString(R.string.lib_netcomm_downloading));
							dialog.setProgress(0);
						}
					}
				}
			});
		}

		/**
		 * Oculta los resultados.
		 */
		void hideResults() {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					titleView.setVisibility(View.GONE);
					descriptionView.setVisibility(View.GONE);
					// The icon is reset before hiding, so the warning set on failure does not
					// reappear when the image is shown again.
					resultImage.setImageResource(R.drawable.checked_false);
					resultImage.setVisibility(View.GONE);
				}
			});
		}

		/**
		 * Muestra el estado del proceso.
		 * @param uiHelper Manejador de la interfaz de usuario.
		 * @param title Título del mensaje.
		 * @param statusText Texto del mensaje.
		 */
		static void showStatus(final NetUiHelper uiHelper, final String title, final String statusText) {
			uiHelper.handler.post(new NetProgressRunnable(uiHelper, title, statusText));
		}

		/**
		 * Devuelve el widget.
		 * @return El widget.
		 */
		NetworkCommunicationFragment outerFragment() {
			return NetworkCommunicationFragment.this;
		}
	}
}
