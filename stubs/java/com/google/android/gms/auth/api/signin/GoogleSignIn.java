/*
 * Stand-in for Google Play services' GoogleSignIn (play-services-auth): no Google servers here;
 * the result of SignInStandInActivity gives the account, a cancelled screen the ApiException
 * SIGN_IN_CANCELLED (12501), and the last account signed in is kept in the stand-in's own
 * SharedPreferences until signOut/revokeAccess.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

	/** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
	private static final int SIGN_IN_CANCELLED = 12501;

	private static final String PREFS = "com.google.android.gms.signin.standin";
	private static final String KEY_ID = "id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "displayName";
	private static final String KEY_ID_TOKEN = "idToken";

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
		return new GoogleSignInClient(context, options);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.contains(KEY_ID))
			return null;
		return new GoogleSignInAccount(prefs.getString(KEY_ID, null), prefs.getString(KEY_EMAIL, null),
				prefs.getString(KEY_NAME, null), prefs.getString(KEY_ID_TOKEN, null));
	}

	/**
	 * A completed Task: the account the sign-in screen returned, or an ApiException with
	 * SIGN_IN_CANCELLED when it was cancelled (no data).
	 */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null || data.getStringExtra(KEY_ID) == null)
			return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED, "Sign in action cancelled")));

		return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(KEY_ID), data.getStringExtra(KEY_EMAIL),
				data.getStringExtra(KEY_NAME), data.getStringExtra(KEY_ID_TOKEN)));
	}

	/**
	 * The result data of the sign-in screen for this account; it also becomes the last signed in.
	 */
	static Intent signedIn(Context context, GoogleSignInAccount account) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_ID, account.id)
				.putString(KEY_EMAIL, account.email)
				.putString(KEY_NAME, account.displayName)
				.putString(KEY_ID_TOKEN, account.idToken)
				.apply();

		return new Intent()
				.putExtra(KEY_ID, account.id)
				.putExtra(KEY_EMAIL, account.email)
				.putExtra(KEY_NAME, account.displayName)
				.putExtra(KEY_ID_TOKEN, account.idToken);
	}

	static void forget(Context context) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
	}
}
