/*
 * Stand-in for Google Play services' GoogleApiAvailability (play-services-base): there is no Play
 * services app here, the stand-in services of stubs/ take its place, so they always count as present.
 * The rest (isUserResolvableError...) is the real GoogleApiAvailabilityLight of play-services-basement.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

	private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

	GoogleApiAvailability() {
	}

	public static GoogleApiAvailability getInstance() {
		return INSTANCE;
	}

	/**
	 * The stand-in services are always installed and up to date.
	 */
	@Override
	public int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * A plain dialog naming the error; null for SUCCESS, as the real one.
	 */
	public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS)
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services no disponible (" + errorCode + ")")
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
