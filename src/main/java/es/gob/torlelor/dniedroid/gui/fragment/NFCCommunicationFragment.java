package es.gob.torlelor.dniedroid.gui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.log.TagLogger;
import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.ProgressDialogUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment;

/**
 * <p>Fragmento que controla el proceso de comunicación con el DNIe.</p>
 */
public final class NFCCommunicationFragment extends NFCCommReaderFragment implements SignatureNotification{

	/** Gestor de interfaz gráfica NFC. */
	private NfcUiHelper uiHelper = null;

	/** Color del texto. */
	private int textColor = Color.BLACK;

	/** Tipo de fuente. */
	private Typeface typeface = null;

	/** Texto del título. */
	TextView titleView = null;
	/** Texto de la descripción. */
	TextView descriptionView = null;
	/** Imagen con el icono. */
	ImageView resultImage = null;
	/** Imagen con el DNIe. */
	ImageView dniImage = null;
	/** Definición animación del DNIe. */
	Animation animation = null;
	/** Usar barra de progreso. */
	boolean showProgressBar = true;
	/** Animación de carga o progreso. */
	ProgressDialogUI dialog = null;
	/** Usar diálogo de progreso. */
	private boolean useDialog = false;
	/** Mostrar descripción en progreso. */
	boolean showText = true;

	/**{@inheritDoc}*/
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		new TagLogger("NFCCommunicationFragment");

		// Inflated without attaching to the container, because the fragment manager attaches the
		// returned view itself.
		final View v = inflater.inflate(R.layout.lib_nfc_communication, container, false);
		// The helper reads showProgressBar when it is built, so setDialog or setProgressBarEnabled
		// must be called before the view is created. Otherwise progressBar keeps the state from
		// that moment.
		this.uiHelper = new NfcUiHelper(v);

		this.titleView = v.findViewById(R.id.nfcCommTitle);
		this.descriptionView = v.findViewById(R.id.nfcCommDescription);
		// Typeface and text colour are applied only here, so their setters take effect only when
		// called before the view is created. A null typeface falls back to normal sans serif.
		Typeface font = this.typeface != null ? this.typeface : Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		this.titleView.setTypeface(font);
		this.titleView.setTextColor(this.textColor);
		this.descriptionView.setTypeface(font);
		this.descriptionView.setTextColor(this.textColor);
		this.resultImage = v.findViewById(R.id.nfcCommResultImg);
		this.dniImage = v.findViewById(R.id.dnieImg);
		// Loaded once and shared by HandleError and ShowWaitingRunnable for the grey card.
		this.animation = AnimationUtils.loadAnimation(getActivity(), R.anim.dnie30_grey);

		// Posted rather than run directly, so it runs after this method returns and the view is
		// attached.
		NfcUiHelper.showWaiting(this.uiHelper);

