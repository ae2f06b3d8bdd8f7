/*
 * Stand-in for Firebase Auth's AuthCredential (firebase-auth): no Firebase servers here; it only
 * carries the Google tokens to the stand-in FirebaseAuth.
 */
package com.google.firebase.auth;

public class AuthCredential {

	final String idToken;
	final String accessToken;

	AuthCredential(String idToken, String accessToken) {
		this.idToken = idToken;
		this.accessToken = accessToken;
	}
}
