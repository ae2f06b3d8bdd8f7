/*
 * Implements DialogUIHandler with two blocking dialogs: a PIN or password prompt and a signature
 * confirmation. Each call posts the dialog construction to the activity's UI thread, then waits on
 * this object's monitor until the Accept or Cancel listener writes the answer into a shared
 * StringBuilder and calls notifyAll. The calls therefore have to come from a worker thread; on the
 * UI thread the wait would block the thread that must show the dialog. With caching on, the last
 * non-empty PIN is kept and returned again for prompts with a negative tries count.
 */
package com.belbelor.gui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.belbelor.R;

import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;
import es.gob.ralmetro.ui.passwordcallback.DialogUIHandler;

/**
 * Diálogo para los datos de acceso al certificado digital.
 */
public class MyPasswordDialog implements DialogUIHandler {

	/**
	 * Obtained by casting the constructor's context, so the context given has to be an Activity.
	 */
	private final Activity activity;
	private Context myContext;
	private ViewGroup nullView = null;
	/**
	 * Copy of the last non-empty PIN, stored only when cachePIN is true; showPasswordDialog
	 * returns clones, so callers get their own arrays.
	 */
	private char[] password = null;
	private final boolean cachePIN;
	/**
	 * Shared by both dialogs; each button listener dismisses whichever dialog was created last.
	 */
	private AlertDialog myAlertDlg;

	public MyPasswordDialog(Context context, boolean _cachePIN) {

		myContext = context;
		activity = (Activity) context;
		cachePIN = _cachePIN;
	}



	@Override
	public int showConfirmDialog(final String message) {

		return doShowConfirmDialog(message);
	}