		return v;
	}

	/**{@inheritDoc}*/
	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Muestra un error.
	 * @param title Título del error.
	 * @param error Descripción del error.
	 */
	public void HandleError(final String title, final String error) {
		// The progress dialog is closed first so it does not cover the error.
		if (this.dialog != null && this.dialog.isShowing()) {
			this.dialog.getProgressDialog().dismiss();
		}

		if (title != null) {
			this.titleView.setText(title);
			this.titleView.setVisibility(View.VISIBLE);
		} else {
			this.titleView.setVisibility(View.GONE);
		}

		this.resultImage.setVisibility(View.VISIBLE);

		if (error != null) {
			this.descriptionView.setText(error);
			this.descriptionView.setVisibility(View.VISIBLE);
		} else {
			this.descriptionView.setVisibility(View.GONE);
		}

		// Uses the same grey card and animation as the waiting state.
		this.dniImage.setImageResource(R.drawable.dni30_grey_peq);
		this.dniImage.setVisibility(View.VISIBLE);
		this.dniImage.startAnimation(this.animation);
	}

	/**
	 * Establece un objeto de animación de progreso.
	 * @param progressDialog Objeto de animación de progreso.
	 * @param useDialog Usar diálogo de progreso.
	 * @param showText Mostrar descripción en progreso.
	 */
	public void setDialog(final ProgressDialogUI progressDialog, final boolean useDialog, final boolean showText) {
		this.dialog = progressDialog;
		this.useDialog = useDialog;
   		setProgressBarEnabled(false);
		showTextMessages(showText);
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

	/**
	 * Establece si se mostrará o no la descripción.
	 * @param show Mostrar descripción.
	 */
	public void showTextMessages(final boolean show) {
		this.showText = show;
	}

	/**
	 * Actualiza la interfaz según el estado de la comunicación NFC.
	 * @param notify Estado de la comunicación.
	 */
	public void updateInfo(final NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify notify) {
		updateInfo(notify, null);
	}

	/**
	 * Actualiza la interfaz según el estado de la comunicación NFC.
	 * @param notify Estado de la comunicación.
	 * @param description Descripción del mensaje.
	 */
	public void updateInfo(final NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify notify, final String description) {
		updateInfo(notify, null, description);
	}

	/**
	 * Actualiza la interfaz según el estado de la comunicación NFC.
	 * @param notify Estado de la comunicación.
	 * @param title Título del mensaje.
	 * @param description Descripción del mensaje.
	 */
	public void updateInfo(final NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify notify, final String title, final String description) {
		switch (notify) {
			case ENABLE_NFC_READER:
				NfcUiHelper.showNfcDisabledDialog(this.uiHelper);
				break;
			case READER_CLOSE:
				NfcUiHelper.showWaiting(this.uiHelper);
				break;
			case ERROR:
				// The library reports a locked PIN as this fixed text, compared ignoring case, and
				// it is replaced by the localised message.
				final String errorText = description != null && description.equalsIgnoreCase(ERROR_PIN_LOCKED)
						? getString(R.string.lib_dni_password_error_pin_locked) : description;
				// With useDialog, a missing title or description falls back to the default failure
				// texts. Without it, null hides the view.
				HandleError(title != null ? title : useDialog ? getString(R.string.lib_result_fail_title) : null,
						description != null ? errorText : useDialog ? getString(R.string.lib_result_fail_description) : null);
				break;
			case NFC_TASK_INIT:
				NfcUiHelper.showReading(this.uiHelper);
				// The handler runs posts in order, so a non-null title from the setup replaces the
				// one ShowReadingRunnable has just set.
				NfcUiHelper.showProgress(this.uiHelper, title != null ? title : useDialog ? getString(R.string.lib_process_title) : null, description);
				break;
			case NFC_TASK_UPDATE:
				NfcUiHelper.showMessage(this.uiHelper, title, description);
				break;
			case NFC_TASK_DONE:
				NfcUiHelper.hideProgress(this.uiHelper);
				break;
			case NFC_TASK_FINISHED:
				NfcUiHelper.hideResults(this.uiHelper);
				break;
			case FINAL_TASK_INIT:
				// Not done, so the bar only advances by one step of 15.
				NfcUiHelper.updateProgress(this.uiHelper, title != null ? title : useDialog ? getString(R.string.lib_final_process) : null, description, false);
				break;
			case FINAL_TASK_DONE:
				// Fills the bar to its maximum, then hides the bar or dismisses the dialog.
				NfcUiHelper.updateProgress(this.uiHelper, title, description, true);
				NfcUiHelper.hideProgress(this.uiHelper);
				break;
			default:
		}
	}

	/**{@inheritDoc}*/
	@Override
	public void doNotify(final sign_callback_notify notify, final String errorDescription) {
		String msg = null;
		switch (notify) {
			case SIGNATURE_INIT:
				msg = getString(R.string.lib_sign_process_init);
				break;
			case SIGNATURE_UPDATE:
				msg = getString(R.string.lib_sign_process_update);
				break;
			case SIGNATURE_START:
				msg = getString(R.string.lib_sign_process_start);
				break;
			case SIGNATURE_DONE:
				msg = getString(R.string.lib_sign_process_done);
				break;
			default:
		}
		NfcUiHelper.showStatus(this.uiHelper, msg);
	}

	/**
	 * Clase interna encargada de gestionar la interfaz de usuario relacionada con el NFC.
	 */
	class NfcUiHelper {
		/** Contexto Android. */
		Context context;
		/** Objeto para manejar el hilo principal de la aplicación. */
		private Handler handler;
		/** Barra de progreso. */
		ProgressBar progressBar;

		/**
		 * Constructor de clase.
		 * @param rootView Punto de entrada del widget.
		 */
		private NfcUiHelper(final View rootView) {
			this.context = rootView.getContext();
			this.handler = new Handler();

			// progressBar is looked up only when enabled and stays null otherwise. Every use
			// checks showProgressBar first.
			if (showProgressBar) {
				this.progressBar = rootView.findViewById(R.id.progressRead);
			}
		}

		/**
		 * Muestra el progreso.
		 * @param uiHelper Helper de la interfaz.
		 * @param title Título del mensaje.
		 * @param message Mensaje.
		 */
		static void showProgress(final NfcUiHelper uiHelper, final String title, final String message) {
			uiHelper.handler.post(new ProgressSetupRunnable(uiHelper, title, message));
		}

		/**
		 * Actualiza el contenido de la ventana de progreso.
		 * @param uiHelper Helper de la interfaz.
		 * @param title Título del mensaje.
		 * @param message Mensaje.
		 */
		static void showMessage(final NfcUiHelper uiHelper, final String title, final String message) {
			uiHelper.handler.post(new ProgressUpdateRunnable(uiHelper, title, message, false));
		}

		/**
		 * Muestra el estado de la operación.
		 * @param uiHelper Helper de la interfaz.
		 * @param statusText Texto del estado.
		 */
		static void showStatus(final NfcUiHelper uiHelper, final String statusText) {
			uiHelper.postUpdate(null, statusText, false);
		}

		/**
		 * Actualiza el progreso del proceso.
		 * @param uiHelper Helper de la interfaz.
		 * @param title Título del mensaje.
		 * @param message Mensaje.
		 * @param done Operación finalizada.
		 */
		static void updateProgress(final NfcUiHelper uiHelper, final String title, final String message, final boolean done) {
			uiHelper.handler.post(new ProgressUpdateRunnable(uiHelper, title, message, done));
		}

		/**
		 * Oculta los resultados del proceso.
		 * @param uiHelper Helper de la interfaz.
		 */
		static void hideResults(final NfcUiHelper uiHelper) {
			uiHelper.handler.post(new HideResultsRunnable(uiHelper));
		}

		/**
		 * Oculta el progreso del proceso.
		 * @param uiHelper Helper de la interfaz.
		 */
		static void hideProgress(final NfcUiHelper uiHelper) {
			if (uiHelper.outerFragment().showProgressBar)	{
				// Filled to its maximum before it is hidden.
				uiHelper.progressBar.setProgress(uiHelper.progressBar.getMax());
				uiHelper.progressBar.setVisibility(View.GONE);
			} else if (uiHelper.outerFragment().dialog != null) {
				uiHelper.outerFragment().dialog.getProgressDialog().dismiss();
			}
		}

		/**
		 * Muestra el estado de espera.
		 * @param uiHelper Helper del interfaz del lector NFC.
		 */
		static void showWaiting(final NfcUiHelper uiHelper) {
			uiHelper.handler.post(new ShowWaitingRunnable(uiHelper));
		}

		/**
		 * Muestra el estado de leer.
		 * @param uiHelper Helper del interfaz del lector NFC.
		 */
		static void showReading(final NfcUiHelper uiHelper) {
			uiHelper.handler.post(new ShowReadingRunnable(uiHelper));
		}

		/**
		 * Muestra un diálogo indicando que el NFC está desactivado.
		 * @param uiHelper Helper del interfaz del lector NFC.
		 */
		static void showNfcDisabledDialog(final NfcUiHelper uiHelper) {
			uiHelper.handler.post(new NfcDisabledDialogRunnable(uiHelper));
		}

		/**
		 * Actualiza el fragmento.
		 * @param title Título del mensaje (no se utiliza).
		 * @param text Mensaje.
		 * @param done Operación finalizada.
		 */
		private void postUpdate(final String title, final String text, final boolean done) {
			this.handler.post(new ProgressUpdateRunnable(this, null, text, done));
		}

		/**
		 * Devuelve el widget.
		 * @return El widget.
		 */
		NFCCommunicationFragment outerFragment() {
			return NFCCommunicationFragment.this;
		}
	}

}
