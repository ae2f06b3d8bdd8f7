package com.belbelor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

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
import com.google.api.services.gmail.GmailScopes;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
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

public class MailWrapperActivity_GmailAPI extends Activity
	implements
		EasyPermissions.PermissionCallbacks,
		GoogleApiClient.OnConnectionFailedListener
	{

	public String myStatus;
	private String textoProcessDlg;
	public String myFinalUser;
	private String mErrorMsg;
	private String myFinalEmail;
	private String accountDest;
	private ProgressDialog mProgress;

	private Gmail myService = null;
	private Context myContext;

	public boolean bGlobalFinalizado = false;
	private boolean bEnvioCompletado = false;
    public boolean bMailLoggedIn = false;
	/**
	 * Created while the activity is being built, so it is bound to the main looper and its posts
	 * run on the UI thread.
	 */
	final Handler myHandler = new Handler();
	Typeface mFontTypeBold, mFontType;

	//Firebase authentication
	private FirebaseAuth mAuth;
	private GoogleApiClient mGoogleApiClient;//Connect Gmail Api client
    private GoogleSignInClient mGoogleSignInClient;
	private GoogleAccountCredential mCredential;

	//Add constants
	static final int REQUEST_ACCOUNT_PICKER = 1000;
	static final int REQUEST_AUTHORIZATION = 1001;
	static final int REQUEST_GOOGLE_PLAY_SERVICES = 1002;
	static final int REQUEST_PERMISSION_GET_ACCOUNTS = 1003;
	static final int RC_SIGN_IN = 1009;
	/**
	 * These are EnviarPDF's return codes. REQUEST_ID (-1) means a consent screen has been launched
	 * and the caller must wait for it.
	 */
	static final int SENDNINGMAIL_GENERAL_ERROR = 0;
	static final int SENDNINGMAIL_SUCCESS = 1;
	static final int SENDNINGMAIL_CONNECTION_ERROR = 2;
	static final int SENDNINGMAIL_REQUEST_ID = -1;

	private volatile boolean bContinue = false;
	private volatile boolean bErrorFound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myContext = this;
		mProgress = new ProgressDialog(this);
		// Both font files must exist under assets/fonts, because every dialog setup applies these
		// typefaces.
		mFontTypeBold = Typeface.createFromAsset(myContext.getAssets(),"fonts/NeutraText-Demi.otf");
		mFontType = Typeface.createFromAsset(myContext.getAssets(),"fonts/NeutraText-Book.otf");

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(getString(R.string.server_client_id))
				.requestEmail()
				.build();

		// Create a GoogleApiClient with access to the Google Sign-In API and the
		// options specified by gso.
		mGoogleApiClient = new GoogleApiClient.Builder(myContext)
				.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
				.build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        //Initialize Firebase Auth
		mAuth = FirebaseAuth.getInstance();

		// SCOPES is static, so it is already set when this runs even though it is declared further
		// down. Every scope listed there is requested for this credential.
		mCredential = GoogleAccountCredential.usingOAuth2(myContext, Arrays.asList(SCOPES))
				.setBackOff(new ExponentialBackOff());

		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {

					@Override
					public void onSuccess(InstanceIdResult instanceIdResult) {
						String sToken = instanceIdResult.getToken();
						Log.e("newToken",sToken);
					}
				});

	}

	//Add scopes Gmail
	public static final String[] SCOPES = { GmailScopes.GMAIL_COMPOSE, GmailScopes.GMAIL_MODIFY,
			GmailScopes.GMAIL_SEND, GmailScopes.MAIL_GOOGLE_COM };

	@Override
    public void onStart() {
        super.onStart();
        //Check for an existing Firebase user; it is non-null if the user is already signed in
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // A Firebase user who is already signed in sets bMailLoggedIn here, which skips the
        // sign-in screen below.
        updateUI(currentUser);
        
		//No user logged in
		// by default Sign in the user
		if(!bMailLoggedIn) {
			signIn();
		}
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// No consent result comes any more: a worker waiting for it ends as refused.
		bErrorFound = true;
		bContinue = true;
	}

	/**
	 * Only updates the logged-in flag. updateUI calls it after already setting the flag itself.
	 */
	void ToogleSigninButton(boolean signedIn) {
        bMailLoggedIn = signedIn;
    }

	private void updateUI(FirebaseUser user) {
		hideProgressDialog();
		
		if(user != null) {
			myFinalUser = user.getDisplayName();
			myFinalEmail = user.getEmail();

			myStatus = getString(R.string.signed_in);
            bMailLoggedIn = true;
            ToogleSigninButton(true);

			// Preferences, the credential account and the Gmail client are updated only when the
			// user has an email address. setEmailFrom below runs for every signed-in user.
			if(myFinalEmail != null)
			{
				SharedPreferences sp = myContext
						.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
				SharedPreferences.Editor Ed=sp.edit();
				Ed.putString("accountName", myFinalEmail);
				Ed.putString("accountUser", myFinalUser);
				Ed.apply();

				Account googleAccount = new Account(myFinalEmail, "com.belbelor");
				mCredential.setSelectedAccount(googleAccount);

				MyAppRGIAJ app = (MyAppRGIAJ)myContext.getApplicationContext();
				app.setGMailCredential(mCredential);

				//Check if delegate available, if not create one
				myService = ((MyAppRGIAJ) getApplicationContext()).getEmailService();
				// Reuses the Gmail client held by the application. A new one is built only when
				// the application has none.
				if(myService == null) {
					HttpTransport transport = AndroidHttp.newCompatibleTransport();
					JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
					//Set application name
					myService = new com.google.api.services.gmail.Gmail.Builder(
							transport, jsonFactory, mCredential)
							.setApplicationName("myapprgiaj")
							.build();
				}
			}
			MyAppRGIAJ app = (MyAppRGIAJ)myContext.getApplicationContext();
            app.setEmailFrom(myService,myFinalUser,myFinalEmail);
		}
		else {
			SharedPreferences sp = this.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor Ed=sp.edit();
			Ed.putString("accountName", null);
			Ed.putString("accountUser", null);
			Ed.apply();
			// A signed-out state selects no account.
			mCredential.setSelectedAccount(null);

			MyAppRGIAJ app = (MyAppRGIAJ)myContext.getApplicationContext();
			app.setGMailCredential(mCredential);
			//Reset every object related with email to null
			myService = null;
			myFinalUser = null;
			myFinalEmail = null;

            myStatus = getString(R.string.signed_out);
            bMailLoggedIn = false;
            ToogleSigninButton(false);

			app.setEmailFrom(myService,myFinalUser,myFinalEmail);
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
	}
	/** Check that Google Play services APK is installed and up to date. */
	private boolean isGooglePlayServicesAvailable() {
		GoogleApiAvailability apiAvailability =
				GoogleApiAvailability.getInstance();
		final int connectionStatusCode =
				apiAvailability.isGooglePlayServicesAvailable(myContext);
		return connectionStatusCode == ConnectionResult.SUCCESS;
	}

	/** Attempt to resolve a missing, out-of-date, invalid or disabled Google
	 * Play Services installation via a user dialog, if possible. */
	private void acquireGooglePlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		final int connectionStatusCode =
				apiAvailability.isGooglePlayServicesAvailable(myContext);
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
	void showGooglePlayServicesAvailabilityErrorDialog(
			final int connectionStatusCode) {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
		apiAvailability.getErrorDialog(
				MailWrapperActivity_GmailAPI.this,
				connectionStatusCode,
				REQUEST_GOOGLE_PLAY_SERVICES).show();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// An unresolvable error has occurred and a connection to Google APIs
		// could not be established. Display an error message, or handle
		// the failure silently
		mErrorMsg = "onConnectionFailed!";
	}

	private void showProgressDialog(String sMessage) {

		if (mProgress != null && !mProgress.isShowing()) {
			// show() comes first because the dialog installs its own layout when it is first
			// shown. Setting the custom layout after that keeps it, and the findViewById calls
			// need that layout.
			mProgress.show();
			mProgress.setContentView(R.layout.progressdialog);
			((TextView)mProgress.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
			((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
		}
		//Set message title
		((TextView) mProgress.findViewById(R.id.textView1)).setText(sMessage);
	}

	private void hideProgressDialog() {
		if (mProgress != null && mProgress.isShowing()) {
			mProgress.dismiss();
		}
	}

	public void revokeAccess() {
		// Firebase sign out
		showProgressDialog(getString(R.string.op_session_loggingout));
		mAuth.signOut();

		// Google revoke access
		mGoogleSignInClient.revokeAccess().addOnCompleteListener((Activity) myContext,
				new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						updateUI(null);
					}
				});
	}

	public void signIn() {
		showProgressDialog(getString(R.string.str_mail_searching));
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case REQUEST_GOOGLE_PLAY_SERVICES:
				if (resultCode != RESULT_OK) {
					mErrorMsg = getString(R.string.info_requirements_01);
				} else {
					getResultsFromApi();
				}
				break;
			case REQUEST_ACCOUNT_PICKER:
				if (resultCode == RESULT_OK && data != null &&
						data.getExtras() != null) {
					String accountName =
							data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) {
						SharedPreferences sp = getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = sp.edit();
						editor.putString("accountName", accountName);
						editor.apply();
						Account googleAccount = new Account(accountName, "com.belbelor");
						mCredential.setSelectedAccount(googleAccount);
						getResultsFromApi();
					}
				}
				break;
			//User permission
			case REQUEST_AUTHORIZATION:
				// Both branches set bContinue so the waiting worker wakes up. Only a refusal sets
				// bErrorFound, which makes the worker report a permissions error instead of
				// retrying the send.
				if (resultCode == RESULT_OK) {
                	getResultsFromApi();
					bContinue = true;
				}else{
					bContinue = true;
					bErrorFound = true;
				}
				break;

			case RC_SIGN_IN:
				if (requestCode == RC_SIGN_IN) {
					// The Task returned from this call is always completed, no need to attach a listener.
					Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
					try {
						GoogleSignInAccount account = task.getResult(ApiException.class);
						if(account != null) {
							firebaseAuthWithGoogle(account);
						}
					} catch (ApiException e) {
						Log.w(TAG, "Google sign in failed", e);
						Toast.makeText(myContext,getString(R.string.result_nok_authenticationfailed) + e.getMessage(),Toast.LENGTH_SHORT).show();
						updateUI(null);
					}
				}
				break;
			// Request code 16 deletes myTemporalFile whatever resultCode is. A failed delete only
			// shows a toast.
			case Paso00_AppMain.PDF_VIEWER:
				if (myTemporalFile != null) {
					boolean bOK = myTemporalFile.delete();
					if (!bOK) {
						Toast.makeText(myContext,getString(R.string.result_nok_filedeleteerror),Toast.LENGTH_SHORT).show();
					}
				}
				break;
		}
	}

	private String TAG = "ContentValues";

	private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
		Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());

		showProgressDialog(getString(R.string.str_mail_connectiong));
		// The ID token is present only because the sign-in options ask for one with
		// server_client_id.
		AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
		mAuth.signInWithCredential(credential)
				.addOnCompleteListener((Activity) myContext, new OnCompleteListener<AuthResult>() {
					@Override
					public void onComplete(Task<AuthResult> task) {
						if (task.isSuccessful()) {
							// Sign in success, update UI with the signed-in user's information
							Log.d(TAG, "signInWithCredential:success");
							FirebaseUser user = mAuth.getCurrentUser();
							updateUI(user);
						} else {
							// If sign in fails, display a message to the user.
							Log.w(TAG, "signInWithCredential:failure", task.getException());
							Toast.makeText(myContext, "Fallo de autenticaci\u00c3\u00b3n.",
									Toast.LENGTH_SHORT).show();
							updateUI(null);
						}

						hideProgressDialog();
					}
				});
	}

	/**
	 * Create a MimeMessage using the parameters provided.
	 *
	 * @param to Email address of the receiver.
	 * @param from Email address of the sender, the mailbox account.
	 * @param subject Subject of the email.
	 * @param bodyText Body text of the email.
	 * @param file File to be attached.
	 *
	 * @return MimeMessage to be used to send email.
	 * @throws MessagingException
	 * @throws IOException
	 */
	public static MimeMessage createEmailWithAttachment(String to,
														String from,
														String subject,
														String bodyText,
														File file)
			throws MessagingException, IOException {

		Properties props = new Properties();
		// The message is only built and serialized here and is never sent by JavaMail, so an empty
		// Properties is enough.
		Session session = Session.getDefaultInstance(props, null);

		MimeMessage email = new MimeMessage(session);

		email.setFrom(new InternetAddress(from));
		email.addRecipient(javax.mail.Message.RecipientType.TO,
				new InternetAddress(to));
		email.setSubject(subject);

		MimeBodyPart mimeBodyPart = new MimeBodyPart();
		// The body is sent as HTML, so str_mail_bodytext is read as markup.
		mimeBodyPart.setContent(bodyText, "text/html");

		Multipart multipart = new MimeMultipart();
		multipart.addBodyPart(mimeBodyPart);

		mimeBodyPart = new MimeBodyPart();
		// The file's bytes are read when the message is written out in createMessageWithEmail. A
		// missing file shows up there, not at this line.
		FileDataSource source = new FileDataSource(file);

		mimeBodyPart.setDataHandler(new DataHandler(source));
		mimeBodyPart.setFileName(file.getName());

		multipart.addBodyPart(mimeBodyPart);
		email.setContent(multipart);

		return email;
	}

	/**
	 * Create a Message from an email.
	 *
	 * @param emailContent Email to be set to raw of message
	 * @return a Message containing a base64url encoded email.
	 * @throws IOException
	 * @throws MessagingException
	 */
	public com.google.api.services.gmail.model.Message createMessageWithEmail(MimeMessage emailContent)
			throws MessagingException, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		emailContent.writeTo(buffer);
		byte[] bytes = buffer.toByteArray();
		// The Gmail raw field takes URL-safe base64, not standard base64.
		String encodedEmail = Base64.encodeBase64URLSafeString(bytes);
		// The base64url string grows by 4 characters for every 3 bytes, and this encoder adds no
		// padding. A limit of 35,000,000 characters therefore allows about 26,250,000 bytes of raw
		// MIME. For example, a 30 MB attachment is rejected here, before any network call.
		if(encodedEmail.length() > 35000000) {
			System.err.println(myContext.getString(R.string.result_nok_mailtoolong));
			throw new IOException(myContext.getString(R.string.result_nok_mailtoolong));
		}
		com.google.api.services.gmail.model.Message message = new com.google.api.services.gmail.model.Message();
		message.setRaw(encodedEmail);
		return message;
	}

	/**
	 * Send an email from the user's mailbox to its recipient.
	 *
	 * @param service Authorized Gmail API instance.
	 * @param userId User's email address. The special value "me"
	 * can be used to indicate the authenticated user.
	 * @param email Email to be sent.
	 * @throws MessagingException
	 * @throws IOException
	 */
	public com.google.api.services.gmail.model.Message sendMessage(Gmail service,
					  String userId,
					  MimeMessage email)
			throws MessagingException, IOException {
		com.google.api.services.gmail.model.Message message = createMessageWithEmail(email);
		message = service.users().messages().send(userId, message).execute();

		System.out.println("Message id: " + message.getId());
		System.out.println(message.toPrettyString());
		return message;
	}

	public void LaunchMailWrapperActivity(Context ctx,String sFirmadosPath) throws Exception {
		//Get email id saved for the destination account
		SharedPreferences spEmailDest = this.getApplicationContext().getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
		// Null when no destination has been saved. EnviarPDF treats null and "" the same.
		accountDest = spEmailDest.getString("accountDest",null);

		sendMail(TAG,ctx,sFirmadosPath);
	}

	/**
	 * Start sending email in a worker thread from caller
	 * @param TAG log tag
	 * @param context context used for the progress dialog and messages
	 * @param sFirmadosPath path of the file to be attached
	 * */
	private void sendMail(String TAG,Context context,String sFirmadosPath) {
		try {
			// Replaces the dialog with one bound to the caller's context. onPreExecute,
			// updateStatus and onPostExecute all use this new instance.
			mProgress = new ProgressDialog(context);
			mProgress.setMessage(getString(R.string.str_mail_connectiong));

			// The constructor runs on the caller's thread and replaces myService with a new client
			// built on mCredential.
			new MailWrapperActivity_GmailAPI.MakeRequestTask(mCredential,sFirmadosPath)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		} catch (Exception e)
		{
			Log.e(TAG, e.getMessage());
			Toast toast = Toast.makeText(context, context.getString(R.string.result_nok_cuenta),Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0,  0);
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
		// The checks run in order: Play services, then the selected account, then the network.
		// Only the first failing check acts. When all of them pass, the flow ends in the
		// RC_SIGN_IN screen rather than a Gmail call.
		if (! isGooglePlayServicesAvailable()) {
			acquireGooglePlayServices();
		} else if (mCredential.getSelectedAccountName() == null) {
			chooseAccount();
		} else if (! isDeviceOnline()) {
			mErrorMsg = getString(R.string.result_nok_nointernet);
			myHandler.post(updateStatus);
		} else {
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
			startActivityForResult(signInIntent, RC_SIGN_IN);
		}
	}

	/**
	 * Attempts to set the account used with the API credentials. If an account
	 * name was previously saved it will use that one; otherwise the Google
	 * sign-in screen will be shown to the user. Note that the setting the
	 * account to use with the credentials object requires the app to have the
	 * GET_ACCOUNTS permission, which is requested here if it is not already
	 * present. The AfterPermissionGranted annotation indicates that this
	 * function will be rerun automatically whenever the GET_ACCOUNTS permission
	 * is granted.
	 */
	@AfterPermissionGranted(REQUEST_PERMISSION_GET_ACCOUNTS)
	private void chooseAccount() {
		// EasyPermissions calls this method again once GET_ACCOUNTS is granted. A saved account
		// name goes straight back into getResultsFromApi.
		if (EasyPermissions.hasPermissions(
				myContext, Manifest.permission.GET_ACCOUNTS)) {
			String accountName = myContext.getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE)
					.getString("accountName", null);
			if (accountName != null) {
				Account googleAccount = new Account(accountName, "com.belbelor");
				mCredential.setSelectedAccount(googleAccount);
				getResultsFromApi();
			} else {
				// Let the user choose an account through the Google sign-in screen
				Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				startActivityForResult(signInIntent, RC_SIGN_IN);
			}
		} else {
			// Request the GET_ACCOUNTS permission via a user dialog
			EasyPermissions.requestPermissions(
					this, "Esta aplicaci\u00c3\u00b3n requiere acceso a su cuenta de Google (v\u00c3\u00ada CONTACTOS)",
					REQUEST_PERMISSION_GET_ACCOUNTS,
					Manifest.permission.GET_ACCOUNTS);
		}
	}

	/**
	 * Checks whether the device currently has a network connection.
	 * @return true if the device has a network connection, false otherwise.
	 */
	public boolean isDeviceOnline() {
		ConnectivityManager connMgr =
				(ConnectivityManager) myContext
						.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service, the device counts as offline.
		if (connMgr == null) {
			return false;
		}
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * An asynchronous task that handles the Gmail API call.
	 * Placing the API calls in their own task ensures the UI stays responsive.
	 */
	private class MakeRequestTask extends AsyncTask<Void, Void, Void> {
		private Exception mLastError = null;
		private String sFirmadosPath;

		MakeRequestTask(GoogleAccountCredential credential,String sFirmadosPath) {
			this.sFirmadosPath = sFirmadosPath;
			HttpTransport transport = AndroidHttp.newCompatibleTransport();
			JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
			// Overwrites the outer myService, so the later send always uses this client and not
			// the one from the application.
			myService = new com.google.api.services.gmail.Gmail.Builder(
					transport, jsonFactory, credential)
					.setRootUrl(System.getProperty("gmail.root.url", Gmail.DEFAULT_ROOT_URL))
					.setApplicationName("myapprgiaj")
					.build();
		}

		/**
		 * Background task to call Gmail API.
		 * @param params no parameters needed for this task.
		 * */
		@Override
		protected Void doInBackground(Void... params) {
            try {
                // Fails fast when offline. EnviarPDF checks the network again after the message
                // has been built.
                if (!isDeviceOnline()) {
					bEnvioCompletado = false;
					mErrorMsg = getString(
							R.string.result_nok_opfailure) + getString(R.string.result_nok_nointernet);
                    return null;
                }
                bEnvioCompletado = false;
                int i = EnviarPDF(sFirmadosPath);
                if (i ==  SENDNINGMAIL_CONNECTION_ERROR)
                {
					bEnvioCompletado = false;
					mErrorMsg =
							getString(
									R.string.result_nok_opfailure) + getString(R.string.result_nok_nointernet);
	                return null;
                }
                else if (i ==  SENDNINGMAIL_SUCCESS)
                {
					bEnvioCompletado = true;
					textoProcessDlg = "Completado";
					myHandler.post(updateStatus);
					//Sleep 500 to display 100%
					Thread.sleep(500);
	                return null;
                }
	            else if (i ==  SENDNINGMAIL_REQUEST_ID)
	            {
					// Clears the flag again just before waiting, so the loop waits for the consent
					// result that EnviarPDF has just requested.
					bContinue = false;
					//Waiting some time to catch when the user select an option
					//~Try to put this doInBackground thread to sleep while OnActivityResult response is run in main thread
					//*** OnActivityResult(request,result=OK...) at this moment requires REQUEST_AUTHORIZATION ***
					while(bContinue == false) {
						Thread.sleep(50);
					}
					if(bErrorFound) {
						bEnvioCompletado = false;
						mErrorMsg = getString(
								R.string.str_mail_error_permisos);
						return null;
					}
					textoProcessDlg = "Completando env\u00c3\u00ado";
					myHandler.post(updateStatus);
					// This is the second and last attempt. Any result other than SUCCESS falls
					// through to the final return with bEnvioCompletado still false.
					if(EnviarPDF(sFirmadosPath) == SENDNINGMAIL_SUCCESS) {
						bEnvioCompletado = true;
						textoProcessDlg = "Completado";
						myHandler.post(updateStatus);
						//Sleep 500 to display 100%
						Thread.sleep(500);
						return null;
					}
	            }
	        } catch (Exception e) {
                if (mProgress.isShowing()) mProgress.dismiss();
                e.printStackTrace();
				mLastError = e;
				bEnvioCompletado = false;
				mErrorMsg = e.getMessage();
            }
            return null;
		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before doInBackground and shows the dialog full-screen and not
			// cancelable.
			if (!mProgress.isShowing())//compruebo si mProgress no se esta mostrando y si es true entonces...
			{//aqui se establecen las propiedades iniciales de la ventana dialog
				mProgress.setIndeterminate(true);
				mProgress.setCancelable(false);
                mProgress.show();//se muestra la ventana ProgressDialog
                mProgress.setContentView(R.layout.progressdialog);

				//Set ProgressDialog to fill_parent
				mProgress.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
				((TextView) mProgress.findViewById(R.id.textView0)).setTypeface(mFontTypeBold);
				((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
			}
			//Set message title
			((TextView) mProgress.findViewById(R.id.textView1)).setText(getString(R.string.str_mail_connectiong));

		}//onPreExecute constructs a graphical message to show to the user
 //in this case just a progress dialog


		@Override
		protected void onPostExecute(Void output) {

			if (mProgress.isShowing()) mProgress.dismiss();//se cierra la ventana mProgress

			if(bEnvioCompletado) {
				try {
					// Only the first "/Escaneados/" segment is rewritten. For example,
					// "/x/Escaneados/a.pdf" becomes "/x/Descargados/a.pdf" with ext "pdf" (AppUtils
					// adds the dot). A path without that segment gives a destination equal to the
					// source.
					String destPath = new File(sFirmadosPath.replace("/Escaneados/", "/Descargados/")).getPath();
					String ext = sFirmadosPath.substring(sFirmadosPath.lastIndexOf(".") + 1);
					AppUtils.MoveFileSource2Dest(myContext, sFirmadosPath, destPath, ext).getAbsolutePath();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(myContext,e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
            else
            {
            	Toast.makeText(myContext, mErrorMsg, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * The recoverable auth case reuses REQUEST_AUTHORIZATION, so its result goes through the
         * same branch as the wait loop.
         */
        @Override
        protected void onCancelled() {
            mProgress.hide();
            if (mLastError != null) {
                if (mLastError instanceof GooglePlayServicesAvailabilityIOException) {
                    showGooglePlayServicesAvailabilityErrorDialog(
                            ((GooglePlayServicesAvailabilityIOException) mLastError).getConnectionStatusCode());
                } else if (mLastError instanceof UserRecoverableAuthIOException) {
					startActivityForResult(
							((UserRecoverableAuthIOException) mLastError).getIntent(),
							MailWrapperActivity_GmailAPI.REQUEST_AUTHORIZATION);
                } else {
                    mErrorMsg = getString(R.string.execution_error) + mLastError.getMessage();
                }
            } else {
                mErrorMsg = "Solicitud cancelada";
            }
        }
    }


	private int EnviarPDF(String sFirmadosPath) throws Exception
	{
		int iReturn = SENDNINGMAIL_GENERAL_ERROR;

		MimeMessage emailMsg;
		String destinatario;
		try
		{
			textoProcessDlg = "Creando mensaje...";
			myHandler.post(updateStatus);
			//Reset stopping flag
			bContinue = false;
			bErrorFound = false;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception(getString(R.string.result_nok_cuenta) + e.getMessage());
		}

        try
        {
			// With no saved destination, GENERAL_ERROR (0) is returned and onPostExecute shows the
			// message as a toast.
			if(accountDest == null || accountDest.length() == 0)
			{
				textoProcessDlg = getString(R.string.str_mail_error_cuentadestino);
				mErrorMsg = textoProcessDlg;
				return iReturn;
			}
			destinatario = accountDest;
			File myNewPdf = new File(sFirmadosPath);
			emailMsg = createEmailWithAttachment(destinatario,myFinalEmail
					,getString(R.string.str_mail_subject),getString(R.string.str_mail_bodytext),myNewPdf);

        } catch (Exception e) {
            e.printStackTrace();
			throw new Exception(getString(R.string.result_nok_mail) + e.getMessage());
        }

		try{
			textoProcessDlg = "Comprobando red...";
			myHandler.post(updateStatus);
			if(! isDeviceOnline()) {
				return SENDNINGMAIL_CONNECTION_ERROR;
			}
			textoProcessDlg = "Enviando documento...";
			myHandler.post(updateStatus);
			// Sends with the sender's own address as the user id. That is the address Firebase
			// sign-in stored in myFinalEmail.
			sendMessage(myService,myFinalEmail,emailMsg);

			textoProcessDlg = "Completado OK";
			myHandler.post(updateStatus);
			iReturn = SENDNINGMAIL_SUCCESS;
		}
		catch (final UserRecoverableAuthIOException recoverableException) {
            recoverableException.printStackTrace();
            // Request explicit auth
            Intent intent = recoverableException.getIntent();
            iReturn = SENDNINGMAIL_REQUEST_ID;
            startActivityForResult(intent, REQUEST_AUTHORIZATION);
        }
		catch (Exception e)
		{
			// The message is preferred. The cause's text, else the exception's, is used only when
			// the message is null.
			String ex = e.getMessage() != null ? e.getMessage() : String.valueOf(e.getCause() != null ? e.getCause() : e);
			e.printStackTrace();
			throw new Exception(getString(R.string.result_nok_envio) + ex);
		}
		return iReturn;
	}

	public void requestMailPermission() {
		// A permission request is made only when at least one of the five rationale checks is
		// false. The request reuses REQUEST_AUTHORIZATION as its code, and its result goes to
		// onRequestPermissionsResult, not onActivityResult.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
				&& ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.READ_CONTACTS)
				&& ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_CONTACTS)
				&& ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.ACCESS_FINE_LOCATION)
				) {

		} else {
			ActivityCompat.requestPermissions(this, Paso00_AppMain.PERMISSIONS_REQUIRED, REQUEST_AUTHORIZATION);
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> list) {
		//Nothing to do
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> list) {

		Toast.makeText(myContext,"Permission denied!" + list.toString(),Toast.LENGTH_LONG).show();
	}

	public File myTemporalFile;
//	Tries to send file as attachd via Android device
	public void EnviarFichero(Context ctx, String outputFileName)
	{
		try
		{
			LaunchMailWrapperActivity(ctx, outputFileName);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posted from the worker thread and run on the UI thread. It reads textoProcessDlg when it
	 * runs, not when it was posted. If "Comprobando red..." and "Enviando documento..." are posted
	 * close together, both runs may show the second text.
	 */
	final Runnable updateStatus = new Runnable() {
		@Override
		public void run() {
			if (!mProgress.isShowing())
			{
				mProgress.show();
				mProgress.setContentView(R.layout.progressdialog);

				((TextView) mProgress.findViewById(R.id.textView0)).setTypeface(mFontType);
				((TextView) mProgress.findViewById(R.id.textView1)).setTypeface(mFontType);
			}
			((TextView) mProgress.findViewById(R.id.textView1)).setText(textoProcessDlg);
		}
	};
	final Runnable toastit = new Runnable()
	{
		@Override
		public void run() {
			Toast.makeText(myContext,textoProcessDlg, Toast.LENGTH_SHORT).show();
		}
	};
	}
