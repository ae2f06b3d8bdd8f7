/*
 * Stand-in for Google Play services' GooglePlayServicesAvailabilityException (play-services-auth):
 * Play services missing or out of date. The stand-in services are always present, so nothing throws
 * it here; GoogleAccountCredential and GooglePlayServicesAvailabilityIOException name it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	private final int mConnectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
		super(message, intent);
		mConnectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode() {
		return mConnectionStatusCode;
	}
}
