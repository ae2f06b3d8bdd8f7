/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (firebase-auth): no Firebase servers here; it wraps
 * the Google ID token for the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

	private GoogleAuthProvider() {
	}

	/** The access token (null in every caller) is not used. */
	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential(idToken);
	}
}
