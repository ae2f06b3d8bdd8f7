/*
 * Lets the user sign in with a Google account through Firebase Authentication and set a
 * destination mail address. onCreate wires the views, restores the saved destination from the
 * shared preferences file and builds the Gmail OAuth credential, the Google sign-in client and the
 * FirebaseAuth instance; onStart then shows the current Firebase user. Signing in runs through
 * signIn, onActivityResult, firebaseAuthWithGoogle and then updateUI, while signing out runs
 * through revokeAccess to updateUI(null). updateUI writes the account name and user into
 * preferences, the credential and the application object, and it starts by hiding the progress
 * dialog that the other steps open.
 */
package com.belbelor;

import android.accounts.Account;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.gmail.Gmail;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class Mail01_Config_firebase extends Activity
		implements EasyPermissions.PermissionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code that ties the intent started in signIn to its result in onActivityResult;
     * results with any other code are ignored there.
     */
    static final int RC_SIGN_IN = 1009;

    /**
     * Assigned in onCreate both before and inside the try block; onStart reads it, which is safe
     * because onCreate always runs first.
     */
    private FirebaseAuth mAuth;

    /**
     * These three views show the signed-in user's name, email and state; updateUI fills them in
     * both branches.
     */
    TextView mUserNameTextView;
    TextView mUserMailTextView;
    TextView mStatus;
    /**
     * Created in onCreate and shared by showProgressDialog and hideProgressDialog, so neither may
     * run before onCreate.
     */
    ProgressDialog mProgress;

    /**
     * Set only by ToogleSigninButton. The sign-in button's click listener reads it to choose
     * between revokeAccess and signIn.
     */
    private boolean bUserLoggedIn = false;

    /**
     * Set to this activity in onCreate; used for asset loading and the connectivity check in
     * signIn.
     */
    private Context myContext = null;

    private Typeface mFontType;
    private Typeface mFontTypeBold;

    /**
     * Built lazily in updateUI the first time a user with an email is shown, set back to null on
     * sign-out, and passed to the application object through setEmailFrom.
     */
    private Gmail myService = null;
    /**
     * OAuth credential for the Gmail scopes; updateUI selects or clears its account and hands the
     * same instance to the application object.
     */
    private GoogleAccountCredential mCredential;

    /**
     * Refers to the same activity_TEXT2 view as the one styled above; the catch block in onCreate
     * and onConnectionFailed write their error messages into it.
     */
    private TextView mOutputText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features can't be requested once content
        // has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);			// Quitar barra
        setContentView(R.layout.mail_config);

        myContext = this;

        //Tipografía
        mFontTypeBold = Typeface.createFromAsset(getAssets(), "fonts/NeutraText-Demi.otf");
        mFontType = Typeface.createFromAsset(myContext.getAssets(), "fonts/NeutraText-Book.otf");

        // Views
        mUserNameTextView = (TextView) findViewById(R.id.SEND_data_tab_01);
        mUserMailTextView = (TextView) findViewById(R.id.SEND_data_tab_02);
        mStatus = (TextView) findViewById(R.id.SEND_data_tab_04);

        TextView tv;
        tv=(TextView) findViewById(R.id.activity_TITLE);
        tv.setTypeface(mFontTypeBold);
        tv=(TextView) findViewById(R.id.activity_TEXT);
        tv.setTypeface(mFontType);

        // Mostrar información del proceso
        tv=(TextView) findViewById(R.id.activity_TEXT2);
        tv.setTypeface(mFontType);

        tv=(TextView) findViewById(R.id.TABLA_error_ttl);
        tv.setTypeface(mFontTypeBold);

        tv=(TextView) findViewById(R.id.TABLA_mailtitle);
        tv.setTypeface(mFontTypeBold);

        tv=(TextView) findViewById(R.id.SEND_data_tab_01_ttl);
        tv.setTypeface(mFontType);
        mUserNameTextView.setTypeface(mFontType);

        tv=(TextView) findViewById(R.id.SEND_data_tab_02_ttl);
        tv.setTypeface(mFontType);
        mUserMailTextView.setTypeface(mFontType);

        tv=(TextView) findViewById(R.id.SEND_data_tab_04_ttl);
        tv.setTypeface(mFontType);
        mStatus.setTypeface(mFontType);

        tv=(TextView) findViewById(R.id.TABLA_mailDesttitle);
        tv.setTypeface(mFontTypeBold);

        tv=(TextView) findViewById(R.id.SEND_data_tab_03_ttl);
        tv.setTypeface(mFontType);

        tv=(TextView) findViewById(R.id.SEND_data_tab_03);
        tv.setTypeface(mFontType);

        mProgress = new ProgressDialog(this);
        mProgress.setMessage( getString(R.string.str_mail_connectiong) );

        // Mostrar información del proceso
        mOutputText = (TextView) findViewById(R.id.activity_TEXT2);

        //<----------------------------------------------------------------------------
        //Guardar la cuenta de correo
        // Restore preferences
        final SharedPreferences myPrefs = this.getApplicationContext().
                getSharedPreferences("com.sp.main_preferences", Context.MODE_PRIVATE);
        // Null when no destination has ever been saved; the edit field then keeps the text from
        // the layout.
        final String accountDest= myPrefs.getString("accountDest", null);
        final EditText yourEditText= (EditText) findViewById(R.id.SEND_data_tab_03);

        if (accountDest!=null){
            yourEditText.setText(accountDest);
        }

        //<----------------------------------------------------------------------------

        // Initialize credentials and service object.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getApplicationContext(), Arrays.asList(MailWrapperActivity.SCOPES))
                .setBackOff(new ExponentialBackOff());

        // Inicialización de firebase
        mAuth = FirebaseAuth.getInstance();

    //-----------------------------------------------------------------------------------------------
        try {

        // Wrapping this setup in a try lets a missing view or sign-in setup failure show a toast
        // and an error text instead of crashing onCreate. mOutputText is assigned before the try
        // so the catch can use it.
        Button mBntBACK= (Button) findViewById(R.id.Btn_BACK);
        mBntBACK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Restore preferences
                String strDestinatario=yourEditText.getText().toString();

                if ((strDestinatario.contains("@")==false) || (strDestinatario.contains(".")==false)){
                    Toast toast1 = Toast.makeText(getApplicationContext(),
                            getString(R.string.str_mail_error_cuentadestino), Toast.LENGTH_SHORT);
                    toast1.show();
                } else {

                    SharedPreferences.Editor editor = myPrefs.edit();
                    editor.putString("accountDest",strDestinatario);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so closing right afterwards does not lose the value.
                    editor.apply();
                }

                onBackPressed();
                finish(); // close this activity and return to preview activity (if there is any)

            }
        });

        //<----------------------------------------------------------------------------

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        // The SignInButton's first child is cast to its label TextView so the text can switch
        // between the login and logout strings.
        TextView textView = (TextView) signInButton.getChildAt(0);

        // bUserLoggedIn is still its initial false here, so the login label is shown until
        // updateUI from onStart sets the real state.
        if (bUserLoggedIn) textView.setText(getString(R.string.op_session_logout));
        else textView.setText(getString(R.string.op_session_login));

        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bUserLoggedIn) revokeAccess();
                else signIn();
            }
        });

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and
        // basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        mAuth = FirebaseAuth.getInstance();

    } catch (Exception e) {
        e.printStackTrace();

        Toast toast1 = Toast.makeText(getApplicationContext(),
                "Exception thrown: " + e.getMessage(), Toast.LENGTH_SHORT);
        toast1.show();
        // The user sees a short toast with the exception message and a lasting error text in the
        // output view.
        mOutputText.setText(getString(R.string.str_mail_error));
    }
        //<---------------------------------------------------------------------
        //</ Firebase
        //<---------------------------------------------------------------------
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if user is signed in (non-null) and update UI accordingly.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // Firebase keeps the last signed-in user between launches, so a returning user is shown as
        // signed in without pressing the button; a null user leads to the signed-out view.
        updateUI(currentUser);
    }

    /**
     * Records the signed-in state and switches the button label. It hides the TABLA_mailcortina
     * view when signed in and shows it when signed out. Called only from updateUI.
     */
    void ToogleSigninButton(boolean bBTNon)  // Toogle the sign in/sign out button test
    {
        bUserLoggedIn = bBTNon;

        SignInButton signInButton = (SignInButton) findViewById(R.id.sign_in_button);
        TextView textView = (TextView) signInButton.getChildAt(0);

        if (bUserLoggedIn) {
            findViewById(R.id.TABLA_mailcortina).setVisibility(View.GONE);
            textView.setText(getString(R.string.op_session_logout));
        } else {
            findViewById(R.id.TABLA_mailcortina).setVisibility(View.VISIBLE);
            textView.setText(getString(R.string.op_session_login));
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();  // optional depending on your needs
        finish();
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // A cancelled or failed sign-in makes getResult throw ApiException. The catch below
            // then shows the error and resets the screen to signed out.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Google Sign In was successful, authenticate with Firebase
                GoogleSignInAccount account = task.getResult(ApiException.class);

                if (account!=null) {
                    firebaseAuthWithGoogle(account);
                }
            } catch (ApiException e) {
                // Google Sign In failed, update UI appropriately
                Log.w("ContentValues", "Google sign in failed", e);
                String strErr0 = getString(R.string.result_nok_authenticationfailed);
                // The failure string and the exception message are joined with no separator
                // between them.
                String strErr1 = strErr0 + e.getMessage();
                Toast toast1 = Toast.makeText(getApplicationContext(),strErr1, Toast.LENGTH_SHORT);
                toast1.show();

                // Besides resetting the views, this hides the searching dialog that signIn opened.
                updateUI(null);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passes the result on to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> list) {
        // Do nothing.
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> list) {
        // Do nothing.
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        mOutputText.setText( getString(R.string.op_connectionfailed) );

    }

    //<---------------------------------------------------------------------
    //</ Firebase
    //<---------------------------------------------------------------------
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d("ContentValues", "firebaseAuthWithGoogle:" + acct.getId());
        // Changes the dialog from the searching message set in signIn to the connecting message.
        // Because the dialog is usually already open, showProgressDialog only replaces its text.
        showProgressDialog( getString(R.string.str_mail_connectiong) );
        // Exchanges the Google ID token, requested with requestIdToken in onCreate, for a Firebase
        // credential. The access token argument is null because only the ID token is used.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        // The listener is bound to this activity, so Play services drops it if the activity stops
        // before the task completes.
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d("ContentValues", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            updateUI(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w("ContentValues", "signInWithCredential:failure", task.getException());
                            Toast.makeText(getApplicationContext(), "Fallo de autenticaciÃ³n.", Toast.LENGTH_SHORT).show();
                            updateUI(null);
                        }

                        // updateUI has already hidden the dialog in both branches, so this call
                        // does nothing then because hideProgressDialog checks isShowing first.
                        hideProgressDialog();
                    }
                });
    }

    private void showProgressDialog(String msg) {
        // The custom layout and fonts are set up only when the dialog is not already showing.
        // setContentView comes after show so the dialog's own content setup during show does not
        // replace it.
        if (!mProgress.isShowing()) {
            mProgress.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            mProgress.show();
            mProgress.setContentView(R.layout.progressdialog);

            TextView textView0 = (TextView) mProgress.findViewById(R.id.textView0);
            textView0.setTypeface(mFontTypeBold);
            TextView textView1 = (TextView) mProgress.findViewById(R.id.textView1);
            textView1.setTypeface(mFontType);
        }
        // The message is set on every call, so an open dialog just gets the new text, as
        // firebaseAuthWithGoogle relies on.
        TextView textView1 = (TextView) mProgress.findViewById(R.id.textView1);
        textView1.setText(msg);
    }

    private void hideProgressDialog() {
        if (mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }
    private void signIn() {

        //---------------------------------------------------
        // Check connexion
        //---------------------------------------------------

        if (!AppUtils.isDeviceOnline(myContext)) {
            // Offline, signIn shows a toast made of the title and no-internet strings and returns
            // before any dialog is opened or intent started.
            String strResultDesc= this.getString(R.string.result_nok_title);
            strResultDesc += this.getString(R.string.result_nok_nointernet);

            Toast toast1 = Toast.makeText(getApplicationContext(),
                    strResultDesc, Toast.LENGTH_SHORT);
            toast1.show();

            return;
        }

        // The dialog stays open until the result reaches updateUI, either directly from
        // onActivityResult on failure or through firebaseAuthWithGoogle.
        showProgressDialog( getString(R.string.str_mail_searching ));

        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result arrives in onActivityResult under RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    private void revokeAccess() {

        showProgressDialog( getString(R.string.op_session_loggingout ));

        // Firebase sign-out takes effect at once. Revoking Google access is asynchronous, and
        // updateUI(null) runs only when that task completes, whether or not it succeeded.
        mAuth.signOut();

        // Google revoke access
        mGoogleSignInClient.revokeAccess().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        updateUI(null);
                    }
                });
    }

    /**
     * Brings the screen, preferences, credential and application object into line with the given
     * user; null means signed out. It is reached from onStart, sign-in success or failure, and
     * revoke completion.
     */
    private void updateUI(FirebaseUser user) {
        hideProgressDialog();
        if (user != null) {

            // Either value can be null. The views then show empty text, and a null email skips the
            // Gmail setup below.
            String userName = user.getDisplayName();
            String userMail = user.getEmail();

            mUserNameTextView.setText(userName);
            mUserMailTextView.setText(userMail);

            mStatus.setText(getString(R.string.signed_in));
            ToogleSigninButton(true);

            // Credenciales de Gmail
            if (userMail!=null) {
                // Añadir el email del usuario
                final SharedPreferences myPrefs = getSharedPreferences("com.sp.main_preferences",
                        Context.MODE_PRIVATE);

                // Saved under accountName and accountUser in the same preferences file that holds
                // accountDest.
                SharedPreferences.Editor editor = myPrefs.edit();
                editor.putString("accountName",userMail);
                editor.putString("accountUser", userName );
                editor.apply();

                // The account type is "com.belbelor", and mCredential keeps this account as its
                // selected one.
                Account ma = new Account(userMail, "com.belbelor");
                mCredential.setSelectedAccount(ma);

                // Información de la cuenta
                MyAppRGIAJ myData =(MyAppRGIAJ) getApplicationContext();
                // The application object keeps this same credential instance, so later account
                // changes made here are seen there too.
                myData.setGMailCredential(mCredential);

                // Built once per activity instance and reused on later sign-ins until sign-out
                // clears it. Because it wraps mCredential, it follows that credential's selected
                // account.
                if (myService==null){
                    // Credenciales de GMail
                    HttpTransport transport = AndroidHttp.newCompatibleTransport();
                    JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();

                    myService = new com.google.api.services.gmail.Gmail.Builder(
                            transport, jsonFactory, mCredential)
                            .setApplicationName("myapprgiaj")
                            .build();
                }
            }

            // setEmailFrom
            MyAppRGIAJ myData =(MyAppRGIAJ) getApplicationContext();
            // When the email was null the Gmail block was skipped, so the application receives
            // whatever myService currently holds along with the display name.
            myData.setEmailFrom(myService, userName, userMail);

        } else {

            // Sign-out branch: resets the button and curtain, shows placeholder strings and clears
            // every stored account value.
            ToogleSigninButton(false);

            mUserNameTextView.setText( getString(R.string.signed_nouser) );
            mUserMailTextView.setText( getString(R.string.signed_nomail) );
            mStatus.setText( getString(R.string.signed_out) );

            // Borramos el email del usuario
            final SharedPreferences myPrefs = this.getSharedPreferences(
                    "com.sp.main_preferences", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = myPrefs.edit();
            // Putting null for a SharedPreferences key removes it, so later reads of accountName
            // and accountUser get their defaults.
            editor.putString("accountName", null);
            editor.putString("accountUser", null);
            editor.apply();

            // The credential object stays the same but has no selected account; the application
            // keeps a reference to it.
            mCredential.setSelectedAccountName(null);

            // Información de la cuenta
            MyAppRGIAJ myData =(MyAppRGIAJ) getApplicationContext();
            myData.setGMailCredential(mCredential);

            // Almacenar gmail service
            myService=null;
            // Clearing myService makes the next sign-in build a new Gmail service; the application
            // gets a null service, user and sender.
            MyAppRGIAJ myDataEmail =(MyAppRGIAJ) getApplicationContext();
            myDataEmail.setEmailFrom(myService, null, null);
        }
    }

}
