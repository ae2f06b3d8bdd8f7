/*
 * Stand-in for Google Play services' sign-in screen: no Google servers here; the person types the
 * account e-mail and name. OK returns RESULT_OK with the account (GoogleSignIn reads it from the
 * data), Cancel or Back return RESULT_CANCELED without data (the sign-in error path).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SignInStandInActivity extends Activity {

	static final String EXTRA_SERVER_CLIENT_ID = "com.google.android.gms.signin.standin.SERVER_CLIENT_ID";

	/** Ids of the screen's views. */
	public static final int ID_EMAIL = 1;
	public static final int ID_NAME = 2;
	public static final int ID_OK = 3;
	public static final int ID_CANCEL = 4;

	private EditText mEmail;
	private EditText mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int pad = (int) (16 * getResources().getDisplayMetrics().density);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		TextView title = new TextView(this);
		title.setText("Iniciar sesión con Google");
		title.setTextSize(20);
		root.addView(title);

		mEmail = new EditText(this);
		mEmail.setId(ID_EMAIL);
		mEmail.setHint("Correo electrónico");
		mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		root.addView(mEmail);

		mName = new EditText(this);
		mName.setId(ID_NAME);
		mName.setHint("Nombre");
		mName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		root.addView(mName);

		LinearLayout buttons = new LinearLayout(this);
		buttons.setOrientation(LinearLayout.HORIZONTAL);

		Button cancel = new Button(this);
		cancel.setId(ID_CANCEL);
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		buttons.addView(cancel);

		Button ok = new Button(this);
		ok.setId(ID_OK);
		ok.setText(android.R.string.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accept();
			}
		});
		buttons.addView(ok);

		root.addView(buttons);
		setContentView(root);
	}

	/**
	 * A valid e-mail is required; an empty name leaves the account without display name.
	 */
	private void accept() {
		String email = mEmail.getText().toString().trim();
		String name = mName.getText().toString().trim();

		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			mEmail.setError("Correo electrónico no válido");
			return;
		}

		GoogleSignInAccount account = GoogleSignInAccount.signIn(email, name.isEmpty() ? null : name,
				getIntent().getStringExtra(EXTRA_SERVER_CLIENT_ID));
		setResult(RESULT_OK, GoogleSignIn.signedIn(this, account));
		finish();
	}
}
