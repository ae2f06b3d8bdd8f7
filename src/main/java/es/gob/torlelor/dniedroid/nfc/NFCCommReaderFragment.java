package es.gob.torlelor.dniedroid.nfc;

import app.log.TagLogger;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.lormevex.androsmex.data.CANSpecDO;
import de.lormevex.androsmex.data.CANSpecDOStore;
import de.lormevex.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;

/** Fragmento que se emplea como manejador de un lector de DNI electrónico por NFC.
 * <p>Fragmento que se emplea como manejador de un lector de DNI electrónico por NFC.</p>
 */
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {

	/** Nombre del <i>Bundle</i> con el CAN (si el acceso se realiza por CAN). */
	public static final String CAN_ARGUMENT_KEY_STRING = "CAN";

	/** Nombre del <i>Bundle</i> con el tipo de <i>KeyStore</i> que utilizar en el acceso. */
	public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";
	
	/** Cadena de texto que identifica que el DNIe asociado al PIN introducido por el ciudadano está bloqueado. */
	public static final String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";

	/** Mecanismo de registro de Logs. */
	private static TagLogger logger = null;

	/** Proveedor JCA de acceso al DNIe. */
	private static DnieProvider provider = new DnieProvider();

	/** Perfil del adaptador NFC de este dispositivo concreto. */
	private static NfcAdapter nfcAdapter = null;

	/**Manejador de función para sincronizar el almacén de CANs con el de la <i>App</i>. */
	private CANSpecDOStore canStore;
	
	/** KeyStore con las claves y certificados del DNIe. */
	private KeyStore keyStore = null; 

	/** Indica si el proceso de lectura del DNI ha terminado correctamente. */
	private boolean loaded = false;

	/** Indica si el lector NFC está activado. */
	private boolean readerEnabled = false;

	/** CANs con los que se accede a la tarjeta. */
	private String[] cans = null;

	/** Indica si este fragmento está activado y a la espera de ser llamado por el <i>lector NFC</i> asociado. */
	public boolean active = false; 

	/**Indica el tipo de KeyStore que usar en el acceso. */
	private String keyStoreType = null;

	/** Actividad propietaria. */
	protected Activity activity = null;
	
	/** Clase que gestiona el acceso al Dnie.<br/>
	 * Clase que gestiona el acceso al Dnie. */
	protected NFCCommReaderFragmentListener readerListener = null;
	
	/** Clase que implementa la gestión de la ventana de notificación de firma.<br/>
	 * Clase que implementa la gestión de la ventana de notificación de firma. */
	protected SignatureNotification signatureNotification = null;
	
	/** Manejador de evento para programar la tarea final tras obtener el <i>KeyStore</i>.<br/>
	 * Manejador de evento para programar la tarea final tras obtener el <i>KeyStore</i>. */
	public FinalTaskListener finalTaskListener = null;

	/** Instala el proveedor JCA del <b>Dnie</b> en la posición 1, la más prioritaria.<br/>
	 * Instala el proveedor JCA del <b>Dnie</b> en la posición 1, la más prioritaria. */
	static {
		// Runs once, when the class loads. Position 1 gives this provider priority over every
		// other registered provider, process-wide, for each algorithm it offers. If a provider
		// with the same name is already installed, insertProviderAt leaves the list unchanged.
		Security.insertProviderAt(provider, 1);
	}

	/**Devuelve el KeyStore del DNIe obtenido.
	 * <p>Devuelve el KeyStore del DNIe obtenido.</p>
	 * @return KeyStore del DNIe obtenido.
	 */
	public KeyStore getKeyStore() {
		// The field is set before the card is read. After a failed read this can therefore return
		// a store that was never loaded.
		return keyStore;
	}

	/**Prepara el proceso de lectura NFC.
	 * <p>Prepara el proceso de lectura NFC. Obtiene la actividad, el manejador de notificaciones, el adaptador NFC,
	 * los CANs y el tipo de <i>KeyStore</i> recibidos como argumentos y el almacén de CANs.</p>
	 * @param pSavedInstanceState Estado guardado del fragmento.
	 */
	@Override
	public void onCreate (Bundle pSavedInstanceState) {

		// logger is static, so each onCreate replaces the one shared by all instances.
		// FinalTaskRunner also logs through it.
		super.onCreate(pSavedInstanceState);

		// Creamos el logger de esta clase.
		logger = new TagLogger("NFCCommReaderFragment");
		
		// Obtenemos la actividad que llama al fragmento si no se ha inicializado ya
		if (activity == null) {
			// An activity given with setActivity before onCreate takes precedence over
			// getActivity.
			activity = getActivity();
		}

		// Si la librería no se ha establecido con la función "setReaderListener(NFCCommReaderFragmentListener)", verificamos que 
		// la actividad Padre implemente los controladores necesarios ("NFCCommReaderFragmentListener")
		if (readerListener == null) {
			// A listener set with setReaderListener takes priority. Otherwise the activity is used
			// if it implements the interface. With neither, readerListener stays null and every
			// notification is skipped, since each call is guarded.
			if (activity instanceof NFCCommReaderFragmentListener) {
				readerListener = (NFCCommReaderFragmentListener) activity;
			}
			else {
				logger.warning ("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement 'NFCCommReaderFragmentListener' interface.");
			}
		}

		// Añadimos a la clase encargada de la entrada de contraseñas el contexto en el que
		// se ejecuta la función.
		PasswordUI.setAppContext(activity);

		// Obtenemos el acceso al adaptador NFC. Usamos la actividad como contexto para obtener un
		// manejador de varios eventos.
		NFCCommReaderFragment.nfcAdapter = NfcAdapter.getDefaultAdapter(activity);

		// Obtenemos el CAN que puede llegar como argumento.
		final Bundle ext = getArguments();
		if (ext != null) {
			// Es posible que sea una cadena o un array de ellas. 
			if (ext.get(CAN_ARGUMENT_KEY_STRING) != null) {
				final Object canArgument = ext.get(CAN_ARGUMENT_KEY_STRING);
				// The CAN argument may be a single String, which is wrapped in a one-element
				// array, or a String[], which is used as is. Any other type leaves cans null.
				if (canArgument instanceof String) {
					cans = new String[] { (String) canArgument };
				}
				else if (canArgument instanceof String [])
					cans = (String[]) canArgument;
			}

			// Avisamos si no se ha recibido ningún CAN.
			if (cans == null) {
				// This is only a warning: the read still runs, and a null cans is passed to
				// DnieLoadParameter.getBuilder.
				logger.warning("--> CAN is null!");
			}

			if (ext.get(KEYSTORETYPE_ARGUMENT_KEY_STRING) != null) {
				// Obtenemos el almacén indicado.
				keyStoreType = (String) ext.get(KEYSTORETYPE_ARGUMENT_KEY_STRING); 

				// Descartamos los tipos de almacén que el proveedor no admite.
				if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(keyStoreType)) {
					// An unsupported type is dropped, so CardReadTask leaves the builder's default
					// type in place.
					keyStoreType = null;
				}
			}
		}
		canStore = new CANSpecDOStore(activity);
	}

	/**
	 * Desactiva el proceso de lectura NFC.
	 * <p>
	 * Desactiva el proceso de lectura NFC.
	 * </p>
	 */
	@Override
	public void onDetach () {
		super.onDetach();
		// Desactivamos la lectura del chip por NFC si la actividad no se ha destruido y
		// el NFC sigue activo.
		if (!activity.isDestroyed() && NFCCommReaderFragment.nfcAdapter.isEnabled()) {
			// Reader mode is turned off only while the activity is alive and NFC is on.
			// readerEnabled is left true, so a later onResume on this instance does not enable
			// reader mode again.
			logger.information("NFC reader disabled.");
			NFCCommReaderFragment.nfcAdapter.disableReaderMode(activity);
		}
	}

	/**Activa el proceso de lectura NFC. 
	 * <p>Activa el proceso de lectura NFC.</p>
	 */
	@Override	
	public void onResume() {
		super.onResume();

		try {
			// Activamos el acceso al chip por NFC si no lo hemos activado ya.
			if(!readerEnabled) {
				// The readerEnabled guard enables reader mode once per instance, even though
				// onResume runs on every return to the foreground.
				final Bundle options = new Bundle();
				// The first enable checks card presence every 1000 ms. enableReader takes the
				// delay as a parameter and is called with 250.
				options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);

				// Le indicamos que active el acceso NFC a los tipos de etiqueta NFC que se
				// indican (NFC-A, NFC-B) sin comprobar contenido NDEF.
				NFCCommReaderFragment.nfcAdapter.enableReaderMode(activity,
						this, NfcAdapter.FLAG_READER_NFC_A 
						| NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
						| NfcAdapter.FLAG_READER_NFC_B,
						options);

				// Indicamos que el lector ya está habilitado.
				readerEnabled = true;
			}
		}
		catch (Exception e) {
			// Notificamos el error.
			if (readerListener != null) {
				// Any failure to enable reader mode is reported as ERROR with the exception
				// message, which may be null. The NFC-off check below still runs.
				readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
			}
		}
		
		// Si el NFC no está habilitado en el dispositivo, notificamos que se debe disponer del acceso al dispositivo en la aplicación padre.
		if(!NFCCommReaderFragment.nfcAdapter.isEnabled()) {
			// Pedimos que se habilite el lector NFC.
			if (readerListener != null) {
				// Sent on every resume while NFC is off, whether or not reader mode was enabled
				// above.
				readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ENABLE_NFC_READER, null);
			}
		}
	}

	/** Ejecuta el proceso de acceso al chip.<br/>
	 * Ejecuta el proceso de acceso al chip mediante una tarea secundaria que se ejecuta en segundo plano.
	 * @param pTag Parametros de acceso al <i>chip</i> del DNIe. 
	 */
	@Override	
	public void onTagDiscovered(Tag pTag) {

		// Ejecutamos la tarea para obtener el almacén de claves y certificados.
		new CardReadTask(pTag, this).execute();
	}

	/** Asigna la actividad padre que aloja el fragmento.<br/>
	 * Asigna la actividad padre que aloja el fragmento.
	 * @param pActivity Actividad padre contenedora del fragmento.
	 */
	public void setActivity (Activity pActivity) {
		// Affects onCreate only when called before it. Later calls still change the activity used
		// by onDetach, onResume and enableReader.
		activity = pActivity;
	}

	/** Configura la cola de tareas final de sincronización entre la ejecución de ambos hilos y la actividad que creo
	 * el fragmento.
	 * <p>Configura la cola de tareas final de sincronización entre la ejecución de ambos hilos y la actividad que creo
	 * el fragmento.</p>
	 * @param pListener
	 * Clase de control de las tareas finales de trámite.
	 */
	public void setFinalTask (FinalTaskListener pListener) {
		finalTaskListener = pListener;
	}
	
	/** Configura el manejador paa la notificaciones de la comunicación NFC con la tarjeta.<br/>
	 * Configura el manejador paa la notificaciones de la comunicación NFC con la tarjeta.
	 * @param pReaderListener
	 * Manejador de eventos para el control del acceso
	 */
	public void setReaderListener (NFCCommReaderFragmentListener pReaderListener) {
		readerListener = pReaderListener;		
	}

	/** Asigna el manejador para la notificaciones de la comunicación con el servidor de firma.<br/>
	 * Asigna el manejador para la notificaciones de la comunicación con el servidor de firma.
	 * @param pSignatureNotification
	 * <i>Listener</i> del sistema de notificación.
	 */
	public void setSignatureNotification(SignatureNotification pSignatureNotification) {
		this.signatureNotification = pSignatureNotification;
	}
	
	/** Activa la lectura de la tarjeta con el DNIe.
	 * <p>Activa la lectura de la tarjeta con el DNIe.</p>
	 * @param pFragment Fragmento que se emplea como lector de DNI electrónico por NFC.
	 * @param pDelay Tiempo de espera entre reintentos de lectura para saber si se ha establecido el canal NFC.
	 */
	static void enableReader (NFCCommReaderFragment pFragment, int pDelay) {
		final Bundle options = new Bundle();
		// pDelay is the presence check interval in milliseconds.
		options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, pDelay);

		// Le indicamos que active el acceso NFC a los tipos de etiqueta NFC que se indican (NFC-A, NFC-B)
		// sin comprobar contenido NDEF.
		NFCCommReaderFragment.nfcAdapter.enableReaderMode(pFragment.activity,
				pFragment, 
				NfcAdapter.FLAG_READER_NFC_A | 
				NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK |
				NfcAdapter.FLAG_READER_NFC_B,
				options);
	}
	
	/** Clase de eventos secundarios durante el proceso de comunicación con el micro del Dnie por NFC.<br/>
	 * Clase de eventos secundarios durante el proceso de comunicación con el micro del Dnie por NFC. 
	 */
	public interface NFCCommReaderFragmentListener {

		/** Estados al comunicar los datos.<br/>
		 * Estados al comunicar los datos.
		 */
		enum NFC_callback_notify {
			ENABLE_NFC_READER,		// El lector NFC se ha desactivado y debemos pedir al usuario que lo active para poder continuar. 
			READER_CLOSE,
			ERROR,
			/**
			 * A read sends NFC_TASK_INIT, NFC_TASK_UPDATE and NFC_TASK_DONE in that order. It then
			 * ends with ERROR, with NFC_TASK_FINISHED, or with FINAL_TASK_INIT followed by
			 * FINAL_TASK_DONE or ERROR. NFC_TASK_UPDATE and FINAL_TASK_DONE are sent from a
			 * background thread; the others are sent from the UI thread.
			 */
			NFC_TASK_INIT,		// Tarea para la lectura de información de la tarjeta NFC iniciada.
			NFC_TASK_UPDATE,	// Tarea para la lectura de información de la tarjeta NFC en proceso de ejecución.
			NFC_TASK_DONE,		// Tarea para la lectura de información de la tarjeta NFC finalizada.
			NFC_TASK_FINISHED,	// Proceso totalmente finalizado:
			FINAL_TASK_INIT,	// Tareas finales después de leer el chip y teniendo el KeyStore.
			FINAL_TASK_DONE		// Fin de tareas finales.
		}

		/** Mecanismo de notificación de datos.<br/>
		 * Mecanismo de notificación de datos.
		 * @param pNotifyCode Estado en el que se cancela la comunicación.
		 * @param pData <i>String</i> con el mensaje de cancelación.
		 */
		void doNotify (NFC_callback_notify pNotifyCode, String pData);

		/**Define el CAN que se debe almacenar en el sistema
		 * <p>Define el CAN que se debe almacenar en el sistema.</p>
		 * @param pKeyStore
		 * Almacén de claves y certificados del DNIe.
		 * @param pCan
		 * CAN cuya posible utilización obtenemos de la <i>Activity</i> padre.
		 * @param pDnieCard
		 * Información asociada a la tarjeta DNIe.
		 * @return Objeto de "alias" de certificados con el CAN que se debe almacenar en el sistema.
		 * @throws KeyStoreException
		 * Ocurre cuando no se puede inicializar el objeto con el alias del CAN.
		 */
		CANSpecDO getCanToStore (KeyStore pKeyStore, String pCan, MrtdCard pDnieCard) throws KeyStoreException;
	    }
	
	/** Interfaz para finalización de Tareas Finales después de obtener el KeyStore y antes de actualizar UI.<br/>
	 * Interfaz para finalización de Tareas Finales después de obtener el KeyStore y antes de actualizar UI.
	 */
	public interface FinalTaskListener {
		
		/** Debemos implementar la ejecución de las tareas finales tras leer el chip por NFC y obtener el KeyStore.<br/>
		 * Debemos implementar la ejecución de las tareas finales tras leer el chip por NFC y obtener el KeyStore. Justo antes de 
		 * realizar la operación se habrá notificado con el callback "FINAL_TASK_INIT" y tras ejecutar esta función 
		 * se pasará notificar con el callback "FINAL_TASK_DONE".
		 */
		void doFinalTask ();
		
		/** El código a ejecutar en aquellas situaciones en las que se ha producido una parte final que requiere una tarea asíncrona
		 * se puede desbloquear el hilo que obtiene el contenido de esta manera 
		 * <p>El código a ejecutar en aquellas situaciones en las que se ha producido una parte final que requiere una tarea asíncrona
		 * se puede desbloquear el hilo que obtiene el contenido de esta manera, simplemente realizando un "notifyAll()" sobre el objeto
		 * que estaría en estado de espera. El ciclo paraado debe estar dentro de un "synchronized"</p>
		 */
		void finalTaskDone ();
	}

	/** Obtiene el almcén de certificados de un DNIe y, si la lectura fue correcta, procede a su uso de manera asíncrona.
	 * <p>Obtiene el almcén de certificados de un DNIe y, si la lectura fue correcta, procede a su uso de manera asíncrona.</p>
	 */
	private static class CardReadTask extends AsyncTask<Void, Void, KeyStore> {

		/** Mecanismo de registro de Logs. */
        private TagLogger logger = null;
        
		/** Mensaje con el error del proceso de lectura del DNIe. */
		private String errorMessage = null;

		/** Detalles de la comunicación NFC con el Dnie. */
		private Tag tag = null;

		/** Fragmento por el que se ha invocado la tarea. */
		private NFCCommReaderFragment fragment = null;

		/** Indica si se debe reabrir el lector al terminar la tarea. */
		private boolean closeReader = false;

		/** Crea la tarea de extracción de información del Dnie.
		 * <p>Crea la tarea de extracción de información del Dnie.</p>
		 * @param pTag Información del medio NFC.
		 * @param pFragment Fragmento en el que se ejecuta el código tras varios procesos NFC.
		 */
		public CardReadTask (Tag pTag, NFCCommReaderFragment pFragment) {
		    // Creamos el logger de esta clase.
		    logger = new TagLogger("TaskDNIe");
			// Inicializamos con una cadena de texto vacía.
			this.errorMessage = "";
			// Indicamos la el "Tag" del chip NFC.
			this.tag = pTag;
			// Referenciamos el fragmento desde el que se ha invocado la tarea.
			this.fragment = pFragment;
		}

		/**Ejecuta la realización de tareas durante el procesamiento del diálogo del protocolo de acceso al chip del
		 * DNIe. Se lanzan tareas que podemos atender en otros hilos.
		 * <p>Ejecuta la realización de tareas durante el procesamiento del diálogo del protocolo de acceso al chip del
		 * DNIe. Se lanzan tareas que podemos atender en otros hilos.</p>
		 * @param pParams
		 * Ninguno. No se requieren parámetros para las tareas de lectura del Dnie.
		 */
		@Override
		protected KeyStore doInBackground (Void... pParams) {
			// Tarea para la lectura de información de la tarjeta NFC.
			try {
				// Notificamos que vamos a leer el Dnie por NFC. 
				if (fragment.readerListener != null) {
					// Runs on the background thread, so the listener must not touch views directly
					// here.
					fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_UPDATE,
					        fragment.getString(R.string.lib_nfc_device_access));
				}

				// Obtenemos el objeto KeyStore para operar con el certificado del ciudadano.
				fragment.keyStore = KeyStore.getInstance ("DNIeKS", NFCCommReaderFragment.provider);

				// cans may be null here, and so may signatureNotification.
				DnieLoadParameter.Builder params = DnieLoadParameter.getBuilder(fragment.cans, tag)
						.setSignatureNotification(fragment.signatureNotification);
				if(fragment.keyStoreType != null) {
					// Only a type already checked against KEYSTORE_TYPE_AVAILABLE in onCreate
					// reaches the builder.
					params.setKeyStoreType(fragment.keyStoreType);
				}

				// Loading with these parameters runs the whole card dialogue and blocks, which is
				// why it happens in doInBackground.
				DnieLoadParameter loadParameter = params.build();

				// Realizamos el acceso al DNIe y cargamos sus claves y certificados.
				fragment.keyStore.load(
						loadParameter
				);

				if (fragment.readerListener != null) {
					// The CAN the card accepted, read back from the parameters after load.
					String can = loadParameter.getSelectedCan();
					// Also called on the background thread. Returning null leaves the stored CANs
					// untouched.
					CANSpecDO canToStore = fragment.readerListener.getCanToStore(fragment.keyStore, can, loadParameter.getMrtdCardInfo());
					// Sustituimos el CAN almacenado por el indicado.
					if (canToStore  != null) fragment.canStore.delete(new CANSpecDO(can, "", ""));
					// The delete above uses a CANSpecDO holding only this CAN. It runs before the
					// save so that the new entry takes the place of the earlier one for the same
					// CAN.
					if (canToStore != null) fragment.canStore.save(canToStore);
				}
				
				// Set only after load and CAN storage both succeed. An exception from
				// getCanToStore makes the whole read count as failed, even though the store was
				// loaded.
				fragment.loaded = true;
			}
			catch (AuthenticationModeLockedException e) {
			    logger.error("--> " + fragment.getString(R.string.lib_dni_password_error_pin_locked));
				// This is a key, not display text: listeners compare the ERROR message with
				// ERROR_PIN_LOCKED.
				errorMessage = ERROR_PIN_LOCKED;
			}
			catch (InvalidCanException e) {
                // errorMessage starts as "", so this yields just the PACE message.
                errorMessage = errorMessage + fragment.getString(R.string.lib_nfc_device_error_pace);
			}
			catch (IOCardException e) {
                logger.error("--> " + e.getMessage());
                errorMessage = fragment.getString(R.string.lib_nfc_device_error) + System.lineSeparator() + fragment.getString(R.string.lib_nfc_device_error_lost);
            }
			catch (Exception e) { // CryptoCardException, CancelledOperationException
			    logger.error("--> " + e.getMessage());
			    errorMessage = fragment.getString(R.string.lib_nfc_device_error);
			    // The CryptoCardException test comes first, so such an error keeps its own message
			    // even if that message contains "lost".
			    if (e instanceof CryptoCardException) {
                    errorMessage += System.lineSeparator() + e.getMessage();
                }
                else if (e instanceof CancelledOperationException) {
                    errorMessage += System.lineSeparator() + fragment.getString(R.string.lib_nfc_device_error_canceled);
                }
			    else if (e.getMessage() != null && e.getMessage().contains("lost")) {
                    // Unlike the branches above, this replaces the generic text instead of
                    // appending to it.
                    errorMessage = fragment.getString(R.string.lib_nfc_device_error_lost);
                }
			}
			finally {
			    // Indicamos que no se debe reabrir el lector.
                closeReader = false;
			}
			// Always null: the result reaches onPostExecute through fragment.keyStore and
			// fragment.loaded, not through pResult.
			return null;
		}

		/** Se lanza tras finalizar las tareas de salida del DNIe por NFC.
		 * <p>Se lanza tras finalizar las tareas de salida del DNIe por NFC.</p>
		 * @param pResult
		 * <i>KeyStore</i> obtenido.
		 */
		@Override
		protected void onPostExecute (KeyStore pResult) {
		    // Notificamos que ya se ha terminado el proceso de lectura del DNIe por NFC.
			if (fragment.readerListener != null) {
				// Sent first on every outcome, success or failure.
				fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_DONE, null);
			}

			// Comprobamos si se ha cerrado o no el lector.
			if (closeReader) {
				if (fragment.readerListener != null) {
					fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.READER_CLOSE, null);
				}

				// Reabrimos la lectura del chip por NFC.
				try {
				    // Reactivamos el lector con una comprobación de presencia cada 250 milisegundos.
					NFCCommReaderFragment.enableReader(fragment, 250);

					// Marcamos el lector como habilitado.
					if(!fragment.readerEnabled) {
						// Indicamos que el lector ya está habilitado.
						fragment.readerEnabled = true;
					}
				}
				catch (Exception e){
				    logger.error("--> " + e.getMessage());
					// Notificamos el error.
					if (fragment.readerListener != null) {
						fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, e.getMessage());
					}
				}
			}
			else {
				// loaded is false after any caught exception, and errorMessage then holds the text
				// set by its catch.
				if (!fragment.loaded) {
					if (fragment.readerListener != null) {
						fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR,
								errorMessage);
					}
				} else {
					// Si se ha configurado una tarea final debemos lanzarla.
					if (fragment.finalTaskListener == null) {
						if (fragment.readerListener != null) {
							fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_FINISHED, null);
						}
					}
					else { // Existe tarea adicional que realizar.
						// The final task runs as a second AsyncTask. finalTaskListener is read
						// again when that task runs.
						new FinalTaskRunner(fragment).execute();
					}
				}
			}
		}

		/** Se lanza antes de establecer la comunicación NFC con el DNIe. 
		 * <p>Se lanza antes de establecer la comunicación NFC con el DNIe.</p>
		 */
		@Override
		protected void onPreExecute () {
			// Debemos indicar expresamente que cerraremos el lector ya que se invoca el método al iniciar la tarea.
			closeReader = true;

			// Asignamos el estado al indicador de acceso válido.
			fragment.loaded = false;

			// onPreExecute runs on the UI thread before doInBackground, so loaded is cleared
			// before any card access starts.
			if (fragment.readerListener != null) {
				fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.NFC_TASK_INIT, null);
			}
		}
	}
	
	/** Clase para finalización de Tareas Finales después de obtener el KeyStore y antes de actualizar UI.<br/>
	 * Clase para finalización de Tareas Finales después de obtener el KeyStore y antes de actualizar UI. 
	 */
	private static class FinalTaskRunner extends AsyncTask<Void, Void, Void> {
		
		/** Contexto en el que se ejecuta el proceso. */
		private NFCCommReaderFragment fragment = null;
		
		/** Mensaje con el error de la tarea final. */
		private String errorMessage = null;

		/** Crea la tarea final.
		 * <p>Crea la tarea final.</p>
		 * @param pFragment Fragmento que invoca la comunicación NFC.
		 */
		private FinalTaskRunner (NFCCommReaderFragment pFragment) {
		    // Referenciamos el fragmento desde el que se ha invocado la tarea.
			this.fragment = pFragment;
		}

		/**
		 * Ejecuta la tarea final del proceso de trámite NFC.<br/>
		 * Ejecuta la tarea final del proceso de trámite NFC.
		 * @param pParams Ninguno. No se requieren parámetros para las tareas de lectura del Dnie.
		 * @return Ninguno.
		 */
		@Override
		protected Void doInBackground(Void... pParams) {
			// Tarea final.
			try {
				// Runs on a background thread.
				fragment.finalTaskListener.doFinalTask();
				if (fragment.readerListener != null) {
					fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_DONE, null);
				}
			}
			catch (Exception e) {
				// An exception without a message is reported by its name, so errorMessage is never
				// null after a failure. The logger is the outer class's static one, set in onCreate.
				logger.error(e.getMessage());
				this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			
			return null;
		}

		/**
		 * Realiza la invocación final de la notificación del proceso completo de ejecución de la tarea NFC.
		 * <p>Realiza la invocación final de la notificación del proceso completo de ejecución de la tarea
		 * NFC.</p>
		 * @param pResult Ninguno.
		 */
		@Override			
		protected void onPostExecute(Void pResult) {
			
			// Si hemos producido algún error durante la ejecución de la tarea final lo notificamos.
			if (errorMessage != null) {
				if (fragment.readerListener != null) {
					// On error only ERROR is sent, and finalTaskDone is not called.
					fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.ERROR, this.errorMessage);
				}
			}
			else {
				// Una vez que la tarea final ha terminado debemos sincronizar el proceso con el que lo ha lanzado, para ello invocamos
				// su función "finalTaskDone()" donde se puede desbloquear el hilo de llamada con "notifyAll()"
				fragment.finalTaskListener.finalTaskDone();
			}
		}

		@Override
		protected void onPreExecute() {
			if (fragment.readerListener != null) {
				// Sent on the UI thread before doFinalTask starts.
				fragment.readerListener.doNotify(NFCCommReaderFragmentListener.NFC_callback_notify.FINAL_TASK_INIT, null);
			}
		}
	}
}
