/*
 * Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): no Google servers here;
 * the account is what the person typed on SignInStandInActivity. Its id is a 21-digit number derived
 * from the e-mail (the same account always gets the same id) and its ID token an RS256 JWT signed
 * with the stand-in key (standin.google.StandInKeys, whose certificate the stand-in certificate
 * endpoint serves), so that code reading or verifying ID tokens (FirebaseAuth stand-in, AuthChecker)
 * gets the usual claims: iss, aud, sub, email, email_verified, name, iat, exp.
 */
package com.google.android.gms.auth.api.signin;

import standin.google.StandInKeys;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GoogleSignInAccount {

	final String id;
	final String email;
	final String displayName;
	final String idToken;

	GoogleSignInAccount(String id, String email, String displayName, String idToken) {
		this.id = id;
		this.email = email;
		this.displayName = displayName;
		this.idToken = idToken;
	}

	/**
	 * The account signed in as email/displayName; with an ID token for audience, none when null.
	 */
	static GoogleSignInAccount signIn(String email, String displayName, String audience) {
		String id = subjectOf(email);
		String token = (audience == null) ? null : StandInKeys.idToken(id, email, displayName, audience);
		return new GoogleSignInAccount(id, email, displayName, token);
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getIdToken() {
		return idToken;
	}

	/**
	 * "1" followed by the first 20 decimal digits of the SHA-256 of the lower-case e-mail.
	 */
	private static String subjectOf(String email) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256")
					.digest(email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			return "1" + new BigInteger(1, hash).toString().substring(0, 20);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
