/*
 * Stand-in for Firebase Auth's AuthResult (firebase-auth): the result of the stand-in sign-in,
 * holding the signed-in user.
 */
package com.google.firebase.auth;

public interface AuthResult {

	FirebaseUser getUser();
}
