/*
 * Stand-in for Google Play services' Api (play-services-base): only names an API that a
 * GoogleApiClient is built with (Auth.GOOGLE_SIGN_IN_API) and the type of its options.
 */
package com.google.android.gms.common.api;

public final class Api<O> {

	private final String mName;

	public Api(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
