/*
 * Stand-in for Google Play services' GoogleAuthUtil (play-services-auth): no Google servers here.
 * An account signed in through the stand-in sign-in screen (GoogleSignIn's last signed-in account)
 * gets an OAuth2 access token for the asked scopes: a JWT signed with the stand-in key
 * (standin.google.StandInKeys), which the stand-in Gmail API server checks. Any other account
 * gets GoogleAuthException("BadUsername").
 */
package com.google.android.gms.auth;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import standin.google.StandInKeys;

import java.io.IOException;

public final class GoogleAuthUtil {

	private static final String OAUTH2_PREFIX = "oauth2:";

	private GoogleAuthUtil() {
	}

	/**
	 * @param scope "oauth2:" followed by the scopes separated by spaces, as GoogleAccountCredential
	 *              builds it.
	 */
	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
		if (accountName == null || account == null || !accountName.equalsIgnoreCase(account.getEmail()))
			throw new GoogleAuthException("BadUsername");

		String scopes = scope.startsWith(OAUTH2_PREFIX) ? scope.substring(OAUTH2_PREFIX.length()) : scope;
		return StandInKeys.accessToken(account.getId(), account.getEmail(), scopes);
	}

	/**
	 * The stand-in tokens are checked by signature and expiry only; there is no cache to clear.
	 */
	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
