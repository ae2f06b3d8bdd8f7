/*
 * Stand-in for Firebase's InstanceIdResult (firebase-iid): holds the stand-in's token.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

	String getToken();
}
