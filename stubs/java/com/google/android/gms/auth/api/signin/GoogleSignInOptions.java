/*
 * Stand-in for Google Play services' GoogleSignInOptions (play-services-auth): no Google servers here;
 * the options only carry the web client id the stand-in ID token is issued to (its "aud").
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

	public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

	/**
	 * Web (server) client id given to requestIdToken; null when no ID token is asked for.
	 */
	final String serverClientId;

	private GoogleSignInOptions(String serverClientId) {
		this.serverClientId = serverClientId;
	}

	public static final class Builder {

		private String mServerClientId;

		public Builder(GoogleSignInOptions options) {
			mServerClientId = options.serverClientId;
		}

		public Builder requestIdToken(String serverClientId) {
			mServerClientId = serverClientId;
			return this;
		}

		/**
		 * The stand-in account always carries the e-mail typed on the sign-in screen.
		 */
		public Builder requestEmail() {
			return this;
		}

		public GoogleSignInOptions build() {
			return new GoogleSignInOptions(mServerClientId);
		}
	}
}
