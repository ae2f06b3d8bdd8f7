/*
 * Stand-in for Google Play services' UserRecoverableAuthException (play-services-auth): an auth
 * error the person can resolve on the screen its intent opens. GoogleAccountCredential wraps it in
 * UserRecoverableAuthIOException, whose getIntent() reads it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	private final Intent mIntent;

	public UserRecoverableAuthException(String message, Intent intent) {
		super(message);
		mIntent = intent;
	}

	public Intent getIntent() {
		return mIntent == null ? null : new Intent(mIntent);
	}
}
