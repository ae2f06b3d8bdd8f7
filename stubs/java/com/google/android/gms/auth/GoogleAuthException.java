/*
 * Stand-in for Google Play services' GoogleAuthException (play-services-auth): the checked error of
 * the stand-in GoogleAuthUtil, which GoogleAccountCredential (google-api-client-android) wraps in a
 * GoogleAuthIOException.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

	public GoogleAuthException(String message) {
		super(message);
	}
}
