/*
 * Stand-in for Google Play services' GoogleSignInAccount (play-services-auth): no Google servers here;
 * the account is what the person typed on SignInStandInActivity. Its id is a 21-digit number derived
 * from the e-mail (the same account always gets the same id) and its ID token an unsecured JWT
 * ("alg":"none", empty signature part) the stand-in builds itself, so that code reading ID tokens
 * (FirebaseAuth stand-in, AuthChecker) gets the usual claims: iss, aud, sub, email, email_verified,
 * name, iat, exp.
 */
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class GoogleSignInAccount {

	/** Issuer Google writes in its ID tokens; the verifiers of the Google API client check it. */
	private static final String ISSUER = "https://accounts.google.com";
	/** Lifetime of an ID token, in seconds (one hour, as Google's). */
	private static final long TOKEN_LIFETIME = 3600;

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
		String token = (audience == null) ? null : buildIdToken(id, email, displayName, audience);
		return new GoogleSignInAccount(id, email, displayName, token);
	}

	public String getId() {
		return id;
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

	/**
	 * base64url(header) + "." + base64url(payload) + "." : an unsecured JWT (RFC 7519, section 6).
	 */
	private static String buildIdToken(String sub, String email, String name, String audience) {
		long now = System.currentTimeMillis() / 1000;
		try {
			JSONObject header = new JSONObject()
					.put("alg", "none")
					.put("typ", "JWT");
			JSONObject payload = new JSONObject()
					.put("iss", ISSUER)
					.put("aud", audience)
					.put("sub", sub)
					.put("email", email)
					.put("email_verified", true)
					.put("iat", now)
					.put("exp", now + TOKEN_LIFETIME);
			if (name != null)
				payload.put("name", name);
			return base64Url(header) + "." + base64Url(payload) + ".";
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String base64Url(JSONObject json) {
		return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
				Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
	}
}
