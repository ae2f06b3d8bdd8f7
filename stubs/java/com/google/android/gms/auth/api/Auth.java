/*
 * Stand-in for Google Play services' Auth entry point (play-services-auth): no Google servers here;
 * GoogleSignInApi opens the same stand-in sign-in screen as GoogleSignInClient, with the options the
 * GoogleApiClient was built with.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class Auth {

	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();

	public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
		@Override
		public Intent getSignInIntent(GoogleApiClient client) {
			GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
			if (options == null)
				throw new IllegalStateException("GoogleApiClient built without Auth.GOOGLE_SIGN_IN_API");
			return GoogleSignIn.getClient(client.getContext(), options).getSignInIntent();
		}
	};

	private Auth() {
	}
}
