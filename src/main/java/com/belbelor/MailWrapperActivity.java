/*
 * Signs the user in with Google and then with Firebase, records the signed-in account in shared
 * preferences and in the application object, and sends a PDF by email. onStart refreshes state
 * from the current Firebase user and, if nobody is logged in, opens the Google sign-in screen. Its
 * result comes back through onActivityResult to firebaseAuthWithGoogle, whose completion calls
 * updateUI. A send starts from LaunchMailWrapperActivity or EnviarFichero and runs MakeRequestTask
 * on a thread pool. The background thread and the UI thread share the volatile flags bContinue and
 * bErrorFound, the texts textoProcessDlg and mErrorMsg, and the dialog mProgress.
 */
package com.belbelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.belbelor.database.CitizenDO;
import com.belbelor.database.CitizenDOStore;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Base64;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.model.Message;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import static android.content.ContentValues.TAG;

public class MailWrapperActivity extends Activity
		implements EasyPermissions.PermissionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code for the Google sign-in screen, started by signIn, getResultsFromApi and
	 * chooseAccount; onActivityResult hands its result to the Firebase login.
	 */
	static final int RC_SIGN_IN = 1009;
	/**
	 * Result codes of EnviarPDF_viaIntent and EnviarPDF, compared in doInBackground. -1 means the
	 * send waits for the user to authorize the app, and 3 means a chooser was opened and nothing
	 * was sent by this code.
	 */
	static final int SENDNINGMAIL_REQUEST_ID = -1;
	static final int SENDNINGMAIL_SUCCESS = 1;
	static final int SENDNINGMAIL_GENERAL_ERROR = 0;
	static final int SENDNINGMAIL_CONNECTION_ERROR = 2;
	static final int SENDNINGMAIL_EMAIL_INTENT = 3;

	/**
	 * Gmail client used by EnviarPDF. updateUI takes it from the application object or builds it,
	 * each MakeRequestTask rebuilds it, and sign-out sets it to null.
	 */
	private Gmail myService = null;

	private GoogleSignInClient mGoogleSignInClient;
	private GoogleApiClient mGoogleApiClient;
	private FirebaseAuth mAuth;

	/**
	 * Used for preferences, toasts and the Firebase listener. SetActivityContexts can replace it,
	 * and firebaseAuthWithGoogle casts it to Activity, so any replacement must be an Activity when
	 * sign-in completes.
	 */
	private Context myContext;
	private ProgressDialog mProgress;
	Typeface mFontTypeBold, mFontType;

	/**
	 * OAuth2 credential for the four SCOPES, with exponential backoff on retries. Its selected
	 * account comes from the signed-in email, the account picker or the stored "accountName", and
	 * sign-out clears it.
	 */
	private GoogleAccountCredential mCredential;
	private HttpTransport transport;
	private JsonFactory jsonFactory;

	public boolean bGlobalFinalizado = false; // El proceso ha finalizado?

	static final int REQUEST_ACCOUNT_PICKER = 1000;
	static final int REQUEST_AUTHORIZATION = 1001;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
	static final int RC_SENDING_EMAIL_INTENT = 1019;

	/**
	 * Text shown by updateStatus and toastit. The background thread sets it and then posts a
	 * runnable, so each runnable shows whatever value the field holds when it runs on the UI
	 * thread.
	 */
	private String textoProcessDlg;

	public static final String[] SCOPES = {"https://www.googleapis.com/auth/gmail.compose",
                                           "https://www.googleapis.com/auth/gmail.modify",
										   "https://www.googleapis.com/auth/gmail.send",
										   "https://mail.google.com/"};

	public String myStatus;
	public String myFinalUser;
	private String myFinalEmail;

	/**
	 * Message that onPostExecute toasts when the send did not complete. doInBackground resets it
	 * to null at the start of each online attempt, so messages written earlier by other paths are
	 * dropped then.
	 */
	private String mErrorMsg;

	/**
	 * Recipient for both send paths; EnviarPDF stops with a toast when it is null or empty.
	 */
	private String accountDest;

	/**
	 * Temporary PDF copy handed to the mail app; onActivityResult deletes it and sets the field to
	 * null when PDF_VIEWER or RC_SENDING_EMAIL_INTENT returns.
	 */
	public File myTemporalFile;

	/**
	 * Handshake between threads: doInBackground clears bContinue and polls until onActivityResult
	 * sets it for REQUEST_AUTHORIZATION, and bErrorFound marks a refused authorization. They are
	 * volatile so the polling thread sees the UI thread's writes.
	 */
	private volatile boolean bContinue = false, bErrorFound = false;
	/**
	 * True only after EnviarPDF returned SENDNINGMAIL_SUCCESS; onPostExecute then moves the file
	 * into the "Descargados" folder.
	 */
	private boolean bEnvioCompletado = false;

	/**
	 * Record whose PDF is being sent; it is null when the send started from a bare path. When the
	 * chooser returns with a temporary file, its enviado field is set to 1 and saved.
	 */
	private CitizenDO citizen;

	/**
	 * onStart opens the sign-in screen only while this is false.
	 */
	public boolean bMailLoggedIn = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		myContext  = this;

		// This dialog only serves sign-in; sendMail replaces it with one built on the caller's
		// context.
		mProgress=new ProgressDialog(this);
		mFontTypeBold = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Demi.otf");
		mFontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

		// Default recipient from resources, used only while no "accountDest" preference is stored.
		accountDest = getString(R.string.psswd_dialog_mailfinaldestination);

        // The destination address is read from preferences; the register's address above is kept
        // if "accountDest" was never stored.
        accountDest = getApplicationContext().getSharedPreferences("com.sp.main_preferences",Context.MODE_PRIVATE).getString("accountDest", accountDest);
		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
		// Build a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(myContext)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

		// signIn uses this client, while getResultsFromApi and chooseAccount use mGoogleApiClient.
		// Both share gso, whose requested ID token firebaseAuthWithGoogle passes to Firebase.
		mGoogleSignInClient = GoogleSignIn.getClient(myContext, gso);

		mAuth = FirebaseAuth.getInstance();

		// Initialize credentials and service object.
		mCredential = GoogleAccountCredential.usingOAuth2(
				myContext, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());

		// Transport and JSON factory reused by every Gmail client built here.
		transport = AndroidHttp.newCompatibleTransport();
		jsonFactory = JacksonFactory.getDefaultInstance();

		// Requests the Firebase instance ID; on success only a fixed line is logged, not the
		// token.
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						Log.e("newToken", "token received");
					}
				});
	}

	@Override
	public void onStart() {
		super.onStart();
		// Check if user is signed in (non-null) and update UI accordingly.
		FirebaseUser currentUser = mAuth.getCurrentUser();
		// updateUI runs before the check below, so an existing Firebase session sets bMailLoggedIn
		// and the sign-in screen is skipped.
		updateUI(currentUser);

		if(!bMailLoggedIn)
			signIn();
	}

	/**
	 * Only records the flag; no view changes.
	 */
	void ToogleSigninButton(boolean b){
		bMailLoggedIn = b;
	}

	/**
	 * Replaces the context used for preferences, toasts and the Firebase sign-in listener.
	 */
	public void SetActivityContexts(Context c) {
		myContext = c;
	}

	/**
	 * Syncs the whole class with the Firebase user. With a user it stores email and name, points
	 * mCredential at that account, publishes the credential and a Gmail client to the application
	 * object, and hands over the sender. With null it clears the same preferences, credential,
	 * fields and flag.
	 */
	private void updateUI(FirebaseUser user) {
		hideProgressDialog();
		if (user != null) {
			myFinalUser = user.getDisplayName();
			myFinalEmail = user.getEmail();
			myStatus = getString(R.string.signed_in);
			bMailLoggedIn = true;
			ToogleSigninButton(true);

			// With a user but no email, myService keeps its previous value and setEmailFrom
			// receives it with a null email.
			if(myFinalEmail != null){
				//Habilitar el envío de email
				// Store the account name in SharedPreferences
				SharedPreferences settings = myContext.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("accountName", myFinalEmail);
				editor.putString("accountUser", myFinalUser);
				editor.apply();
				mCredential.setSelectedAccountName(myFinalEmail);
				Account account = new Account(myFinalEmail, "com.belbelor");
				mCredential.setSelectedAccount(account);

				((MyAppRGIAJ)myContext.getApplicationContext()).setGMailCredential(mCredential);
				myService = ((MyAppRGIAJ)getApplicationContext()).getEmailService();
				if(myService == null) {
					myService = new Gmail.Builder(transport, jsonFactory, mCredential)
							.setApplicationName("myapprgiaj")
							.build();
				}
			}
			((MyAppRGIAJ)myContext.getApplicationContext()).setEmailFrom(myService, myFinalUser, myFinalEmail);
		} else {
            // Clear the stored account name in shared preferences
            SharedPreferences settings = myContext.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // Putting null for a key removes it from SharedPreferences, so chooseAccount later
            // finds no stored name and opens sign-in.
            editor.putString("accountName", null);
            editor.putString("accountUser", null);
            editor.apply();
            mCredential.setSelectedAccountName(null);
            mCredential.setSelectedAccount(null);

            ((MyAppRGIAJ)myContext.getApplicationContext()).setGMailCredential(mCredential);
			myService = null;
			myFinalUser = null;
			myFinalEmail = null;
            myStatus = getString(R.string.signed_out);
            bMailLoggedIn = false;
            ToogleSigninButton(false);
			((MyAppRGIAJ)myContext.getApplicationContext()).setEmailFrom(myService, myFinalUser, myFinalEmail);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Passing the result to EasyPermissions lets it call onPermissionsGranted or
		// onPermissionsDenied and rerun chooseAccount through its @AfterPermissionGranted
		// annotation.
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}

	/**
	 * Empty because a grant of GET_ACCOUNTS reruns chooseAccount through its annotation.
	 */
	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		// Do nothing.
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {
		// Do nothing.
	}

	/**
	 * Check that Google Play services APK is installed and up to date.
	 * @return true if Google Play Services is available and up to
	 *     date on this device; false otherwise.
	 */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		final int connectionStatusCode =
				apiAvailability.isGooglePlayServicesAvailable(myContext);
		// Only ConnectionResult.SUCCESS counts; every other status, including out-of-date
		// services, returns false.
		return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Attempt to resolve a missing, out-of-date, invalid or disabled Google
	 * Play Services installation via a user dialog, if possible.
	 */
	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		final int connectionStatusCode =
				apiAvailability.isGooglePlayServicesAvailable(myContext);
		// For a status the user cannot resolve, no dialog is shown and getResultsFromApi simply
		// ends.
		if (apiAvailability.isUserResolvableError(connectionStatusCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
		}
	}

	/**
	 * Display an error dialog showing that Google Play Services is missing
	 * or out of date.
	 * @param connectionStatusCode code describing the presence (or lack of)
	 *     Google Play Services on this device.
	 */
	void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		// The dialog's outcome comes back to onActivityResult as REQUEST_GOOGLE_PLAY_SERVICES,
		// which retries getResultsFromApi on RESULT_OK.
		Dialog dialog = apiAvailability.getErrorDialog(
				MailWrapperActivity.this,
				connectionStatusCode,
				REQUEST_GOOGLE_PLAY_SERVICES);
		dialog.show();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		mErrorMsg = "onConnectionFailed!";
	}

	private void showProgressDialog(String sText) {
		// The layout and fonts are set only when the dialog first opens; later calls only change
		// the text of textView1.
		if (mProgress != null && !mProgress.isShowing()) {
			mProgress.show();
			mProgress.setContentView(R.layout.progressdialog);

			((TextView) mProgress.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
			((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
		}

		((TextView) mProgress.findViewById(R.id.textView1)).setText(sText);
	}

	private void hideProgressDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	/**
	 * The "searching" dialog stays open until updateUI hides it after the sign-in result.
	 */
	public void signIn() {

		/* Lanzar el dialogo */
		showProgressDialog(getString(R.string.str_mail_searching));

		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Dispatches by request code; results with other codes are ignored.
		switch(requestCode) {
			case Paso00_AppMain.PDF_VIEWER:
				// Borrar el fichero temporal
				if(myTemporalFile != null){
					// A failed delete only shows a toast; the field is cleared anyway, so later
					// results do not try to delete the file again.
					if(!myTemporalFile.delete())
						Toast.makeText(myContext, getString(R.string.result_nok_filedeleteerror),
								Toast.LENGTH_SHORT).show();
					myTemporalFile = null;
				}
				break;
			// The result code is not checked, so returning from the chooser deletes the copy and
			// marks the record as sent whether or not the user sent the mail. A record is only
			// marked when a temporary file existed.
			case RC_SENDING_EMAIL_INTENT:
				if(myTemporalFile != null){
					if(!myTemporalFile.delete())
						Toast.makeText(myContext, getString(R.string.result_nok_filedeleteerror),
								Toast.LENGTH_SHORT).show();
					myTemporalFile = null;

					if (citizen != null) {
						CitizenDOStore citizenDOStore = new CitizenDOStore(myContext);
						citizen.setEnviado(1);
						citizenDOStore.save(citizen);
					}
				}
				break;
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode != Activity.RESULT_OK) {
					mErrorMsg = getString(R.string.info_requirements_01);
				} else {
					getResultsFromApi();
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				// A picked account is stored under "accountName", set on the credential, and
				// getResultsFromApi runs again with it.
				if (resultCode == Activity.RESULT_OK && intent != null &&
						intent.getExtras() != null) {
					String accountName =
							intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences settings =
								myContext.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("accountName", accountName);
						editor.apply();
						mCredential.setSelectedAccountName(accountName);

						Account account = new Account(accountName, "com.belbelor");
						mCredential.setSelectedAccount(account);

						getResultsFromApi();
					}
				}
				break;
			case REQUEST_AUTHORIZATION:
				// Both branches set bContinue to end the polling loop in doInBackground. On
				// RESULT_OK bErrorFound stays false and the loop goes on to resend; on refusal
				// bErrorFound makes the task report the permission error.
				if (resultCode == Activity.RESULT_OK) {
					getResultsFromApi();
					bContinue = true;
				} else {
					bContinue = true;
					bErrorFound = true;
				}
				break;
			case REQUEST_PERMISSION_GET_ACCOUNTS:
				break;
			case RC_SIGN_IN:
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
				try {
					// Google Sign In was successful, authenticate with Firebase
					GoogleSignInAccount account = task.getResult(ApiException.class);
					if(account != null)
						firebaseAuthWithGoogle(account);
				} catch (ApiException e) {
					// Google Sign In failed, update UI appropriately
					Log.w(TAG, "Google sign in failed", e);
					Toast.makeText(myContext, getString(R.string.result_nok_authenticationfailed) + e.getMessage(),Toast.LENGTH_SHORT).show();
					updateUI(null);
				}
				break;
		}
	}

	/**
	 * Swaps the Google ID token for a Firebase credential. The listener is tied to the activity in
	 * myContext, so the Play services task stops calling it once that activity stops. Its callback
	 * runs on the main thread and ends in updateUI.
	 */
	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
		Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
		showProgressDialog(getString(R.string.str_mail_connectiong));

		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener((Activity)myContext, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(@NonNull Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, update UI with the signed-in user's information
							Log.d(TAG, "signInWithCredential:success");
							FirebaseUser user = mAuth.getCurrentUser();
							updateUI(user);
						} else {
							// If sign in fails, display a message to the user.
							Log.w(TAG, "signInWithCredential:failure", task.getException());
							Toast.makeText(myContext, "Fallo de autenticación.",
									Toast.LENGTH_SHORT).show();
							updateUI(null);
						}

						// updateUI has already hidden the dialog; this call does nothing then,
						// because hideProgressDialog checks isShowing.
						hideProgressDialog();
					}
				});
	}

	/**
	 * Runs one send off the UI thread. onPreExecute shows the dialog, doInBackground tries the
	 * chooser path and, after an authorization pause, the direct Gmail send, and onPostExecute
	 * dismisses the dialog and moves the file or toasts mErrorMsg. Results pass through the outer
	 * fields.
	 */
	private class MakeRequestTask extends AsyncTask<Void, Void, Void> {

		private Exception mLastError = null;
		private String sFirmadosPath;

		/**
		 * Runs on the caller's thread and replaces the outer myService with a new client for the
		 * given credential, dropping the one set by updateUI.
		 */
		MakeRequestTask(GoogleAccountCredential credential, String sFDPath) {

			sFirmadosPath = sFDPath;

			myService = new com.google.api.services.gmail.Gmail.Builder(
					transport, jsonFactory, credential)
					.setApplicationName("myapprgiaj")
					.build();
		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				if(!AppUtils.isDeviceOnline(myContext)) {
					bEnvioCompletado = false;
					mErrorMsg = getString(R.string.result_nok_opfailure) + getString(R.string.result_nok_nointernet);
					return null; //No tenemos conexion
				}

				int iResult = -1;
				{
					bEnvioCompletado = false;
					// A message left by an earlier attempt is not shown for this one.
					mErrorMsg = null;
					// startActivityForResult is called here from the background thread to open the
					// chooser.
					iResult = EnviarPDF_viaIntent(sFirmadosPath);

					// The chooser only opens here; nothing is sent yet. With bEnvioCompletado
					// false, onPostExecute skips the local move and shows mErrorMsg, if set, instead.
					if(iResult == SENDNINGMAIL_EMAIL_INTENT){
						bEnvioCompletado = false;
						return null;
					}
					else if(iResult == SENDNINGMAIL_CONNECTION_ERROR){
						bEnvioCompletado = false;
						mErrorMsg = getString(R.string.str_mail_error_pendingintent);
						return null;
					}
					else if(iResult == SENDNINGMAIL_SUCCESS){
						bEnvioCompletado = true;
					}
					else if(iResult == SENDNINGMAIL_REQUEST_ID) {

						// Esperar a que el usuario conceda o deniegue los permisos
						bContinue = false;
						// Polls every 50 ms with no timeout; only the REQUEST_AUTHORIZATION branch
						// of onActivityResult sets bContinue, so the thread waits until that
						// result arrives.
						while (bContinue == false)
							Thread.sleep(50);

						if (bErrorFound) {
							bEnvioCompletado = false;
							mErrorMsg = getString(R.string.str_mail_error_permisos);
							return null;
						}

						textoProcessDlg = "Completando envío";
						myHandler.post(updateStatus);
						//Volver a lanzar el envio de email
						iResult = EnviarPDF(sFirmadosPath);

						if (iResult == SENDNINGMAIL_SUCCESS) {
							bEnvioCompletado = true;
						} else {
							return null;
						}
					}
					else{
						// Reached for SENDNINGMAIL_GENERAL_ERROR (0) and any other unknown code.
						mErrorMsg = getString(R.string.str_envio_error4);
						return null;
					}

					if (bEnvioCompletado) {
						// Keeps "Completado" visible for 500 ms before onPostExecute closes the
						// dialog.
						textoProcessDlg = "Completado";
						myHandler.post(updateStatus);
						Thread.sleep(500);
					}
				}
			} catch (Exception e) {
				//Cerrar el cuadro de espera si estuviera abierto
				if(mProgress.isShowing())
					mProgress.dismiss();

				e.printStackTrace();
				mLastError = e;
				bEnvioCompletado = false;
				// Exceptions thrown by EnviarPDF already carry a resource prefix, so that text
				// becomes the toast.
				mErrorMsg = e.getMessage();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {

			// Configures the dialog from sendMail once: not cancelable, transparent background and
			// full-screen layout.
			if (!mProgress.isShowing())
			{
				mProgress.setIndeterminate(true);
				mProgress.setCancelable(false);
				mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				mProgress.show();
				mProgress.setContentView(R.layout.progressdialog);
				if(mProgress.getWindow() != null)
					mProgress.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				((TextView) mProgress.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
				((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
			}
			((TextView) mProgress.findViewById(R.id.textView1)).setText(getString(R.string.str_mail_connectiong));
		}

		@Override
		protected void onPostExecute(Void v) {

			if (mProgress.isShowing())
				mProgress.dismiss();

			if (bEnvioCompletado) {
				//Mover los ficheros localmente
				try {
					// The target is the same path with "/Escaneados/" replaced by "/Descargados/",
					// so ".../Escaneados/a.pdf" becomes ".../Descargados/a.pdf" and the extension
					// passed is ".pdf". A path without a dot makes substring(-1) throw, which the
					// catch turns into a toast.
					File newPdfFile = new File(sFirmadosPath.replace("/Escaneados/", "/Descargados/"));
					String filePath = newPdfFile.getPath();
					AppUtils.MoveFileSource2Dest(myContext, sFirmadosPath, filePath, sFirmadosPath.substring(sFirmadosPath.lastIndexOf("."))).getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(myContext, e.getMessage(),Toast.LENGTH_LONG).show();
				}
			}
			else if (mErrorMsg != null){
				Toast.makeText(myContext, mErrorMsg,Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			// Runs instead of onPostExecute when the task is cancelled and picks a recovery by the
			// type of mLastError: the Play services dialog, the authorization screen under
			// REQUEST_AUTHORIZATION, or an error message.
			mProgress.hide();
			if (mLastError != null) {
				if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
					showGooglePlayServicesAvailabilityErrorDialog(
							((GooglePlayServicesAvailabilityIOException) mLastError)
									.getConnectionStatusCode());
				} else if (mLastError instanceof UserRecoverableAuthIOException) {
					startActivityForResult(
							((UserRecoverableAuthIOException) mLastError).getIntent(),
							MailWrapperActivity.REQUEST_AUTHORIZATION);
				} else {
					mErrorMsg = "" + getString(R.string.execution_error) +
							mLastError.getMessage();
				}
			} else {
				mErrorMsg = "Solicitud cancelada";
			}
		}
	}

	/**
	 * Create a MimeMessage using the parameters provided.
	 *
	 * @param to email address of the receiver
	 * @param from email address of the sender, the mailbox account
	 * @param subject subject of the email
	 * @param bodyText body text of the email
	 * @param file path to the file to be attached
	 * @return MimeMessage to be used to send email
	 * @throws MessagingException
	 */
	public static MimeMessage createEmailWithAttachment(String to,
                                                        String from,
                                                        String subject,
                                                        String bodyText,
                                                        File file)
			throws MessagingException, IOException {

		Properties props = new Properties();
		// The session only serves to build the message from empty properties; sending goes through
		// the Gmail API, not through this session.
		Session session  = Session.getDefaultInstance(props, null);

		MimeMessage email = new MimeMessage(session);

		email.setFrom(new InternetAddress(from));
		email.addRecipient(javax.mail.Message.RecipientType.TO,
				new InternetAddress(to));
		email.setSubject(subject);

		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		// The body part is declared as text/html and comes first; the attachment part follows it,
		// named by the file's own name.
		mimeBodyPart.setContent(bodyText, "text/html");

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(mimeBodyPart);
		mimeBodyPart = new MimeBodyPart();
		// FileDataSource reads the file only when the message is written, so a missing file fails
		// in createMessageWithEmail, not here.
		DataSource source = new FileDataSource(file);

		mimeBodyPart.setDataHandler(new DataHandler(source));
		mimeBodyPart.setFileName(file.getName());

		multipart.addBodyPart(mimeBodyPart);
		email.setContent(multipart);

		return email;
	}

	/**
	 * Create a Gmail message holding the given email, encoded as URL-safe base64.
	 *
	 * @param email Email to be wrapped.
	 * @return The Gmail message
	 * @throws MessagingException
	 * @throws IOException
	 */
	public Message createMessageWithEmail(MimeMessage email)
			throws MessagingException, IOException {
		// The whole MIME message is held in memory and then encoded as URL-safe base64, the form
		// Gmail's raw field takes.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		email.writeTo(buffer);

		byte[] rawMessageBytes = buffer.toByteArray();
		String encodedEmail = Base64.encodeBase64URLSafeString(rawMessageBytes);

		// Base64 turns 3 bytes into 4 characters, so the 35,000,000-character limit matches about
		// 26,250,000 bytes of MIME data.
		if(encodedEmail.length() > 35000000) {
			System.err.println(myContext.getString(R.string.result_nok_mailtoolong));
			throw new IOException(myContext.getString(R.string.result_nok_mailtoolong));
		}

		Message message = new Message();
		message.setRaw(encodedEmail);
		return message;
	}

	public Message sendMessage(Gmail service, String userId, MimeMessage emailContent)
			throws MessagingException, IOException {
		Message message = createMessageWithEmail(emailContent);
		// execute() blocks on the network, so this must run off the UI thread; the returned
		// message is the server's copy with its id.
		message = service.users().messages().send(userId, message).execute();

		System.out.println("Message id: " + message.getId());
		System.out.println(message.toPrettyString());
		return message;
	}

	/**
	 * *********************************************************************************************
	 * METODOS QUE FINALMENTE Usarnos para enviar el email
	 **********************************************************************************************
	 */

	public void LaunchMailWrapperActivity(Context context, String sFilePath) {

		// Clearing citizen keeps a later chooser result from marking an earlier record as sent.
		citizen = null;
		sendMail(TAG, context, sFilePath);
	}

	public void LaunchMailWrapperActivity(Context context, CitizenDO ciudadano) {

		citizen = ciudadano;
		// ciudadano must be non-null; its PDF file name is used as the path to send.
		sendMail(TAG, context,ciudadano.getPdfFileName());
	}

	private void sendMail(String TAG, Context context, String sFilePath) {

		try {

			// The new dialog is bound to the caller's context and replaces the field that
			// showProgressDialog and updateStatus also use.
			mProgress = new ProgressDialog(context);
			mProgress.setMessage(getString(R.string.str_mail_connectiong));

			// The thread pool executor keeps this task from queueing behind other AsyncTasks. The
			// catch only covers building the dialog and the task; background failures arrive
			// through mErrorMsg.
			new MakeRequestTask(mCredential, sFilePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		catch(Exception ex) {
			Log.e(TAG, ex.getMessage());

			Toast toast = Toast.makeText(context,
					context.getString(R.string.result_nok_cuenta),
					Toast.LENGTH_SHORT);

			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Attempt to call the API, after verifying that all the preconditions are
	 * satisfied. The preconditions are: Google Play Services installed, an
	 * account was selected and the device currently has online access. If any
	 * of the preconditions are not satisfied, the app will prompt the user as
	 * appropriate.
	 */
	private void getResultsFromApi() {
		// Checks run in order, and each prompt's result comes back through onActivityResult, which
		// calls this method again. Once all checks pass, the sign-in screen opens under
		// RC_SIGN_IN.
		if (!isGooglePlayServicesAvailable()) {
			acquireGooglePlayServices();
		} else if (mCredential.getSelectedAccountName() == null) {
			chooseAccount();
		} else if (!AppUtils.isDeviceOnline(myContext)) {
			mErrorMsg = getString(R.string.result_nok_nointernet);
			// updateStatus shows textoProcessDlg, so this message itself is not displayed here.
			myHandler.post(updateStatus);
		} else {
			startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
		}
	}

	/**
	 * The annotation lets EasyPermissions call this method again after GET_ACCOUNTS is granted.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
	private void chooseAccount() {

		if (EasyPermissions.hasPermissions(
				myContext, android.Manifest.permission.GET_ACCOUNTS)) {
			String accountName = myContext.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE)
					.getString("accountName", null);

			// With a stored name the credential gets an account, so the next getResultsFromApi
			// passes this branch and goes on to the online check.
			if (accountName != null) {
				mCredential.setSelectedAccountName(accountName);

				Account account = new Account(accountName, "com.belbelor");
				mCredential.setSelectedAccount(account);

				getResultsFromApi();
			}
			else {
				// Launch Google sign-in so the user can pick an account
				startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), RC_SIGN_IN);
			}
		} else {
			// Request the GET_ACCOUNTS permission via a user dialog
			EasyPermissions.requestPermissions(
					this,
					"Esta aplicación requiere acceso a su cuenta de Google (vía CONTACTOS)",
					REQUEST_PERMISSION_GET_ACCOUNTS,
					android.Manifest.permission.GET_ACCOUNTS);
		}
	}

	/**
	 * The parameter hides the myContext field; sendMail uses this context for its dialog and
	 * toast. Exceptions are only printed.
	 */
	public void EnviarFichero(Context myContext, String sFilePath){

		try{

			LaunchMailWrapperActivity(myContext, sFilePath);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created while the activity is built on the main thread, so posted runnables run on the UI
	 * thread.
	 */
	final Handler myHandler = new Handler();

	/**
	 * Opens the dialog if it is hidden and shows textoProcessDlg as it is when this runs, so fast
	 * successive posts can show the latest text twice.
	 */
	final Runnable updateStatus = new Runnable() {
		public void run() {
			if (!mProgress.isShowing()){
				mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

				mProgress.show();
				mProgress.setContentView(R.layout.progressdialog);

				((TextView) mProgress.findViewById(R.id.textView0)).setTypeface(mFontType);
				((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
			}
			((TextView) mProgress.findViewById(R.id.textView1)).setText(textoProcessDlg);
		}
	};

	/**
	 * Used by EnviarPDF to toast the missing-recipient message.
	 */
	final Runnable toastit = new Runnable() {
		public void run() {
			Toast.makeText(myContext, textoProcessDlg, Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * Copies the PDF and opens a share chooser with the recipient, subject, body text and the copy
	 * attached, then returns SENDNINGMAIL_EMAIL_INTENT. The chooser's result comes back as
	 * RC_SENDING_EMAIL_INTENT.
	 */
	private int EnviarPDF_viaIntent(String sFirmadosFilePath) throws Exception{

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("application/pdf");

		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{accountDest});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.str_mail_subject));
		emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.str_mail_bodytext));

		File targetFile = new File(sFirmadosFilePath);
		if (targetFile.exists() && targetFile.canRead()) {

			// The name is "Reg_RGIAJ_" plus a yyyyMMdd_HHmmss timestamp; createTempFile adds
			// random digits before ".pdf", so two sends in the same second do not collide.
			// Locale.UK keeps the digits ASCII.
			myTemporalFile = File.createTempFile("Reg_RGIAJ_"+
						(new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(Calendar.getInstance().getTime())), ".pdf", getExternalCacheDir());

			try (InputStream in = new FileInputStream(sFirmadosFilePath);
				 OutputStream out = new FileOutputStream(myTemporalFile)) {
				// Copy the bits from input stream to output stream
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			}

			// The mail app gets a content URI for the copy, not the original, under the
			// "com.belbelor.fileprovider" authority.
			emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(myContext, "com.belbelor.fileprovider", myTemporalFile));

			startActivityForResult(Intent.createChooser(emailIntent, getString(R.string.str_mail_selectintent)),RC_SENDING_EMAIL_INTENT);
			return SENDNINGMAIL_EMAIL_INTENT;
		}

		// A missing or unreadable file yields 0. doInBackground then shows that the PDF could not
		// be opened.
		return SENDNINGMAIL_GENERAL_ERROR;
	}

	/**
	 * Sends through the Gmail API: checks the recipient, builds the MIME message, checks the
	 * network and sends. It returns SUCCESS, GENERAL_ERROR for no recipient, CONNECTION_ERROR when
	 * offline, or REQUEST_ID when authorization is needed; other failures are thrown with a
	 * resource prefix.
	 */
	private int EnviarPDF(String sFirmadosFilePath) throws Exception{

		MimeMessage mimeMessage;

		try {
			textoProcessDlg = "Creando mensaje...";
			myHandler.post(updateStatus);

			// Resetting both flags makes a later authorization request start a fresh wait in
			// doInBackground.
			bContinue = false;
			bErrorFound = false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(getString(R.string.result_nok_cuenta) + e.getMessage());
		}

		try {
			if(accountDest==null || accountDest.length() == 0){
				textoProcessDlg = getString(R.string.str_mail_error_cuentadestino);
				myHandler.post(toastit);
				return SENDNINGMAIL_GENERAL_ERROR;
			}

			File targetFile = new File(sFirmadosFilePath);
			// myFinalEmail, set by updateUI, is the sender address.
			mimeMessage = createEmailWithAttachment(accountDest, myFinalEmail, getString(R.string.str_mail_subject), getString(R.string.str_mail_bodytext), targetFile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(getString(R.string.result_nok_mail) + e.getMessage());
		}
		try{
			textoProcessDlg = "Comprobando red...";
			myHandler.post(updateStatus);
			if(!AppUtils.isDeviceOnline(myContext))
				return SENDNINGMAIL_CONNECTION_ERROR;

			textoProcessDlg = "Enviando documento...";
			myHandler.post(updateStatus);

			// The sender's email is also the Gmail user id.
			sendMessage(myService, myFinalEmail, mimeMessage);

			textoProcessDlg = "Completado OK";
			myHandler.post(updateStatus);

		} catch (UserRecoverableAuthIOException e) {
			//Abrir una ventana para que el usuario conceda permisos a la app en su nombre
			e.printStackTrace();
			// The user's answer reaches onActivityResult as REQUEST_AUTHORIZATION, which ends the
			// wait in doInBackground.
			startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
			return SENDNINGMAIL_REQUEST_ID; //O SEA... QUE NO ESTÁ FINALIZADO!!!
		} catch (Exception e) {
			e.printStackTrace();

			String sSendError;
			// When the exception has no message, the text of its cause is used instead.
			if(e.getMessage() != null)
				sSendError = e.getMessage();
			else
				sSendError = e.getCause().toString();
			throw new Exception(getString(R.string.result_nok_envio) + sSendError);
		}

		return SENDNINGMAIL_SUCCESS;
	}

	public void requestMailPermission() {
		// Pedir los permisos necesarios
		if (!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.GET_ACCOUNTS) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_CONTACTS) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_CONTACTS) ||
				!ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION))
		{
			ActivityCompat.requestPermissions(this ,Paso00_AppMain.PERMISSIONS_REQUIRED,
					1001);
		}
	}
}
