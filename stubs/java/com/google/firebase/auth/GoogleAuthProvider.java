/*
 * Stand-in for Firebase Auth's GoogleAuthProvider (firebase-auth): no Firebase servers here; it wraps
 * the Google ID token (and access token) for the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class GoogleAuthProvider {

	private GoogleAuthProvider() {
	}

	public static AuthCredential getCredential(String idToken, String accessToken) {
		if (idToken == null && accessToken == null)
			throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
		return new AuthCredential(idToken, accessToken);
	}
}