	/**
	 * Dialogo para solicitar PIN/Password.
	 */
	private char[] doShowPasswordDialog(int tries) {

		final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		final LayoutInflater inflater = activity.getLayoutInflater();
		// The only channel for the answer: created on the calling thread, filled by a UI listener,
		// read after the wait.
		final StringBuilder passwordBuilder = new StringBuilder();

		// The lock is taken before posting, and the listeners synchronize on the same object, so a
		// click can only notify after this thread is inside wait and has released the lock; no
		// click is lost.
		synchronized (this) {

			final MyPasswordDialog instance = this;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {

						final View dialogView = inflater.inflate(R.layout.passwordentry, null);
						final EditText passwordText = dialogView.findViewById(R.id.password_edit);
						final CheckBox passwordShow = dialogView.findViewById(R.id.checkBoxShow);
						final Button btnAccept = dialogView.findViewById(R.id.butACEPTAR);
						final Button btnCancel = dialogView.findViewById(R.id.butCANCELAR);

						// Fonts are loaded from assets each time a dialog is built; a failure here
						// is caught and logged below.
						Typeface tfDemi = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");
						Typeface tfBook = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

						((TextView) dialogView.findViewById(R.id.maintext_1)).setTypeface(tfDemi);
						((TextView) dialogView.findViewById(R.id.password_view)).setTypeface(tfBook);
						((TextView) dialogView.findViewById(R.id.password_view)).setText(getTriesMessage(tries));
						passwordText.setTypeface(tfBook);
						passwordShow.setTypeface(tfBook);

						// Not cancelable, so back presses and outside taps do nothing and only the
						// two buttons wake the waiting thread.
						dialog_builder.setCancelable(false);
						dialog_builder.setView(dialogView);
						myAlertDlg = dialog_builder.create();

						if (myAlertDlg.getWindow() != null) {
							myAlertDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						}

						myAlertDlg.show();

						btnAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								synchronized (instance) {

									// Clearing before appending keeps only this answer; a blank
									// field gives an empty result, which showPasswordDialog turns
									// into null.
									passwordBuilder.delete(0, passwordBuilder.length());
									passwordBuilder.append(passwordText.getText().toString());
									myAlertDlg.dismiss();
									instance.notifyAll();
								}
							}
						});

						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								synchronized (instance) {

									// Cancel leaves the builder empty, so it produces the same
									// null result as a blank entry.
									passwordBuilder.delete(0, passwordBuilder.length());
									myAlertDlg.dismiss();
									instance.notifyAll();
								}
							}
						});

						// Checking the box shows the typed text in plain form and unchecking masks
						// it again, with the box label changed to match.
						passwordShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

									if(isChecked) {
										passwordText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
										passwordShow.setText(activity.getString(R.string.psswd_dialog_show));
									} else {
										passwordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
										passwordShow.setText(activity.getString(R.string.psswd_dialog_hide));
									}
							}
						});
					} catch (Exception ex) {
						Log.e("MyPasswordDialog", "Excepci\u00c3\u00b3n en di\u00c3\u00a1logo de contrase\u00c3\u00b1a" + ex.getMessage());
					}
					catch(Error err) {
						Log.e("MyPasswordDialog", "Error en di\u00c3\u00a1logo de contrase\u00c3\u00b1a" + err.getMessage());
					}
				}
			});

			try {
				// Blocks until a button listener calls notifyAll; an interrupt is rethrown as an
				// unchecked exception.
				this.wait();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

		}

		// An empty entry gives a zero-length array here.
		return passwordBuilder.toString().toCharArray();
	}

	/**
	 * Dialogo para solicitar PIN/Password.
	 */
	@Override
	public char[] showPasswordDialog(int tries) {

		final char[] pin;

		// A negative tries count reuses a cached non-empty PIN without showing anything, e.g.
		// cachePIN true, a stored 4-char PIN and tries -1 return a clone of those 4 chars; any
		// count of zero or more always shows the dialog.
		if (tries < 0 && this.cachePIN && this.password != null && this.password.length > 0) {
			pin = this.password.clone();
		} else {
			pin = doShowPasswordDialog(tries);
		}

		// An empty result returns null and leaves the cache unchanged; a non-empty one replaces
		// the cached PIN.
		if (pin != null && pin.length > 0) {
			if (this.cachePIN) this.password = pin.clone();
			return pin;
		}
		return null;
	}

	/**
	 * Muestra el dialog para la confirmación de firma
	 */
	private int doShowConfirmDialog(final String message) {

		final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
		final LayoutInflater inflater = activity.getLayoutInflater();
		final StringBuilder resultBuilder = new StringBuilder();

		String str = message;

		// A message containing this phrase, in any letter case, is replaced by the localized
		// question string; other messages are shown as given.
		if(str != null && str.toLowerCase().contains("?desea realizar"))
			str = myContext.getString(R.string.info_titl_firma_question);

		// resultBuilder first carries the message into the dialog and is overwritten later by the
		// button's answer.
		resultBuilder.append(str);

		synchronized (this) {

			final MyPasswordDialog instance = this;

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {

						final View dialogView = inflater.inflate(R.layout.fedevida_confirmation, nullView);
						Typeface tfDemi = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");
						Typeface tfBook = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

						((TextView) dialogView.findViewById(R.id.textView0)).setTypeface(tfDemi);
						((TextView) dialogView.findViewById(R.id.textview1)).setTypeface(tfBook);
						((TextView) dialogView.findViewById(R.id.textview1)).setText(myContext.getString(R.string.info_titl_firma_confirmation));
						((TextView) dialogView.findViewById(R.id.textview2)).setTypeface(tfBook);
						((TextView) dialogView.findViewById(R.id.textview2)).setText(resultBuilder);

						final Button btnAccept = (Button) dialogView.findViewById(R.id.butACEPTAR);
						final Button btnCancel = (Button) dialogView.findViewById(R.id.butCANCELAR);

						dialog_builder.setCancelable(false);
						dialog_builder.setView(dialogView);
						myAlertDlg = dialog_builder.create();

						if (myAlertDlg.getWindow() != null) {
							myAlertDlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						}

						myAlertDlg.show();

						// Accept stores 0 and Cancel stores 1; the waiting thread parses that
						// digit and returns it.
						btnAccept.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								synchronized (instance) {

									resultBuilder.delete(0, resultBuilder.length());
									resultBuilder.append(0);
									myAlertDlg.dismiss();
									instance.notifyAll();
								}
							}
						});

						btnCancel.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								synchronized (instance) {

									resultBuilder.delete(0, resultBuilder.length());
									resultBuilder.append(1);
									myAlertDlg.dismiss();
									instance.notifyAll();
								}
							}
						});
					} catch (CancelledOperationException ex) {
						Log.e("MyPasswordDialog", "Excepci\u00c3\u00b3n en di\u00c3\u00a1logo de confirmaci\u00c3\u00b3n" + ex.getMessage());
					}
					catch(Error err) {
						Log.e("MyPasswordDialog", "Error en di\u00c3\u00a1logo de confirmaci\u00c3\u00b3n" + err.getMessage());
					}
				}
			});

			try {
				this.wait();
				// Text in the builder that is not an integer, such as the message itself if no
				// button has written an answer, makes parsing fail, and the call throws
				// CancelledOperationException.
				return (Integer.parseInt(resultBuilder.toString()));
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			} catch (Exception e) {
				throw new CancelledOperationException();
			}
		}
	}

	private String getTriesMessage(int tries) {

		// A negative count shows the generic title; exactly one try has its own string, and any
		// other count builds a sentence with the number, e.g. 3 gives text ending in 3 reintentos.
		if (tries < 0) {
			return activity.getString(R.string.psswd_dialog_title);
		} else {
			return tries == 1 ? activity.getString(R.string.dni_password_msg_1_try) : "Introduzca PIN. Quedan " + tries + " reintentos.";
		}
	}
}
