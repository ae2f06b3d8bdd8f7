/*
 * Stand-in for Firebase Auth's FirebaseUser (firebase-auth): no Firebase servers here; the user is
 * made from the claims of the Google ID token it signed in with (uid = "sub").
 */
package com.google.firebase.auth;

public class FirebaseUser {

	private final String mUid;
	private final String mEmail;
	private final String mDisplayName;

	FirebaseUser(String uid, String email, String displayName) {
		mUid = uid;
		mEmail = email;
		mDisplayName = displayName;
	}

	public String getUid() {
		return mUid;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getDisplayName() {
		return mDisplayName;
	}
}
