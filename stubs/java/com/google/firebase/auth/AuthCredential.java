/*
 * Stand-in for Firebase Auth's AuthCredential (firebase-auth): no Firebase servers here; it only
 * carries the Google ID token to the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class AuthCredential {

	final String idToken;

	AuthCredential(String idToken) {
		this.idToken = idToken;
	}
}
