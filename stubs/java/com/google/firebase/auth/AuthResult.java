/*
 * Stand-in for Firebase Auth's AuthResult (firebase-auth): the type of the stand-in sign-in's
 * result, which the callers do not read.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
